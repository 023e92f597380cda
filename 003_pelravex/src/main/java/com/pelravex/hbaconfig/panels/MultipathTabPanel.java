package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.mp.DataPathSet;
import com.pelravex.hbaconfig.multipath.MultipathStatusPanel;

import javax.swing.JMenu;

/**
 * The "Multipath" tab of a multipathed target or LUN: its path set's status, paths and
 * configuration, with the panel's "Paths" menu while the tab is selected.
 */
public class MultipathTabPanel extends TabPanel
{
    private final MultipathStatusPanel statusPanel;

    private MultipathTabPanel(MultipathStatusPanel statusPanel)
    {
        super("Multipath", "Multipath status and configuration");
        this.statusPanel = statusPanel;
        jScrollPane.setViewportView(statusPanel);
    }

    /** The tab of the given path set. */
    public static MultipathTabPanel constructPanel(DataPathSet pathSet)
    {
        return new MultipathTabPanel(new MultipathStatusPanel(pathSet));
    }

    @Override
    public JMenu[] getMenus()
    {
        return (JMenu[]) statusPanel.getClientProperty(JMenu[].class);
    }
}
