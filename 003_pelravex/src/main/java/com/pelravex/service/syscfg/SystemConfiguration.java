package com.pelravex.service.syscfg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A host's driver parameters, in sections named by adapter family. The generation counts the
 * writes the host has taken.
 */
public class SystemConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int generation;
    private final Map<String, SysCfgSection> sections = new LinkedHashMap<String, SysCfgSection>();

    public SystemConfiguration(int generation) {
        this.generation = generation;
    }

    public int getGeneration() {
        return generation;
    }

    /** Adds a section; a section with the same name is replaced. */
    public void addSection(SysCfgSection section) {
        sections.put(section.getName(), section);
    }

    /** The section with the name, or {@code null}. */
    public SysCfgSection getSection(String name) {
        return sections.get(name);
    }

    public Collection<SysCfgSection> getSections() {
        return new ArrayList<SysCfgSection>(sections.values());
    }

    @Override
    public String toString() {
        return "SystemConfiguration " + generation + " " + sections.values();
    }
}
