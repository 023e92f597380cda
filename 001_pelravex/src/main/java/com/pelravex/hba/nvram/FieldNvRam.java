package com.pelravex.hba.nvram;

import com.pelravex.hba.WWNImpl;
import com.pelravex.system.device.WWN;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NVRAM whose settings are decoded from the image when it is read and stored back before it is
 * written: the common part of {@link FibreNvRam}, {@link SasNvRam} and {@link ScsiNvRam}, which
 * each name their settings in a nested Field class. Where a setting sits in the image is given by
 * {@link #getOffset(Field, int)}; a setting without an offset (-1) is neither decoded nor written,
 * and its accessors throw {@link UnsupportedFieldException}.
 */
public abstract class FieldNvRam extends NvRam {

    /**
     * A setting of the image, with its default offset, the number of bytes it takes and the number
     * of entries of its table (one byte each) for a setting kept per phy or per target.
     */
    protected static class Field extends NvRam.Setting {
        private final int offset;
        private final int size;
        private final int entries;

        protected Field(List<Field> all, String desc, int offset, int size, int entries) {
            super(desc);
            this.offset = offset;
            this.size = size;
            this.entries = entries;
            all.add(this);
        }

        /** Largest value the field can hold. */
        int max() {
            return (size == 1) ? 0xFF : 0xFFFF;
        }

        int read(ByteBuffer buffer, int offset) {
            return (size == 1) ? (buffer.get(offset) & 0xFF) : (buffer.getShort(offset) & 0xFFFF);
        }

        void write(ByteBuffer buffer, int offset, int value) {
            if (size == 1) {
                buffer.put(offset, (byte) value);
            } else {
                buffer.putShort(offset, (short) value);
            }
        }
    }

    /**
     * Decoded values of the one- and two-byte settings; index 0 for a setting of the adapter, the
     * phy or target for a setting kept per index. Entries without an offset read 0. Longer settings
     * (the names) are read in place and never written.
     */
    final Map<Field, int[]> values = new HashMap<Field, int[]>();

    /**
     * Reads the NVRAM and decodes the settings. {@link #getOffset(Field, int)} and
     * {@link #getIndexCount()} are called from here, before the subclass's own fields are set.
     *
     * @param length Length of the image in bytes
     */
    protected FieldNvRam(NvRam.SPI spi, int length) throws NvRamException {
        super(spi, length);
        processData();
    }

    /**
     * @return The settings of the image
     */
    abstract List<Field> getFields();

    /**
     * @return Number of values kept for a setting with a table (phys, targets); by default 1
     */
    int getIndexCount() {
        return 1;
    }

    /**
     * Byte offset of a setting in this adapter's image.
     *
     * @param field The setting
     * @param index The phy or target for a setting with a table, otherwise 0
     * @return The offset, or -1 when the image does not hold the setting; by default the offset
     *         of the layout in the subclass's comment, and -1 for an index past the table
     */
    protected int getOffset(Field field, int index) {
        return (field.offset >= 0 && index >= 0 && index < field.entries) ? field.offset + index : -1;
    }

    @Override
    protected void processData() {
        // Reloads every cached value; a setter change not yet written by updateBuffer is lost.
        for (Field field : getFields()) {
            if (field.size > 2) {
                continue;
            }
            int[] v = new int[(field.entries > 1) ? getIndexCount() : 1];
            for (int i = 0; i < v.length; i++) {
                int offset = getOffset(field, i);
                v[i] = (offset < 0) ? 0 : field.read(nvram, offset);
            }
            values.put(field, v);
        }
    }

    @Override
    protected void updateBuffer() {
        // Settings without an offset are left alone, so bytes this class does not know keep
        // their value.
        for (Field field : getFields()) {
            int[] v = values.get(field);
            if (v == null) {
                continue;
            }
            for (int i = 0; i < v.length; i++) {
                int offset = getOffset(field, i);
                if (offset >= 0) {
                    field.write(nvram, offset, v[i]);
                }
            }
        }
    }

    /**
     * Throws unless the setting is supported and held in the image for that index.
     *
     * @return The values of the setting
     */
    int[] check(boolean supported, Field field, int index) throws UnsupportedFieldException {
        if (!supported) {
            throw new UnsupportedFieldException(field + " is not supported");
        }
        if (!isHeld(field, index)) {
            throw new UnsupportedFieldException(field + " is not held in this NVRAM");
        }
        return values.get(field);
    }

    boolean isHeld(Field field, int index) {
        return index >= 0 && index < values.get(field).length && getOffset(field, index) >= 0;
    }

    /**
     * @return The constant stored for the setting, or null when the stored value matches none
     */
    <E extends Enum<E>> E getChoice(boolean supported, Field field, int index, E[] all)
            throws UnsupportedFieldException {
        int code = check(supported, field, index)[index];
        return (code < all.length) ? all[code] : null;
    }

    void setChoice(boolean supported, Field field, int index, Enum<?> value, Object[] options)
            throws UnsupportedFieldException, InvalidDataException {
        int[] v = check(supported, field, index);
        // Identity match against the offered options; null or an unoffered value is refused.
        if (options != null && value != null) {
            for (Object option : options) {
                if (option == value) {
                    v[index] = value.ordinal();
                    return;
                }
            }
        }
        throw new InvalidDataException("Illegal " + field + " setting: " + value);
    }

    int getNumber(boolean supported, Field field, int index) throws UnsupportedFieldException {
        return check(supported, field, index)[index];
    }

    void setNumber(boolean supported, Field field, int index, int value, int min, int max)
            throws UnsupportedFieldException, InvalidDataException {
        int[] v = check(supported, field, index);
        if (value < min || value > max) {
            throw new InvalidDataException("Illegal " + field + " setting: " + value);
        }
        v[index] = value;
    }

    boolean getFlag(boolean supported, Field field, int index) throws UnsupportedFieldException {
        return check(supported, field, index)[index] != 0;
    }

    void setFlag(boolean supported, Field field, int index, boolean enabled) throws UnsupportedFieldException {
        check(supported, field, index)[index] = enabled ? 1 : 0;
    }

    /**
     * Reads an eight-byte name in place, from the working copy of the image.
     */
    WWN getName(boolean supported, Field field) throws NvRamException {
        int offset = getOffset(field, 0);
        if (!supported || offset < 0) {
            throw new NvRamNotSupportedException(field + " is not available in this NVRAM");
        }
        return new WWNImpl(nvram.array(), offset);
    }
}
