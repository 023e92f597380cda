/*
 * Wraps a fixed 112-byte adapter information block, reading and writing a features word at offset
 * 8 and a valid mask at offset 12.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

class VdaAdapterInfo extends VdaStruct {

    public static final int SIZE = 112;

    static final int FEAT_IDENT = (1 << 0);
    static final int FEAT_BUZZ_ERR = (1 << 1);
    static final int FEAT_UTC_TIME = (1 << 2);

    VdaAdapterInfo(ByteBuffer buffer) { super(buffer, 0); }

    @Override public int getSize() { return 112; }

    int getFeatures() {
        return buffer.getInt(8);
    }

    VdaAdapterInfo setFeatures(int features) {
        this.buffer.putInt(8, features);
        return this;
    }

    public boolean isIdentifying() {
        int feat = getFeatures();
        int valid = buffer.getInt(12);
        // Identify counts as on only when the bit is set in both the features word and the valid
        // mask.
        return (feat & valid & FEAT_IDENT) != 0;
    }

    public void setIdentifying(boolean on) {
        // Turning off writes the mask and clears the identify bit in the features word.
        this.buffer.putInt(12, FEAT_IDENT);
        if (on) {
            // Turning identify on overwrites the whole features word, leaving only the identify
            // bit set.
            setFeatures(FEAT_IDENT);
        } else {
            setFeatures(getFeatures() & ~FEAT_IDENT);
        }
    }

}
