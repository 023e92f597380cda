/*
 * Formats primitive values as fixed-width lowercase hexadecimal, two digits per byte, zero-padded
 * on the left.
 */
package com.pelravex.management.server.lib.numeral;

public class HexUtil {

	public static String toHexString( byte value ) {
		// The mask keeps a negative byte to two digits: -1 gives "ff", not "ffffffff".
		return pad( Integer.toHexString( value & 0xFF ), 2 );
	}
	
	public static String toHexString( char value ) {
		return pad( Integer.toHexString( value & 0xFFFF ), 4 );
	}
	
	public static String toHexString( int value ) {
		return pad( Integer.toHexString( value ), 8 );
	}
	
	public static String toHexString( long value ) {
		return pad( Long.toHexString( value ), 16 );
	}
	
	public static String toHexString( short value ) {
		return pad( Integer.toHexString( value & 0xFFFF ), 4 );
	}
	
	/**
	 * Prepends zeros up to length; a longer value is returned unchanged.
	 */
	private static String pad( String value, final int length ) {
		StringBuffer buffer = new StringBuffer( length );
		
		for ( int i = 0, limit = length - value.length(); i < limit; i++ ) {
			buffer.append( '0' );
		}
		
		buffer.append( value );
		
		return buffer.toString();
	}
}
