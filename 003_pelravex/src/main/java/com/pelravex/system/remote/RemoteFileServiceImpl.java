/*
 * Implements remote file operations by wrapping each request in a task and running it through a
 * shared ProtocolProvider. The file id, transfer size and file size from the response are used to
 * build a RemoteFileImpl. Fetching the system log, opening and creating a file return handles,
 * while delete only sends a command. An interrupted wait on the provider becomes a
 * ClosedByInterruptException with the interrupt as its cause, except in delete. Transfer streams a
 * local file into a newly created remote file in 128 KiB chunks, and copyToLocal does the reverse.
 */
package com.pelravex.system.remote;

import com.pelravex.service.file.RemoteFile;
import com.pelravex.service.file.RemoteFile.Location;
import com.pelravex.service.file.RemoteFileService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;

class RemoteFileServiceImpl implements RemoteFileService {

    /**
     * Every command goes through this provider, and every returned RemoteFileImpl is handed the
     * same instance.
     */
    private final ProtocolProvider provider;

    RemoteFileServiceImpl(final ProtocolProvider p) {
        provider = p;
    }

    @Override
    public RemoteFile getSystemLog() throws IOException, CfgdException {
        try {
            final DefaultTask<CfgdCreateFileArgs> task = provider.executeInterruptibly(DefaultTask.createOsLog());
            final CfgdCreateFileArgs cmd = task.getResponse();
            // The system log handle is read-only and is placed in TEMP under a fixed name.
            return new RemoteFileImpl(provider, Location.TEMP, "$syslog", true, false, cmd.getTransferSize(), cmd.getFileSize(), cmd.getFileId());
        } catch (final InterruptedException ie) {
            throw (IOException) new ClosedByInterruptException().initCause(ie);
        }
    }

    @Override
    public RemoteFile open(final Location location, String name, final String mode) throws IOException, CfgdException {
        try {
            final boolean read = mode.contains("r");
            final boolean write = mode.contains("w");
            // The mode must be exactly "r" or "w": "rw" fails the length check, and "x" sets
            // neither flag, so read == write.
            if (mode.length() != 1 || read == write) {
                throw new IllegalArgumentException("Illegal file mode: " + mode);
            }
            // 1 = read, 2 = write
            final short mod = read ? (short) 1 : (short) 2;
            FileTask<CfgdFileOpenCmd> task = FileTask.open(RemoteFileImpl.getLocation(location), name, mod);
            // The name is taken from the built command before execution, so the handle carries the
            // filename as the command holds it rather than the raw argument.
            name = task.getCommand().getFilename();
            task = provider.executeInterruptibly(task);
            final CfgdFileOpenCmd cmd = task.getCommand();
            return new RemoteFileImpl(provider, location, name, read, write, cmd.getTransferSize(), cmd.getFileSize(), cmd.getFileId());
        } catch (final InterruptedException ie) {
            throw (IOException) new ClosedByInterruptException().initCause(ie);
        }
    }

    @Override
    public RemoteFile create(String name) throws IOException, CfgdException {
        try {
            FileTask<CfgdFileOpenCmd> task = FileTask.open(name, (short) 2);
            name = task.getCommand().getFilename();
            task = provider.executeInterruptibly(task);
            final CfgdFileOpenCmd cmd = task.getCommand();
            // A created file is write-only and starts at size 0, whatever the response reports.
            return new RemoteFileImpl(provider, Location.TEMP, name, false, true, cmd.getTransferSize(), 0L, cmd.getFileId());
        } catch (final InterruptedException ie) {
            throw (IOException) new ClosedByInterruptException().initCause(ie);
        }
    }

    @Override
    public void delete(final Location location, final String name) throws IOException, CfgdException {
        final FileTask<CfgdFileDeleteCmd> task = FileTask.delete(RemoteFileImpl.getLocation(location), name);
        try {
            provider.executeInterruptibly(task);
        } catch (final InterruptedException ie) {
            // Here the interrupt is not rethrown; the thread's flag is set again so callers can
            // still detect it, though the delete may not have finished.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public RemoteFile transfer(final File local) throws IOException, CfgdException {
        if (!local.isFile()) {
            throw new IOException("Only files can be transferred");
        }
        final ByteBuffer data = ByteBuffer.allocate(128 * 1024);
        RemoteFile dst = null;
        // The source is opened before the try block, so if create fails, the finally block still
        // closes it.
        final FileChannel src = new RandomAccessFile(local, "r").getChannel();
        boolean done = false;
        try {
            dst = create(local.getName());
            long size = src.size();
            while (size > 0) {
                // Reads until the buffer is full or the file ends; the loop body is empty on
                // purpose.
                while (data.hasRemaining() && src.read(data) > -1) {
                }
                data.flip();
                // Counts down the bytes left to send: a 300 KiB file goes out as 128, 128 and 44
                // KiB, and size then reaches 0.
                size -= data.remaining();
                // A write may take only part of the buffer, so it repeats until the buffer is
                // drained.
                while (data.hasRemaining()) {
                    dst.write(data);
                }
                data.clear();
            }
            done = true;
        } finally {
            try {
                src.close();
            } catch (final IOException ioe) {
                // ignore close failure
            }
            // On any failure, the partly written remote file is closed and deleted; errors from
            // this cleanup are dropped so the original exception propagates.
            if (!done && dst != null) {
                try {
                    dst.close();
                    dst.delete();
                } catch (final Exception e) {
                    // ignore close failure
                }
            }
        }
        // On success the handle is returned without being closed.
        return dst;
    }

    static void copyToLocal(final RemoteFile src, final FileChannel dst) throws IOException {
        final ByteBuffer data = ByteBuffer.allocate(128 * 1024);
        int read = 0;
        // Stops once the remote read returns -1, after the last partial buffer has been flushed;
        // dst is left open.
        while (read >= 0) {
            while (data.hasRemaining() && (read = src.read(data)) > -1) {
            }
            data.flip();
            while (data.hasRemaining()) {
                dst.write(data);
            }
            data.clear();
        }
    }

}
