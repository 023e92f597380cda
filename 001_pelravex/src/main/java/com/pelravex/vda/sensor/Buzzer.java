package com.pelravex.vda.sensor;

/**
 * Implementations are obtained through BuzzerSupport.getBuzzer.
 */
public interface Buzzer {
	/**
	 * Activate buzzer to the specified level.
	 *
	 * @param level the buzzer level
	 */
	void activate(int level);
}
