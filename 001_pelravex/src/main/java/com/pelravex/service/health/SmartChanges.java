package com.pelravex.service.health;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The changes between two S.M.A.R.T. samples of a device: whether the
 * overall status changed, and for each changed attribute ID which of its
 * fields changed.
 */
public class
SmartChanges
implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The kinds of change of a S.M.A.R.T. attribute.
     */
    public enum Flags
    {
        VALUE_INCREASE ("Value"),
        VALUE_DECREASE ("Value"),
        WORST_INCREASE ("Worst"),
        WORST_DECREASE ("Worst"),
        THRESHOLD_INCREASE ("Threshold"),
        THRESHOLD_DECREASE ("Threshold"),
        RAW_CHANGE ("Raw");

        private final String fieldName;

        private Flags (String fieldName)
        {
            this.fieldName = fieldName;
        }

        /**
         * @return the human readable name of the attribute field that changed
         */
        public String
        getFieldName ()
        {
            return this.fieldName;
        }
    }

    private final boolean statusChanged;
    private final Map<Integer, EnumSet<Flags>> changes;

    /**
     * @param statusChanged whether the overall S.M.A.R.T. status changed
     * @param changes the changed fields of each changed attribute, by
     * attribute ID
     */
    public SmartChanges (boolean statusChanged, Map<Integer, EnumSet<Flags>> changes)
    {
        this.statusChanged = statusChanged;
        this.changes = new TreeMap<Integer, EnumSet<Flags>> (changes);
    }

    /**
     * @return whether the overall S.M.A.R.T. status changed
     */
    public boolean
    isStatusChanged ()
    {
        return this.statusChanged;
    }

    /**
     * @return the IDs of the changed attributes, in ascending order
     */
    public Set<Integer>
    getChangedIDs ()
    {
        return Collections.unmodifiableSet (this.changes.keySet ());
    }

    /**
     * @param id an attribute ID
     * @return the changed fields of the attribute; empty if it did not change
     */
    public Set<Flags>
    getChanges (int id)
    {
        final EnumSet<Flags> flags = this.changes.get (id);
        return flags == null ? Collections.<Flags>emptySet ()
                             : Collections.unmodifiableSet (flags);
    }
}
