package com.pelravex.service.syscfg;

/**
 * The status of a section or setting in the host's answer.
 */
public enum SysCfgStatus {
    /** The value was read or written. */
    OK("OK"),
    /** The setting holds (or was set back to) its default. */
    DEFAULT("Default"),
    /** The host does not know the section or setting. */
    UNKNOWN("Not supported"),
    /** The value was refused. */
    INVALID("Invalid value"),
    /** The host could not read or write the setting. */
    FAILED("Failed");

    private final String text;

    private SysCfgStatus(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
