package com.pelravex.vda.sensor;

/**
 * Base of the sensor failures: SensorReadException when a sensor state cannot be read and
 * SensorUnavailableException when a sensor cannot be obtained.
 */
public class SensorException extends Exception {
	private static final long serialVersionUID = 4127336015519874626L;

	public SensorException(String msg) {
		super(msg);
	}
	
	public SensorException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
