/*
 * Finishes the hot spare wizard by showing an HTML confirmation and a progress text, then passing
 * the selected devices to the RAID manager. A null group means plain hot spares, and a non-null
 * group means local spares assigned to that group; both messages switch their wording on that. The
 * device selection is read from the shared context each time it is needed, so the wizard pages
 * must have stored it before confirmation and finish.
 */
package com.pelravex.hbaconfig.raid.wizard.hotspare;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.basic.BasicWizardCompletion;
import com.pelravex.wizard.basic.CompletionCallback;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

public final class Completion extends BasicWizardCompletion<Context>
{
    /**
     * Null selects the plain hot spare form; otherwise the group whose name is shown as "Assigned
     * To" and which is handed to addHotSpares.
     */
    private final RaidGroup group;
    
    public Completion(Context context, String title, Icon icon,
                      RaidGroup group, CompletionCallback complete,
                      ExecutorService executorService)
    {
        super(context, title, icon, complete, executorService);
        this.group = group;
    }
    
    @Override
    protected String getConfirmationMessage()
    {
        List<BlockDevice> devices = m_context.getSelectedDevices();
        
        if( group == null )
        {
            return
            "<html><body><p align=\"center\"><font size=\"3\"><u><b>Would you like to create Hot Spares?</b></u></font></p>"
            + "<table align=\"center\"><tr><td>Drive Count:</td><td>" + devices.size() + "</td></tr>"
            + "</table></body></html>";
        }
        
        return
        "<html><body><p align=\"center\"><font size=\"3\"><u><b>Would you like to create Local Hot Spares?</b></u></font></p>"
        + "<table align=\"center\"><tr><td>Drive Count:</td><td>" + devices.size() + "</td></tr>"
        + "<tr><td>Assigned To:</td><td>" + group.getName() + "</td></tr>"
        + "</table></body></html>";
    }
    
    @Override
    protected Object getProgressMessage()
    {
        if( group == null )
        {
            return "Creating Hot Spares.";
        }
        
        return "Creating Hot Spares for " + group.getName() + ".";
    }
    
    @Override
    protected void performFinish()
        throws IOException
    {
        RaidManager raidManager = m_context.getRaidManager();
        // The selection is copied into a LinkedHashSet, which drops repeated devices but keeps
        // their selection order. The group goes through unchanged, null included, so the manager
        // gets the same choice the messages describe.
        raidManager.addHotSpares(group,
                                 new LinkedHashSet<BlockDevice>(m_context.getSelectedDevices()));
    }
}
