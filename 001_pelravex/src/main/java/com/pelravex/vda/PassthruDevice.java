/*
 * A device that can sit directly on a LUN; getLun is narrowed to return a passthru LUN.
 */
package com.pelravex.vda;

public interface PassthruDevice extends Device, Mappable {

	//-------------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------------
	@Override
	PassthruLun getLun();
}
