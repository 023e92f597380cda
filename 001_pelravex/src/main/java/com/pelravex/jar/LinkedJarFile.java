/*
 * Reads whole JAR entries into byte arrays and treats an entry's text as the name of the location
 * it links to.
 */
package com.pelravex.jar;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A JAR file in which an entry can act as a link, its contents naming the
 * linked location.
 */
public class LinkedJarFile extends JarFile {
	public LinkedJarFile(String filename) throws IOException {
		super(filename);
	}

	/**
	 * The entry's bytes are decoded with the platform default charset. A missing entry raises
	 * `UnresolvedLinkException` instead of a plain `IOException`.
	 */
	public String resolveLink(String linkName) throws IOException,
			UnresolvedLinkException {
		JarEntry linkEntry = getJarEntry(linkName);

		if (linkEntry == null)
			throw new UnresolvedLinkException("Could not find location of \""
					+ linkName + "\"");

		return new String(getEntryContents(linkEntry));
	}

	public byte[] getEntryContents(String entryName) throws IOException {
		JarEntry jarEntry = getJarEntry(entryName);

		if (jarEntry == null)
			throw new IOException("Could not locate entry \"" + entryName + "\"");
		
		return getEntryContents(jarEntry);
	}
	
	public byte[] getEntryContents(JarEntry jarEntry) throws IOException {
		// The buffer is sized from the entry's declared size. Reading stops once it is full or the
		// stream ends, and any bytes not filled stay zero.
		int bytesRead = 0, ret = 0, entryLength = (int) jarEntry.getSize();
		byte[] entryBytes = new byte[entryLength];

		InputStream is = getInputStream(jarEntry);
		try {
			while ((entryLength - bytesRead) > 0) {
				ret = is.read(entryBytes, bytesRead, entryLength - bytesRead);

				if (ret == -1)
					break;

				bytesRead += ret;
			}
		} finally {
			is.close();
		}

		return entryBytes;
	}
}
