package com.pelravex.hba.nvram;

/**
 * Fibre Channel device discovery enumeration.
 */
public enum DeviceDiscovery {
    
    /**
     * Discover devices by Node WWN.
     */
    NODE("Node WWN"),
    /**
     * Discover devices by Port WWN.
     */
    PORT("Port WWN");
    
    private final String tostring;
    
    private DeviceDiscovery(String tostring) {
        this.tostring = tostring;
    }
    
    /**
     * Returns the display label. valueOf expects the constant name, NODE or PORT.
     */
    @Override
    public String toString() {
        return tostring;
    }
    
}
