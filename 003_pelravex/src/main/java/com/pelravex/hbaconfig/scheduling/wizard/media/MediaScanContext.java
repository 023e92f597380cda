package com.pelravex.hbaconfig.scheduling.wizard.media;

import com.pelravex.hba.vda.MediaScanTask;
import com.pelravex.hbaconfig.scheduling.wizard.SchedulingContext;
import com.pelravex.vda.RaidGroup;

/**
 * The media scan wizard's choices: the RAID group, the kind of scan, and its time and frequency.
 */
public class MediaScanContext extends SchedulingContext {

    private RaidGroup raidGroup;
    private MediaScanTask.Type scanType;

    public MediaScanContext() {
    }

    public RaidGroup getRaidGroup() {
        return raidGroup;
    }

    public void setRaidGroup(RaidGroup raidGroup) {
        this.raidGroup = raidGroup;
    }

    /** The scan type, or null before the scan type page was left forward. */
    public MediaScanTask.Type getScanType() {
        return scanType;
    }

    public void setScanType(MediaScanTask.Type scanType) {
        this.scanType = scanType;
    }
}
