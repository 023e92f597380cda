/*
 * Edits the parallel SCSI NVRAM settings of an adapter, building a control only for each setting
 * the given ScsiNvRam reports as supported. The constructor stores the nvram, then lays out the
 * controls. It also adds a target table backed by TargetTableModel when any target offers a
 * per-target setting. updateDisplay copies the nvram values into the controls and reloads the
 * table model; storeSettings writes them back in the same order, committing any open table edit
 * first. Both test the same supports methods the layout tested, so they rely on the nvram
 * answering as it did when the panel was built, because a control not created then is null.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.ScsiNvRam;
import com.pelravex.hba.nvram.SymbiosNvRam;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Editor for the parallel SCSI NVRAM settings of the Ultra, Ultra2 and Ultra160 adapters: the
 * adapter's settings above and a table with a row per target below. A control, or a table column,
 * is created only when the nvram offers its setting (for a column: for any target); a cell of a
 * target that does not offer the setting is blank and cannot be edited. Settings picked from a
 * list (selection timeout, PCI burst rate) offer the nvram's list.
 */
public class UltraScsiNvRamPanel extends NvRamPanel
{
    private final ScsiNvRam nvram;

    /**
     * Each control stays null unless its setting was supported at layout; updateDisplay and
     * storeSettings reach it only under that same supports guard.
     */
    protected JComboBox biosCtrl;
    protected JTextField controllerIdField;
    protected JComboBox minSEPeriodCtrl;
    protected JToggleButton quickArbCtrl;
    protected JTextField resetDelayField;
    protected JComboBox selectionTimeoutCtrl;
    protected JComboBox terminationCtrl;
    protected JComboBox pciBurstRateCtrl;
    protected JToggleButton resetBusCtrl;
    protected JToggleButton wideIdsCtrl;
    protected JTable targetTable;

    /**
     * The model behind targetTable. It is created even when the table is not, and it holds the
     * edited cell values until storeSettings writes them.
     */
    private TargetTableModel targets;



    UltraScsiNvRamPanel( SymbiosNvRam nvram )
    {
        // The cast selects the ScsiNvRam constructor; without it this call would name this same
        // constructor.
        this( (ScsiNvRam)nvram );
    }

    /**
     * The field must be assigned before the layout runs, because doNvRamPanelLayout queries nvram
     * for the supported settings and their options.
     */
    UltraScsiNvRamPanel( ScsiNvRam nvram )
    {
        super( nvram );
        this.nvram = nvram;
        doNvRamPanelLayout();
    }


    private void doNvRamPanelLayout()
    {
        // Each addChoice, addNumber or addFlag call below adds a labelled control to settingsPanel
        // and returns it for its field.
        settingsPanel.setLayout( new GridBagLayout() );
        settingsPanel.setBorder( createMainBorder() );

        if (nvram.supportsBios()) {
            biosCtrl = addChoice( "Boot Driver:", "BIOS", nvram.getBiosOptions() );
        }
        if (nvram.supportsControllerID()) {
            controllerIdField = addNumber( "Controller ID:", "Controller ID" );
        }
        if (nvram.supportsMinSEPeriod()) {
            minSEPeriodCtrl = addChoice( "Minimum SE Period:", "Minimum SE period",
             nvram.getMinSEPeriodOptions() );
        }
        if (nvram.supportsQuickArbSupport()) {
            quickArbCtrl = addFlag( "Quick Arbitration:", "Quick arbitration" );
        }
        if (nvram.supportsResetDelay()) {
            resetDelayField = addNumber( "Reset Delay:", "Reset delay" );
            // The tooltip text evaluates to "0 - 255", the range shown for the reset delay.
            resetDelayField.setToolTipText( 0x00 + " - " + 0xff );
        }
        if (nvram.supportsSelectionTimeout()) {
            // The int options are boxed so that updateDisplay can select the current value with an
            // equal Integer and selectedNumber can unbox the chosen one.
            selectionTimeoutCtrl = addChoice( "Selection Timeout:", "Selection timeout",
             toIntegers( nvram.getSelectionTimeoutOptions() ) );
        }
        if (nvram.supportsTermination()) {
            terminationCtrl = addChoice( "Termination:", "Termination", nvram.getTerminationOptions() );
        }
        if (nvram.supportsPciBurstRate()) {
            pciBurstRateCtrl = addChoice( "PCI Burst Rate:", "PCI burst rate",
             toIntegers( nvram.getPciBurstRateOptions() ) );
        }
        if (nvram.supportsResetBusOnStartup()) {
            resetBusCtrl = addFlag( "Reset Bus On Startup:", "Reset bus on startup" );
        }
        if (nvram.supportsWideIDs()) {
            wideIdsCtrl = addFlag( "Wide IDs:", "Wide IDs" );
        }

        // The table and the trailing glue take grid rows counting up from pairs.
        int row = pairs;
        targets = new TargetTableModel( nvram );
        // Column 0 is the target ID, so a count of 1 means no target offers any per-target setting
        // and no table is built; targetTable then stays null, which updateDisplay and
        // storeSettings check.
        if (targets.getColumnCount() > 1) {
            targetTable = new JTable( targets )
            {
                // A cell of a target that does not offer the setting holds null and shows blank.
                private final TableCellRenderer blank = new DefaultTableCellRenderer();

                // JTable's default Boolean renderer would draw a null cell as an unchecked box,
                // which looks like a false value; the blank renderer shows it as empty text
                // instead.
                @Override public TableCellRenderer getCellRenderer( int row, int column )
                {
                    return getValueAt( row, column ) == null ? blank : super.getCellRenderer( row, column );
                }
            };
            targetTable.setName( "Targets" );
            // With reordering off, view column indexes equal model indexes, which the editor setup
            // below and the changeSelection call in storeSettings both rely on.
            targetTable.getTableHeader().setReorderingAllowed( false );
            // Column 0 is skipped. Choice columns (LUN Range, Sync Rate) get a combo box editor
            // holding the nvram's options; other columns keep JTable's default editor for their
            // class.
            for (int column = 1; column < targets.getColumnCount(); column++) {
                Object[] options = targets.getOptions( column );
                if (options != null) {
                    targetTable.getColumnModel().getColumn( column ).setCellEditor(
                     new DefaultCellEditor( new JComboBox( options ) ) );
                }
            }
            JScrollPane scroll = new JScrollPane( targetTable );
            // The height follows the row height: at 16 pixels per row it is 16 * 17 + 4 = 276
            // pixels.
            scroll.setPreferredSize( new Dimension( 500, targetTable.getRowHeight() * 17 + 4 ) );
            scroll.setBorder( new TitledBorder( BorderFactory.createEtchedBorder( Color.WHITE,
             new Color( 134, 134, 134 ) ), "Targets" ) );
            // The table spans three grid columns and stretches horizontally, but takes no extra
            // height, leaving that to the glue.
            settingsPanel.add( scroll, new GridBagConstraints( 0, row++, 3, 1, 1.0, 0,
             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 8, 10, 8, 15 ), 0, 0 ) );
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
        if (nvram.supportsBios()) {
            biosCtrl.setSelectedItem( nvram.getBios() );
        }
        if (nvram.supportsControllerID()) {
            controllerIdField.setText( Integer.toString( nvram.getControllerID() ) );
        }
        if (nvram.supportsMinSEPeriod()) {
            minSEPeriodCtrl.setSelectedItem( nvram.getMinSEPeriod() );
        }
        if (nvram.supportsQuickArbSupport()) {
            quickArbCtrl.setSelected( nvram.getQuickArbSupport() );
        }
        if (nvram.supportsResetDelay()) {
            resetDelayField.setText( Integer.toString( nvram.getResetDelay() ) );
        }
        if (nvram.supportsSelectionTimeout()) {
            // Boxed so it equals one of the Integer items that toIntegers built for the list.
            selectionTimeoutCtrl.setSelectedItem( Integer.valueOf( nvram.getSelectionTimeout() ) );
        }
        if (nvram.supportsTermination()) {
            terminationCtrl.setSelectedItem( nvram.getTermination() );
        }
        if (nvram.supportsPciBurstRate()) {
            pciBurstRateCtrl.setSelectedItem( Integer.valueOf( nvram.getPciBurstRate() ) );
        }
        if (nvram.supportsResetBusOnStartup()) {
            resetBusCtrl.setSelected( nvram.getResetBusOnStartup() );
        }
        if (nvram.supportsWideIDs()) {
            wideIdsCtrl.setSelected( nvram.getWideIDs() );
        }
        if (targetTable != null) {
            // Cancelling an open edit drops its value, so the editor cannot later write a stale
            // value over the cell that read is about to reload.
            if (targetTable.isEditing()) {
                targetTable.getCellEditor().cancelCellEditing();
            }
            targets.read();
        }
    }


    /**
     * Writes the controls back to nvram in the same order and under the same guards as
     * updateDisplay, then the target table row by row. A value that does not parse, or that the
     * nvram refuses, selects its field or cell and throws, which leaves the remaining settings
     * unwritten.
     */
    protected void storeSettings() throws InvalidDataException
    {
        if (nvram.supportsBios()) {
            nvram.setBios( (ScsiNvRam.Bios)biosCtrl.getSelectedItem() );
        }
        if (nvram.supportsControllerID()) {
            store( controllerIdField, nvram::setControllerID );
        }
        if (nvram.supportsMinSEPeriod()) {
            nvram.setMinSEPeriod( (ScsiNvRam.MinSEPeriod)minSEPeriodCtrl.getSelectedItem() );
        }
        if (nvram.supportsQuickArbSupport()) {
            nvram.setQuickArbSupport( quickArbCtrl.isSelected() );
        }
        if (nvram.supportsResetDelay()) {
            store( resetDelayField, nvram::setResetDelay );
        }
        if (nvram.supportsSelectionTimeout()) {
            nvram.setSelectionTimeout( selectedNumber( selectionTimeoutCtrl ) );
        }
        if (nvram.supportsTermination()) {
            nvram.setTermination( (ScsiNvRam.Termination)terminationCtrl.getSelectedItem() );
        }
        if (nvram.supportsPciBurstRate()) {
            nvram.setPciBurstRate( selectedNumber( pciBurstRateCtrl ) );
        }
        if (nvram.supportsResetBusOnStartup()) {
            nvram.setResetBusOnStartup( resetBusCtrl.isSelected() );
        }
        if (nvram.supportsWideIDs()) {
            nvram.setWideIDs( wideIdsCtrl.isSelected() );
        }
        if (targetTable != null) {
            if (targetTable.isEditing()) {
                // Stopping the edit commits the editor's value into the model through setValueAt,
                // so write sees what the user entered.
                targetTable.getCellEditor().stopCellEditing();
            }
            // write leaves in cell the model row and column it was storing when it failed; with
            // reordering off these are also the view indexes that changeSelection takes.
            int[] cell = new int[2];
            try {
                targets.write( cell );
            }
            catch (InvalidDataException ide) {
                // Selects the refused cell and focuses the table before the exception goes on to
                // the caller.
                targetTable.changeSelection( cell[0], cell[1], false, false );
                targetTable.requestFocus();
                throw ide;
            }
        }
    }


    /**
     * The per-target settings: a row per target, the target ID in column 0, then a column for each
     * setting that some target offers. A cell holds null when its target does not offer the
     * setting.
     */
    static final class TargetTableModel extends AbstractTableModel
    {
        /**
         * NAMES and CLASSES are parallel, indexed by setting number 0 to 6. supports, get and set
         * switch on the same numbers, with their default branch as Wide Transfers.
         */
        private static final String[] NAMES = { "Disconnect", "LUN Range", "Sync", "Sync Offset",
            "Tagged Commands", "Sync Rate", "Wide Transfers" };
        private static final Class<?>[] CLASSES = { Boolean.class, ScsiNvRam.LunRange.class,
            Boolean.class, Integer.class, Boolean.class, ScsiNvRam.SyncRate.class, Boolean.class };

        private final ScsiNvRam nvram;
        /** The settings shown, as indexes into NAMES. */
        private final int[] settings;
        /**
         * values[target][i] holds the cell of setting settings[i] for that target, so it has one
         * column fewer than the table.
         */
        private final Object[][] values;

        TargetTableModel( ScsiNvRam nvram )
        {
            this.nvram = nvram;
            // A setting is shown if at least one target supports it; the inner loop stops at the
            // first such target. Example: if only Disconnect and Sync Rate are supported by any
            // target, settings becomes {0, 5} and the table has the columns Target, Disconnect,
            // Sync Rate.
            List<Integer> shown = new ArrayList<Integer>();
            for (int setting = 0; setting < NAMES.length; setting++) {
                for (int target = 0; target < nvram.getTargetCount(); target++) {
                    if (supports( setting, target )) {
                        shown.add( setting );
                        break;
                    }
                }
            }
            settings = new int[shown.size()];
            for (int i = 0; i < settings.length; i++) {
                settings[i] = shown.get( i );
            }
            // The cells are null until read is called.
            values = new Object[nvram.getTargetCount()][settings.length];
        }

        private boolean supports( int setting, int target )
        {
            switch (setting) {
                case 0: return nvram.supportsDisconnect( target );
                case 1: return nvram.supportsLunRange( target );
                case 2: return nvram.supportsSync( target );
                case 3: return nvram.supportsSyncOffset( target );
                case 4: return nvram.supportsTaggedCmds( target );
                case 5: return nvram.supportsSyncRate( target );
                default: return nvram.supportsWideTransfers( target );
            }
        }

        /**
         * Boolean and int results are boxed to match the classes that getColumnClass reports for
         * their columns.
         */
        private Object get( int setting, int target )
        {
            switch (setting) {
                case 0: return Boolean.valueOf( nvram.getDisconnect( target ) );
                case 1: return nvram.getLunRange( target );
                case 2: return Boolean.valueOf( nvram.getSync( target ) );
                case 3: return Integer.valueOf( nvram.getSyncOffset( target ) );
                case 4: return Boolean.valueOf( nvram.getTaggedCmds( target ) );
                case 5:
                    try {
                        return nvram.getSyncRate( target );
                    }
                    catch (InternalError unmapped) {
                        // A period the adapter does not map shows as no rate.
                        return null;
                    }
                default: return Boolean.valueOf( nvram.getWideTransfers( target ) );
            }
        }

        private void set( int setting, int target, Object value ) throws InvalidDataException
        {
            switch (setting) {
                case 0: nvram.setDisconnect( target, ((Boolean)value).booleanValue() ); break;
                case 1: nvram.setLunRange( target, (ScsiNvRam.LunRange)value ); break;
                case 2: nvram.setSync( target, ((Boolean)value).booleanValue() ); break;
                case 3:
                    // A null offset is refused with a message naming the target, before the
                    // unboxing below could run.
                    if (value == null) {
                        throw new InvalidDataException( "Sync offset of target " + target + " is not set" );
                    }
                    nvram.setSyncOffset( target, ((Integer)value).intValue() );
                    break;
                case 4: nvram.setTaggedCmds( target, ((Boolean)value).booleanValue() ); break;
                case 5: nvram.setSyncRate( target, (ScsiNvRam.SyncRate)value ); break;
                default: nvram.setWideTransfers( target, ((Boolean)value).booleanValue() ); break;
            }
        }

        /** The options of a choice column, or null. */
        Object[] getOptions( int column )
        {
            // column - 1 skips the Target column; LUN Range and Sync Rate are the only choice
            // columns.
            switch (settings[column - 1]) {
                case 1: return nvram.getLunRangeOptions();
                case 5: return nvram.getSyncRateOptions();
                default: return null;
            }
        }

        /** Reads every offered cell from the nvram. */
        void read()
        {
            for (int target = 0; target < values.length; target++) {
                for (int i = 0; i < settings.length; i++) {
                    // Cells of targets that lack a setting are set to null, which the table shows
                    // blank and keeps uneditable.
                    values[target][i] = supports( settings[i], target ) ? get( settings[i], target ) : null;
                }
            }
            // One data-changed event repaints the whole table after all cells are refreshed.
            fireTableDataChanged();
        }

        /**
         * Writes every offered cell to the nvram; the row and column of a refused cell are left
         * in cell.
         */
        void write( int[] cell ) throws InvalidDataException
        {
            // Writes target by target and stops at the first refusal, so earlier cells are already
            // stored in the nvram and later ones are not.
            for (int target = 0; target < values.length; target++) {
                for (int i = 0; i < settings.length; i++) {
                    if (supports( settings[i], target )) {
                        // cell is filled before each set, so if set throws it already names the
                        // refused cell, with the column shifted by one for the Target column.
                        cell[0] = target;
                        cell[1] = i + 1;
                        set( settings[i], target, values[target][i] );
                    }
                }
            }
        }

        public int getRowCount()
        {
            return values.length;
        }

        public int getColumnCount()
        {
            return settings.length + 1;
        }

        @Override public String getColumnName( int column )
        {
            return column == 0 ? "Target" : NAMES[settings[column - 1]];
        }

        @Override public Class<?> getColumnClass( int column )
        {
            return column == 0 ? Integer.class : CLASSES[settings[column - 1]];
        }

        public Object getValueAt( int row, int column )
        {
            // Target IDs are the row indexes, from 0 up to getTargetCount minus 1.
            return column == 0 ? Integer.valueOf( row ) : values[row][column - 1];
        }

        @Override public boolean isCellEditable( int row, int column )
        {
            // The Target column is never editable, nor is any cell whose target lacks the setting.
            return column > 0 && supports( settings[column - 1], row );
        }

        @Override public void setValueAt( Object value, int row, int column )
        {
            // Only the model's copy changes; the nvram is not touched until write.
            values[row][column - 1] = value;
            fireTableCellUpdated( row, column );
        }
    }


    private static Integer[] toIntegers( int[] options )
    {
        Integer[] integers = new Integer[options.length];
        for (int i = 0; i < options.length; i++) {
            integers[i] = Integer.valueOf( options[i] );
        }
        return integers;
    }

    /** The selected option of a list of Integer options; a missing selection is refused. */
    private static int selectedNumber( JComboBox box ) throws InvalidDataException
    {
        Object item = box.getSelectedItem();
        // A null selection is refused with a message that begins with the box's name.
        if (item == null) {
            throw new InvalidDataException( box.getName() + " is not set" );
        }
        return ((Integer)item).intValue();
    }

    private JTextField addNumber( String label, String name )
    {
        // The field is 8 columns wide.
        JTextField field = new JTextField( 8 );
        field.setName( name );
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
