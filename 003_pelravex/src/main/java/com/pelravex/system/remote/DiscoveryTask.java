package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * A step of device discovery: open (the answer tells the object count), next (the answer carries
 * the next object) or close.
 */
final class DiscoveryTask extends DefaultTask<CfgdDiscoveryCmd> {

    private DiscoveryTask(short op) {
        super(CfgdHeader.CFGD_OPCODE_DISCOVERY, CfgdDiscoveryCmd.newInstance(op));
    }

    static DiscoveryTask open() {
        return new DiscoveryTask(CfgdDiscoveryCmd.OP_OPEN);
    }

    static DiscoveryTask next() {
        return new DiscoveryTask(CfgdDiscoveryCmd.OP_NEXT);
    }

    static DiscoveryTask close() {
        return new DiscoveryTask(CfgdDiscoveryCmd.OP_CLOSE);
    }

    /** The object that a next step returned, or null. */
    CfgdSysObj getPayload() {
        CfgdDiscoveryCmd response = getResponse();
        return response != null ? response.getSysObj() : null;
    }

    @Override
    CfgdDiscoveryCmd answer(ByteBuffer payload) {
        return new CfgdDiscoveryCmd(HostInfoTask.copy(payload));
    }
}
