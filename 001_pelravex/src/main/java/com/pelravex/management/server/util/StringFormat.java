package com.pelravex.management.server.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * {@code StringFormat} is a simple call for help when it comes to formatting output into more
 * readable text. It allows specific text fields to have a desired length, cutting off any text
 * past that length, or appending spaces until the desired length has been met.
 * 
 */
public class StringFormat
    extends Format
{

    /**
     * The serialVersionUID of the {@code StringFormat}.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The length the substring will be formated to
     */
    private final int m_length;

    /**
     * Constructs an {@code StringFormat} with a desired length text fields. When
     * text exceeds this length, the excess characters are omitted, and when text is under
     * this length, spaces are appended to the field.
     * 
     * @param length the length text fields should be.
     */
    public StringFormat(int length)
    {
        super();
        // Zero is accepted, and every value then formats to an empty field. Only negative lengths
        // are refused.
        if(length < 0)
        {
            throw new IllegalArgumentException("The length argument must be postitive.");
        }
        
        m_length = length;
    }

    /**
     * Formats an object to produce a string.
     * <p>
     * The text fields of generated String objects will be exactly the same as the constructed length.
     * When the text is longer, the remaining characters are truncated, and when the text is shorter
     * , spaces are added to pad out the string.
     * 
     * @param toFormat the object to format
     * @param toAppendTo where the text is appended
     * @param pos on input: an alignment field, if desired.
     *            on output: the offsets of the alignment field.
     *            
     * @return the toAppendTo StringBuffer the String has been appended to
     * 
     * @throws NullPointerException if toAppendTo or pos is null
     */
    @Override
    public StringBuffer format(
            Object toFormat, 
            StringBuffer toAppendTo, 
            FieldPosition pos)
    {
        if(null == toAppendTo)
        {
            throw new NullPointerException("The toAppendTo argument is null.");
        }
        if(null == pos)
        {
            throw new NullPointerException("The pos argument is null.");
        }
        
        // The field begins where toAppendTo ended on entry, so text already in the buffer stays
        // outside the reported field.
        pos.setBeginIndex(toAppendTo.length());
        String formatText = null;
        if(toFormat instanceof String)
        {
            formatText = (String)toFormat;
        }
        else
        {
            // A null toFormat throws NullPointerException here. Any other object is formatted
            // through its toString.
            formatText = toFormat.toString();
        }
        
        // With length 5, "abcdefg" becomes "abcde" and "abc" becomes "abc" plus two spaces. Either
        // way exactly 5 characters are appended.
        if(formatText.length() > m_length)
        {
            formatText = formatText.substring(0, m_length);
        }

        toAppendTo.append(formatText);
        if(formatText.length() < m_length)
        {
            int paddingLength = m_length - formatText.length();
            for(int i = 0 ; i < paddingLength ; i++)
            {
                toAppendTo.append(' ');
            }
        }
        
        // The end index is always the begin index plus m_length.
        pos.setEndIndex(toAppendTo.length());

        return toAppendTo;
    }
    
    /**
     * Parses text from a string to produce an Object.
     * <p>
     * The number of consecutive characters consumed from the text argument is the
     * format constructor length argument.
     * 
     * @param text the given String.
     * @param pos A ParsePosition object with index and errorIndex information as described above.
     *          
     * @return a parsed Object.
     * @throws NullPointerException if pos is null
     * 
     */
    @Override
    public Object parseObject(String text, ParsePosition pos)
    {
        if(null == pos)
        {
            throw new NullPointerException("The pos argument is null.");
        }
        
        // Parsing takes exactly m_length characters from the current index with no trimming, so
        // padding comes back too: with length 5, "abc  " parses to "abc  ".
        int beginIndex = pos.getIndex();
        int endIndex = (beginIndex + m_length);
        if(endIndex > text.length())
        {
            pos.setErrorIndex(beginIndex);
            return null;
        }
        pos.setIndex(endIndex);
        
        return text.substring(beginIndex, endIndex);
    }
}
