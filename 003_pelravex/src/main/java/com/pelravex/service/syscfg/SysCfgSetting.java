package com.pelravex.service.syscfg;

import java.io.Serializable;

/**
 * One driver parameter: its key, its value and its status.
 */
public class SysCfgSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String value;
    private final SysCfgStatus status;

    /**
     * A setting with status {@link SysCfgStatus#OK}.
     *
     * @param key
     *            the parameter's key
     * @param value
     *            its value, or {@code null} to query it
     */
    public SysCfgSetting(String key, String value) {
        this(key, value, SysCfgStatus.OK);
    }

    public SysCfgSetting(String key, String value, SysCfgStatus status) {
        if (key == null || status == null) {
            throw new NullPointerException();
        }
        this.key = key;
        this.value = value;
        this.status = status;
    }

    public String getKey() {
        return key;
    }

    /** The value, or {@code null} when there is none (a query, or a default). */
    public String getValue() {
        return value;
    }

    public SysCfgStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return key + "=" + value + " (" + status.name() + ")";
    }
}
