package com.pelravex.hbaconfig.raid.wizard.util;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * The {@code ResourceBundleAccessor} accesses a resource bundle and avoids
 * forcing the caller to cast objects obtained from a {@link ResourceBundle}
 * object.
 */
public class ResourceBundleAccessor extends ResourceBundle
{
	/**
	 * Returns the {@link ImageIcon} found in {@code bundle} with the
	 * corresponding {@code key}.
	 * 
	 * @param bundle
	 *           The resource bundle that stores the object that is the basis of
	 *           the returned image icon.
	 * @param key
	 *           The key for the object in the bundle that is the basis of the
	 *           returned image icon.
	 * @return The image icon that is the representation of the image in image
	 *         file identified using {@code key}.
	 */
	public static final ImageIcon getImageIcon(ResourceBundle bundle,
	                                           String key)
	{
		// A missing key throws MissingResourceException, and a value that is not an ImageIcon
		// throws ClassCastException.
		return (ImageIcon) bundle.getObject(key);
	}

	/**
	 * Returns the {@link ImageIcon} found in {@code bundle} with the
	 * corresponding {@code key} and assigns {@code description} to the image
	 * icon.
	 * 
	 * @param bundle
	 *           The resource bundle that stores the object that is the basis of
	 *           the returned image icon.
	 * @param key
	 *           The key for the object in the bundle that is the basis of the
	 *           returned image icon.
	 * @param description
	 *           The description assigned to the image icon.
	 * @return The image icon that is the representation of the image in image
	 *         file identified using {@code key}.
	 */
	public static final ImageIcon getImageIcon(ResourceBundle bundle,
	                                           String key,
	                                           String description)
	{
		ImageIcon icon = getImageIcon(bundle, key);
		// This changes the icon instance held by the bundle. When the bundle caches icons, as
		// DynamicResourceBundle does, every holder of that icon sees the last description set.
		icon.setDescription(description);
		return icon;
	}

	/** The resource bundle accessed by the resource bundle accessor. */
	private final ResourceBundle m_bundle;

	/**
	 * Creates a new resource bundle accessor using the default properties
	 * file of the given base name located by loading a property resource
	 * bundle using the current class loader.
	 * 
	 * @param baseName
	 *           The name of the resource bundle file without locale-specific
	 *           suffix or {@code ".properties"} suffix (e.g. {@code "config"}
	 *           will attempt to load {@code "config.properties"} and
	 *           {@code "config_en_US.properties"}).
	 */
	public ResourceBundleAccessor(String baseName)
	{
		// This uses the default locale and throws MissingResourceException if no bundle exists for
		// the base name.
		m_bundle = ResourceBundle.getBundle(baseName);
	}

	/**
	 * Creates a new resource bundle accessor using the given resource bundle.
	 * 
	 * @param resourceBundle
	 *           The non-{@code null} resource bundle accessed by the resource
	 *           bundle accessor.
	 */
	public ResourceBundleAccessor(ResourceBundle resourceBundle)
	{
		// The bundle is not checked, so a null bundle fails only on the first lookup.
		m_bundle = resourceBundle;
	}

	/**
	 * Creates a new resource bundle accessor using the properties file of the
	 * given base name located by loading a property resource bundle using the
	 * given locale and the current class loader.
	 * 
	 * @param baseName
	 *           The name of the resource bundle file without locale-specific
	 *           suffix or {@code ".properties"} suffix (e.g. {@code "config"}
	 *           will attempt to load {@code "config.properties"} and
	 *           {@code "config_en_US.properties"}).
	 * @param locale
	 *           The preferred locale for localized property definitions.
	 */
	public ResourceBundleAccessor(String baseName, Locale locale)
	{
		m_bundle = ResourceBundle.getBundle(baseName, locale);
	}

	/**
	 * Returns a formatted string from the given key and arguments using the
	 * resource bundle's locale.
	 * 
	 * @param key
	 *           The formatted string's resource key.
	 * @param arguments
	 *           The formatted string's format replacement arguments.
	 * @return A formatted string from the given key and arguments using the
	 *         resource bundle's locale.
	 */
	public final String getFormattedMessage(Enum<?> key, Object... arguments)
	{
		// name() is the constant's declared name, never an overridden toString(), so the constant
		// TITLE looks up the key "TITLE".
		return getFormattedMessage(key.name(), arguments);
	}

	/**
	 * Returns a formatted string from the given key and arguments using the
	 * resource bundle's locale.
	 * <p>
	 * This function creates a {@code MessageFormat} for {@code value} with the
	 * resource bundle's locale during each call.
	 * 
	 * @param key
	 *           The formatted string's resource key.
	 * @param arguments
	 *           The formatted string's format replacement arguments.
	 * @return A formatted string from the given key and arguments using the
	 *         resource bundle's locale.
	 */
	public final String getFormattedMessage(String key, Object... arguments)
	{
		String value = m_bundle.getString(key);
		// MessageFormat syntax applies: "Disk {0} of {1}" with 2 and 4 gives "Disk 2 of 4". A
		// single quote starts quoted text, so a literal apostrophe must be written as two.
		return new MessageFormat(value, getBundleLocale()).format(arguments);
	}

	/**
	 * Returns a formatted string from the given key and arguments using the
	 * resource bundle's locale.
	 * 
	 * @param key
	 *           The formatted string's resource key.
	 * @param arguments
	 *           The formatted string's format replacement arguments.
	 * @return A formatted string from the given key and arguments using the
	 *         resource bundle's locale.
	 */
	public final String getFormattedString(Enum<?> key, Object... arguments)
	{
		return getFormattedString(key.name(), arguments);
	}

	/**
	 * Returns a formatted string from the given key and arguments using the
	 * resource bundle's locale.
	 * 
	 * @param key
	 *           The formatted string's resource key.
	 * @param arguments
	 *           The formatted string's format replacement arguments.
	 * @return A formatted string from the given key and arguments using the
	 *         resource bundle's locale.
	 */
	public final String getFormattedString(String key, Object... arguments)
	{
		String value = m_bundle.getString(key);
		Formatter formatter = new Formatter(getBundleLocale());
		// Formatter syntax applies: "Disk %d of %d" with 2 and 4 gives "Disk 2 of 4". A conversion
		// with no matching argument, or of the wrong type, throws an IllegalFormatException.
		return formatter.format(value, arguments).toString();
	}

	/**
	 * Returns the image icon value mapped to the given key.
	 * 
	 * @param key
	 *           The image icon's resource key.
	 * @return The image icon value mapped to the given key.
	 */
	public final ImageIcon getImageIcon(Enum<?> key)
	{
		return (ImageIcon) m_bundle.getObject(key.name());
	}

	/**
	 * Returns the image icon value mapped to the given key.
	 * 
	 * @param key
	 *           The image icon's resource key.
	 * @return The image icon value mapped to the given key.
	 */
	public final ImageIcon getImageIcon(String key)
	{
		return (ImageIcon) m_bundle.getObject(key);
	}

	/**
	 * Returns the image icon value mapped to the given key and assigns
	 * {@code description} to it.
	 * 
	 * @param key
	 *           The image icon's resource key.
	 * @param description
	 *           The description assigned to the image icon.
	 * @return The image icon value mapped to the given key.
	 */
	public final ImageIcon getImageIcon(String key, String description)
	{
		// The description is set on the bundle's own icon, so it is shared with every other caller
		// that looked up the same key.
		ImageIcon imageIcon = getImageIcon(key);
		imageIcon.setDescription(description);
		return imageIcon;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Enumeration<String> getKeys()
	{
		// These keys come from the wrapped bundle, which also reports its parents' keys.
		return m_bundle.getKeys();
	}

	/**
	 * Returns the object mapped to the given key.
	 * 
	 * @param key
	 *           The object's resource key.
	 * @return The object mapped to the given key.
	 */
	public final Object getObject(Enum<?> key)
	{
		return m_bundle.getObject(key.name());
	}

	/**
	 * Returns the string value mapped to the given key.
	 * 
	 * @param key
	 *           The string's resource key.
	 * @return The string value mapped to the given key.
	 */
	public final String getString(Enum<?> key)
	{
		return m_bundle.getString(key.name());
	}

	/**
	 * Returns the array of string values mapped to the given key.
	 * <p>
	 * The resource must be mapped to an array of strings.
	 * 
	 * @param key
	 *           The array of strings' resource key.
	 * @return The array of string values mapped to the given key.
	 */
	public final String[] getStringArray(Enum<?> key)
	{
		// The inherited getStringArray goes through handleGetObject and casts the value, so a
		// value that is not a String[] throws ClassCastException.
		return getStringArray(key.name());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final Object handleGetObject(String key)
	{
		// Because of this delegation, the inherited getString and getStringArray on this accessor
		// read from the wrapped bundle, including that bundle's parents.
		return m_bundle.getObject(key);
	}

	/** Returns the wrapped bundle's locale, or the default locale if it has none. */
	private Locale getBundleLocale()
	{
		Locale locale = m_bundle.getLocale();
		return locale != null ? locale : Locale.getDefault();
	}
}
