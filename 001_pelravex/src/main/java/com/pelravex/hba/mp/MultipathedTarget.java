package com.pelravex.hba.mp;

import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiTarget;

/**
 * Multipath support extension.
 */
public interface MultipathedTarget extends ScsiTarget {
    
    /**
     * Return the pathset this target uses.
     * 
     * @return An instance of DataPathSet
     */
    public DataPathSet getPathSet();

    /**
     * Return the pathset this target uses for the given device.
     * 
     * @param id    Device the pathset is requested for
     * @return An instance of the pathset supported by this target. 
     */
    public DataPathSet getPathSet(ScsiDevice id);
    
}
