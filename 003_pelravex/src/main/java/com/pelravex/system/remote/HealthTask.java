/*
 * Builds the agent requests on a device health profile, one static factory per opcode. Open, close
 * and probe keep DefaultTask's answer, which copies the reply into the command only as far as the
 * command reaches; read replaces it.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * A request on a device health profile: open, probe, read records or close.
 *
 * @param <C> the command structure
 */
class HealthTask<C extends Struct<C>> extends DefaultTask<C> {

    /**
     * Private, so tasks come only from the factories; the anonymous subclass in read can still
     * call it because it is declared inside this class.
     */
    private HealthTask(int opCode, C command) {
        super(opCode, command);
    }

    static HealthTask<CfgdHealthOpenCmd> open(String serial) {
        return new HealthTask<CfgdHealthOpenCmd>(CfgdHeader.CFGD_OPCODE_HEALTH_OPEN,
                                                 CfgdHealthOpenCmd.newInstance(serial));
    }

    static HealthTask<CfgdHealthCloseCmd> close(int profileId) {
        return new HealthTask<CfgdHealthCloseCmd>(CfgdHeader.CFGD_OPCODE_HEALTH_CLOSE,
                                                  CfgdHealthCloseCmd.newInstance(profileId));
    }

    static HealthTask<CfgdHealthProbeCmd> probe(int profileId) {
        return new HealthTask<CfgdHealthProbeCmd>(CfgdHeader.CFGD_OPCODE_HEALTH_PROBE,
                                                  CfgdHealthProbeCmd.newInstance(profileId));
    }

    /** Reads count records from seqNum on; the answer holds the records. */
    static HealthTask<CfgdHealthReadCmd> read(int profileId, int seqNum, int count) {
        return new HealthTask<CfgdHealthReadCmd>(CfgdHeader.CFGD_OPCODE_HEALTH_READ,
                                                 CfgdHealthReadCmd.newInstance(profileId, seqNum, count)) {
            @Override
            CfgdHealthReadCmd answer(ByteBuffer payload) {
                // Wraps a copy of the whole payload, so records past the request's size are kept
                // and outlive the receive buffer.
                return new CfgdHealthReadCmd(HostInfoTask.copy(payload));
            }
        };
    }
}
