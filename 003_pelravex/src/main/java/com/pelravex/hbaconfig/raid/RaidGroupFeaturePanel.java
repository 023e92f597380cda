/*
 * Edits a set of RaidGroup.Feature values with one check box per constant, in declaration order.
 * boxes[i] always belongs to features[i], and getFeatures and setFeatures convert between the box
 * states and a set through that shared index.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Chooses the options (features) of a RAID group: one check box per option.
 */
public class RaidGroupFeaturePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * features and boxes are parallel arrays of the same length, filled once in the constructor.
     */
    private final RaidGroup.Feature[] features = RaidGroup.Feature.values();
    private final JCheckBox[] boxes = new JCheckBox[features.length];

    public RaidGroupFeaturePanel(RaidManager manager) {
        super(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder("Options:"));
        // gridy RELATIVE places each box below the previous one, giving a single column.
        GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0);
        for (int i = 0; i < features.length; i++) {
            boxes[i] = new JCheckBox(features[i].toString());
            add(boxes[i], gbc);
        }
    }

    public Set<RaidGroup.Feature> getFeatures() {
        // Each call builds a new EnumSet, so changing the result does not touch the boxes.
        Set<RaidGroup.Feature> set = EnumSet.noneOf(RaidGroup.Feature.class);
        for (int i = 0; i < features.length; i++) {
            if (boxes[i].isSelected())
                set.add(features[i]);
        }
        return set;
    }

    public void setFeatures(Set<RaidGroup.Feature> set) {
        // A null set unchecks every box, the same as an empty set.
        for (int i = 0; i < features.length; i++)
            boxes[i].setSelected(set != null && set.contains(features[i]));
    }
}
