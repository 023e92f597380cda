package com.pelravex.hba.nvram;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.system.device.WWN;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * SAS NVRAM. Common settings of the ExpressSAS RAID and HBA NVRAM.
 * <p>
 * Where each setting sits in the image is given by {@link #getOffset(FieldNvRam.Field, int)}, which
 * by default places it as below (offsets in hex, the rest of the image is reserved and kept as read). A
 * subclass may override it; a setting without an offset (-1) is neither decoded nor written, and its
 * accessors throw {@link UnsupportedFieldException} ({@link #getSasAddress()} throws
 * {@link NvRamNotSupportedException}).
 * <pre>
 * offset  size  field
 * 0x00    8     SAS address, most significant byte first
 * 0x08    1     Boot driver
 * 0x09    1     Interrupt coalescing
 * 0x0A    1     Command throttle
 * 0x0B    1     Command throttle per LUN
 * 0x0C    1     Heartbeat
 * 0x0D    1     NCQ
 * 0x0E    1     Device wait time
 * 0x0F    1     Device wait count
 * 0x10    1     Spinup delay
 * 0x11    1     Port configuration
 * 0x12    1     Virtual SES mode
 * 0x20    16    Phy speed, one byte per phy (phy 0 first)
 * 0x30    16    Phy muxing, one byte per phy (phy 0 first)
 * </pre>
 * The phy tables hold {@value #PHYS} phys; a phy past them has no offset. A choice is stored as the
 * position of its constant in the enum declaration, except the virtual SES mode, whose byte the
 * subclass translates, and a flag is a byte that is nonzero when set.
 */
public abstract class SasNvRam extends FieldNvRam {

    /**
     * Number of phys the default phy tables hold.
     */
    private static final int PHYS = 16;

    /**
     * Boot driver setting. This is not the top-level {@link com.pelravex.hba.nvram.BootDriver} of the
     * CNA NVRAM.
     */
    public enum BootDriver {
        DISABLED("Disabled"),
        ENABLED("Enabled"),
        SCAN_ONLY("Scan Only");

        private final String tostring;

        private BootDriver(String tostring) {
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
     * Split of the phys between internal and external connectors.
     */
    public enum Ports {
        _4_INTERN_4_EXTERN("4 Internal, 4 External"),
        _8_INTERNAL("8 Internal");

        private final String tostring;

        private Ports(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Phy muxing of a phy.
     */
    public enum PhyMuxing {
        DISABLED("Disabled"),
        _3_0GB("3.0 Gb/s");

        private final String tostring;

        private PhyMuxing(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Link speed of a phy.
     */
    public enum PhySpeed {
        AUTO("Auto"),
        _1_5GB("1.5 Gb/s"),
        _3_0GB("3.0 Gb/s"),
        _6_0GB("6.0 Gb/s"),
        // Last, so the codes of the speeds before it are unchanged.
        _12_GB("12 Gb/s");

        private final String tostring;

        private PhySpeed(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Control of the enclosure LEDs. Its NVRAM byte is given by the subclass through
     * {@link SasNvRam#getVirtualSesMode(VirtualSesMode)} and {@link SasNvRam#getVirtualSesMode(byte)}.
     */
    public enum VirtualSesMode {
        I2C("I2C"),
        SGPIO("SGPIO"),
        DISABLED("Disabled");

        private final String tostring;

        private VirtualSesMode(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * A setting of the image, with its default offset and the number of bytes it takes. Subclasses
     * may place it elsewhere with {@link SasNvRam#getOffset(FieldNvRam.Field, int)}.
     */
    protected static final class Field extends FieldNvRam.Field {
        private static final List<FieldNvRam.Field> ALL = new ArrayList<FieldNvRam.Field>();

        /** The 8-byte SAS address is read in place and never written. */
        public static final Field SAS_ADDRESS = new Field("SAS address", 0x00, 8, false);
        public static final Field BOOT_DRIVER = new Field("Boot driver", 0x08, 1, false);
        public static final Field INTERRUPT_COALESCE = new Field("Interrupt coalescing", 0x09, 1, false);
        public static final Field COMMAND_THROTTLE = new Field("Command throttle", 0x0A, 1, false);
        public static final Field COMMAND_THROTTLE_PER_LUN = new Field("Command throttle per LUN", 0x0B, 1, false);
        public static final Field HEARTBEAT = new Field("Heartbeat", 0x0C, 1, false);
        public static final Field NCQ = new Field("NCQ", 0x0D, 1, false);
        public static final Field DEV_WAIT_TIME = new Field("Device wait time", 0x0E, 1, false);
        public static final Field DEV_WAIT_COUNT = new Field("Device wait count", 0x0F, 1, false);
        public static final Field SPINUP_DELAY = new Field("Spinup delay", 0x10, 1, false);
        public static final Field PORT_CONFIGURATION = new Field("Port configuration", 0x11, 1, false);
        public static final Field VIRTUAL_SES_MODE = new Field("Virtual SES mode", 0x12, 1, false);
        /** Per phy: the index given to getOffset is the phy number. */
        public static final Field PHY_SPEED = new Field("Phy speed", 0x20, 1, true);
        /** Per phy: the index given to getOffset is the phy number. */
        public static final Field PHY_MUXING = new Field("Phy muxing", 0x30, 1, true);

        private Field(String desc, int offset, int size, boolean perPhy) {
            super(ALL, desc, offset, size, perPhy ? PHYS : 1);
        }
    }

    /**
     * Reads the NVRAM and decodes the settings. {@link #getOffset(FieldNvRam.Field, int)} and
     * {@link #getPhyCount()} are called from here, before the subclass's own fields are set.
     *
     * @param length Length of the image in bytes (256 for the ExpressSAS adapters)
     */
    protected SasNvRam(NvRam.SPI spi, int length) throws NvRamException {
        super(spi, length);
    }

    /**
     * Reads the NVRAM of the driver's adapter through the driver's NVRAM SPI.
     */
    protected SasNvRam(AttoHBADriver driver, int length) throws NvRamException {
        this(driver.getNvRamSPI(), length);
    }

    @Override
    List<FieldNvRam.Field> getFields() {
        return Field.ALL;
    }

    @Override
    int getIndexCount() {
        return getPhyCount();
    }

    /**
     * The SAS address, printed as "xx:xx:xx:xx:xx:xx:xx:xx". It is read from the working copy of the
     * image.
     *
     * @return The SAS address of the adapter
     * @throws NvRamException The address is not held in the image
     */
    public WWN getSasAddress() throws NvRamException {
        return getName(true, Field.SAS_ADDRESS);
    }

    /**
     * @return Number of phys; per-phy settings are kept for phys 0 to this count - 1
     */
    public int getPhyCount() {
        // Eight phys, as both port configurations (4 internal + 4 external, 8 internal) have.
        return 8;
    }


    public BootDriver getBootDriver() throws UnsupportedFieldException {
        return getChoice(supportsBootDriver(), Field.BOOT_DRIVER, 0, BootDriver.values());
    }

    public void setBootDriver(BootDriver boot) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsBootDriver(), Field.BOOT_DRIVER, 0, boot, getBootDriverOptions());
    }

    public BootDriver[] getBootDriverOptions() {
        return BootDriver.values();
    }

    public boolean supportsBootDriver() {
        return false;
    }


    /**
     * Interrupt coalescing has no supports method; it is available wherever the image holds it.
     */
    public InterruptCoalesce getInterruptCoalesce() throws UnsupportedFieldException {
        return getChoice(true, Field.INTERRUPT_COALESCE, 0, InterruptCoalesce.values());
    }

    public void setInterruptCoalesce(InterruptCoalesce coalesce) throws UnsupportedFieldException, InvalidDataException {
        setChoice(true, Field.INTERRUPT_COALESCE, 0, coalesce, getInterruptCoalesceOptions());
    }

    public InterruptCoalesce[] getInterruptCoalesceOptions() {
        return InterruptCoalesce.values();
    }


    /**
     * The command throttle has no supports method; it is available wherever the image holds it.
     */
    public int getCommandThrottle() throws UnsupportedFieldException {
        return getNumber(true, Field.COMMAND_THROTTLE, 0);
    }

    public void setCommandThrottle(int throttle) throws UnsupportedFieldException, InvalidDataException {
        setNumber(true, Field.COMMAND_THROTTLE, 0, throttle, getCommandThrottleMin(), getCommandThrottleMax());
    }

    public int getCommandThrottleMin() {
        return 0x00;
    }

    public int getCommandThrottleMax() {
        return 0xff;
    }


    public boolean getCommandThrottlePerLunEnabled() throws UnsupportedFieldException {
        return getFlag(supportsCommandThrottlePerLunEnabled(), Field.COMMAND_THROTTLE_PER_LUN, 0);
    }

    public void setCommandThrottlePerLunEnabled(boolean enabled) throws UnsupportedFieldException {
        setFlag(supportsCommandThrottlePerLunEnabled(), Field.COMMAND_THROTTLE_PER_LUN, 0, enabled);
    }

    public boolean supportsCommandThrottlePerLunEnabled() {
        return false;
    }


    public boolean getHeartbeatEnabled() throws UnsupportedFieldException {
        return getFlag(supportsHeartbeatEnabled(), Field.HEARTBEAT, 0);
    }

    public void setHeartbeatEnabled(boolean enabled) throws UnsupportedFieldException {
        setFlag(supportsHeartbeatEnabled(), Field.HEARTBEAT, 0, enabled);
    }

    public boolean supportsHeartbeatEnabled() {
        return false;
    }


    public boolean getNcqEnabled() throws UnsupportedFieldException {
        return getFlag(supportsNcqEnabled(), Field.NCQ, 0);
    }

    public void setNcqEnabled(boolean enabled) throws UnsupportedFieldException {
        setFlag(supportsNcqEnabled(), Field.NCQ, 0, enabled);
    }

    public boolean supportsNcqEnabled() {
        return false;
    }


    /**
     * Any byte value, 0 to 255, is accepted.
     */
    public int getDevWaitTime() throws UnsupportedFieldException {
        return getNumber(supportsDevWaitTime(), Field.DEV_WAIT_TIME, 0);
    }

    public void setDevWaitTime(int time) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsDevWaitTime(), Field.DEV_WAIT_TIME, 0, time, 0x00, 0xff);
    }

    public boolean supportsDevWaitTime() {
        return false;
    }


    /**
     * Any byte value, 0 to 255, is accepted.
     */
    public int getDevWaitCount() throws UnsupportedFieldException {
        return getNumber(supportsDevWaitCount(), Field.DEV_WAIT_COUNT, 0);
    }

    public void setDevWaitCount(int count) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsDevWaitCount(), Field.DEV_WAIT_COUNT, 0, count, 0x00, 0xff);
    }

    public boolean supportsDevWaitCount() {
        return false;
    }


    /**
     * Any byte value, 0 to 255, is accepted.
     */
    public int getSpinupDelay() throws UnsupportedFieldException {
        return getNumber(supportsSpinupDelay(), Field.SPINUP_DELAY, 0);
    }

    public void setSpinupDelay(int delay) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsSpinupDelay(), Field.SPINUP_DELAY, 0, delay, 0x00, 0xff);
    }

    public boolean supportsSpinupDelay() {
        return false;
    }


    public Ports getPortConfiguration() throws UnsupportedFieldException {
        return getChoice(supportsPortConfiguration(), Field.PORT_CONFIGURATION, 0, Ports.values());
    }

    public void setPortConfiguration(Ports ports) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsPortConfiguration(), Field.PORT_CONFIGURATION, 0, ports, getPortConfigurationOptions());
    }

    public Ports[] getPortConfigurationOptions() {
        return Ports.values();
    }

    public boolean supportsPortConfiguration() {
        return false;
    }


    public VirtualSesMode getVirtualSesMode() throws UnsupportedFieldException {
        return getVirtualSesMode((byte) getNumber(supportsVirtualSesMode(), Field.VIRTUAL_SES_MODE, 0));
    }

    public void setVirtualSesMode(VirtualSesMode mode) throws UnsupportedFieldException, InvalidDataException {
        int[] v = check(supportsVirtualSesMode(), Field.VIRTUAL_SES_MODE, 0);
        Set<VirtualSesMode> options = getVirtualSesModeOptions();
        if (mode == null || options == null || !options.contains(mode)) {
            throw new InvalidDataException("Illegal " + Field.VIRTUAL_SES_MODE + " setting: " + mode);
        }
        v[0] = getVirtualSesMode(mode) & 0xFF;
    }

    public Set<VirtualSesMode> getVirtualSesModeOptions() {
        return EnumSet.allOf(VirtualSesMode.class);
    }

    public boolean supportsVirtualSesMode() {
        return false;
    }

    /**
     * Translates a mode to the byte stored in the NVRAM.
     *
     * @throws InvalidDataException The mode has no NVRAM value on this adapter
     */
    protected abstract byte getVirtualSesMode(VirtualSesMode mode) throws InvalidDataException;

    /**
     * Translates the byte stored in the NVRAM to a mode.
     */
    protected abstract VirtualSesMode getVirtualSesMode(byte mode);


    public PhySpeed getPhySpeed(int phy) throws UnsupportedFieldException {
        return getChoice(supportsPhySpeed(phy), Field.PHY_SPEED, phy, PhySpeed.values());
    }

    public void setPhySpeed(int phy, PhySpeed speed) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsPhySpeed(phy), Field.PHY_SPEED, phy, speed, getPhySpeedOptions(phy));
    }

    public PhySpeed[] getPhySpeedOptions(int phy) {
        return PhySpeed.values();
    }

    /**
     * @return True if the link down timeout can be set; by default it cannot
     */
    public boolean supportsLinkDownTimeout() {
        return false;
    }

    /**
     * @return True if PowerCenter power control can be enabled; by default it cannot
     */
    public boolean supportsPowerCenterProEnabled() {
        return false;
    }

    public boolean supportsPhySpeed(int phy) {
        return false;
    }


    public PhyMuxing getPhyMuxing(int phy) throws UnsupportedFieldException {
        return getChoice(supportsPhyMuxing(phy), Field.PHY_MUXING, phy, PhyMuxing.values());
    }

    public void setPhyMuxing(int phy, PhyMuxing muxing) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsPhyMuxing(phy), Field.PHY_MUXING, phy, muxing, getPhyMuxingOptions(phy));
    }

    public PhyMuxing[] getPhyMuxingOptions(int phy) {
        return PhyMuxing.values();
    }

    public boolean supportsPhyMuxing(int phy) {
        return false;
    }

}
