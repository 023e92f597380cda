package com.pelravex.hba.nvram;

/**
 * Interrupt coalescing values of CNA NVRAM.
 */
public enum InterruptCoalesce {
    
    /**
     * No interrupt coalescing.
     */
    DISABLED("Disabled"),
    /**
     * Low interrupt coalescing.
     */
    LOW("Low"),
    /**
     * Medium interrupt coalescing.
     */
    MEDIUM("Medium"),
    /**
     * High interrupt coalescing.
     */
    HIGH("High");
    
    private final String tostring;
    
    private InterruptCoalesce(String tostring) {
        this.tostring = tostring;
    }
    
    /**
     * Returns the display label. CnaNvRam stores these values in bits 0-1 of the interrupt
     * coalescing byte, as 0x00 to 0x03.
     */
    @Override
    public String toString() {
        return tostring;
    }
    
}
