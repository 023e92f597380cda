/*
 * Loads localized GUI resources from a ResourceBundle kept in a "resources" subpackage beside a
 * client class and returns them as typed values. Every typed getter goes through getObject. It
 * checks a per-map cache, then the bundle, expands ${key} references inside strings by further
 * lookups, converts strings with a ResourceConverter and caches the result. Keys missing here are
 * looked up in the parent map. getString with arguments also runs the value through format, which
 * accepts both MessageFormat and Formatter specifiers in one string.
 */
package com.pelravex.hbaconfig.raid.wizard.util;

import java.awt.Insets;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.UnknownFormatConversionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.border.Border;

/**
 *
 * A map implementation used to obtain the resources used by GUI components.
 *
 *
 */
public final class ResourceMap {
    /**
     * Matches one format specifier of either style. The first alternative is a MessageFormat
     * element such as {0} or {1,number}, optionally wrapped in quoted text, with group 1 the brace
     * and group 2 its index digit. The second is a Formatter specifier with group 3 the percent
     * sign, group 4 set only when an explicit n$ position is given, and group 5 the conversion
     * character, which is '%' for a literal percent.
     */
    private static final Pattern FORMAT_SPECIFIER_PATTERN = Pattern.compile("(?:'+[^']*?)?(\\{)(\\d)?(?:[^\\}]*?\\})?(?:[^']*?'+)?|" + //$NON-NLS-1$

            "(%)(?:(\\d)+\\$)?(?:[+0 ,(-])?(?:\\d+)?(?:\\.\\d+)?(?:[tT])?([%a-zA-Z])");

    private static final char FORMATTER_START_TAG = '%';

    private static final char MESSAGE_FORMAT_START_TAG = '{';

    private static final String RESOURCES_SUBPACKAGE_INSERT = "resources."; //$NON-NLS-1$

    private static final String VARIABLE_START_TAG = "${"; //$NON-NLS-1$

    /**
     * Group 1 captures a backslash that escapes the reference; group 2 is the key name between the
     * braces, which may be empty.
     */
    private static final Pattern VARIABLE_SUBSTITUTION_PATTERN = Pattern.compile("(\\\\)?" + //$NON-NLS-1$
            "(?:\\$)\\{([^\\}]*+)\\}"); //$NON-NLS-1$

    /**
     * Applied to text between matched specifiers: a '{' or '%' still present there could not be
     * parsed as a specifier, so the string is rejected with the index of the first such character
     * rather than passed through.
     */
    private static String checkForFormatSpecifiers(String input) {
        int index = input.indexOf(MESSAGE_FORMAT_START_TAG);
        if (-1 != index) {
            throw new UnknownFormatConversionException(
                    "Invalid format specifier at index " + index + " of \"" + input + "\"."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        index = input.indexOf(FORMATTER_START_TAG);
        if (-1 != index) {
            throw new UnknownFormatConversionException(
                    "Invalid format specifier at index " + index + " of \"" + input + "\"."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        return input;
    }

    /**
     * A '${' left between matches, such as an unclosed "${name", raises IllegalArgumentException,
     * which getObject wraps in a ResourceConversionException for the key.
     */
    private static String checkForVariableSubstitutionSpecifiers(String input) {
        int index = input.indexOf(VARIABLE_START_TAG);
        if (-1 != index) {
            // this doesn't catch things like "$ { foo }"
            throw new IllegalArgumentException(
                    "Invalid variable substitution specifier at index " + index + " of \"" + input + "\"."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        return input;
    }

    /**
     * For com.example.Panel this gives com.example.resources.Panel; a class in the default package
     * gives resources.Panel.
     */
    private static final String getBaseName(Class<?> clientClass) {
        String name = clientClass.getName();

        int idx = name.lastIndexOf('.');

        // insert the resources subpackage in front of the simple class name
        StringBuilder baseName = new StringBuilder(name);
        baseName.insert(-1 != idx ? idx + 1 : 0, RESOURCES_SUBPACKAGE_INSERT);

        return baseName.toString();
    }

    /**
     * For com.example.resources.Panel this returns com/example/resources/. The base name needs at
     * least one dot, since without one substring(0, -1) throws.
     */
    private static final String getBundlePath(String baseName) {
        // use the package path
        int idx = baseName.lastIndexOf('.');
        String bundlePackage = baseName.substring(0, idx);
        return bundlePackage.replace('.', '/') + "/"; //$NON-NLS-1$
    }

    public ResourceMap(Class<?> clazz) {
        this(getBaseName(clazz), null, Locale.getDefault());
    }

    public ResourceMap(Class<?> clazz, ResourceMap parent) {
        this(getBaseName(clazz), parent, Locale.getDefault());
    }

    public ResourceMap(Class<?> clazz, ResourceMap parent, Locale locale) {
        this(getBaseName(clazz), parent, locale);
    }

    public ResourceMap(String baseName, ResourceMap parent) {
        this(baseName, parent, Locale.getDefault());
    }

    /**
     * ResourceBundle.getBundle throws MissingResourceException when no bundle exists for the base
     * name, so no map is built without a bundle.
     */
    public ResourceMap(String baseName, ResourceMap parent, Locale locale) {
        m_bundle = ResourceBundle.getBundle(baseName, locale);
        m_bundlePath = getBundlePath(baseName);
        m_locale = locale;
        m_parent = parent;
        m_resourceCache = new HashMap<String, Object>();
    }

    public Border getBorder(String key) {
        return (Border) getObject(key, ResourceConverter.BORDER_CONVERTER);
    }

    public ImageIcon getImageIcon(String key) {
        return (ImageIcon) getObject(key, ResourceConverter.IMAGE_ICON_CONVERTER);
    }

    public Insets getInsets(String key) {
        return (Insets) getObject(key, ResourceConverter.INSETS_CONVERTER);
    }

    /**
     * Only the keys of this map's own bundle; keys reachable through the parent ResourceMap are
     * not included.
     */
    public Enumeration<String> getKeys() {
        return m_bundle.getKeys();
    }

    public MessageFormat getMessageFormat(String key) {
        return (MessageFormat) getObject(key, ResourceConverter.MESSAGE_FORMAT_CONVERTER);
    }

    public Object getObject(String key) {
        return getObject(key, null);
    }

    public String getResourcePath() {
        return m_bundlePath;
    }

    public String getString(String key) {
        return (String) getObject(key, ResourceConverter.STRING_CONVERTER);
    }

    /**
     * A malformed pattern or stray specifier surfaces from format as IllegalArgumentException
     * (UnknownFormatConversionException is one) and is rethrown as a ResourceConversionException
     * naming the key.
     */
    public String getString(String key, Object... args) {
        String value = getString(key);

        try {
            return format(value, args);
        } catch (IllegalArgumentException e) {
            throw new ResourceConverter.ResourceConversionException("Failed formatting string for key \"" + key + "\".", //$NON-NLS-1$ //$NON-NLS-2$
                    e, value);
        }
    }

    public String[] getStringArray(String key) {
        return (String[]) getObject(key, ResourceConverter.STRING_ARRAY_CONVERTER);
    }

    public URL getURL(String key) {
        return (URL) getObject(key, ResourceConverter.URL_CONVERTER);
    }

    /**
     * The cache is keyed by the resource key alone, so the converter of the first lookup decides
     * what is cached for that key; a string cached without a converter is converted again for a
     * later lookup that passes one. Values found through the parent are cached in the parent, not
     * here.
     */
    protected synchronized Object getObject(String key, ResourceConverter converter) {
        Object resource = m_resourceCache.get(key);

        if (null == resource) {
            try {
                resource = m_bundle.getObject(key);
                // only substitute for strings
                if (resource instanceof String) {
                    try {
                        // Variable lookups call getObject again on this map, which the
                        // synchronized lock allows because it is reentrant. A
                        // MissingResourceException from such a lookup is not an
                        // IllegalArgumentException, so it reaches the outer catch and is handled
                        // as if this key were missing.
                        resource = substituteVariables((String) resource);
                    } catch (IllegalArgumentException e) {
                        throw new ResourceConverter.ResourceConversionException(
                                "Failed variable substitute for key \"" + key + "\".", e, (String) resource); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }

                // convert the resource if it doesn't already match the requested type
                if (null != converter && !converter.matches(resource)) {
                    // we can't convert from non-Strings
                    if (!(resource instanceof String)) {
                        // Values stored in the bundle as objects rather than strings can't be
                        // handed to the converter, so a non-matching one fails here.
                        throw new ResourceConverter.ResourceConversionException(
                                "Could not convert resource for key \"" + key + "\".", String.valueOf(resource)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    resource = converter.convert(this, (String) resource);
                }

                // cache the resource
                m_resourceCache.put(key, resource);
            } catch (MissingResourceException e) {
                // Without a parent the missing key goes to the caller. With one, the parent does
                // its own lookup, conversion and caching; if it also lacks the key, this map's
                // exception is rethrown, not the parent's.
                if (null == m_parent) {
                    // throw the original MRE exception
                    throw e;
                } else {
                    try {
                        resource = m_parent.getObject(key, converter);
                    } catch (MissingResourceException fromParent) {
                        throw e;
                    }
                }
            }
        } else if (null != converter && resource instanceof String && !converter.matches(resource)) {
            resource = converter.convert(this, (String) resource);
        }

        return resource;
    }

    /**
     * Copies text between specifiers and replaces each specifier with its own formatting of the
     * whole args array. MessageFormat elements keep their indexes, while Formatter specifiers
     * without a position take the next ordinal. For "%s of %d" with args ("a", 3) they become %1$s
     * and %2$d, giving "a of 3"; in "{0} %s" both parts read args[0].
     */
    private String format(String value, Object[] args) {
        int position = 1;

        StringBuilder target = new StringBuilder();
        Matcher matcher = FORMAT_SPECIFIER_PATTERN.matcher(value);
        int index = 0;

        while (matcher.find(index)) {
            if (matcher.start() != index) {
                target.append(checkForFormatSpecifiers(value.substring(index, matcher.start())));
            }

            String formatSpecifier = matcher.group();
            String formatted;

            if (null != matcher.group(1)) {
                // MessageFormat
                formatted = MessageFormat.format(formatSpecifier, args);
            } else if (null != matcher.group(4) || FORMATTER_START_TAG == matcher.group(5).charAt(0)) {
                // it's already positional or a literal percent sign
                Formatter formatter = new Formatter(m_locale);
                // Positional specifiers and %% are formatted as written and do not advance
                // position.
                formatted = formatter.format(formatSpecifier, args).toString();
            } else {
                // insert the argument position to make it positional
                formatSpecifier = new StringBuilder(formatSpecifier).insert(matcher.end(3) - matcher.start(3),
                        Integer.toString(position) + '$').toString();
                // The n$ was inserted one character into the specifier, right after the percent
                // sign that starts the match, so %-5d became %1$-5d.
                Formatter formatter = new Formatter(m_locale);
                formatted = formatter.format(formatSpecifier, args).toString();
                position++;
            }

            target.append(formatted);

            index = matcher.end();
        }

        // The tail after the last specifier is checked too, so a lone '%' or '{' outside a
        // recognised specifier fails anywhere in the string.
        target.append(checkForFormatSpecifiers(value.substring(index)));

        return target.toString();
    }

    /**
     * Each ${key} is resolved through getObject, so the cache, the parent map and nested
     * references all apply, and \${key} yields the literal text ${key}. With base=/opt,
     * "${base}/bin" becomes "/opt/bin".
     */
    private String substituteVariables(String value) {
        StringBuilder target = new StringBuilder();
        Matcher matcher = VARIABLE_SUBSTITUTION_PATTERN.matcher(value);
        int index = 0;

        while (matcher.find(index)) {
            if (matcher.start() != index) {
                target.append(checkForVariableSubstitutionSpecifiers(value.substring(index, matcher.start())));
            }

            String replacementValue;

            if (null != matcher.group(1)) {
                // escaped, so leave it as ${} text
                replacementValue = matcher.group().substring(1);
            } else {
                String replacementKey = matcher.group(2);
                replacementValue = (String) getObject(replacementKey, ResourceConverter.STRING_CONVERTER);

                // fail if no value can be found
                if (null == replacementValue) {
                    throw new IllegalArgumentException("Value not found for variable \"" + replacementKey + "\"");
                }
            }

            target.append(replacementValue);

            index = matcher.end();
        }

        target.append(checkForVariableSubstitutionSpecifiers(value.substring(index)));

        return target.toString();
    }

    private final ResourceBundle m_bundle;

    private final String m_bundlePath;

    /**
     * Used for Formatter output in format; the bundle was already resolved for it in the
     * constructor.
     */
    private final Locale m_locale;

    private final ResourceMap m_parent;

    /**
     * Converted values by key; read and written only inside the synchronized getObject.
     */
    private final Map<String, Object> m_resourceCache;
}
