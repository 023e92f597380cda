package com.pelravex.management.server.util;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * This class provides a wrapper for the ResourceBundle class.
 * The resource bundle uses Enums for the keys, and this class encapsulates the use
 *    of the Enum values as the keys.
 */
public class ResourceBundleAccessor extends ResourceBundle
{
	/******************************
    *       Private Data         *
   *********************************/
	private final ResourceBundle m_bundle;

   /******************************
    *            API             *
   *********************************/

   public static final ImageIcon getImageIcon(ResourceBundle bundle, String key)
   { return (ImageIcon)bundle.getObject(key); }

   public static final ImageIcon getImageIcon(ResourceBundle bundle, String key, String description)
	{
 		// Throws ClassCastException if the entry is not an ImageIcon.
 		ImageIcon imageIcon = getImageIcon(bundle, key);
			 
		// The description is set on the object the bundle returned, not on a copy made here.
		imageIcon.setDescription(description);
		return imageIcon;
	}

	/**
	 * Constructs an ResourceBundleAccessor object with the given ResourceBundle object.
	 * @param bundle the ResourceBundle object.
	 */
	public ResourceBundleAccessor(ResourceBundle bundle)
	{ m_bundle = bundle; }

	/**
	 * Constructs an ResourceBundleAccessor object using the given resource bundle name.
	 * @param baseName the base name of the resource bundle.
	 */
	public ResourceBundleAccessor(String baseName)
	{ m_bundle = ResourceBundle.getBundle(baseName); }

	/**
	 * Constructs an ResourceBundleAccessor object using the given locale and resource bundle name.
	 * @param baseName the base name of the resource bundle.
	 * @param locale a given locale for the resource bundle.
	 */
	public ResourceBundleAccessor(String baseName, Locale locale)
	{ m_bundle = ResourceBundle.getBundle(baseName, locale); }

	/**
	 * Returns the formatted message using the given key.
	 * @param key the enum key for the msssage.
	 * @param arguments the arguments for the message.
	 * @return the formatted message using the given key.
	 * @throws MissingResourceException if the key is missing in the resource bundle.
	 */
	public final String getFormattedMessage(Enum<?> key, Object... arguments)
	{ return getFormattedMessage(key.name(), arguments); }

	/**
	 * Returns the formatted message using the given key.
	 * @param key the key for the msssage.
	 * @param arguments the arguments for the message.
	 * @return the formatted message using the given key.
	 * @throws MissingResourceException if the key is missing in the resource bundle.
	 */
	public final String getFormattedMessage(String key, Object... arguments)
	{
		// Uses MessageFormat placeholders such as {0}. getFormattedString uses Formatter syntax
		// such as %s instead, so a bundle entry must suit the method that reads it.
		String message = m_bundle.getString(key);
		return MessageFormat.format(message, arguments);
	}

	/**
	 * Returns the formatted string using the given key.
	 * @param key the enum key for the msssage.
	 * @param arguments the arguments for the message.
	 * @return the formatted message using the given key.
	 * @throws MissingResourceException if the key is missing in the resource bundle.
	 */
	public final String getFormattedString(Enum<?> key, Object... arguments)
	{ return getFormattedString(key.name(), arguments); }

	/**
	 * Returns the formatted string using the given key.
	 * @param key the key for the msssage.
	 * @param arguments the arguments for the message.
	 * @return the formatted message using the given key.
	 * @throws MissingResourceException if the key is missing in the resource bundle.
	 */
	public final String getFormattedString(String key, Object... arguments)
	{
		// Formatter syntax with the default locale: "%d items" with argument 3 gives "3 items".
		String format = m_bundle.getString(key);
		Formatter formatter = new Formatter();
		return formatter.format(format, arguments).toString();
	}

	/**
	 * Returns the image icon using the given key.
	 * @param key the enum key for the msssage.
	 * @return the returned image icon.
	 * @throws MissingResourceException if the key is missing in the resource bundle.
	 */
	public final ImageIcon getImageIcon(Enum<?> key)
	{ return (ImageIcon)m_bundle.getObject(key.name()); }

	/**
	 * Returns the image icon using the given key.
	 * @param key the key for the msssage.
	 * @return the returned image icon.
	 * @throws MissingResourceException if the key is missing in the resource bundle.
	 */
	public final ImageIcon getImageIcon(String key)
	{ return (ImageIcon)m_bundle.getObject(key); }

	/**
	 * Returns the image icon stored in the resource bundle.
	 * @param key the key to access the image icon.
	 * @param description the description of the image icon.
	 * @return the image icon stored in the resource bundle.
	 * @throws MissingResourceException if the key is missing in the resource bundle.
	 */
	public final ImageIcon getImageIcon(String key, String description)
	{
		// The description is set on the object the bundle returned, not on a copy made here.
		ImageIcon imageIcon = getImageIcon(key);
		imageIcon.setDescription(description);
		return imageIcon;
	}

	/**
	 * Enum keys are looked up by name(), so renaming a constant changes its key. Keys come from
	 * the wrapped bundle and its own parent chain, because this class never sets a parent on
	 * itself.
	 */
	@Override
	public final Enumeration<String> getKeys()
	{ return m_bundle.getKeys(); }

	/**
	 * Returns the object stored in the resource bundle.
	 * @param key the enum key to access the object.
	 * @return the object stored in the resource bundle.
	 * @throws MissingResourceException if the key is missing in the resource bundle.
	 */
	public final Object getObject(Enum<?> key)
	{ return m_bundle.getObject(key.name()); }

	/**
	 * Returns the string stored in the resource bundle.
	 * @param key the enum key to access the string.
	 * @return the string stored in the resource bundle.
	 * @throws MissingResourceException if the key is missing in the resource bundle.
	 */
	public final String getString(Enum<?> key)
	{ return m_bundle.getString(key.name()); }

	/**
	 * Returns the string array stored in the resource bundle.
	 * @param key the enum key to access the string array.
	 * @return the string array stored in the resource bundle.
	 * @throws MissingResourceException if the key is missing in the resource bundle.
	 */
	public final String[] getStringArray(Enum<?> key)
	{ return getStringArray(key.name()); }

	/**
	 * Routes the inherited getString, getStringArray and getObject lookups to the wrapped bundle,
	 * so getStringArray(Enum) resolves through here.
	 */
	@Override
	protected final Object handleGetObject(String key)
	{ return m_bundle.getObject(key); }
}
