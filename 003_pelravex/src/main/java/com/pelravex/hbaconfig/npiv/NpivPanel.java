/*
 * Lists the virtual ports that an NpivManager reports in a table, with a count label above it and
 * a button below it that opens a dialog for creating a port. The table is filled only by
 * reprobe(), which calls manager.getVirtualPorts() on a SwingWorker background thread and then
 * hands the list to PortTableModel and updates the label. A listener registered on the manager
 * calls reprobe() whenever it reports a port created or destroyed. The constructor does not read
 * the ports itself, so the table stays empty until such an event arrives or another caller invokes
 * reprobe().
 */
package com.pelravex.hbaconfig.npiv;

import com.pelravex.hba.event.NpivAdapter;
import com.pelravex.hba.event.NpivEvent;
import com.pelravex.hba.event.NpivListener;
import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hba.npiv.NpivNamePair;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.swing.NonScrollingPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingworker.SwingWorker;

/**
 * The virtual ports of an NPIV adapter, and the button that creates one.
 */
public class NpivPanel extends NonScrollingPanel
{
    /**
     * Only failures in reprobe are logged here, at SEVERE and with the cause attached.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

    private final NpivManager manager;
    private final PortTableModel ports = new PortTableModel();
    /**
     * Holds a single space until the first reprobe finishes. After that it shows either the port
     * count or the read error.
     */
    private final JLabel count = new JLabel(" ");

    public NpivPanel(final NpivManager manager)
    {
        super(new GridBagLayout());
        this.manager = manager;

        // Row 0: the count label fills the width but takes no extra height (weighty 0).
        add(count, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
            GridBagConstraints.HORIZONTAL, new Insets(15, 20, 5, 20), 0, 0));

        JTable table = new JTable(ports);
        table.getTableHeader().setReorderingAllowed(false);
        // Row 1: the table's scroll pane takes all extra width and height (weights 1.0, fill
        // BOTH), so it grows with the panel.
        add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 20, 5, 20), 0, 0));

        // Row 2: the button keeps its natural size, centred. Each click builds a fresh dialog from
        // the factory for this manager and places it relative to this panel.
        add(new JButton(new AbstractAction("Create Virtual Port...")
        {
            public void actionPerformed(ActionEvent e)
            {
                JDialog dlg = NpivDialogFactory.getInstance().newCreateDialog(manager);
                dlg.setLocationRelativeTo(NpivPanel.this);
                dlg.setVisible(true);
            }
        }), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(10, 20, 15, 20), 0, 0));

        // A port created through the manager shows once the list is read again.
        NpivListener l = new NpivAdapter()
        {
            @Override
            public void portCreated(NpivEvent e)
            {
                reprobe();
            }

            @Override
            public void portDestroyed(NpivEvent e)
            {
                reprobe();
            }
        };
        // The listener is wrapped by EventQueueTrampoline.newInstance for the NpivListener
        // interface before it is registered. Both the create and the destroy callback lead to the
        // same full re-read.
        manager.addNpivListener(EventQueueTrampoline.newInstance(l, NpivListener.class));
    }

    /**
     * Reads the virtual ports again, off the event thread, and shows them.
     */
    public void reprobe()
    {
        // Each call starts a new worker, and several may be running at once. SwingWorker runs
        // done() on the event dispatch thread, so the model and the label are changed only there.
        new SwingWorker<List<NpivNamePair>, Void>()
        {
            @Override
            protected List<NpivNamePair> doInBackground() throws Exception
            {
                return manager.getVirtualPorts();
            }

            @Override
            protected void done()
            {
                try
                {
                    List<NpivNamePair> list = get();
                    ports.setPorts(list);
                    count.setText("Virtual ports: " + list.size());
                }
                catch (InterruptedException ie)
                {
                    // An interrupted wait restores the interrupt flag and leaves the table and the
                    // label as they were.
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException ee)
                {
                    Throwable cause = ee.getCause();
                    // A failed read empties the table and puts the cause's message in the count
                    // label instead of a number.
                    ports.setPorts(Collections.<NpivNamePair>emptyList());
                    count.setText("The virtual ports could not be read: " + cause.getMessage());
                    STATUS.log(Level.SEVERE, "Unable to read the virtual ports: " + cause.getMessage(), cause);
                }
            }
        }.execute();
    }

    /** One row per virtual port: its port name and node name. */
    private static final class PortTableModel extends AbstractTableModel
    {
        private static final String[] COLUMNS = { "Port Name", "Node Name" };
        private List<NpivNamePair> ports = Collections.emptyList();

        /**
         * Stores the given list reference as it is. fireTableDataChanged makes the JTable ask
         * again for the row count and every cell.
         */
        void setPorts(List<NpivNamePair> ports)
        {
            this.ports = ports;
            fireTableDataChanged();
        }

        public int getRowCount()
        {
            return ports.size();
        }

        public int getColumnCount()
        {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int col)
        {
            return COLUMNS[col];
        }

        public Object getValueAt(int row, int col)
        {
            NpivNamePair p = ports.get(row);
            // Column 0 gives the port name and any other column index gives the node name, each
            // converted with toString.
            return (col == 0 ? p.getPortName() : p.getNodeName()).toString();
        }
    }
}
