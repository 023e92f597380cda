package com.pelravex.hba.flash;

import java.util.List;

/**
 * A collection of classes used to create flash image data.
 * The classes in this collection are not used to physically read or write flash images,
 * but rather provide API support for generating them.
 * <p>
 */
public final class FlashBundle
{
	/**
	 * The directory holding the compatibility ID links.
	 */
	static final String COMPATIBLE_DIR = "Compatibility List/";

	/**
	 * The revision symlink.
	 */
	static final String REVISION_LINK = "Revision.lnk";

	/**
	 * The firmware image symlink.
	 */
	static final String FIRMWARE_LINK = "Firmware.lnk";

	/**
	 * The script symlink (fm-api firmware).
	 */
	static final String SCRIPT_LINK = "Script.lnk";

	/**
	 * The algorithm symlink (basic and raw firmware)
	 */
	static final String ALGORITHM_LINK = "Algorithm.lnk";

	/**
	 * The version symlink (all firmware).
	 */
	static final String VERSION_LINK = "Version.lnk";

	/**
	 * The revision of a bundle image that has no revision link.
	 */
	protected static final int REV_UNSPECIFIED = -1;

	/**
	 * The most basic bundle version containing an algorithm
	 * and a binary firmware image.
	 */
	protected static final int REV_BASIC_RAW = 0;

	/**
	 * Newer bundle type which supports fmapi.
	 */
	protected static final int REV_BASIC_FMAPI = 1;

	/**
	 * The bundle version of a bundle that has no version entry.
	 */
	static final int VERSION_UNSPECIFIED = FlashBundle.REV_UNSPECIFIED;

	/**
	 * The bundle version supported by this application.
	 */
	static final int VERSION_1 = FlashBundle.REV_BASIC_FMAPI;

	/**
	 * Holder class only; it is never instantiated.
	 */
	private FlashBundle()
	{
	}

	public static abstract class Platform
	{
		private final String name;

		public Platform(final String name)
		{
			this.name = name;
		}

		public abstract AlgorithmEntry getAlgorithmEntry();
		public abstract FirmwareEntry getFirmwareEntry();
		public abstract VersionEntry getVersionEntry();
		public abstract RevisionEntry getRevisionEntry();

		final String getName() { return name; }
	}

	public final static class CompatibleEntry extends DataEntry
	{
		public CompatibleEntry(final String id)
		{
			// The null data makes this a bare marker. Only its path, for example "Compatibility
			// List/ABC", matters.
			super(FlashBundle.COMPATIBLE_DIR + id, null); /* link only */
		}
	}

	public final static class AlgorithmEntry extends DataEntry
	{
		public AlgorithmEntry(final String link, final int algorithm)
		{
			// A non-negative value is written as hex, so 70 becomes "0x46" and 67 becomes "0x43".
			// A negative value is written in decimal, so -1 becomes "-1". Integer.decode in
			// FlashBundleFile reads back both forms. Validation follows super because the super
			// call must come first.
			super(link, algorithm >= 0 ? ("0x" + Integer.toHexString(algorithm)).getBytes() :
			 Integer.toString(algorithm).getBytes());
			if (algorithm != -1 &&
			 algorithm != 67 &&
			 algorithm != 70)
			{
				throw new IllegalArgumentException("Illegal algorithm: " + algorithm);
			}
		}
	}

	public final static class FirmwareEntry extends DataEntry
	{
		public FirmwareEntry(final String link, final byte[] firmware)
		{
			super(link, firmware);
		}
	}

	public final static class VersionEntry extends DataEntry
	{
		public VersionEntry(final String link, final String version)
		{
			// Encoded with the platform default charset. FlashBundleFile decodes with new
			// String(byte[]) using the same default.
			super(link, version.getBytes());
		}
	}

	public final static class RevisionEntry extends DataEntry
	{
		public RevisionEntry(final String link, final FlashData flashData)
		{
			super(link, getRevision(flashData));
		}
	}

	/**
	 * Returns the bundle revision matching the type of the flash data.
	 */
	private static byte[] getRevision(final FlashData flashData)
	{
		final Object type = flashData.getType();
		final int revision;
		// RAW is written as "0" and FMAPI as "1". These match the revision cases that
		// FlashBundleFile.getData switches on.
		if (type.equals(FlashData.Type.RAW))
			revision = REV_BASIC_RAW;
		else if (type.equals(FlashData.Type.FMAPI))
			revision = REV_BASIC_FMAPI;
		else
			throw new IllegalStateException("Unknown flash type: " + type);

		return Integer.toString(revision).getBytes();
	}

	static class DataEntry
	{
		private final String name;
		private final byte[] data;

		DataEntry(final String name, final byte[] data)
		{
			this.name = name;
			this.data = data;
		}

		public final String getName() { return name; }
		public final byte[] getValue() { return data; }

		/**
		 * Equality uses the exact class and the name only, and ignores the data. Two entries with
		 * the same name and kind therefore collapse in a set, consistent with hashCode.
		 */
		public final boolean equals(final Object o)
		{
			if (o == null) return false;
			return o.getClass().equals(getClass()) && ((DataEntry)o).name.equals(name);
		}

		public final int hashCode()
		{
			return name.hashCode();
		}

		public String toString()
		{
			return name;
		}
	}

	/**
	 * Supplies the annotations used to generate flash bundles.
	 * <p>
	 */
	public interface Annotations
	{
		List getCompatibleList();
		List getOperatingSystems();
		String getVersion(String osName);
	}
}
