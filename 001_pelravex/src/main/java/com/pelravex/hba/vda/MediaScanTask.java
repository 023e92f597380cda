/*
 * Describes a scheduled media scan of one named group, with the scan kind given by Type.
 * Scheduling hands the task itself, together with the requested time, to BinaryCLIImpl.schedule.
 * The long description is looked up from Type on first use and then cached.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.Task;

import java.io.IOException;

public class MediaScanTask
    extends
        AbstractTask
    implements
        Task
{
    /**
     * Each kind has a short label returned by toString and a longer text from getDescription;
     * NO_PARITY uses the same text for both.
     */
    public static enum Type
    {
        NO_PARITY("Media Scan"),
        PARITY_SCAN("Parity Scan", "Media Scan with Verify"),
        PARITY_FIX ("Parity Fix",  "Media Scan with Verify Fix");
        
        private final String short_description;
        private final String description;
        
        private Type(String desc)
        {
            this(desc, desc);
        }
        
        private Type(String short_desc, String desc)
        {
            this.short_description = short_desc;
            this.description = desc;
        }
        
        /** @return the short description */
        @Override public String toString(){ return short_description; }

        @SuppressWarnings("synthetic-access")
        public String getDescription(){ return description; }
    }
    
    private final String groupName;

    private final Type type;

    public MediaScanTask(String groupName, Type type)
    {
        this.groupName = groupName;
        this.type = type;
    }

    @Override
    protected
    VdaScheduleInfo schedule(BinaryCLIImpl cli, ScheduledTime time)
        throws IOException, ExternalModificationException
    {
        return cli.schedule(time, this);
    }

    /** @return the groupName */
    public String getGroupName(){ return groupName; }

    /** @return the type */
    public Type getScanType(){ return type; }

    /**
     * Transient, so it is left out of default serialization and rebuilt from type on the next
     * getDescription call; a null type makes that call throw NullPointerException.
     */
    private transient String description = null;

    /**
     * @return the description of the scan type
     */
    public String getDescription()
    {
        if( description == null){
            description = type.getDescription();
        }
        return description;
    }
}
