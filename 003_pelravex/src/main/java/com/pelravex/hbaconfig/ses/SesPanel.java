/*
 * Shows enclosure status read over SCSI: a summary row with overall power, fan and temperature
 * conditions, tabs of per-element tables, and a Refresh button. probe sends RECEIVE DIAGNOSTIC
 * RESULTS for page 1, which is cached in page1, and for page 2, and updateAll splits page 2 into
 * the five table models and sets the summary labels. Hierarchy events drive the lifecycle: the
 * first time the panel becomes visible it probes once and may replace its contents with a notice.
 * Each later show starts a 500 ms timer that only redraws the status column, and each hide stops
 * it.
 */
package com.pelravex.hbaconfig.ses;

import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.hbaconfig.swing.NonScrollingPanel;
import com.pelravex.system.device.scsi.ScsiCommandResult;
import com.pelravex.system.device.scsi.ScsiEnclosureServicesDevice;
import com.pelravex.system.device.scsi.SenseData;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumnModel;

/**
 * Panel showing the SES status reported by an enclosure.
 */
public class SesPanel extends NonScrollingPanel
{
    /**
     * Receives user-facing messages about refresh and probe results; LOG below takes device-level
     * detail such as resets and bad pages.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    private static final Logger LOG = Logger.getLogger("com.pelravex.hbaconfig.ses");
    /**
     * Bounds the outer probe passes, the page 1 attempts inside each pass, and the
     * length-correcting resends in sendDiagCommand.
     */
    private static final int MAX_CMD_RETRIES = 5;
    /**
     * Byte positions within the 6-byte CDB: the page code is at 2, and the two-byte allocation
     * length is at 3 and 4.
     */
    private static final int CDB_PAGE_CODE_OFFSET = 2;
    private static final int CDB_DATA_LEN_OFFSET = 3;
    /**
     * Positions within the returned page: the page code is at 0, and at 2 is the two-byte page
     * length that counts the bytes after the 4-byte header.
     */
    private static final int DIAG_PAGE_CODE_OFFSET = 0;
    private static final int DIAG_PAGE_LEN_OFFSET = 2;
    /**
     * Each page is first read with a 12-byte allocation, and sendDiagCommand then re-reads it with
     * the length the page header reports; the buffer capacity caps that length.
     */
    private static final int MIN_DATA_LENGTH = 12;
    private static final int MAX_DATA_LENGTH = 65535;
    private final JLabel overallPower = new JLabel("Unknown");
    private final JLabel overallFan = new JLabel("Unknown");
    private final JLabel overallTemp = new JLabel("Unknown");
    /**
     * Ordered power, fan, temperature, device, array, which matches the tab order, so a selected
     * tab index picks its model.
     */
    private final SesTableModel<ElementStatus>[] models;
    private final ScsiEnclosureServicesDevice device;
    /**
     * Page 1 result reused across probes; it is set back to null on a power-on reset or when page
     * 2 no longer matches it, which forces page 1 to be fetched again.
     */
    private PageOneStatus page1 = null;
    private final Timer statusTimer;

    public SesPanel(final ScsiEnclosureServicesDevice device)
    {
        super(new GridBagLayout());
        this.device = device;
        
        final JPanel info = new JPanel(new GridBagLayout());
        // Key labels and value labels use different insets, so a value sits close to its key and
        // farther from the next pair.
        final Insets kInsets = new Insets(5, 5, 5, 4);
        final Insets vInsets = new Insets(5, 4, 5, 15);
	
        final GridBagConstraints constraints =
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, kInsets, 0, 0);
        info.add(new JLabel("Power Supplies:"), constraints);

        constraints.gridx = 1;
        constraints.insets = vInsets;
        info.add(overallPower, constraints);

        constraints.gridx = 2;
        constraints.insets = kInsets;
        // This mutates the shared kInsets, so this label and the Temperatures label after it get a
        // left inset of 15; the Power Supplies label keeps 5 because GridBagLayout copies the
        // constraints when a component is added.
        constraints.insets.left += 10;
        info.add(new JLabel("Fans:"), constraints);

        constraints.gridx = 3;
        constraints.insets = vInsets;
        info.add(overallFan, constraints);

        constraints.gridx = 4;
        constraints.insets = kInsets;
        info.add(new JLabel("Temperatures:"), constraints);
        
        constraints.gridx = 5;
        constraints.insets = vInsets;
        info.add(overallTemp, constraints);

        // An empty label with an etched border and a height of 4 pixels serves as the separator
        // between the summary row and the tabs.
        final JLabel etch = new JLabel();
        etch.setBorder(BorderFactory.createEtchedBorder());
        etch.setPreferredSize(new Dimension(10, 4));

        add(info,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(15, 15, 12, 15), 0, 0));
        add(etch,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));

        final JTabbedPane opts = new JTabbedPane();
        add(opts,
            new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(15, 15, 12, 15), 0, 0));
        
        // Refresh runs probe on the event thread; any failure, including the IOException for
        // repeated resets, goes to the status log instead of propagating.
        add(new JButton(new AbstractAction("Refresh") {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    SesPanel.this.probe();
                    STATUS.info("SES data refreshed.");
                }
                catch (final Exception ex)
                {
                    STATUS.log(Level.SEVERE, "Unable to refresh SES data: " + ex.getMessage(), ex);
                }
            }
        }),
        new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(15, 15, 12, 15), 0, 0));

        final ColumnModelFactory cmf = ColumnModelFactory.getInstance();
        // The second argument is the SES element type code that updateAll passes to page1 to pick
        // this model's elements; 2, 3 and 4 also select which summary label is set.
        final SesTableModel powerModel = new SesTableModel(PowerSupplyTableColumn.class, 2);
        final SesTableModel fanModel = new SesTableModel(CoolingDeviceTableColumn.class, 3);
        final SesTableModel tempModel = new SesTableModel(TemperatureTableColumn.class, 4);
        final SesTableModel deviceModel = new SesTableModel(DeviceTableColumn.class, 1);
        final SesTableModel arrayModel = new SesTableModel(ArrayTableColumn.class, 23);

        models = new SesTableModel[] {
            powerModel, fanModel, tempModel, deviceModel, arrayModel
        };
        
        opts.addTab("Power Supplies", null, createPanel(powerModel, cmf.newPowerSupplyModel()),
            "Displays the status reported for the power supplies");

        opts.addTab("Fans", null, createPanel(fanModel, cmf.newCoolingModel()), "Displays the status reported for the fans");
        opts.addTab("Temperatures", null, createPanel(tempModel, cmf.newTemperatureModel()),
            "Displays the status reported for the temperatures");
        
        // The Devices and Arrays tabs exist only when this system property is true; their models
        // are still probed and filled either way.
        if (Boolean.getBoolean("com.pelravex.hbaconfig.ses.showall"))
        {
            opts.addTab("Devices", null, createPanel(deviceModel, cmf.newDeviceModel()),
                "Displays the status reported for the devices");
    
            opts.addTab("Arrays", null, createPanel(arrayModel, cmf.newArrayModel()),
                "Displays the status reported for the arrays");
        }
            
        // Every 500 ms, tells listeners that the status column of every row in the selected tab's
        // model changed, so those cells redraw; no device command is sent. The tab index equals
        // the models index because the tabs were added in models order.
        statusTimer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                final int idx = opts.getSelectedIndex();
                if (idx == -1)
                    return;
                
                final SesTableModel<?> model = models[idx];
                final int column = model.getColumnIndex(SesTableModel.StandardColumn.STATUS);
                final TableModelEvent te =
                    new TableModelEvent(model, 0, model.getRowCount(), column, TableModelEvent.UPDATE);
                model.fireTableChanged(te);
            }
        });
        
        // Needed so processHierarchyEvent is called even though no HierarchyListener is
        // registered.
        enableEvents(AWTEvent.HIERARCHY_EVENT_MASK);
    }
    
    /**
     * initialDisplay makes panelFirstShown run once; validData turns false when the device reports
     * nothing, which keeps the timer from ever starting.
     */
    private boolean initialDisplay = true;
    private boolean validData = true;
    
    /**
     * Probes, then folds every status cell of every model with rank, starting from UNSUPPORTED. If
     * the result is still UNSUPPORTED, including when every table is empty, the contents are
     * replaced by a centered notice. A probe failure is only logged and leaves validData true, so
     * the tables stay and the timer still runs.
     */
    protected void panelFirstShown()
    {
        try
        {
            probe();
            
            ElementCondition highest = ElementCondition.UNSUPPORTED;
            for (final SesTableModel<?> m : models)
            {
                final int col = m.getColumnIndex(SesTableModel.StandardColumn.STATUS);
                for (int i = 0; i < m.getRowCount(); i++)
                    highest = highest.rank((ElementCondition)m.getValueAt(i, col));
            }
            
            if (highest == ElementCondition.UNSUPPORTED)
            {
                validData = false;
                
                removeAll();
                final GridBagConstraints gbc =
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0);
                JLabel msg = new JLabel("No SES information is reported by this device.");
                msg.setHorizontalAlignment(SwingConstants.CENTER);
                add(msg, gbc);
            }
        }
        catch (Throwable th)
        {
            STATUS.log(Level.SEVERE, "Unable to probe enclosure: " + th.getMessage(), th);
        }
    }
    
    protected void panelShown()
    {
        if (validData)
            statusTimer.start();
    }
    
    protected void panelHidden()
    {
        statusTimer.stop();
    }
    
    /**
     * Acts only on a real change of visibility, tracked in nowShowing; the first show runs
     * panelFirstShown before panelShown, so the timer starts only after the initial probe.
     */
    private void processShowingChange(boolean nowShowing)
    {
        if (nowShowing != this.nowShowing)
        {
            this.nowShowing = nowShowing;
            
            if (this.nowShowing)
            {
                if (initialDisplay)
                {
                    initialDisplay = false;
                    panelFirstShown();
                }
                panelShown();
            }
            else
                panelHidden();
        }
    }
    
    private boolean nowShowing = false;
    
    /**
     * A change whose flags are exactly SHOWING_CHANGED is handled in either direction; when other
     * flags come with it, only a change to hidden is passed on. The event always goes to the
     * superclass afterwards.
     */
    protected void processHierarchyEvent(HierarchyEvent he)
    {
        if (he.getID() == HierarchyEvent.HIERARCHY_CHANGED)
        {
            long flags = he.getChangeFlags();
            if (flags == HierarchyEvent.SHOWING_CHANGED)
                processShowingChange(isShowing());
            else if ((flags & HierarchyEvent.SHOWING_CHANGED) != 0)
            {
                final boolean nowShowing = isShowing();
                if (!nowShowing)
                    processShowingChange(nowShowing);
            }
        }
        
        super.processHierarchyEvent(he);
    }

    /**
     * Runs up to five passes: it makes sure page1 is set, with up to five attempts each retried
     * after a power-on reset, then reads page 2 and hands it to updateAll. A pass ends the method
     * on success or on a short page 2. A reset during page 2 or a generation mismatch clears page1
     * and starts another pass.
     */
    private void probe() throws IOException
    {
        // RECEIVE DIAGNOSTIC RESULTS(op=0x1c, pcv=0x1, pc=0x1, alloc_len=?, cl=0x0)
        final ByteBuffer cmd = ByteBuffer.allocate(6);
        // Capacity is the largest page allowed, but the limit starts at 12, so the first request
        // asks for only the header and a few bytes.
        final ByteBuffer data = ByteBuffer.allocate(MAX_DATA_LENGTH);
        data.limit(MIN_DATA_LENGTH);
        // Fills bytes 0 to 2; the page code byte is later overwritten for each request through
        // CDB_PAGE_CODE_OFFSET.
        cmd
            .put((byte)0x1c) //opc
            .put((byte)0x1) //pcv==1
            .put((byte)0x1); //pc==1
        
        // The allocation length mirrors data.limit(), here 12; flip leaves the 6 bytes ready to
        // send.
        cmd
            .putShort((short)data.limit()) //alloc len
            .put((byte)0x0) //cl
            .flip();
        
        for (int i = 0; i < MAX_CMD_RETRIES; i++)
        {
            if (page1 == null)
            {
                cmd.put(CDB_PAGE_CODE_OFFSET, (byte)0x1);
                for (int j = 0; j < MAX_CMD_RETRIES && page1 == null; j++)
                {
                    if (sendDiagCommand(cmd, data, "DIAGNOSTIC PAGE 1", 0))
                        page1 = new PageOneStatus(data);
                    else
                        // POR occured
                        LOG.info("Detected POR for " + device.getName());
                    
                    // After every attempt, successful or not, the buffer and the CDB allocation
                    // length go back to 12, so the page 2 request also starts small and is grown
                    // by sendDiagCommand.
                    data.clear().limit(MIN_DATA_LENGTH);
                    cmd.putShort(CDB_DATA_LEN_OFFSET, (short)data.limit()).flip();
                }
                
                // Five resets in a row while reading page 1 stop probing with the exception at the
                // end.
                if (page1 == null)
                    break;
            }
            
            // DATA IN: PAGE 2
            cmd.put(CDB_PAGE_CODE_OFFSET, (byte)0x2);
            
            if (!sendDiagCommand(cmd, data, "DIAGNOSTIC PAGE 2", 0))
            {
                // POR occured
                LOG.info("Detected POR for " + device.getName());
                page1 = null;
            }
            else
            {
                // Fewer than 4 bytes, or a page length under 4, means there is no element data;
                // the tables keep their earlier contents and no exception is raised.
                if (data.remaining() < DIAG_PAGE_LEN_OFFSET + 1 + 1 /* page header */
                    || data.getShort(DIAG_PAGE_LEN_OFFSET) < 4)
                {
                    LOG.warning("Detected a short DIAGNOSTIC PAGE 2 for " + device.getName());
                    return;
                }
                
                // False means page 2 did not match page1, which updateAll has already cleared, so
                // the next pass fetches page 1 again.
                if (updateAll(data))
                    return;
            }

            // page1 is always null here, so the page 1 fetch in the next pass resets this
            // full-capacity limit to 12.
            data.clear();
            cmd.flip();
        }
        
        // Reached when the page 1 attempts are exhausted or every pass ended in a reset or
        // mismatch.
        throw new IOException("An excessive number of power on resets occurred");
    }

    /**
     * For each model, asks page1 for the elements of that model's type in page 2. A null answer is
     * logged as a generation code mismatch, clears page1 and returns false; models already updated
     * in this call keep their new rows. Otherwise the model's rows are replaced and the element
     * conditions are folded with rank from NOT_INSTALLED into the matching summary label, so an
     * empty list shows NOT_INSTALLED.
     */
    @SuppressWarnings("unchecked")
    private boolean updateAll(final ByteBuffer page2)
    {
        for (final SesTableModel<ElementStatus> model : models)
        {
            final byte type = (byte)model.getElementType();
            final List<ElementStatus> elements = page1.getElementStatus(page2, type);

            if (elements == null)
            {
                LOG.info("SES generation code mismatch on " + device.getName());
                page1 = null;
                return false;
            }
            
            model.setElements(elements);
            
            ElementCondition ec = ElementCondition.NOT_INSTALLED;
            for (final ElementStatus se : elements)
                ec = ec.rank(se.getCondition());
            
            // Only types 4, 2 and 3 have summary labels; device and array conditions appear only
            // in their tables.
            if (type == 4)
                overallTemp.setText(ec.toString());
            else if (type == 2)
                overallPower.setText(ec.toString());
            else if (type == 3)
                overallFan.setText(ec.toString());
        }

        return true;
    }
    
    /**
     * Returns true for a complete page, returns false for a power-on reset, and throws for
     * anything else. Only service response 2 with status 0 or 2 gets past the switches.
     */
    private boolean sendDiagCommand(final ByteBuffer cdb, final ByteBuffer data, final String type, final int retry) throws IOException
    {
        final ScsiCommandResult result = device.sendCommand(cdb, data, Boolean.FALSE, 10000);
        final int sr;
        switch (sr = result.getServiceResponse())
        {
            case 2:
            {
                switch (result.getStatus())
                {
                    case 0:
                        // The page length is read unsigned and the 4 header bytes are added.
                        // Example: a 12-byte read whose page length field is 40 gives 44, so the
                        // buffer limit and the CDB allocation length become 44 and the command is
                        // sent again.
                        final int length = (data.getShort(DIAG_PAGE_LEN_OFFSET) & 0xffff) + DIAG_PAGE_LEN_OFFSET + 1 + 1;
                        if (data.limit() != length)
                        {
                            // retry starts at 0, so a device whose length keeps disagreeing gets
                            // six sends before this exception.
                            if (retry == MAX_CMD_RETRIES)
                                throw new IOException(device.getName() + " is returning inconsistent SES data");

                            data.clear().limit(length);
                            cdb.putShort(CDB_DATA_LEN_OFFSET, (short)data.limit()).flip();
                            return sendDiagCommand(cdb, data, type, retry + 1);
                        }
                        return true;
                    case 2:
                        final SenseData sense = result.getSenseData();
                        // Status 2 is a CHECK condition; only sense key 6 with ASC 41 is reported
                        // as a reset by returning false, and any other sense data throws.
                        if (sense == null || !sense.isValid())
                            throw new IOException("A CHECK condition occurred for " + type);
                        if (sense.getSenseKey() == 6 && sense.getASC() == 41) // POR
                            return false;
                        
                        throw new IOException("A CHECK condition occurred for " + type + " (" + sense + ")");
                    default:
                        throw new IOException("Unknown SCSI status for " + type + ": "
                            + Integer.toHexString(result.getStatus() & 0xff));
                }
            }
            default:
                throw new IOException("Unable to receive " + type + ": 0x" + Long.toHexString(sr & 0xffffffffl));
        }
    }
    
    /**
     * Wraps the table in a scroll pane with vertical scrolling only, inside a padded panel that
     * stretches to fill its tab.
     */
    private static JPanel createPanel(final SesTableModel model, final TableColumnModel columns)
    {
        final JScrollPane scroll =
            new JScrollPane(new JTable(model, columns), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        final JPanel panel = new JPanel(new GridBagLayout());
        
        panel.add(scroll,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(10, 20, 20, 20), 0, 0));
        return panel;
    }
}
