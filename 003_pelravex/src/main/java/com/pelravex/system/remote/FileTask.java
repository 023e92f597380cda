package com.pelravex.system.remote;

import com.pelravex.service.file.RemoteFile;

import java.nio.ByteBuffer;

/**
 * A file request: open, read, write, close or delete a file on the agent's host. A read copies
 * the data that came back into the caller's segment, without moving its position.
 *
 * @param <C> the command structure
 */
final class FileTask<C extends Struct<C>> extends DefaultTask<C> {

    /** The caller's segment that receives read data, or null. */
    private final ByteBuffer target;

    private FileTask(int opCode, C command, ByteBuffer target) {
        super(opCode, command);
        this.target = target;
    }

    /** Opens a file in a location: mode 1 reads, 2 writes. */
    static FileTask<CfgdFileOpenCmd> open(int location, String name, short mode) {
        return new FileTask<CfgdFileOpenCmd>(CfgdHeader.CFGD_OPCODE_FILEOPEN,
                                             CfgdFileOpenCmd.newInstance(location, name, mode), null);
    }

    /** Opens a file among the temporary files. */
    static FileTask<CfgdFileOpenCmd> open(String name, short mode) {
        return open(RemoteFileImpl.getLocation(RemoteFile.Location.TEMP), name, mode);
    }

    static FileTask<CfgdFileIoCmd> read(short fileId, ByteBuffer segment) {
        return new FileTask<CfgdFileIoCmd>(CfgdHeader.CFGD_OPCODE_FILEIO,
                                           CfgdFileIoCmd.newInstance(fileId, CfgdFileIoCmd.OP_READ, segment),
                                           segment);
    }

    static FileTask<CfgdFileIoCmd> write(short fileId, ByteBuffer segment) {
        return new FileTask<CfgdFileIoCmd>(CfgdHeader.CFGD_OPCODE_FILEIO,
                                           CfgdFileIoCmd.newInstance(fileId, CfgdFileIoCmd.OP_WRITE, segment),
                                           null);
    }

    static FileTask<CfgdFileCloseCmd> close(short fileId) {
        return new FileTask<CfgdFileCloseCmd>(CfgdHeader.CFGD_OPCODE_FILECLOSE,
                                              CfgdFileCloseCmd.newInstance(fileId), null);
    }

    /** Deletes an open file. */
    static FileTask<CfgdFileDeleteCmd> delete(short fileId) {
        return new FileTask<CfgdFileDeleteCmd>(CfgdHeader.CFGD_OPCODE_FILEDELETE,
                                               CfgdFileDeleteCmd.newInstance(fileId), null);
    }

    /** Deletes a file by name. */
    static FileTask<CfgdFileDeleteCmd> delete(int location, String name) {
        return new FileTask<CfgdFileDeleteCmd>(CfgdHeader.CFGD_OPCODE_FILEDELETE,
                                               CfgdFileDeleteCmd.newInstance(location, name), null);
    }

    @Override
    C answer(ByteBuffer payload) {
        C command = super.answer(payload);
        if (target != null) {
            CfgdFileIoCmd io = (CfgdFileIoCmd) command;
            ByteBuffer data = io.getData();
            data.limit(Math.max(0, Math.min(io.getAmount(), Math.min(data.capacity(), target.remaining()))));
            target.duplicate().put(data);
        }
        return command;
    }
}
