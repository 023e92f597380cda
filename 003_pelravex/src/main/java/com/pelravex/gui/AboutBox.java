package com.pelravex.gui;

import com.pelravex.jar.AppComponent;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The About dialog: the product's icon, name, version, copyright and web address, and the
 * versions of its components. The dialog is packed; the caller places and shows it.
 */
public class AboutBox extends JDialog
{
    public AboutBox(Frame owner, String moduleName, String version, String copyright,
                    String webAddress, ImageIcon icon, List<AppComponent> components)
    {
        super(owner, "About " + moduleName);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);

        JPanel info = new JPanel(new GridBagLayout());
        info.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        // With gridy RELATIVE each add lands below the previous row; the panel copies the
        // constraints on each add, so later changes to insets affect only rows added after them.
        GridBagConstraints gbc = new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                                                        GridBagConstraints.WEST,
                                                        GridBagConstraints.NONE,
                                                        new Insets(2, 15, 2, 0), 0, 0);
        JLabel name = new JLabel(moduleName);
        // Bold and two points larger than the label's default font.
        name.setFont(name.getFont().deriveFont(Font.BOLD, name.getFont().getSize2D() + 2));
        info.add(name, gbc);
        info.add(new JLabel("Version " + version), gbc);
        info.add(new JLabel(copyright), gbc);
        // A null address adds no link row.
        if (webAddress != null)
        {
            info.add(new Hyperlink(webAddress), gbc);
        }
        // A null or empty list adds no "Components:" heading either.
        if (components != null && !components.isEmpty())
        {
            gbc.insets = new Insets(10, 15, 2, 0);
            info.add(new JLabel("Components:"), gbc);
            // Entries are indented 10 pixels further than the heading (25 against 15).
            gbc.insets = new Insets(2, 25, 2, 0);
            for (AppComponent c : components)
            {
                Object v = c.getVersion();
                // A component whose version is null shows its name followed by "(unknown
                // version)".
                info.add(new JLabel(c.getName() + " " + (v != null ? v : "(unknown version)")), gbc);
            }
        }
        if (icon != null)
        {
            // Added last but placed at gridx 0, gridy 0 with height REMAINDER, so it sits left of
            // every text row, anchored to the top.
            info.add(new JLabel(icon), new GridBagConstraints(0, 0, 1, GridBagConstraints.REMAINDER,
                                                              0, 0, GridBagConstraints.NORTH,
                                                              GridBagConstraints.NONE,
                                                              new Insets(2, 0, 2, 0), 0, 0));
        }

        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(info, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter triggers OK and so closes the dialog.
        getRootPane().setDefaultButton(ok);
        // Runs after every row is added, so the size fits all of them.
        pack();
    }
}
