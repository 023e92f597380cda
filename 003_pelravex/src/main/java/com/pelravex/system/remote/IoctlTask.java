package com.pelravex.system.remote;

import com.pelravex.service.host.HbaNvramChannel;

import java.nio.ByteBuffer;

/**
 * A request that carries a caller's buffer to the agent and back: ioctl pass-through, NVRAM and
 * SCSI pass-through. When the answer arrives, the data part of the command is copied back into
 * the caller's buffer from its position on; the buffer's position does not move.
 *
 * @param <C> the command structure
 */
final class IoctlTask<C extends Struct<C>> extends DefaultTask<C> {

    /** The caller's buffer that receives the answer, or null when nothing comes back. */
    private final ByteBuffer target;
    /** Where the data starts in the command. */
    private final int dataOffset;

    private IoctlTask(int opCode, C command, ByteBuffer target, int dataOffset) {
        super(opCode, command);
        this.target = target;
        this.dataOffset = dataOffset;
    }

    static IoctlTask<CfgdIoctlCmd> hw(int device, ByteBuffer ioctl) {
        return ioctl(CfgdHeader.CFGD_OPCODE_HWIOCTL, device, ioctl);
    }

    static IoctlTask<CfgdIoctlCmd> vda(int device, ByteBuffer ioctl) {
        return ioctl(CfgdHeader.CFGD_OPCODE_VDAIOCTL, device, ioctl);
    }

    static IoctlTask<CfgdIoctlCmd> mp(int device, ByteBuffer ioctl) {
        return ioctl(CfgdHeader.CFGD_OPCODE_MPIOCTL, device, ioctl);
    }

    static IoctlTask<CfgdIoctlCmd> npiv(int device, ByteBuffer ioctl) {
        return ioctl(CfgdHeader.CFGD_OPCODE_NPIV_IOCTL, device, ioctl);
    }

    /**
     * The ioctl goes out from the buffer's position to its capacity, not only to its limit: the
     * driver's answer may be longer than the request (a header with its input only), and it
     * lands in the same buffer.
     */
    private static IoctlTask<CfgdIoctlCmd> ioctl(int opCode, int device, ByteBuffer ioctl) {
        ByteBuffer whole = ioctl.duplicate();
        whole.limit(whole.capacity());
        return new IoctlTask<CfgdIoctlCmd>(opCode, CfgdIoctlCmd.newInstance(device, whole),
                                           whole, CfgdIoctlCmd.DATA_OFFSET);
    }

    /** Reads the adapter's current NVRAM image into the buffer. */
    static IoctlTask<CfgdNvramCmd> readNvram(int device, HbaNvramChannel.Type type, ByteBuffer nvram) {
        return nvram(CfgdNvramCmd.OP_READ, device, nvram, nvram);
    }

    /** Reads the adapter's default NVRAM image into the buffer. */
    static IoctlTask<CfgdNvramCmd> defaultNvram(int device, HbaNvramChannel.Type type, ByteBuffer nvram) {
        return nvram(CfgdNvramCmd.OP_DEFAULT, device, nvram, nvram);
    }

    /** Writes the buffer as the adapter's NVRAM image. */
    static IoctlTask<CfgdNvramCmd> writeNvram(int device, HbaNvramChannel.Type type, ByteBuffer nvram) {
        return nvram(CfgdNvramCmd.OP_WRITE, device, nvram, null);
    }

    private static IoctlTask<CfgdNvramCmd> nvram(short op, int device, ByteBuffer nvram, ByteBuffer target) {
        return new IoctlTask<CfgdNvramCmd>(CfgdHeader.CFGD_OPCODE_NVRAM,
                                           CfgdNvramCmd.newInstance(device, op, nvram),
                                           target, CfgdNvramCmd.DATA_OFFSET);
    }

    /** Sends a SCSI command; data coming in lands in the buffer. */
    static IoctlTask<CfgdScsiPassthruCmd> scsiPassthru(int device, byte[] cdb, ByteBuffer data, DataPhase phase, int timeout) {
        return new IoctlTask<CfgdScsiPassthruCmd>(CfgdHeader.CFGD_OPCODE_SCSI_PASSTHRU,
                                                  CfgdScsiPassthruCmd.newInstance(device, cdb, data, phase, timeout),
                                                  phase == DataPhase.IN ? data : null,
                                                  CfgdScsiPassthruCmd.DATA_OFFSET);
    }

    @Override
    C answer(ByteBuffer payload) {
        C command = super.answer(payload);
        if (target != null) {
            ByteBuffer data = command.slice(dataOffset);
            ByteBuffer dst = target.duplicate();
            if (data.remaining() > dst.remaining()) {
                data.limit(dst.remaining());
            }
            dst.put(data);
        }
        return command;
    }
}
