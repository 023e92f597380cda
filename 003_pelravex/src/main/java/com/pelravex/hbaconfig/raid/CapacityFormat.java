package com.pelravex.hbaconfig.raid;

import java.util.Locale;

/**
 * The capacity notation of the RAID screens: the management service's
 * {@link com.pelravex.attomgtd.snmp.CapacityFormat} (bytes scaled to KB, MB, GB, ...).
 */
public class CapacityFormat extends com.pelravex.attomgtd.snmp.CapacityFormat {
    private static final long serialVersionUID = 1L;

    protected CapacityFormat(Locale locale) {
        super(locale);
    }

    /**
     * Returns a new format for the default locale.
     */
    public static CapacityFormat getInstance() {
        return new CapacityFormat(Locale.getDefault());
    }
}
