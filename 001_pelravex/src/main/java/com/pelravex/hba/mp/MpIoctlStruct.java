/*
 * Base for views that read and write fixed-layout records at an offset inside a shared ByteBuffer;
 * subclasses add offset to each field position and report their length through getSize. The
 * helpers copy byte ranges out, write arrays in, decode ASCII text and widen unsigned 32- and
 * 64-bit fields into BigInteger. They work on duplicate or read-only views or use absolute get and
 * put, so the shared buffer's position and limit are left alone.
 */
package com.pelravex.hba.mp;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

abstract class MpIoctlStruct {
    static final String ENCODING = "US-ASCII";
    final ByteBuffer buffer;
    final int offset;

    protected MpIoctlStruct(ByteBuffer buffer, int offset) {
        this.buffer = buffer;
        this.offset = offset;
    }

    /**
     * Returns the size of the structure.
     *
     * @return the size of the structure
     */
    public abstract int getSize();

    /**
     * start indexes the backing array directly, so callers pass positions that already include
     * offset.
     */
    protected String getString(int start, int length) {
        try {
            return new String(buffer.array(), start, length, ENCODING).trim();
        } catch (UnsupportedEncodingException uee) {
            // this should never occur
            throw new Error(uee);
        }
    }

    protected byte[] getByteArray(int offset, int len) {
        byte[] id = new byte[len];
        // A read-only view with its own position and limit leaves the shared buffer's cursor
        // alone, and the limit makes put copy exactly len bytes.
        ByteBuffer copy = buffer.asReadOnlyBuffer();
        ByteBuffer.wrap(id).put((ByteBuffer)copy.position(offset).limit(offset + len));
        return id;
    }

    protected void putByteArray(int offset, byte[] data) {
        ByteBuffer copy = buffer.duplicate();
        copy.position(offset);
        copy.put(data);
    }

    protected BigInteger getDword(int offset) {
        // unsigned dword
        byte[] be = new byte[4];
        // The value is rewritten big-endian into a new array, and signum 1 makes BigInteger treat
        // it as unsigned, so 0xFFFFFFFF gives 4294967295.
        ByteBuffer.wrap(be).putInt(buffer.getInt(offset));
        return new BigInteger(1, be);
    }

    protected BigInteger getQword(int offset) {
        // unsigned qword
        byte[] be = new byte[8];
        ByteBuffer.wrap(be).putLong(buffer.getLong(offset));
        return new BigInteger(1, be);
    }
}
