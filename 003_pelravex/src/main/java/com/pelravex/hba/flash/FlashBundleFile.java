package com.pelravex.hba.flash;

import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.FlashMismatchException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Flash bundle reader class. This class obtains a <code>JarFile</code> handle
 * and reads the jar&apos;s entries in order to extract flash image data.
 */
public final class FlashBundleFile
{
	private static final class LinkEntry
	{
		private final ZipEntry entry;
		LinkEntry(final ZipEntry entry)
		{
			this.entry = entry;
		}
	}

	private static final class TargetEntry
	{
		private final ZipEntry entry;
		TargetEntry(final ZipEntry entry)
		{
			this.entry = entry;
		}
	}

	protected final JarFile jar;
	private final List<String> compatibleIDs;

	/**
	 * Constructs a file with the specified name.
	 *
	 * @param file the path name of the file.
	 * @throws IOException if the specified file is not a valid jar file.
	 */
	public FlashBundleFile(final File file) throws IOException
	{
		// A file that is not a zip archive fails here with ZipException.
		// DefaultFlash.checkAndExtract reports that as not a flash file.
		jar = new JarFile(file);
		final Enumeration entries = jar.entries();
		final int index = FlashBundle.COMPATIBLE_DIR.length();
		final List<String> compatibleIDs = new ArrayList();
		while (entries.hasMoreElements())
		{
			final ZipEntry ze = (ZipEntry)entries.nextElement();
			final String name = ze.getName();
			// The directory prefix is 19 characters. Only names of at least 21 characters count,
			// so the directory entry itself and one-character IDs are skipped. For example,
			// "Compatibility List/ABC" yields "ABC".
			if (name.length() > index + 1 &&
			 name.startsWith(FlashBundle.COMPATIBLE_DIR))
			{
				compatibleIDs.add(name.substring(index));
			}
		}
		this.compatibleIDs = Collections.unmodifiableList(compatibleIDs);
	}

	/**
	 * Constructs a file with the specified name.
	 *
	 * @param file the name of the jar archive.
	 * @throws IOException if the specified file is not a valid jar file.
	 */
	public FlashBundleFile(final String file) throws IOException
	{
		this(new File(file));
	}

	/**
	 * Returns a FlashData object for the specified <code>os</code> and compatibility
	 * <code>id</code>.
	 * <p>
	 *
	 * @param os the target operating system.
	 * @param id the compatibility ID.
	 * @throws FlashMismatchException if the bundle is no longer or not yet supported.
	 */
	public FlashData getData(final OperatingSystem os, final String id) throws IOException
	{
		// The bundle version must equal VERSION_1 exactly. A missing BundleVersion entry gives -1
		// and is rejected as no longer supported.
		final int bundleVer = getBundleVersion();
		if (bundleVer > FlashBundle.VERSION_1)
		{
			throw new FlashMismatchException("The firmware requires a newer version of this application");
		}
		else if (bundleVer < FlashBundle.VERSION_1)
		{
			throw new FlashMismatchException("This firmware is no longer supported by this version of the application");
		}

		final LinkEntry rootLink = getLink(FlashBundle.COMPATIBLE_DIR, id);
		if (rootLink == null)
			throw new FlashMismatchException("The firmware is not compatible with this adapter");

		final StringBuffer root = new StringBuffer(50);
		// The trimmed contents of the compatibility link name the root directory. Empty contents
		// place the platform folders at the archive top. For example, "Rev2" on Windows gives
		// "Rev2/Windows".
		root.append(new String(getEntryContents(rootLink.entry)).trim());

		if (root.length() != 0) root.append('/');
		// After the version checks the first condition always holds. Every Windows variant
		// therefore reads the "Windows" folder.
		if (bundleVer >= FlashBundle.VERSION_1 && os.isWindows())
			root.append("Windows");
		else
			root.append(os.getOsDotName());
		
		/**
		 * Reading in order of revision.
		 */
		final String basePath = root.toString();
		// A missing or unreadable revision link gives REV_UNSPECIFIED, which selects the
		// FlashImage.lnk layout.
		final int revision = getRevision(basePath);
		switch (revision)
		{
			case FlashBundle.REV_BASIC_FMAPI:
			{
				final byte[] flash = getBinaryData(resolveLink(basePath, FlashBundle.FIRMWARE_LINK));
				final String version = getStringData(resolveLink(basePath, FlashBundle.VERSION_LINK));
				// The script is optional for FMAPI images.
				final LinkEntry link = getLink(basePath, FlashBundle.SCRIPT_LINK);
				if (link != null)
				{
					final byte[] script = getBinaryData(resolveLink(link));
					return new FlashData(id, os, flash, script, version);
				}
				else
					return new FlashData(id, os, flash, version);
			}

			case FlashBundle.REV_BASIC_RAW:
			{
				final byte[] flash = getBinaryData(resolveLink(basePath, FlashBundle.FIRMWARE_LINK));
				final int algorithm = getNumberData(resolveLink(basePath, FlashBundle.ALGORITHM_LINK));
				final String version = getStringData(resolveLink(basePath, FlashBundle.VERSION_LINK));
				return new FlashData(id, os, flash, algorithm, version);
			}

			case FlashBundle.REV_UNSPECIFIED:
			{
				LinkEntry le = getLink(basePath, "FlashImage.lnk");
				if (le != null)
				{
					final byte[] flash = getBinaryData(resolveLink(le));
					final int algorithm = getNumberData(resolveLink(basePath, FlashBundle.ALGORITHM_LINK));
					final String version = getStringData(resolveLink(basePath, FlashBundle.VERSION_LINK));
					return new FlashData(id, os, flash, algorithm, version);
				}
				throw new IOException("This file does not support " + os.getName());
			}

			default:
				// Falls through to the mismatch exception below.
				System.err.println("Unknown revision: " + revision);
		}

		throw new FlashMismatchException("The file is not compatible with this application");
	}

	/**
	 * Writes a flash bundle: an empty entry for each compatible ID, then for each platform the
	 * links to its revision, algorithm, version and firmware entries, then those entries, each
	 * once.
	 */
	public static void createBundle(FlashBundle.CompatibleEntry[] compatibleList, FlashBundle.Platform[] platformList,
					OutputStream out) throws IOException
	{
		ZipOutputStream zos = new ZipOutputStream(out);
		zos.setMethod(ZipOutputStream.DEFLATED);
		zos.setLevel(Deflater.BEST_COMPRESSION);

		zos.putNextEntry(new ZipEntry("BundleVersion"));
		zos.write(Integer.toString(FlashBundle.VERSION_1).getBytes());
		zos.closeEntry();

		// Write the Compatibility List files
		for (int i = 0; i < compatibleList.length; i++) {
			zos.putNextEntry(new ZipEntry(compatibleList[i].getName()));
			zos.closeEntry();
		}

		// Write the Flash data
		Set<FlashBundle.DataEntry> entries = new HashSet<FlashBundle.DataEntry>(platformList.length * 4);
		for (int i = 0; i < platformList.length; i++) {
			FlashBundle.Platform platform = platformList[i];
			String directory = platform.getName() + '/';

			// The link holds the target entry's name in the default charset, matching how
			// resolveLink decodes it.
			FlashBundle.DataEntry entry = platform.getRevisionEntry();
			zos.putNextEntry(new ZipEntry(directory + FlashBundle.REVISION_LINK));
			zos.write(entry.getName().getBytes());
			zos.closeEntry();
			entries.add(entry);

			entry = platform.getAlgorithmEntry();
			zos.putNextEntry(new ZipEntry(directory + FlashBundle.ALGORITHM_LINK));
			zos.write(entry.getName().getBytes());
			zos.closeEntry();
			entries.add(entry);

			entry = platform.getVersionEntry();
			zos.putNextEntry(new ZipEntry(directory + FlashBundle.VERSION_LINK));
			zos.write(entry.getName().getBytes());
			zos.closeEntry();
			entries.add(entry);

			entry = platform.getFirmwareEntry();
			zos.putNextEntry(new ZipEntry(directory + FlashBundle.FIRMWARE_LINK));
			zos.write(entry.getName().getBytes());
			zos.closeEntry();
			entries.add(entry);
		}

		// Write the data
		for (FlashBundle.DataEntry entry : entries) {
			zos.putNextEntry(new ZipEntry(entry.getName()));
			zos.write(entry.getValue());
			zos.closeEntry();
		}

		// Finish up
		zos.finish();
		zos.flush();
	}

	/**
	 * Returns an immutable <code>List</code> of the compatibility ids, which are cached when this
	 * object is originally created.
	 *
	 * @return immutable <code>List</code>.
	 */
	public List<String> getCompatibleIDs()
	{
		return compatibleIDs;
	}

	/**
	 * Closes the archive.
	 *
	 * @throws IOException if the archive cannot be closed.
	 */
	public void close() throws IOException
	{
		jar.close();
	}

	/**
	 * Returns the link entry denoted by the specified <code>link</code> name, or
	 * <code>null</code> if not found.
	 */
	private LinkEntry getLink(final String dir, final String link)
	{
		// Joins the directory and link with exactly one slash.
		String path = dir.endsWith("/") ? dir + link : dir + '/' + link;
		ZipEntry ze = jar.getEntry(path);
		if (ze != null) return new LinkEntry(ze);

		return null;
	}

	/**
	 * Returns the target bound to the specified link entry, if the target
	 * can be determined.
	 */
	private TargetEntry resolveLink(final LinkEntry linkEntry) throws IOException
	{
		final ZipEntry le = linkEntry.entry;
		// A link's contents are used untrimmed as the full archive path of its target, not a path
		// relative to the link. A trailing newline or space therefore fails to resolve.
		ZipEntry ze = jar.getEntry(new String(getEntryContents(le)));
		if (ze != null) return new TargetEntry(ze);

		throw new IOException(le.getName() + " does not contain valid data");
	}

	/**
	 * Returns the target bound to the specified link entry, if the target
	 * can be determined.
	 */
	private TargetEntry resolveLink(final String dir, final String link) throws IOException
	{
		final LinkEntry le = getLink(dir, link);
		if (le == null) throw new IOException("There is no entry \"" + link + "\" in " + dir);

		return resolveLink(le);
	}

	/**
	 * Returns the revision of the image under <code>basePath</code>, or
	 * <code>REV_UNSPECIFIED</code> if it cannot be read.
	 */
	private int getRevision(final String basePath)
	{
		try
		{
			return getNumberData(resolveLink(basePath, FlashBundle.REVISION_LINK));
		}
		catch (final IOException ioe) { return FlashBundle.REV_UNSPECIFIED; }
	}

	/**
	 * Returns the bundle version, or <code>VERSION_UNSPECIFIED</code> if the bundle has none.
	 */
	private int getBundleVersion() throws IOException
	{
		final ZipEntry entry = jar.getEntry("BundleVersion");
		if (entry == null) return FlashBundle.VERSION_UNSPECIFIED;
		return getNumberData(entry);
	}

	private int getNumberData(final TargetEntry target) throws IOException
	{
		return getNumberData(target.entry);
	}

	/**
	 * Parses the entry contents as a decimal, hex or octal number.
	 */
	private int getNumberData(final ZipEntry target) throws IOException
	{
		try
		{
			final String value = new String(getEntryContents(target));
			// Integer.decode accepts decimal, 0x hex and leading-zero octal: "12" gives 12, "0x46"
			// gives 70, "010" gives 8. The contents are not trimmed, so surrounding whitespace
			// raises NumberFormatException, rethrown as IOException.
			return Integer.decode(value).intValue();
		}
		catch (final NumberFormatException nfe)
		{
			final IOException ioe = new IOException(nfe.toString());
			ioe.initCause(nfe);
			throw ioe;
		}
	}

	private byte[] getBinaryData(final TargetEntry target) throws IOException
	{
		return getEntryContents(target.entry);
	}

	private String getStringData(final TargetEntry target) throws IOException
	{
		return new String(getEntryContents(target.entry));
	}

	/**
	 * Reads the entry contents, up to its declared size if it has one.
	 */
	private byte[] getEntryContents(final ZipEntry zipEntry) throws IOException
	{
		int ret;
		final long entryLength = zipEntry.getSize();
		// getSize is -1 when the size is unknown. Anything above Integer.MAX_VALUE cannot fit in
		// one byte array.
		if (entryLength > Integer.MAX_VALUE)
		{
			throw new IOException(zipEntry.getName() + " is too large");
		}

		final byte[] buffer = new byte[8192];
		final ByteArrayOutputStream entryBytes = new ByteArrayOutputStream(
		 entryLength >= 0 ? (int)Math.min(entryLength, buffer.length) : buffer.length);
		long remaining = entryLength;

		final InputStream is = jar.getInputStream(zipEntry);
		// With an unknown size, reads until end of stream. With a known size, reads at most that
		// many bytes and stops early at end of stream.
		try
		{
			while (entryLength < 0 || remaining > 0)
			{
				final int len = entryLength < 0 ? buffer.length : (int)Math.min(buffer.length, remaining);
				ret = is.read(buffer, 0, len);
				if (ret == -1) break;
				entryBytes.write(buffer, 0, ret);
				remaining -= ret;
			}
		}
		finally
		{
			is.close();
		}
		return entryBytes.toByteArray();
	}
}
