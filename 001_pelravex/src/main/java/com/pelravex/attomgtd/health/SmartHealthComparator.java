/*
 * Compares two SmartData snapshots attribute by attribute and reports, for each attribute ID,
 * whether the current value, worst value and threshold rose or fell and whether the raw value
 * changed. Raw-value changes are skipped for the IDs listed in IgnoredKey, which are looked up
 * through a map built once in the static block. HealthManager uses the shared instance and treats
 * a null result as no change.
 */
package com.pelravex.attomgtd.health;

import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartAttribute;
import com.pelravex.system.device.ata.SmartData;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An implementation of Comparator, that is tailored for SmartData objects.
 *
 */
public class SmartHealthComparator implements Comparator
{
    private static final SmartHealthComparator INSTANCE = new SmartHealthComparator();
    
    /**
     * Attribute IDs whose raw-value changes are not reported. Their current, worst and threshold
     * changes are still compared, and toString returns the description.
     */
    public enum IgnoredKey
    {
        SEEK_ERROR_RATE(7, "Seek Error Rate"),
        POWER_ON_HOURS(9, "Power-On Hours"),
        TEMPERATURE_DIFFERENCE(190, "Temperature Difference"),
        TEMPERATURE(194, "Temperature"),
        HW_ECC_RECOVERED(195, "Hardware ECC Recovered");
        
        private final int id;
        private final String description;
        
        IgnoredKey(int id, String desc)
        {
            this.id = id;
            this.description = desc;
        }
        
        public int getID()
        {
            return id;
        }
        
        @Override
        public String toString()
        {
            return description;
        }
    }    
   
    /**
     * Keyed by ID for the lookup in ignoreRawValueChange. It is filled by the static block below,
     * before any comparison can run.
     */
    private static final Map<Integer, IgnoredKey> IGNORED_KEYS = new HashMap<Integer, IgnoredKey>();
    
    static 
    {
        for (IgnoredKey ik : IgnoredKey.values())
        {
            IGNORED_KEYS.put(ik.getID(), ik);
        }
    }
    
    // Deny construction
    private SmartHealthComparator() {}
    
    /**
     * Accessor for the lone instance of this class.
     * @return the lone instance of this class.
     */
    public static SmartHealthComparator getInstance()
    {
        return INSTANCE;
    }
    
    @Override
    public SmartChanges differences(Object oldHealth, Object newHealth)
                                                             throws IllegalArgumentException
    {
        // A TreeMap keeps the reported changes ordered by attribute ID.
        Map<Integer, EnumSet<SmartChanges.Flags>> attributeChanges = new TreeMap<Integer, EnumSet<SmartChanges.Flags>>();
                
        if (oldHealth != null && newHealth != null)
        {
            if (oldHealth instanceof SmartData && newHealth instanceof SmartData)
            {
                SmartData oldData = (SmartData) oldHealth;
                SmartData newData = (SmartData) newHealth;
                
                Map<Integer, SmartAttribute> oldAttrs = oldData.getSmartAttrs();
                Map<Integer, SmartAttribute> newAttrs = newData.getSmartAttrs();                
               
                // Only IDs present in the new data are walked, so an attribute that exists only in
                // the old data yields no entry.
                Set<Integer> keys = newAttrs.keySet();
                
                for (Integer key : keys)
                {
                    SmartAttribute attributeA = oldAttrs.get(key);
                    EnumSet<SmartChanges.Flags> changes = EnumSet.noneOf(SmartChanges.Flags.class);

                    // Check to see if flag was present in previous collection
                    // if not, set a RAW_CHANGE.
                    if (attributeA != null)
                    {
                        SmartAttribute attributeB = newAttrs.get(key);

                        // Each of the three numeric fields adds at most one flag, increase or
                        // decrease. For example, current 100 to 99 with worst 98, threshold 6 and
                        // raw value unchanged gives only VALUE_DECREASE.
                        if (attributeB.getCurrentValue() > attributeA.getCurrentValue())
                        {
                            changes.add(SmartChanges.Flags.VALUE_INCREASE);
                        }
                        else if (attributeB.getCurrentValue() < attributeA.getCurrentValue())
                        {
                            changes.add(SmartChanges.Flags.VALUE_DECREASE);
                        }
                        
                        if (attributeB.getWorstValue() > attributeA.getWorstValue())
                        {
                            changes.add(SmartChanges.Flags.WORST_INCREASE);
                        }
                        else if (attributeB.getWorstValue() < attributeA.getWorstValue())
                        {
                            changes.add(SmartChanges.Flags.WORST_DECREASE);
                        }

                        if (attributeB.getThreshold() > attributeA.getThreshold())
                        {
                            changes.add(SmartChanges.Flags.THRESHOLD_INCREASE);
                        }
                        else if (attributeB.getThreshold() < attributeA.getThreshold())
                        {
                            changes.add(SmartChanges.Flags.THRESHOLD_DECREASE);
                        }

                        // Ignore raw value changes for certain keys.
                        if (!ignoreRawValueChange(attributeB))
                        {
                            // Arrays.equals compares the raw values element by element, so a
                            // different array holding the same contents is not a change.
                            if (!Arrays.equals(attributeB.getRawValue(), attributeA.getRawValue()))
                            {
                                changes.add(SmartChanges.Flags.RAW_CHANGE);
                            }
                        }
                    }
                    else
                    {
                        // An ID absent from the old data is reported as RAW_CHANGE alone, without
                        // value, worst or threshold flags.
                        changes.add(SmartChanges.Flags.RAW_CHANGE);
                    }

                    // Attributes with no flags are left out, so an ignored ID whose only
                    // difference is its raw value produces no entry at all.
                    if (changes.size() != 0)
                    {
                        attributeChanges.put(key, changes);
                    }                                 
                }
                
                if (!attributeChanges.isEmpty())
                {
                    // The first argument is always true here, while the first-probe path in
                    // HealthManager passes the device's own SMART status.
                    return new SmartChanges(true, attributeChanges);
                }
                
                // Null, not an empty map, means no attribute changed.
                return null;
            }

            throw new IllegalArgumentException("An illegal class object was passed into the comparator.");
        }
        
        throw new IllegalArgumentException("The value: 'null' is not a valid parameter.");
    }
    
    private boolean ignoreRawValueChange(SmartAttribute attribute)
    {
        int id = attribute.getID();
        
        // An ID matching any IgnoredKey entry makes the caller skip the raw comparison for that
        // attribute.
        if (IGNORED_KEYS.containsKey(new Integer(id)))
        {
            return true;
        }
        
        return false;
    }
}
