/*
 * Base for login commands, which share a 16-byte fixed header holding an opcode, flags and payload
 * length, followed by a payload that subclasses wrap with their own view. The constructor writes
 * the opcode and length at once, so a subclass only supplies a sized buffer and its operation
 * code.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

abstract class CfgdLoginCmd<S extends Struct<S>> extends Struct<S> {

    public static final short CFGD_LOGIN_OP_INIT = 1;     // Initiate the login process
    public static final short CFGD_LOGIN_OP_AUTH_OS = 2;  // Operating System authentication

    public static final short CFGD_LOGIN_FLG_ASYNC_EVTS = (short)1;     // Asynchronous events are supported

    private static final int OPCODE_OFFSET = 0x00;    // Operation being performed
    private static final int FLAGS_OFFSET = 0x02;     // flags for this operation
    private static final int LENGTH_OFFSET = 0x04;    // length in bytes of the payload
    private static final int PAYLOAD_OFFSET = 0x10;   // Offset of the payload data
    static final int FIXED_AREA_SIZE = PAYLOAD_OFFSET;

    CfgdLoginCmd(ByteBuffer data, short op) {
        // The structure spans all remaining bytes; the stored payload length is that count minus
        // the 16-byte header, so a 64-byte buffer records 48.
        super(data, data.remaining());
        setOpCode(op);
        setDataLength((short)(data.remaining() - FIXED_AREA_SIZE));
    }

    public short getOpCode() {
        return super.getShort(OPCODE_OFFSET);
    }

    private CfgdLoginCmd setOpCode(short opCode) {
        super.putShort(OPCODE_OFFSET, opCode);
        return this;
    }

    public short getFlags() {
        return super.getShort(FLAGS_OFFSET);
    }

    /**
     * Flags such as CFGD_LOGIN_FLG_ASYNC_EVTS are not set by the constructor and must be set by
     * the caller afterwards.
     */
    public CfgdLoginCmd setFlags(short flags) {
        super.putShort(FLAGS_OFFSET, flags);
        return this;
    }

    private CfgdLoginCmd setDataLength(short len) {
        super.putShort(LENGTH_OFFSET, len);
        return this;
    }

    /**
     * The payload begins at 0x10, immediately after the fixed header; subclasses wrap this slice
     * to reach their fields.
     */
    final ByteBuffer getPayload() {
        return super.slice(FIXED_AREA_SIZE);
    }
}
