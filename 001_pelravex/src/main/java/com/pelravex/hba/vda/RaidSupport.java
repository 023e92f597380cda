package com.pelravex.hba.vda;

/**
 * An adapter with RAID firmware: it knows which RAID functions its firmware versions support.
 */
public interface RaidSupport {
    /**
     * Creates the capabilities of the adapter's RAID firmware, queried through the given VDA
     * provider.
     *
     * @param vda the VDA provider of the adapter's driver
     * @return the capabilities
     */
    Capabilities newCapabilities(VdaProvider vda);
}
