/*
 * Edits a FibreNvRam through one grid of labelled controls that the constructor builds in a fixed
 * order. The adapter names go into read-only text fields. Enumerated settings become combo boxes
 * whose items come from the nvram's option getters. Numeric settings become text fields whose
 * tooltip shows the nvram's min and max. updateDisplay copies nvram values into the controls, and
 * storeSettings writes them back through the nvram setters, with numbers passing through the
 * inherited store helper. Both walk the settings in the same order as the layout, and both depend
 * on the nvram's supports* answers staying the same as they were at layout time.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.NvRamException;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Editor for the Fibre Channel NVRAM settings. As in the CNA panel, a control is created only when
 * the nvram reports support for its setting, so any control field may stay null, and every method
 * checks the same supports* call before touching a control. The names of the adapter are shown
 * read-only; numbers are typed and checked against the nvram's min and max when stored.
 */
public class FibreNvRamPanel extends NvRamPanel
{
    /**
     * The nvram itself is also passed to NvRamPanel; this typed copy gives access to the
     * Fibre-specific getters and setters.
     */
    private final FibreNvRam nvram;

    /**
     * Read-only name fields, filled by updateDisplay and never written back by storeSettings.
     */
    protected JTextField wwnField;
    protected JTextField portNameField;
    protected JTextField nodeNameField;
    /**
     * Combo boxes hold the items returned by the matching get*Options call. storeSettings casts
     * the selected item back to the matching FibreNvRam type, or to Number for the frame size.
     */
    protected JComboBox biosCtrl;
    protected JComboBox connectionModeCtrl;
    protected JComboBox dataRateCtrl;
    protected JComboBox frameSizeCtrl;
    /**
     * Free-text numeric fields. Their text is parsed and checked only when storeSettings calls
     * store.
     */
    protected JTextField hardAddressField;
    protected JTextField execThrottleField;
    protected JComboBox intCoalesceCtrl;
    protected JComboBox deviceDiscoveryCtrl;
    protected JTextField portDownRetryField;
    protected JTextField portDownTimeoutField;
    protected JTextField loopResetDelayField;
    protected JTextField loopRetryField;
    protected JTextField spinupDelayField;
    protected JTextField maxLunsField;
    protected JTextField iocbAllocationField;
    protected JTextField pciLatencyTimerField;
    protected JComboBox pciMemoryWriteCtrl;
    protected JComboBox classOfServiceCtrl;
    protected JComboBox duplexingCtrl;
    protected JComboBox enableLunsCtrl;
    protected JComboBox fairnessCtrl;



    /**
     * The field must be assigned before the layout runs, because doNvRamPanelLayout queries nvram
     * for the supported settings, their options and their ranges.
     */
    FibreNvRamPanel( FibreNvRam nvram )
    {
        super( nvram );
        this.nvram = nvram;
        doNvRamPanelLayout();
    }


    private void doNvRamPanelLayout()
    {
        // Every control goes through addPair, which places it in settingsPanel's grid, so this
        // layout must be set before the first add.
        settingsPanel.setLayout( new GridBagLayout() );
        settingsPanel.setBorder( createMainBorder() );

        // Each control is created only when its supports* call returns true. Its field stays null
        // otherwise, which is why updateDisplay and storeSettings repeat the same guard.
        if (nvram.supportsWWN()) {
            wwnField = addName( "World Wide Name:" );
        }
        if (nvram.supportsPortName()) {
            portNameField = addName( "Port Name:" );
        }
        if (nvram.supportsNodeName()) {
            nodeNameField = addName( "Node Name:" );
        }
        if (nvram.supportsBios()) {
            // The first string is the row label and the second is the control's name.
            biosCtrl = addChoice( "Boot Driver:", "Boot driver", nvram.getBiosOptions() );
        }
        if (nvram.supportsConnectionMode()) {
            connectionModeCtrl = addChoice( "Connection Mode:", "Connection mode",
             nvram.getConnectionModeOptions() );
        }
        if (nvram.supportsDataRate()) {
            dataRateCtrl = addChoice( "Data Rate:", "Data rate", nvram.getDataRateOptions() );
        }
        if (nvram.supportsMaxFrameSize()) {
            frameSizeCtrl = addChoice( "Frame Size:", "Frame size", nvram.getMaxFrameSizeOptions() );
        }
        if (nvram.supportsHardAddress()) {
            // The min and max are read once, here, and appear only in the tooltip.
            hardAddressField = addNumber( "Hard Address:", "Hard address",
             nvram.getHardAddressMin(), nvram.getHardAddressMax() );
        }
        if (nvram.supportsExecutionThrottle()) {
            execThrottleField = addNumber( "Execution Throttle:", "Execution throttle",
             nvram.getExecThrottleMin(), nvram.getExecThrottleMax() );
        }
        if (nvram.supportsInterruptCoalesce()) {
            intCoalesceCtrl = addChoice( "Interrupt Coalesce:", "Interrupt coalesce",
             nvram.getInterruptCoalesceOptions() );
        }
        if (nvram.supportsDeviceDiscovery()) {
            deviceDiscoveryCtrl = addChoice( "Device Discovery:", "Device discovery",
             nvram.getDeviceDiscoveryOptions() );
        }
        if (nvram.supportsPortDownRetryCount()) {
            portDownRetryField = addNumber( "Port Down Retry Count:", "Port down retry count",
             nvram.getPortDownRetryMin(), nvram.getPortDownRetryMax() );
        }
        if (nvram.supportsPortDownTimeout()) {
            portDownTimeoutField = addNumber( "Port Down Timeout:", "Port down timeout",
             nvram.getPortDownTimeoutMin(), nvram.getPortDownTimeoutMax() );
        }
        if (nvram.supportsLoopResetDelay()) {
            loopResetDelayField = addNumber( "Loop Reset Delay:", "Loop reset delay",
             nvram.getLoopResetDelayMin(), nvram.getLoopResetDelayMax() );
        }
        if (nvram.supportsLoopRetryCount()) {
            loopRetryField = addNumber( "Loop Retry Count:", "Loop retry count",
             nvram.getLoopRetryMin(), nvram.getLoopRetryMax() );
        }
        if (nvram.supportsSpinupDelay()) {
            spinupDelayField = addNumber( "Spinup Delay:", "Spinup delay",
             nvram.getSpinupDelayMin(), nvram.getSpinupDelayMax() );
        }
        if (nvram.supportsMaxLunsPerTarg()) {
            maxLunsField = addNumber( "Max LUNs Per Target:", "Max LUNs per target",
             nvram.getMaxLunsPerTargMin(), nvram.getMaxLunsPerTargMax() );
        }
        if (nvram.supportsIOCBAlloc()) {
            iocbAllocationField = addNumber( "IOCB Allocation:", "IOCB allocation",
             nvram.getIOCBAllocationMin(), nvram.getIOCBAllocationMax() );
        }
        if (nvram.supportsPciLatencyTimer()) {
            pciLatencyTimerField = addNumber( "PCI Latency Timer:", "PCI latency timer",
             nvram.getPciLatencyTimerMin(), nvram.getPciLatencyTimerMax() );
        }
        if (nvram.supportsPciMemoryWrite()) {
            pciMemoryWriteCtrl = addChoice( "PCI Memory Write:", "PCI memory write",
             nvram.getPciMemoryWriteOptions() );
        }
        if (nvram.supportsClassOfService()) {
            classOfServiceCtrl = addChoice( "Class Of Service:", "Class of service",
             nvram.getClassOfServiceOptions() );
        }
        if (nvram.supportsDuplexing()) {
            duplexingCtrl = addChoice( "Duplexing:", "Duplexing", nvram.getDuplexingOptions() );
        }
        if (nvram.supportsEnableLuns()) {
            enableLunsCtrl = addChoice( "Enable LUNs:", "Enable LUNs", nvram.getEnableLUNsOptions() );
        }
        if (nvram.supportsFairness()) {
            fairnessCtrl = addChoice( "Fairness:", "Fairness", nvram.getFairnessOptions() );
        }

        // Vertical glue in the last row absorbs any excess space below the controls.
        GridBagConstraints gbc = new GridBagConstraints( 0, pairs, GridBagConstraints.REMAINDER,
         GridBagConstraints.REMAINDER, 0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets( 0, 10, 0, 10 ), 0, 0 );
        // The glue sits at row index pairs, taken from NvRamPanel, with weighty 1.0 and REMAINDER
        // width and height. It therefore takes the leftover height and keeps the controls packed
        // at the top.
        settingsPanel.add( Box.createVerticalGlue(), gbc );
    }


    /**
     * Copies the nvram values into the controls that layout created. A name that cannot be read
     * shows its error instead.
     */
    protected void updateDisplay()
    {
        // A name getter that throws NvRamException does not stop the update: its field shows the
        // exception's message, and the remaining settings are still shown.
        if (nvram.supportsWWN()) {
            try {
                wwnField.setText( nvram.getWorldWideName().toString() );
            }
            catch (NvRamException ne) {
                wwnField.setText( ne.getMessage() );
            }
        }
        if (nvram.supportsPortName()) {
            try {
                portNameField.setText( nvram.getPortName().toString() );
            }
            catch (NvRamException ne) {
                portNameField.setText( ne.getMessage() );
            }
        }
        if (nvram.supportsNodeName()) {
            try {
                nodeNameField.setText( nvram.getNodeName().toString() );
            }
            catch (NvRamException ne) {
                nodeNameField.setText( ne.getMessage() );
            }
        }
        if (nvram.supportsBios()) {
            // setSelectedItem matches by equals, so the value returned by getBios must equal one
            // of the items from getBiosOptions for the box to show it.
            biosCtrl.setSelectedItem( nvram.getBios() );
        }
        if (nvram.supportsConnectionMode()) {
            connectionModeCtrl.setSelectedItem( nvram.getConnectionMode() );
        }
        if (nvram.supportsDataRate()) {
            dataRateCtrl.setSelectedItem( nvram.getDataRate() );
        }
        if (nvram.supportsMaxFrameSize()) {
            // The frame size goes through selectNumber instead of setSelectedItem. An Integer 2048
            // option and a Long 2048 value are not equal under equals, but their intValue() values
            // match.
            selectNumber( frameSizeCtrl, nvram.getMaxFrameSize() );
        }
        if (nvram.supportsHardAddress()) {
            // Numbers are shown in plain decimal, for example 16 becomes "16", which is the text
            // that store later parses.
            hardAddressField.setText( Integer.toString( nvram.getHardAddress() ) );
        }
        if (nvram.supportsExecutionThrottle()) {
            execThrottleField.setText( Integer.toString( nvram.getExecThrottle() ) );
        }
        if (nvram.supportsInterruptCoalesce()) {
            intCoalesceCtrl.setSelectedItem( nvram.getInterruptCoalesce() );
        }
        if (nvram.supportsDeviceDiscovery()) {
            deviceDiscoveryCtrl.setSelectedItem( nvram.getDeviceDiscovery() );
        }
        if (nvram.supportsPortDownRetryCount()) {
            portDownRetryField.setText( Integer.toString( nvram.getPortDownRetry() ) );
        }
        if (nvram.supportsPortDownTimeout()) {
            portDownTimeoutField.setText( Integer.toString( nvram.getPortDownTimeout() ) );
        }
        if (nvram.supportsLoopResetDelay()) {
            loopResetDelayField.setText( Integer.toString( nvram.getLoopResetDelay() ) );
        }
        if (nvram.supportsLoopRetryCount()) {
            loopRetryField.setText( Integer.toString( nvram.getLoopRetry() ) );
        }
        if (nvram.supportsSpinupDelay()) {
            spinupDelayField.setText( Integer.toString( nvram.getSpinupDelay() ) );
        }
        if (nvram.supportsMaxLunsPerTarg()) {
            maxLunsField.setText( Integer.toString( nvram.getMaxLunsPerTarg() ) );
        }
        if (nvram.supportsIOCBAlloc()) {
            iocbAllocationField.setText( Integer.toString( nvram.getIOCBAllocation() ) );
        }
        if (nvram.supportsPciLatencyTimer()) {
            pciLatencyTimerField.setText( Integer.toString( nvram.getPciLatencyTimer() ) );
        }
        if (nvram.supportsPciMemoryWrite()) {
            pciMemoryWriteCtrl.setSelectedItem( nvram.getPciMemoryWrite() );
        }
        if (nvram.supportsClassOfService()) {
            classOfServiceCtrl.setSelectedItem( nvram.getClassOfService() );
        }
        if (nvram.supportsDuplexing()) {
            duplexingCtrl.setSelectedItem( nvram.getDuplexing() );
        }
        if (nvram.supportsEnableLuns()) {
            enableLunsCtrl.setSelectedItem( nvram.getEnableLuns() );
        }
        if (nvram.supportsFairness()) {
            fairnessCtrl.setSelectedItem( nvram.getFairness() );
        }
    }


    /**
     * Writes the controls back to nvram in the same order and under the same guards as
     * updateDisplay. A number that does not parse, or that the nvram refuses, selects its field
     * and throws, which leaves the remaining settings unwritten.
     */
    protected void storeSettings() throws InvalidDataException
    {
        // Enumerated settings are written straight from the selected item. Only the numeric fields
        // can make this method throw.
        if (nvram.supportsBios()) {
            nvram.setBios( (FibreNvRam.Bios)biosCtrl.getSelectedItem() );
        }
        if (nvram.supportsConnectionMode()) {
            nvram.setConnectionMode( (FibreNvRam.ConnectionMode)connectionModeCtrl.getSelectedItem() );
        }
        if (nvram.supportsDataRate()) {
            nvram.setDataRate( (FibreNvRam.DataRate)dataRateCtrl.getSelectedItem() );
        }
        if (nvram.supportsMaxFrameSize()) {
            nvram.setMaxFrameSize( (Number)frameSizeCtrl.getSelectedItem() );
        }
        if (nvram.supportsHardAddress()) {
            // When store throws here, the settings written above it (boot driver, connection mode,
            // data rate, frame size) are already in the nvram, and everything below is skipped.
            store( hardAddressField, nvram::setHardAddress );
        }
        if (nvram.supportsExecutionThrottle()) {
            store( execThrottleField, nvram::setExecThrottle );
        }
        if (nvram.supportsInterruptCoalesce()) {
            nvram.setInterruptCoalesce( (FibreNvRam.InterruptCoalesce)intCoalesceCtrl.getSelectedItem() );
        }
        if (nvram.supportsDeviceDiscovery()) {
            nvram.setDeviceDiscovery( (FibreNvRam.DeviceDiscovery)deviceDiscoveryCtrl.getSelectedItem() );
        }
        if (nvram.supportsPortDownRetryCount()) {
            store( portDownRetryField, nvram::setPortDownRetry );
        }
        if (nvram.supportsPortDownTimeout()) {
            store( portDownTimeoutField, nvram::setPortDownTimeout );
        }
        if (nvram.supportsLoopResetDelay()) {
            store( loopResetDelayField, nvram::setLoopResetDelay );
        }
        if (nvram.supportsLoopRetryCount()) {
            store( loopRetryField, nvram::setLoopRetry );
        }
        if (nvram.supportsSpinupDelay()) {
            store( spinupDelayField, nvram::setSpinupDelay );
        }
        if (nvram.supportsMaxLunsPerTarg()) {
            store( maxLunsField, nvram::setMaxLunsPerTarg );
        }
        if (nvram.supportsIOCBAlloc()) {
            store( iocbAllocationField, nvram::setIOCBAllocation );
        }
        if (nvram.supportsPciLatencyTimer()) {
            store( pciLatencyTimerField, nvram::setPciLatencyTimer );
        }
        if (nvram.supportsPciMemoryWrite()) {
            nvram.setPciMemoryWrite( (FibreNvRam.PciMemoryWrite)pciMemoryWriteCtrl.getSelectedItem() );
        }
        if (nvram.supportsClassOfService()) {
            nvram.setClassOfService( (FibreNvRam.ClassOfService)classOfServiceCtrl.getSelectedItem() );
        }
        if (nvram.supportsDuplexing()) {
            nvram.setDuplexing( (FibreNvRam.Duplexing)duplexingCtrl.getSelectedItem() );
        }
        if (nvram.supportsEnableLuns()) {
            nvram.setEnableLuns( (FibreNvRam.EnableLuns)enableLunsCtrl.getSelectedItem() );
        }
        if (nvram.supportsFairness()) {
            nvram.setFairness( (FibreNvRam.Fairness)fairnessCtrl.getSelectedItem() );
        }
    }


    /** Selects the option with the same value; the options are Number instances. */
    private static void selectNumber( JComboBox box, Number value )
    {
        // A linear scan compares int values, and the first match wins.
        for (int i = 0; i < box.getItemCount(); i++) {
            if (((Number)box.getItemAt( i )).intValue() == value.intValue()) {
                box.setSelectedIndex( i );
                return;
            }
        }
        // With no matching option, the selection is cleared rather than left on a previous value.
        box.setSelectedItem( null );
    }

    private JTextField addName( String label )
    {
        // The field is 20 columns wide and not editable, because names are only displayed.
        JTextField field = new JTextField( 20 );
        field.setEditable( false );
        // Drops the last character, the trailing colon, so "Port Name:" gives the component name
        // "Port Name".
        field.setName( label.substring( 0, label.length() - 1 ) );
        addPair( label, field );
        return field;
    }

    private JTextField addNumber( String label, String name, int min, int max )
    {
        // The field is 8 columns wide and, unlike a name field, editable.
        JTextField field = new JTextField( 8 );
        field.setName( name );
        // The tooltip shows the allowed range as "min - max", for example "0 - 255" when min is 0
        // and max is 255.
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
        // createCompoundBorder takes the outside border first, which is what puts the empty border
        // outside the titled frame.
        return BorderFactory.createCompoundBorder( empty, titled );
    }
}
