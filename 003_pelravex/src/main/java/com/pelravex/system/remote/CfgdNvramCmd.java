package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * NVRAM command: the system object of the adapter at 0x00, the operation at 0x04 (read the
 * current image, read the default image or write), the NVRAM header (see {@link Nvram}) at 0x08
 * and the image from 0x10.
 */
public class CfgdNvramCmd extends Struct<CfgdNvramCmd> {

    static final short OP_READ    = 1;
    static final short OP_DEFAULT = 2;
    static final short OP_WRITE   = 3;

    static final int DATA_OFFSET = 0x10;

    private static final int OBJID_OFFSET = 0x00;
    private static final int OP_OFFSET    = 0x04;
    private static final int NVRAM_OFFSET = 0x08;

    private final Nvram nvram;

    private CfgdNvramCmd(ByteBuffer data) {
        super(data);
        nvram = new Nvram(super.slice(NVRAM_OFFSET));
    }

    /**
     * The image space is sized from the buffer's remaining bytes. A write carries the image; the
     * reads carry zeros.
     */
    static CfgdNvramCmd newInstance(int device, short op, ByteBuffer image) {
        CfgdNvramCmd cmd = new CfgdNvramCmd(Struct.allocate(DATA_OFFSET + image.remaining()));
        cmd.putInt(OBJID_OFFSET, device);
        cmd.putShort(OP_OFFSET, op);
        cmd.nvram.setLength((short) image.remaining());
        if (op == OP_WRITE) {
            cmd.getData().put(image.duplicate());
        }
        return cmd;
    }

    public int getDevice() {
        return super.getInt(OBJID_OFFSET);
    }

    public short getOp() {
        return super.getShort(OP_OFFSET);
    }

    public Nvram getNvram() {
        return nvram;
    }

    /** A view of the image. */
    ByteBuffer getData() {
        return super.slice(DATA_OFFSET);
    }

    /**
     * NVRAM header: the NVRAM type at 0x00 (1 FC, 2 SAS, 3 CNA, 4 U320), the image length at 0x02
     * and the result flags at 0x04 (bit 0 modified, bit 1 reboot needed, bit 2 default image).
     */
    public static final class Nvram extends Struct<Nvram> {

        private static final int SIZE = 8;

        private static final int TYPE_OFFSET   = 0x00;
        private static final int LENGTH_OFFSET = 0x02;
        private static final int FLAGS_OFFSET  = 0x04;

        Nvram(ByteBuffer data) {
            super(data, SIZE);
        }

        public short getType() {
            return super.getShort(TYPE_OFFSET);
        }

        public Nvram setType(short type) {
            super.putShort(TYPE_OFFSET, type);
            return this;
        }

        public short getLength() {
            return super.getShort(LENGTH_OFFSET);
        }

        public Nvram setLength(short length) {
            super.putShort(LENGTH_OFFSET, length);
            return this;
        }

        public short getFlags() {
            return super.getShort(FLAGS_OFFSET);
        }
    }
}
