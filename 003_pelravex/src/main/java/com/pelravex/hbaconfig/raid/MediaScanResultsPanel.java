/*
 * Opens its own non-modal dialog showing the media scan state of a set of drives. The drives are
 * copied into a list, and an anonymous ListTableModel reads each cell from the drive's current
 * sector scan data at call time. Nothing here fires model events, so newer scan data appears only
 * when the table repaints. A column model built from COLUMNS maps view column i to model column i.
 * Constructing the panel is enough to show it.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.SectorScanData;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * The media scan results of the given drives, in a dialog it opens itself: one row per drive
 * with its scan progress, the counts of the current scan and the totals of all scans.
 */
class MediaScanResultsPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private static final String[] COLUMNS = { "Drive", "Address", "Scan", "Scanned", "Errors",
        "Recovered", "Total Errors", "Total Recovered", "Scans" };

    private final JTable table;

    MediaScanResultsPanel(Set<BlockDevice> drives, RaidManager manager, SelectionManager selection) {
        super(new BorderLayout());
        // The copy fixes the row order to the set's iteration order; later changes to the set do
        // not reach the table.
        final ArrayList<BlockDevice> list = new ArrayList<BlockDevice>(drives);
        ListTableModel<BlockDevice> model = new ListTableModel<BlockDevice>(list) {
            private static final long serialVersionUID = 1L;

            public int getColumnCount() {
                return COLUMNS.length;
            }

            @Override
            public String getColumnName(int col) {
                return COLUMNS[col];
            }

            public Object getValueAt(int row, int col) {
                BlockDevice drive = items.get(row);
                // The scan data is fetched again for every cell, so one row can mix values read at
                // different moments.
                SectorScanData ssd = drive.getAttributes().getSectorScanData();
                switch (col) {
                case 0: return drive.getName();
                case 1: return drive.getAddress();
                default: break;
                }
                // Without scan data the Scan column reads "No data" and the count columns are
                // blank; for example, column 4 gives "".
                if (ssd == null)
                    return col == 2 ? "No data" : "";
                switch (col) {
                case 2:
                    RaidOperation op = ssd.getOperation();
                    // Shows "Idle" when there is no operation, otherwise the operation's short
                    // type followed by its state in parentheses.
                    return op == null ? "Idle" : op.getType().toShortString() + " (" + op.getState() + ")";
                // For example, 120 scanned out of a scan length of 500 shows as "120 / 500".
                case 3: return ssd.getCurrentScanCount() + " / " + ssd.getScanLength();
                case 4: return ssd.getCurrentErrorCount();
                case 5: return ssd.getCurrentRecoveredCount();
                case 6: return ssd.getTotalErrorCount();
                case 7: return ssd.getTotalRecoveredCount();
                // The default branch serves column 8 (Scans), the last index that COLUMNS allows.
                default: return ssd.getScanCount();
                }
            }
        };
        DefaultTableColumnModel columns = new DefaultTableColumnModel();
        for (int i = 0; i < COLUMNS.length; i++) {
            // Each TableColumn is bound to the model column of the same index, so the header and
            // the model's column name come from the same entry.
            TableColumn column = new TableColumn(i);
            column.setHeaderValue(COLUMNS[i]);
            columns.addColumn(column);
        }
        // The two-argument constructor makes this table unsortable; it still selects the first row
        // on gaining focus.
        table = new JTable(model, columns);
        table.setName("Scan Results");
        JScrollPane scroller = new JScrollPane(table);
        // The preferred size of the scroller decides the dialog's size when it is packed.
        scroller.setPreferredSize(new Dimension(700, 150));
        add(scroller, BorderLayout.CENTER);

        // The dialog is non-modal, so the constructor returns as soon as the dialog is shown.
        JDialog dlg = new JDialog(JOptionPane.getRootFrame(), "Media Scan Results", false);
        dlg.getContentPane().add(this);
        dlg.pack();
        dlg.setLocationRelativeTo(JOptionPane.getRootFrame());
        dlg.setVisible(true);
    }
}
