package com.pelravex.hba.nvram;

import java.util.ArrayList;
import java.util.List;

/**
 * Parallel SCSI NVRAM. Common settings of the ExpressPCI adapter NVRAM, for the adapter and for each
 * target.
 * <p>
 * Where each setting sits in the image is given by {@link #getOffset(FieldNvRam.Field, int)}, which
 * by default places it as below (offsets in hex, the rest of the image is reserved and kept as read; the layout
 * takes the first 0x90 bytes of the 256-byte image of the adapters). A subclass may override it; a
 * setting without an offset (-1) is neither decoded nor written, and its accessors throw
 * {@link UnsupportedFieldException}.
 * <pre>
 * offset  size  field
 * 0x00    1     BIOS
 * 0x01    1     Controller ID
 * 0x02    1     Minimum SE period
 * 0x03    1     Quick arbitration
 * 0x04    1     Reset delay
 * 0x05    1     Selection timeout
 * 0x06    1     Termination
 * 0x07    1     PCI burst rate
 * 0x08    1     Reset bus on startup
 * 0x09    1     Wide IDs
 * 0x10    16    Disconnect, one byte per target (target 0 first)
 * 0x20    16    LUN range, per target
 * 0x30    16    Sync, per target
 * 0x40    16    Sync offset, per target
 * 0x50    16    Tagged commands, per target
 * 0x60    16    Sync rate (period), per target
 * 0x70    16    Double transition, per target
 * 0x80    16    Wide transfers, per target
 * </pre>
 * The target tables hold {@value #TARGETS} targets; a target past them has no offset. All settings
 * are single bytes. A choice is stored as the position of its constant in the enum
 * declaration, a value picked from an <code>int[]</code> option list as its position in that list,
 * and a flag as a byte that is nonzero when set. The sync rate of a target is stored as the period
 * and double transition bytes that {@link #getSyncRate(int, boolean)} translates.
 */
public abstract class ScsiNvRam extends FieldNvRam {

    /**
     * Number of targets the default per-target tables hold.
     */
    private static final int TARGETS = 16;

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
     * LUNs scanned on a target.
     */
    public enum LunRange {
        DISABLED("Disabled"),
        ZERO("0"),
        ZERO_TO_7("0-7"),
        ZERO_TO_63("0-63");

        private final String tostring;

        private LunRange(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Bus termination.
     */
    public enum Termination {
        AUTO("Auto"),
        HIGH("High"),
        FULL("Full"),
        NONE("None"),
        UPPER_8("Upper 8");

        private final String tostring;

        private Termination(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Fastest rate allowed on a single-ended bus.
     */
    public enum MinSEPeriod {
        _40("40 MB/s"),
        _20("20 MB/s"),
        _10("10 MB/s");

        private final String tostring;

        private MinSEPeriod(String tostring) {
            this.tostring = tostring;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * Synchronous transfer rate of a target. The DT and DT IU rates use double transition clocking.
     * Both <code>_53_2_*</code> (Express2) and <code>_53_3_ST</code> (ExpressPCI) are used by the
     * adapters, so both are kept.
     */
    public enum SyncRate {
        _320_DTIU("320 MB/s DT IU", true),
        _160_DTIU("160 MB/s DT IU", true),
        _160_DT("160 MB/s DT", true),
        _80_DT("80 MB/s DT", true),
        _53_2_DT("53.2 MB/s DT", true),
        _40_DT("40 MB/s DT", true),
        _26_7_DT("26.7 MB/s DT", true),
        _20_DT("20 MB/s DT", true),
        _10_DT("10 MB/s DT", true),
        _80_ST("80 MB/s ST", false),
        _53_2_ST("53.2 MB/s ST", false),
        _53_3_ST("53.3 MB/s ST", false),
        _40_ST("40 MB/s ST", false),
        _26_7_ST("26.7 MB/s ST", false),
        _20_ST("20 MB/s ST", false),
        _16_ST("16 MB/s ST", false),
        _13_3_ST("13.3 MB/s ST", false),
        _10_ST("10 MB/s ST", false),
        _40("40 MB/s", false),
        _20("20 MB/s", false),
        _10("10 MB/s", false);

        private final String tostring;
        private final boolean dt;

        private SyncRate(String tostring, boolean dt) {
            this.tostring = tostring;
            this.dt = dt;
        }

        /**
         * @return True for a double transition rate
         */
        public boolean isDoubleTransition() {
            return dt;
        }

        @Override
        public String toString() {
            return tostring;
        }
    }

    /**
     * A single-byte setting of the image, with its default offset. Subclasses may place it elsewhere
     * with {@link ScsiNvRam#getOffset(FieldNvRam.Field, int)}.
     */
    protected static final class Field extends FieldNvRam.Field {
        private static final List<FieldNvRam.Field> ALL = new ArrayList<FieldNvRam.Field>();

        public static final Field BIOS = new Field("BIOS", 0x00, false);
        public static final Field CONTROLLER_ID = new Field("Controller ID", 0x01, false);
        public static final Field MIN_SE_PERIOD = new Field("Minimum SE period", 0x02, false);
        public static final Field QUICK_ARB = new Field("Quick arbitration", 0x03, false);
        public static final Field RESET_DELAY = new Field("Reset delay", 0x04, false);
        /** Holds the position of the timeout in getSelectionTimeoutOptions(). */
        public static final Field SELECTION_TIMEOUT = new Field("Selection timeout", 0x05, false);
        public static final Field TERMINATION = new Field("Termination", 0x06, false);
        /** Holds the position of the rate in getPciBurstRateOptions(). */
        public static final Field PCI_BURST_RATE = new Field("PCI burst rate", 0x07, false);
        public static final Field RESET_BUS = new Field("Reset bus on startup", 0x08, false);
        public static final Field WIDE_IDS = new Field("Wide IDs", 0x09, false);
        /** Per target: the index given to getOffset is the target ID, as for the fields below. */
        public static final Field DISCONNECT = new Field("Disconnect", 0x10, true);
        public static final Field LUN_RANGE = new Field("LUN range", 0x20, true);
        public static final Field SYNC = new Field("Sync", 0x30, true);
        public static final Field SYNC_OFFSET = new Field("Sync offset", 0x40, true);
        public static final Field TAGGED_CMDS = new Field("Tagged commands", 0x50, true);
        /** The period value passed to getSyncRate(int, boolean). */
        public static final Field SYNC_PERIOD = new Field("Sync rate", 0x60, true);
        /** Double transition flag passed to getSyncRate(int, boolean); optional. */
        public static final Field SYNC_DT = new Field("Double transition", 0x70, true);
        public static final Field WIDE_TRANSFERS = new Field("Wide transfers", 0x80, true);

        private Field(String desc, int offset, boolean perTarget) {
            super(ALL, desc, offset, 1, perTarget ? TARGETS : 1);
        }
    }

    /**
     * Reads the NVRAM and decodes the settings. {@link #getOffset(FieldNvRam.Field, int)} and
     * {@link #getTargetCount()} are called from here, before the subclass's own fields are set.
     *
     * @param length Length of the image in bytes
     */
    protected ScsiNvRam(NvRam.SPI spi, int length) throws NvRamException {
        super(spi, length);
    }

    @Override
    List<FieldNvRam.Field> getFields() {
        return Field.ALL;
    }

    @Override
    int getIndexCount() {
        return getTargetCount();
    }

    /**
     * @return The option at the stored position, or 0 when the position matches no option
     */
    private int getListed(boolean supported, Field field, int[] options) throws UnsupportedFieldException {
        int code = check(supported, field, 0)[0];
        return (options != null && code < options.length) ? options[code] : 0;
    }

    private void setListed(boolean supported, Field field, int value, int[] options)
            throws UnsupportedFieldException, InvalidDataException {
        int[] v = check(supported, field, 0);
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                if (options[i] == value) {
                    v[0] = i;
                    return;
                }
            }
        }
        throw new InvalidDataException("Illegal " + field + " setting: " + value);
    }

    /**
     * @return Number of targets; per-target settings are kept for IDs 0 to this count - 1
     */
    public int getTargetCount() {
        // Sixteen IDs, matching the controller ID range 0 to 15 of the adapters.
        return TARGETS;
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


    public int getControllerID() throws UnsupportedFieldException {
        return getNumber(supportsControllerID(), Field.CONTROLLER_ID, 0);
    }

    public void setControllerID(int id) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsControllerID(), Field.CONTROLLER_ID, 0, id, getControllerIDMin(), getControllerIDMax());
    }

    protected int getControllerIDMin() {
        return 0;
    }

    protected int getControllerIDMax() {
        return getTargetCount() - 1;
    }

    public boolean supportsControllerID() {
        return false;
    }


    public MinSEPeriod getMinSEPeriod() throws UnsupportedFieldException {
        return getChoice(supportsMinSEPeriod(), Field.MIN_SE_PERIOD, 0, MinSEPeriod.values());
    }

    public void setMinSEPeriod(MinSEPeriod period) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsMinSEPeriod(), Field.MIN_SE_PERIOD, 0, period, getMinSEPeriodOptions());
    }

    public MinSEPeriod[] getMinSEPeriodOptions() {
        return MinSEPeriod.values();
    }

    public boolean supportsMinSEPeriod() {
        return false;
    }


    public boolean getQuickArbSupport() throws UnsupportedFieldException {
        return getFlag(supportsQuickArbSupport(), Field.QUICK_ARB, 0);
    }

    public void setQuickArbSupport(boolean enabled) throws UnsupportedFieldException {
        setFlag(supportsQuickArbSupport(), Field.QUICK_ARB, 0, enabled);
    }

    public boolean supportsQuickArbSupport() {
        return false;
    }


    /**
     * Any byte value, 0 to 255, is accepted.
     */
    public int getResetDelay() throws UnsupportedFieldException {
        return getNumber(supportsResetDelay(), Field.RESET_DELAY, 0);
    }

    public void setResetDelay(int delay) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsResetDelay(), Field.RESET_DELAY, 0, delay, 0x00, 0xff);
    }

    public boolean supportsResetDelay() {
        return false;
    }


    /**
     * @return The selection timeout, one of {@link #getSelectionTimeoutOptions()}, or 0 when the
     *         stored position matches none
     */
    public int getSelectionTimeout() throws UnsupportedFieldException {
        return getListed(supportsSelectionTimeout(), Field.SELECTION_TIMEOUT, getSelectionTimeoutOptions());
    }

    public void setSelectionTimeout(int timeout) throws UnsupportedFieldException, InvalidDataException {
        setListed(supportsSelectionTimeout(), Field.SELECTION_TIMEOUT, timeout, getSelectionTimeoutOptions());
    }

    public int[] getSelectionTimeoutOptions() {
        return new int[0];
    }

    public boolean supportsSelectionTimeout() {
        return false;
    }


    public Termination getTermination() throws UnsupportedFieldException {
        return getChoice(supportsTermination(), Field.TERMINATION, 0, Termination.values());
    }

    public void setTermination(Termination termination) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsTermination(), Field.TERMINATION, 0, termination, getTerminationOptions());
    }

    public Termination[] getTerminationOptions() {
        return Termination.values();
    }

    public boolean supportsTermination() {
        return false;
    }


    /**
     * @return The PCI burst rate, one of {@link #getPciBurstRateOptions()}, or 0 when the stored
     *         position matches none
     */
    public int getPciBurstRate() throws UnsupportedFieldException {
        return getListed(supportsPciBurstRate(), Field.PCI_BURST_RATE, getPciBurstRateOptions());
    }

    public void setPciBurstRate(int rate) throws UnsupportedFieldException, InvalidDataException {
        setListed(supportsPciBurstRate(), Field.PCI_BURST_RATE, rate, getPciBurstRateOptions());
    }

    public int[] getPciBurstRateOptions() {
        return new int[0];
    }

    public boolean supportsPciBurstRate() {
        return false;
    }


    public boolean getResetBusOnStartup() throws UnsupportedFieldException {
        return getFlag(supportsResetBusOnStartup(), Field.RESET_BUS, 0);
    }

    public void setResetBusOnStartup(boolean enabled) throws UnsupportedFieldException {
        setFlag(supportsResetBusOnStartup(), Field.RESET_BUS, 0, enabled);
    }

    public boolean supportsResetBusOnStartup() {
        return false;
    }


    public boolean getWideIDs() throws UnsupportedFieldException {
        return getFlag(supportsWideIDs(), Field.WIDE_IDS, 0);
    }

    public void setWideIDs(boolean enabled) throws UnsupportedFieldException {
        setFlag(supportsWideIDs(), Field.WIDE_IDS, 0, enabled);
    }

    public boolean supportsWideIDs() {
        return false;
    }


    public boolean getDisconnect(int target) throws UnsupportedFieldException {
        return getFlag(supportsDisconnect(target), Field.DISCONNECT, target);
    }

    public void setDisconnect(int target, boolean enabled) throws UnsupportedFieldException {
        setFlag(supportsDisconnect(target), Field.DISCONNECT, target, enabled);
    }

    public boolean supportsDisconnect(int target) {
        return false;
    }


    public LunRange getLunRange(int target) throws UnsupportedFieldException {
        return getChoice(supportsLunRange(target), Field.LUN_RANGE, target, LunRange.values());
    }

    public void setLunRange(int target, LunRange range) throws UnsupportedFieldException, InvalidDataException {
        setChoice(supportsLunRange(target), Field.LUN_RANGE, target, range, getLunRangeOptions());
    }

    public LunRange[] getLunRangeOptions() {
        return LunRange.values();
    }

    public boolean supportsLunRange(int target) {
        return false;
    }


    public boolean getSync(int target) throws UnsupportedFieldException {
        return getFlag(supportsSync(target), Field.SYNC, target);
    }

    public void setSync(int target, boolean enabled) throws UnsupportedFieldException {
        setFlag(supportsSync(target), Field.SYNC, target, enabled);
    }

    public boolean supportsSync(int target) {
        return false;
    }


    public int getSyncOffset(int target) throws UnsupportedFieldException {
        return getNumber(supportsSyncOffset(target), Field.SYNC_OFFSET, target);
    }

    public void setSyncOffset(int target, int offset) throws UnsupportedFieldException, InvalidDataException {
        setNumber(supportsSyncOffset(target), Field.SYNC_OFFSET, target, offset,
                getSyncOffsetMin(target), getSyncOffsetMax(target));
    }

    protected int getSyncOffsetMin(int target) {
        return 0x00;
    }

    protected int getSyncOffsetMax(int target) {
        return 0xff;
    }

    public boolean supportsSyncOffset(int target) {
        return false;
    }


    public boolean getTaggedCmds(int target) throws UnsupportedFieldException {
        return getFlag(supportsTaggedCmds(target), Field.TAGGED_CMDS, target);
    }

    public void setTaggedCmds(int target, boolean enabled) throws UnsupportedFieldException {
        setFlag(supportsTaggedCmds(target), Field.TAGGED_CMDS, target, enabled);
    }

    public boolean supportsTaggedCmds(int target) {
        return false;
    }


    /**
     * Translates the stored period and double transition flag with
     * {@link #getSyncRate(int, boolean)}. A period the subclass does not map throws its
     * InternalError.
     */
    public SyncRate getSyncRate(int target) throws UnsupportedFieldException {
        int period = getNumber(supportsSyncRate(target), Field.SYNC_PERIOD, target);
        boolean dt = isHeld(Field.SYNC_DT, target) && values.get(Field.SYNC_DT)[target] != 0;
        return getSyncRate(period, dt);
    }

    /**
     * Stores the period and double transition flag that {@link #getSyncRate(int, boolean)} maps to
     * the rate. The flag the rate asks for is tried first; without a place for the flag in the
     * image only a period read with the flag clear is used.
     */
    public void setSyncRate(int target, SyncRate rate) throws UnsupportedFieldException, InvalidDataException {
        int[] periods = check(supportsSyncRate(target), Field.SYNC_PERIOD, target);
        boolean offered = false;
        SyncRate[] options = getSyncRateOptions();
        for (int i = 0; options != null && i < options.length; i++) {
            offered |= (options[i] == rate);
        }
        if (offered) {
            boolean dtHeld = isHeld(Field.SYNC_DT, target);
            boolean[] order = (rate.isDoubleTransition() && dtHeld)
                    ? new boolean[] { true, false } : new boolean[] { false, true };
            for (boolean dt : order) {
                if (dt && !dtHeld) {
                    continue;
                }
                for (int period = 0x00; period <= 0xff; period++) {
                    SyncRate mapped;
                    try {
                        mapped = getSyncRate(period, dt);
                    } catch (InternalError unmapped) {
                        // Subclasses throw InternalError for a period they do not map.
                        continue;
                    }
                    if (mapped == rate) {
                        periods[target] = period;
                        if (dtHeld) {
                            values.get(Field.SYNC_DT)[target] = dt ? 1 : 0;
                        }
                        return;
                    }
                }
            }
        }
        throw new InvalidDataException("Illegal " + Field.SYNC_PERIOD + " setting: " + rate);
    }

    public SyncRate[] getSyncRateOptions() {
        return new SyncRate[0];
    }

    public boolean supportsSyncRate(int target) {
        return false;
    }

    /**
     * Translates a stored sync period to a rate. No period is mapped here; subclasses that support
     * the sync rate map the values their adapter stores.
     *
     * @param period The stored period value
     * @param dt The stored double transition flag
     * @return The rate
     * @throws InternalError The period is not mapped
     */
    protected SyncRate getSyncRate(int period, boolean dt) {
        throw new InternalError("Unmapped sync rate value: " + period);
    }


    public boolean getWideTransfers(int target) throws UnsupportedFieldException {
        return getFlag(supportsWideTransfers(target), Field.WIDE_TRANSFERS, target);
    }

    public void setWideTransfers(int target, boolean enabled) throws UnsupportedFieldException {
        setFlag(supportsWideTransfers(target), Field.WIDE_TRANSFERS, target, enabled);
    }

    public boolean supportsWideTransfers(int target) {
        return false;
    }

}
