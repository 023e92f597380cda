/*
 * Group states; fromCLIValue maps CLI text to a constant ignoring case, and unmatched or null text
 * gives UNKNOWN instead of throwing.
 */
package com.pelravex.vda.cli;

public enum GroupStatus {
    UNKNOWN, NEW, WAITING, ONLINE, DEGRADED, OFFLINE, DELETED;

    static GroupStatus fromCLIValue(String name) {
        for (GroupStatus s : values()) {
            if (s.name().equalsIgnoreCase(name)) {
                return s;
            }
        }
        return UNKNOWN;
    }
}
