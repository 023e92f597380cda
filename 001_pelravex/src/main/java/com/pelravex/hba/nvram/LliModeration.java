package com.pelravex.hba.nvram;

/**
 * FCoE Low Latency Interrupt (LLI) moderation values.
 */
public enum LliModeration {
    
    /**
     * No LLI moderation in use.
     */
    DISABLED("Disabled"),
    /**
     * Low LLI moderation.
     */
    LOW("Low"),
    /**
     * Medium LLI moderation.
     */
    MEDIUM("Medium"),
    /**
     * High LLI moderation.
     */
    HIGH("High");
    
    private final String tostring;
    
    private LliModeration(String tostring) {
        this.tostring = tostring;
    }
    
    /**
     * Returns the display label. CnaNvRam stores these values in bits 2-3 of the interrupt
     * coalescing byte, as 0x00 to 0x0C.
     */
    @Override
    public String toString() {
        return tostring;
    }
    
}
