package com.pelravex.system.event;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Flashable;

/**
 * An event signifying that something has changed
 * with the state of a {@link Flashable}
 */
public class FlashEvent extends SystemEvent{
	/**
	 * The cast requires every Flashable to be a SystemObject; otherwise ClassCastException.
	 */
	public FlashEvent(Flashable source){
		super((SystemObject)source);
	}
}
