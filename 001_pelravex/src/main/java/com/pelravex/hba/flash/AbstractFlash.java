package com.pelravex.hba.flash;

import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipException;

/**
 * A <code>AbstractFlash</code> describes a generic framework for encapsulating
 * the interface methods of {@link Flash}. All supported devices should sub-class
 * and implement their respective controller(s) with this base class.
 */
public abstract class AbstractFlash
    implements Flash
{
    /**
     * This device's logger.
     */
    protected static final Logger LOG = Logger.getLogger("com.pelravex.hba.flash");

    /**
     * Our associated platform information singleton.
     */
    protected final OperatingSystem os = OperatingSystem.getInstance();

    /**
     * A compatible entry string, from which we can extract the supported
     * product types.
     */
    protected final String compatibleID;

    /**
     * The constructor is package-private, so only flash types in this package can subclass.
     * compatibleID selects bundle data and is the sole compatibility entry in read()'s default
     * annotations.
     */
    AbstractFlash(String compatibleID)
    {
        this.compatibleID = compatibleID;
    }

    /**
     * {@inheritDoc}
     *
     * @throws FlashNotSupportedException
     *         If the device does not support firmware flashing.
     * @throws FlashException
     *         If the firmware data is corrupt or the device is currently
     *         inaccessible.
     */
    public void write(URL url)
        throws IOException
    {
        // Accessibility is checked before the bundle is opened, so an inaccessible device fails
        // without reading the file.
        if (!isAccessible()) {
            throw new FlashException(
                "The flash is no longer accessible");
        }

        // The bundle is fully extracted and passed through checkExtracted before any data reaches
        // the device.
        write(checkAndExtract(url));
    }

    /**
     * Internal write implementation.
     * The flash data instance is regarded to be valid previously-extracted
     * firmware (algorithm, images, etc.)
     *
     * @param data
     *        The firmware bundle data.
     *
     * @throws IOException
     *         In the event of any error.
     */
    abstract void write(FlashData data)
        throws IOException;

    /**
     * {@inheritDoc}
     */
    public void read(Object obj, OutputStream out)
        throws IOException
    {
        if (!isAccessible()) {
            throw new FlashException("The flash is inaccessible");
        }

        // Only null or an Annotations instance is accepted as context. Any other type is rejected
        // before the flash is read.
        FlashBundle.Annotations annotations = null;
        if (obj instanceof FlashBundle.Annotations) {
            annotations = (FlashBundle.Annotations) obj;
        } else if (obj != null) {
            Class cls = obj.getClass();
            throw new FlashNotSupportedException(
                "Unsupported context: " + cls);
        }

        // Unless a subclass overrides readFlash, this throws FlashNotSupportedException. The local
        // is final so the default annotations below can capture it.
        final FlashData data = readFlash();

        if (annotations == null) {
            // The default annotations describe what was just read: this flash's single compatible
            // ID, the data's target OS, and the data's version for any platform name.
            annotations = new FlashBundle.Annotations() {
                public List getCompatibleList() {
                    return Collections.singletonList(compatibleID);
                }

                public List getOperatingSystems() {
                    String os = data.getTargetOS().getName();
                    return Collections.singletonList(os);
                }

                public String getVersion(String platform) {
                    return data.getVersion();
                }
            };
        }

        List compat = annotations.getCompatibleList();

        // The rest of the flash's values are grouped by OS.
        List oses = annotations.getOperatingSystems();

        // There is one compatibility entry per string, and an empty list gives an empty array.
        // Elements must be Strings or the cast fails.
        FlashBundle.CompatibleEntry[] compatList =
            new FlashBundle.CompatibleEntry[compat.size()];

        // Convert the string list from the adapter to FlashBundle entries.
        for (int x = 0; x < compatList.length; x++) {
            compatList[x] = new FlashBundle.CompatibleEntry(
                (String) compat.get(x));
        }

        // The firmware, algorithm and revision entries are built once and shared by every
        // platform. Only the version entry differs per OS.
        FlashBundle.FirmwareEntry firmwareEntry =
            new FlashBundle.FirmwareEntry(
                "Firmware", data.getFlash());

        FlashBundle.AlgorithmEntry algorithmEntry =
            new FlashBundle.AlgorithmEntry(
                "Algorithm", data.getAlgorithm());

        FlashBundle.RevisionEntry revisionEntry =
            new FlashBundle.RevisionEntry("Revision", data);

        FlashBundle.Platform[] platformList =
            new FlashBundle.Platform[oses.size()];

        // Again, convert the string list to platforms.
        for (int pidx = 0; pidx < platformList.length; pidx++) {
            final String os = (String) oses.get(pidx);
            final String version = annotations.getVersion(os);
            // Every listed OS needs a version. A missing one aborts the whole read with
            // NullPointerException before anything is written to out.
            if (version == null) {
                throw new NullPointerException(
                    "No version specified for " + os);
            } else {
                final FlashBundle.VersionEntry versionEntry =
                    new FlashBundle.VersionEntry(os + " Version", version);
                // Now we can create the final platform entry.
                platformList[pidx] = new FlashBundle.Platform(os) {
                    @Override
                    public FlashBundle.AlgorithmEntry getAlgorithmEntry() {
                        return algorithmEntry;
                    }

                    @Override
                    public FlashBundle.FirmwareEntry getFirmwareEntry() {
                        return firmwareEntry;
                    }

                    @Override
                    public FlashBundle.RevisionEntry getRevisionEntry() {
                        return revisionEntry;
                    }

                    @Override
                    public FlashBundle.VersionEntry getVersionEntry() {
                        return versionEntry;
                    }
                };
            }
        }

        // All the data should be good to go, so write it.
        FlashBundleFile.createBundle(compatList, platformList, out);
    }

    /**
     * {@inheritDoc}
     */
    public String check(URL url)
        throws IOException
    {
        // Unlike getVersion(URL), this lets any failure propagate to the caller.
        return checkAndExtract(url).getVersion();
    }

    /**
     * {@inheritDoc}
     */
    public String getVersion(URL url)
    {
        try {
            return checkAndExtract(url).getVersion();
        } catch (IOException ioe) {
            // An unreadable or invalid bundle has no version.
            return null;
        }
    }

    /**
     * Attempts to extract all the flash data from the given transport URL.
     *
     * @param url
     *        The transport pointer to  the flash bundle.
     *
     * @return
     *        The flash information.
     *
     * @throws FlashException
     *        If the data is corrupt or the URL points to a non-existent file.
     */
    FlashData checkAndExtract(URL url)
        throws IOException
    {
        final FlashBundleFile bundle;
        try {
            // Only a ZipException is rewrapped. Other I/O errors, including MalformedURLException
            // for an unsupported protocol, propagate as thrown.
            bundle = new FlashBundleFile(toFile(url));
        } catch (ZipException ze) {
            // Wrap the ZIP exception to something meaningful.
            throw new FlashException(
                "This is not a flash file, " +
                "or it is corrupt", ze);
        }

        // Data is selected for the running OS and this flash's compatible ID, then checked by the
        // subclass before it is returned.
        try {
            FlashData data = bundle.getData(os, compatibleID);
            checkExtracted(data);
            return data;
        } finally {
            bundle.close();
        }
    }

    /**
     * Internal validation of a <code>FlashData</code> instance.
     *
     * @param data
     *        The data extracted from a bundle file.
     *
     * @throws FlashException
     *        If the data is not valid for this flash.
     */
    abstract void checkExtracted(FlashData data)
        throws FlashException;

    /**
     * Converts the given URL to an underlying file path.
     *
     * @param url
     *        The URL to use as the file pointer.
     *
     * @return
     *        The named file.
     *
     * @throws MalformedURLException
     *         If the protocol is not supported or unknown.
     */
    private static File toFile(URL url)
        throws MalformedURLException
    {
        // Only the file protocol is supported.
        if ("file".equals(url.getProtocol())) {
            // The path is decoded from the URL's URI form. A URL that is not a valid URI falls
            // back to URL.getFile() as is.
            try {
                String path = url.toURI().getPath();
                if (path != null) {
                    return new File(path);
                }
            } catch (URISyntaxException use) {
                // Use the raw path below.
            }
            return new File(url.getFile());
        } else {
            throw new MalformedURLException(
                "Unsupported protocol: \"" +
                    url.getProtocol() +
                    "\"");
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return
     *         A new data instance describing the flashed state.
     *
     * @throws FlashNotSupportedException
     *         If the device does not support the operation.
     * @throws FlashException
     *         If the device is currently inaccessible.
     */
    protected FlashData readFlash()
        throws FlashException
    {
        // By default reading is unsupported, which makes read() fail for any flash that does not
        // override this.
        throw new FlashNotSupportedException(
            "The firmware cannot be read from this device");
    }

    /**
     * Internal flash verification method.
     * Supported devices can override this method as opposed to checking the
     * flash's data directly.
     *
     * @param data
     *        An array representing the new flash contents.
     *
     * @throws FlashException
     *        If the flash contents could not be verified.
     */
    protected void verify(byte[] data)
        throws FlashException
    {
        // Allow this by default (NOP).
    }

    //----------------------------------------------------------------------
    // Public inner classes
    //----------------------------------------------------------------------

    /**
     * A service provider able to read/write the flash of a device.
     */
    public static abstract class SPI
    {

        /**
         * Creates a new instance.
         */
        protected SPI()
        {
        }

        /**
         * Determines whether this device's properties currently describe
         * a device with which flash operations can succeed.
         *
         * @return
         *         <code>true</code> if the device is able to be flashed
         *         immediately.
         */
        protected abstract boolean isAccessible();

        /**
         * Attempts to read data from the parent device's flash.
         * The data contained in <code>data</code> are presumed valid and the
         * read should be performed based on the content's type and context.
         *
         * @param hba
         *        The flash used to verify the data that was read.
         *
         * @param data
         *        An initialized <code>FlashData</code> object containing the
         *        device-specific flash data fields.
         *
         * @return
         *        The same instance as <code>data</code>, reinitialized with
         *        the data taken from the device's flash.
         *
         * @throws IOException
         *        In the event of any I/O exceptions or firmware-specific
         *        errors.
         *
         * @throws FlashException
         *        If the device failed to verify the flash contents.
         */
        public FlashData readFlash(AbstractFlash hba, FlashData data)
            throws IOException
        {
            // ReadFlash must return true, then hba verifies the flash contents; only then is the
            // same data instance returned.
            try {
                if (!ReadFlash(data)) {
                    // A false result becomes a plain IOException. An IOException thrown by
                    // ReadFlash itself passes through unwrapped.
                    throw new IOException(
                        "An unknown error occurred while reading the flash");
                } else {
                    hba.verify(data.getFlash());
                    return data;
                }
            } catch (RuntimeException rte) {
                // Runtime failures, including any from verify, are reported as FlashException with
                // the original as cause.
                throw new FlashException(rte.toString(), rte);
            } catch (UnsatisfiedLinkError ule) {
                // UnsatisfiedLinkError arises when a native method has no loaded implementation.
                // It is reported as unsupported rather than propagated as an Error.
                throw new FlashNotSupportedException(
                    "Flash reading is not supported", ule);
            }
        }

        /**
         * Attempts to write data to the device's flash.
         * The data contained in <code>data</code> are presumed valid and the
         * write should be performed based on the content's type and context.
         *
         * @param hba
         *        The flash used to verify the data that was written.
         *
         * @param data
         *        An initialized <code>FlashData</code> object containing the
         *        device-specific flash data fields.
         *
         * @throws IOException
         *        In the event of any I/O exceptions or firmware-specific
         *        errors.
         *
         * @throws FlashException
         *        If the device failed to verify its flash against the one
         *        that was just written.
         */
        public void writeFlash(AbstractFlash hba, FlashData data)
            throws IOException
        {
            try {
                // Unlike a failed read, a false result here is a FlashException. Verification runs
                // only after a successful write.
                if (!WriteFlash(data)) {
                    throw new FlashException(
                        "An unknown error occurred while writing the flash");
                } else {
                    hba.verify(data.getFlash());
                }
            } catch (RuntimeException rte) {
                throw new FlashException(rte.toString(), rte);
            } catch (UnsatisfiedLinkError ule) {
                throw new FlashNotSupportedException(
                    "Flash writing is not supported", ule);
            }
        }

        /**
         * Reads the flash version directly off of the flash instance.
         *
         * @return
         *        The flash version.
         *
         * @throws IOException
         *        If the version could not be read.
         */
        public String getVersion()
            throws IOException
        {
            try {
                // This uses the same mapping as reads and writes: runtime failures become
                // FlashException, and missing native code becomes FlashNotSupportedException.
                return GetVersion();
            } catch (RuntimeException rte) {
                throw new FlashException(rte.toString(), rte);
            } catch (UnsatisfiedLinkError ule) {
                throw new FlashNotSupportedException(ule);
            }
        }

        /**
         * Gets the driver for this object.
         *
         * @return
         *        The best applicable driver found for this device.
         */
        public abstract DeviceDriver getDriver();

        /**
         * Sub-classes MUST implement this and the {@link #WriteFlash} as it
         * defines how any possible target/channel mapping semantics should
         * be handled for this type of device.
         *
         * @param data
         *        The flash data to read.
         *
         * @return
         *        <code>true</code> if the read was successful and the data
         *        can be considered valid.
         *
         * @throws IOException
         *        In any case the read is not regarded to be successful,
         *        considering the data contained within the <code>data</code>
         *        invalid.
         */
        protected abstract boolean ReadFlash(FlashData data)
            throws IOException;

        /**
         * Sub-classes MUST implement this and the {@link #ReadFlash} as it
         * defines how any possible target/channel mapping semantics should
         * be handled for this type of device.
         *
         * @param data
         *        The flash data to write.
         *
         * @return
         *        <code>true</code> if the write was successful and the data
         *        can be considered valid.
         *
         * @throws IOException
         *        In any case the write is not regarded to be successful,
         *        considering the data contained within the <code>data</code>
         *        invalid or not writable.
         */
        protected abstract boolean WriteFlash(FlashData data)
            throws IOException;

        /**
         * Gets the version of the flash.
         *
         * @return
         *        The flash version.
         *
         * @throws IOException
         *        In the event of an unknown system error.
         */
        protected abstract String GetVersion()
            throws IOException;

    }

}
