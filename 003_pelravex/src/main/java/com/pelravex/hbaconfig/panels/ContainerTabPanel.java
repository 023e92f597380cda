package com.pelravex.hbaconfig.panels;

import java.awt.Component;

/**
 * A tab that shows a given component in its scroll pane.
 */
public class ContainerTabPanel extends TabPanel
{
    public ContainerTabPanel(String title, String toolTip, Component content)
    {
        super(title, toolTip);
        jScrollPane.setViewportView(content);
    }
}
