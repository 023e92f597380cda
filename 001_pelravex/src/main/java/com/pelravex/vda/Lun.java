/*
 * A logical unit addressed by target and value, carrying one mapped entity.
 */
package com.pelravex.vda;

public interface Lun {
	long getValue();
	int getTarget();
	Mappable getMappedEntity();
	boolean isValid();
}
