package com.pelravex.service.syscfg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of one adapter family's driver, in the order they were added.
 */
public class SysCfgSection implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final SysCfgStatus status;
    private final Map<String, SysCfgSetting> settings = new LinkedHashMap<String, SysCfgSetting>();

    /**
     * A section with status {@link SysCfgStatus#OK}.
     *
     * @param name
     *            the family name
     */
    public SysCfgSection(String name) {
        this(name, SysCfgStatus.OK);
    }

    public SysCfgSection(String name, SysCfgStatus status) {
        if (name == null || status == null) {
            throw new NullPointerException();
        }
        this.name = name;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public SysCfgStatus getStatus() {
        return status;
    }

    /** Adds a setting; a setting with the same key is replaced. */
    public void addSetting(SysCfgSetting setting) {
        settings.put(setting.getKey(), setting);
    }

    /** The setting with the key, or {@code null}. */
    public SysCfgSetting getSetting(String key) {
        return settings.get(key);
    }

    public Collection<SysCfgSetting> getSettings() {
        return new ArrayList<SysCfgSetting>(settings.values());
    }

    public boolean isEmpty() {
        return settings.isEmpty();
    }

    @Override
    public String toString() {
        return name + " (" + status.name() + ") " + settings.values();
    }
}
