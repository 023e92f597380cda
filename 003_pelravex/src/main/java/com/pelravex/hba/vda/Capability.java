/*
 * Names the firmware features whose availability Capabilities checks against per-feature minimum
 * firmware versions.
 */
package com.pelravex.hba.vda;

public enum Capability {
    IDENT_DEVICE,
    IDENT_GROUP,
    INITIALIZATION,
    ENCLOSURES,
    PASSTHRU,
    REBUILD_PRIORITY,
    DEVICE_HEALTH,
    METRICS,
    OEM_CONFIG,
    RAID6,
    OP_CTRL,
    SECTOR_SCAN,
    TASK_SCHEDULING,
    LOCAL_HOTSPARE,
    IDENT_ADAPTER,
    ADAPTER_INFO,
    SSD,
}
