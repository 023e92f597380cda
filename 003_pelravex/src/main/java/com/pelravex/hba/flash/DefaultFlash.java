package com.pelravex.hba.flash;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.service.file.RemoteFile;
import com.pelravex.service.file.RemoteFileService;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.service.host.HbaFlashChannel;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.remote.CfgdException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.Logger;
import java.util.zip.ZipException;

/**
 * A default flash implementation. This implementation will support a basic AttoHBA device.
 * <p>
 */
public class DefaultFlash implements Flash
{
	protected static final Logger LOG =
	 Logger.getLogger("com.pelravex.hba.flash");

	/**
	 * FMAPI map version 0.
	 */
	public static final byte FMAPI_VERSION_0 = 0;

	/**
	 * FMAPI map version 1; the default.
	 */
	public static final byte FMAPI_VERSION_1 = 1;

	/**
	 * The underlying operating system.
	 */
	protected final OperatingSystem os;

	/**
	 * The compatibility ID.
	 */
	protected final String compatibleID;

	/**
	 * The host flash channel.
	 */
	private final HbaFlashChannel channel;

	/**
	 * The file IO service.
	 */
	private final RemoteFileService fileIo;

	/**
	 * The FMAPI map version used by this flash implementation.
	 *
	 * @see #FMAPI_VERSION_0
	 * @see #FMAPI_VERSION_1
	 */
	private final byte fmapiVersion;

	/**
	 * The type of flash image supported.
	 *
	 * @see #check(URL)
	 */
	private final FlashData.Type type;

	/**
	 * Constructs a new <code>DefaultFlash</code> instance for the specified <code>driver</code>
	 * and <code>type</code> of flash image.
	 *
	 * @param driver the associated driver.
	 * @param type the type of flash image.
	 * @param compatibleID the compatibility ID.
	 */
	public DefaultFlash(final AttoHBADriver driver, final FlashData.Type type,
	 final String compatibleID)
	{
		this(driver, type, compatibleID, FMAPI_VERSION_1);
	}

	/**
	 * Constructs a new <code>DefaultFlash</code> instance for the specified <code>driver</code>
	 * and <code>type</code> of flash image.
	 *
	 * @param driver the associated driver.
	 * @param type the type of flash image.
	 * @param compatibleID the compatibility ID.
	 * @param fmapiVersion the FMAPI map version to use.
	 * @throws IllegalArgumentException if an invalid version is specified.
	 */
	public DefaultFlash(final AttoHBADriver driver, final FlashData.Type type,
	 final String compatibleID, final byte fmapiVersion)
	{
		final Host host = driver.getHost();
		final BasicIoctlService svc = host.getService(BasicIoctlService.class);
		this.channel = svc.newFlashChannel((int)driver.getHandle());
		this.fileIo = host.getService(RemoteFileService.class);
		this.type = type;
		this.compatibleID = compatibleID;
		this.os = driver.getOperatingSystem();
		this.fmapiVersion = fmapiVersion;
		// Only versions 0 and 1 are accepted. The check runs after the fields are set and the
		// flash channel has been opened.
		if (fmapiVersion != FMAPI_VERSION_0 && fmapiVersion != FMAPI_VERSION_1)
		{
			throw new IllegalArgumentException("Invalid FMAPI version: " + fmapiVersion);
		}
	}

	/**
	 * Leaves channel, fileIo and type null and the version at -1. A subclass built this way must
	 * override every method that uses channel or fileIo, as DualFlash does.
	 */
	DefaultFlash(final OperatingSystem os, final String compatibleID)
	{
		this.os = os;
		this.compatibleID = compatibleID;
		this.channel = null;
		this.fileIo = null;
		this.type = null;
		this.fmapiVersion = -1;
	}

	/**
	 * Tests if this flash is accessible.
	 */
	public boolean isAccessible()
	{
		return channel.isAccessible();
	}

	/**
	 * Writes the supplied flash image file denoted by the given <code>url</code> to the flash memory.
	 * Currently only <code>file:</code> URLs are supported.
	 *
	 * @param url the URL denoting the file to be written.
	 * @throws IOException if an error occurred reading the file or writing the image.
	 * @see #isAccessible()
	 */
	public final void write(final URL url) throws IOException
	{
		// Order matters. Accessibility is tested first, then the bundle is validated and its type
		// checked, so an incompatible image is never transferred to the host. Only the exceptions
		// from checkAndExtract are used; its result is discarded.
		if (!isAccessible())
		{
			throw new FlashException("The flash is no longer accessible");
		}
		checkAndExtract(url);

		final RemoteFile file = transferFile(url);
		write(file);
	}

	/**
	 * Transfers the file specified by the supplied <code>url</code> to the host.
	 *
	 * @param url the URL denoting the flash image file to be transferred.
	 * @throws IOException if an error occurred transferring the file.
	 * @return the transferred file.
	 */
	protected RemoteFile transferFile(final URL url) throws IOException
	{
		try
		{
			return fileIo.transfer(toFile(url));
		}
		catch (final CfgdException e)
		{
			// initCause returns Throwable, so the cast restores the IOException type for the
			// throw.
			throw (IOException)new IOException("An error occurred transferring the file").initCause(e);
		}
	}

	/**
	 * Writes the specified <code>file</code> to the flash memory.
	 *
	 * @param file the transferred file.
	 * @throws FlashException if an error occurred writing the image.
	 */
	protected void write(final RemoteFile file) throws FlashException
	{
		channel.update(file);
	}

	/**
	 * Returns the version of the firmware stored in flash memory.
	 *
	 * @return the firmware version.
	 * @throws FlashException if an error occurred reading the flash.
	 */
	public String getVersion() throws FlashException
	{
		return channel.getVersion(fmapiVersion);
	}

	/**
	 * Reading the flash is not supported by this implementation.
	 *
	 * @throws IOException always.
	 */
	public void read(final Object context, final OutputStream out) throws IOException
	{
		throw new FlashException("Reading flash is not supported");
	}

	/**
	 * Verifies the flash image denoted by the file <code>url</code>.
	 *
	 * @param url the url of the image.
	 * @return a version string for the flash image.
	 * @throws IOException if the file is not compatible, inaccessible, or otherwise invalid.
	 */
	public String check(final URL url) throws IOException
	{
		return checkAndExtract(url).getVersion();
	}

	/**
	 * Unlike check, this reports any IOException raised while opening or checking the bundle as
	 * null.
	 */
	public String getVersion(final URL url) throws IOException
	{
		try
		{
			return checkAndExtract(url).getVersion();
		}
		catch (final IOException ioe)
		{
			return null;
		}
	}

	/**
	 * Checks and returns the flash image denoted by the file <code>url</code>.
	 *
	 * @param url the url of the image.
	 * @return the extracted flash data.
	 * @throws IOException if the file is not compatible, inaccessible, or otherwise invalid.
	 */
	FlashData checkAndExtract(final URL url) throws IOException
	{
		final FlashBundleFile bundle;
		// Only a ZipException is reworded here; other IOExceptions from opening the archive pass
		// through unchanged.
		try	{ bundle = new FlashBundleFile(toFile(url)); }
		catch (final ZipException ze)
		{
			throw new FlashException("This is not a flash file, or it is corrupt", ze);
		}
		try
		{
			final FlashData data = bundle.getData(os, compatibleID);
			checkExtracted(data);
			return data;
		}
		finally
		{
			bundle.close();
		}
	}

	void checkExtracted(final FlashData data) throws FlashException
	{
		// Types are compared by reference, so the image type must be the very same FlashData.Type
		// instance this flash was built with.
		if (type != data.getType())
		{
			throw new FlashException("The flash image is not compatible with this driver or application");
		}
	}

	private static File toFile(final URL url) throws MalformedURLException
	{
		// Percent-escapes such as %20 in URL.getFile are decoded, a plus sign is kept as is, and
		// any query part stays in the path.
		if ("file".equals(url.getProtocol()))
		{
			try { return new File(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8")); }
			catch (final UnsupportedEncodingException e) { throw new IllegalStateException(e); }
			// A stray % that is no escape (a URL made by File.toURL) keeps the path as is.
			catch (final IllegalArgumentException e) { return new File(url.getFile()); }
		}
		throw new MalformedURLException("Unsupported protocol: \"" + url.getProtocol() + "\"");
	}
}
