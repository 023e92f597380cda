/*
 * SensorException subtype signalling that a sensor cannot be obtained, built from a message and an
 * optional cause.
 */
package com.pelravex.vda.sensor;

public class SensorUnavailableException extends SensorException {
	private static final long serialVersionUID = -6561483607065566782L;
	
	public SensorUnavailableException(String msg) {
		super(msg);
	}
	
	public SensorUnavailableException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
