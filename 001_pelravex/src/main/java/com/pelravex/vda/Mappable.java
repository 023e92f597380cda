/*
 * Anything a LUN can carry; getLun gives the LUN it sits on.
 */
package com.pelravex.vda;

public interface Mappable {

	//-------------------------------------------------------------------------------
	// Interface Methods
	//-------------------------------------------------------------------------------
	Lun getLun();
}
