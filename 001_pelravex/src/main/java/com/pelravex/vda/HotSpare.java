/*
 * A kind of block device usage; getDevice repeats the inherited method, giving the device that
 * holds it.
 */
package com.pelravex.vda;

public interface HotSpare extends BlockDevice.Usage {
	
	//-------------------------------------------------------------------------------
	// Interface Methods
	//-------------------------------------------------------------------------------
	BlockDevice getDevice();
	
}
