package com.pelravex.service.host;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * The NVRAM of an adapter on a host. The image is read into, or written from, the buffer between
 * its position and limit.
 */
public interface HbaNvramChannel {

    /** The NVRAM layout of an adapter family. */
    enum Type {
        SCSI,
        U320,
        FC,
        SAS,
        CNA
    }

    /** What the host reports about the image. */
    enum Flags {
        MODIFIED,
        NEEDS_REBOOT,
        DEFAULT
    }

    boolean isAccessible();

    EnumSet<Flags> readNvram(ByteBuffer nvram) throws Exception;

    EnumSet<Flags> defaultNvram(ByteBuffer nvram) throws Exception;

    EnumSet<Flags> writeNvram(ByteBuffer nvram) throws Exception;
}
