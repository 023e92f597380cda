/*
 * SensorException subtype for failures while reading a sensor, built from a message and an
 * optional cause.
 */
package com.pelravex.vda.sensor;

public class SensorReadException extends SensorException {
	private static final long serialVersionUID = -537173744219155028L;

	public SensorReadException(String msg) {
		super(msg);
	}
	
	public SensorReadException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
