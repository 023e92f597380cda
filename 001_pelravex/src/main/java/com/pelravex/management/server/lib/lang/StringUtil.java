package com.pelravex.management.server.lib.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * A collection of String utility methods.
 */
public final class StringUtil {

    /**
     * The system depended line separator for interpreting strings.
     */
    private static final String LINE_SEPARATOR = System
            .getProperty("line.separator");

    /**
     * Tests whether the specified object is a component in this list.
     * 
     * @param string
     *            the String list to be searched.
     * @param token
     *            the String token's presence is to be tested in the String
     *            list.
     * 
     * @return true if this list contains the String token.
     */
    public static boolean contains(final List string, final String token) {
        // The raw List is matched with equals, so a null token finds a null element.
        return string.contains(token);
    }

    /**
     * Test if the search token is found in the specified (searched) string.
     * 
     * @param string
     *            the string to search in.
     * @param token
     *            the search string.
     * 
     * @return true if the string is found, false otherwise.
     */
    @Deprecated
    public static boolean contains(final String string, final String token) {
        // An empty token is always found, because indexOf("") is 0.
        return string.indexOf(token) >= 0;
    }

    /**
     * Test if all of the search tokens are found in the specified (searched)
     * string.
     * 
     * @param string
     *            the string to search in.
     * @param tokens
     *            the search strings.
     * 
     * @return true if all of the strings are found, false otherwise.
     */
    public static boolean contains(final String string, final String[] tokens) {
        // An empty token array gives true. The loop does not stop at the first miss.
        boolean result = true;
        for (int i = 0; i < tokens.length; i++) {
            result &= StringUtil.contains(string, tokens[i]);
        }
        return result;
    }

    /**
     * Utility to extract the prefix substring of a string, given specified
     * delimiter character.
     * 
     * @param string
     *            The string to extract the prefix of.
     * @param delimiter
     *            The delimiter to find in string.
     * 
     * @return
     *         <ul>
     *         <li>the prefix of the string if input string was non-null, and
     *         delimiter was found.
     *         <li><b>the full string</b> if input string was non-null, but
     *         delimiter character was not found.
     *         </ul>
     */
    public static String getPrefix(final String string, final char delimiter) {
        String result;
        // Only the first occurrence counts: "a.b.c" with '.' gives "a". A leading delimiter gives
        // "".
        final int end = string.indexOf(delimiter);
        if (-1 != end) {
            result = string.substring(0, end);
        } else {
            result = string;
        }
        return result;
    }

    /**
     * Utility to extract the suffix substring of a string, given specified
     * delimiter character.
     * 
     * @param string
     *            The string to extract the suffix of.
     * @param delimiter
     *            The delimiter to find in string.
     * 
     * @return
     *         <ul>
     *         <li>the appropriate suffix substring if the input string is
     *         non-null, and the delimter is found.
     *         <li><b>the full string</b> if the input string is non-null, but
     *         the delimter is not found.
     *         <li><b>an empty string</b> if the delimiter is the final
     *         character in the string.
     *         </ul>
     */
    public static String getSuffix(final String string, final char delimiter) {
        String suffix;
        // Uses the last occurrence. When the delimiter is absent, -1 + 1 gives 0. For "a.b.c" the
        // begin index is 4, giving "c"; for "a." the begin index is 2, which equals the length,
        // giving "".
        final int begin = string.lastIndexOf(delimiter) + 1;
        // An empty input also lands here, since 0 >= 0, and yields "".
        if (begin >= string.length()) {
            suffix = "";
        } else {
            if (0 == begin) {
                suffix = string;
            } else {
                suffix = string.substring(begin);
            }
        }
        return suffix;
    }

    /**
     * Tests if the specified line contains one character that will be
     * interpreted as a line separator by this class.
     * 
     * @param line
     *            the String that potentially contains breaks.
     * 
     * @return true if the string contains one of the line separators (\n or \f)
     *         recognized by this class.
     */
    public static boolean isMultiLine(final String line) {
        // A lone carriage return does not count, matching toStringLineList, which skips \r.
        return StringUtil.contains(line, "\n")
                || StringUtil.contains(line, "\f");
    }

    /**
     * Remove all whitespace characters from a string. This method calls
     * Character.isWhitespace on every character of the string.
     * 
     * @param input
     *            the String from which to remove whitespace characters.
     * 
     * @return the input string with all whitespaces removed.
     */
    public static String removeWhitespace(final String input) {
        StringBuffer sb = new StringBuffer();
        // Character.isWhitespace decides what is removed; non-breaking spaces are kept.
        for (int index = 0; index < input.length(); index++) {
            final char character = input.charAt(index);
            if (!Character.isWhitespace(character)) {
                sb.append(character);
            }
        }
        return sb.toString();
    }

    /**
     * Returns an array of the strings that contains at least one subsequence
     * that matches the regular expression.
     * 
     * @param strings
     *            the String[] to be searched.
     * @param regex
     *            the regular expression to be tested.
     * 
     * @return the String[] of each string that contains the pattern.
     */
    public static String[] retainContains(final String[] strings,
            final String regex) {
        List<String> result = new ArrayList<String>();
        // The pattern is compiled once per call. An invalid regex throws PatternSyntaxException
        // before any element is examined.
        final Pattern pattern = Pattern.compile(regex);
        for (int i = 0; i < strings.length; i++) {
            final String element = strings[i];
            // find accepts a match anywhere in the element, so "b" retains "abc".
            if (pattern.matcher(element).find()) {
                result.add(element);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns an array of the strings that match the regular expression.
     * 
     * @param strings
     *            the String[] to be searched.
     * @param regex
     *            the regular expression to be tested.
     * 
     * @return the String[] of each string that matches the regular expression.
     */
    public static String[] retainMatching(final String[] strings,
            final String regex) {
        List<String> result = new ArrayList<String>();
        final Pattern pattern = Pattern.compile(regex);
        for (int i = 0; i < strings.length; i++) {
            final String element = strings[i];
            // matches needs the whole element to match, so "b" does not retain "abc".
            if (pattern.matcher(element).matches()) {
                result.add(element);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Wraps a string.
     * <p>
     * 
     * <pre>
     * creates a String of the form:
     * 
     * &lt;html&gt;string&lt;/html&gt;
     * </pre>
     * 
     * And is used for multi line descriptions.
     * 
     * @param string
     *            the String to be added to the HTML &lt;html>
     * 
     * @return a String wrapped with the &lt;html> tags.
     */
    public static String toHTML(final String string) {
        StringBuffer sb = new StringBuffer();
        // A null argument is appended as the text "null". The content is inserted as given.
        sb.append("<html>").append(string).append("</html>");
        return sb.toString();
    }

    /**
     * Combines the contents of a string list into a single string, using the
     * line separator as a delimiter between the elements.
     * 
     * @param strings
     *            the String List to be converted to an appropriate line break
     *            delimited string.
     * 
     * @return the combined line break delimited text.
     */
    public static String toMultiLineString(final List<String> strings) {
        // Each element is followed by the separator, so the result ends with one; ["a", "b"] gives
        // "a\nb\n" where the separator is \n.
        return toString(strings, LINE_SEPARATOR);
    }

    /**
     * Combines the contents of a string array into a single string, using the
     * line separator as a delimiter between the elements.
     * 
     * @param strings
     *            the String[] to be converted to an appropriate line break
     *            delimited string.
     * 
     * @return the combined line break delimited text.
     */
    public static String toMultiLineString(final String[] strings) {
        return toString(strings, LINE_SEPARATOR);
    }

    /**
     * Creates a (non delimited) string from the contents of a (possibly empty)
     * list of strings.
     * 
     * @param list
     *            the String list.
     * 
     * @return a string of values in the String list.
     */
    public static String toString(final List<String> list) {
        // An empty list gives "". Null elements append as the text "null".
        StringBuffer output = new StringBuffer();
        for (String token : list) {
            output.append(token);
        }
        return output.toString();
    }

    /**
     * Creates a delimited string from the contents of a (possibly empty) list
     * of strings.
     * 
     * @param list
     *            the String list.
     * 
     * @param delimiter
     *            the delimiting String.
     * 
     * @return the String list as a delimited string of values.
     */
    public static String toString(final List<String> list, final String delimiter) {
        StringBuffer output = new StringBuffer();
        for (String token : list) {
            // The delimiter follows every element, including the last: ["a", "b"] with "," gives
            // "a,b,".
            output.append(token).append(delimiter);
        }
        return output.toString();
    }

    /**
     * Creates a (non delimited) string from the contents of a (possibly empty)
     * array of strings.
     * 
     * @param array
     *            the String array.
     * 
     * @return a string of values in the String array.
     */
    public static String toString(final String[] array) {
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            final String element = array[i];
            output.append(element);
        }
        return output.toString();
    }

    /**
     * Creates a delimited string from the contents of a (possibly empty) array
     * of strings.
     * 
     * @param array
     *            the String array.
     * @param makeMultiLine
     *            true if each string value is separated with a new line, false
     *            if each string value is separated with a single space.
     * 
     * @return the String array as a delimited string of values.
     */
    @Deprecated
    public static String toString(final String[] array,
            final boolean makeMultiLine) {
        String delimiter;
        // Either delimiter also ends up after the final element.
        if (makeMultiLine) {
            delimiter = LINE_SEPARATOR;
        } else {
            delimiter = " ";
        }
        return toString(array, delimiter);
    }

    /**
     * Creates a delimited string from the contents of a (possibly empty) array
     * of strings.
     * <p>
     * <b>Note:</b> if an existing line separator is used as delimiter, and an
     * existing array element contains a line separator, this element will be
     * treated as multiple new lines.
     * 
     * @param array
     *            the String array.
     * 
     * @param delimiter
     *            the String appended after each array element.
     * 
     * @return the String array as a delimited string of values.
     */
    public static String toString(final String[] array, final String delimiter) {
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            final String element = array[i];
            // As with the List overload, the result ends with the delimiter unless the array is
            // empty.
            output.append(element).append(delimiter);
        }
        return output.toString();
    }

    /**
     * Returns a String[] array derived from the tokenizing the supplied string.
     * 
     * @param extracted
     *            the String to parse.
     * @param delimiter
     *            the String delimiter to identify the tokens.
     * 
     * @return a String[] of values in the String.
     */
    public static String[] toStringArray(final String extracted,
            final String delimiter) {
        // Empty tokens are dropped, so "a,,b" with "," gives {"a", "b"}.
        List tokens = toStringList(extracted, delimiter);
        return (String[]) tokens.toArray(new String[tokens.size()]);
    }

    /**
     * Converts a single multi-line string to an array of lines.
     * <p>
     * Consecutive line separators result in elements with the empty string
     * value.
     * <p>
     * A final line separator is <em>not</em> padded with a final empty line.
     * 
     * @param extracted
     *            the single multi-line string to be converted
     * @return the line elements
     */
    public static String[] toStringLineArray(final String extracted) {
        List tokens = toStringLineList(extracted);
        return (String[]) tokens.toArray(new String[tokens.size()]);
    }

    /**
     * Converts a single multi-line string to a list of lines.
     * <p>
     * Consecutive line separators result in elements with the empty string
     * value.
     * <p>
     * A final line separator is <em>not</em> padded with a final empty line.
     * 
     * @param extracted
     *            the single multi-line string to be converted
     * @return List of lines
     */
    public static List<String> toStringLineList(final String extracted) {
        
        // The tokenizer returns each delimiter character as its own token, which the loop uses to
        // detect empty lines.
        final String delimiters = "\r\n\f";
        final String lfSymbol = "\n";
        final String emptyString = "";
        final String ffSymbol = "\f";
        final String crSymbol = "\r";
        
        StringTokenizer tokenizer = new StringTokenizer(extracted, delimiters,
                true);
        // A \n or \f right after text only ends that line. A second consecutive one adds an empty
        // line, and \r is skipped entirely, so \r\n counts once. For example, "a\r\n\r\nb\n" gives
        // ["a", "", "b"]; the trailing \n adds nothing.
        boolean previousDelimiterSeen = false;
        List<String> tokens = new ArrayList<String>();

        while (tokenizer.hasMoreElements()) {
            String element = (String) tokenizer.nextElement();

            if (element.equals(lfSymbol) || element.equals(ffSymbol)) {
                if (previousDelimiterSeen) {
                    tokens.add(emptyString);
                } else {
                    // This is also reached by a leading separator, so "\nb" gives just ["b"].
                    previousDelimiterSeen = true;
                }
            } else if (element.equals(crSymbol)) {
                // Just ignore all of the carriage return symbols
                continue;
            } else {
                previousDelimiterSeen = false;
                tokens.add(element);
            }
        }
        return tokens;
    }

    /**
     * Returns a list derived from the tokenizing the supplied string.
     * 
     * @param extracted
     *            the String to parse.
     * @param delimiter
     *            the delimiter characters that separate the tokens.
     * 
     * @return a List derived from the tokenizing the supplied string.
     */
    public static List toStringList(String extracted, final String delimiter) {
        // The delimiter string is a set of characters, and runs of them collapse: "a;,b" with ";,"
        // gives ["a", "b"]. An empty input gives an empty list.
        StringTokenizer tokenizer = new StringTokenizer(extracted, delimiter);
        List tokens = new ArrayList();
        while (tokenizer.hasMoreElements()) {
            tokens.add(tokenizer.nextElement());
        }
        return tokens;
    }

    /**
     * This class cannot be instantiated.
     */
    private StringUtil() {
        super();
    }
}
