package com.pelravex.hba.nvram;

import java.util.Set;

/**
 * CNA NVRAM. Common settings of Converged Network Adapter NVRAM.
 */
public abstract class CnaNvRam extends NvRam {

    /**
     * Bits of the byte at offset 0x07. SCAN only matters when BOOT_DRVR is also set.
     */
    private static final byte CNANVR1_BOOT_DRVR  = 0x01; // boot driver enabled
    private static final byte CNANVR1_BOOT_SCAN  = 0x02; // boot driver scan only
    private static final byte CNANVR1_FORCE_ORD_Q = 0x04; // force ordered queuing
    private static final byte CNANVR1_DIS_DEVSORT = 0x08; // disable device sorting
    private static final byte CNANVR1_USE_PORT = 0x10; // discover devices by port WWN
    
    private byte options1;
    
    /**
     * Bits of the byte at offset 0x08. NO_VL_DISC is inverted: set means discovery is off.
     */
    private static final byte CNANVR2_NO_VL_DISC = 0x01; // disable FIP VLAN discovery
    private static final byte CNANVR2_PERS_BIND = 0x02; // enable persistent binding
    private static final byte CNANVR2_CMDTHR_LUN = 0x04; // enable command throttling at the LUN level
    
    private byte options2;

    /**
     * Byte at offset 0x09: bits 0-1 hold the coalescing level, bits 2-3 LLI moderation, and bit 7
     * FCoE LLI. Each setter changes only its own field.
     */
    private static final byte CNANVRIC_COAL_DIS = 0x00;
    private static final byte CNANVRIC_COAL_LOW = 0x01;
    private static final byte CNANVRIC_COAL_MED = 0x02;
    private static final byte CNANVRIC_COAL_HI  = 0x03;
    private static final byte CNANVRIC_COAL_MASK = 0x03;
    private static final byte CNANVRIC_LLIM_DIS = 0x00;
    private static final byte CNANVRIC_LLIM_LOW = 0x04;
    private static final byte CNANVRIC_LLIM_MED = 0x08;
    private static final byte CNANVRIC_LLIM_HI  = 0x0C;
    private static final byte CNANVRIC_LLIM_MASK = 0x0C;
    private static final byte CNANVRIC_LLI_FC = (byte) 0x80; // enable FCoE LLI
    
    private byte intCoalescing; // interrupt coalescing & LLI moderation options
    
    private short frameSize; // max frame size setting
    
    /**
     * The version byte at 0x04 must be 0. Any other layout is rejected before fields are cached,
     * so no setter ever edits it.
     */
    protected CnaNvRam(NvRam.SPI in) throws NvRamException {
        super(in, 0x100);
        byte version = nvram.get(0x04);
        if (version != 0) {
            throw new InvalidDataException("The layout of NVRAM is unexpected: " + version);
        }
        readBuffer();
    }
    
    @Override
    protected void processData() {
        // Reloads the cache. Any setter change not yet written by updateBuffer is lost here.
        readBuffer();
    }
    
    @Override
    protected void updateBuffer() {
        // Writes the cached fields back. Whole bytes are written, so bits this class does not
        // manage, such as FORCE_ORD_Q or PERS_BIND, keep the value they had when read.
        nvram.put(0x07, options1);
        nvram.put(0x08, options2);
        nvram.put(0x09, intCoalescing);
        nvram.putShort(0x0E, frameSize);
    }
    
    private void readBuffer() {
        // Caches the option bytes and frame size. Setters edit only these copies until
        // updateBuffer writes them back.
        options1 = nvram.get(0x07);
        options2 = nvram.get(0x08);
        intCoalescing = nvram.get(0x09);
        frameSize = nvram.getShort(0x0E);
    }
    
    /**
     * @return Max frame size setting (in bytes)
     * @throws UnsupportedFieldException Field is not supported on device
     */
    public int getMaxFrameSize() throws UnsupportedFieldException {
        // Every accessor here throws UnsupportedFieldException unless a subclass overrides the
        // matching supports method, which defaults to false.
        if (supportsMaxFrameSize()) {
            return frameSize;
        } else {
            throw new UnsupportedFieldException("Max frame size is not supported");
        }
    }
    
    /**
     * @param size                      Max frame size setting (in bytes)
     * @throws UnsupportedFieldException Field is not supported on device
     * @throws InvalidDataException      Size provided is invalid
     */
    public void setMaxFrameSize(int size) throws UnsupportedFieldException, InvalidDataException {
        if (supportsMaxFrameSize()) {
            // Validation runs first, so a rejected size leaves frameSize unchanged. The accepted
            // value is kept as a 16-bit short.
            verifyMaxFrameSize(size);
            frameSize = (short) size;
        } else {
            throw new UnsupportedFieldException("Frame size is not supported");
        }
    }
    
    /**
     * Retrieve the set of supported max frame size options.
     * 
     * @return List of valid settings
     */
    public abstract Integer[] getMaxFrameSizeOptions();
    
    /**
     * CNA devices may have a setting to configure the max frame size.
     * 
     * @return True if frame size can be changed, false otherwise
     */
    public boolean supportsMaxFrameSize() {
        return false;
    }
    
    /**
     * Verifies the max frame size given is valid for a device.  This will check
     * against a list provided by {@link #getMaxFrameSizeOptions()}.
     * 
     * @param size
     * @throws InvalidDataException Size provided is invalid
     */
    protected void verifyMaxFrameSize(int size) throws InvalidDataException {
        // Exact match only. An empty options array rejects every size, and a null entry throws
        // NullPointerException on unboxing.
        for (int value : getMaxFrameSizeOptions()) {
            if (value == size) return;
        }
        throw new InvalidDataException("Illegal max frame size setting: " + size);
    }
    
    /**
     * @return Boot driver setting.
     * @throws UnsupportedFieldException Field is not supported on device
     */
    public BootDriver getBootDriver() throws UnsupportedFieldException {
        if (supportsBootDriver()) {
            // 0x01 reads ENABLED and 0x03 reads SCAN_ONLY. The scan bit alone (0x02) reads
            // DISABLED.
            if ((options1 & CNANVR1_BOOT_DRVR) == CNANVR1_BOOT_DRVR) {
                if ((options1 & CNANVR1_BOOT_SCAN) == CNANVR1_BOOT_SCAN) {
                    return BootDriver.SCAN_ONLY;
                } else {
                    return BootDriver.ENABLED;
                }
            } else {
                return BootDriver.DISABLED;
            }
        } else {
            throw new UnsupportedFieldException("Boot driver is not supported");
        }
    }
    
    /**
     * @param boot                      BootDriver setting to use
     * @throws UnsupportedFieldException Field is not supported on device
     * @throws InvalidDataException      Setting provided is invalid
     */
    public void setBootDriver(BootDriver boot) throws UnsupportedFieldException, InvalidDataException {
        if (supportsBootDriver()) {
            // As in every setter here, the option set is checked before any bit changes, so a
            // rejected value leaves the cached byte as it was.
            verifyBootDriver(boot);
            // Each branch sets both bits explicitly, so the result does not depend on the previous
            // state.
            if (boot == BootDriver.DISABLED) {
                options1 &= ~CNANVR1_BOOT_DRVR;
                options1 &= ~CNANVR1_BOOT_SCAN;
            } else if (boot == BootDriver.SCAN_ONLY) {
                options1 |=  CNANVR1_BOOT_DRVR;
                options1 |=  CNANVR1_BOOT_SCAN;
            } else if (boot == BootDriver.ENABLED) {
                options1 |=  CNANVR1_BOOT_DRVR;
                options1 &= ~CNANVR1_BOOT_SCAN;
            } else {
                // Reached only by a BootDriver constant with no branch above.
                throw new InvalidDataException("Unrecognized boot driver setting: " + boot);
            }
        } else {
            throw new UnsupportedFieldException("Boot driver is not supported");
        }
    }
    
    /**
     * @return Set of available options
     */
    public abstract Set<BootDriver> getBootDriverOptions();
    
    /**
     * CNA devices may have a boot driver option to set how the driver should
     * behave during boot.
     * 
     * @return True if boot driver can be changed, false otherwise
     */
    public boolean supportsBootDriver() {
        return false;
    }
    
    /**
     * Verifies the boot driver setting.  This will check against the 
     * values returned by {@link #getBootDriverOptions() }.
     * 
     * @param boot
     * @throws InvalidDataException Setting provided is invalid
     */
    protected void verifyBootDriver(BootDriver boot) throws InvalidDataException {
        // Validity is decided only by membership in the subclass's set, even where the bits could
        // encode other values.
        if (!getBootDriverOptions().contains(boot)) {
            throw new InvalidDataException("Illegal boot driver setting: " + boot);
        }
    }
    
    /**
     * 
     * @return Current device discovery setting
     * @throws UnsupportedFieldException Field is not supported on device
     */
    public DeviceDiscovery getDeviceDiscovery() throws UnsupportedFieldException {
        if (supportsDeviceDiscovery()) {
            // Bit 0x10 set means PORT, clear means NODE.
            return ((options1 & CNANVR1_USE_PORT) == CNANVR1_USE_PORT)? 
                    DeviceDiscovery.PORT : DeviceDiscovery.NODE;
        } else {
            throw new UnsupportedFieldException("Device discovery is not supported");
        }
    }
    
    /**
     * @param discovery                 DeviceDiscovery setting to use
     * @throws UnsupportedFieldException Field is not supported on device
     * @throws InvalidDataException      Setting provided it not supported
     */
    public void setDeviceDiscovery(DeviceDiscovery discovery) throws UnsupportedFieldException, InvalidDataException {
        if (supportsDeviceDiscovery()) {
            verifyDeviceDiscovery(discovery);
            if (discovery == DeviceDiscovery.PORT) {
                options1 |= CNANVR1_USE_PORT;
            } else if (discovery == DeviceDiscovery.NODE) {
                options1 &= ~CNANVR1_USE_PORT;
            } else {
                throw new InvalidDataException("Unrecognized device discovery setting: " + discovery);
            }
        } else {
            throw new UnsupportedFieldException("Device discovery is not supported");
        }
    }
    
    /**
     * @return Set of available options
     */
    public abstract Set<DeviceDiscovery> getDeviceDiscoveryOptions();
    
    /**
     * CNA devices may have a Fibre Channel device discovery setting.
     * 
     * @return True if device discovery can be changed, false otherwise
     */
    public boolean supportsDeviceDiscovery() {
        return false;
    }

    /**
     * Verifies the device discovery setting.  This will check against the 
     * values returned by {@link #getDeviceDiscoveryOptions() }.
     * 
     * @param discovery
     * @throws InvalidDataException Setting provided is invalid
     */
    protected void verifyDeviceDiscovery(DeviceDiscovery discovery) throws InvalidDataException {
        if (!getDeviceDiscoveryOptions().contains(discovery)) {
            throw new InvalidDataException("Illegal device discovery setting: " + discovery);
        }
    }
    

    /**
     * @return Current interrupt coalesce setting
     * @throws UnsupportedFieldException Field is not supported on device
     */
    public InterruptCoalesce getInterruptCoalesce() throws UnsupportedFieldException {
        if (supportsInterruptCoalesce()) {
            // The byte sign-extends when bit 7 is set, but masking with 0x03 still gives 0..3, so
            // default is never reached.
            switch (intCoalescing & CNANVRIC_COAL_MASK) {
                case CNANVRIC_COAL_DIS: return InterruptCoalesce.DISABLED;
                case CNANVRIC_COAL_LOW: return InterruptCoalesce.LOW;
                case CNANVRIC_COAL_MED: return InterruptCoalesce.MEDIUM;
                case CNANVRIC_COAL_HI:  return InterruptCoalesce.HIGH;
                default: return InterruptCoalesce.DISABLED;
            }
        } else {
            throw new UnsupportedFieldException("Interrupt coalescing is not supported");
        }
    }
    
    /**
     * @param coalesce                  InterruptCoalesce setting to use
     * @throws UnsupportedFieldException Field is not supported on device
     * @throws InvalidDataException      Setting provided it not supported
     */
    public void setInterruptCoalesce(InterruptCoalesce coalesce) throws UnsupportedFieldException, InvalidDataException {
        if (supportsInterruptCoalesce()) {
            verifyInterruptCoalesce(coalesce);
            // Clears only bits 0-1, keeping LLI moderation and the LLI bit. For example, 0x8D set
            // to HIGH becomes 0x8F.
            byte bits = (byte) (intCoalescing & ~CNANVRIC_COAL_MASK);
            switch (coalesce) {
                case DISABLED: bits |= CNANVRIC_COAL_DIS; break;
                case LOW:      bits |= CNANVRIC_COAL_LOW; break;
                case MEDIUM:   bits |= CNANVRIC_COAL_MED; break;
                case HIGH:     bits |= CNANVRIC_COAL_HI;  break;
                // Reached only by an InterruptCoalesce constant with no case above.
                default: throw new InvalidDataException("Unrecognized interrupt coalesce setting: " + coalesce);
            }
            intCoalescing = bits;
        } else {
            throw new UnsupportedFieldException("Interrupt coalescing is not supported");
        }
    }
    
    /**
     * @return Set of available InterruptCoalesce options
     */
    public abstract Set<InterruptCoalesce> getInterruptCoalesceOptions();
    
    /**
     * @return True if interrupt coalesce can be changed, false otherwise.
     */
    public boolean supportsInterruptCoalesce() {
        return false;
    }
    
    /**
     * Verifies the interrupt coalesce setting. This is will check against the
     * values returned by {@link #getInterruptCoalesceOptions() }.
     * 
     * @param coalesce
     * @throws InvalidDataException Setting provided is invalid
     */
    protected void verifyInterruptCoalesce(InterruptCoalesce coalesce) throws InvalidDataException {
        if (!getInterruptCoalesceOptions().contains(coalesce)) {
            throw new InvalidDataException("Illegal interrupt coalescing setting: " + coalesce);
        }
    }
    

    /**
     * FCoE FIP VLAN discovery setting.
     * 
     * @return Current FIP VLAN discovery setting
     * @throws UnsupportedFieldException Field is not supported on device
     */
    public boolean getVLanDiscovery() throws UnsupportedFieldException {
        if (supportsVLanDiscovery()) {
            // True when the disable flag is clear.
            return ((options2 & CNANVR2_NO_VL_DISC) == 0x00);
        } else {
            throw new UnsupportedFieldException("FIP VLAN discovery is not supported");
        }
    }

    /**
     * FCoE FIP VLAN discovery setting.
     * 
     * @param enabled                   True to enable FIP VLAN discovery
     * @throws UnsupportedFieldException Field is not supported on device
     * @throws InvalidDataException      Setting provided it not supported
     */
    public void setVLanDiscovery(boolean enabled) throws UnsupportedFieldException, InvalidDataException {
        if (supportsVLanDiscovery()) {
            verifyVLanDiscovery(enabled);
            // Enabling clears the flag, since the stored bit means discovery is off.
            if (enabled) {
                options2 &= ~CNANVR2_NO_VL_DISC;
            } else {
                options2 |=  CNANVR2_NO_VL_DISC;
            }
        } else {
            throw new UnsupportedFieldException("FIP VLAN discovery is not supported");
        }
    }
    
    /**
     * @return Array with index 0 meaning disabled and index 1 enabled.
     */
    public abstract boolean[] getVLanDiscoveryOptions();
    
    /**
     * @return True if FIP VLAN discovery can be changed, false otherwise.
     */
    public boolean supportsVLanDiscovery() {
        return false;
    }
    
    /**
     * Verifies the VLAN discovery setting.
     * 
     * @param enabled
     * @throws InvalidDataException Setting provided is invalid
     */
    protected void verifyVLanDiscovery(boolean enabled) throws InvalidDataException { }
    
    
    /**
     * Function only supported in FCoE.
     * 
     * @return Current low latency interrupt setting (true if enabled).
     * @throws UnsupportedFieldException Field is not supported on device
     */
    public boolean getLowLatencyInterrupts() throws UnsupportedFieldException {
        if (supportsLowLatencyInterrupts()) {
            // Both sides are sign-extended ints. With bit 7 set, the byte 0x80 becomes -128, and
            // -128 & ~0x7F is -128, matching the constant. With bit 7 clear the result is 0.
            return ((intCoalescing & ~0x7F) == CNANVRIC_LLI_FC);
        } else {
            throw new UnsupportedFieldException("FCoE LLI is not supported");
        }
    }

    /**
     * Function only supported in FCoE.
     * 
     * @param enabled                   True to enable LLI.
     * @throws UnsupportedFieldException Field is not supported on device
     * @throws InvalidDataException      Setting provided it not supported
     */
    public void setLowLatencyInterrupts(boolean enabled) throws UnsupportedFieldException, InvalidDataException {
        if (supportsLowLatencyInterrupts()) {
            verifyLowLatencyInterrupts(enabled);
            if (enabled) {
                intCoalescing |= CNANVRIC_LLI_FC;
            } else {
                // ~(byte) 0x80 is 0x7F, so only bit 7 is cleared.
                intCoalescing &= ~CNANVRIC_LLI_FC;
            }
        } else {
            throw new UnsupportedFieldException("FCoE LLI is not supported");
        }
    }
    
    /**
     * @return Array with index 0 meaning disabled and index 1 enabled.
     */
    public abstract boolean[] getLowLatencyInterruptsOptions();
    
    /**
     * Function only supported in FCoE.
     * 
     * @return True if the LLI setting can be changed, false otherwise.
     */
    public boolean supportsLowLatencyInterrupts() {
        return false;
    }
    
    /**
     * Verifies the FCoE LLI setting. 
     * 
     * @param enabled Whether to enable or disable FCoE LLI.
     * @throws InvalidDataException Setting provided is invalid
     */
    protected void verifyLowLatencyInterrupts(boolean enabled) throws InvalidDataException { }
    
    /**
     * @return Current low latency interrupt moderation setting
     * @throws UnsupportedFieldException Field is not supported on device
     */
    public LliModeration getLliModeration() throws UnsupportedFieldException {
        if (supportsLliModeration()) {
            // Bits 2-3 only. The four cases cover every masked value, so default is never reached.
            switch (intCoalescing & CNANVRIC_LLIM_MASK) {
                case CNANVRIC_LLIM_DIS: return LliModeration.DISABLED;
                case CNANVRIC_LLIM_LOW: return LliModeration.LOW;
                case CNANVRIC_LLIM_MED: return LliModeration.MEDIUM;
                case CNANVRIC_LLIM_HI:  return LliModeration.HIGH;
                default: return LliModeration.DISABLED;
            }
        } else {
            throw new UnsupportedFieldException("Low latency interrupt moderation is not supported");
        }
    }
    
    /**
     * @param lliMod                    LliModeration setting to use
     * @throws UnsupportedFieldException Field is not supported on device
     * @throws InvalidDataException      Setting provided it not supported
     */
    public void setLliModeration(LliModeration lliMod) throws UnsupportedFieldException, InvalidDataException {
        if (supportsLliModeration()) {
            verifyLliModeration(lliMod);
            // Clears only bits 2-3, keeping coalescing and the LLI bit. For example, 0x83 set to
            // MEDIUM becomes 0x8B.
            byte bits = (byte) (intCoalescing & ~CNANVRIC_LLIM_MASK);
            switch (lliMod) {
                case DISABLED: bits |= CNANVRIC_LLIM_DIS; break;
                case LOW:      bits |= CNANVRIC_LLIM_LOW; break;
                case MEDIUM:   bits |= CNANVRIC_LLIM_MED; break;
                case HIGH:     bits |= CNANVRIC_LLIM_HI;  break;
                default: throw new InvalidDataException("Low latency interrupt moderation is not supported: " + lliMod);
            }
            intCoalescing = bits;
        } else {
            throw new UnsupportedFieldException("Low latency interrupt moderation is not supported");
        }
    }
    
    /**
     * @return Set of valid options
     */
    public abstract Set<LliModeration> getLliModerationOptions();
    
    /**
     * @return True if low latency interrupt moderation can be changed, false otherwise.
     */
    public boolean supportsLliModeration() {
        return false;
    }
    
    /**
     * Verifies the LLI moderation in use. This is will check against the 
     * values returned by {@link #getLliModerationOptions() }.
     * 
     * @param lliMod
     * @throws InvalidDataException Setting provided is invalid
     */
    protected void verifyLliModeration(LliModeration lliMod) throws InvalidDataException {
        if (!getLliModerationOptions().contains(lliMod)) {
            throw new InvalidDataException("Illegal low latency interrupt moderation setting: " + lliMod);
        }
    }
    
}
