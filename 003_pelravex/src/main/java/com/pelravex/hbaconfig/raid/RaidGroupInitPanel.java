package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Chooses how a new or changed RAID group is initialized: one radio button per initialization
 * the firmware supports for it, the default one selected.
 */
public class RaidGroupInitPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final ButtonGroup group = new ButtonGroup();
    private final JRadioButton[] buttons;
    private final RaidGroup.Initialization[] types = RaidGroup.Initialization.values();

    /** For a new group of the given level. */
    public RaidGroupInitPanel(RaidManager manager, RaidGroup.Type type) {
        this(manager.getParameters(), type, null);
    }

    /** For a change of an existing group. */
    public RaidGroupInitPanel(RaidGroup raidGroup) {
        this(raidGroup.getManager().getParameters(), null, raidGroup);
    }

    private RaidGroupInitPanel(RaidManager.Parameters params, RaidGroup.Type type, RaidGroup raidGroup) {
        super(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder("Initialization:"));
        buttons = new JRadioButton[types.length];
        GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
        for (int i = 0; i < types.length; i++) {
            buttons[i] = new JRadioButton(types[i].toString());
            boolean supported = raidGroup != null ? params.isSupported(raidGroup, types[i]) :
                params.isSupported(type, types[i]);
            buttons[i].setEnabled(supported);
            group.add(buttons[i]);
            add(buttons[i], gbc);
        }
        setSelectedType(params.getDefaultInitialization());
    }

    /**
     * The selected initialization, or null when none is selected (none supported).
     */
    public RaidGroup.Initialization getSelectedType() {
        for (int i = 0; i < types.length; i++) {
            if (buttons[i].isSelected() && buttons[i].isEnabled())
                return types[i];
        }
        return null;
    }

    public void setSelectedType(RaidGroup.Initialization type) {
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type && buttons[i].isEnabled())
                buttons[i].setSelected(true);
        }
    }
}
