/*
 * Fixed 112-byte view of a buzzer request over the start of the given buffer. Byte 0 holds on or
 * off, and the int at byte 4 holds the duration, with -1 meaning indefinite; the setters return
 * this for chaining.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

final class VdaBuzzerInfo
    extends
        VdaStruct
{
    static final int SIZE = 112;
    
    private static final byte VDABUZZI_BUZZER_OFF = 0x00;  // Activate buzzer off
    private static final byte VDABUZZI_BUZZER_ON  = 0x01;   // Activate buzzer on
    
    public static final int VDABUZZI_DURATION_INDEFINITE = -1;    // Indefinite duration
    
    VdaBuzzerInfo(ByteBuffer buffer)
    {
        super(buffer, 0);
    }
    
    @Override
    public int getSize()
    {
        return SIZE;
    }

    public VdaBuzzerInfo setActivated(boolean on)
    {
        this.buffer.put(0, on?VDABUZZI_BUZZER_ON:VDABUZZI_BUZZER_OFF);
        return this;
    }

    /**
     * Only the exact ON value counts; any other byte, including unknown nonzero ones, reads as
     * off.
     */
    public boolean isActivated()
    {
        return this.buffer.get(0) == VDABUZZI_BUZZER_ON;
    }
    
    public VdaBuzzerInfo setDuration(int duration)
    {
        this.buffer.putInt(4, duration);
        return this;
    }
}
