package com.pelravex.management.server.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 *  Utility class for string classes similar to that in java.util.
 * 
 */
public final class StringUtil
{
    /**
     * Read once at class load. The multi-line joins use the platform separator rather than a fixed
     * line feed.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     *  Returns true if the list contains the string provided.
     *
     * @param stringList the list of strings to search.
     * @param token      the token that the method matches against.
     * @return           whether the list contains the string.
     */
    public static boolean contains( List stringList, String token )
    {
        // Uses the list's equals-based contains, so the token only matches an equal String
        // element.
        return stringList.contains( token );
    }

    /**
     *  Returns true if the string parameter contains all of the string[] values.  There
     *  is no preference ordering of the matches performed against the value string; it
     *  only must contain all string[] values.
     *
     * @param match          a list of strings.
     * @param value          a string that contains all items in the list.
     * 
     * @return               a boolean.
     */
    public static boolean contains( String value, String[] match )
    {
        // found starts true, so an empty match array returns true. Every element is still checked
        // after a miss.
        boolean found = true;

        for ( int i = 0; i < match.length; i++ )
            found &= contains( value, match[i] );

        return found;
    }

    /**
     *  Returns true if the value string parameter contains the match parameter.
     * 
     * @param value          the string containing possible the match.
     * @param match          the string searched for.
     * @return               a boolean.
     * @deprecated           use {@code java.lang.String#contains(String) String.contains(String)}.
     */
    @Deprecated
    public static boolean contains( String value, String match )
    {
        // An empty match is found at index 0, so it always counts as contained.
        return ( value.indexOf( match ) >= 0 );
    }

    /**
     * Tests if a string is formatted for multiple lines of output.
     * 
     * @param line The string to test.
     * 
     * @return {@code true} if the string is properly formatted for multiple lines of output; otherwise {@code false}.
     */
    public static boolean isMultiLine(String line)
    {
        // Only line feed and form feed count, so a string whose only break is a carriage return is
        // reported as single-line.
        return (contains(line, "\n") || contains(line, "\f"));
    }

    /**
     *  Returns the input string with all whitespace removed.
     *
     * @param input  String containing whitespace
     * @return       String with all whitespace removed
     */
    public static String removeWhitespace( String input )
    {
        // The test is Character.isWhitespace, so tabs and line breaks are removed while a no-break
        // space (U+00A0) is kept.
        StringBuffer sb = new StringBuffer();

        for( int n = 0; n < input.length(); n++ ) {
            char c = input.charAt( n );

            if( !Character.isWhitespace( c ) ) {
                sb.append( c );
            }
        }

        return sb.toString();
    }

    /**
     *  Removes the strings from the pattern[] array that don't contain the regular expression
     *  value and returns the retained values.
     *
     * @param pattern        the array of strings to look in.
     * @param value          the regex to be searched for.
     * 
     * @return               the matching items.
     */
    public static String[] retainContains( String[] pattern, String value )
    {
        List<String> result = new ArrayList<String>();
        // value is compiled as a regular expression, so characters such as '.' or '(' act as regex
        // syntax. An invalid pattern throws PatternSyntaxException.
        Pattern p = Pattern.compile( value );

        // find accepts a match anywhere in the string: with value "ab", "xaby" is kept.
        for ( String s : pattern )
            if ( p.matcher( s ).find() )
                result.add( s );

        return result.toArray( new String[result.size()] );
    }

    /**
     *  Removes the strings from the pattern[] array that do not match the regular expression
     *  value and returns the retained values.
     *
     * @param pattern        the array of strings to look in.
     * @param value          the regex to be searched for.
     * 
     * @return               the matching items.
     */
    public static String[] retainMatching( String[] pattern, String value )
    {
        List<String> result = new ArrayList<String>();
        Pattern p = Pattern.compile( value );

        // matches needs the whole string to match: with value "ab", "xaby" is dropped and only
        // "ab" is kept.
        for ( String s : pattern )
            if ( p.matcher( s ).matches() )
                result.add( s );

        return result.toArray( new String[result.size()] );
    }

    /**
     * Takes a string and turn it into an HTML string by putting {@code <html>}
     * and {@code </html>} tags around the string.
     * 
     * @param string The string to tag.
     * 
     * @return The new HTML formatted string.
     */
    public static String toHTML(String string)
    {
        StringBuffer html = new StringBuffer();
        // The text is inserted as is; a null string gives "<html>null</html>".
        html.append("<html>").append(string).append("</html>");
        
        return html.toString();
    }

    /**
     *  Returns a multi-line string concatenating the elements of a list, each followed by
     *  a line break.
     *
     * @param list   the list of strings to concatenate.
     * 
     * @return       theList.
     */
    public static String toMultiLineString( List<String> list )
    {
        // Every element, including the last, is followed by the separator, so the result ends with
        // a line break.
        return toString( list, LINE_SEPARATOR );
    }

    /**
     *  Returns a multi-line string concatenating the elements of a string[], each followed by
     *  a line break.
     *
     * @param stringArray  the string[] to convert.
     * 
     * @return             theList.
     */
    public static String toMultiLineString( String[] stringArray )
    {
        return toString( stringArray, LINE_SEPARATOR );
    }

    /**
     *  Returns a string concatenating the elements of a list, without any separator.
     *
     * @param list   the strings to concatenate.
     * 
     * @return       theList.
     */
    public static String toString( List<String> list )
    {
        StringBuffer output = new StringBuffer();

        for ( String token : list )
            output.append( token );

        return output.toString();
    }

    /**
     *  Returns a string concatenating the elements of a list, each followed by the specified delimiter
     *  String. 
     *
     * @param list          the strings to concatenate.
     * @param delimiter     delimiting string.
     * 
     * @return       theList.
     */
    public static String toString( List<String> list, String delimiter )
    {
        StringBuffer output = new StringBuffer();

        // The delimiter also follows the last element: ["a", "b"] with "," gives "a,b,". An empty
        // list gives "".
        for ( String token : list )
            output.append( token ).append( delimiter );

        return output.toString();
    }

    /**
     *  Returns a string concatenating the elements of a string[].
     *
     * @param stringArray    the string[] to convert.
     * 
     * @return       theString.
     */
    public static String toString( String[] stringArray )
    {
        StringBuffer output = new StringBuffer();

        for ( int i = 0; i < stringArray.length; i++ )
            output.append( stringArray[i] );

        return output.toString();
    }

    /**
     *  Returns a string concatenating the elements of a string[], each followed by a space
     *  or a line separator.
     *
     * @param stringArray    the string[] to convert.
     * @param makeMultiLine  whether to make the string multiline; use System.getProperty( line.separator ).
     * 
     * @return       theString.
     * @deprecated   this method only uses two delimiter values; use {@link #toString(java.lang.String[], java.lang.String)} instead.
     */
    @Deprecated
    public static String toString( String[] stringArray, boolean makeMultiLine )
    {
        // false joins with single spaces, true with the platform line separator.
        String delimiter = ( !makeMultiLine ? " " : LINE_SEPARATOR );

        return toString( stringArray, delimiter );
    }

    /**
     *  Returns a string concatenating the elements of a string[], each followed by the specified delimiter
     *  String. 
     *
     * @param stringArray    the string[] to convert.
     * @param delimiter      delimiting string.
     * 
     * @return       theString.
     */
    public static String toString( String[] stringArray, String delimiter )
    {
        StringBuffer output = new StringBuffer();

        for ( int i = 0; i < stringArray.length; i++ )
            output.append( stringArray[i] ).append( delimiter );

        return output.toString();
    }

    /**
     *  Returns a string array containing the parsed tokens from the original string using
     *  the delimiters provided.
     *
     * @param string     the original string to be parsed.
     * @param delimiters the delimiter String(s) used to parse the original string.
     * 
     * @return           theList.
     */
    public static String[] toStringArray( String string, String delimiters )
    {
        List tokens = toStringList( string, delimiters );
        return (String[])tokens.toArray( new String[tokens.size()] );
    }

    /**
     *  Returns a string array containing the parsed tokens from the original string using
     *  the line delimiters provided.  Line delimiters are line separators (\n), 
     *  carriage return (\r), and form feed (\f).
     *
     * @param string the original string to be parsed.
     * 
     * @return       the resulting String[].
     */
    public static String[] toStringLineArray( String string )
    {
        List tokens = toStringLineList( string );
        return (String[])tokens.toArray( new String[tokens.size()] );
    }

    /**
     *  Returns a list containing the parsed tokens from the original string using
     *  the line delimiters provided.  Line delimiters as defined to be line separator (\n), 
     *  carriage return (\r) and form feed (\f).  When this method splits the string,
     *  it encounters two line terminators in a row, it will insert an empty String ("") into
     *  the List.  Carriage returns are ignored.
     *
     * @param string the original string to be parsed.
     * 
     * @return       the List of String values.
     */
    public static List<String> toStringLineList( final String string )
    {
        final String lineDelimiters = "\r\n\f";
        final String NULL_STRING = "";

        // The third argument makes the tokenizer return delimiters as tokens, so the loop can see
        // each line break and count empty lines.
        StringTokenizer tokenizer = new StringTokenizer( string, lineDelimiters, true );

        // Records whether the last line feed or form feed already closed a line. A second one in a
        // row stands for an empty line.
        boolean hasEncounteredSingleTerminator = false;
        List<String> result = new ArrayList<String>();

        while ( tokenizer.hasMoreElements() )
        {
            String token = (String)tokenizer.nextElement();

            /*
             *  if the token == LF or FF, then we have hit that
             *  split case that is probably meant to insert
             *  an empty String in the list.
             */
            if ( token.equals( "\n" ) || token.equals( "\f" ) )
            {
                // For "a\n\nb" the result is ["a", "", "b"], and "a\r\n\r\nb" gives the same
                // because carriage returns are skipped. A single leading or trailing break adds
                // nothing.
                if ( hasEncounteredSingleTerminator )
                {
                    result.add( NULL_STRING );
                }
                else
                {
                    hasEncounteredSingleTerminator = true;
                }
            }
            else if ( token.equals( "\r" ) )
            {
                /*
                 * carriage returns are skipped and leave
                 * the terminator flag unchanged.
                 */
            }
            else
            {
                /*
                 *  not a consecutive line break case
                 */
                hasEncounteredSingleTerminator = false;
                result.add( token );
            }
        }

        return result;
    }

    /**
     *  Returns a list containing the parsed tokens from the original string using
     *  the delimiters provided.
     *
     * @param string     the original string to be parsed.
     * @param delimiters the delimiter String(s) used to parse the original string.
     * 
     * @return           theList.
     */
    public static List toStringList( String string, String delimiters )
    {
        // Delimiters are not returned, so runs of delimiters give no empty tokens: "a,,b" with ","
        // gives ["a", "b"]. toStringLineList, by contrast, keeps empty lines.
        StringTokenizer tokenizer = new StringTokenizer( string, delimiters );
        List tokens = new ArrayList();

        while ( tokenizer.hasMoreElements() )
            tokens.add( tokenizer.nextElement() );

        return tokens;
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private StringUtil()
    {
        super();
    }
}
