package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Asks the agent for its host's name and operating system. The request has no payload; the
 * answer is a {@link CfgdHostInfoCmd} record.
 */
final class HostInfoTask extends DefaultTask<CfgdHostInfoCmd> {

    private HostInfoTask() {
        super(CfgdHeader.CFGD_OPCODE_HOST, new CfgdHostInfoCmd(Struct.allocate(0)));
    }

    static HostInfoTask newInstance() {
        return new HostInfoTask();
    }

    @Override
    CfgdHostInfoCmd answer(ByteBuffer payload) {
        return new CfgdHostInfoCmd(copy(payload));
    }

    /** A little-endian copy of the payload, so the record outlives the receive buffer. */
    static ByteBuffer copy(ByteBuffer payload) {
        ByteBuffer copy = Struct.allocate(payload.remaining());
        copy.put(payload.duplicate());
        copy.flip();
        return copy;
    }
}
