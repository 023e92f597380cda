/*
 * Edits the SAS NVRAM settings of an adapter. The constructor probes the image once for the three
 * settings that have no supports* call, then builds a control only for each setting that is
 * present, with the per-phy speed and muxing choices in a separate "Phys" section. updateDisplay
 * copies the nvram values into the controls, and storeSettings writes them back. Both test the
 * same supports* calls and stored flags that layout used to decide which controls exist. For that
 * reason, the nvram's answers must not change after construction, or a null control would be used.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.hba.nvram.UnsupportedFieldException;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Editor for the SAS NVRAM settings. A control is created only when the nvram offers its
 * setting, so any control field may stay null: the settings with a supports* call are offered
 * when it says so, and the SAS address, interrupt coalescing and command throttle, which have
 * none, when the adapter's image holds them. Per-phy speed and muxing are offered phy by phy.
 */
public class SasNvRamPanel extends NvRamPanel
{
    /**
     * Kept as the SAS-specific type so the SAS getters, setters and supports* calls can be used
     * without casts.
     */
    private final SasNvRam nvram;

    /**
     * Each control is null unless layout created it; the guards in updateDisplay and storeSettings
     * are what keep these fields from being used while null.
     */
    protected JTextField sasAddressField;
    protected JComboBox bootCtrl;
    protected JComboBox intCoalesceCtrl;
    protected JTextField throttleField;
    protected JToggleButton throttlePerLunCtrl;
    protected JToggleButton heartbeatCtrl;
    protected JToggleButton ncqCtrl;
    protected JTextField devWaitTimeField;
    protected JTextField devWaitCountField;
    protected JTextField spinupDelayField;
    protected JComboBox portConfigCtrl;
    protected JComboBox sesModeCtrl;
    /** Per phy; an entry is null when the phy does not offer the setting. */
    protected JComboBox[] phySpeedCtrls;
    /**
     * Same length as phySpeedCtrls, one slot per phy, and null where the phy offers no muxing
     * setting.
     */
    protected JComboBox[] phyMuxingCtrls;

    /** Whether the image holds the settings that have no supports* call. */
    private final boolean hasSasAddress;
    private final boolean hasIntCoalesce;
    private final boolean hasThrottle;



    /**
     * The field must be assigned before the layout runs, because doNvRamPanelLayout queries nvram
     * for the supported settings, their options and their ranges.
     */
    SasNvRamPanel( SasNvRam nvram )
    {
        // The three probes run before layout, which reads the flags to decide on those rows; the
        // flags are never probed again later.
        super( nvram );
        this.nvram = nvram;
        hasSasAddress = holdsSasAddress( nvram );
        hasIntCoalesce = holdsIntCoalesce( nvram );
        hasThrottle = holdsThrottle( nvram );
        doNvRamPanelLayout();
    }


    /**
     * Adds the rows in a fixed order: the adapter settings, then the phy section, then the glue.
     */
    private void doNvRamPanelLayout()
    {
        settingsPanel.setLayout( new GridBagLayout() );
        settingsPanel.setBorder( createMainBorder() );

        if (hasSasAddress) {
            sasAddressField = new JTextField( 20 );
            // Read-only: storeSettings never writes the SAS address.
            sasAddressField.setEditable( false );
            sasAddressField.setName( "SAS address" );
            addPair( "SAS Address:", sasAddressField );
        }
        if (nvram.supportsBootDriver()) {
            bootCtrl = addChoice( "Boot Driver:", "Boot driver", nvram.getBootDriverOptions() );
        }
        if (hasIntCoalesce) {
            intCoalesceCtrl = addChoice( "Interrupt Coalesce:", "Interrupt coalesce",
             nvram.getInterruptCoalesceOptions() );
        }
        if (hasThrottle) {
            // The tooltip range for the throttle comes from the nvram, while the device wait and
            // spinup fields use a fixed 0x00 to 0xff.
            throttleField = addNumber( "Command Throttle:", "Command throttle",
             nvram.getCommandThrottleMin(), nvram.getCommandThrottleMax() );
        }
        if (nvram.supportsCommandThrottlePerLunEnabled()) {
            throttlePerLunCtrl = addFlag( "Throttle Per LUN:", "Command throttle per LUN" );
        }
        if (nvram.supportsHeartbeatEnabled()) {
            heartbeatCtrl = addFlag( "Heartbeat:", "Heartbeat" );
        }
        if (nvram.supportsNcqEnabled()) {
            ncqCtrl = addFlag( "NCQ:", "NCQ" );
        }
        if (nvram.supportsDevWaitTime()) {
            // The tooltip reads "0 - 255"; the limits are only shown, and they are not checked
            // here.
            devWaitTimeField = addNumber( "Device Wait Time:", "Device wait time", 0x00, 0xff );
        }
        if (nvram.supportsDevWaitCount()) {
            devWaitCountField = addNumber( "Device Wait Count:", "Device wait count", 0x00, 0xff );
        }
        if (nvram.supportsSpinupDelay()) {
            spinupDelayField = addNumber( "Spinup Delay:", "Spinup delay", 0x00, 0xff );
        }
        if (nvram.supportsPortConfiguration()) {
            portConfigCtrl = addChoice( "Port Configuration:", "Port configuration",
             nvram.getPortConfigurationOptions() );
        }
        if (nvram.supportsVirtualSesMode()) {
            // The virtual SES options come back as a collection, so they are turned into an array
            // for the JComboBox constructor.
            sesModeCtrl = addChoice( "Virtual SES Mode:", "Virtual SES mode",
             nvram.getVirtualSesModeOptions().toArray() );
        }

        // The phys, one row each, in a section of their own below the adapter settings.
        int phys = nvram.getPhyCount();
        // Sized to the full phy count so the index is the phy number, even when some slots stay
        // null.
        phySpeedCtrls = new JComboBox[phys];
        phyMuxingCtrls = new JComboBox[phys];
        JPanel phyPanel = new JPanel( new GridBagLayout() );
        boolean anySpeed = false;
        boolean anyMuxing = false;
        Insets insets = new Insets( 4, 10, 4, 10 );
        for (int phy = 0; phy < phys; phy++) {
            boolean speed = nvram.supportsPhySpeed( phy );
            boolean muxing = nvram.supportsPhyMuxing( phy );
            // A phy that offers neither setting gets no row, and both of its slots stay null.
            if (!speed && !muxing) {
                continue;
            }
            anySpeed |= speed;
            anyMuxing |= muxing;
            // Row 0 is reserved for the column headers, so phy n goes in row n + 1; rows of
            // skipped phys are empty and take up no height.
            phyPanel.add( new JLabel( "Phy " + phy + ":" ), new GridBagConstraints( 0, phy + 1, 1, 1,
             0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
            // For example, if phy 2 offers only speed, row 3 gets a label and a speed combo, and
            // column 2 stays empty.
            if (speed) {
                phySpeedCtrls[phy] = new JComboBox( nvram.getPhySpeedOptions( phy ) );
                phySpeedCtrls[phy].setName( "Phy " + phy + " speed" );
                phyPanel.add( phySpeedCtrls[phy], new GridBagConstraints( 1, phy + 1, 1, 1, 1.0, 0,
                 GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
            }
            if (muxing) {
                phyMuxingCtrls[phy] = new JComboBox( nvram.getPhyMuxingOptions( phy ) );
                phyMuxingCtrls[phy].setName( "Phy " + phy + " muxing" );
                phyPanel.add( phyMuxingCtrls[phy], new GridBagConstraints( 2, phy + 1, 1, 1, 1.0, 0,
                 GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
            }
        }
        // row starts from the inherited pairs value, and it moves on by one only when the phy
        // section is added, so the glue goes below whatever was placed last.
        int row = pairs;
        // The section, and each of its headers, is added only when at least one phy offers that
        // column.
        if (anySpeed || anyMuxing) {
            if (anySpeed) {
                phyPanel.add( new JLabel( "Phy Speed" ), new GridBagConstraints( 1, 0, 1, 1, 0, 0,
                 GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
            }
            if (anyMuxing) {
                phyPanel.add( new JLabel( "Phy Muxing" ), new GridBagConstraints( 2, 0, 1, 1, 0, 0,
                 GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
            }
            phyPanel.setBorder( new TitledBorder( BorderFactory.createEtchedBorder( Color.WHITE,
             new Color( 134, 134, 134 ) ), "Phys" ) );
            // The section spans the three grid columns of settingsPanel and keeps its preferred
            // width.
            settingsPanel.add( phyPanel, new GridBagConstraints( 0, row++, 3, 1, 0, 0,
             GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 8, 10, 8, 15 ), 0, 0 ) );
        }

        // Vertical glue in the last row absorbs any excess space below the controls.
        GridBagConstraints gbc = new GridBagConstraints( 0, row, GridBagConstraints.REMAINDER,
         GridBagConstraints.REMAINDER, 0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets( 0, 10, 0, 10 ), 0, 0 );
        settingsPanel.add( Box.createVerticalGlue(), gbc );
    }


    /** Copies the nvram values into the controls that layout created. */
    protected void updateDisplay()
    {
        // Relies on the flags and supports* answers being the same as at layout, so that every
        // control touched here exists.
        if (hasSasAddress) {
            try {
                sasAddressField.setText( nvram.getSasAddress().toString() );
            }
            catch (NvRamException ne) {
                // A read that fails here leaves the error text in the read-only field instead of
                // an address.
                sasAddressField.setText( ne.getMessage() );
            }
        }
        if (nvram.supportsBootDriver()) {
            bootCtrl.setSelectedItem( nvram.getBootDriver() );
        }
        if (hasIntCoalesce) {
            intCoalesceCtrl.setSelectedItem( nvram.getInterruptCoalesce() );
        }
        if (hasThrottle) {
            throttleField.setText( Integer.toString( nvram.getCommandThrottle() ) );
        }
        if (nvram.supportsCommandThrottlePerLunEnabled()) {
            throttlePerLunCtrl.setSelected( nvram.getCommandThrottlePerLunEnabled() );
        }
        if (nvram.supportsHeartbeatEnabled()) {
            heartbeatCtrl.setSelected( nvram.getHeartbeatEnabled() );
        }
        if (nvram.supportsNcqEnabled()) {
            ncqCtrl.setSelected( nvram.getNcqEnabled() );
        }
        if (nvram.supportsDevWaitTime()) {
            devWaitTimeField.setText( Integer.toString( nvram.getDevWaitTime() ) );
        }
        if (nvram.supportsDevWaitCount()) {
            devWaitCountField.setText( Integer.toString( nvram.getDevWaitCount() ) );
        }
        if (nvram.supportsSpinupDelay()) {
            spinupDelayField.setText( Integer.toString( nvram.getSpinupDelay() ) );
        }
        if (nvram.supportsPortConfiguration()) {
            portConfigCtrl.setSelectedItem( nvram.getPortConfiguration() );
        }
        if (nvram.supportsVirtualSesMode()) {
            sesModeCtrl.setSelectedItem( nvram.getVirtualSesMode() );
        }
        // Null slots belong to settings a phy does not offer and are skipped.
        for (int phy = 0; phy < phySpeedCtrls.length; phy++) {
            if (phySpeedCtrls[phy] != null) {
                phySpeedCtrls[phy].setSelectedItem( nvram.getPhySpeed( phy ) );
            }
            if (phyMuxingCtrls[phy] != null) {
                phyMuxingCtrls[phy].setSelectedItem( nvram.getPhyMuxing( phy ) );
            }
        }
    }


    /**
     * Writes the controls back to nvram in the same order and under the same guards as
     * updateDisplay. A number that does not parse, or that the nvram refuses, selects its field
     * and throws, which leaves the remaining settings unwritten.
     */
    protected void storeSettings() throws InvalidDataException
    {
        if (nvram.supportsBootDriver()) {
            nvram.setBootDriver( (SasNvRam.BootDriver)bootCtrl.getSelectedItem() );
        }
        if (hasIntCoalesce) {
            nvram.setInterruptCoalesce( (SasNvRam.InterruptCoalesce)intCoalesceCtrl.getSelectedItem() );
        }
        if (hasThrottle) {
            // store is given the field and the matching setter; a failure stops here, and the
            // settings further down stay unwritten.
            store( throttleField, nvram::setCommandThrottle );
        }
        if (nvram.supportsCommandThrottlePerLunEnabled()) {
            nvram.setCommandThrottlePerLunEnabled( throttlePerLunCtrl.isSelected() );
        }
        if (nvram.supportsHeartbeatEnabled()) {
            nvram.setHeartbeatEnabled( heartbeatCtrl.isSelected() );
        }
        if (nvram.supportsNcqEnabled()) {
            nvram.setNcqEnabled( ncqCtrl.isSelected() );
        }
        if (nvram.supportsDevWaitTime()) {
            store( devWaitTimeField, nvram::setDevWaitTime );
        }
        if (nvram.supportsDevWaitCount()) {
            store( devWaitCountField, nvram::setDevWaitCount );
        }
        if (nvram.supportsSpinupDelay()) {
            store( spinupDelayField, nvram::setSpinupDelay );
        }
        if (nvram.supportsPortConfiguration()) {
            nvram.setPortConfiguration( (SasNvRam.Ports)portConfigCtrl.getSelectedItem() );
        }
        if (nvram.supportsVirtualSesMode()) {
            nvram.setVirtualSesMode( (SasNvRam.VirtualSesMode)sesModeCtrl.getSelectedItem() );
        }
        // Only phys that have a control are written; the other phy settings are left as they were
        // in the nvram.
        for (int phy = 0; phy < phySpeedCtrls.length; phy++) {
            if (phySpeedCtrls[phy] != null) {
                nvram.setPhySpeed( phy, (SasNvRam.PhySpeed)phySpeedCtrls[phy].getSelectedItem() );
            }
            if (phyMuxingCtrls[phy] != null) {
                nvram.setPhyMuxing( phy, (SasNvRam.PhyMuxing)phyMuxingCtrls[phy].getSelectedItem() );
            }
        }
    }


    /**
     * Any NvRamException from the read counts as "not present".
     */
    private static boolean holdsSasAddress( SasNvRam nvram )
    {
        try {
            nvram.getSasAddress();
            return true;
        }
        catch (NvRamException ne) {
            return false;
        }
    }

    /**
     * Only an UnsupportedFieldException counts as "not present"; any other exception from the read
     * is not caught here.
     */
    private static boolean holdsIntCoalesce( SasNvRam nvram )
    {
        try {
            nvram.getInterruptCoalesce();
            return true;
        }
        catch (UnsupportedFieldException ufe) {
            return false;
        }
    }

    private static boolean holdsThrottle( SasNvRam nvram )
    {
        try {
            nvram.getCommandThrottle();
            return true;
        }
        catch (UnsupportedFieldException ufe) {
            return false;
        }
    }

    /**
     * Adds a numeric text field, eight columns wide, as a labelled pair; the range is shown only
     * in the tooltip.
     */
    private JTextField addNumber( String label, String name, int min, int max )
    {
        JTextField field = new JTextField( 8 );
        field.setName( name );
        field.setToolTipText( min + " - " + max );
        addPair( label, field );
        return field;
    }

    /**
     * The empty border is the outer one, so there is a 10 pixel margin outside the titled etched
     * frame, not inside it.
     */
    private static Border createMainBorder()
    {
        Border etched = BorderFactory.createEtchedBorder( Color.WHITE,
                new Color(134, 134, 134) );
        Border titled = new TitledBorder( etched, "NVRAM Configuration" );
        Border empty = BorderFactory.createEmptyBorder( 10, 10, 10, 10 );
        return BorderFactory.createCompoundBorder( empty, titled );
    }
}
