/*
 * Immutable serializable pair of SCSI health counters: the informational-exception count and the
 * medium-defect count. Each is read as an unsigned 32-bit value widened to long, with -1 kept to
 * mean not available.
 */
package com.pelravex.hba.vda;

import java.io.Serializable;

public final
class ScsiHealthData
    implements
        Serializable
{
    private static final long serialVersionUID = -3053339342916831113L;
    private long ie;
    private long md;
    
    public
    ScsiHealthData(int infoExceptions, int mediumDefects)
    {
        // -1 marks a value that is not available
        if(infoExceptions == -1)
        {
            this.ie = -1;
        }
        else {
            // Masking keeps the unsigned value, so -2 (0xFFFFFFFE) becomes 4294967294; only -1
            // escapes this, so 0xFFFFFFFF reads as unavailable.
            this.ie = ((long)infoExceptions) & 0xFFFFFFFFl;
        }
        if(mediumDefects == -1)
        {
            this.md = -1;
        }
        else {
            this.md = ((long)mediumDefects) & 0xFFFFFFFFl;
        }
    }
    
    public long getInfoExceptions()
    {
        return this.ie;
    }
    
    public long getMediumDefects()
    {
        return this.md;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if(o instanceof ScsiHealthData)
        {
            ScsiHealthData shd = (ScsiHealthData)o;
            return shd.ie == this.ie && shd.md == this.md;
        }
        return false;
    }

    /**
     * Uses the low 32 bits of each counter, so equal objects hash alike.
     */
    @Override
    public int hashCode()
    {
        return ((int)ie) ^ ((int)md);
    }
}
