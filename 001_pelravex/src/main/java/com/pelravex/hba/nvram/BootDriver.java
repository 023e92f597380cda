package com.pelravex.hba.nvram;

/**
 * Boot driver enumeration.
 */
public enum BootDriver {
    
    /**
     * Boot driver is disabled.
     */
    DISABLED("Disabled"),
    /**
     * Boot driver is enabled.
     */
    ENABLED("Enabled"),
    /**
     * Boot driver is enabled in scan only mode.
     */
    SCAN_ONLY("Scan Only");
    
    private final String tostring;
    
    private BootDriver(String tostring) {
        this.tostring = tostring;
    }
    
    /**
     * Returns the display label, not the constant name. valueOf expects the name, such as
     * SCAN_ONLY.
     */
    @Override
    public String toString() {
        return tostring;
    }
    
}
