/*
 * Base driver for these HBA devices. The constructor builds a readable location and opens an
 * asynchronous hardware ioctl channel. For PCIe-capable devices it also sends one GET_ADAP_INFO
 * request to record link width, link speed and supported features. NVRAM, flash and domain
 * addresses are created on first request through factory methods and then cached.
 * VdaProviderAdapter lets a VdaProvider run its commands through an existing AbstractIoctlProvider
 * by forwarding lock, execute and unlock to its Impl methods.
 */
package com.pelravex.hba;

import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.vda.HwVdaIoctl;
import com.pelravex.hba.vda.VdaProvider;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;
import com.pelravex.system.remote.AsyncIoctlChannel;
import com.pelravex.system.remote.AsyncIoctlTask;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for all ATTO HBA product drivers.
 */
public abstract class AttoHBADriver extends AttoDriver {

    protected static final String ERROR_FLASH_LEGACY_ADAPTER =
        "Firmware updating is no longer supported on this adapter";
    protected static final String ERROR_NVRAM_LEGACY_ADAPTER =
        "Nvram access is no longer supported on this adapter";
    protected static final String ERROR_FOREIGN_ADAPTER =
        "The adapter does not appear to be an ATTO device";
    protected static final String ERROR_NO_OS_SUPPORT =
        "This functionality is not supported on ";
    protected static final String ERROR_MIN_DRIVER_VERSION =
        "The minimum supported driver version is ";

    private final String location;
    // attributes
    private NvRam nvram;
    private Flash flash;
    private AddressList addresses;
    final AsyncIoctlChannel hw;
    private PcieProperties pcie;
    final EnumSet<HwiHbaGetAdapInfo.Feature> features;

    /**
     * The location reads "name, slot, Channel n" for HBA devices and "name, slot, Device location"
     * otherwise. createAsyncHwIoctlChannel is overridable and is called from here, so an override
     * runs before any subclass constructor body.
     */
    protected AttoHBADriver(PciDevice parent, SystemObject.Handle handle, DeviceDriver.Properties properties) {
        super(parent, handle, properties);
        PciDevice device = (PciDevice) properties.getControlledDevice();
        //
        if (device instanceof AttoHBA) {
            AttoHBA hba = (AttoHBA) device;
            location = device.getName() + ", " +
                device.properties.getSlot() + ", Channel " +
                hba.getChannelNumber();
        }
        else {
            location = device.getName() + ", " +
                device.properties.getSlot() + ", Device " +
                device.getLocation();
        }
        //
        hw = createAsyncHwIoctlChannel();
        //
        EnumSet<HwiHbaGetAdapInfo.Feature> features = EnumSet.noneOf(HwiHbaGetAdapInfo.Feature.class);
        //
        if ((device instanceof PciePropertySupport) && (hw != null)) {
            // A failed adapter query is logged, not rethrown. pcie then stays null, so
            // getPcieProperties later throws, and features stays empty.
            try {
                // use the HW interface
                HwHbaIoctl ioctl = new HwHbaIoctl(HwHbaIoctl.Function.GET_ADAP_INFO);
                HwiHbaGetAdapInfo adapter = ioctl.getAdapterInfo();
                AsyncIoctlTask task = hw.asyncIoctl(ioctl.getBytes());
                hw.asyncComplete(task);

                pcie = new PcieProperties(adapter.getLinkWidthCur(), adapter.getLinkWidthMax(),
                                          adapter.getLinkSpeedCur(), adapter.getLinkSpeedMax());

                features = adapter.getSupportedFeatures();
            }
            catch (IOException ioe) {
                Logger.global.log(Level.SEVERE, "HW ioctl failure: " + ioe.getMessage(), ioe);
            }
        }

        // Assigned after the try, so the final field is set on both the success and the failure
        // path.
        this.features = features;
    }

    /**
     * Uses the controlled device's handle narrowed to int. An override may return null, which
     * makes the constructor skip the adapter query.
     */
    protected AsyncIoctlChannel createAsyncHwIoctlChannel() {
        BasicIoctlService is = getHost().getService(BasicIoctlService.class);
        long handle = controlledDevice.getHandle();

        return is.openHwChannel((int) handle);
    }

    /**
     * @return the location
     */
    public final String getLocation() {
        return location;
    }

    /**
     * The first successful call caches the NvRam. For a non-AttoHBA device every call throws and
     * nothing is cached.
     */
    public final synchronized NvRam getNvRam() throws NvRamException {
        if (nvram == null) {
            if (!(controlledDevice instanceof AttoHBA))
                throw new NvRamNotSupportedException(ERROR_FOREIGN_ADAPTER);
            nvram = createNvRam();
        }
        return nvram;
    }

    public AttoHBAFamily getFamily() {
        if (controlledDevice instanceof AttoHBA)
            return ((AttoHBA) controlledDevice).getAdapterFamily();
        return AttoHBAFamily.UNKNOWN;
    }

    /**
     * Picks the flash factory by controller type. A device matching none of them throws
     * FlashNotSupportedException without caching, so each call checks again.
     */
    final synchronized Flash getFlash() throws FlashException {
        if (flash == null) {
            // use the flash interface
            if (controlledDevice instanceof AttoSerialBusController)
                flash = ((AttoSerialBusController) controlledDevice).createFlash(this);
            else if (controlledDevice instanceof AttoMassStorageController)
                flash = ((AttoMassStorageController) controlledDevice).createFlash(this);
            else if (controlledDevice instanceof AttoNetworkController)
                flash = ((AttoNetworkController) controlledDevice).createFlash(this);
            else {
                // unknown device type
                throw new FlashNotSupportedException(ERROR_FOREIGN_ADAPTER);
            }
        }
        return flash;
    }

    PcieProperties getPcieProperties() throws IOException {
        if (pcie == null)
            throw new IOException("This version of the driver does not report PCIe properties");
        return pcie;
    }

    /**
     * Caches the first list created. If createDomainAddresses throws, nothing is cached and the
     * next call tries again; the default factory always throws.
     */
    AddressList getDomainAddresses() throws IOException {
        AddressList addrs = addresses;
        if (addrs == null) {
            addrs = createDomainAddresses();
            addresses = addrs;
        }
        return addrs;
    }

    AddressList createDomainAddresses() throws IOException {
        throw new IOException("No domain addresses exist for this adapter");
    }

    protected abstract NvRam createNvRam() throws NvRamException;

    protected abstract Flash createFlash(String location, int channel) throws FlashException;

    /**
     * Gives bus:device.function with bus and device in hex and function in decimal, e.g. bus 0x1a,
     * device 0, function 1 gives 1a:0.1.
     */
    protected String getShortLocation() {
        PciDevice.Properties p = ((PciDevice) controlledDevice).properties;
        return Integer.toHexString(p.getBusNumber()) + ':' +
            Integer.toHexString(p.getDeviceNumber()) + '.' +
            p.getFunctionNumber();
    }

    /**
     * Adapter for the VdaProvider base class
     */
    protected static class VdaProviderAdapter extends VdaProvider {

        private final AbstractIoctlProvider provider;

        public VdaProviderAdapter(AbstractIoctlProvider provider, VdaProvider.Type type, Logger logger) {
            super(logger, type);
            this.provider = provider;
        }

        /**
         * Delegates straight to the wrapped provider's lockImpl, so that provider's own lock field
         * and isLocked stay untouched.
         */
        @Override
        protected Object lockImpl(int size) throws IOException {
            return provider.lockImpl(size);
        }

        @Override
        protected void executeImpl(Object lock, final HwVdaIoctl ioctl) throws IOException {
            // Calls the provider's executeImpl directly, which bypasses execute's status check and
            // hex logging. The zero status and driver error leave ioctl.verify as the only check
            // of the result.
            provider.executeImpl(lock, new IoctlProvider.HwIoctl() {
                public int getStructLength() {
                    return ioctl.getLength();
                }

                public int getCapacity() {
                    return ioctl.getCapacity();
                }

                public ByteBuffer getBytes() {
                    // The buffer wraps the ioctl's own array, so bytes the provider writes land in
                    // the VDA ioctl itself.
                    return ByteBuffer.wrap(ioctl.array());
                }

                public int getCmdStatus() {
                    return 0;// already error checked
                }

                public int getDriverError() {
                    return 0;// already error checked
                }

                public void verify() throws IOException {
                    ioctl.verify();
                }
            });
        }

        @Override
        protected void unlockImpl(Object lock) {
            // Releases through the provider's unlockImpl, matching the lockImpl call above.
            provider.unlockImpl(lock);
        }

        @Override
        protected void processEvent(byte[] event) {
            super.processEvent(event);
        }
    }
}
