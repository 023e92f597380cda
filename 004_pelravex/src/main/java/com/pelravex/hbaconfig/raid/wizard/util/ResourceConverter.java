package com.pelravex.hbaconfig.raid.wizard.util;

import java.awt.Insets;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * Used by {@link ResourceMap} to derive the value of a resource from a string
 * value, if so specified in one of {@link ResourceMap}'s getter methods.
 * 
 * @see ResourceMap
 */
public abstract class ResourceConverter
{
    /**
     * Exception class thrown when a {@link ResourceConverter} encounters a
     * problem performing its resource conversion operation.
     * 
     * @see ResourceConverter#convert(ResourceMap, String)
     */
    public static class ResourceConversionException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        private static final int SOURCE_LENGTH_LIMIT = 80;

        /**
         * Sources over 80 characters keep their first 80 and get "..." appended, so a
         * 100-character source is stored as 83 characters.
         */
        private static String limitLength(final String input)
        {
            return (input.length() > SOURCE_LENGTH_LIMIT) ? (input.substring(
                 0, SOURCE_LENGTH_LIMIT) + "...") : input;
        }

        private final String m_source;

        /**
         * @param message
         *            message embedding detail on the error.
         * @param source
         *            the source value or a portion thereof. The string is
         *            truncated to a limited length.
         */
        public ResourceConversionException(final String message,
                                           final String source)
        {
            super(message);
            m_source = limitLength(source);
        }

        /**
         * @param message
         *            message embedding detail on the error.
         * @param cause
         *            root cause of the problem. This does not have to include
         *            the source.
         * @param source
         *            the source value or a portion thereof. The string is
         *            truncated to a limited length.
         */
        public ResourceConversionException(final String message,
                                           final Throwable cause,
                                           final String source)
        {
            super(message, cause);
            m_source = limitLength(source);
        }

        @Override
        public String getLocalizedMessage()
        {
            // The source is appended only when one was stored, as the message followed by ":
            // Source=" and the quoted source.
            return ((null != m_source) ? (super.getLocalizedMessage() +
                 ": Source=\"" + m_source + "\".") : super.getLocalizedMessage());
        }
    }

    /**
     * Reads "Type, parameters", splitting at the first comma only. For example, "EmptyBorder, 2,
     * 4, 2, 4" passes " 2, 4, 2, 4" to the empty-border converter, and "EtchedBorder, RAISED"
     * passes " RAISED" on.
     */
    private static class BorderResourceConverter extends ResourceConverter
    {
        public BorderResourceConverter()
        {
            super(Border.class);
        }

        @Override
        public Object convert(final ResourceMap resourceMap,
                              final String source)
             throws ResourceConversionException
        {
            final int splitIndex = source.indexOf(PARAMETER_DELIMITER);
            if (-1 == splitIndex)
            {
                throw new ResourceConversionException(
                     "Missing border parameters.", source);
            }
            final String borderType = source.substring(0, splitIndex).trim();
            final String parameters = source.substring(splitIndex + 1);

            // Type names are matched exactly and case-sensitively after trimming.
            if (borderType.equals("EmptyBorder"))
            {
                return EMPTY_BORDER_CONVERTER.convert(resourceMap, parameters);
            }
            else if (borderType.equals("EtchedBorder"))
            {
                return ETCHED_BORDER_CONVERTER.convert(resourceMap, parameters);
            }
            else
            {
                // The whole source, not just the type, goes into the exception.
                throw new ResourceConversionException(
                     "Unsupported border type.", source);
            }
        }
    }

    private static class EmptyBorderResourceConverter extends
         ResourceConverter
    {
        public EmptyBorderResourceConverter()
        {
            super(EmptyBorder.class);
        }

        @Override
        public Object convert(final ResourceMap resourceMap,
                              final String source)
             throws ResourceConversionException
        {
            // Four ints in top, left, bottom, right order, the same order the EmptyBorder
            // constructor takes.
            final int[] values = parseInts(source, 4);
            return new EmptyBorder(values[0], values[1], values[2], values[3]);
        }
    }

    private static class EtchedBorderResourceConverter extends
         ResourceConverter
    {
        public EtchedBorderResourceConverter()
        {
            super(EtchedBorder.class);
        }

        @Override
        public Object convert(final ResourceMap resourceMap,
                              final String source)
             throws ResourceConversionException
        {
            // Trimmed and matched case-sensitively. Only RAISED and LOWERED are accepted.
            final String borderType = source.trim();

            if (borderType.equals("RAISED"))
            {
                return new EtchedBorder(EtchedBorder.RAISED);
            }
            else if (borderType.equals("LOWERED"))
            {
                return new EtchedBorder(EtchedBorder.LOWERED);
            }
            else
            {
                throw new ResourceConversionException(
                     "Unsupported EtchedBorder type.", source);
            }
        }
    }

    private static class ImageIconResourceConverter extends ResourceConverter
    {
        public ImageIconResourceConverter()
        {
            super(ImageIcon.class);
        }

        @Override
        public Object convert(final ResourceMap resourceMap,
                              final String source)
             throws ResourceConversionException
        {
            try
            {
                // Only the first comma splits, so the description may itself contain commas.
                final int splitIndex =
                     source.indexOf(PARAMETER_DELIMITER);
                // The file name is trimmed only when a description follows.
                final String imageFile = ((-1 != splitIndex) ? source.
                     substring(0, splitIndex).
                     trim() : source);
                final ImageIcon imageIcon =
                     new ImageIcon(getURL(resourceMap, imageFile));

                if (-1 != splitIndex)
                {
                    imageIcon.setDescription(source.substring(splitIndex + 1).
                         trim());
                }

                return imageIcon;
            }
            catch (final MissingResourceException e)
            {
                // A missing image surfaces as ResourceConversionException, with the
                // MissingResourceException as its cause.
                throw new ResourceConversionException(
                     "Failed getting image icon URL.", e, source);
            }
        }
    }

    private static class InsetsResourceConverter extends ResourceConverter
    {
        public InsetsResourceConverter()
        {
            super(Insets.class);
        }

        @Override
        public Object convert(final ResourceMap resourceMap,
                              final String source)
             throws ResourceConversionException
        {
            // Same four-int format and order as the empty border: top, left, bottom, right.
            final int[] values = parseInts(source, 4);
            return new Insets(values[0], values[1], values[2], values[3]);
        }
    }

    private static class MessageFormatResourceConverter extends
         ResourceConverter
    {
        public MessageFormatResourceConverter()
        {
            super(MessageFormat.class);
        }

        @Override
        public Object convert(final ResourceMap resourceMap,
                              final String source)
             throws ResourceConversionException
        {
            // MessageFormat parses the pattern here, so a malformed pattern throws
            // IllegalArgumentException rather than ResourceConversionException.
            return new MessageFormat(source);
        }
    }

    private static class StringArrayResourceConverter extends
         ResourceConverter
    {
        public StringArrayResourceConverter()
        {
            super(String[].class);
        }

        @Override
        public Object convert(final ResourceMap resourceMap,
                              final String source)
             throws ResourceConversionException
        {
            // Elements are not trimmed, and String.split drops trailing empty strings, so "Yes,
            // No," gives "Yes" and " No".
            return source.split(STRING_ARRAY_DELIMITER);
        }
    }

    private static class StringResourceConverter extends ResourceConverter
    {
        public StringResourceConverter()
        {
            super(String.class);
        }

        @Override
        public Object convert(final ResourceMap resourceMap,
                              final String source)
             throws ResourceConversionException
        {
            return source;
        }
    }

    private static class URLResourceConverter extends ResourceConverter
    {
        public URLResourceConverter()
        {
            super(URL.class);
        }

        @Override
        public Object convert(final ResourceMap resourceMap,
                              final String source)
             throws ResourceConversionException
        {
            try
            {
                // The protocol marker may appear anywhere in the string, not only at its start.
                // Anything without it is looked up as a resource.
                return URL_PROTOCOL_SPECIFIER_PATTERN.matcher(source).find() ?
                     new URL(source) : getURL(resourceMap, source);
            }
            catch (final MalformedURLException e)
            {
                throw new ResourceConversionException("Invalid URL.", e, source);
            }
            catch (final MissingResourceException e)
            {
                throw new ResourceConversionException("Failed getting URL.", e,
                                                      source);
            }
        }
    }

    /**
     * Standard converter that converts strings to borders.
     */
    public static final ResourceConverter BORDER_CONVERTER =
         new BorderResourceConverter();

    /**
     * Standard converter that converts strings to empty borders.
     * 
     * @see EmptyBorder
     */
    public static final ResourceConverter EMPTY_BORDER_CONVERTER =
         new EmptyBorderResourceConverter();

    /**
     * Standard converter that converts strings to etched borders.
     * 
     * @see EtchedBorder
     */
    public static final ResourceConverter ETCHED_BORDER_CONVERTER =
         new EtchedBorderResourceConverter();

    /**
     * Standard converter that converts strings specifying a resource URL to
     * image icons.
     * 
     * <p>
     * The string is of the form:
     * 
     * <pre>
     *     ImageFile[, Description]
     * </pre>
     * 
     * ImageFile is a path within the resources directory of the application.
     * If no Description is provided, then no description is assigned.
     */
    public static final ResourceConverter IMAGE_ICON_CONVERTER =
         new ImageIconResourceConverter();

    /**
     * Standard converter that converts strings to insets.
     * 
     * <p>
     * The string is of the form:
     * 
     * <pre>
     *     Top, Left, Bottom, Right
     * </pre>
     * 
     * @see Insets
     */
    public static final ResourceConverter INSETS_CONVERTER =
         new InsetsResourceConverter();

    /**
     * Standard converter that converts strings to message formats.
     * 
     * @see MessageFormat
     */
    public static final ResourceConverter MESSAGE_FORMAT_CONVERTER =
         new MessageFormatResourceConverter();

    /**
     * Standard converter that converts strings to string arrays. The string is
     * presumed to be of the form:
     * 
     * <pre>
     *     String1[, String2[, ...]]
     * </pre>
     */
    public static final ResourceConverter STRING_ARRAY_CONVERTER =
         new StringArrayResourceConverter();

    /**
     * Standard converter that returns strings unchanged.
     */
    public static final ResourceConverter STRING_CONVERTER =
         new StringResourceConverter();

    /**
     * Standard converter that converts strings to URLs. The string is presumed
     * to be a relative URL if it does not contain the protocol designator
     * <code>://</code>. A relative URL is resolved against the resources
     * directory.
     */
    public static final ResourceConverter URL_CONVERTER =
         new URLResourceConverter();

    /**
     * Both are regular expressions for String.split. A single comma has no special meaning there.
     */
    private static final String PARAMETER_DELIMITER = ",";
    private static final String STRING_ARRAY_DELIMITER = ",";
    private static final Pattern URL_PROTOCOL_SPECIFIER_PATTERN =
         Pattern.compile("://");

    /**
     * The name is appended to the map's resource path with no separator added. Lookup uses the
     * system class loader, so only resources on its class path are found.
     */
    private static URL getURL(final ResourceMap resourceMap, final String name)
         throws MissingResourceException
    {
        final String path = resourceMap.getResourcePath() + name;
        final URL url =
             ClassLoader.getSystemClassLoader().getResource(path);

        // getResource returns null rather than throwing for a missing resource. This turns that
        // into an exception the converters catch.
        if (null == url)
        {
            throw new MissingResourceException("Cannot find resource \"" +
                 name + "\".", ResourceConverter.class.getName(), name);
        }

        return url;
    }

    private static int[] parseInts(final String source, final int count)
    {
        final String[] parameters = parseParameters(source, count);
        final int[] values = new int[count];

        // Every parameter is trimmed, so spaces around commas are allowed. A bad parameter reports
        // the whole source.
        for (int index = 0; index < count; ++index)
        {
            try
            {
                values[index] = Integer.parseInt(parameters[index].trim());
            }
            catch (final NumberFormatException e)
            {
                throw new ResourceConversionException(
                     "Failed parsing parameter.", e, source);
            }
        }

        return values;
    }

    private static String[] parseParameters(final String source, final int count)
    {
        // The limit keeps extra commas in the last part. "1,2,3,4,5" with count 4 leaves "4,5"
        // last, which then fails parsing. "1,2,3" gives three parts and fails here.
        final String[] parameters = source.split(PARAMETER_DELIMITER, count);

        if (count != parameters.length)
        {
            throw new ResourceConversionException("Invalid parameter count: " +
                 "expected=" + count + " actual=" + parameters.length + ".",
                                                  source);
        }

        return parameters;
    }

    /**
     * Creates an instance of a resource converter.
     * 
     * @param resourceClass
     *            the class of this instance's converted resources.
     */
    public ResourceConverter(final Class<?> resourceClass)
    {
        m_resourceClass = resourceClass;
    }

    /**
     * Converts the string source into a suitable value.
     * 
     * @param resourceMap
     *            <code>ResourceMap</code> object initiating the resource read
     *            operation, which may be used to retrieve resources.
     * @param source
     *            the source string to convert.
     * @return a value derived from the source string.
     * @throws ResourceConversionException
     *             if an error occurs converting the source string.
     */
    public abstract Object convert(ResourceMap resourceMap, String source)
         throws ResourceConversionException;

    /**
     * Determines if a given object/resource can be assigned to this converter's
     * resource.
     * 
     * @param resource
     *            the object to check.
     * @return <code>true</code> if this converter's resource class is assignable
     *         from parameter value, or <code>false</code> otherwise.
     */
    public final boolean matches(final Object resource)
    {
        // True for the converter's class or any subclass. BORDER_CONVERTER matches an EmptyBorder,
        // but EMPTY_BORDER_CONVERTER does not match other borders. The resource must not be null,
        // since getClass is called on it.
        return m_resourceClass.isAssignableFrom(resource.getClass());
    }

    private final Class<?> m_resourceClass;
}
