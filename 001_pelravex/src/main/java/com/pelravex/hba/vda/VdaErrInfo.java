/*
 * Reads an error message string from a shared buffer, up to the given length but never past buffer
 * index 112.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

class VdaErrInfo extends VdaStruct {
    static final int SIZE = 112;
    
    private final int length;
    
    VdaErrInfo(int size, ByteBuffer buffer, int offset) {
        super(buffer, offset);
        this.length = size;
    }

    @Override
    public int getSize() {
        return SIZE;
    }
    
    public String getString() {
        return super.getString(this.offset, Math.min(this.length, SIZE - this.offset));
    }
}
