/*
 * Static helpers that read and write fixed-layout fields in a ByteBuffer at absolute indexes:
 * booleans, byte runs, zero-terminated strings in fixed-width fields, and unsigned bytes, shorts
 * and ints held in the next larger Java type through LangUtil. The absolute get and put calls
 * leave the buffer's position unchanged; only putString moves it. Multi-byte values follow the
 * buffer's current byte order. slice carves out a view and restores the caller's position and
 * limit.
 */
package com.pelravex.management.server.lib.nio;

import com.pelravex.management.server.lib.lang.LangUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBufferUtil {

	/**
	 * Any nonzero byte reads as true; putBooleanValue writes only 1 or 0.
	 */
	public static boolean getBooleanValue( final ByteBuffer buffer, final int index ) {
		return 0 != buffer.get( index );
	}
	
	public static void getByteValues( final ByteBuffer buffer, final int index, final byte[] destination ) {
		getByteValues( buffer, index, destination, 0, destination.length );
	}
	
	/**
	 * Copies one byte at a time, so a run that goes out of range throws partway, after the earlier
	 * bytes have already been copied.
	 */
	public static void getByteValues( final ByteBuffer buffer, final int index, final byte[] destination,
			final int offset, final int length ) {

		for ( int i = 0; i < length; i++ ) {
			destination[offset + i] = buffer.get( index + i );
		}
	}
	
	public static byte[] getByteValues( final ByteBuffer buffer, final int index, final int length ) {
		byte[] destination = new byte[length];
		getByteValues( buffer, index, destination, 0, length );
		
		return destination;
	}
	
	/**
	 * Reads a field of length bytes that may end early at the first zero byte, which is not
	 * included; for example, length 6 over 'H','i',0,'x','y','z' yields "Hi". With no zero byte,
	 * the whole field is decoded.
	 */
	public static String getString( final ByteBuffer buffer, final int index, final int length,
			final String charsetName ) throws RuntimeException {
		
		try {
			byte[] data = new byte[ length ];
			
			int i = 0;
			
			for (; i < length; i++ ) {
				data[i] = buffer.get( index + i );
				
				if ( 0 == data[i] ) {
					break;
				}
			}
			
			return new String( data, 0, i, charsetName );
		} catch ( UnsupportedEncodingException e ) {
			throw new RuntimeException( "Missing character encoding " + charsetName + ".", e );
		}
	}
	
	public static short getUnsignedByteValue( final ByteBuffer buffer, final int index ) {
		return LangUtil.toSigned( buffer.get( index ) );
	}
	
	public static short[] getUnsignedByteValues( final ByteBuffer buffer, final int index, final int length ) {
		short[] values = new short[length];
		
		for ( int i = 0; i < length; i++ ) {
			values[i] = LangUtil.toSigned( buffer.get( index + i ) );
		}
		
		return values;
	}

	public static long getUnsignedIntValue( final ByteBuffer buffer, final int index ) {
		return LangUtil.toSigned( buffer.getInt( index ) );
	}
	
	public static int getUnsignedShortValue( final ByteBuffer buffer, final int index ) {
		return LangUtil.toSigned( buffer.getShort( index ) );
	}
	
	public static void putBooleanValue( final ByteBuffer buffer, final int index, final boolean value ) {
		buffer.put( index, (byte) ( value ? 1 : 0 ) );
	}
	
	public static void putByteValues( final ByteBuffer buffer, final int index, final byte[] source ) {
		putByteValues( buffer, index, source, 0, source.length );
	}
	
	public static void putByteValues( final ByteBuffer buffer, final int index, final byte[] source,
			final int offset, final int length ) {

		for ( int i = 0; i < length; i++ ) {
			buffer.put( index + i, source[offset + i] );
		}
	}

	/**
	 * Writes exactly length bytes: a longer encoding is cut to length and a shorter one is padded
	 * with zeros, so "AB" in a 4-byte field becomes 'A','B',0,0. getString with the same length
	 * and charset reads the value back when it holds no zero byte.
	 */
	public static void putString( final ByteBuffer buffer, final int index, final String value, final int length,
			final String charsetName ) {
		
		try {
			byte[] data = new byte[ length ];
			byte[] valueData = value.getBytes( charsetName );
			System.arraycopy( valueData, 0, data, 0, Math.min( valueData.length, length ) );
			
			// Unlike the other writers this uses a relative put, so the buffer's position ends at
			// index plus length.
			buffer.position( index );
			buffer.put( data );
		} catch ( UnsupportedEncodingException e ) {
			throw new RuntimeException( "Missing character encoding " + charsetName + ".", e );
		}
	}
	
	public static void putUnsignedByteValue( final ByteBuffer buffer, final int index, final short value ) {
		buffer.put( index, LangUtil.toUnsigned( value ) );
	}
	
	public static void putUnsignedByteValues( final ByteBuffer buffer, final int index, final short[] values ) {
		for ( int i = 0; i < values.length; i++ ) {
			buffer.put( index + i, LangUtil.toUnsigned( values[i] ) );
		}
	}
	
	public static void putUnsignedIntValue( final ByteBuffer buffer, final int index, final long value ) {
		buffer.putInt( index, LangUtil.toUnsigned( value ) );
	}
	
	public static void putUnsignedShortValue( final ByteBuffer buffer, final int index, final int value ) {
		buffer.putShort( index, LangUtil.toUnsigned( value ) );
	}
	
	/**
	 * Returns a view that shares content with buffer, spans offset to offset plus length, starts
	 * at position zero and uses the source's byte order.
	 */
	public static ByteBuffer slice( final ByteBuffer buffer, final int offset, final int length ) {
		final int position = buffer.position();
		final int limit = buffer.limit();
		final ByteOrder byteOrder = buffer.order();
		
		// Position is set before limit, so offset must not exceed the current limit.
		buffer.position( offset ).limit( offset + length );
		ByteBuffer newBuffer = buffer.slice();
		// slice does not carry the byte order over; without this the view would read big-endian.
		newBuffer.order( byteOrder );
		// Limit is restored first because the saved position may lie beyond offset plus length.
		buffer.limit( limit ).position( position );
		
		return newBuffer;
	}
	
	private ByteBufferUtil() {
		// Do not allow construction.
	}
}
