package com.pelravex.service.host;

import com.pelravex.system.remote.AsyncIoctlChannel;

/**
 * The I/O interfaces of the adapters on a host. Adapters are named by their system object id.
 */
public interface BasicIoctlService {

    /** The adapter's hardware ioctl interface. */
    AsyncIoctlChannel openHwChannel(int device);

    /** The adapter's RAID (VDA) ioctl interface. */
    AsyncIoctlChannel openVdaChannel(int device);

    /** The adapter's multipath ioctl interface. */
    AsyncIoctlChannel openMpChannel(int device);

    /** The adapter's NPIV ioctl interface, or null when the host cannot carry it. */
    AsyncIoctlChannel openNpivChannel(int device);

    HbaFlashChannel newFlashChannel(int device);

    HbaNvramChannel newNvramChannel(int device, HbaNvramChannel.Type type);
}
