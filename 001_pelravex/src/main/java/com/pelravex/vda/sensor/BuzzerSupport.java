/*
 * Hands out a Buzzer, throwing SensorUnavailableException when none can be supplied.
 */
package com.pelravex.vda.sensor;

public interface BuzzerSupport {
	Buzzer getBuzzer() throws SensorUnavailableException;	
}
