package com.pelravex.hba.flash;

import java.util.List;

/**
 * A <code>FlashBundle</code> holds the constants and entry types that make
 * up a flash bundle file:
 * <ol>
 * <li>Compatibility List</li>
 * <li>Product-specific Flash Version</li>
 * <li>Revision</li>
 * <li>Firmware Data</li>
 * <li>Algorithm</li>
 * </ol>
 * <p>For the standard HBA firmware flash, the product type (i.e. chip)
 * is contained within the <code>Compatible</code> list.  The flash data
 * type is recorded in the single <code>Revision</code> field.
 */
public final class FlashBundle
{
    /**
     * Compatible IDs are stored as entry names under this directory, and the trailing slash is
     * part of each name.
     */
    static final String COMPATIBLE_DIR = "Compatibility List/";

    static final String REVISION_LINK = "Revision.lnk";

    static final String FIRMWARE_LINK = "Firmware.lnk";

    static final String SCRIPT_LINK = "Script.lnk";

    static final String ALGORITHM_LINK = "Algorithm.lnk";

    static final String VERSION_LINK = "Version.lnk";

    // Revision types that can be read.
    protected static final int REV_UNSPECIFIED = -1;

    // Do not alter these values.  These are meant to be saved as bundle data.
    protected static final int REV_BASIC_RAW = 0;

    /**
     * getRevision writes these as decimal text, so a bundle holds "0" or "1".
     */
    protected static final int REV_BASIC_FMAPI = 1;

    // Bundle version types.
    static final int VERSION_UNSPECIFIED = -1;

    static final int VERSION_1 = 1;

    private FlashBundle()
    {
        // Enforced non-instantiable.
    }

    // ----------------------------------------------------------------------
    // Public interfaces
    // ----------------------------------------------------------------------

    /**
     * The <code>Annotations</code> interface provides a simple contract with
     * which {@link AbstractFlash} implementations can be created without a
     * fully-qualified bundle instance.
     */
    public interface Annotations
    {
        /**
         * Gets the compatibility list contained within the tentative bundle.
         *
         * @return a list of strings.
         */
        public List getCompatibleList();

        /**
         * Gets a list of operating systems in which the embedded data can be
         * deployed.
         *
         * @return a list of strings.
         */
        public List getOperatingSystems();

        /**
         * Gets the version for the specified operating system.  This value
         * should <em>always</em> be non-null for every entry in the list
         * returned by {@link #getOperatingSystems}.
         *
         * @param platform a recognized operating system name.
         * @return the firmware version.
         */
        public String getVersion(String platform);

    }

    // ----------------------------------------------------------------------
    // Public classes
    // ----------------------------------------------------------------------

    /**
     * Contains the attributes that make up a single compatibility entry.
     */
    public static final class CompatibleEntry
        extends DataEntry
    {
        /**
         * @param name the name of the supported product's ID.
         */
        public CompatibleEntry(String name)
        {
            // This entry carries no data; the product ID lives entirely in its name.
            super(COMPATIBLE_DIR + name, null);
        }

    }

    /**
     * Contains the platform specific entries of a bundle.
     */
    public static abstract class Platform
    {
        private final String name;

        /**
         * Creates a new instance.
         *
         * @param name the platform's name.
         */
        public Platform(String name)
        {
            // read() names each platform after an OS string. A platform groups the four entries a
            // bundle holds for that OS.
            this.name = name;
        }

        public abstract AlgorithmEntry getAlgorithmEntry();

        public abstract FirmwareEntry getFirmwareEntry();

        public abstract VersionEntry getVersionEntry();

        public abstract RevisionEntry getRevisionEntry();

        final String getName()
        {
            return name;
        }
    }

    /**
     * Contains attributes pertaining to the expected flash target algorithm
     * embedded in the bundle.
     */
    public static final class AlgorithmEntry
        extends DataEntry
    {
        /**
         * Creates an instance with the following arguments.
         *
         * @param name the name to associate with the entry.
         * @param alg the algorithm's ID.
         */
        public AlgorithmEntry(String name, int alg)
        {
            // Non-negative IDs are stored as lowercase hex text and negative ones as decimal: 67
            // becomes "0x43", 70 becomes "0x46", and -1 becomes "-1".
            super(name,
                  alg >= 0
                      ? ("0x" +
                         Integer.toHexString(alg)
                      ).getBytes()
                      : Integer.toString(alg).getBytes());
            // The check follows super() because that call must come first. Only -1, 67 and 70 are
            // accepted.
            if (alg != -1 && alg != 67 &&
                alg != 70)
            {
                throw new IllegalArgumentException(
                    "Illegal algorithm: " + alg);
            }
        }

    }

    /**
     * Contains the firmware data embedded in the bundle.
     */
    public static final class FirmwareEntry
        extends DataEntry
    {
        /**
         * Creates a new entry instance with the following arguments.
         *
         * @param name the name to associate with the entry.
         * @param data the flash data to embed.
         */
        public FirmwareEntry(String name, byte[] data)
        {
            super(name, data);
        }
    }

    /**
     * Contains attributes pertaining to the expected flash version embedded
     * in the bundle.
     */
    public static final class VersionEntry
        extends DataEntry
    {
        /**
         * Creates a new entry instance with the following arguments.
         *
         * @param name the name to associate with the entry.
         * @param version the version to save.
         */
        public VersionEntry(String name, String version)
        {
            // The version is encoded with the platform default charset, and a null version throws
            // NullPointerException.
            super(name, version.getBytes());
        }
    }

    /**
     * Contains attributes pertaining to the expected flash revision embedded
     * in the bundle.
     */
    public static final class RevisionEntry
        extends DataEntry
    {
        /**
         * Creates a new entry instance with the following arguments.
         *
         * @param name the name to associate with the entry.
         * @param flashData the data whose type contains in the embedded
         *                  revision.
         */
        public RevisionEntry(String name, FlashData flashData)
        {
            super(name, getRevision(flashData));
        }
    }

    private static byte[] getRevision(FlashData flashData)
    {
        final int t;
        final Object type = flashData.getType();
        // Only the two known FlashData types map to a revision. Any other type throws, and a null
        // type throws NullPointerException.
        if (type.equals(FlashData.TYPE_RAW)) {
            t = REV_BASIC_RAW;
        } else if (type.equals(FlashData.TYPE_FMAPI)) {
            t = REV_BASIC_FMAPI;
        } else {
            throw new IllegalStateException("Unknown flash type: " + type);
        }
        return Integer.toString(t).getBytes();
    }

    /**
     * A <code>DataEntry</code> represents a tuple containing information
     * related to a particular field in a bundle file.
     */
    static class DataEntry
    {
        private final String name;

        private final byte[] data;

        DataEntry(String name, byte[] data)
        {
            this.name = name;
            // The array is stored and later returned as is, so callers share it with this entry.
            this.data = data;
        }

        public final String getName()
        {
            return name;
        }

        public final byte[] getValue()
        {
            return data;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final boolean equals(Object o)
        {
            // Equality uses only the exact class and the name; data is ignored. Same class and
            // name means equal whatever the contents, but a CompatibleEntry and a FirmwareEntry
            // with one name are not equal.
            return o != null && o.getClass().equals(getClass()) &&
                ((DataEntry) o).name.equals(name);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int hashCode()
        {
            // This hashes the name alone, consistent with equals.
            return name.hashCode();
        }

        /**
         * Gets the object as a string name only.
         *
         * @return the entry's name.
         */
        public String toString()
        {
            return name;
        }
    }

}
