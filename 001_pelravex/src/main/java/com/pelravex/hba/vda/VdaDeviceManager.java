package com.pelravex.hba.vda;

import com.pelravex.system.device.ata.SmartAttribute;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.vda.AbstractDeviceManager;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.EnclosableDevice;
import com.pelravex.vda.EnclosureDevice;
import com.pelravex.vda.HotSpare;
import com.pelravex.vda.LocalHotSpare;
import com.pelravex.vda.PassthruDevice;
import com.pelravex.vda.PassthruLun;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.SasDevice;
import com.pelravex.vda.SectorScanData;
import com.pelravex.vda.Unallocated;
import com.pelravex.vda.UnknownUsage;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The devices of one RAID adapter. Block devices come from the firmware's device list and are
 * kept in {@code devices}; passthrough devices come from its passthrough list and are kept in
 * {@code ptDevices}, so getDevices returns the block devices only. Both maps are keyed by the SAS
 * address, so a device keeps its object when the firmware renumbers it. A passthrough device that
 * is a service enclosure is an EnclosureDevice, and a block device whose SES device ID names such
 * an enclosure by its passthrough index sits in the slot given by its SES element ID.
 * <p>
 * The usage of a block device follows its firmware status: AVAILABLE is Unallocated, SPARE and
 * LOCAL_HS are HotSpare, ASSIGNED is the RaidMember that VdaRaidManager links to it (an
 * UnknownUsage until it does), and every other status is an UnknownUsage.
 * <p>
 * The public face is a proxy, built by newInstance, that runs the calls on the VDA executor and
 * is the source of every event and the manager of every device.
 */
final class VdaDeviceManager extends AbstractDeviceManager implements VdaDeviceHealthMonitor, VdaMetricsManager {

    /**
     * Lets the device manager detach a RAID member from its device when the firmware no longer
     * reports the device in the group.
     */
    interface DeviceControl {
        void clearDevice();
    }

    private final BinaryCLIImpl cli;
    private final Logger logger = Logger.global;
    private DeviceManager proxy;
    /** The adapter information, of firmware that reports it; null otherwise. */
    private volatile VdaAdapterInfo adapterInfo;

    /** Block devices by their current device index. */
    private final Map<Integer, VdaBlockDevice> byIndex = new ConcurrentHashMap<Integer, VdaBlockDevice>();

    private VdaDeviceManager(BinaryCLIImpl cli) {
        this.cli = cli;
        this.devices = new ConcurrentHashMap<Object, Device>();
        this.ptDevices = new ConcurrentHashMap<Object, Device>();
    }

    static VdaDeviceManager newInstance(BinaryCLIImpl cli, VdaTaskExecutor executor) {
        VdaDeviceManager instance = new VdaDeviceManager(cli);
        SynchronizedDelegateHandler h = new SynchronizedDelegateHandler(instance, executor);
        Class<?>[] implemented = { DeviceManager.class, VdaDeviceHealthMonitor.class, VdaMetricsManager.class };
        instance.proxy = (DeviceManager) Proxy.newProxyInstance(h.getClass().getClassLoader(), implemented, h);
        return instance;
    }

    DeviceManager getProxy() {
        return proxy;
    }

    @Override
    protected DeviceManager getEventSource() {
        return proxy;
    }

    /*
     ***************** Static helpers for the RAID manager *****************
     */

    /**
     * @param manager the proxy returned by getProxy
     * @return the block device with the given index, or null
     */
    static BlockDevice getDevice(DeviceManager manager, int blkdev) {
        SynchronizedDelegateHandler h = (SynchronizedDelegateHandler) Proxy.getInvocationHandler(manager);
        return ((VdaDeviceManager) h.getDelegate()).byIndex.get(blkdev);
    }

    /**
     * @return true if the firmware reports the device in a group, but no RaidMember is linked to it
     */
    static boolean isUnlinkedRaidMember(BlockDevice dev) {
        return ((VdaBlockDevice) dev).info.getStatus() == DeviceStatus.ASSIGNED
                && !(dev.getUsage() instanceof RaidMember);
    }

    /**
     * @param group the group of a local hot spare, null for a global one
     */
    static void markHotSpare(BlockDevice dev, String group) {
        VdaBlockDevice d = (VdaBlockDevice) dev;
        d.control = null;
        if (!(d.usage instanceof Spare) || !Objects.equals(((Spare) d.usage).group, group)) {
            d.setUsage(group == null ? new Spare(d, null) : new LocalSpare(d, group));
        }
    }

    static void markUnallocated(BlockDevice dev) {
        VdaBlockDevice d = (VdaBlockDevice) dev;
        d.control = null;
        if (!(d.usage instanceof Unallocated)) {
            d.setUsage(new Free(d));
        }
    }

    /**
     * Makes the member the usage of its device. May be called again for the same member.
     */
    static void markRaidMember(RaidMember member, DeviceControl control) {
        VdaBlockDevice d = (VdaBlockDevice) member.getDevice();
        d.control = control;
        if (d.usage != member) {
            d.setUsage(member);
        }
    }

    /*
     ***************** Inventory *****************
     */

    /**
     * Rereads the passthrough and block device lists, adding, updating and removing devices to
     * match. A state change while reading restarts the read.
     *
     * @return the block device records
     */
    VdaDevInfo[] refreshDeviceInventory() throws IOException {
        VdaDevInfo[] ptInfos;
        VdaDevInfo[] infos;
        while (true) {
            try {
                ptInfos = cli.getAllPassthruDevInfo();
                infos = cli.getAllDevInfo();
                break;
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "State change while reading the device inventory ("
                        + eme.getMessage() + "), rereading...");
            }
        }

        // Passthrough devices first, so that the enclosures exist when the slots are placed.
        Set<Object> found = new HashSet<Object>();
        for (VdaDevInfo info : ptInfos) {
            found.add(info.getAddress());
            VdaPassthruDevice dev = (VdaPassthruDevice) ptDevices.get(info.getAddress());
            if (dev != null && (dev instanceof EnclosureDevice) != info.isServiceEnclosure()) {
                removePassthru(dev);
                dev = null;
            }
            if (dev == null) {
                dev = info.isServiceEnclosure() ? new VdaEnclosure(this, info) : new VdaPassthruDevice(this, info);
                ptDevices.put(dev.address, dev);
                processDeviceAdded(dev);
                if (dev.lun != null) {
                    processDeviceMapped(dev.lun);
                }
            } else {
                dev.update(info);
            }
        }
        for (Device dev : ptDevices.values()) {
            if (!found.contains(dev.getAddress())) {
                removePassthru((VdaPassthruDevice) dev);
            }
        }

        found.clear();
        for (VdaDevInfo info : infos) {
            found.add(info.getAddress());
            sync(info);
        }
        for (Device dev : devices.values()) {
            if (!found.contains(dev.getAddress())) {
                removeBlock((VdaBlockDevice) dev);
            }
        }
        return infos;
    }

    /**
     * Updates the block device with the record's address, adding it if it is new. Records of
     * empty member slots (negative index) are skipped.
     */
    void sync(VdaDevInfo info) {
        if (info.getDeviceID() < 0) {
            return;
        }
        VdaBlockDevice dev = (VdaBlockDevice) devices.get(info.getAddress());
        if (dev == null) {
            dev = new VdaBlockDevice(this, info);
            devices.put(dev.address, dev);
            byIndex.put(info.getDeviceID(), dev);
            processDeviceAdded(dev);
            dev.updateSlot();
        } else {
            dev.update(info);
        }
    }

    void sync(VdaDevInfo[] infos) {
        for (VdaDevInfo info : infos) {
            sync(info);
        }
    }

    /**
     * Takes the adapter information of firmware that reports it.
     */
    void sync(VdaAdapterInfo info) {
        adapterInfo = info;
    }

    /**
     * Rereads the device with the given address. An unknown address, or a state change while
     * reading, rereads the whole inventory.
     */
    void updateDevice(Device.Address addr) throws IOException {
        Device dev = devices.get(addr);
        if (dev == null) {
            dev = ptDevices.get(addr);
        }
        if (dev instanceof VdaBlockDevice) {
            try {
                sync(cli.getDeviceInfo(dev));
                return;
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "State change while reading " + addr + " ("
                        + eme.getMessage() + "), rereading the inventory...");
            }
        } else if (dev instanceof VdaPassthruDevice) {
            try {
                ((VdaPassthruDevice) dev).update(cli.getDeviceInfo(dev));
                return;
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "State change while reading " + addr + " ("
                        + eme.getMessage() + "), rereading the inventory...");
            }
        }
        refreshDeviceInventory();
    }

    Set<BlockDevice> getHotSpares() {
        Set<BlockDevice> spares = new HashSet<BlockDevice>();
        for (Device dev : devices.values()) {
            if (((VdaBlockDevice) dev).usage instanceof HotSpare) {
                spares.add((BlockDevice) dev);
            }
        }
        return spares;
    }

    private void removeBlock(VdaBlockDevice dev) {
        devices.remove(dev.address);
        byIndex.remove(dev.info.getDeviceID(), dev);
        release(dev);
        if (dev.slot != null) {
            EnclosureDevice.Slot slot = dev.slot;
            dev.slot = null;
            processEnclosureSlotCleared(slot, dev);
        }
        processDeviceRemoved(dev);
    }

    private void removePassthru(VdaPassthruDevice dev) {
        ptDevices.remove(dev.address);
        dev.unmap();
        processDeviceRemoved(dev);
    }

    /**
     * Sets the usage that matches the firmware status of the device.
     */
    private static void applyStatus(VdaBlockDevice dev) {
        DeviceStatus status = dev.info.getStatus();
        switch (status) {
        case ASSIGNED:
            if (!(dev.usage instanceof RaidMember)
                    && !(dev.usage instanceof Other && ((Other) dev.usage).status == status)) {
                dev.setUsage(new Other(dev, status));
            }
            break;
        case SPARE:
        case LOCAL_HS:
            if (!(dev.usage instanceof HotSpare)) {
                release(dev);
                markHotSpare(dev, null);
            }
            break;
        case AVAILABLE:
            if (!(dev.usage instanceof Unallocated)) {
                release(dev);
                markUnallocated(dev);
            }
            break;
        default:
            if (!(dev.usage instanceof Other && ((Other) dev.usage).status == status)) {
                release(dev);
                dev.setUsage(new Other(dev, status));
            }
            break;
        }
    }

    /**
     * Detaches a linked RAID member from the device.
     */
    private static void release(VdaBlockDevice dev) {
        DeviceControl control = dev.control;
        if (dev.usage instanceof RaidMember && control != null) {
            dev.control = null;
            control.clearDevice();
        }
    }

    private VdaEnclosure findEnclosure(int ptIndex) {
        for (Device dev : ptDevices.values()) {
            if (dev instanceof VdaEnclosure && dev.getDeviceID() == ptIndex) {
                return (VdaEnclosure) dev;
            }
        }
        return null;
    }

    private VdaDevice check(Device dev) {
        if (dev instanceof VdaDevice && ((VdaDevice) dev).getVdaManager() == this) {
            return (VdaDevice) dev;
        }
        throw new IllegalArgumentException("The device is not controlled by this manager");
    }

    /*
     ***************** DeviceManager *****************
     *
     * After each command the device's record is read again, in the latest format.
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void identify(Device dev, boolean enable) throws IOException {
        VdaDevice d = check(dev);
        try {
            cli.identify(dev, enable);
            d.update(cli.getDeviceInfo(dev));
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING, "An external modification was detected while "
                    + "identifying " + dev.getAddress() + ".  Reprobing.", eme);
            refreshDeviceInventory();
            identify(dev, enable);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startOp(Device dev, DeviceManager.Operation op) throws IOException {
        VdaDevice d = check(dev);
        try {
            cli.start(dev, op);
            d.update(cli.getDeviceInfo(dev));
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING, "An external modification was detected while "
                    + "starting the " + op + " on " + dev.getAddress() + ".  Reprobing.", eme);
            refreshDeviceInventory();
            startOp(dev, op);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelOp(Device dev, DeviceManager.Operation op) throws IOException {
        VdaDevice d = check(dev);
        try {
            cli.cancel(dev, op);
            d.update(cli.getDeviceInfo(dev));
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING, "An external modification was detected while "
                    + "cancelling the " + op + " on " + dev.getAddress() + ".  Reprobing.", eme);
            refreshDeviceInventory();
            cancelOp(dev, op);
        }
    }

    /*
     ***************** VdaDeviceHealthMonitor *****************
     */

    /**
     * Returns the SMART data of the device as SmartData, or null if the firmware reports no SMART
     * data for it.
     */
    @Override
    public Object getHealthData(Device dev, boolean cached) throws IOException {
        VdaDhInfo dhInfo;
        try {
            dhInfo = cli.getDeviceHealth(dev, cached);
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING, "An external modification was detected while "
                    + "reading the health of " + dev.getAddress() + ".  Reprobing.", eme);
            refreshDeviceInventory();
            return getHealthData(dev, cached);
        }
        Boolean status = dhInfo.getSmartStatus();
        if (status == null) {
            return null;
        }
        SortedMap<Integer, SmartAttribute> attrs = new TreeMap<Integer, SmartAttribute>();
        for (VdaDhSmart smart : dhInfo.getSmartAttrs()) {
            SmartAttribute attr = new SmartAttribute(smart.getAttributeID(), smart.getCurrentVal(),
                    smart.getWorstVal(), smart.getThreshold(), smart.getRawData(),
                    (short) (smart.getStatus() & 0xFF));
            attrs.put(smart.getAttributeID() & 0xFF, attr);
        }
        return new SmartData(status.booleanValue(), attrs);
    }

    @Override
    public boolean getHealthEnabled() throws IOException {
        return cli.getDeviceHealthEnabled();
    }

    @Override
    public void setHealthEnabled(boolean enabled) throws IOException {
        cli.setDeviceHealthEnabled(enabled);
    }

    /*
     ***************** Metrics *****************
     *
     * The firmware counts the I/O of the drives whose metrics were started; updateMetrics reads
     * the counters into the drives (MetricsDevice.getCurrentMetrics).
     */

    @Override
    public void startMetrics(Set<MetricsDevice> devices) throws IOException {
        sendMetrics(devices, VdaMetricsInfo.VDAMET_METACT_START, VdaMetricsInfo.VDAMET_TSTACT_NONE);
    }

    @Override
    public void stopMetrics(Set<MetricsDevice> devices) throws IOException {
        sendMetrics(devices, VdaMetricsInfo.VDAMET_METACT_STOP, VdaMetricsInfo.VDAMET_TSTACT_NONE);
    }

    @Override
    public void startDriveTest(Set<MetricsDevice> devices, TestMode mode) throws IOException {
        sendMetrics(devices, VdaMetricsInfo.VDAMET_METACT_NONE, mode.getAction());
    }

    @Override
    public void stopDriveTest(Set<MetricsDevice> devices) throws IOException {
        sendMetrics(devices, VdaMetricsInfo.VDAMET_METACT_NONE, VdaMetricsInfo.VDAMET_TSTACT_STOP);
    }

    @Override
    public void resetMetrics(Set<MetricsDevice> devices) throws IOException {
        sendMetrics(devices, VdaMetricsInfo.VDAMET_METACT_CLEAR, VdaMetricsInfo.VDAMET_TSTACT_NONE);
    }

    @Override
    public void updateMetrics(Set<MetricsDevice> devices) throws IOException {
        if (devices.isEmpty()) {
            return;
        }
        try {
            VdaMetricsData[] data = cli.getMetricsData(devices);
            if (data == null) {
                return;
            }
            for (VdaMetricsData d : data) {
                VdaBlockDevice dev = byIndex.get((int) d.getDeviceIndex());
                if (dev != null) {
                    dev.metrics = new VdaMetrics(d);
                }
            }
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING, "An external modification was detected while "
                    + "reading the drive metrics.  Reprobing.", eme);
            refreshDeviceInventory();
            updateMetrics(devices);
        }
    }

    private void sendMetrics(Set<MetricsDevice> devices, byte action, byte test) throws IOException {
        try {
            cli.sendMetricsCommand(devices, action, test);
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING, "An external modification was detected while "
                    + "sending a metrics command.  Reprobing.", eme);
            refreshDeviceInventory();
            sendMetrics(devices, action, test);
        }
    }

    /*
     ***************** Devices *****************
     */

    /**
     * The state shared by block and passthrough devices: the latest firmware record and the
     * attributes built from it. The address is fixed when the device is created.
     */
    private static class VdaDevice extends NestedManagerClass implements SasDevice {

        protected final SasDevice.Address address;
        protected volatile VdaDevInfo info;
        protected volatile DeviceAttributes attrs;

        VdaDevice(VdaDeviceManager manager, VdaDevInfo info) {
            super(manager);
            this.address = (SasDevice.Address) info.getAddress();
            this.info = info;
            this.attrs = new DeviceAttributes(info, address, this instanceof PassthruDevice);
        }

        VdaDeviceManager getVdaManager() {
            return (VdaDeviceManager) manager;
        }

        /**
         * Takes a new firmware record and reports changed attributes.
         */
        void update(VdaDevInfo info) {
            DeviceAttributes old = attrs;
            this.info = info;
            this.attrs = new DeviceAttributes(info, address, this instanceof PassthruDevice);
            if (!old.equals(attrs)) {
                processDeviceAttributeChanged(this, old);
            }
        }

        @Override public DeviceManager getManager() {
            return getVdaManager().proxy;
        }

        @Override public String getName() {
            return info.getProduct();
        }

        @Override public String getVendor() {
            return info.getVendor();
        }

        @Override public String getRevision() {
            return info.getRevision();
        }

        @Override public String getSerialNumber() {
            return info.getSerialNumber();
        }

        /**
         * @return the SCSI peripheral device type
         */
        @Override public int getType() {
            return info.getDeviceType();
        }

        @Override public SasDevice.Address getAddress() {
            return address;
        }

        /**
         * The device records give one address per device.
         */
        @Override public List<Device.Address> getAddresses() {
            return Collections.<Device.Address>singletonList(address);
        }

        @Override public Device.Status getStatus() {
            return attrs.getStatus();
        }

        @Override public DeviceAttributes getAttributes() {
            return attrs;
        }

        @Override public int getDeviceID() {
            return info.getDeviceID();
        }

        @Override public String toString() {
            return getVendor() + " " + getName() + " (" + address + ")";
        }
    }

    /**
     * A disk from the firmware's device list. Its device ID is its block device index.
     */
    private static final class VdaBlockDevice extends VdaDevice implements BlockDevice, EnclosableDevice, MetricsDevice {

        private volatile BlockDevice.Usage usage;
        /** The counters last read by updateMetrics; null before. */
        private volatile VdaMetrics metrics;
        private volatile DeviceControl control;
        private volatile EnclosureDevice.Slot slot;

        VdaBlockDevice(VdaDeviceManager manager, VdaDevInfo info) {
            super(manager, info);
            DeviceStatus status = info.getStatus();
            if (status == DeviceStatus.AVAILABLE) {
                usage = new Free(this);
            } else if (status == DeviceStatus.SPARE || status == DeviceStatus.LOCAL_HS) {
                usage = new Spare(this, null);
            } else {
                usage = new Other(this, status);
            }
        }

        @Override
        public VdaMetrics getCurrentMetrics() {
            return metrics;
        }

        @Override
        void update(VdaDevInfo info) {
            int oldIndex = this.info.getDeviceID();
            super.update(info);
            VdaDeviceManager manager = getVdaManager();
            if (oldIndex != info.getDeviceID()) {
                manager.byIndex.remove(oldIndex, this);
                manager.byIndex.put(info.getDeviceID(), this);
            }
            applyStatus(this);
            updateSlot();
        }

        void setUsage(BlockDevice.Usage usage) {
            BlockDevice.Usage old = this.usage;
            this.usage = usage;
            processBlockDeviceUsageChanged(this, old, usage);
        }

        /**
         * Places the device in the slot its record names, reporting a change.
         */
        void updateSlot() {
            EnclosureDevice.Slot slot = null;
            if (info.hasSesDevice()) {
                VdaEnclosure enc = getVdaManager().findEnclosure(info.getSesDeviceID());
                if (enc != null) {
                    slot = new DefaultSlot(enc, info.getSesElementID());
                }
            }
            EnclosureDevice.Slot old = this.slot;
            if (!Objects.equals(old, slot)) {
                this.slot = slot;
                if (old != null) {
                    processEnclosureSlotCleared(old, this);
                }
                if (slot != null) {
                    processEnclosureSlotFilled(slot, this);
                }
            }
        }

        @Override public int getBlockDevID() {
            return info.getDeviceID();
        }

        @Override public BlockDevice.Usage getUsage() {
            return usage;
        }

        @Override public Number getCapacity() {
            return attrs.getCapacity();
        }

        /**
         * The device records do not tell the media, so every drive counts as a hard disk.
         */
        @Override public boolean isSsd() {
            return false;
        }

        @Override public int getBlockSize() {
            return attrs.getBlockSize();
        }

        @Override public EnclosureDevice.Slot getEnclosureSlot() {
            return slot;
        }
    }

    /**
     * A device from the firmware's passthrough list. Its device ID is its passthrough index, and
     * it is mapped while its record holds a valid target and LUN.
     */
    private static class VdaPassthruDevice extends VdaDevice implements PassthruDevice {

        private volatile DefaultPTLun lun;

        /**
         * A new device is created with its LUN, which is reported once the device is.
         */
        VdaPassthruDevice(VdaDeviceManager manager, VdaDevInfo info) {
            super(manager, info);
            if (isMapped(info)) {
                lun = new DefaultPTLun(manager, this, info.getTargetId(), info.getLun());
            }
        }

        private static boolean isMapped(VdaDevInfo info) {
            return info.getTargetId() != VdaDevInfo.TARGET_INVALID && info.getLun() >= 0;
        }

        @Override
        void update(VdaDevInfo info) {
            super.update(info);
            updateLun();
        }

        /**
         * Maps or unmaps the device to match its record, reporting a change.
         */
        void updateLun() {
            int target = info.getTargetId();
            int value = info.getLun();
            boolean mapped = isMapped(info);
            DefaultPTLun old = lun;
            if (old != null && (!mapped || old.getTarget() != target || old.getValue() != value)) {
                unmap();
            }
            if (mapped && lun == null) {
                lun = new DefaultPTLun(manager, this, target, value);
                processDeviceMapped(lun);
            }
        }

        void unmap() {
            DefaultPTLun old = lun;
            if (old != null) {
                lun = null;
                old.invalidate();
            }
        }

        @Override public PassthruLun getLun() {
            return lun;
        }
    }

    /**
     * A passthrough device that is a service enclosure.
     */
    private static final class VdaEnclosure extends VdaPassthruDevice implements EnclosureDevice {

        VdaEnclosure(VdaDeviceManager manager, VdaDevInfo info) {
            super(manager, info);
        }

        @Override public Collection<EnclosableDevice> getEnclosedDevices() {
            Collection<EnclosableDevice> enclosed = new ArrayList<EnclosableDevice>();
            for (Device dev : getVdaManager().devices.values()) {
                EnclosureDevice.Slot slot = ((VdaBlockDevice) dev).slot;
                if (slot != null && slot.getEnclosure() == this) {
                    enclosed.add((EnclosableDevice) dev);
                }
            }
            return enclosed;
        }
    }

    /**
     * Immutable attributes, compared by value so that only real changes are reported. Capacity is
     * in bytes (blocks times block size). HEALTH is enabled for block devices whose record has
     * the health feature. Sector scan data comes with DEV_INFO2 records only, and carries the
     * record's operation only when that is a sector scan.
     */
    private static final class DeviceAttributes implements BlockDevice.Attributes {

        private final Device.Address address;
        private final Device.Status status;
        private final Device.Speed linkSpeed;
        private final boolean identifying;
        private final Set<Device.Feature> features;
        private final Number capacity;
        private final int blockSize;
        private final SectorScanData scanData;

        DeviceAttributes(VdaDevInfo info, Device.Address address, boolean passthru) {
            this.address = address;
            switch (info.getStatus()) {
            case INVALID:
            case UNKNOWN:
                status = Device.Status.ERROR;
                break;
            case UNAVAILABLE:
                status = Device.Status.FAULTED;
                break;
            default:
                status = Device.Status.OK;
                break;
            }
            linkSpeed = info.getLinkSpeed();
            identifying = info.isIdentifying();
            EnumSet<Device.Feature> feats = EnumSet.noneOf(Device.Feature.class);
            if (!passthru && info.supportsHealth()) {
                feats.add(Device.Feature.HEALTH);
            }
            features = Collections.unmodifiableSet(feats);
            blockSize = info.getBlockSize();
            capacity = new BigInteger(Long.toUnsignedString(info.getCapacity()))
                    .multiply(BigInteger.valueOf(Integer.toUnsignedLong(blockSize)));
            if (info instanceof VdaDevInfo2) {
                VdaDevInfo2 info2 = (VdaDevInfo2) info;
                RaidOperation op = info.getOperation();
                if (op != null && op.getType() != RaidOperation.Type.SECTOR_SCAN) {
                    op = null;
                }
                scanData = new SectorScanData(info2.getScanLength(), info2.getCurrScanned(),
                        (int) info2.getCurrScanErrs(), (int) info2.getCurrRecoveredScanErrs(),
                        (int) info2.getTotalScanErrs(), (int) info2.getTotalRecoveredScanErrs(),
                        info2.getScanCount(), op);
            } else {
                scanData = null;
            }
        }

        @Override public Device.Address getAddress() {
            return address;
        }

        @Override public List<Device.Address> getAddresses() {
            return Collections.singletonList(address);
        }

        @Override public Device.Status getStatus() {
            return status;
        }

        @Override public Device.Speed getLinkSpeed() {
            return linkSpeed;
        }

        @Override public boolean isIdentifying() {
            return identifying;
        }

        @Override public Set<Device.Feature> getEnabledFeatures() {
            return features;
        }

        @Override public Number getCapacity() {
            return capacity;
        }

        @Override public int getBlockSize() {
            return blockSize;
        }

        @Override public SectorScanData getSectorScanData() {
            return scanData;
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof DeviceAttributes)) {
                return false;
            }
            DeviceAttributes a = (DeviceAttributes) o;
            return address.equals(a.address) && status == a.status && linkSpeed == a.linkSpeed
                    && identifying == a.identifying && features.equals(a.features)
                    && capacity.equals(a.capacity) && blockSize == a.blockSize
                    && Objects.equals(scanData, a.scanData);
        }

        @Override public int hashCode() {
            return address.hashCode() ^ status.hashCode() ^ capacity.hashCode();
        }
    }

    /*
     ***************** Usages *****************
     */

    private static final class Free implements Unallocated {
        private final BlockDevice dev;

        Free(BlockDevice dev) {
            this.dev = dev;
        }

        @Override public BlockDevice getDevice() {
            return dev;
        }

        @Override public String toString() {
            return DeviceStatus.AVAILABLE.toString();
        }
    }

    private static class Spare implements HotSpare {
        private final BlockDevice dev;
        /** The group of a local hot spare, null for a global one. */
        private final String group;

        Spare(BlockDevice dev, String group) {
            this.dev = dev;
            this.group = group;
        }

        @Override public BlockDevice getDevice() {
            return dev;
        }

        @Override public String toString() {
            return group == null ? DeviceStatus.SPARE.toString()
                                 : DeviceStatus.LOCAL_HS.toString() + " (" + group + ")";
        }
    }

    /**
     * A hot spare of one group.
     */
    private static final class LocalSpare extends Spare implements LocalHotSpare {
        LocalSpare(BlockDevice dev, String group) {
            super(dev, group);
        }

        @Override public String getGroupName() {
            return super.group;
        }
    }

    /**
     * Any other firmware status, including a RAID member not yet linked to its group.
     */
    private static final class Other implements UnknownUsage {
        private final BlockDevice dev;
        private final DeviceStatus status;

        Other(BlockDevice dev, DeviceStatus status) {
            this.dev = dev;
            this.status = status;
        }

        @Override public BlockDevice getDevice() {
            return dev;
        }

        @Override public String toString() {
            return status.toString();
        }
    }
}
