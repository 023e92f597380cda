package com.pelravex.service.health;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The changes between two SCSI health samples of a device.
 */
public class
ScsiHealthChanges
implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The kinds of change of the SCSI health counters.
     */
    public enum Flags
    {
        INFO_EX_INCREASE ("Information Exceptions"),
        INFO_EX_DECREASE ("Information Exceptions"),
        MEDIUM_DEFECT_INCREASE ("Medium Defects"),
        MEDIUM_DEFECT_DECREASE ("Medium Defects");

        private final String fieldName;

        private Flags (String fieldName)
        {
            this.fieldName = fieldName;
        }

        /**
         * @return the human readable name of the counter that changed
         */
        public String
        getFieldName ()
        {
            return this.fieldName;
        }
    }

    private final EnumSet<Flags> changes;

    /**
     * @param changes the counters that changed
     */
    public ScsiHealthChanges (EnumSet<Flags> changes)
    {
        this.changes = EnumSet.copyOf (changes);
    }

    /**
     * @return the counters that changed
     */
    public Set<Flags>
    getChanges ()
    {
        return Collections.unmodifiableSet (this.changes);
    }
}
