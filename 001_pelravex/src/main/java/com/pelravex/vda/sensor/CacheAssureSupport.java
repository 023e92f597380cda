/*
 * Hands out a CacheAssure sensor, throwing SensorUnavailableException when none can be supplied.
 */
package com.pelravex.vda.sensor;

public interface CacheAssureSupport {
	CacheAssure getCacheAssureSensor() throws SensorUnavailableException;	
}
