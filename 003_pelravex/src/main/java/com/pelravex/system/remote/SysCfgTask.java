package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * A request to the agent's system configuration (driver parameters). The answer's arguments, if
 * it has any, are the task's result.
 */
final class SysCfgTask extends DefaultTask<CfgdSysCfgArgs> {

    private SysCfgTask(int opCode, CfgdSysCfgArgs args) {
        super(opCode, args);
    }

    static SysCfgTask getSysCfg(String xml) {
        return new SysCfgTask(CfgdHeader.CFGD_OPCODE_SYSCFG_GET, CfgdSysCfgArgs.newInstance(0, xml));
    }

    static SysCfgTask getSysCfgDefaults() {
        return new SysCfgTask(CfgdHeader.CFGD_OPCODE_SYSCFG_GET_DFLT, CfgdSysCfgArgs.newInstance(0, null));
    }

    /** Writes settings; generation 0 applies them whatever the agent's generation is. */
    static SysCfgTask setSysCfg(int generation, String xml) {
        return new SysCfgTask(CfgdHeader.CFGD_OPCODE_SYSCFG_SET, CfgdSysCfgArgs.newInstance(generation, xml));
    }

    /** The answer's arguments, or null when the answer had none. */
    CfgdSysCfgArgs getResult() {
        return getResponse();
    }

    @Override
    CfgdSysCfgArgs answer(ByteBuffer payload) {
        if (payload.remaining() < CfgdSysCfgArgs.DATA_OFFSET) {
            return null;
        }
        return new CfgdSysCfgArgs(HostInfoTask.copy(payload));
    }
}
