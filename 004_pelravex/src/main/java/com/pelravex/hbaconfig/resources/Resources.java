/*
 * Loads GIF icons stored next to this class and wraps each one in an ImageIcon. Every getter looks
 * up its file through Resources.class.getResource and builds a new icon on each call, so nothing
 * is cached and the getters share no state or call order. Callers normally use the single instance
 * from getInstance.
 */
package com.pelravex.hbaconfig.resources;

import javax.swing.ImageIcon;

/**
 * A class that will load and hold icon resources for this package.
 * <p>
 */
public class Resources
{
	/**
	 * Created during class initialization, so getInstance never returns null.
	 */
	private static final Resources INSTANCE = new Resources();
	
	/**
	 * Singleton instance accessor
	 * @return The instance of this class.
	 */
	public static Resources getInstance()
	{
		return INSTANCE;
	}
	
	/* a package accessible constructor.
	 */
	Resources() 
	{}
	
	public ImageIcon getAttoImage()
	{
		// The bare file name is resolved relative to this class's package, so the GIF must sit in
		// the same package directory.
		return new ImageIcon( Resources.class.getResource( "Atto.gif" ) );
	}

	public ImageIcon getAttoHBAIcon()
	{
		return new ImageIcon( Resources.class.getResource( "AttoHBAIcon.gif" ) );
	}

	public ImageIcon getChannelIcon()
	{
		return new ImageIcon( Resources.class.getResource( "ChannelIcon.gif" ) );
	}
	
	public ImageIcon getHBAIcon()
	{
		return new ImageIcon( Resources.class.getResource( "HBAIcon.gif" ) );
	}
	
	public ImageIcon getLocalHostIcon()
	{
		return new ImageIcon( Resources.class.getResource( "localhostImageIcon.gif" ) );
	}
	
	public ImageIcon getRemoteHostIcon()
	{
		return new ImageIcon( Resources.class.getResource( "remotehostIconImage.gif" ) );
	}
	
	public ImageIcon getScsiDeviceIcon()
	{
		return new ImageIcon( Resources.class.getResource( "ScsiDeviceIcon.gif" ) );
	}
	
	public ImageIcon getScsiProcessorIcon()
	{
		return new ImageIcon( Resources.class.getResource( "ScsiProcessorIcon.gif" ) );
	}
	
	public ImageIcon getStorageIcon()
	{
		return new ImageIcon( Resources.class.getResource( "StorageIcon.gif" ) );
	}
}
