/*
 * Formats any object into a fixed-width text field and parses such fields back. Output is cut or
 * space-padded to exactly the configured length, and parsing takes exactly that many characters.
 */
package com.pelravex.management.server.lib.text;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class StringFormat extends Format {

	private static final long serialVersionUID = 1L;
	
	private final int m_length;

	
	public StringFormat( final int length ) {
		
		// Zero passes this check and gives an empty field.
		if ( length < 0 ) {
			throw new IllegalArgumentException( "The length argument must be positive." );
		}
		
		m_length = length;
	}

	
	@Override
	public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos ) {
		
		if ( null == toAppendTo ) {
			throw new NullPointerException( "The toAppendTo argument is null." );
		}
		
		if ( null == pos ) {
			throw new NullPointerException( "The pos argument is null." );
		}
		
		pos.setBeginIndex( toAppendTo.length() );

		// A null obj fails here with NullPointerException.
		String source = ( obj instanceof String ) ?
				(String) obj :
				obj.toString();
		
		// With length 5, "abcdefg" becomes "abcde", and "ab" becomes "ab" followed by three
		// spaces.
		if ( source.length() > m_length ) {
			source = source.substring( 0, m_length );
		}
		
		toAppendTo.append( source );
		
		if ( ( source.length() ) < m_length ) {

			final int padLength = m_length - source.length();
			
			for ( int i = 0; i < padLength; i++ ) {
				toAppendTo.append( ' ' );
			}
		}
		
		pos.setEndIndex( toAppendTo.length() );
		
		return toAppendTo;
	}
	
	
	@Override
	public Object parseObject( String source, ParsePosition pos ) {
		
		if ( null == pos ) {
			throw new NullPointerException( "The pos argument is null." );
		}
		
		int beginIndex = pos.getIndex();
		int endIndex = beginIndex + m_length;

		if ( endIndex > source.length() ) {
			// Too few characters remain, so the error index marks the field start and the parse
			// index is left where it was.
			pos.setErrorIndex( beginIndex );
			return null;
		}

		pos.setIndex( endIndex );
		
		// Padding spaces come back as part of the value.
		return source.substring( beginIndex, endIndex );
	}
}
