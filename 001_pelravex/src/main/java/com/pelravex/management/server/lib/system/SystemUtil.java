/*
 * Holds the platform line separator, read once at class load.
 */
package com.pelravex.management.server.lib.system;

public class SystemUtil {

	public static final String LINE_SEPARATOR = System.getProperty( "line.separator" );
	
	private SystemUtil() {
		// Do not allow construction.
	}
}
