/*
 * Reads and writes firmware bundles, which are JAR/ZIP archives where small ".lnk" entries hold
 * the path of another entry that carries the real data. The constructor opens the archive and
 * collects the adapter IDs listed under the compatibility directory. getData then checks the
 * bundle version, follows the adapter's compatibility entry to a base directory, picks an OS
 * subdirectory, and reads links according to its revision number to build a FlashData.
 * createBundle writes the matching layout from FlashBundle descriptions. close releases the
 * archive, so call it after the last getData.
 */
package com.pelravex.hba.flash;

import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.FlashMismatchException;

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

public final class FlashBundleFile {

    /**
     * Creates a new <code>FlashBundleFile</code>.
     */
    public FlashBundleFile(File file) throws IOException {
	this.jar = new JarFile(file);
	Enumeration entries = jar.entries();
	final int prefixLength = COMPATIBLE_LIST_DIR.length();
	List<String> compatibleIDs = new ArrayList<String>();
	while (entries.hasMoreElements()) {
	    ZipEntry ze = (ZipEntry)entries.nextElement();
	    String name = ze.getName();
	    // Only names with at least two characters after the prefix are kept, so the directory
	    // entry itself is skipped; the stored ID is the name with the prefix removed.
	    if (name.length() > prefixLength+1 && name.startsWith(COMPATIBLE_LIST_DIR)) {
		compatibleIDs.add(name.substring(prefixLength));
	    }
	}
	this.compatibleIDs = Collections.unmodifiableList(compatibleIDs);
    }

    public FlashBundleFile(String file) throws IOException {
	this(new File(file));
    }

    public FlashData getData(OperatingSystem os, String id) throws IOException {
	// Ensure that this bundle file is one we support
	int bundleVer = getBundleVersion();
	if (bundleVer > MAX_VERSION) {
	    throw new FlashMismatchException("The firmware requires a newer version of this application");
	}

	// Ensure that this bundle file is compatible with this adapter
	LinkEntry rootLink = getLink(COMPATIBLE_LIST_DIR, id);
	if (rootLink == null) {
	    throw new FlashMismatchException("The firmware is not compatible with this adapter");
	}

	// Get the base directory to work from
	StringBuffer root = new StringBuffer(50);
	// The compatibility entry's trimmed text names the base directory. For example, text "HBA1" on
	// a non-Windows OS gives "HBA1/" plus the OS name, while empty text gives just the OS name.
	root.append(new String(getEntryContents(rootLink.entry)).trim());
	if (root.length() != 0) {
	    root.append('/');
	}
	// From bundle version 1 on, every Windows variant shares one "Windows" directory instead of
	// its own OS name.
	if (bundleVer >= 1 && os.isWindows()) {
	    root.append("Windows");
	}
	else {
	    root.append(os.getName());
	}
	String basePath = root.toString();
	// -1 means Revision.lnk is missing, points nowhere, or holds no number, and this selects the
	// older layout that uses FlashImage.lnk.
	int revision = getRevision(basePath);
	switch (revision) {
	case -1:
	    LinkEntry le = getLink(basePath, "FlashImage.lnk");
	    if (le == null) {
		throw new IOException("This file does not support " + os.getName());
	    }
	    byte[] flash = getBinaryData(resolveLink(le));
	    int algorithm = getNumberData(resolveLink(basePath, "Algorithm.lnk"));
	    String version = getStringData(resolveLink(basePath, "Version.lnk"));
	    return new FlashData(id, os, flash, algorithm, version);
	case 0:
	    flash = getBinaryData(resolveLink(basePath, "Firmware.lnk"));
	    algorithm = getNumberData(resolveLink(basePath, "Algorithm.lnk"));
	    version = getStringData(resolveLink(basePath, "Version.lnk"));
	    return new FlashData(id, os, flash, algorithm, version);
	// Revision 1 has no algorithm number; a Script.lnk entry, if present, makes the result a
	// script image, otherwise an FMAPI image.
	case 1:
	    flash = getBinaryData(resolveLink(basePath, "Firmware.lnk"));
	    version = getStringData(resolveLink(basePath, "Version.lnk"));
	    LinkEntry link = getLink(basePath, "Script.lnk");
	    if (link != null) {
		byte[] script = getBinaryData(resolveLink(link));
		return new FlashData(id, os, flash, script, version);
	    }
	    else {
		return new FlashData(id, os, flash, version);
	    }
	default:
	    System.err.println("Unknown revision: " + revision);
	    throw new FlashMismatchException("The file is not compatible with this application");
	}
    }

    public static void createBundle(FlashBundle.CompatibleEntry[] compatibleList, FlashBundle.Platform[] platformList,
				    OutputStream out) throws IOException
    {
	ZipOutputStream zos = new ZipOutputStream(out);
	zos.setMethod(ZipOutputStream.DEFLATED);
	zos.setLevel(Deflater.BEST_COMPRESSION);

	// Write the Compatibility List files
	for (int i = 0; i < compatibleList.length; i++) {
	    // Compatibility entries are written empty, so a bundle read back yields an empty base
	    // directory and uses the OS directory at the archive root.
	    zos.putNextEntry(new ZipEntry(compatibleList[i].getName()));
	    zos.closeEntry();
	}

	// Write the Flash data
	Set<FlashBundle.DataEntry> entries = new HashSet<FlashBundle.DataEntry>(platformList.length * 4);
	for (int i = 0; i < platformList.length; i++) {
	    FlashBundle.Platform platform = platformList[i];
	    String directory = platform.getName() + '/';

	    FlashBundle.DataEntry entry = platform.getRevisionEntry();
	    zos.putNextEntry(new ZipEntry(directory + REVISION_DOT_LNK));
	    // A link's contents are just the target entry's name, which resolveLink reads back as a
	    // path.
	    zos.write(entry.getName().getBytes());
	    zos.closeEntry();
	    entries.add(entry);

	    entry = platform.getAlgorithmEntry();
	    zos.putNextEntry(new ZipEntry(directory + ALGORITHM_DOT_LNK));
	    zos.write(entry.getName().getBytes());
	    zos.closeEntry();
	    entries.add(entry);

	    entry = platform.getVersionEntry();
	    zos.putNextEntry(new ZipEntry(directory + VERSION_DOT_LNK));
	    zos.write(entry.getName().getBytes());
	    zos.closeEntry();
	    entries.add(entry);

	    entry = platform.getFirmwareEntry();
	    zos.putNextEntry(new ZipEntry(directory + FIRMWARE_DOT_LNK));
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

    public List<String> getCompatibleIDs() {
	return compatibleIDs;
    }

    public void close() throws IOException {
	jar.close();
    }

    private LinkEntry getLink(String dir, String link) {
	// Joins with a slash only when dir lacks one, so COMPATIBLE_LIST_DIR, which ends in '/', gives
	// no doubled separator.
	String path = dir.endsWith("/") ? dir + link : dir + '/' + link;
	ZipEntry ze = jar.getEntry(path);
	return (ze != null ? new LinkEntry(ze) : null);
    }

    private TargetEntry resolveLink(LinkEntry linkEntry) throws IOException {
	ZipEntry le = linkEntry.entry;
	// Unlike the compatibility entry, the link text is not trimmed, so surrounding whitespace
	// makes the lookup fail with an IOException.
	ZipEntry ze = jar.getEntry(new String(getEntryContents(le)));
	if (ze == null) {
	    throw new IOException(le.getName() + " does not contain valid data");
	}

	return new TargetEntry(ze);
    }

    private TargetEntry resolveLink(String dir, String link) throws IOException {
	LinkEntry linkEntry = getLink(dir, link);
	if (linkEntry == null) {
	    throw new IOException("There is no entry \"" + link + "\" in " + dir);
	}

	return resolveLink(linkEntry);
    }

    private int getRevision(String basePath) {
	try {
	    // Both a missing link and a non-numeric value surface here as IOException and fall through
	    // to -1.
	    return getNumberData(resolveLink(basePath, REVISION_DOT_LNK));
	}
	catch (IOException ioe) {
	}
	return -1;
    }

    private int getBundleVersion() throws IOException {
	ZipEntry entry = jar.getEntry("BundleVersion");
	if (entry == null) {
	    return -1;
	}
	return getNumberData(entry);
    }

    private int getNumberData(TargetEntry target) throws IOException {
	return getNumberData(target.entry);
    }

    private int getNumberData(ZipEntry target) throws IOException {
	try {
	    String value = new String(getEntryContents(target));
	    // Integer.decode accepts decimal, "0x" hex and leading-zero octal text.
	    return Integer.decode(value);
	}
	catch (NumberFormatException nfe) {
	    // Wrapping keeps callers to a single exception type for unreadable numbers.
	    IOException ioe = new IOException(nfe.toString());
	    ioe.initCause(nfe);
	    throw ioe;
	}
    }

    private byte[] getBinaryData(TargetEntry target) throws IOException {
	return getEntryContents(target.entry);
    }

    private String getStringData(TargetEntry target) throws IOException {
	return new String(getEntryContents(target.entry));
    }

    private byte[] getEntryContents(ZipEntry zipEntry) throws IOException {
	// The buffer is sized from the entry's recorded size; if the stream ends early the remaining
	// bytes stay zero.
	int entryLength = (int)zipEntry.getSize();
	byte[] entryBytes = new byte[entryLength];
	int ret, bytesRead = 0;
	InputStream is = jar.getInputStream(zipEntry);
	try {
	    while (entryLength - bytesRead > 0) {
		ret = is.read(entryBytes, bytesRead, entryLength - bytesRead);
		if (ret == -1) {
		    break;
		}
		bytesRead += ret;
	    }
	}
	finally {
	    is.close();
	}

	return entryBytes;
    }

    /**
     * Separate wrapper types for link entries and their targets let the overloads tell a pointer
     * entry from a data entry at compile time.
     */
    private static final class TargetEntry {
	private final ZipEntry entry;

	TargetEntry(ZipEntry entry) {
	    this.entry = entry;
	}
    }

    private static final class LinkEntry {
	private final ZipEntry entry;

	LinkEntry(ZipEntry entry) {
	    this.entry = entry;
	}
    }

    protected final JarFile jar;
    private final List<String> compatibleIDs;

    static final String COMPATIBLE_LIST_DIR = "Compatibility List/";
    static final int MAX_VERSION = 1;
    static final String REVISION_DOT_LNK = "Revision.lnk";
    static final String ALGORITHM_DOT_LNK = "Algorithm.lnk";
    static final String VERSION_DOT_LNK = "Version.lnk";
    static final String FIRMWARE_DOT_LNK = "Firmware.lnk";
}
