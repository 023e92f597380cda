package com.pelravex.service.host;

import com.pelravex.system.device.scsi.ScsiCommandResult;
import com.pelravex.system.remote.DataPhase;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Sends SCSI commands to devices on a host.
 */
public interface ScsiPassthruService {

    /**
     * Sends the CDB to the device; data goes out of, or comes into, the buffer as the phase says.
     * The timeout is in seconds.
     */
    ScsiCommandResult sendScsiCommand(int dev, byte[] cdb, ByteBuffer data, DataPhase phase, int timeo) throws IOException;
}
