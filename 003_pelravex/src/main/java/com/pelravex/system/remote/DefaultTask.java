package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * One request to the agent and its answer. The command is the request's payload; unless a task
 * says otherwise, the answer has the command's layout and is copied into the command, so
 * {@link #getCommand()} and {@link #getResponse()} then show the agent's values.
 *
 * @param <C> the command structure
 */
class DefaultTask<C extends Struct<C>> {

    private final int opCode;
    private final C command;
    private volatile C response;

    DefaultTask(int opCode, C command) {
        this.opCode = opCode;
        this.command = command;
    }

    /** Reads the flash version of an adapter. */
    static DefaultTask<CfgdGetFlashVerCmd> getFlashVersion(int device, byte maxFmapi) {
        return new DefaultTask<CfgdGetFlashVerCmd>(CfgdHeader.CFGD_OPCODE_GETFLASHVER,
                                                   CfgdGetFlashVerCmd.newInstance(device, maxFmapi));
    }

    /** Flashes an adapter with an image file that was transferred to the agent before. */
    static DefaultTask<CfgdFlashCmd> updateFlash(int device, String filename) {
        return new DefaultTask<CfgdFlashCmd>(CfgdHeader.CFGD_OPCODE_FLASH,
                                             CfgdFlashCmd.newInstance(device, filename));
    }

    /** Makes the agent write the system log into a temporary file. */
    static DefaultTask<CfgdCreateFileArgs> createOsLog() {
        return new DefaultTask<CfgdCreateFileArgs>(CfgdHeader.CFGD_OPCODE_CREATEOSLOG,
                                                   CfgdCreateFileArgs.newInstance());
    }

    /** Makes the agent pack its custom MIBs into a temporary file. */
    static DefaultTask<CfgdCreateFileArgs> createMibArchive() {
        return new DefaultTask<CfgdCreateFileArgs>(CfgdHeader.CFGD_OPCODE_SNMP_GET_MIBS,
                                                   CfgdCreateFileArgs.newInstance());
    }

    /** Makes the agent collect its diagnostics into a support archive. */
    static DefaultTask<CfgdDiagInfoCmd> runDiagnostics(short flags) {
        return new DefaultTask<CfgdDiagInfoCmd>(CfgdHeader.CFGD_OPCODE_DIAGINFO,
                                                CfgdDiagInfoCmd.newInstance(flags));
    }

    public C getCommand() {
        return command;
    }

    /** The answer, or null while none has arrived. */
    public C getResponse() {
        return response;
    }

    final int getOpCode() {
        return opCode;
    }

    /** The payload to send. */
    ByteBuffer getRequest() {
        return command.getBuffer();
    }

    /** Takes the answer's payload. */
    final void setResponse(ByteBuffer payload) {
        response = answer(payload);
    }

    /**
     * Copies the payload into the command, as far as the command reaches, and returns the
     * command.
     */
    C answer(ByteBuffer payload) {
        ByteBuffer dst = command.getBuffer();
        ByteBuffer src = payload.duplicate();
        if (src.remaining() > dst.remaining()) {
            src.limit(src.position() + dst.remaining());
        }
        dst.put(src);
        return command;
    }
}
