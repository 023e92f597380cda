package com.pelravex.service.file;

import java.io.IOException;
import java.nio.channels.ByteChannel;

/**
 * A file on a host, open for reading or for writing.
 */
public interface RemoteFile extends ByteChannel {

    /** Where a file lives on the host. */
    enum Location {
        /** The host's temporary files. */
        TEMP,
        /** The host's support archives. */
        SUPPORT_ARCHIVE,
        UNKNOWN
    }

    long getSize();

    long getPosition();

    Location getLocation();

    String getName();

    /** Deletes the file on the host; it is closed afterwards. */
    void delete() throws IOException;
}
