package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * View over a protocol structure held in a ByteBuffer. Offset 0 is the start of the structure,
 * whatever the position of the buffer it was made from. Multi-byte fields are little-endian
 * unless the buffer handed in says otherwise; strings are 8-bit and NUL-terminated.
 *
 * @param <S> the structure type
 */
public abstract class Struct<S extends Struct<S>> {

    private final ByteBuffer buffer;

    /**
     * The view covers the given number of bytes from the buffer's position, and keeps the
     * buffer's byte order.
     */
    protected Struct(ByteBuffer buffer, int size) {
        ByteBuffer view = buffer.slice();
        view.limit(size);
        this.buffer = view.slice().order(buffer.order());
    }

    /**
     * The view covers the remaining bytes of the buffer.
     */
    protected Struct(ByteBuffer buffer) {
        this(buffer, buffer.remaining());
    }

    /**
     * Allocates a zeroed little-endian buffer of the given size.
     */
    static ByteBuffer allocate(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Get the number of significant bytes in this structure.
     *
     * @return the number of significant bytes in this structure.
     */
    public int getStructSize() {
        return buffer.capacity();
    }

    /**
     * Returns a new view of the whole structure, position 0 and limit at its end. The view's
     * byte order is big-endian, as for any duplicate, so callers set the order they need.
     */
    final ByteBuffer getBuffer() {
        ByteBuffer view = buffer.duplicate();
        view.clear();
        return view;
    }

    /**
     * Returns a view of the structure from the offset to its end, in the structure's byte order.
     */
    final ByteBuffer slice(int offset) {
        ByteBuffer view = getBuffer();
        view.position(offset);
        return view.slice().order(buffer.order());
    }

    final byte getByte(int offset) {
        return buffer.get(offset);
    }

    final void putByte(int offset, byte value) {
        buffer.put(offset, value);
    }

    final short getShort(int offset) {
        return buffer.getShort(offset);
    }

    final void putShort(int offset, short value) {
        buffer.putShort(offset, value);
    }

    final int getInt(int offset) {
        return buffer.getInt(offset);
    }

    final void putInt(int offset, int value) {
        buffer.putInt(offset, value);
    }

    final long getLong(int offset) {
        return buffer.getLong(offset);
    }

    final void putLong(int offset, long value) {
        buffer.putLong(offset, value);
    }

    /**
     * Reads the string at the offset up to its first NUL. With a length of 0 the field runs to
     * the end of the structure, otherwise at most length bytes are read. Trailing blanks are
     * kept.
     */
    final String getString(int offset, int length) {
        int end = length == 0 ? buffer.capacity() : Math.min(offset + length, buffer.capacity());
        int i = offset;
        while (i < end && buffer.get(i) != 0) {
            i++;
        }
        byte[] data = new byte[i - offset];
        for (int j = 0; j < data.length; j++) {
            data[j] = buffer.get(offset + j);
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Writes the string at the offset into a field of the given length, NUL-padded. A string that
     * does not fit is cut so that a terminating NUL remains.
     */
    final void putString(int offset, String value, int length) {
        byte[] data = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(data.length, length - 1);
        for (int i = 0; i < length; i++) {
            buffer.put(offset + i, i < n ? data[i] : 0);
        }
    }

    /**
     * Copies the bytes of this structure into the buffer at its position.
     */
    final void copyTo(ByteBuffer dst) {
        dst.put(getBuffer());
    }
}
