package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * A request to the agent's SNMP configuration. The answer's arguments, if it has any, are the
 * task's result.
 */
final class SnmpTask extends DefaultTask<CfgdSnmpArgs> {

    private SnmpTask(int opCode, CfgdSnmpArgs args) {
        super(opCode, args);
    }

    static SnmpTask getSnmpStatus() {
        return new SnmpTask(CfgdHeader.CFGD_OPCODE_SNMP_STATUS, CfgdSnmpArgs.newInstance(0, null));
    }

    static SnmpTask getSnmpConfig() {
        return new SnmpTask(CfgdHeader.CFGD_OPCODE_SNMP_GET, CfgdSnmpArgs.newInstance(0, null));
    }

    static SnmpTask getSnmpDefaultConfig() {
        return new SnmpTask(CfgdHeader.CFGD_OPCODE_SNMP_GET_DFLT, CfgdSnmpArgs.newInstance(0, null));
    }

    /** Sets the configuration; generation 0 applies it whatever the agent's generation is. */
    static SnmpTask setSnmpConfig(int generation, String xml) {
        return new SnmpTask(CfgdHeader.CFGD_OPCODE_SNMP_SET, CfgdSnmpArgs.newInstance(generation, xml));
    }

    static SnmpTask testSnmpConfig(String xml) {
        return new SnmpTask(CfgdHeader.CFGD_OPCODE_SNMP_TEST, CfgdSnmpArgs.newInstance(0, xml));
    }

    /** The answer's arguments, or null when the answer had none. */
    CfgdSnmpArgs getResult() {
        return getResponse();
    }

    @Override
    CfgdSnmpArgs answer(ByteBuffer payload) {
        if (payload.remaining() < CfgdSnmpArgs.DATA_OFFSET) {
            return null;
        }
        return new CfgdSnmpArgs(HostInfoTask.copy(payload));
    }
}
