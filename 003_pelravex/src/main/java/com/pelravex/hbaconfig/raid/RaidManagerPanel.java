package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidManager;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * A panel that shows and manages the configuration of one RAID manager.
 */
public class RaidManagerPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** The key of an action's small icon, for the actions of subclasses. */
    protected static final String SMALL_ICON = Action.SMALL_ICON;

    /** The RAID manager the panel works on. */
    protected final RaidManager manager;

    public RaidManagerPanel(RaidManager manager) {
        super(new BorderLayout());
        this.manager = manager;
    }
}
