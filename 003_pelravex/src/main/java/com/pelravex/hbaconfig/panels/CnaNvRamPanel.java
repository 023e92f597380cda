/*
 * Builds a settings grid for a CNA NVRAM object and copies values between that object and the
 * grid's editors. Each feature the NVRAM reports as supported gets one row: a label, then a combo
 * box or toggle filled from the NVRAM's option lists. updateDisplay loads the NVRAM's current
 * values into the controls, and storeSettings writes the control values back. Both methods test
 * the same supports flags the layout used, so they only touch controls that were created. A shared
 * listener watches the LLI toggle and the interrupt coalesce choice, and enables or disables the
 * LLI moderation row from them.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.nvram.BootDriver;
import com.pelravex.hba.nvram.CnaNvRam;
import com.pelravex.hba.nvram.DeviceDiscovery;
import com.pelravex.hba.nvram.InterruptCoalesce;
import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.LliModeration;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class CnaNvRamPanel extends NvRamPanel
{
    /**
     * Kept as the CNA subtype so its feature checks, getters and setters can be called; the same
     * object is also handed to the superclass.
     */
    private final CnaNvRam nvram;

    /**
     * Each control field stays null when its feature is unsupported, which is why every later use
     * sits behind the matching supports check.
     */
    protected JComboBox bootCtrl;
    protected JComboBox frameSizeCtrl;
    protected JComboBox deviceDiscoveryCtrl;
    protected JComboBox intCoalesceCtrl;
    protected JToggleButton lliCoalesceCtrl; 
    protected JComboBox lliModerationCtrl;
    protected JSpinner spinupDelay;
    protected JToggleButton vlanDiscoveryCtrl;


    CnaNvRamPanel( CnaNvRam nvram )
    {
        super( nvram );
        this.nvram = nvram;
        // Layout must run after nvram is assigned, because every row depends on the NVRAM's
        // supports flags and option lists.
        doNvRamPanelLayout();
    }


    private void doNvRamPanelLayout()
    {
        settingsPanel.setLayout( new GridBagLayout() );
        settingsPanel.setBorder( createMainBorder() );
        
        // With gridy RELATIVE, each component goes just below the last one added in the same
        // column; rows stay aligned because every block adds its label at gridx 0 and then its
        // control at gridx 1.
        GridBagConstraints gbc = new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 10, 10 ), 0, 0 );

        // Boot driver
        if (nvram.supportsBootDriver()) {
            gbc.gridx = 0;
            settingsPanel.add( new JLabel( "Boot Driver:" ), gbc );

            // The combo items are the NVRAM's own option objects, which is what lets storeSettings
            // cast the selection back to BootDriver.
            bootCtrl = new JComboBox( nvram.getBootDriverOptions().toArray() );
            bootCtrl.setName( "Boot driver" );
            gbc.gridx = 1;
            settingsPanel.add( bootCtrl, gbc );
        }

        if (nvram.supportsMaxFrameSize()) {
            gbc.gridx = 0;
            settingsPanel.add( new JLabel( "Frame Size:" ), gbc );
            
            // Frame size options are passed in directly rather than converted with toArray;
            // storeSettings reads the selection back as an Integer.
            frameSizeCtrl = new JComboBox( nvram.getMaxFrameSizeOptions() );
            frameSizeCtrl.setName( "Frame size" );
            gbc.gridx = 1;
            settingsPanel.add( frameSizeCtrl, gbc );
       }

        if (nvram.supportsDeviceDiscovery()) {
            gbc.gridx = 0;
            settingsPanel.add( new JLabel( "Device Discovery:" ), gbc );

            deviceDiscoveryCtrl = new JComboBox( nvram.getDeviceDiscoveryOptions().toArray() );
            deviceDiscoveryCtrl.setName( "Device discovery" );
            gbc.gridx = 1;
            settingsPanel.add( deviceDiscoveryCtrl, gbc );
        }

        if (nvram.supportsInterruptCoalesce()) {
            gbc.gridx = 0;
            settingsPanel.add( new JLabel( "Interrupt Coalesce:" ), gbc );

            intCoalesceCtrl = new JComboBox( nvram.getInterruptCoalesceOptions().toArray() );
            intCoalesceCtrl.setName( "Interrupt coalesce" );
            gbc.gridx = 1;
            settingsPanel.add( intCoalesceCtrl, gbc );
        }

        if (nvram.supportsLowLatencyInterrupts()) {
            gbc.gridx = 0;
            settingsPanel.add( new JLabel( "FCoE LLI:" ), gbc );

            lliCoalesceCtrl = new JToggleButton( "Enabled", "Disabled" );
            lliCoalesceCtrl.setName( "FCoE LLI" );
            lliCoalesceCtrl.setToolTipText( "FCoE low latency interrupt coalescing" );
            gbc.gridx = 1;
            settingsPanel.add( lliCoalesceCtrl, gbc );
            
            // Moderation is nested inside the LLI block, so its row exists only when both LLI and
            // LLI moderation are supported.
            if (nvram.supportsLliModeration()) {
                final JLabel label = new JLabel( "LLI Moderation:" );
                gbc.gridx = 0;
                settingsPanel.add( label, gbc );

                lliModerationCtrl = new JComboBox( nvram.getLliModerationOptions().toArray() );
                lliModerationCtrl.setName( "LLI Moderation" );
                gbc.gridx = 1;
                settingsPanel.add( lliModerationCtrl, gbc );

                // Enables moderation only when the LLI toggle is selected and the coalesce choice
                // is not DISABLED; with no coalesce combo, intCoal stays null and only the toggle
                // decides. Example: toggle on with coalesce DISABLED greys out both the label and
                // the combo.
                ItemListener l = new ItemListener() {
                    @Override public void itemStateChanged( ItemEvent e )
                    {
                        Object intCoal = null;
                        if (intCoalesceCtrl != null) {
                            intCoal = intCoalesceCtrl.getSelectedItem();
                        }
                        boolean enabled = (intCoal != InterruptCoalesce.DISABLED)
                         && lliCoalesceCtrl.isSelected();
                        label.setEnabled( enabled );
                        lliModerationCtrl.setEnabled( enabled );
                    }
                };
                // Run once with a null event to set the starting enabled state; the body never
                // reads the event.
                l.itemStateChanged( null );
                lliCoalesceCtrl.addItemListener( l );
                if (intCoalesceCtrl != null) {
                    // The coalesce combo is built earlier in this method, so it already exists
                    // here whenever coalescing is supported.
                    intCoalesceCtrl.addItemListener( l );
                }
            }
        }

        if (nvram.supportsVLanDiscovery()) {
            gbc.gridx = 0;
            settingsPanel.add( new JLabel( "FIP VLAN Discovery:" ), gbc );

            vlanDiscoveryCtrl = new JToggleButton( "Enabled", "Disabled" );
            vlanDiscoveryCtrl.setName( "FIP VLAN discovery" );
            gbc.gridx = 1;
            settingsPanel.add( vlanDiscoveryCtrl, gbc );
        }

        // Vertical glue in the last row absorbs any excess space
        // below the controls:
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // Zeroing the vertical insets keeps the glue row from adding a gap. This does not affect
        // earlier rows, because GridBagLayout keeps its own copy of the constraints passed for
        // each component.
        gbc.insets.top = 0;
        gbc.insets.bottom = 0;
        settingsPanel.add( Box.createVerticalGlue(), gbc );
    }


    /**
     * A combo that is not editable keeps its current selection when asked to select a value
     * missing from its list. Changing the coalesce selection fires its item listener, which
     * re-evaluates the moderation row.
     */
    protected void updateDisplay()
    {
        if (nvram.supportsBootDriver()) {
            bootCtrl.setSelectedItem( nvram.getBootDriver() );
        }
        if (nvram.supportsMaxFrameSize()) {
            frameSizeCtrl.setSelectedItem( nvram.getMaxFrameSize() );
        }
        if (nvram.supportsDeviceDiscovery()) {
            deviceDiscoveryCtrl.setSelectedItem( nvram.getDeviceDiscovery() );
        }
        if (nvram.supportsInterruptCoalesce()) {
            intCoalesceCtrl.setSelectedItem( nvram.getInterruptCoalesce() );
        }
        if (nvram.supportsLowLatencyInterrupts()) {
            lliCoalesceCtrl.setSelected( nvram.getLowLatencyInterrupts() );
            if (nvram.supportsLliModeration()) {
                lliModerationCtrl.setSelectedItem( nvram.getLliModeration() );
            }
        }
        if (nvram.supportsVLanDiscovery()) {
            vlanDiscoveryCtrl.setSelected( nvram.getVLanDiscovery() );
        }
    }


    /**
     * Settings are written in layout order, so if a setter throws InvalidDataException, the values
     * written before it stay written. The casts rely on the combo items being the objects the
     * NVRAM supplied.
     */
    protected void storeSettings() throws InvalidDataException
    {
        if (nvram.supportsBootDriver()) {
            nvram.setBootDriver( (BootDriver)bootCtrl.getSelectedItem() );
        }
        if (nvram.supportsMaxFrameSize()) {
            nvram.setMaxFrameSize( (Integer)frameSizeCtrl.getSelectedItem() );
        }
        if (nvram.supportsDeviceDiscovery()) {
            nvram.setDeviceDiscovery( (DeviceDiscovery)deviceDiscoveryCtrl.getSelectedItem() );
        }
        if (nvram.supportsInterruptCoalesce()) {
            nvram.setInterruptCoalesce( (InterruptCoalesce)intCoalesceCtrl.getSelectedItem() );
        }
        if (nvram.supportsLowLatencyInterrupts()) {
            nvram.setLowLatencyInterrupts( lliCoalesceCtrl.isSelected() );
            if (nvram.supportsLliModeration()) {
                // The moderation value is stored even while its combo is disabled by the listener.
                nvram.setLliModeration( (LliModeration)lliModerationCtrl.getSelectedItem() );
            }
        }
        if (nvram.supportsVLanDiscovery()) {
            nvram.setVLanDiscovery( vlanDiscoveryCtrl.isSelected() );
        }
    }


    /**
     * The outer empty border leaves a 10-pixel margin around the etched, titled frame.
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
