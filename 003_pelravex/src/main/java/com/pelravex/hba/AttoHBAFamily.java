package com.pelravex.hba;

import com.pelravex.service.host.HbaNvramChannel;

/**
 * Enumeration for HBA product different families.
 */
public enum AttoHBAFamily {
    /**
     * Returned by getFamily for devices that are not AttoHBA. Its NVRAM type is null, so callers
     * must check.
     */
    UNKNOWN("unknown", null),
    /**
     * Several families share one NVRAM type, so the type alone does not identify the family.
     */
    EXPRESS("express", HbaNvramChannel.Type.SCSI),
    EXPRESS2("express2", HbaNvramChannel.Type.U320),
    EXPRESS_FC("expressfc", HbaNvramChannel.Type.FC),
    EXPRESS_FC2("expressfc2", HbaNvramChannel.Type.FC),
    ESASRAID("esasraid", HbaNvramChannel.Type.SAS),
    ESASRAID2("esasraid2", HbaNvramChannel.Type.SAS),
    ESASHBA("esashba", HbaNvramChannel.Type.SAS),
    ESASHBA2("esashba2", HbaNvramChannel.Type.SAS),
    ESASHBA3("esashba3", HbaNvramChannel.Type.SAS),
    ESASHBA4("esashba4", HbaNvramChannel.Type.SAS),
    CELERITY_FC("celerityfc", HbaNvramChannel.Type.FC),
    CELERITY_FC8("celerityfc8", HbaNvramChannel.Type.FC),
    FASTFRAME("fastframe", HbaNvramChannel.Type.CNA),
    THUNDERLINK_FC("tlfc8", HbaNvramChannel.Type.FC),
    THUNDERLINK_CNA("tlnc", HbaNvramChannel.Type.CNA),
    THUNDERLINK_HBA("tlsashba", HbaNvramChannel.Type.SAS),
    THUNDERSTREAM("tssasraid2", HbaNvramChannel.Type.SAS),
    CELERITY_FC16("celerityfc16", HbaNvramChannel.Type.FC),
    THUNDERLINK_FC16("tlfc16", HbaNvramChannel.Type.FC),
    NVME_SC1("nvmesc1", null);

    /**
     * Each constant has a distinct family name string.
     */
    private final String familyName;
    private final HbaNvramChannel.Type nvramType;

    AttoHBAFamily(String familyName, HbaNvramChannel.Type nvramType) {
        this.familyName = familyName;
        this.nvramType = nvramType;
    }

    /**
     * Determines the family name for the device.
     */
    public String getFamilyName() {
        return familyName;
    }

    /**
     * Determines the type of NVRAM that is stored within the device. May be {@code null}
     * if the device does not store an NVRAM structure.
     */
    public HbaNvramChannel.Type getNvramType() {
        return nvramType;
    }
}
