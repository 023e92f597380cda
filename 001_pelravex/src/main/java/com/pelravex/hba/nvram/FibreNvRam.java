package com.pelravex.hba.nvram;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.system.device.WWN;

import java.util.ArrayList;
import java.util.List;

/**
 * Fibre Channel NVRAM. Common settings of the Fibre Channel adapter NVRAM.
 * <p>
 * The image is {@value #LENGTH} bytes long. Where each setting sits in it is given by
 * {@link #getOffset(FieldNvRam.Field, int)}, which by default places it as below (offsets in hex,
 * the rest of the image is reserved and kept as read). A subclass may override it; a setting without an offset (-1)
 * is neither decoded nor written, and its accessors throw {@link UnsupportedFieldException} (the
 * names throw {@link NvRamNotSupportedException}).
 * <pre>
 * offset  size  field
 * 0x00    8     World wide name, most significant byte first
 * 0x08    8     Port name, most significant byte first
 * 0x10    8     Node name, most significant byte first
 * 0x18    2     IOCB allocation
 * 0x1A    2     Max frame size, in bytes
 * 0x1C    1     BIOS
 * 0x1D    1     Class of service
 * 0x1E    1     Connection mode
 * 0x1F    1     Data rate
 * 0x20    1     Device discovery
 * 0x21    1     Duplexing
 * 0x22    1     Enable LUNs
 * 0x23    1     Execution throttle
 * 0x24    1     Fairness
 * 0x25    1     Hard address
 * 0x26    1     Interrupt coalescing
 * 0x27    1     Loop reset delay
 * 0x28    1     Loop retry count
 * 0x29    1     Max LUNs per target
 * 0x2A    1     PCI latency timer
 * 0x2B    1     PCI memory write
 * 0x2C    1     Port down retry count
 * 0x2D    1     Port down timeout
 * 0x2E    1     Spinup delay
 * </pre>
 * Two-byte values are read in the buffer's order (the native order), and a choice is stored as the
 * position of its constant in the enum declaration.
 */
public abstract class FibreNvRam extends FieldNvRam {

    /**
     * Length of the Fibre Channel NVRAM image in bytes.
     */
    private static final int LENGTH = 0x100;

    /**
     * Boot BIOS setting.
     */
    public enum Bios {
        DISABLED("Disabled"),
        ENABLED("Enabled"),
        SCAN_ONLY("Scan Only");

        private final String tostring;

        private Bios(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Fibre Channel class of service.
     */
    public enum ClassOfService {
        DISABLED("Disabled"),
        CLASS_2_ACK0("Class 2 ACK0"),
        CLASS_2_ACK1("Class 2 ACK1");

        private final String tostring;

        private ClassOfService(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Topology the port connects with.
     */
    public enum ConnectionMode {
        ARBITRATED_LOOP("Arbitrated Loop"),
        POINT_TO_POINT("Point-to-Point"),
        ARBITRATED_LOOP_PREFERRED("Arbitrated Loop Preferred"),
        POINT_TO_POINT_PREFERRED("Point-to-Point Preferred"),
        AUTO("Auto");

        private final String tostring;

        private ConnectionMode(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Link data rate.
     */
    public enum DataRate {
        ONE_GIG("1 Gb/s"),
        TWO_GIG("2 Gb/s"),
        FOUR_GIG("4 Gb/s"),
        EIGHT_GIG("8 Gb/s"),
        AUTO("Auto"),
        // Last, so the codes of the rates before it are unchanged.
        SIXTEEN_GIG("16 Gb/s");

        private final String tostring;

        private DataRate(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Name by which devices are discovered. This is not the top-level {@link com.pelravex.hba.nvram.DeviceDiscovery}
     * of the CNA NVRAM.
     */
    public enum DeviceDiscovery {
        NODE_WWN("Node WWN"),
        PORT_WWN("Port WWN");

        private final String tostring;

        private DeviceDiscovery(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Link duplexing.
     */
    public enum Duplexing {
        FULL("Full"),
        HALF("Half");

        private final String tostring;

        private Duplexing(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Whether LUNs are enabled.
     */
    public enum EnableLuns {
        YES("Yes"),
        NO("No");

        private final String tostring;

        private EnableLuns(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Loop fairness.
     */
    public enum Fairness {
        ENABLED("Enabled"),
        DISABLED("Disabled");

        private final String tostring;

        private Fairness(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Interrupt coalescing level. This is not the top-level {@link com.pelravex.hba.nvram.InterruptCoalesce}
     * of the CNA NVRAM.
     */
    public enum InterruptCoalesce {
        NONE("None"),
        MIN("Minimum"),
        MID("Medium"),
        MAX("Maximum");

        private final String tostring;

        private InterruptCoalesce(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * PCI memory write and invalidate use.
     */
    public enum PciMemoryWrite {
        DEFAULT("Default"),
        DISABLED("Disabled");

        private final String tostring;

        private PciMemoryWrite(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Maximum frame sizes in bytes. The values are handed out as <code>Number</code> options, and
     * the frame size is stored as this byte count.
     */
    public static final class FrameSize {
        public static final Integer _512 = Integer.valueOf(512);
        public static final Integer _1024 = Integer.valueOf(1024);
        public static final Integer _2048 = Integer.valueOf(2048);

        private FrameSize() {
        }
    }

    /**
     * A setting of the image, with its default offset and the number of bytes it takes. Subclasses
     * may place it elsewhere with {@link FibreNvRam#getOffset(FieldNvRam.Field, int)}.
     */
    protected static final class Field extends FieldNvRam.Field {
        private static final List<FieldNvRam.Field> ALL = new ArrayList<FieldNvRam.Field>();

        public static final Field BIOS = new Field("BIOS", 0x1C, 1);
        public static final Field CLASS_OF_SERVICE = new Field("Class of service", 0x1D, 1);
        public static final Field CONNECTION_MODE = new Field("Connection mode", 0x1E, 1);
        public static final Field DATA_RATE = new Field("Data rate", 0x1F, 1);
        public static final Field DEVICE_DISCOVERY = new Field("Device discovery", 0x20, 1);
        public static final Field DUPLEXING = new Field("Duplexing", 0x21, 1);
        public static final Field ENABLE_LUNS = new Field("Enable LUNs", 0x22, 1);
        public static final Field EXEC_THROTTLE = new Field("Execution throttle", 0x23, 1);
        public static final Field FAIRNESS = new Field("Fairness", 0x24, 1);
        public static final Field HARD_ADDRESS = new Field("Hard address", 0x25, 1);
        public static final Field IOCB_ALLOCATION = new Field("IOCB allocation", 0x18, 2);
        public static final Field INTERRUPT_COALESCE = new Field("Interrupt coalescing", 0x26, 1);
        public static final Field LOOP_RESET_DELAY = new Field("Loop reset delay", 0x27, 1);
        public static final Field LOOP_RETRY = new Field("Loop retry count", 0x28, 1);
        public static final Field MAX_FRAME_SIZE = new Field("Max frame size", 0x1A, 2);
        public static final Field MAX_LUNS_PER_TARG = new Field("Max LUNs per target", 0x29, 1);
        public static final Field PCI_LATENCY_TIMER = new Field("PCI latency timer", 0x2A, 1);
        public static final Field PCI_MEMORY_WRITE = new Field("PCI memory write", 0x2B, 1);
        public static final Field PORT_DOWN_RETRY = new Field("Port down retry count", 0x2C, 1);
        public static final Field PORT_DOWN_TIMEOUT = new Field("Port down timeout", 0x2D, 1);
        public static final Field SPINUP_DELAY = new Field("Spinup delay", 0x2E, 1);
        /** The 8-byte names are read in place and never written. */
        public static final Field WWN = new Field("World wide name", 0x00, 8);
        public static final Field PORT_NAME = new Field("Port name", 0x08, 8);
        public static final Field NODE_NAME = new Field("Node name", 0x10, 8);

        private Field(String desc, int offset, int size) {
            super(ALL, desc, offset, size, 1);
        }
    }

    /**
     * Execution throttle. Kept as a field so that subclasses can adjust it after
     * {@link #processData()}; {@link #updateBuffer()} stores it back.
     */
    protected Integer execThrottle;

    /**
     * Reads the NVRAM and decodes the settings. {@link #getOffset(FieldNvRam.Field, int)} is called
     * from here, before the subclass's own fields are set.
     */
    protected FibreNvRam(NvRam.SPI spi) throws NvRamException {
        super(spi, LENGTH);
    }

    /**
     * Reads the NVRAM of the driver's adapter through the driver's NVRAM SPI.
     */
    protected FibreNvRam(AttoHBADriver driver) throws NvRamException {
        this(driver.getNvRamSPI());
    }

    @Override
    List<FieldNvRam.Field> getFields() {
        return Field.ALL;
    }

    @Override
    protected void processData() {
        super.processData();
        execThrottle = values.get(Field.EXEC_THROTTLE)[0];
    }

    @Override
    protected void updateBuffer() {
        values.get(Field.EXEC_THROTTLE)[0] = execThrottle;
        super.updateBuffer();
    }


    /**
     * @return The world wide name of the adapter
     * @throws NvRamException The name is not supported or not held in the image
     */
    public WWN getWorldWideName() throws NvRamException {
        return getName(supportsWWN(), Field.WWN);
    }

    /**
     * @return The port name
     * @throws NvRamException The name is not supported or not held in the image
     */
    public WWN getPortName() throws NvRamException {
        return getName(supportsPortName(), Field.PORT_NAME);
    }

    /**
     * @return The node name
     * @throws NvRamException The name is not supported or not held in the image
     */
    public WWN getNodeName() throws NvRamException {
        return getName(supportsNodeName(), Field.NODE_NAME);
    }

    public boolean supportsWWN() {
        return false;
    }

    public boolean supportsPortName() {
        return false;
    }

    public boolean supportsNodeName() {
        return false;
    }


    public Bios getBios() throws UnsupportedFieldException {
        return getChoice(supportsBios(), Field.BIOS, 0, Bios.values());
    }

    public void setBios(Bios bios) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsBios(), Field.BIOS, 0, bios, getBiosOptions());
    }

    public Bios[] getBiosOptions() {
        return Bios.values();
    }

    public boolean supportsBios() {
        return false;
    }


    public ClassOfService getClassOfService() throws UnsupportedFieldException {
        return getChoice(supportsClassOfService(), Field.CLASS_OF_SERVICE, 0, ClassOfService.values());
    }

    public void setClassOfService(ClassOfService cos) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsClassOfService(), Field.CLASS_OF_SERVICE, 0, cos, getClassOfServiceOptions());
    }

    public ClassOfService[] getClassOfServiceOptions() {
        return ClassOfService.values();
    }

    public boolean supportsClassOfService() {
        return false;
    }


    /**
     * @return The connection mode, or null when the stored value matches no mode
     */
    public ConnectionMode getConnectionMode() throws UnsupportedFieldException {
        return getChoice(supportsConnectionMode(), Field.CONNECTION_MODE, 0, ConnectionMode.values());
    }

    public void setConnectionMode(ConnectionMode mode) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsConnectionMode(), Field.CONNECTION_MODE, 0, mode, getConnectionModeOptions());
    }

    public ConnectionMode[] getConnectionModeOptions() {
        return ConnectionMode.values();
    }

    public boolean supportsConnectionMode() {
        return false;
    }


    public DataRate getDataRate() throws UnsupportedFieldException {
        return getChoice(supportsDataRate(), Field.DATA_RATE, 0, DataRate.values());
    }

    public void setDataRate(DataRate rate) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsDataRate(), Field.DATA_RATE, 0, rate, getDataRateOptions());
    }

    public DataRate[] getDataRateOptions() {
        return DataRate.values();
    }

    public boolean supportsDataRate() {
        return false;
    }


    public DeviceDiscovery getDeviceDiscovery() throws UnsupportedFieldException {
        return getChoice(supportsDeviceDiscovery(), Field.DEVICE_DISCOVERY, 0, DeviceDiscovery.values());
    }

    public void setDeviceDiscovery(DeviceDiscovery discovery) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsDeviceDiscovery(), Field.DEVICE_DISCOVERY, 0, discovery, getDeviceDiscoveryOptions());
    }

    public DeviceDiscovery[] getDeviceDiscoveryOptions() {
        return DeviceDiscovery.values();
    }

    public boolean supportsDeviceDiscovery() {
        return false;
    }


    public Duplexing getDuplexing() throws UnsupportedFieldException {
        return getChoice(supportsDuplexing(), Field.DUPLEXING, 0, Duplexing.values());
    }

    public void setDuplexing(Duplexing duplexing) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsDuplexing(), Field.DUPLEXING, 0, duplexing, getDuplexingOptions());
    }

    public Duplexing[] getDuplexingOptions() {
        return Duplexing.values();
    }

    public boolean supportsDuplexing() {
        return false;
    }


    public EnableLuns getEnableLuns() throws UnsupportedFieldException {
        return getChoice(supportsEnableLuns(), Field.ENABLE_LUNS, 0, EnableLuns.values());
    }

    public void setEnableLuns(EnableLuns enable) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsEnableLuns(), Field.ENABLE_LUNS, 0, enable, getEnableLUNsOptions());
    }

    public EnableLuns[] getEnableLUNsOptions() {
        return EnableLuns.values();
    }

    public boolean supportsEnableLuns() {
        return false;
    }


    public int getExecThrottle() throws UnsupportedFieldException {
        check(supportsExecutionThrottle(), Field.EXEC_THROTTLE, 0);
        return execThrottle.intValue();
    }

    public void setExecThrottle(int throttle) throws UnsupportedFieldException, InvalidDataException {
        check(supportsExecutionThrottle(), Field.EXEC_THROTTLE, 0);
        if (throttle < getExecThrottleMin() || throttle > getExecThrottleMax()) {
            throw new InvalidDataException("Illegal " + Field.EXEC_THROTTLE + " setting: " + throttle);
        }
        execThrottle = throttle;
    }

    public int getExecThrottleMin() {
        return 0;
    }

    public int getExecThrottleMax() {
        return Field.EXEC_THROTTLE.max();
    }

    public boolean supportsExecutionThrottle() {
        return false;
    }


    public Fairness getFairness() throws UnsupportedFieldException {
        return getChoice(supportsFairness(), Field.FAIRNESS, 0, Fairness.values());
    }

    public void setFairness(Fairness fairness) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsFairness(), Field.FAIRNESS, 0, fairness, getFairnessOptions());
    }

    public Fairness[] getFairnessOptions() {
        return Fairness.values();
    }

    public boolean supportsFairness() {
        return false;
    }


    public int getHardAddress() throws UnsupportedFieldException {
        return getNumber(supportsHardAddress(), Field.HARD_ADDRESS, 0);
    }

    public void setHardAddress(int address) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsHardAddress(), Field.HARD_ADDRESS, 0, address, getHardAddressMin(), getHardAddressMax());
    }

    public int getHardAddressMin() {
        return 0;
    }

    public int getHardAddressMax() {
        return Field.HARD_ADDRESS.max();
    }

    public boolean supportsHardAddress() {
        return false;
    }


    public int getIOCBAllocation() throws UnsupportedFieldException {
        return getNumber(supportsIOCBAlloc(), Field.IOCB_ALLOCATION, 0);
    }

    public void setIOCBAllocation(int count) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsIOCBAlloc(), Field.IOCB_ALLOCATION, 0, count, getIOCBAllocationMin(), getIOCBAllocationMax());
    }

    public int getIOCBAllocationMin() {
        return 0;
    }

    public int getIOCBAllocationMax() {
        return Field.IOCB_ALLOCATION.max();
    }

    public boolean supportsIOCBAlloc() {
        return false;
    }


    public InterruptCoalesce getInterruptCoalesce() throws UnsupportedFieldException {
        return getChoice(supportsInterruptCoalesce(), Field.INTERRUPT_COALESCE, 0, InterruptCoalesce.values());
    }

    public void setInterruptCoalesce(InterruptCoalesce coalesce) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsInterruptCoalesce(), Field.INTERRUPT_COALESCE, 0, coalesce, getInterruptCoalesceOptions());
    }

    public InterruptCoalesce[] getInterruptCoalesceOptions() {
        return InterruptCoalesce.values();
    }

    public boolean supportsInterruptCoalesce() {
        return false;
    }


    public int getLoopResetDelay() throws UnsupportedFieldException {
        return getNumber(supportsLoopResetDelay(), Field.LOOP_RESET_DELAY, 0);
    }

    public void setLoopResetDelay(int delay) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsLoopResetDelay(), Field.LOOP_RESET_DELAY, 0, delay, getLoopResetDelayMin(), getLoopResetDelayMax());
    }

    public int getLoopResetDelayMin() {
        return 0;
    }

    public int getLoopResetDelayMax() {
        return Field.LOOP_RESET_DELAY.max();
    }

    public boolean supportsLoopResetDelay() {
        return false;
    }


    public int getLoopRetry() throws UnsupportedFieldException {
        return getNumber(supportsLoopRetryCount(), Field.LOOP_RETRY, 0);
    }

    public void setLoopRetry(int count) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsLoopRetryCount(), Field.LOOP_RETRY, 0, count, getLoopRetryMin(), getLoopRetryMax());
    }

    public int getLoopRetryMin() {
        return 0;
    }

    public int getLoopRetryMax() {
        return Field.LOOP_RETRY.max();
    }

    public boolean supportsLoopRetryCount() {
        return false;
    }


    /**
     * @return Max frame size in bytes
     */
    public Number getMaxFrameSize() throws UnsupportedFieldException {
        return Integer.valueOf(getNumber(supportsMaxFrameSize(), Field.MAX_FRAME_SIZE, 0));
    }

    /**
     * @param size Max frame size in bytes; it must equal one of {@link #getMaxFrameSizeOptions()}
     */
    public void setMaxFrameSize(Number size) throws UnsupportedFieldException, InvalidDataException {
        check(supportsMaxFrameSize(), Field.MAX_FRAME_SIZE, 0);
        Number[] options = getMaxFrameSizeOptions();
        if (options != null && size != null) {
            for (Number option : options) {
                if (option.intValue() == size.intValue()) {
                    values.get(Field.MAX_FRAME_SIZE)[0] = size.intValue();
                    return;
                }
            }
        }
        throw new InvalidDataException("Illegal " + Field.MAX_FRAME_SIZE + " setting: " + size);
    }

    public Number[] getMaxFrameSizeOptions() {
        return new Number[] { FrameSize._512, FrameSize._1024, FrameSize._2048 };
    }

    public boolean supportsMaxFrameSize() {
        return false;
    }


    public int getMaxLunsPerTarg() throws UnsupportedFieldException {
        return getNumber(supportsMaxLunsPerTarg(), Field.MAX_LUNS_PER_TARG, 0);
    }

    public void setMaxLunsPerTarg(int count) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsMaxLunsPerTarg(), Field.MAX_LUNS_PER_TARG, 0, count, getMaxLunsPerTargMin(), getMaxLunsPerTargMax());
    }

    public int getMaxLunsPerTargMin() {
        return 0;
    }

    public int getMaxLunsPerTargMax() {
        return Field.MAX_LUNS_PER_TARG.max();
    }

    public boolean supportsMaxLunsPerTarg() {
        return false;
    }


    public int getPciLatencyTimer() throws UnsupportedFieldException {
        return getNumber(supportsPciLatencyTimer(), Field.PCI_LATENCY_TIMER, 0);
    }

    public void setPciLatencyTimer(int timer) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsPciLatencyTimer(), Field.PCI_LATENCY_TIMER, 0, timer, getPciLatencyTimerMin(), getPciLatencyTimerMax());
    }

    public int getPciLatencyTimerMin() {
        return 0;
    }

    public int getPciLatencyTimerMax() {
        return Field.PCI_LATENCY_TIMER.max();
    }

    public boolean supportsPciLatencyTimer() {
        return false;
    }


    public PciMemoryWrite getPciMemoryWrite() throws UnsupportedFieldException {
        return getChoice(supportsPciMemoryWrite(), Field.PCI_MEMORY_WRITE, 0, PciMemoryWrite.values());
    }

    public void setPciMemoryWrite(PciMemoryWrite write) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsPciMemoryWrite(), Field.PCI_MEMORY_WRITE, 0, write, getPciMemoryWriteOptions());
    }

    public PciMemoryWrite[] getPciMemoryWriteOptions() {
        return PciMemoryWrite.values();
    }

    public boolean supportsPciMemoryWrite() {
        return false;
    }


    public int getPortDownRetry() throws UnsupportedFieldException {
        return getNumber(supportsPortDownRetryCount(), Field.PORT_DOWN_RETRY, 0);
    }

    public void setPortDownRetry(int count) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsPortDownRetryCount(), Field.PORT_DOWN_RETRY, 0, count, getPortDownRetryMin(), getPortDownRetryMax());
    }

    public int getPortDownRetryMin() {
        return 0;
    }

    public int getPortDownRetryMax() {
        return Field.PORT_DOWN_RETRY.max();
    }

    public boolean supportsPortDownRetryCount() {
        return false;
    }


    public int getPortDownTimeout() throws UnsupportedFieldException {
        return getNumber(supportsPortDownTimeout(), Field.PORT_DOWN_TIMEOUT, 0);
    }

    public void setPortDownTimeout(int timeout) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsPortDownTimeout(), Field.PORT_DOWN_TIMEOUT, 0, timeout, getPortDownTimeoutMin(), getPortDownTimeoutMax());
    }

    public int getPortDownTimeoutMin() {
        return 0;
    }

    public int getPortDownTimeoutMax() {
        return Field.PORT_DOWN_TIMEOUT.max();
    }

    public boolean supportsPortDownTimeout() {
        return false;
    }


    public int getSpinupDelay() throws UnsupportedFieldException {
        return getNumber(supportsSpinupDelay(), Field.SPINUP_DELAY, 0);
    }

    public void setSpinupDelay(int delay) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsSpinupDelay(), Field.SPINUP_DELAY, 0, delay, getSpinupDelayMin(), getSpinupDelayMax());
    }

    public int getSpinupDelayMin() {
        return 0;
    }

    public int getSpinupDelayMax() {
        return Field.SPINUP_DELAY.max();
    }

    public boolean supportsSpinupDelay() {
        return false;
    }

}
