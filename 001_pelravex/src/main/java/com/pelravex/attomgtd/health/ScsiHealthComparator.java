/*
 * Compares two ScsiHealthData snapshots and reports whether each of two counters, informational
 * exceptions and medium defects, rose or fell. HealthManager calls the shared instance with the
 * stored latest data and a fresh probe result. It treats a null result as no change, so nothing is
 * stored and no event is fired.
 */
package com.pelravex.attomgtd.health;

import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.service.health.ScsiHealthChanges;

import java.util.EnumSet;

/**
 * An implementation of Comparator, that is tailored for ScsiHealthData objects.
 *
 */
@Deprecated
public class ScsiHealthComparator implements Comparator
{
    private static final ScsiHealthComparator INSTANCE = new ScsiHealthComparator();
    
    // Deny construction
    private ScsiHealthComparator() {}
    
    /**
     * Accessor for the lone instance of this class.
     * @return the lone instance of this class.
     */
    public static ScsiHealthComparator getInstance()
    {
        return INSTANCE;
    }
    
    @Override
    public ScsiHealthChanges differences(Object oldHealth, Object newHealth)
                                                             throws IllegalArgumentException
    {            
        EnumSet<ScsiHealthChanges.Flags> changes = EnumSet.noneOf(ScsiHealthChanges.Flags.class);
        
        // Both arguments must be non-null ScsiHealthData. Anything else throws
        // IllegalArgumentException rather than returning null.
        if (oldHealth == null || newHealth == null)
        {
            throw new IllegalArgumentException("The value: 'null' is not a valid parameter.");
        }

        if (oldHealth instanceof ScsiHealthData && newHealth instanceof ScsiHealthData)
        {
            ScsiHealthData oldData = (ScsiHealthData) oldHealth;
            ScsiHealthData newData = (ScsiHealthData) newHealth;
            
            // Each counter yields at most one flag, increase or decrease, and none when the values
            // are equal. For example, informational exceptions going from 2 to 3 while medium
            // defects stay at 5 gives only INFO_EX_INCREASE.
            if (newData.getInfoExceptions() > oldData.getInfoExceptions())
            {
                changes.add(ScsiHealthChanges.Flags.INFO_EX_INCREASE);
            }
            else if (newData.getInfoExceptions() < oldData.getInfoExceptions())
            {
                changes.add(ScsiHealthChanges.Flags.INFO_EX_DECREASE);
            }
            
            if (newData.getMediumDefects() > oldData.getMediumDefects())
            {
                changes.add(ScsiHealthChanges.Flags.MEDIUM_DEFECT_INCREASE);
            }
            else if (newData.getMediumDefects() < oldData.getMediumDefects())
            {
                changes.add(ScsiHealthChanges.Flags.MEDIUM_DEFECT_DECREASE);
            }
            
            // Null, rather than an empty change set, tells callers there was no difference.
            if (changes.isEmpty())
            {
                return null;
            }

            return new ScsiHealthChanges(changes);
        }

        throw new IllegalArgumentException("An illegal class object was passed into the comparator.");
    }
}
