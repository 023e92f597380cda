/*
 * Shows firmware performance counters for a set of drives, one table row per drive, and lets the
 * user start, stop, reset and re-read them. Each button sends its command to the metrics manager
 * with the whole drive set. After that, update asks the manager to refresh the counters and tells
 * the table to read every cell again from each drive's current metrics. Row selection is passed on
 * to the selection manager once one has been set.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.hba.vda.MetricsDevice;
import com.pelravex.hba.vda.VdaMetrics;
import com.pelravex.hba.vda.VdaMetricsManager;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidMember;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Performance metrics of drives (the members of a RAID group, or chosen drives): one row per drive
 * with the firmware's counters of commands, data, I/O time and errors. Start and Stop switch the
 * collection on the drives, Update reads the counters again and Reset clears them. Selecting rows
 * selects the drives in the RAID panel.
 */
public class DriveMetricsPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

    private static final String[] COLUMNS = { "Drive", "Address", "Read Commands",
        "Write Commands", "Data Read", "Data Written", "Max I/O Time", "Errors" };

    private final VdaMetricsManager manager;
    /**
     * Holds only the given drives that are MetricsDevices, in the order first given; the table
     * model is built over this same set.
     */
    private final Set<MetricsDevice> devices;
    private final String title;
    private final ListTableModel<MetricsDevice> model;
    private final JTable table;
    private SelectionManager selectionManager;

    public DriveMetricsPanel(RaidGroup group) {
        // The group's device manager must be a VdaMetricsManager, or the cast throws
        // ClassCastException.
        this((VdaMetricsManager)group.getManager().getDeviceManager(), members(group),
             "Performance: " + group.getName());
    }

    public DriveMetricsPanel(VdaMetricsManager manager, Set<?> devices) {
        this(manager, devices, "Drive Performance");
    }

    private DriveMetricsPanel(VdaMetricsManager manager, Set<?> devices, String title) {
        super(new BorderLayout(5, 5));
        this.manager = manager;
        this.title = title;
        this.devices = new LinkedHashSet<MetricsDevice>();
        for (Object o : devices) {
            // Other objects are dropped silently, so a set with no MetricsDevice yields an empty
            // table.
            if (o instanceof MetricsDevice)
                this.devices.add((MetricsDevice)o);
        }

        model = new ListTableModel<MetricsDevice>(this.devices) {
            private static final long serialVersionUID = 1L;

            public int getColumnCount() {
                return COLUMNS.length;
            }

            @Override
            public String getColumnName(int col) {
                return COLUMNS[col];
            }

            @Override
            public Class<?> getColumnClass(int col) {
                // Columns 4 and 5 hold byte counts, drawn by the CapacityCellRenderer set up
                // below.
                return (col == 4 || col == 5) ? Number.class : Object.class;
            }

            public Object getValueAt(int row, int col) {
                MetricsDevice dev = items.get(row);
                // The name and address are available even before any counters have been read.
                if (col == 0)
                    return dev.getName();
                if (col == 1)
                    return dev.getAddress();
                VdaMetrics m = dev.getCurrentMetrics();
                // Without current metrics, every counter cell of the row is null.
                if (m == null)
                    return null;
                // The cases follow COLUMNS by index; default covers column 7, the error count.
                switch (col) {
                case 2: return m.getTotalCommandsIssued(VdaMetrics.OpType.READ);
                case 3: return m.getTotalCommandsIssued(VdaMetrics.OpType.WRITE);
                case 4: return m.getTotalDataTransferred(VdaMetrics.OpType.READ);
                case 5: return m.getTotalDataTransferred(VdaMetrics.OpType.WRITE);
                case 6: return m.getMaximumIOTime(VdaMetrics.OpType.ALL);
                default: return m.getErrors(VdaMetrics.OpType.ALL);
                }
            }
        };
        DefaultTableColumnModel columns = new DefaultTableColumnModel();
        for (int i = 0; i < COLUMNS.length; i++) {
            TableColumn column = new TableColumn(i);
            column.setHeaderValue(COLUMNS[i]);
            if (i == 4 || i == 5)
                column.setCellRenderer(new CapacityCellRenderer());
            columns.addColumn(column);
        }
        table = new JTable(model, columns);
        table.setName("Metrics");
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events while the selection is still changing, and does
                // nothing until setSelectionManager has been called.
                if (e.getValueIsAdjusting() || selectionManager == null)
                    return;
                Set<BlockDevice> selected = new LinkedHashSet<BlockDevice>();
                for (int row : table.getSelectedRows())
                    selected.add(model.get(row));
                selectionManager.setSelectedDevices(selected);
            }
        });
        JScrollPane scroller = new JScrollPane(table);
        scroller.setPreferredSize(new Dimension(720, 160));
        add(scroller, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(new MetricsAction("Start") {
            // Start, Stop and Reset act on every drive of the panel, not just the selected rows.
            void perform() throws IOException { DriveMetricsPanel.this.manager.startMetrics(DriveMetricsPanel.this.devices); }
        }));
        buttons.add(new JButton(new MetricsAction("Stop") {
            void perform() throws IOException { DriveMetricsPanel.this.manager.stopMetrics(DriveMetricsPanel.this.devices); }
        }));
        buttons.add(new JButton(new MetricsAction("Update") {
            // Does nothing itself: the update that follows every action is what re-reads the
            // counters.
            void perform() throws IOException { }
        }));
        buttons.add(new JButton(new MetricsAction("Reset") {
            void perform() throws IOException { DriveMetricsPanel.this.manager.resetMetrics(DriveMetricsPanel.this.devices); }
        }));
        add(buttons, BorderLayout.SOUTH);
        // Reads the counters once while the panel is built, so the metrics manager is contacted at
        // construction.
        update();
    }

    public String getTitle() {
        return title;
    }

    void setSelectionManager(SelectionManager selectionManager) {
        this.selectionManager = selectionManager;
    }

    /** Reads the counters of the drives and shows them. */
    public void update() {
        try {
            manager.updateMetrics(devices);
        }
        catch (IOException ioe) {
            STATUS.log(Level.SEVERE, "Unable to read the drive metrics: " + ioe.getMessage(), ioe);
        }
        // Fired even after a failed read, so the table shows whatever metrics the drives hold.
        model.fireTableDataChanged();
    }

    private static Set<BlockDevice> members(RaidGroup group) {
        Set<BlockDevice> set = new LinkedHashSet<BlockDevice>();
        for (RaidMember m : group.getMembers()) {
            // Members without a drive are skipped.
            if (m.getDevice() != null)
                set.add(m.getDevice());
        }
        return set;
    }

    /**
     * A button that runs a metrics command and then shows the counters again.
     */
    private abstract class MetricsAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        MetricsAction(String name) {
            super(name);
        }

        abstract void perform() throws IOException;

        public void actionPerformed(ActionEvent e) {
            try {
                perform();
            }
            catch (IOException ioe) {
                STATUS.log(Level.SEVERE, getValue(NAME) + " failed: " + ioe.getMessage(), ioe);
            }
            // Runs after a failure too, so the counters are re-read whether or not the command
            // succeeded.
            update();
        }
    }
}
