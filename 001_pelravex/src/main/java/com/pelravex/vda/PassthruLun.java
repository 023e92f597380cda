/*
 * A LUN narrowed to carry a passthru device; the default implementation returns null once
 * invalidated.
 */
package com.pelravex.vda;

public interface PassthruLun extends Lun {

	//-------------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------------
	@Override
	PassthruDevice getMappedEntity();
}
