/*
 * Abstract base for a panel that edits one NvRam: a scrollable grid of settings above a row of
 * file and NVRAM buttons. Subclasses build the grid with addPair, addChoice and addFlag, and
 * implement updateDisplay to copy the NvRam's values into the controls and storeSettings to copy
 * them back, parsing text fields with getNumber or store. Commit and Save call storeSettings
 * before writing, while Restore, Defaults and Load change the NvRam and then call updateDisplay.
 * The owning tab calls selected() so the display is filled the first time the tab is shown.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.system.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

abstract class NvRamPanel extends JPanel {
    protected static Logger STATUS =
        Logger.getLogger("com.pelravex.hbaconfig.status");

    public static final String DISABLED = "Disabled";
    public static final String ENABLED = "Enabled";
    public static final String DEFAULT = "Default";

    public static final String YES = "Yes";
    public static final String NO = "No";

    protected JButton commitButton = new JButton("Commit");
    protected JButton restoreButton = new JButton("Restore");
    protected JButton defaultButton = new JButton("Defaults");
    protected JButton saveButton = new JButton("Save...");
    protected JButton loadButton = new JButton("Load...");
    protected JPanel buttonPanel = new JPanel(new GridBagLayout());
    protected JPanel settingsPanel = new JPanel(new GridBagLayout());

    /**
     * Shared by every button handler and the subclass hooks; set once in the constructor.
     */
    protected final NvRam nvram;

    public NvRamPanel(NvRam nvram) {
        this.nvram = nvram;

        // Initialize GUI
        try {
            // Any failure while building the GUI is printed and swallowed, so the panel can be
            // left partly built.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        setLayout(new BorderLayout());

        // Commit Listener
        commitButton.setToolTipText("Commit configuration settings");
        commitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The controls are copied into the NvRam before writing; if a field fails to
                    // parse, for example one holding "abc", storeSettings throws and write is
                    // never reached.
                    storeSettings();
                    nvram.write();

                    // Status
                    STATUS.info("NVRAM settings committed.  A system reboot " +
                        "is required for the changes to take effect.");
                } catch (Throwable th) {
                    // Status
                    STATUS.log(Level.SEVERE, th.getMessage() + ".  No NVRAM " +
                        "configuration changes have been made to your card.", th);

                    // Popup
                    String msg = "The commit operation failed.";
                    // Any Throwable, whether a bad field or a write failure, is logged at SEVERE
                    // with its cause and reported in a modal error dialog.
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                        msg, "Commit Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Restore Listener
        restoreButton.setToolTipText("Restore NVRAM settings to cached " +
            "values");
        restoreButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The NvRam goes back to its cached values first, then updateDisplay redraws the
                // controls from it; in the other order the controls would keep showing the
                // discarded edits.
                nvram.restore();
                updateDisplay();

                // Status
                STATUS.info("NVRAM settings restored.  These settings reflect " +
                    "the state of your card.");
            }
        });

        // Defaults Listener
        defaultButton.setToolTipText("Reset NVRAM settings to default values");
        defaultButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The return value of getDefault is not used; the display is redrawn from the
                // NvRam's state after the call.
                nvram.getDefault();
                updateDisplay();

                // Status
                STATUS.info("NVRAM settings reset to default.  Changes will " +
                    "not be enacted until the settings are committed and " +
                    "the system is rebooted.");
            }
        });

        // Save Listener
        saveButton.setToolTipText("Save configuration settings to a file");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    File file = getUserFile("Create Profile", false);
                    if (null != file) {
                        // storeSettings runs first so the profile holds what is on screen; a field
                        // that fails to parse aborts the save before store is called.
                        storeSettings();
                        nvram.store(file.toURL());

                        // Status
                        STATUS.info("NVRAM settings stored in " + file.getName());
                    } else {
                        STATUS.severe("Selection canceled.");
                    }
                } catch (Throwable th) {
                    // Status
                    STATUS.log(Level.SEVERE, "Unable to create NVRAM profile: "
                        + th.getMessage(), th);

                    // Popup
                    String msg = "The save operation failed.";
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                        msg, "Save Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Load Listener
        loadButton.setToolTipText("Load configuration settings from a file");
        loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    File file = getUserFile("Load Profile", true);
                    if (null != file) {
                        // Loading changes the NvRam only and updateDisplay then shows the loaded
                        // values; unlike save, a load failure is only logged, with no dialog.
                        nvram.load(file.toURL());
                        updateDisplay();

                        // Status
                        STATUS.info("NVRAM settings loaded.  Changes will not " +
                            "be enacted until the settings are committed and " +
                            "the system rebooted.");
                    } else {
                        // Status
                        STATUS.severe("Selection canceled.");
                    }
                } catch (Throwable th) {
                    // Status
                    STATUS.log(Level.SEVERE, "Unable to load NVRAM profile: "
                        + th.getMessage(), th);
                }
            }
        });

        // Button Panel
        buttonPanel.add(commitButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(6, 16, 6, 8), 0, 0));
        // Buttons are placed by gridx, not by the order of these calls, so left to right they read
        // Load (0), Save (1), Commit (2), Restore (3), Defaults (4); the 16-pixel insets on Save's
        // right and Commit's left widen the gap between the file buttons and the NVRAM buttons.
        buttonPanel.add(restoreButton, new GridBagConstraints(3, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(6, 8, 6, 8), 0, 0));
        buttonPanel.add(defaultButton, new GridBagConstraints(4, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(6, 8, 6, 8), 0, 0));
        buttonPanel.add(saveButton, new GridBagConstraints(1, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(6, 8, 6, 16), 0, 0));
        buttonPanel.add(loadButton, new GridBagConstraints(0, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(6, 8, 6, 8), 0, 0));

        // Main Panel
        JScrollPane jScrollPane = new JScrollPane(settingsPanel);
        // The settings grid scrolls in the center while the button row stays fixed at the bottom.
        add(jScrollPane, java.awt.BorderLayout.CENTER);

        // Add components
        add(buttonPanel, java.awt.BorderLayout.SOUTH);
    }

    // Updates the display
    protected abstract void updateDisplay();

    // Updates the store data using the display
    protected abstract void storeSettings() throws InvalidDataException;

    // Parses out the number, throwing an exception on failure
    protected static final Number getNumber(JTextField field)
	    throws InvalidDataException {
        try {
            // Parses decimal text as an int: "42" gives 42 and "-3" gives -3, while "", " 42",
            // "1.5" or "0x10" throw NumberFormatException.
            return new Integer(field.getText());
        } catch (NumberFormatException nfe) {
            // The offending text is selected before throwing so the user sees which field to fix,
            // and the field's component name goes into the message.
            selectText(field);
            throw new InvalidDataException(field.getName() + " is not parsable",
                nfe);
        }
    }

    // Selects text and gives focus to the text field
    protected static final void selectText(JTextField field) {
        // Focus plus a full selection let the next keystrokes replace the bad value.
        field.requestFocus();
        field.selectAll();
    }

    // Invoked when this tab is selected
    void selected() {
        // Only the first selection fills the display and reports how the NvRam was read; later
        // selections leave the controls untouched, so unsaved edits survive switching tabs.
        if (!parsed) {
            updateDisplay();

            // Status
            if (nvram.usingDefaultData()) {
                STATUS.severe("Warning: NVRAM could not be read, defaults " +
                    "returned." );
            } else {
                STATUS.info("NVRAM settings loaded.");
            }

            // Set parsed
            parsed = true;
        }
    }

    // Did we parse the data on select?
    private boolean parsed = false;

    // Private Utilities
    private static File getUserFile(String title, boolean open) {
        // On Mac OS X the AWT FileDialog is used, elsewhere a JFileChooser; both paths return null
        // when the user cancels.
        if (OperatingSystem.getLocalInstance().isMacOSX())   // Mac OS X FileDialog
        {
            // Create the file dialog
            FileDialog dlg = new FileDialog(JOptionPane.getRootFrame(), title,
                open ? FileDialog.LOAD : FileDialog.SAVE);

            // Show the dialog
            dlg.setModal(true);
            // The dialog is modal, so setVisible blocks until the user closes it; the chosen name
            // and directory are read after dispose.
            dlg.setVisible(true);
            dlg.dispose();

            // Get the file
            String file = dlg.getFile();
            if (null != file)
                return new File(dlg.getDirectory(), file);
        } else   // Other OS's' JFileChooser
        {
            // Create the dialog
            JFileChooser dlg = new JFileChooser();

            // Show the dialog
            dlg.setDialogTitle(title);
            dlg.setDialogType(open ? JFileChooser.OPEN_DIALOG :
                    JFileChooser.SAVE_DIALOG);
            // Only APPROVE_OPTION yields a file; a cancel or error falls through to return null.
            int option = dlg.showDialog(JOptionPane.getRootFrame(), null);

            // Get the file
            if (JFileChooser.APPROVE_OPTION == option)
                return dlg.getSelectedFile();
        }
        return null;
    }

    // Utility classes
    static class JToggleButton extends javax.swing.JToggleButton {
        /**
         * Inside NvRamPanel this nested class shadows the imported javax.swing.JToggleButton, so
         * addFlag and HackToggleButton use it. It shows selected.toString() while selected and
         * unselected.toString() otherwise; with ENABLED and DISABLED a new flag reads "Disabled"
         * and a click turns it to "Enabled".
         */
        private Object selected;
        private Object unselected;

        public JToggleButton(Object selected, Object unselected) {
            // The button starts unselected, so its initial text comes from the unselected object.
            super(unselected.toString());
            this.selected = selected;
            this.unselected = unselected;
            // A user click changes the selection through the button model rather than through the
            // setSelected override below, so this listener is what keeps the text in step after a
            // click.
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JToggleButton.this.actionPerformed(e);
                }
            });
        }

        public void setSelected(boolean bSelected) {
            super.setSelected(bSelected);
            setText(bSelected ? selected.toString() : unselected.toString());
        }

        public void setState(Object state) throws IllegalArgumentException {
            // Matching uses equals on the two state objects; a state equal to neither, such as
            // null or "Default" for a flag, throws IllegalArgumentException, and setSelected is
            // called only when the selection actually changes.
            if (selected.equals(state)) {
                if (!isSelected())
                    setSelected(true);
            } else
            if (unselected.equals(state)) {
                if (isSelected())
                    setSelected(false);
            } else
                throw new IllegalArgumentException("Illegal state: " + state);
        }

        public Object getState() {
            return isSelected() ? selected : unselected;
        }

        private void actionPerformed(ActionEvent e) {
            setText(isSelected() ? selected.toString() : unselected.toString());
        }
    }

    static class HackToggleButton extends JToggleButton {
        private final HackToggleModel model;

        public HackToggleButton(Object selected, Object unselected) {
            super(selected, unselected);

            // While the superclass constructor runs, the model field is still null, so its own
            // setModel call passes the check in the override below; the hack model is then
            // installed with super.setModel, which skips that check. Without the hack, model stays
            // null and setModel behaves normally.
            if (needsHack()) {
                model = new HackToggleModel();
                super.setModel(model);
            } else
                model = null;
        }

        // Need to fake the button to be enabled, so that the
        // text will be repainted in the black color.
        public void paintComponent(Graphics g) {
            // fakeEnable is raised only for the duration of the superclass paint, so the model
            // reports enabled while the text is drawn and its real state is back before
            // paintComponent returns.
            if (null != model && !model.isEnabled()) {
                model.fakeEnable = true;
                super.paintComponent(g);
                model.fakeEnable = false;
            } else
                super.paintComponent(g);
        }

        // Set the foreground accordingly
        public void setEnabled(boolean enabled) {
            // The foreground colour stands in for the disabled look only when the hack model is
            // installed; otherwise it is left alone.
            if (null != model)
                setForeground(enabled ? Color.BLACK : Color.GRAY);
            super.setEnabled(enabled);
        }

        // Once the hack model is installed it cannot be replaced
        public void setModel(javax.swing.ButtonModel newModel) {
            if (null != model)
                throw new IllegalAccessError("The model cannot be replaced");
            super.setModel(newModel);
        }

        private static boolean needsHack() {
            // Both must hold: os.name exactly "Mac OS X" and java.version starting with "1.4.1",
            // so "1.4.1_01" matches and "1.4.2" does not.
            return System.getProperty("os.name").equals("Mac OS X") &&
                System.getProperty("java.version").startsWith("1.4.1");
        }

        static class HackToggleModel extends javax.swing.JToggleButton.ToggleButtonModel {
            boolean fakeEnable = false;

            public boolean isEnabled() {
                return fakeEnable ? true : super.isEnabled();
            }
        }
    }

    /**
     * Pairs an int with its display text; equality and hashCode use only the int, so new
     * PciTimerValue(0, "Default") equals new PciTimerValue(0) although they display "Default" and
     * "0".
     */
    static class PciTimerValue {
        private int value;
        private String display;

        protected PciTimerValue(int value) {
            this(value, Integer.toString(value));
        }

        protected PciTimerValue(int value, String display) {
            this.value = value;
            this.display = display;
        }

        public String toString() {
            return display;
        }

        public boolean equals(Object o) {
            return o instanceof PciTimerValue ? ((PciTimerValue)o).value == value :
                false;
        }

        public int hashCode() {
            return value;
        }
    }

    /** Number of label and control pairs laid out so far, one to a row. */
    protected int pairs = 0;

    /** A setter of a number setting. */
    protected interface NumberSetter
    {
        void set( int value ) throws InvalidDataException;
    }

    /**
     * Parses the field and hands the number to the setter, which checks the range. A refused
     * number selects its field, as one that does not parse does.
     */
    protected static void store( JTextField field, NumberSetter setter ) throws InvalidDataException
    {
        // A field that does not parse fails inside getNumber, which has already selected it, so
        // the setter is never called; an out-of-range number such as "300" does reach the setter
        // and is selected in the catch below when refused.
        int value = getNumber( field ).intValue();
        try {
            setter.set( value );
        }
        catch (InvalidDataException ide) {
            selectText( field );
            throw ide;
        }
    }

    protected JComboBox addChoice( String label, String name, Object[] options )
    {
        // Each option is shown through its toString, which is why values such as PciTimerValue
        // carry their own display text.
        JComboBox box = new JComboBox( options );
        box.setName( name );
        addPair( label, box );
        return box;
    }

    protected JToggleButton addFlag( String label, String name )
    {
        JToggleButton button = new JToggleButton( ENABLED, DISABLED );
        button.setName( name );
        addPair( label, button );
        return button;
    }

    /**
     * Lays the pairs out one to a row: the label in column 0, the control at its own width in
     * column 1; column 2 takes the spare width.
     */
    protected void addPair( String label, JComponent control )
    {
        // pairs is post-incremented, so the first pair goes in row 0, the second in row 1, and so
        // on; only addPair advances it.
        int row = pairs++;
        settingsPanel.add( new JLabel( label ), new GridBagConstraints( 0, row, 1, 1, 0, 0,
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 8, 10, 8, 5 ), 0, 0 ) );
        settingsPanel.add( control, new GridBagConstraints( 1, row, 1, 1, 0, 0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 8, 5, 8, 15 ), 0, 0 ) );
        // The glue is the only cell with a weightx, 1.0, so all spare width goes to column 2 and
        // the label and control stay packed at the left.
        settingsPanel.add( Box.createHorizontalGlue(), new GridBagConstraints( 2, row, 1, 1, 1.0, 0,
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }
}
