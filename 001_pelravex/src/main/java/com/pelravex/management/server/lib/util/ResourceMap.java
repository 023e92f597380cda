/*
 * Looks up resources in a ResourceBundle named after a client class and serves them as strings,
 * borders, icons, insets, URLs, message formats and string arrays. A lookup can fall back to an
 * optional parent map. Every lookup passes through the synchronized getResource, which caches its
 * own hits in an unbounded map and parent hits in a four-entry cache. Strings from the bundle
 * first have their ${name} references replaced by other resources, and are then given to a
 * StringConverter when the caller wants a type. getString with arguments also expands
 * MessageFormat and Formatter specifiers in a single string.
 */
package com.pelravex.management.server.lib.util;

import java.awt.Insets;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.UnknownFormatConversionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.border.Border;

public final class ResourceMap {

	public static class ResourceConversionException extends RuntimeException {
		
		private static final long serialVersionUID = 1L;
		
		private static final int SOURCE_LENGTH_LIMIT = 80;
		
		private final String m_source;
		
		
		/**
		 * A source longer than 80 characters is cut to 80 and marked with "...", so a long
		 * resource does not flood the message.
		 */
		private static String limitLength( final String input ) {
			return ( input.length() > SOURCE_LENGTH_LIMIT ) ?
					input.substring( 0, SOURCE_LENGTH_LIMIT ) + "..." :
					input;
		}
		
		public ResourceConversionException( String message, String source ) {
			super( message );
			m_source = limitLength( source );
		}
		
		public ResourceConversionException( String message, Throwable cause, String source ) {
			super( message, cause );
			m_source = limitLength( source );
		}
		
		@Override
		public String getLocalizedMessage() {
			// Appends the possibly shortened resource text to the base message.
			return ( null != m_source ) ?
					super.getLocalizedMessage() + ": Source=\"" + m_source + "\"." :
					super.getLocalizedMessage();
		}
	}
	
	/**
	 * Keeps insertion order and drops the oldest inserted entry once size passes the maximum;
	 * reads do not refresh an entry's age.
	 */
	private final class Cache extends LinkedHashMap<String, Object> {
		
		private static final long serialVersionUID = 1L;
		
		private final int m_maximumEntries;

	
		public Cache( int maximumEntries ) {
			super( maximumEntries );
			m_maximumEntries = maximumEntries;
		}

		@Override
		protected boolean removeEldestEntry( Map.Entry<String, Object> eldest ) {
			return size() > m_maximumEntries;
		}
	}

	
	/**
	 * Has two alternatives. One is a MessageFormat brace specifier (group 1 is the brace, group 2
	 * an optional digit), matched together with any apostrophes and quoted text directly around
	 * it. The other is a Formatter specifier (group 3 is the percent sign, group 4 is set when an
	 * explicit argument index is given, group 5 is the conversion character).
	 */
	private static final Pattern FORMAT_SPECIFIER_PATTERN = Pattern.compile(
		"(?:'+[^']*?)?(\\{)(\\d)?(?:[^\\}]*?\\})?(?:[^']*?'+)?" +
		"|" +
		"(%)(?:(\\d)+\\$)?(?:[+0 ,(-])?(?:\\d+)?(?:\\.\\d+)?(?:[tT])?([%a-zA-Z])"
		);
	
	private static final char FORMATTER_START_TAG = '%';
	private static final char MESSAGE_FORMAT_START_TAG = '{';
	
	private static final String RESOURCES_SUBPACKAGE_INSERT = "resources.";
	
	private static final String VARIABLE_START_TAG = "${";
	/**
	 * Group 1 is a preceding backslash that escapes the reference; group 2 is the name between the
	 * braces.
	 */
	private static final Pattern VARIABLE_SUBSTITUTION_PATTERN = Pattern.compile(
			"(\\\\)?(?:\\$)\\{([^\\}]*+)\\}" );

	
	/**
	 * Applied to text between matched specifiers, where any remaining brace or percent sign is
	 * malformed. UnknownFormatConversionException is an IllegalArgumentException, so getString
	 * with arguments wraps it.
	 */
	private static String checkForFormatSpecifiers( final String input ) {
		int index = input.indexOf( MESSAGE_FORMAT_START_TAG );

		if ( -1 != index ) {
			throw new UnknownFormatConversionException( "Invalid format specifier at index " +
					index + " of \"" + input + "\"." );
		}
		
		index = input.indexOf( FORMATTER_START_TAG );

		if ( -1 != index ) {
			throw new UnknownFormatConversionException( "Invalid format specifier at index " +
					index + " of \"" + input + "\"." );
		}
		
		return input;
	}
	
	/**
	 * Any ${ left outside a complete reference, such as an unclosed "${name", is rejected.
	 */
	private static String checkForVariableSubstitutionSpecifiers( final String input ) {
		final int index = input.indexOf( VARIABLE_START_TAG );

		if ( -1 != index ) {
			throw new IllegalArgumentException( "Invalid variable substitution specifier at index " +
					index + " of \"" + input + "\"." );
		}
		
		return input;
	}
	
	/**
	 * Inserts the resources subpackage before the simple name: a.b.Panel maps to
	 * a.b.resources.Panel, and a class with no package maps to resources.Panel.
	 */
	private static final String getBaseName( final Class<?> clientClass ) {
		// Get the base name of the bundle.
		final String name = clientClass.getName();
		int endIndex = name.lastIndexOf( '.' );
		
		StringBuilder baseName = new StringBuilder( name );
		baseName.insert( ( -1 != endIndex ) ? endIndex + 1 : 0, RESOURCES_SUBPACKAGE_INSERT );
		
		return baseName.toString();
	}

	/**
	 * Turns a base name into its package path, so a.b.resources.Panel gives "a/b/resources/". A
	 * base name with no dot makes substring throw StringIndexOutOfBoundsException.
	 */
	private static final String getBundlePath( final String baseName ) {
		final int endIndex = baseName.lastIndexOf( '.' );
		final String bundlePackage = baseName.substring( 0, endIndex );
		
		return bundlePackage.replace( '.', '/' ) + '/';
	}

	public final StringConverter<ImageIcon> m_imageIconConverter;

	public final StringConverter<URL> m_urlConverter;
	private final ResourceBundle m_bundle;
	
	private final String m_bundlePath;
	
	private final Locale m_locale;
	private final ResourceMap m_parent;
	private final Map<String, Object> m_parentResourceCache;
	
	private final Map<String, Object> m_resourceCache;
	
	public ResourceMap( final Class<?> clientClass ) {
		this( getBaseName( clientClass ), null, Locale.getDefault() );
	}

	public ResourceMap( final Class<?> clientClass, final ResourceMap parent ) {
		this( getBaseName( clientClass ), parent, Locale.getDefault() );
	}
	
	public ResourceMap( final Class<?> clientClass, final ResourceMap parent, final Locale locale ) {
		this( getBaseName( clientClass ), parent, locale );
	}
	
	public ResourceMap( final String baseName, final ResourceMap parent ) {
		this( baseName, parent, Locale.getDefault() );
	}
	
	/**
	 * Throws MissingResourceException, as ResourceBundle.getBundle does, when no bundle exists for
	 * baseName and locale.
	 */
	public ResourceMap( final String baseName, final ResourceMap parent, final Locale locale ) {
		// Get the resource bundle.
		m_bundle = ResourceBundle.getBundle( baseName, locale );
		
		m_bundlePath = getBundlePath( baseName );
		m_imageIconConverter = StringConverter.getImageIconInstance( m_bundlePath );
		m_locale = locale;
		m_parent = parent;
		// The parent cache exists only when there is a parent; getResource tests m_parent before
		// touching it.
		m_parentResourceCache = ( null != parent ) ?
				new Cache( 4 ) :
				null;
		// Own resources stay cached, without a bound, for the life of the map.
		m_resourceCache = new HashMap<String, Object>();
		m_urlConverter = StringConverter.getURLInstance( m_bundlePath );
	}

	public Border getBorder( final String key ) {
		 return (Border) getResource( key, StringConverter.Converters.BORDER_CONVERTER );
	}

	public ImageIcon getImageIcon( final String key ) {
		return (ImageIcon) getResource( key, m_imageIconConverter );
	}
	
	public Insets getInsets( final String key ) {
		return (Insets) getResource( key, StringConverter.Converters.INSETS_CONVERTER );
	}
	
	public Enumeration<String> getKeys() {
		return m_bundle.getKeys();
	}
	
	public MessageFormat getMessageFormat( final String key ) {
		return (MessageFormat) getResource( key, StringConverter.Converters.MESSAGE_FORMAT_CONVERTER );
	}

	public Object getObject( final String key ) {
		return getResource( key, null );
	}
	
	public String getResourcePath() {
		return m_bundlePath;
	}
	
	/**
	 * Accepts a resource of any type and renders it with toString.
	 */
	public String getString( final String key ) {
		return getResource( key, null ).toString();
	}

	public String getString( final String key, final Object... arguments ) {
		String resource = getString( key );
		
		// MessageFormat and Formatter report errors as IllegalArgumentException; these are
		// rethrown as ResourceConversionException carrying the unformatted resource text.
		try {
			return format( resource, arguments );
		} catch ( IllegalArgumentException e ) {
			throw new ResourceConversionException( "Failed formatting string for key \"" + key + "\".",
					e, resource );
		}
	}
	
	public String[] getStringArray( final String key ) {
		return (String[]) getResource( key, StringConverter.Converters.STRING_ARRAY_CONVERTER );
	}
	
	public URL getURL( final String key ) {
		return (URL) getResource( key, m_urlConverter );
	}
	
	/**
	 * Lookup order is own cache, parent cache, own bundle, then parent. The caches are keyed by
	 * key alone: a string cached by a lookup without a converter is converted again for a later
	 * call that passes one. Never returns null: a key found nowhere throws
	 * MissingResourceException naming this class.
	 */
	protected synchronized Object getResource( final String key, final StringConverter<?> converter ) {
		Object resource = m_resourceCache.get( key );
		
		if ( null == resource ) {
			if ( null != m_parent ) {
				resource = m_parentResourceCache.get( key );
			}
			
			if ( null == resource ) {
				resource = getResourceFromBundle( key, converter );
			
				if ( null == resource ) {
					if ( null != m_parent ) {
						try {
							resource = m_parent.getResource( key, converter );
							// Only a successful parent lookup is cached. A
							// MissingResourceException leaves resource null and leads to the throw
							// below.
							m_parentResourceCache.put( key, resource );
						} catch ( MissingResourceException e ) {
							// No action required.
						}
					}
					
					if ( null == resource ) {
						final String className = getClass().getName();
						
						throw new MissingResourceException( "Could not find resource \"" + key +
								"\" in " + className, className, key );
					}
				} else {
					// The cached value has already been substituted and, when a converter was
					// given, converted, so later lookups skip the bundle.
					m_resourceCache.put( key, resource );
				}
			}
		}
		
		// The converted value is not written back to either cache.
		if ( ( null != converter ) && ( resource instanceof String ) && !converter.matches( resource ) ) {
			resource = converter.convert( (String) resource );
		}
		
		return resource;
	}
	
	/**
	 * Rebuilds input one specifier at a time, formatting each match on its own against the full
	 * arguments array and appending the literal text between matches. For example, "%s of %d" with
	 * ("3", 7) becomes "%1$s" and "%2$d", giving "3 of 7". Implicit Formatter indexes are 1-based,
	 * while "{0}" names the first argument, and neither brace specifiers nor explicit "%2$s"
	 * advance the counter.
	 */
	private String format( final String input, final Object[] arguments ) {
		int argumentIndex = 1;
		int index = 0;
		StringBuilder result = new StringBuilder();
		
		// Match MessageFormat specifiers and Formatter specifiers with the syntax
		// %[n$][flags][width][.precision][t]c; any other '{' or '%' in the text is rejected.
		Matcher matcher = FORMAT_SPECIFIER_PATTERN.matcher( input );
		
		while ( matcher.find( index ) ) {
			// Text that find skipped over is literal and must hold no stray brace or percent sign.
			if ( matcher.start() != index ) {
				result.append( checkForFormatSpecifiers( input.substring( index, matcher.start() ) ) );
			}
			
			index = matcher.end();
			
			// Retrieve text with the format specifiers.
			String group = matcher.group();
			String formattedText;
			
			// If the Message format object convention is used, then use MessageFormat to format the
			// message.
			if ( null != matcher.group( 1 ) ) {
				// MessageFormat handles the brace and any quoting included in the match.
				formattedText = new MessageFormat( group, m_locale ).format( arguments );
			
			// If no argument index is given and it is not a literal '%', then use the replacement order and
			// format using Formatter.
			} else if ( ( null == matcher.group( 4 ) ) &&
					( FORMATTER_START_TAG != matcher.group( 5 ).charAt( 0 ) ) ) {
				// Convert the matched group by inserting the replacement sequence into the format
				// specifier.
				group = new StringBuilder( group ).
						insert( matcher.end( 3 ) - matcher.start( 3 ), Integer.toString( argumentIndex ) + '$' ).
						toString();
				// The match starts with the percent sign, so the insert offset, end(3) minus
				// start(3), is 1. The first implicit specifier "%-5s" thus becomes "%1$-5s", and
				// the counter then moves on.
				argumentIndex++;
			
				final Formatter formatter = new Formatter( m_locale );
				formattedText = formatter.format( group, arguments ).toString();
			} else {
				// Explicit indexes such as "%2$s" and the literal "%%" go to Formatter unchanged.
				final Formatter formatter = new Formatter( m_locale );
				formattedText = formatter.format( group, arguments ).toString();
			}
			
			result.append( formattedText );
		}
		
		// Text after the last specifier gets the same check for a stray brace or percent sign.
		result.append( checkForFormatSpecifiers( input.substring( index ) ) );
	
		return result.toString();
	}
	
	/**
	 * Returns null only when the bundle lacks the key. Substitution and conversion failures throw
	 * ResourceConversionException, which the MissingResourceException catch does not absorb. A
	 * variable that names a missing resource is therefore reported as a conversion failure, not as
	 * a missing key.
	 */
	private Object getResourceFromBundle( final String key, final StringConverter<?> converter ) {
		Object resource = null;
		
		try {
			resource = m_bundle.getObject( key );
			
			if ( resource instanceof String ) {
				try {
					// Substitute variables.
					resource = substituteVariables( (String) resource );
				} catch ( IllegalArgumentException e ) {
					throw new ResourceConversionException( "Failed variable substitute for key " +
							"\"" + key + "\".", e, (String) resource );
				}
			}
			
			// Substitution runs first, so converters see the expanded string. A resource that is
			// already of the wanted type passes through, and a non-string of another type is
			// rejected.
			if ( ( null != converter ) && !converter.matches( resource ) ) {
				if ( resource instanceof String ) {
					try {
						resource = converter.convert( (String) resource );
					} catch ( StringConverter.ConversionException e ) {
						throw new ResourceConversionException( "Failed converting resource for key \"" + key +
								"\".", e, (String) resource );
					}
				} else {
					throw new ResourceConversionException( "Could not convert resource for key \"" +
							key + "\", not a string." , String.valueOf( resource ) );
				}
			}
		} catch ( MissingResourceException e ) {
			// No action required;
		}
		
		return resource;
	}
	
	/**
	 * Replaces each ${name} with the text of resource name, found through getResource and
	 * therefore also through the parent; that value has already had its own references expanded.
	 * An escaped reference such as \${name} is copied unchanged, backslash included.
	 */
	private String substituteVariables( final String input ) {
		int index = 0;
		StringBuilder result = new StringBuilder();
		
		// Attempt to match variable substitute specification.
		Matcher matcher = VARIABLE_SUBSTITUTION_PATTERN.matcher( input );
		
		while ( matcher.find( index ) ) {
			if ( matcher.start() != index ) {
				result.append( checkForVariableSubstitutionSpecifiers( input.substring(
						index, matcher.start() ) ) );
			}
			
			index = matcher.end();
				
			String value;
			
			if ( null != matcher.group( 1 ) ) {
				value = matcher.group();
			} else {
				final String key = matcher.group( 2 );
				
				try {
					// A missing variable becomes IllegalArgumentException, which
					// getResourceFromBundle wraps with the key being resolved.
					value = getResource( key, null ).toString();
				} catch ( MissingResourceException e ) {
					throw new IllegalArgumentException( "Value not found for variable \"" + key + "\".", e );
				}
				
				if ( null == value ) {
					throw new IllegalArgumentException( "Value not found for variable \"" + key + "\"." );
				}
			}
			
			result.append( value );
		}
		
		result.append( checkForVariableSubstitutionSpecifiers( input.substring( index ) ) );

		return result.toString();
	}
}
