package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * A request to the notification settings the agent's host keeps. The answer's arguments, if it
 * has any, are the task's result.
 */
final class NotifyTask extends DefaultTask<CfgdNotifyArgs> {

    private NotifyTask(CfgdNotifyArgs args) {
        super(CfgdHeader.CFGD_OPCODE_NOTIFY, args);
    }

    static NotifyTask getConfig() {
        return new NotifyTask(CfgdNotifyArgs.newInstance(CfgdNotifyArgs.FUNCTION_GET, null));
    }

    static NotifyTask setConfig(String xml) {
        return new NotifyTask(CfgdNotifyArgs.newInstance(CfgdNotifyArgs.FUNCTION_SET, xml));
    }

    static NotifyTask testConfig(String xml) {
        return new NotifyTask(CfgdNotifyArgs.newInstance(CfgdNotifyArgs.FUNCTION_TEST, xml));
    }

    /** The answer's arguments, or null when the answer had none. */
    CfgdNotifyArgs getResult() {
        return getResponse();
    }

    @Override
    CfgdNotifyArgs answer(ByteBuffer payload) {
        if (payload.remaining() < CfgdNotifyArgs.DATA_OFFSET) {
            return null;
        }
        return new CfgdNotifyArgs(HostInfoTask.copy(payload));
    }
}
