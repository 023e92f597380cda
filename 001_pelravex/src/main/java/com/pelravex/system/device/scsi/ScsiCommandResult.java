package com.pelravex.system.device.scsi;

import java.nio.ByteBuffer;

/**
 * Represents the result of sending a SCSI command to a
 * {@link ScsiDevice} via {@link ScsiDevice#sendCommand(byte[], byte[], Boolean, int)}
 * or {@link ScsiDevice#sendCommand(ByteBuffer, ByteBuffer, Boolean, int)}.
 *
 * @see ScsiDevice#sendCommand(byte[], byte[], Boolean, int)
 * @see ScsiDevice#sendCommand(ByteBuffer, ByteBuffer, Boolean, int)
 */
public class ScsiCommandResult {
    /**
     * Service response codes. The Linux path only ever yields TASK_COMPLETE or
     * SERVICE_DELIVERY_OR_TARGET_FAILURE.
     */
    public static final int SERVICE_DELIVERY_OR_TARGET_FAILURE = 1;
    public static final int TASK_COMPLETE = 2;
    public static final int LINK_COMMAND_COMPLETE = 3;
    public static final int FUNCTION_COMPLETE = 4;
    public static final int FUNCTION_REJECTED = 5;

    /**
     * Status byte values to compare against getStatus().
     */
    public static final byte STATUS_GOOD = 0x00;
    public static final byte STATUS_CHECK_CONDITION = 0x02;
    public static final byte STATUS_CONDITION_MET = 0x04;
    public static final byte STATUS_BUSY = 0x08;
    public static final byte STATUS_INTERMEDIATE = 0x10;
    public static final byte STATUS_INTERMEDIATE_CONDITION_MET = 0x14;
    public static final byte STATUS_RESERVATION_CONFLICT = 0x18;
    public static final byte STATUS_COMMAND_TERMINATED = 0x22;
    public static final byte STATUS_TASK_SET_FULL = 0x28;
    public static final byte STATUS_ACA_ACTIVE = 0x30;

    private final int response;
    private final byte status;
    /**
     * Bytes actually moved by the command, which may be fewer than the buffer held.
     */
    private final long transferred;
    private final SenseData sense;


    /**
     * Wraps a sense array; a null array stays null.
     */
    private ScsiCommandResult(int response, byte status, long transferred, byte[] sense) {
        this(response, status, transferred, sense != null ? ByteBuffer.wrap(sense) : null);
    }


    public ScsiCommandResult(int response, byte status, long transferred, ByteBuffer sense) {
        this.response = response;
        this.status = status;
        this.transferred = transferred;
        // Sense data is kept only when at least 16 bytes remain. Shorter or null input leaves
        // getSenseData() returning null.
        this.sense = (sense != null && sense.remaining() >= 0x10) ? new SenseData(sense) : null;
    }


    /**
     * Retrieves the service response of the command, such as
     * {@link #TASK_COMPLETE} or {@link #SERVICE_DELIVERY_OR_TARGET_FAILURE}.
     *
     * @return the service response code of the command
     */
    public int getServiceResponse() {
        return response;
    }


    /**
     * Retrieves the status code returned from the command.
     *
     * @return the status code of the completed command
     */
    public byte getStatus() {
        return status;
    }


    /**
     * The number of bytes transfered in or out of the allocated {@link ByteBuffer}
     * as a result of sending the command.
     *
     * @return the number of bytes consumed by the target
     */
    public long getTransferCount() {
        return transferred;
    }


    /**
     * If applicable, the {@link SenseData} information returned
     * from the device.
     *
     * @return the sense data returned by the device or null if no
     * sense data was returned
     */
    public SenseData getSenseData() {
        return sense;
    }


    /**
     * Status and transfer count are printed in hex, and sense data only when present.
     */
    public String toString() {
        return "" +
                "Response: " + response +
                ", STATUS: 0x" + Integer.toHexString((int)status) +
                ", transferred: 0x" + Long.toHexString(transferred) +
                (sense != null ? ", SENSE DATA: " + sense : "");
    }
}
