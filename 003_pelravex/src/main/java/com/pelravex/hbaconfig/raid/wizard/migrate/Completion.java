/*
 * Confirms and runs a RAID group migration described by a shared Context: the group, the target
 * geometry and an initialization choice stored under "INITIALIZATION_KEY". The confirmation sets
 * the group's current level beside the new level, and also shows the new capacity and the number
 * of added drives. performFinish passes the same geometry and initialization value to migrate,
 * then calls autoMap. The geometry must be set in the context before confirmation, because it is
 * dereferenced there.
 */
package com.pelravex.hbaconfig.raid.wizard.migrate;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.vda.RaidGeometry;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.basic.BasicWizardCompletion;
import com.pelravex.wizard.basic.CompletionCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

public final class Completion extends BasicWizardCompletion< Context >
{
    private static final CapacityFormat CAPACITY_FORMAT =
            CapacityFormat.getInstance();
    
    public Completion(Context context, String title, Icon icon,
                      CompletionCallback complete,
                      ExecutorService executorService)
    {
        super(context, title, icon, complete, executorService);
    }
    
    @Override
    protected String getConfirmationMessage()
    {
        RaidGroup raidGroup = m_context.getRaidGroup();
        RaidGeometry geometry = m_context.getGeometry();
        
        // When no value was stored, the dialog shows "Not Supported". performFinish still passes
        // that null through.
        Object initialization = m_context.getDataValue("INITIALIZATION_KEY");
        
        // The old level comes from the group's current attributes, and the new level from the
        // target geometry.
        RaidGroup.Type type = geometry.getType();
        String newCapacity = CAPACITY_FORMAT.format(geometry.getCapacity());
        String init = (initialization == null ? "Not Supported" : initialization.toString());
        
        return
        "<html><body><p align=\"center\"><font size=\"3\"><u><b>Would you like to migrate the RAID Group?</b></u></font></p>"
        + "<table align=\"center\"><tr><td>RAID Group:</td><td>" + raidGroup.getName() + "</td></tr>"
        + "<tr><td>New Capacity:</td><td>" + newCapacity + "</td></tr>"
        + "<tr><td>Old Level:</td><td>" + raidGroup.getAttributes().getType() + "</td></tr>"
        + "<tr><td>New Level:</td><td>" + type + "</td></tr>"
        + "<tr><td>Additional Drive Count:</td><td>" + geometry.getNewMembers().size() + "</td></tr>"
        + "<tr><td>Initialization:</td><td>" + init + "</td></tr>"
        + "</table>";
    }
    
    @Override
    protected Object getProgressMessage()
    {
        return "Migrating " + m_context.getRaidGroup().getName();
    }
    
    @Override
    protected void performFinish()
        throws IOException
    {
        RaidManager raidManager = m_context.getRaidManager();
        
        // HashMap accepts a null value, so the INITIALIZATION entry is present even when no choice
        // was made.
        Map< RaidManager.Argument, Object > parametersMap =
                new HashMap< RaidManager.Argument, Object >();
        
        parametersMap.put(RaidManager.Argument.INITIALIZATION,
                          m_context.getDataValue("INITIALIZATION_KEY"));
        
        raidManager.migrate(m_context.getRaidGroup(),
                            m_context.getGeometry(),
                            parametersMap);
        
        // Runs only if migrate returned without throwing, so a failed migration is never followed
        // by auto-mapping.
        raidManager.autoMap();
    }
}
