/*
 * Shows one drive's health history held by a HealthProfileProxy. The constructor has the proxy
 * read the records and builds a record chooser, a status label and an attribute table; fill then
 * lists the records, and each selection passes through show into the AttributeModel. The chooser
 * lists records newest first while the proxy keeps them oldest first, so every selection index is
 * mirrored into the list. The Refresh button and each change the proxy reports both call refresh,
 * which re-reads and refills. The check box and the HealthMonitorState keep each other in step
 * through their listeners.
 */
package com.pelravex.hbaconfig.health;

import com.pelravex.service.health.HealthRecord;
import com.pelravex.service.health.MonitoringDisabledException;
import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartAttribute;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.system.remote.CfgdException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * The S.M.A.R.T. status of a drive from its health records: a record chooser (the newest first
 * chosen), the overall status and the attributes of the chosen record, each with what changed
 * since the record before. "Refresh" has the service probe the drive again; the check box turns
 * health monitoring on or off.
 */
public class DriveHealthPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Read failures during a refresh go to this status logger rather than a dialog, so the panel
     * keeps showing the records it already had.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    /**
     * The column order fixes the indexes getValueAt switches on: 0 to 5 as listed here, and
     * "Changed" (index 6) takes the default branch.
     */
    private static final String[] COLUMNS = { "ID", "Attribute", "Value", "Worst", "Threshold",
        "Raw", "Changed" };

    private final HealthProfileProxy proxy;
    private final JComboBox records = new JComboBox();
    private final JLabel status = new JLabel();
    private final AttributeModel model = new AttributeModel();
    /**
     * Oldest record first, as the proxy returns it; each fill replaces it with a fresh copy
     * instead of editing it in place.
     */
    private List<HealthRecord> list = new ArrayList<HealthRecord>();

    /**
     * Reads the drive's records first; a failure to read them is thrown.
     */
    public DriveHealthPanel(HealthProfileProxy proxy, final HealthMonitorState state)
        throws IOException, CfgdException, MonitoringDisabledException {
        super(new BorderLayout(5, 5));
        this.proxy = proxy;
        // Reading before any component is built means a failure throws out of the constructor, so
        // no half-built panel is ever returned.
        proxy.update();

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Record:"));
        records.setName("Records");
        top.add(records);
        top.add(new JLabel("S.M.A.R.T. status:"));
        status.setName("SmartStatus");
        top.add(status);
        add(top, BorderLayout.NORTH);

        JTable table = new JTable(model);
        table.setName("Attributes");
        JScrollPane scroller = new JScrollPane(table);
        scroller.setPreferredSize(new Dimension(620, 200));
        add(scroller, BorderLayout.CENTER);

        // The box starts from the current state; the state listener below disables it while a
        // change is under way and resets it from the state afterwards, so a refused or failed
        // change shows the real setting.
        final JCheckBox monitor = new JCheckBox("Monitor S.M.A.R.T.", state.getMonitoringEnabled());
        monitor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                state.setMonitoringEnabled(monitor.isSelected());
            }
        });
        state.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                monitor.setEnabled(!state.isChanging());
                monitor.setSelected(state.getMonitoringEnabled());
            }
        });
        JButton refresh = new JButton("Refresh");
        refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(monitor);
        bottom.add(refresh);
        add(bottom, BorderLayout.SOUTH);

        // Index 0 is the newest record: with three records, index 0 maps to list.get(2) and index
        // 2 to list.get(0); no selection (-1) clears the view.
        records.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int index = records.getSelectedIndex();
                show(index >= 0 ? list.get(list.size() - 1 - index) : null);
            }
        });
        // Each record the service adds triggers a full refresh, which also has the service probe
        // the drive again through update.
        proxy.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                refresh();
            }
        });
        // Called last, once the chooser's listener exists, so that selecting the newest record
        // also fills the table and the status label.
        fill();
    }

    private void refresh() {
        try {
            // A failed update is only logged; fill still runs, so the chooser shows whatever
            // records were read before the failure.
            proxy.update();
        }
        catch (Exception e) {
            STATUS.log(Level.SEVERE, "Unable to read the health records: " + e.getMessage(), e);
        }
        fill();
    }

    /** Lists the records, the newest first, and shows the newest. */
    private void fill() {
        // Assigned before any item goes in, because adding and selecting items can fire the
        // chooser's listener, which indexes into this list.
        list = proxy.getRecords();
        records.removeAllItems();
        DateFormat df = DateFormat.getDateTimeInstance();
        for (int i = list.size() - 1; i >= 0; i--) {
            HealthRecord r = list.get(i);
            records.addItem(r.getSequenceNumber() + ": " + df.format(r.getTime()));
        }
        // With no records nothing gets selected and the listener has nothing to show, so the view
        // is cleared directly.
        if (!list.isEmpty())
            records.setSelectedIndex(0);
        else
            show(null);
    }

    private void show(HealthRecord record) {
        model.set(record);
        // A record whose data is not S.M.A.R.T. data reads "No data", the same as no record at
        // all; otherwise the overall status flag gives "OK" or "Failing".
        if (record == null || !(record.getData() instanceof SmartData))
            status.setText("No data");
        else
            status.setText(((SmartData)record.getData()).getSmartStatus() ? "OK" : "Failing");
    }

    /**
     * Rows are one record's attributes, in the order its attribute map yields them, and the change
     * flags are those the record carries against the record before it.
     */
    private static final class AttributeModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        private final List<SmartAttribute> attrs = new ArrayList<SmartAttribute>();
        private SmartChanges changes;

        void set(HealthRecord record) {
            attrs.clear();
            changes = null;
            // Attributes and changes are cleared first, so a null or non-S.M.A.R.T. record leaves
            // an empty table instead of the previous record's rows.
            if (record != null && record.getData() instanceof SmartData) {
                attrs.addAll(((SmartData)record.getData()).getSmartAttrs().values());
                if (record.getChanges() instanceof SmartChanges)
                    changes = (SmartChanges)record.getChanges();
            }
            fireTableDataChanged();
        }

        public int getRowCount() {
            return attrs.size();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int col) {
            return COLUMNS[col];
        }

        public Object getValueAt(int row, int col) {
            SmartAttribute a = attrs.get(row);
            switch (col) {
            case 0: return a.getID();
            case 1: return a.getName();
            case 2: return a.getCurrentValue();
            case 3: return a.getWorstValue();
            case 4: return a.getThreshold();
            case 5: {
                StringBuilder sb = new StringBuilder();
                byte[] raw = a.getRawValue();
                // Masking with 0xff stops a negative byte from sign-extending: raw bytes 0x01 and
                // 0xA0 render as "01a0", two lowercase hex digits per byte.
                for (int i = 0; i < raw.length; i++)
                    sb.append(String.format("%02x", raw[i] & 0xff));
                return sb.toString();
            }
            default: {
                // Without change data the cell stays blank rather than listing nothing changed.
                if (changes == null)
                    return "";
                StringBuilder sb = new StringBuilder();
                // Flag field names are joined with ", ", so two flags give "Value, Worst" and an
                // attribute with no flags gives an empty cell.
                Set<SmartChanges.Flags> flags = changes.getChanges(a.getID());
                for (SmartChanges.Flags f : flags) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(f.getFieldName());
                }
                return sb.toString();
            }
            }
        }
    }
}
