/*
 * Turns configuration text into typed values such as numbers, borders, insets, message formats,
 * string arrays, image icons and URLs, with one StringConverter subclass per target type. Callers
 * take a shared stateless instance from Converters, or get a new resource-based one from
 * getImageIconInstance or getURLInstance, which needs a base path. Multi-part values are split on
 * commas by parseParameters and parseInts. Resources are looked up through getURL on the system
 * class loader. Parse failures are rethrown as ConversionException, which carries a shortened copy
 * of the offending text.
 */
package com.pelravex.management.server.lib.util;

import java.awt.Insets;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public abstract class StringConverter<T> {

   public static class ConversionException extends RuntimeException {
      private static final long serialVersionUID = 1L;
      /**
       * Source text longer than this is cut down so that a huge input does not flood the exception
       * message.
       */
      private static final int SOURCE_LENGTH_LIMIT = 80;
      /**
       * A 100-character source becomes its first 80 characters followed by "...", and shorter text
       * is kept as it is.
       */
      private static String limitLength(final String source) {
         return source.length() > SOURCE_LENGTH_LIMIT ? source.substring(0, SOURCE_LENGTH_LIMIT) + "..." : source;
      }
      private final String m_source;
      public ConversionException(final String message, final String source) {
         super(message);
         m_source = limitLength(source);
      }
      public ConversionException(final String message, final Throwable cause, final String source) {
         super(message, cause);
         m_source = limitLength(source);
      }
      /**
       * Appends the stored source text in quotes, giving for example Failed decoding number.:
       * Source="abc".
       */
      @Override public String getLocalizedMessage() {
         return null != m_source
            ? super.getLocalizedMessage() + ": Source=\"" + m_source + "\"."
            : super.getLocalizedMessage();
      }
   }

   /**
    * These instances keep no state, so every caller can share them; the image and URL converters
    * are left out because each needs its own base path.
    */
   public static class Converters {
      public static final StringConverter<Boolean> BOOLEAN_CONVERTER = new BooleanStringConverter();
      public static final StringConverter<Border> BORDER_CONVERTER = new BorderStringConverter();
      public static final StringConverter<Double> DOUBLE_CONVERTER = new DoubleStringConverter();
      public static final StringConverter<Float> FLOAT_CONVERTER = new FloatStringConverter();
      public static final StringConverter<Insets> INSETS_CONVERTER = new InsetsStringConverter();
      public static final StringConverter<Integer> INTEGER_CONVERTER = new IntegerStringConverter();
      public static final StringConverter<Long> LONG_CONVERTER = new LongStringConverter();
      public static final StringConverter<MessageFormat> MESSAGE_FORMAT_CONVERTER = new MessageFormatStringConverter();
      public static final StringConverter<String[]> STRING_ARRAY_CONVERTER = new StringArrayStringConverter();
      public static final StringConverter<String> STRING_CONVERTER = new StringStringConverter();
   }

   private static class BooleanStringConverter extends StringConverter<Boolean> {
      public BooleanStringConverter() {super(Boolean.class);}
      @Override public Boolean convert(final String source) throws ConversionException {
         try {
            return Boolean.valueOf(source);
         }
         catch (NumberFormatException exception) {
            throw new ConversionException("Failed decoding number.", exception, source);
         }
      }
   }

   private static class BorderStringConverter extends StringConverter<Border> {
      private static class EmptyBorderStringConverter extends StringConverter<Border> {
         public EmptyBorderStringConverter() {super(Border.class);}
         @Override public Border convert(final String source) throws ConversionException {
            final int[] values = parseInts(source, 4);
            return BorderFactory.createEmptyBorder(values[0], values[1], values[2], values[3]);
         }
      }
      private static class EtchedBorderStringConverter extends StringConverter<Border> {
         public EtchedBorderStringConverter() {super(Border.class);}
         @Override public Border convert(final String source) throws ConversionException {
            final String borderType = source.trim();
            if (borderType.equals("RAISED")) return BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
            if (borderType.equals("LOWERED")) return BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
            throw new ConversionException("Unsupported EtchedBorder type.", source);
         }
      }
      public static final StringConverter<Border>
         EMPTY_BORDER_STRING_CONVERTER = new EmptyBorderStringConverter();
      public static final StringConverter<Border>
         ETCHED_BORDER_STRING_CONVERTER = new EtchedBorderStringConverter();
      public BorderStringConverter() {super(Border.class);}
      /**
       * Everything before the first comma names the border kind and the rest is passed on.
       * "EmptyBorder, 1,2,3,4" gives an empty border with top 1, left 2, bottom 3 and right 4, and
       * "EtchedBorder,RAISED" gives a raised etched border.
       */
      @Override public Border convert(final String source) throws ConversionException {
         final int splitIndex = source.indexOf(PARAMETER_DELIMITER);
         final String borderType = source.substring(0, splitIndex).trim();
         final String parameters = source.substring(splitIndex + 1);
         if (borderType.equals("EmptyBorder")) return EMPTY_BORDER_STRING_CONVERTER.convert(parameters);
         if (borderType.equals("EtchedBorder")) return ETCHED_BORDER_STRING_CONVERTER.convert(parameters);
         throw new ConversionException("Unsupported border type.", source);
      }
   }

   private static class DoubleStringConverter extends StringConverter<Double> {
      public DoubleStringConverter() {super(Double.class);}
      @Override public Double convert(final String source) throws ConversionException {
         try {
            return Double.valueOf(source);
         }
         catch (NumberFormatException exception) {
            throw new ConversionException("Failed decoding number.", exception, source);
         }
      }
   }

   private static class FloatStringConverter extends StringConverter<Float> {
      public FloatStringConverter() {super(Float.class);}
      @Override public Float convert(final String source) throws ConversionException {
         try {
            return Float.valueOf(source);
         }
         catch (NumberFormatException exception) {
            throw new ConversionException("Failed decoding number.", exception, source);
         }
      }
   }

   private static class ImageIconStringConverter extends ResourceStringConverter<ImageIcon> {
      public ImageIconStringConverter(final String basePath) {
         super(ImageIcon.class, basePath);
      }
      @Override public ImageIcon convert(final String source) throws ConversionException {
         try {
            // "icons/open.png, Open file" with base path "images" loads resource
            // "images/icons/open.png" and sets its description to "Open file"; with no comma the
            // whole source, untrimmed, is the file name.
            final int splitIndex = source.indexOf(PARAMETER_DELIMITER);
            final String imageFile = -1 != splitIndex ? source.substring(0, splitIndex).trim() : source;
            final ImageIcon imageIcon = new ImageIcon(getURL(m_basePath + imageFile));
            if (-1 != splitIndex) imageIcon.setDescription(source.substring(splitIndex + 1).trim());
            return imageIcon;
         } catch (MissingResourceException exception) {
            throw new ConversionException("Failed getting image icon URL.", exception, source);
         }
      }
   }

   private static class InsetsStringConverter extends StringConverter<Insets> {
      public InsetsStringConverter() {super(Insets.class);}
      @Override public Insets convert(final String source) throws ConversionException {
         final int[] parameters = parseInts(source, 4);
         return new Insets(parameters[0], parameters[1], parameters[2], parameters[3]);
      }
   }

   private static class IntegerStringConverter extends StringConverter<Integer> {
      public IntegerStringConverter() {super(Integer.class);}
      @Override public Integer convert(final String source) throws ConversionException {
         try {
            // Integer.decode also accepts radix prefixes, so "0x10" and "#10" give 16 and "010" is
            // read as octal 8.
            return Integer.decode(source);
         }
         catch (NumberFormatException exception) {
            throw new ConversionException("Failed decoding number.", exception, source);
         }
      }
   }

   private static class LongStringConverter extends StringConverter<Long> {
      public LongStringConverter() {super(Long.class);}
      @Override public Long convert(final String source) throws ConversionException {
         try {
            // Same radix rules as the Integer converter: "0x10" gives 16, but values go up to the
            // full long range.
            return Long.decode(source);
         }
         catch (NumberFormatException exception) {
            throw new ConversionException("Failed decoding number.", exception, source);
         }
      }
   }

   private static class MessageFormatStringConverter extends StringConverter<MessageFormat> {
      public MessageFormatStringConverter() {super(MessageFormat.class);}
      @Override public MessageFormat convert(final String source) throws ConversionException {
         try {
            // An unbalanced brace in the pattern, such as "{0", makes MessageFormat throw
            // IllegalArgumentException.
            return new MessageFormat(source);
         }
         catch (IllegalArgumentException exception) {
            throw new ConversionException("Invalid pattern.", exception, source);
         }
      }
   }

   private static abstract class ResourceStringConverter<T> extends StringConverter<T> {
      protected final String m_basePath;
      public ResourceStringConverter(final Class<T> type, final String basePath) {
         super(type);
         // Ensures a trailing slash so that base path plus relative name forms a path: "images"
         // becomes "images/".
         m_basePath = basePath.endsWith("/") ? basePath : basePath + '/';
      }
   }

   private static class StringArrayStringConverter extends StringConverter<String[]> {
      public StringArrayStringConverter() {super(String[].class);}
      @Override public String[] convert(final String source) throws ConversionException {
         // The default split limit drops trailing empty strings and leaves elements untrimmed, so
         // "a, b,," gives ["a", " b"].
         return source.split(PARAMETER_DELIMITER);
      }
   }

   private static class StringStringConverter extends StringConverter<String> {
      public StringStringConverter() {super(String.class);}
      @Override public String convert(final String source) throws ConversionException {
         return source;
      }
   }

   private static class URLStringConverter extends ResourceStringConverter<URL> {
      private static final Pattern URL_PROTOCOL_SPECIFIER_PATTERN = Pattern.compile("://");
      public URLStringConverter(final String basePath) {
         super(URL.class, basePath);
      }
      @Override public URL convert(final String source) throws ConversionException {
         try {
            return URL_PROTOCOL_SPECIFIER_PATTERN.matcher(source).find()
               ? new URL(source) : getURL(m_basePath + source);
         } catch (MalformedURLException exception) {
            throw new ConversionException("Invalid URL.", exception, source);
         } catch (MissingResourceException exception) {
            throw new ConversionException("Failed getting URL.", exception, source);
         }
      }
   }

   public static final StringConverter<ImageIcon> getImageIconInstance(final String basePath) {
      return new ImageIconStringConverter(basePath);
   }

   public static final StringConverter<URL> getURLInstance(final String basePath) {
      return new URLStringConverter(basePath);
   }

   /**
    * Resolves against the system class loader, not the loader of any calling class. A missing
    * resource is signalled by MissingResourceException, with this class's name and the path as the
    * key, so that callers can wrap it in ConversionException.
    */
   private static URL getURL(final String path) throws MissingResourceException {
      final URL url = ClassLoader.getSystemClassLoader().getResource(path);
      if (null == url) throw new MissingResourceException(
         "Cannot find resource \"" + path + "\".", StringConverter.class.getName(), path);
      else return url;
   }

   /**
    * Each of the n parts is trimmed before parsing, so " 1, 2,3 ,4" gives [1, 2, 3, 4]. Because
    * the split limit is n, "1,2,3,4,5" leaves "4,5" as the last part, which fails here as an
    * unparsable parameter.
    */
   private static int[] parseInts(final String source, final int n) {
      final String[] parameters = parseParameters(source, n);
      final int[] ints = new int[n];
      for (int i = 0; i < n; ++i) {
         try {
            ints[i] = Integer.parseInt(parameters[i].trim());
         } catch (NumberFormatException exception) {
            throw new ConversionException("Failed parsing parameter.", exception, source);
         }
      }
      return ints;
   }

   private static String[] parseParameters(final String source, final int parameterCount) {
      // A limit of parameterCount caps the array length, so only too few parts can fail this count
      // check: "1,2,3" with a count of 4 gives a length of 3.
      final String[] parameters = source.split(PARAMETER_DELIMITER, parameterCount);
      if (parameterCount != parameters.length) throw new ConversionException(
         "Invalid parameter count: expected=" + parameterCount
            + " actual=" + parameters.length + ".", source);
      return parameters;
   }

   protected StringConverter(final Class<T> type) {
      m_type = type;
   }

   public abstract T convert(final String source) throws ConversionException;

   public final Class<T> getType() {
      return m_type;
   }

   /**
    * Compares against the runtime class of target, so INTEGER_CONVERTER matches an Integer but not
    * a Long, and a converter for a supertype matches its subclasses.
    */
   public final boolean matches(final Object target) {
      return m_type.isAssignableFrom(target.getClass());
   }

   /**
    * Used as a regular expression by String.split, and a comma has no special meaning there.
    */
   private static final String PARAMETER_DELIMITER = ",";

   /**
    * The target type that getType reports and matches tests against.
    */
   protected final Class<T> m_type;
}
