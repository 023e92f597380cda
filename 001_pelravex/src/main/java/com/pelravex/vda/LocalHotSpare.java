package com.pelravex.vda;

/**
 * A hot spare that stands in only for the members of one group.
 */
public interface LocalHotSpare extends HotSpare {
	
	//-------------------------------------------------------------------------------
	// Interface Methods
	//-------------------------------------------------------------------------------
	/**
	 * Returns the name of the group this spare belongs to.
	 */
	String getGroupName();
	
}
