/*
 * Builds the properties dialogs of the RAID screen from one shared instance. newDialog(Object)
 * sends a RaidGroup to newGroupDialog and casts anything else to Device, which gets a read-only
 * DeviceInfoPanel and a single OK. Both paths go through the protected newDialog(title, panel,
 * optionType, action), which wraps the panel in a JOptionPane dialog. That dialog listens for the
 * pane's value to run the OK action and then dispose. Group dialogs put an info grid above a
 * feature panel and send the manager a feature set only when it changed. Dialogs come back packed
 * but not shown.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.Device;
import com.pelravex.vda.RaidGroup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Makes the properties dialogs of the RAID screen: a drive's properties (read only) and a RAID
 * group's properties, whose options can be changed.
 */
public class InfoPanelFactory
{
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    /**
     * The instance is created eagerly; the constructor is protected, so only subclasses and code
     * in this package can make others.
     */
    private static final InfoPanelFactory INSTANCE = new InfoPanelFactory();

    protected InfoPanelFactory()
    {
    }

    public static InfoPanelFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * The properties dialog of a device or a RAID group.
     */
    public JDialog newDialog(Object item)
    {
        if (item instanceof RaidGroup)
            return newGroupDialog((RaidGroup)item);
        // Any item that is not a RaidGroup is cast here, so other types throw ClassCastException
        // and null fails at getName.
        Device dev = (Device)item;
        JDialog dlg = newDialog(dev.getName() + " Properties", new DeviceInfoPanel(dev),
                                JOptionPane.DEFAULT_OPTION, null);
        dlg.pack();
        return dlg;
    }

    /**
     * A dialog with the panel above its buttons. With an OK action the buttons are the action's
     * and Cancel (optionType OK_CANCEL_OPTION) or the action's alone; OK runs the action and
     * closes the dialog. Without one there is a single OK that closes it.
     */
    protected JDialog newDialog(String title, JPanel panel, int optionType, final AbstractAction okAction)
    {
        // options[0] is always the button that triggers the OK action, and the listener depends on
        // that. For example, an action named "Apply" with OK_CANCEL_OPTION gives {"Apply",
        // "Cancel"}.
        final Object[] options =
            okAction == null ? new Object[] { "OK" } :
            optionType == JOptionPane.OK_CANCEL_OPTION ?
                new Object[] { okAction.getValue(AbstractAction.NAME), "Cancel" } :
                new Object[] { okAction.getValue(AbstractAction.NAME) };

        // Because explicit options are passed, the pane shows these buttons; optionType only
        // decided which array was built above.
        final JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, optionType,
                                                 null, options, options[0]);
        final JDialog dlg = pane.createDialog(JOptionPane.getRootFrame(), title);
        // A button click sets the pane's value to that option object; closing the window sets
        // JOptionPane.CLOSED_OPTION instead.
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                Object value = e.getNewValue();
                // The reset value and null are ignored, so resetting the pane never runs the
                // action or disposes the dialog.
                if (value == JOptionPane.UNINITIALIZED_VALUE || value == null)
                    return;
                // Only options[0] runs the action; Cancel or a closed window skips it and still
                // disposes the dialog.
                if (okAction != null && value.equals(options[0]))
                    okAction.actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED,
                                                             String.valueOf(value)));
                // The action runs to its end before the dialog is disposed, on the same listener
                // call.
                dlg.dispose();
            }
        });
        return dlg;
    }

    private JDialog newGroupDialog(final RaidGroup group)
    {
        final RaidGroupFeaturePanel features = new RaidGroupFeaturePanel(group.getManager());
        // The boxes start out checked for the group's current features; setFeatures treats a null
        // set as none checked.
        features.setFeatures(group.getAttributes().getEnabledFeatures());
        JPanel panel = new JPanel(new java.awt.BorderLayout());
        panel.add(newGroupInfo(group), java.awt.BorderLayout.NORTH);
        panel.add(features, java.awt.BorderLayout.CENTER);
        AbstractAction ok = new AbstractAction("OK")
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                // Set equality ignores the set's implementation, so an unchanged choice skips the
                // manager call entirely.
                if (features.getFeatures().equals(group.getAttributes().getEnabledFeatures()))
                    return;
                try
                {
                    // The whole chosen set is sent with an empty argument map. The dialog closes
                    // whether or not this call fails; a failure is only logged.
                    group.getManager().setFeatures(group, features.getFeatures(),
                                                   Collections.<com.pelravex.vda.RaidManager.Argument, Object>emptyMap());
                    STATUS.info("The options of RAID Group \"" + group.getName() + "\" were changed.");
                }
                catch (IOException ioe)
                {
                    STATUS.log(Level.SEVERE, "Unable to change the options of \"" + group.getName() +
                               "\": " + ioe.getMessage(), ioe);
                }
            }
        };
        JDialog dlg = newDialog(group.getName() + " Properties", panel, JOptionPane.OK_CANCEL_OPTION, ok);
        dlg.pack();
        return dlg;
    }

    /**
     * Label and value rows: name, level, capacity, status and member count.
     */
    private static JPanel newGroupInfo(RaidGroup group)
    {
        JPanel panel = new JPanel(new GridBagLayout());
        RaidGroup.Attributes attrs = group.getAttributes();
        // Capacity is formatted through CapacityFormat, while the members value is a boxed count.
        Object[][] rows = {
            { "Name:", group.getName() },
            { "Level:", attrs.getType() },
            { "Capacity:", CapacityFormat.getInstance().format(attrs.getCapacity()) },
            { "Status:", attrs.getStatus() },
            { "Members:", group.getMembers().size() },
        };
        // With gridy RELATIVE, each label goes below the previous label in column 0 and each value
        // below the previous value in column 1, so the rows line up.
        GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 4), 0, 0);
        for (Object[] row : rows)
        {
            gbc.gridx = 0;
            panel.add(new JLabel(row[0].toString()), gbc);
            gbc.gridx = 1;
            // String.valueOf turns a null level or status into the text "null" rather than
            // throwing.
            panel.add(new JLabel(String.valueOf(row[1])), gbc);
        }
        return panel;
    }
}
