/*
 * Builds the status view for one multipath DataPathSet. The top half shows set-wide status and a
 * sortable table of paths, and the bottom half is a card panel whose tabs show details for the
 * selected row. The same card panel can temporarily hold a setup wizard. Actions in a Paths menu
 * and in the table popup refresh, reset, save, delete, identify or reconfigure the set, and each
 * reports through the STATUS logger. While the panel is showing, two timers poll the set and
 * repaint its state column. The constructor must create pathSetModel before createOverviewPanel,
 * which builds pathTable, and that must run before createDetailPanel, which attaches listeners and
 * a popup to pathTable.
 */
package com.pelravex.hbaconfig.multipath;

import com.pelravex.hba.event.DataPathAdapter;
import com.pelravex.hba.event.DataPathEvent;
import com.pelravex.hba.event.DataPathListener;
import com.pelravex.hba.event.DataPathPropertyEvent;
import com.pelravex.hba.event.DataPathSetEvent;
import com.pelravex.hba.event.DataPathSetListener;
import com.pelravex.hba.mp.ControllerInfo;
import com.pelravex.hba.mp.DataPath;
import com.pelravex.hba.mp.DataPathSet;
import com.pelravex.hba.mp.Profile;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.multipath.PathSetTableModel.Column;
import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.hbaconfig.raid.SortingTableModel;
import com.pelravex.hbaconfig.swing.NonScrollingPanel;
import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.PageEvent;
import com.pelravex.wizard.PageListener;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.WizardPage;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Panel for a single DataPathSet. The paths field is fixed at construction, and every action,
 * timer and listener in the panel works on that set.
 */
@SuppressWarnings("serial")
public class MultipathStatusPanel extends NonScrollingPanel {
    /**
     * Every success and failure message from the actions and helpers goes to this one named logger
     * rather than to dialogs.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    /**
     * CAPACITY is one shared instance, so the precision change in the static block and the
     * temporary minimum-digit change in the status updater affect every caller of its number
     * format.
     */
    private static final CapacityFormat CAPACITY = CapacityFormat.getInstance();
    private static final NumberFormat NUMERIC = NumberFormat.getIntegerInstance();
    /**
     * Used by formatScientific, which yields at most three fraction digits of mantissa; for
     * example 123456 becomes 1.235E5 before the E is rewritten.
     */
    private static final DecimalFormat SCIENTIFIC = new DecimalFormat("0.###E0");
    static {
        // limit the precision to 3 decimal places
        NumberFormat nf = CAPACITY.getNumberFormat();
        nf.setMaximumFractionDigits(3);
    }
    /**
     * Platform menu-shortcut modifier, used for the S, Backspace, L and R accelerators on the
     * actions.
     */
    private static final int ACCELERATOR_MODIFIERS = (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    
    /**
     * Holds the actions in the same order as the table's popup menu, and is published through a
     * client property in the constructor.
     */
    private JMenu manageMenu = new JMenu("Paths");
    private JTable pathTable;
    private PathSetTableModel pathSetModel;
    /**
     * The set being displayed; a lun of -1 marks a target-wide set (see isTargetPathSet), which
     * switches column models, tooltip text and dialog wording.
     */
    private final DataPathSet paths;
    
    /**
     * Polls the set every 10 seconds through refreshPaths while the panel is showing; it is
     * started and stopped in processHierarchyEvent.
     */
    private final Timer refreshTimer = new Timer(10000, new ActionListener() {
        // Read once when the listener is created: Boolean.getBoolean is true only if that system
        // property is set to "true", and in that case each tick does nothing.
        final boolean pop = !Boolean.getBoolean("com.pelravex.hbaconfig.multipath.nopoll");
        
        @Override
        public void actionPerformed(ActionEvent e) {
            if(pop) {
                MultipathStatusPanel.this.refreshPaths();
            }
        }
    });
    /**
     * Every 500 ms, reports a change on the whole state column so the table repaints those cells
     * even when no path event has arrived.
     */
    private final Timer identifyTimer = new Timer(500, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // A LUN set shows STATE and a target set shows LINK_STATE, matching the column used
            // for the row tooltips in createOverviewPanel.
            int column = paths.getLun() != -1 ? Column.STATE.ordinal() : Column.LINK_STATE.ordinal();
            // Rows 0 through the row count in the chosen model column, with type 0, which
            // TableModelEvent treats as an update.
            TableModelEvent te = new TableModelEvent(pathSetModel, 0, pathSetModel.getRowCount(), column, 0);
            pathSetModel.fireTableChanged(te);
        }
    });
    
    /**
     * The vertical split's top half is the overview with the path table and its bottom half is the
     * detail cards; argument order matters because the detail panel needs the table built by the
     * overview.
     */
    public MultipathStatusPanel(DataPathSet paths) {
        super(new BorderLayout());
        this.paths = paths;
        
        // Must exist before createOverviewPanel runs, because both the status updater and the
        // table read it.
        pathSetModel = new PathSetTableModel(paths);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, 
                createOverviewPanel(), createDetailPanel());
        // Starts with the first row selected so the detail tabs are filled at once through the
        // selection listener added in createDetailPanel.
        pathTable.getSelectionModel().setSelectionInterval(0, 0);
        split.setBorder(null);
        // on resize, move the divider by half of the height change
        split.addComponentListener(new ComponentAdapter() {
            // Last seen height; -1 means no resize has been seen yet, so the first event only
            // records the size.
            int height = -1;
            
            @Override
            public void componentResized(ComponentEvent e) {
                JSplitPane split = (JSplitPane) e.getSource();
                int height = split.getSize().height;
                if(this.height != -1) {
                    // Moves the divider by half of the height change; for example, going from 600
                    // to 700 pixels moves it down 50, so both halves grow by about the same
                    // amount.
                    split.setDividerLocation(split.getDividerLocation()
                            + ((height - this.height) / 2));
                }
                this.height = height;
            }
        });
        
        split.setOneTouchExpandable(true);
        int top = split.getTopComponent().getPreferredSize().height;
        int bottom = split.getBottomComponent().getPreferredSize().height;
        // The divider starts at a fixed 285 pixels; the top and bottom preferred heights computed
        // above are not used.
        split.setDividerLocation(285);
        add(split, BorderLayout.CENTER);
        // Publishes the Paths menu under the JMenu[].class client property key for code that looks
        // up that key.
        putClientProperty(JMenu[].class, new JMenu[] { manageMenu });
        // Enabling the mask makes AWT call processHierarchyEvent even though no HierarchyListener
        // is registered.
        enableEvents(AWTEvent.HIERARCHY_EVENT_MASK);
    }
    
    /**
     * Ties both timers to visibility, so no polling or repainting happens while the panel is
     * hidden or removed from the window.
     */
    protected void processHierarchyEvent(HierarchyEvent he) {
        // Only SHOWING_CHANGED matters here; other hierarchy changes such as reparenting leave the
        // timers alone. The super call still runs for every event.
        if(he.getID() == HierarchyEvent.HIERARCHY_CHANGED
                && (he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            if(isShowing()) {
                refreshTimer.start();
                identifyTimer.start();
            } else {
                refreshTimer.stop();
                identifyTimer.stop();
            }
        }
        super.processHierarchyEvent(he);
    }
    
    /**
     * Builds the top half: a one-row summary (status, load balance, transfer count), an etched
     * separator, a "Paths" caption, and a scrolling table of the set's paths. It also assigns the
     * pathTable field, which later code depends on.
     */
    private JComponent createOverviewPanel() {
        JPanel info = new JPanel(new GridBagLayout());
        JLabel status = new JLabel("Unknown");
        JLabel lbPolicy = new JLabel("Unknown");
        JLabel xferCount = new JLabel("Unknown");
        // Recomputes all three summary labels from scratch on any path or set event, so the
        // event's contents are not needed.
        StatusUpdater statusUpdate = new StatusUpdater() {
            protected void update() {
                DataPathSet.Attributes setAttrs = paths.getAttributes();
                status.setText(setAttrs.getStatus().toString());
                DataPathSet.LoadBalanceMode lbRead = setAttrs.getReadLoadBalanceMode();
                DataPathSet.LoadBalanceMode lbWrite = setAttrs.getWriteLoadBalanceMode();
                String lbText = "";
                String lbTip = null;
                // Read and write policies are shown as "Multiple" when they differ, with both
                // named in the tooltip; when they match, the tooltip is set back to null.
                if(lbRead != lbWrite) {
                    lbText = "Multiple";
                    lbTip = "Read: " + lbRead + "   Write: " + lbWrite;
                } else {
                    lbText = lbRead.toString();
                }
                lbPolicy.setText(lbText);
                lbPolicy.setToolTipText(lbTip);
                
                // get sum of bytes xfer'd
                List<DataPath> paths = pathSetModel.getItems();
                // Sums bytes read plus bytes written over every row of the table model; for
                // example, 1000 and 500 on one path plus 200 and 0 on another give 1700.
                BigInteger total = BigInteger.ZERO;
                for(int i = 0; i < paths.size(); i++) {
                    DataPath.Attributes attrs = paths.get(i).getAttributes();
                    total = total.add(attrs.getBytesRead().add(attrs.getBytesWritten()));
                }
                
                // display minimum number of fractional digits to avoid ".000 B"
                NumberFormat nf = CAPACITY.getNumberFormat();
                int old = nf.getMinimumFractionDigits();
                // Only totals below 1024 drop the minimum fraction digits to 0; for example, 512
                // is shown without fraction digits, while larger totals keep the format's usual
                // minimum.
                if(total.longValue() < 1024L) {
                    nf.setMinimumFractionDigits(0);
                }
                
                xferCount.setText(CAPACITY.format(total));
                // Restores the shared format so that other users of CAPACITY are not left with a
                // changed minimum.
                nf.setMinimumFractionDigits(old);
            }
        };
        // The one returned object is cast to both listener interfaces, registered for both path
        // and set events, and then called once with a null event, which StatusUpdater ignores, to
        // fill the labels before any event arrives.
        Object updater = EventQueueTrampoline.newInstance(
                statusUpdate, DataPathListener.class, DataPathSetListener.class);
        paths.addPathListener((DataPathListener) updater);
        paths.addPathSetListener((DataPathSetListener) updater);
        ((DataPathSetListener) updater).pathSetChanged(null);
        
        // Key labels use kInsets and value labels use vInsets, so each key sits 4 pixels from its
        // value and each pair is set off by a wider gap.
        Insets kInsets = new Insets(5, 5, 5, 4);
        Insets vInsets = new Insets(5, 4, 5, 15);
        GridBagConstraints constraints = new GridBagConstraints(
                0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, kInsets, 0, 0);
        info.add(new JLabel("Status:"), constraints);
        constraints.gridx = 1;
        constraints.insets = vInsets;
        info.add(status, constraints);
        constraints.gridx = 2;
        constraints.insets = kInsets;
        // This changes the kInsets object itself, so the "Transfer Count:" label added later with
        // kInsets also gets a 15-pixel left inset.
        constraints.insets.left = 15;
        info.add(new JLabel("Load Balance:"), constraints);
        constraints.gridx = 3;
        constraints.insets = vInsets;
        info.add(lbPolicy, constraints);
        constraints.gridx = 4;
        constraints.insets = kInsets;
        info.add(new JLabel("Transfer Count:"), constraints);
        constraints.gridx = 5;
        constraints.insets = vInsets;
        info.add(xferCount, constraints);
        
        JLabel etch = new JLabel();
        etch.setBorder(BorderFactory.createEtchedBorder());
        etch.setPreferredSize(new Dimension(10, 4));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(info, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(15, 15, 12, 15), 0, 0));
        panel.add(etch, new GridBagConstraints(
                0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
        panel.add(new JLabel("Paths"), new GridBagConstraints(
                0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(5, 20, 5, 20), 0, 0));

        // Target sets and LUN sets get different column models; the choice follows the same lun ==
        // -1 test used elsewhere in the panel.
        ColumnModelFactory columnFactory = ColumnModelFactory.getInstance();
        TableColumnModel columnModel = isTargetPathSet(paths) ? 
                columnFactory.newStatusModel() :
                columnFactory.newLunStatusModel();
        // the write mode column is not shown for HP EVA arrays
        if(paths.getProfile() == Profile.HP_EVA) {
            // The lookup returns -1 when the model has no WRITE_MODE column, so the removal is
            // skipped for such sets.
            int col = columnModel.getColumnIndex(Column.WRITE_MODE);
            if(col != -1) {
                columnModel.removeColumn(columnModel.getColumn(col));
            }
        }
        // The tooltip for every cell of a row shows that row's state, looked up in the model by
        // the Column enum's ordinal and not by view position.
        pathTable = new JTable(pathSetModel, columnModel, true) {
            private final boolean target = isTargetPathSet(paths);
            
            @Override
            public Component prepareRenderer(TableCellRenderer r, int row, int col) {
                // The row is converted from view to model because sorting can reorder the rows.
                JComponent c = (JComponent) super.prepareRenderer(r, row, col);
                row = convertRowIndexToModel(row);
                col = target ? Column.LINK_STATE.ordinal() : Column.STATE.ordinal();
                Object value = getModel().getValueAt(row, col);
                if(target) {
                    // LINK_STATE holds a Boolean for target sets; anything other than
                    // Boolean.TRUE, including null, is shown as "Disconnected".
                    value = value == Boolean.TRUE ? "Connected" : "Disconnected";
                }
                c.setToolTipText("State: " + value);
                return c;
            }
        };
        // Keeps exactly one row selected where it can: removing the lead row, deleting model rows,
        // or clearing falls back to row 0 instead of leaving the detail tabs with no path.
        pathTable.setSelectionModel(new DefaultListSelectionModel() {
            {
                setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }
            
            // Example: with row 3 selected, removing the interval 2..5, in either order, selects
            // row 0; removing 5..7 leaves row 3 selected.
            public void removeSelectionInterval(int index0, int index1) {
                int selected = getLeadSelectionIndex();
                if((index0 <= selected && selected <= index1)
                        || (index1 <= selected && selected <= index0)) {
                    setSelectionInterval(0, 0);
                } else {
                    super.removeSelectionInterval(index0, index1);
                }
            }
            
            // The shift and the reselection happen while adjusting is true, so restoring the old
            // flag sends listeners that skip adjusting events one final event for row 0.
            public void removeIndexInterval(int index0, int index1) {
                boolean adjusting = getValueIsAdjusting();
                setValueIsAdjusting(true);
                try {
                    super.removeIndexInterval(index0, index1);
                    setSelectionInterval(0, 0);
                } finally {
                    setValueIsAdjusting(adjusting);
                }
            }
            
            // Never empties the selection: if the lead is row 0 or the last row nothing changes,
            // and otherwise row 0 is selected.
            public void clearSelection() {
                int selected = getLeadSelectionIndex();
                if(selected != 0 && selected != pathTable.getRowCount() - 1) {
                    super.setSelectionInterval(0, 0);
                }
            }
        });
        // Sizes the T_PORT column, when the model has one, to fit a sample value of eight
        // two-digit groups as drawn by the column's own renderer.
        TableColumn tc = pathTable.getColumn(Column.T_PORT);
        if(tc != null) {
            int viewCol = pathTable.convertColumnIndexToView(tc.getModelIndex());
            TableCellRenderer renderer = pathTable.getCellRenderer(0, viewCol);
            // Row and column -1 mark this as a measuring call that is not tied to any real cell.
            Component c = renderer.getTableCellRendererComponent(pathTable, "99:99:99:99:99:99:99:99", false, false, -1, -1);
            int width = c.getPreferredSize().width;
            tc.setPreferredWidth(width);
            tc.setWidth(width);
        }
        
        // No horizontal scrollbar, so the columns are squeezed to fit the viewport width; the
        // table takes all extra space in both directions.
        panel.add(new JScrollPane(pathTable,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
                new GridBagConstraints(
                0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 20, 20, 20), 0, 0));
        
        return panel;
    }
    
    /**
     * Builds the bottom half as a CardLayout panel with the "tabs" card and, while setup runs, a
     * "setup" wizard card. It also creates the shared actions for the menus and wires path events
     * and table selection to the detail labels.
     */
    private JComponent createDetailPanel() {
        final JPanel cards = new JPanel(new CardLayout());
        
        // An empty 16x16 icon; it paints nothing but gives the setup item an icon area of that
        // size.
        Icon icon = new Icon() {
            public int getIconHeight() { return 16; }
            public int getIconWidth() { return 16; }
            public void paintIcon(Component c, Graphics g, int x, int y) {}
        };
        // The initializer decides the text and enabled state once, from whether the set and any of
        // its paths are configurable.
        AbstractAction setupAction = new AbstractAction("Setup...", icon) {
            {
                boolean setCfg = paths.isConfigurable();
                boolean pathCfg = false;
                // The result is true if at least one path is configurable; with no paths it stays
                // false.
                for(Object path : paths.getPaths()) {
                    pathCfg |= ((DataPath) path).isConfigurable();
                }
                String tooltip = "Configure the path utilization and mode";
                // Example: a configurable set with no configurable path gets the tooltip
                // "Configure the path utilization" and, below, the name "Load Balancing...". If
                // neither is configurable, the action is disabled.
                if(setCfg != pathCfg) {
                    tooltip = setCfg ? "Configure the path utilization" : "Configure the path mode";
                }
                putValue(SHORT_DESCRIPTION, tooltip);
                setEnabled(setCfg || pathCfg);
                if(!pathCfg) {
                    putValue(NAME, "Load Balancing...");
                }
            }
            
            // Adds a fresh wizard as the "setup" card and shows it; the completion callback always
            // returns to "tabs" and removes that wizard, whatever button ended it.
            public void actionPerformed(ActionEvent e) {
                Wizard<?> setupWizard = newSetupWizard(new Wizard.Completion<PathSetConfig>() {
                    public void complete(Wizard<PathSetConfig> w, Wizard.ButtonType type, PathSetConfig c) {
                        CardLayout layout = (CardLayout) cards.getLayout();
                        layout.show(cards, "tabs");
                        cards.remove(w);
                        // Only FINISH applies and persists the collected PathSetConfig; on failure
                        // save has already logged the error.
                        if(type == Wizard.ButtonType.FINISH && save(c)) {
                            STATUS.info("Multipath configuration saved.");
                        }
                    }
                });
                cards.add("setup", setupWizard);
                ((CardLayout) cards.getLayout()).show(cards, "setup");
            }
        };
        icon = ImageCache.getFloppyDiskIcon();
        // Persists the set's current state after confirmation, without applying any new settings
        // (save with null).
        AbstractAction saveAction = new AbstractAction("Save Configuration", icon) {
            {
                KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, ACCELERATOR_MODIFIERS);
                putValue(SHORT_DESCRIPTION, "Stores a snapshot of the current configuration to recreate the setup after a reboot");
                putValue(ACCELERATOR_KEY, stroke);
            }
            
            public void actionPerformed(ActionEvent e) {
                boolean target = isTargetPathSet(paths);
                StringBuilder sb = new StringBuilder(512);
                sb.append(target ? "target" : "LUN").append(" to be displayed even ");
                sb.append("after a link failure.");
                // The JOptionPane message array lays out strings and struts vertically, and the
                // struts add 8-pixel gaps around the question.
                Object[] msg = new Object[] {
                        "Saving will allow the current configuration for this",
                        sb.toString(),
                        Box.createVerticalStrut(8),
                        "Would you like to continue?",
                        Box.createVerticalStrut(8),
                };
                int ret = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                        msg, "Save Settings", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                // save(null) skips the apply step and only calls paths.save(); the info message is
                // logged only if that succeeded.
                if(ret == JOptionPane.YES_OPTION && save(null)) {
                    STATUS.info("The settings for " + paths + " have been saved.");
                }
            }
        };
        icon = ImageCache.getRedXIcon();
        // Removes the stored configuration through deletePaths after a yes/no confirmation.
        AbstractAction deleteAction = new AbstractAction("Delete Configuration", icon) {
            {
                KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, ACCELERATOR_MODIFIERS);
                putValue(SHORT_DESCRIPTION, "Delete the stored configuration and return to the default setup");
                putValue(ACCELERATOR_KEY, stroke);
            }
            
            public void actionPerformed(ActionEvent e) {
                boolean target = isTargetPathSet(paths);
                StringBuilder sb = new StringBuilder(512);
                sb.append("The saved configuration for this ");
                sb.append(target ? "target" : "LUN").append(" will be deleted.");
                Object[] msg = new Object[] {
                        sb.toString(),
                        Box.createVerticalStrut(8),
                        "Would you like to continue?",
                        Box.createVerticalStrut(8),
                };
                int ret = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                        msg, "Delete Settings", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if(ret == JOptionPane.YES_OPTION && deletePaths()) {
                    STATUS.info("The settings for " + paths + " have been deleted.");
                }
            }
        };
        icon = ImageCache.getFlashGreenLightIcon();
        // Starts disabled; the selection listener enables it for paths that can identify. The
        // checkbox items built from it take their selected state from IdentButtonModel.
        AbstractAction identAction = new AbstractAction("Locate", icon) {
            {
                KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_L, ACCELERATOR_MODIFIERS);
                putValue(SHORT_DESCRIPTION, "Identifies the path channel by blinking the link light");
                putValue(ACCELERATOR_KEY, stroke);
                setEnabled(false);
            }
            // Intentionally empty: toggling a checkbox goes through IdentButtonModel.setSelected,
            // which calls DataPath.identify.
            public void actionPerformed(ActionEvent e) { }
        };
        icon = ImageCache.getRefreshIcon();
        // Same effect as one poll tick, except that success is also logged.
        AbstractAction refreshAction = new AbstractAction("Refresh", icon) {
            {
                String desc = "Refreshes state and statistics for all paths";
                KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_R, ACCELERATOR_MODIFIERS);
                putValue(SHORT_DESCRIPTION, "Refreshes state and statistics for all paths");
                putValue(ACCELERATOR_KEY, stroke);
            }
            
            public void actionPerformed(ActionEvent e) {
                if(refreshPaths()) {
                    STATUS.info("The paths have been refreshed.");
                }
            }
        };
        icon = ImageCache.getResetIcon();
        // Confirms, then resets statistics through resetPaths; for a target set the dialog adds a
        // line saying each LUN is reset too.
        AbstractAction resetStats = new AbstractAction("Reset Statistics", icon) {
            public void actionPerformed(ActionEvent e) {
                boolean target = isTargetPathSet(paths);
                StringBuilder sb = new StringBuilder(512);
                sb.append("All statistics for this ").append(target ? "target" : "LUN");
                sb.append(" will be reset to zero.");
                // For LUN sets the second entry is a zero-height strut, so the dialog keeps the
                // same list shape without an extra line.
                Object[] msg = new Object[] {
                    sb.toString(),
                    target ? "Each of the LUNs will also be reset." : Box.createVerticalStrut(0),
                    Box.createVerticalStrut(8),
                    "Would you like to continue?",
                    Box.createVerticalStrut(8),
                };
                int ret = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                        msg, "Statistics Reset", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if(ret == JOptionPane.YES_OPTION && resetPaths()) {
                    STATUS.info("The statistics have been reset.");
                }
            }
        };
        
        // Two checkbox items for the two menus share one model, so identification state and
        // enabled state stay in step in both.
        JCheckBoxMenuItem ident1 = new JCheckBoxMenuItem(identAction);
        JCheckBoxMenuItem ident2 = new JCheckBoxMenuItem(identAction);

        IdentButtonModel identModel = new IdentButtonModel();
        identModel.setEnabled(false);
        ident1.setModel(identModel);
        ident2.setModel(identModel);
        
        manageMenu.add(setupAction);
        manageMenu.add(saveAction);
        manageMenu.add(deleteAction);
        manageMenu.addSeparator();
        manageMenu.add(ident1);
        manageMenu.addSeparator();
        manageMenu.add(resetStats);
        manageMenu.add(refreshAction);
        
        // The popup is taken from a throwaway JMenu so it can be filled with the same add and
        // addSeparator calls as manageMenu.
        JMenu popup = new JMenu();
        popup.add(setupAction);
        popup.add(saveAction);
        popup.add(deleteAction);
        popup.addSeparator();
        popup.add(ident2);
        popup.addSeparator();
        popup.add(resetStats);
        popup.add(refreshAction);
        // Right-clicking the table opens the same actions as the Paths menu.
        pathTable.setComponentPopupMenu(popup.getPopupMenu());
        
        Insets kSingleInsets = new Insets(5, 4, 5, 5);
        Insets vSingleInsets = new Insets(5, 5, 5, 4);
        
        // Multi variants widen the gap between the column pairs: kMulti adds 10 on the left of
        // second-column keys, vMulti adds 10 on the right of first-column values.
        Insets kMultiInsets = new Insets(kSingleInsets.top, kSingleInsets.left+10,
                kSingleInsets.bottom, kSingleInsets.right);
        Insets vMultiInsets = new Insets(kSingleInsets.top, kSingleInsets.left, 
                kSingleInsets.bottom, kSingleInsets.right+10);
        // gridy RELATIVE stacks each add below the previous one in the current gridx column, so
        // labels and values are added one column at a time.
        GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, kSingleInsets, 0, 0);
        JPanel statsAvg = new JPanel(new GridBagLayout());
        statsAvg.setBorder(BorderFactory.createTitledBorder("Average"));
        statsAvg.add(new JLabel("Read Rate:"), gbc);
        statsAvg.add(new JLabel("Write Rate:"), gbc);
        statsAvg.add(new JLabel("Command Rate:"), gbc);
        statsAvg.add(new JLabel("Error Rate:"), gbc);
        final JLabel rrate = new JLabel();
        final JLabel wrate = new JLabel();
        final JLabel crate = new JLabel();
        final JLabel erate = new JLabel();
        // Values go in column 1 in the same order as the keys above, which keeps each key on the
        // same row as its value.
        gbc.gridx = 1;
        gbc.insets = vSingleInsets;
        statsAvg.add(rrate, gbc);
        statsAvg.add(wrate, gbc);
        statsAvg.add(crate, gbc);
        statsAvg.add(erate, gbc);
        
        JPanel statsTotal = new JPanel(new GridBagLayout());
        statsTotal.setBorder(BorderFactory.createTitledBorder("Total"));
        gbc.gridx = 0;
        gbc.insets = kSingleInsets;
        statsTotal.add(new JLabel("Data Read:"), gbc);
        statsTotal.add(new JLabel("Data Written:"), gbc);
        statsTotal.add(new JLabel("Command Count:"), gbc);
        statsTotal.add(new JLabel("Error Count:"), gbc);
        gbc.gridx = 1;
        gbc.insets = vSingleInsets;
        final JLabel rcount = new JLabel();
        final JLabel wcount = new JLabel();
        final JLabel ccount = new JLabel();
        final JLabel ecount = new JLabel();
        statsTotal.add(rcount, gbc);
        statsTotal.add(wcount, gbc);
        statsTotal.add(ccount, gbc);
        statsTotal.add(ecount, gbc);
        
        // Adapter tab: two key/value column pairs. Rows pair Node with PCI Location, Port with
        // Domain ID, Port ID with Topology, and Link with Link Speed.
        JPanel controller = new JPanel(new GridBagLayout());
        gbc.gridx = 0;
        gbc.insets = kSingleInsets;
        controller.add(new JLabel("Node:"), gbc);
        controller.add(new JLabel("Port:"), gbc);
        controller.add(new JLabel("Port ID:"), gbc);
        controller.add(new JLabel("Link:"), gbc);
        gbc.gridx = 1;
        gbc.insets = vMultiInsets;
        final JLabel c_wwnn = new JLabel();
        final JLabel c_wwpn = new JLabel();
        final JLabel c_spd = new JLabel();
        final JLabel c_top = new JLabel();
        final JLabel c_dom = new JLabel();
        final JLabel c_pid = new JLabel();
        final JLabel c_pci = new JLabel();
        final JLabel c_link = new JLabel();
        controller.add(c_wwnn, gbc);
        controller.add(c_wwpn, gbc);
        controller.add(c_pid, gbc);
        controller.add(c_link, gbc);
        gbc.gridx = 2;
        gbc.insets = kMultiInsets;
        controller.add(new JLabel("PCI Location:"), gbc);
        controller.add(new JLabel("Domain ID:"), gbc);
        controller.add(new JLabel("Topology:"), gbc);
        controller.add(new JLabel("Link Speed:"), gbc);
        gbc.gridx = 3;
        gbc.insets = vSingleInsets;
        controller.add(c_pci, gbc);
        controller.add(c_dom, gbc);
        controller.add(c_top, gbc);
        controller.add(c_spd, gbc);
        
        // Target tab: identity keys on the left and state keys on the right. The right-hand values
        // are at gridx 4 while their keys are at gridx 2, leaving column 3 empty.
        JPanel target = new JPanel(new GridBagLayout());
        gbc.gridx = 0;
        gbc.insets = kSingleInsets;
        target.add(new JLabel("Node:"), gbc);
        target.add(new JLabel("Target ID:"), gbc);
        target.add(new JLabel("Port ID:"), gbc);
        gbc.gridx = 2;
        gbc.insets = kMultiInsets;
        target.add(new JLabel("Connected:"), gbc);
        target.add(new JLabel("Read State:"), gbc);
        target.add(new JLabel("Write State:"), gbc);
        final JLabel t_wwnn = new JLabel();
        final JLabel tid = new JLabel();
        final JLabel t_pid = new JLabel();
        final JLabel t_link = new JLabel();
        final JLabel t_rstate = new JLabel();
        final JLabel t_wstate = new JLabel();
        gbc.gridx = 1;
        gbc.insets = vMultiInsets;
        target.add(t_wwnn, gbc);
        target.add(tid, gbc);
        target.add(t_pid, gbc);
        gbc.gridx = 4;
        gbc.insets = vSingleInsets;
        target.add(t_link, gbc);
        target.add(t_rstate, gbc);
        target.add(t_wstate, gbc);
        
        // The Average and Total boxes share the width equally (weightx 0.5 each) and fill
        // horizontally, with 7 extra pixels between them.
        JPanel statistics = new JPanel(new GridBagLayout());
        gbc.gridx = 0;
        gbc.weightx = 0.5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(kMultiInsets.top, kMultiInsets.left, 
                kMultiInsets.bottom, kMultiInsets.right + 7);
        statistics.add(statsAvg, gbc);
        gbc.gridx = 1;
        gbc.insets = new Insets(vMultiInsets.top, vMultiInsets.left + 7,
                vMultiInsets.bottom, vMultiInsets.right);
        statistics.add(statsTotal, gbc);
        
        Icon targetIcon = ImageCache.getScsiDeviceIcon();
        Icon adapterIcon = ImageCache.getAttoHbaIcon();
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Target", targetIcon, target);
        tabs.addTab("Adapter", adapterIcon, controller);
        tabs.add("Statistics", statistics);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(tabs, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(10, 20, 10, 20), 0, 0));
        // The "tabs" card is shown first because it is the first card added to the CardLayout.
        cards.add("tabs", panel);
        
        // Refreshes the three detail tabs when a path changes, but only when it is the selected
        // path; events for other rows are ignored.
        paths.addPathListener((DataPathListener) EventQueueTrampoline.newInstance(
                new DataPathAdapter() {
            public void pathChanged(DataPathPropertyEvent pe) {
                DataPath path = getSelectedPath();
                // Identity comparison: the event must carry the same DataPath object held in the
                // table model's PATH column.
                if(path != pe.getPath()) return;
                updateStats(rcount, wcount, ecount, ccount, 
                        rrate, wrate, erate, crate, path.getAttributes());
                updateTarget(t_wwnn, tid, t_pid, t_rstate, t_wstate, t_link, path);
                updateController(c_wwnn, c_wwpn, c_spd, c_top, c_dom, c_pid, c_pci,
                        c_link, path.getControllerInfo());
            }
        }, DataPathListener.class));
        ListSelectionModel sm = pathTable.getSelectionModel();
        // Runs when the selection changes, including the row-0 fallbacks forced by the custom
        // selection model.
        sm.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                DataPath path = null;
                // Adjusting events are skipped, so the labels are filled once per final selection.
                if(!e.getValueIsAdjusting() && (path = getSelectedPath()) != null) {
                    identModel.setSelectedPath(path);
                    identAction.setEnabled(path.canIdentify());
                    updateTarget(t_wwnn, tid, t_pid, t_rstate, t_wstate, t_link, path);
                    updateStats(rcount, wcount, ecount, ccount, rrate, wrate, erate, crate, path.getAttributes());
                    updateController(c_wwnn, c_wwpn, c_spd, c_top, c_dom, c_pid, c_pci, c_link, path.getControllerInfo());
                } else {
                    // With no selected path, identification is turned off for both the action and
                    // the shared checkbox model.
                    identAction.setEnabled(false);
                    identModel.setEnabled(false);
                }
            }
        });
        
        return cards;
    }
    
    /**
     * Refreshes the set; an IOException is logged as SEVERE and turned into false, so callers log
     * success only when the refresh went through.
     */
    private boolean refreshPaths() {
        try {
            paths.refresh();
            return true;
        } catch(IOException ioe) {
            STATUS.log(Level.SEVERE, "Unable to refresh path information: " + ioe.getMessage(), ioe);
        }
        return false;
    }
    
    /**
     * Same pattern as refreshPaths, for resetting statistics.
     */
    private boolean resetPaths() {
        try {
            paths.reset();
            return true;
        } catch(IOException ioe) {
            STATUS.log(Level.SEVERE, "Unable to reset statistics: " + ioe.getMessage(), ioe);
        }
        return false;
    }
    
    /**
     * Same pattern as refreshPaths, for deleting the stored settings.
     */
    private boolean deletePaths() {
        try {
            paths.delete();
            return true;
        } catch(IOException ioe) {
            STATUS.log(Level.SEVERE, "Unable to delete settings: " + ioe.getMessage(), ioe);
        }
        return false;
    }
    
    /**
     * With a config, applies the load balance policy (only if the set is configurable) and each
     * recorded path mode, then always persists. A null config only persists the current state.
     */
    private boolean save(PathSetConfig c) {
        if(c != null) {
            try {
                // An IOException anywhere in this block is logged and the remaining path modes are
                // not applied, but the save below still runs.
                if(paths.isConfigurable()) {
                    paths.setLoadBalance(c.getReadBalanceMode(),
                            c.getWriteBalanceMode());
                }
                // Only paths visited in the wizard have entries; PathModePage.clicked fills both
                // maps for the same path, so writes.get finds a value for each key.
                for(DataPath path : c.reads.keySet()) {
                    path.setModes(c.reads.get(path),
                            c.writes.get(path));
                }
            } catch(IOException ioe) {
                STATUS.log(Level.SEVERE, "Unable to update the configuration: " + ioe.getMessage(), ioe);
            }
        }
        // Returns true only when paths.save() succeeded, whatever happened in the apply step.
        try {
            paths.save();
            return true;
        } catch(IOException ioe) {
            STATUS.log(Level.SEVERE, "Unable to save the configuration: " + ioe.getMessage(), ioe);
        }
        return false;
    }
    
    /**
     * Returns null when no row is selected; otherwise the view row is mapped to the model and the
     * DataPath is read from the PATH column.
     */
    private DataPath getSelectedPath() {
        int selected = pathTable.getSelectedRow();
        if(selected == -1) return null;
        selected = pathTable.convertRowIndexToModel(selected);
        TableModel tm = pathTable.getModel();
        int col = Column.PATH.ordinal();
        return (DataPath) tm.getValueAt(selected, col);
    }
    
    /**
     * Builds the setup wizard. When the set itself is configurable, the first page picks one load
     * balance policy for reads and writes. Later pages, one per configurable path, pick read and
     * write modes. All choices collect into one PathSetConfig that is given to the completion
     * callback.
     */
    private Wizard<?> newSetupWizard(Wizard.Completion<PathSetConfig> completion) {
        Map<Wizard.ButtonType,String> buttons = new EnumMap<Wizard.ButtonType,String>(Wizard.ButtonType.class);
        buttons.put(Wizard.ButtonType.BACKWARD, null);
        buttons.put(Wizard.ButtonType.EXIT, null);
        buttons.put(Wizard.ButtonType.FINISH, null);
        buttons.put(Wizard.ButtonType.FORWARD, null);
        JPanel controls = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
        controls.add(new JLabel("Load Balance Policy:"), gbc);
        DataPathSet.Attributes attrs = paths.getAttributes();
        // Offers three policies. The combo starts at the set's current write policy, and clicked
        // copies the one choice into both read and write.
        final JComboBox lbPolicy = new JComboBox(new Object[] {
                DataPathSet.LoadBalanceMode.ROUND_ROBIN,
                DataPathSet.LoadBalanceMode.PRESSURE,
                DataPathSet.LoadBalanceMode.QUEUE_DEPTH,
        });
        // Sets a tooltip describing the selected policy; the listener is added before the initial
        // setSelectedItem so it can react to that selection.
        lbPolicy.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    Object item = e.getItem();
                    String tip = "";
                    if(item == DataPathSet.LoadBalanceMode.ROUND_ROBIN) {
                        tip = "The least used path is selected for I/O";
                    } else if(item == DataPathSet.LoadBalanceMode.PRESSURE) {
                        tip = "The path with the fewest bytes being transferred is selected for I/O";
                    } else if(item == DataPathSet.LoadBalanceMode.QUEUE_DEPTH) {
                        tip = "The path with the fewest I/Os being processed is selected for I/O";
                    }
                    lbPolicy.setToolTipText(tip);
                }
            }
        });
        lbPolicy.setSelectedItem(attrs.getWriteLoadBalanceMode());
        controls.add(lbPolicy, gbc);
        
        StringBuilder str = new StringBuilder(1024);
        str.append("<html>Choose the load balancing policy for this ");
        str.append(isTargetPathSet(paths) ? "target" : "LUN");
        str.append(".  Click <b>Finish</b> to use these settings or ");
        str.append("<b>Next</b> to configure the mode of each path.");
        // For target sets the note says the setting applies to every LUN of the target.
        if(isTargetPathSet(paths)) {
            str.append("<p><p>Note: All LUNs for the selected target will ");
            str.append("use this configuration.");
        }
        str.append("</html>");
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(15, 15, 15, 15);
        final JPanel op = new JPanel(new GridBagLayout());
        op.add(new JLabel(str.toString()), gbc);
        op.add(controls, gbc);
        
        // A new ConfigurablePathIterator is made each time the first page is created, and every
        // later page shares it so that forward and back steps move one cursor.
        Wizard.DynamicPageFactory<PathSetConfig> factory = new Wizard.DynamicPageFactory<PathSetConfig>() {
            public DynamicWizardPage<PathSetConfig> create(Wizard<PathSetConfig> wizard) {
                final ConfigurablePathIterator pathIter = new ConfigurablePathIterator();
                // When the set itself is not configurable, the policy page is skipped and the
                // wizard starts on a path page.
                if(!paths.isConfigurable()) {
                    return new PathModePage(wizard, pathIter);
                }
                // Policy page. It shows Next only if some path is configurable, and always shows
                // Finish and Exit.
                return new DynamicWizardPage<PathSetConfig>(wizard, op) {
                    public String getDescription() {
                        return "Configure the load balance policy for this device";
                    }

                    protected Map<Wizard.ButtonType,Boolean> enter(PathSetConfig context, Wizard.ButtonType cause) {
                        super.enter(context, cause);
                        EnumMap<Wizard.ButtonType,Boolean> map = new EnumMap<Wizard.ButtonType,Boolean>(Wizard.ButtonType.class);
                        if(pathIter.hasNext()) {
                            map.put(Wizard.ButtonType.FORWARD, Boolean.TRUE);
                        }
                        map.put(Wizard.ButtonType.FINISH, Boolean.TRUE);
                        map.put(Wizard.ButtonType.EXIT, Boolean.TRUE);
                        return map;
                    }
                    // Copies the chosen policy into the inherited context for both reads and
                    // writes, whatever button was pressed; returning false for BACKWARD refuses
                    // that button.
                    protected boolean clicked(Wizard.ButtonType b, JComponent parent) {
                        Object mode = lbPolicy.getSelectedItem();
                        context.setReadBalanceMode((DataPathSet.LoadBalanceMode) mode);
                        context.setWriteBalanceMode((DataPathSet.LoadBalanceMode) mode);
                        return b != Wizard.ButtonType.BACKWARD;
                    }
                    // Next leads to the first path page, which calls next() on the shared iterator
                    // when it is entered going forward.
                    protected DynamicWizardPage<PathSetConfig> getNextPage() {
                        return new PathModePage(super.getOwner(), pathIter);
                    }
                };
            }
        };
        // The config starts from the set's current read and write policies, so Finish on the first
        // page with no change saves the same modes.
        PathSetConfig context = new PathSetConfig(attrs.getReadLoadBalanceMode(), attrs.getWriteLoadBalanceMode());
        Wizard<PathSetConfig> w = new Wizard<PathSetConfig>(buttons, context, factory, completion);
        // Each time a path page is shown, the table selects and scrolls to that path's row, which
        // also updates the detail tabs.
        w.addPageListener(new PageListener() {
            public void pageChanged(PageEvent pe) {
                WizardPage<?> page = pe.getCurrentPage();
                if(page instanceof PathModePage) {
                    PathModePage pp = (PathModePage) page;
                    // previousIndex is the model row of the path just returned by the iterator
                    // (see ConfigurablePathIterator), so it is converted to a view row before
                    // selecting.
                    int selection = ((SortingTableModel) pathTable.getModel()).convertRowIndexToView(pp.paths.previousIndex());
                    pathTable.getSelectionModel().setSelectionInterval(selection, selection);
                    pathTable.scrollRectToVisible(pathTable.getCellRect(selection, 0, true));
                }
            }
        });
        return w;
    }
    
    /**
     * One page per configurable path. A new page is created for each forward step, and all pages
     * share the iterator passed in.
     */
    private static class PathModePage extends DynamicWizardPage<PathSetConfig> {
        private static final Object[] OPTS = new Object[] {
            DataPath.Mode.PREFERRED,
            DataPath.Mode.ALTERNATE,
            DataPath.Mode.DISABLED,
        };
        
        private final JComboBox reads  =  new JComboBox(OPTS);
        private final JComboBox writes = new JComboBox(OPTS);
        /**
         * Shared with the other pages and the policy page; next is called when entering forward,
         * and previous is called when leaving backward.
         */
        private final ListIterator<DataPath> paths;
        /**
         * The path this page edits; it is set on a forward entry and kept when the wizard comes
         * back to this page.
         */
        private DataPath path;

        PathModePage(Wizard<PathSetConfig> wizard, ListIterator<DataPath> paths) {
            super(wizard, new JPanel(new GridBagLayout()));
            this.paths = paths;
            GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
                    0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(7, 5, 7, 5), 0, 0);
            JPanel controls = new JPanel(new GridBagLayout());
            controls.add(new JLabel("Read:"), gbc);
            controls.add(new JLabel("Write:"), gbc);
            gbc.gridx = 1;
            controls.add(reads, gbc);
            controls.add(writes, gbc);
            
            gbc.gridx = 0;
            gbc.insets.top = 15;
            gbc.insets.bottom = 15;
            gbc.anchor = GridBagConstraints.CENTER;
            panel.add(new JLabel("Choose the operational mode for the selected path."), gbc);
            panel.add(controls, gbc);
        }
        
        public String getDescription() {
            return "Configures the utilization of the selected path";
        }

        /**
         * On a forward entry, advances to the next configurable path and loads its current read
         * and write modes into the combos. Finish is offered only on the last configurable path,
         * Next otherwise.
         */
        protected Map<Wizard.ButtonType,Boolean> enter(PathSetConfig context, Wizard.ButtonType cause) {
            super.enter(context, cause);
            EnumMap<Wizard.ButtonType,Boolean> map1 = new EnumMap<Wizard.ButtonType,Boolean>(Wizard.ButtonType.class);
            map1.put(Wizard.ButtonType.BACKWARD, Boolean.TRUE);
            map1.put(Wizard.ButtonType.EXIT, Boolean.TRUE);
            // For any other cause, such as returning from a later page, no step is taken, so the
            // page keeps its path and the user's earlier choices.
            if(cause == Wizard.ButtonType.FORWARD) {
                path = paths.next();
                DataPath.Attributes attrs = path.getAttributes();
                reads.setSelectedItem(attrs.getReadMode());
                writes.setSelectedItem(attrs.getWriteMode());
            }
            if(paths.hasNext()) {
                map1.put(Wizard.ButtonType.FORWARD, Boolean.TRUE);
            } else {
                map1.put(Wizard.ButtonType.FINISH, Boolean.TRUE);
            }
            return map1;
        }
        
        /**
         * BACKWARD rewinds the shared iterator by one so that the next forward entry returns the
         * same path again. FORWARD and FINISH record this page's choices in the context, and EXIT
         * records nothing.
         */
        protected boolean clicked(Wizard.ButtonType b, JComponent parent) {
            if(b == Wizard.ButtonType.BACKWARD) {
                paths.previous();
            } else if(b == Wizard.ButtonType.FINISH || b == Wizard.ButtonType.FORWARD) {
                context.setReadMode(path, (DataPath.Mode) reads.getSelectedItem());
                context.setWriteMode(path, (DataPath.Mode) writes.getSelectedItem());
            }
            return true;
        }
        
        /**
         * Each Next creates a fresh page rather than reusing one.
         */
        protected DynamicWizardPage<PathSetConfig> getNextPage() {
            return new PathModePage(super.getOwner(), paths);
        }
    }
    
    /**
     * Adapter that sends every path and set event to one update() call; the events are ignored, so
     * a null event is fine.
     */
    private static abstract class StatusUpdater extends DataPathAdapter implements DataPathSetListener {
        protected abstract void update();
        
        public void pathAdded(final DataPathEvent e) {
            update();
        }
        
        public void pathRemoved(final DataPathEvent e) {
            update();
        }
        
        public void pathChanged(final DataPathPropertyEvent e) {
            update();
        }
        
        public void pathSetChanged(final DataPathSetEvent e) {
            update();
        }
    }
    
    /**
     * A lun of -1 marks a set that covers a whole target rather than one LUN.
     */
    private static boolean isTargetPathSet(DataPathSet set) {
        return set.getLun() == -1;
    }
    
    /**
     * Fills the Target tab from the path and its attributes. Called on selection change and on
     * changes to the selected path.
     */
    private static void updateTarget(JLabel wwnn, JLabel tid, JLabel portID, 
            JLabel rstate, JLabel wstate, JLabel link, DataPath path) {
        DataPath.Attributes attrs = path.getAttributes();
        wwnn.setText(path.getNodeName().toString());
        tid.setText(Integer.toString(path.getTarget()));
        // Six uppercase hex digits with zero padding; for example, a port ID of 66048 is shown as
        // 010200.
        portID.setText(String.format("%06X", attrs.getPortID()));
        rstate.setText(attrs.getReadState().toString());
        wstate.setText(attrs.getWriteState().toString());
        link.setText(attrs.isLinkUp() ? "Yes" : "No");
    }
    
    /**
     * Fills the Statistics tab. Byte totals use CAPACITY, and command and error counts use plain
     * integers, switching to scientific HTML at 100000 or more. Rates are per second of command
     * time, and the error rate is errors per command.
     */
    private static void updateStats(JLabel rcount, JLabel wcount, JLabel ecount, 
            JLabel ccount, JLabel rrate, JLabel wrate, JLabel erate, JLabel crate,
            DataPath.Attributes attrs) {
        rcount.setText(CAPACITY.format(attrs.getBytesRead()));
        wcount.setText(CAPACITY.format(attrs.getBytesWritten()));
        // Example: 123456 errors are shown as 1.235 x 10 with a superscript 5, while 99999 is
        // shown as a grouped integer.
        if(attrs.getErrorCount().longValue() >= 100000) {
            ecount.setText(formatScientific(attrs.getErrorCount(), null));
        } else {
            ecount.setText(NUMERIC.format(attrs.getErrorCount()));
        }
        if(attrs.getCmdsProcessed().longValue() >= 100000) {
            ccount.setText(formatScientific(attrs.getCmdsProcessed(), null));
        } else {
            ccount.setText(NUMERIC.format(attrs.getCmdsProcessed()));
        }
        
        // The command time is in microseconds (see formatMicrosecondRate), and it is the divisor
        // for all three rates.
        BigInteger time = attrs.getCmdTime();
        rrate.setText(formatMicrosecondRate(CAPACITY, attrs.getBytesRead(), time, "/s"));
        wrate.setText(formatMicrosecondRate(CAPACITY, attrs.getBytesWritten(), time, "/s"));
        crate.setText(formatMicrosecondRate(NUMERIC, attrs.getCmdsProcessed(), time, " IO/s"));
        
        // With zero commands the ratio stays 0 instead of dividing by zero.
        double val = attrs.getCmdsProcessed().doubleValue();
        if(val != 0) {
            val = attrs.getErrorCount().doubleValue() / val;
        }
        // The FieldPosition records where the fraction digits were written, which tells whether
        // the ratio was large enough to show with four decimal places.
        FieldPosition field = new FieldPosition(NumberFormat.FRACTION_FIELD);
        DecimalFormat df = new DecimalFormat("0.#### Errs/Cmd");
        StringBuffer str = df.format(val, new StringBuffer(20), field);
        // No fraction digits for a nonzero value means it rounded to a whole number; for example,
        // 1 error in 10000000 commands formats as "0", so it is shown as 1 x 10 with a superscript
        // -7 instead.
        if(field.getEndIndex() == field.getBeginIndex() && val != 0) {
            erate.setText(formatScientific(val, " Errs/Cmd"));
        } else {
            erate.setText(str.toString());
        }
    }
    
    /**
     * Returns an HTML string for a JLabel, with the exponent as a superscript; suffix may be null,
     * which is treated as no suffix.
     */
    private static String formatScientific(Number val, String suffix) {
        // The buffer starts as "<html>", so the formatted number follows the opening tag.
        StringBuffer sb = SCIENTIFIC.format(val, new StringBuffer("<html>"), 
                new FieldPosition(NumberFormat.INTEGER_FIELD));
        int e = sb.indexOf("E");
        // Assumes the formatted text has an E, which the 0.###E0 pattern always produces; the E is
        // swapped for " x 10" and the opening superscript tag.
        sb.replace(e, e + 1, " x 10<sup>");
        if(suffix == null) {
            suffix = "";
        }
        return sb.append("</sup>").append(suffix).append("</html>").toString();
    }
    
    /**
     * Divides the magnitude by the time, converted from microseconds to seconds, and appends the
     * unit. Example: 2000000 bytes over 4000000 µs is 4 s, so 500000 is formatted, then "/s" is
     * added.
     */
    private static String formatMicrosecondRate(Format f, BigInteger mag, BigInteger time, String append) {
        StringBuffer str = new StringBuffer(30);
        Number val = null;
        // A zero time gives a rate of 0 rather than infinity or NaN.
        double t = time.doubleValue() / 1000000d;
        val = t == 0 ? new Double(0) : (Number) new Double(mag.doubleValue() / t);
        return f.format(val, str, new FieldPosition(0)).append(append).toString();
    }
    
    /**
     * Fills the Adapter tab from the controller behind a path; a null topology is shown as "N/A".
     */
    private static void updateController(JLabel wwnn, JLabel wwpn, JLabel lspd,
            JLabel top, JLabel dom, JLabel pid, JLabel pci, JLabel link, 
            ControllerInfo ctrlInfo) {
        ControllerInfo.Attributes attrs = ctrlInfo.getAttributes();
        wwnn.setText(ctrlInfo.getNodeName().toString());
        wwpn.setText(ctrlInfo.getPortName().toString());
        lspd.setText(attrs.getLinkSpeed().toString());
        link.setText(attrs.isLinkUp() ? "Up" : "Down");
        Object t = attrs.getTopology();
        top.setText(t != null ? t.toString() : "N/A");
        dom.setText(Integer.toString(ctrlInfo.getDomainID()));
        pid.setText(String.format("%06X", attrs.getPortID()));
        // The PCI location is shown as bus:device:function in decimal, for example 3:0:1.
        pci.setText(String.format("%d:%d:%d", ctrlInfo.getPciBus(),
                ctrlInfo.getPciDevice(), ctrlInfo.getPciFunction()));
    }
    
    /**
     * One toggle model shared by both identify checkboxes, bound to the selected path. Reads
     * return the path's live identifying state, and writes start or stop identification on the
     * path itself.
     */
    private final class IdentButtonModel extends JToggleButton.ToggleButtonModel {
        /**
         * The path the checkboxes control; null until the first row is selected, and setSelected
         * rejects that state.
         */
        private DataPath selected;
        
        /**
         * A null path throws. Enabled and selected state are updated only when the path actually
         * changes, so repeated selection events for the same row do nothing.
         */
        public void setSelectedPath(DataPath path) {
            if(path == null) throw new NullPointerException();
            DataPath old = selected;
            selected = path;
            if(old != path) {
                // The super methods are used so that switching rows does not call this class's
                // setSelected, which would start or stop identification on the new path.
                super.setEnabled(path.canIdentify());
                super.setSelected(path.isIdentifying());
            }
        }
        
        /**
         * Each query reads isIdentifying from the path, so the checkboxes follow the hardware
         * state instead of a cached flag.
         */
        public boolean isSelected() {
            return selected != null ? selected.isIdentifying() : false;
        }
        
        /**
         * Called when a checkbox is toggled. The path is asked to identify first, and the model
         * changes only if that did not throw.
         */
        public void setSelected(boolean b) {
            if(selected == null) throw new IllegalStateException("No path selected");
            try {
                // On IOException the state is left unchanged and the failure is logged with the
                // direction of the attempted change.
                selected.identify(b);
                super.setSelected(b);
            } catch(IOException ioe) {
                String msg = String.format("Unable to %s path identification: %s", 
                        b ? "start" : "end", ioe.getMessage());
                STATUS.log(Level.SEVERE, msg, ioe);
            }
        }
    }
    
    /**
     * Collects the wizard's choices: one load balance policy each for read and write, and per-path
     * modes that save applies after the wizard finishes.
     */
    private static final class PathSetConfig {
        private DataPathSet.LoadBalanceMode lbRead;
        private DataPathSet.LoadBalanceMode lbWrite;
        /**
         * Keyed by DataPath identity as held in the table model; a path page overwrites an earlier
         * entry when the user goes back and forward again.
         */
        private final Map<DataPath,DataPath.Mode> reads;
        private final Map<DataPath,DataPath.Mode> writes;
        
        PathSetConfig(DataPathSet.LoadBalanceMode read, DataPathSet.LoadBalanceMode write) {
            lbRead = read;
            lbWrite = write;
            reads = new HashMap<DataPath,DataPath.Mode>();
            writes = new HashMap<DataPath,DataPath.Mode>();
        }
        
        public void setReadBalanceMode(DataPathSet.LoadBalanceMode mode) {
            lbRead = mode;
        }
        
        public DataPathSet.LoadBalanceMode getReadBalanceMode() {
            return lbRead;
        }
        
        public void setWriteBalanceMode(DataPathSet.LoadBalanceMode mode) {
            lbWrite = mode;
        }
        
        public DataPathSet.LoadBalanceMode getWriteBalanceMode() {
            return lbWrite;
        }
        
        public void setReadMode(DataPath path, DataPath.Mode mode) {
            reads.put(path, mode);
        }
        
        public void setWriteMode(DataPath path, DataPath.Mode mode) {
            writes.put(path, mode);
        }
    }
    
    /**
     * ListIterator over the table model's rows that returns only configurable paths, so wizard
     * pages step through those alone. Index values are model row numbers, which the page listener
     * uses to select table rows.
     */
    private class ConfigurablePathIterator implements ListIterator<DataPath> {
        /**
         * Holds every model row from 0 up to the current cursor, skipped rows included, in model
         * order, so an index in this list equals the model row number.
         */
        private List<DataPath> traversed; 
        private DataPath next;
        /**
         * Model row of the last configurable path returned, or -1 before the first next() and
         * after stepping back past the first one.
         */
        private int prevIdx;
        private int nextIdx;

        /**
         * Positions the cursor on the first configurable row; rows before it are recorded in
         * traversed as skipped.
         */
        private ConfigurablePathIterator() {
            traversed = new LinkedList<DataPath>();
            next = null;
            prevIdx = -1;
            // Default for "nothing ahead", which matches ListIterator's rule that nextIndex equals
            // the size at the end; updateNext replaces it.
            nextIdx = pathSetModel.getRowCount();
            updateNext(0);
        }

        public void add(DataPath o) {
            throw new UnsupportedOperationException();
        }

        public void set(DataPath o) {
            throw new UnsupportedOperationException();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public int previousIndex() {
            return prevIdx;
        }

        public int nextIndex() {
            return nextIdx;
        }

        /**
         * Steps back over the last returned path. That path becomes next again, and the cursor
         * backs up to the closest configurable row before it. Example with rows A (configurable),
         * B (not), C (configurable) after two next() calls: previous returns C, next becomes C,
         * prevIdx becomes 0.
         */
        public DataPath previous() {
            if(prevIdx == -1) throw new NoSuchElementException();
            // Drops the skipped rows that updateNext added after prevIdx, so prevIdx is the list's
            // last index before the removal.
            if(prevIdx + 1 != traversed.size()) {
                traversed.subList(prevIdx + 1, traversed.size()).clear();
            }
            DataPath val = traversed.remove(prevIdx);
            // Scanning starts at the removed row, which is configurable, so it becomes next and
            // nextIdx equals that row.
            updateNext(prevIdx);
            prevIdx = -1;
            // Searches backwards for the closest configurable row; skipped rows are passed over,
            // and if none is found prevIdx stays -1 and hasPrevious becomes false.
            for(int i = traversed.size() - 1; i >= 0 && prevIdx == -1; i--) {
                if(traversed.get(i).isConfigurable()) prevIdx = i;
            }
            return val;
        }

        public boolean hasPrevious() {
            return prevIdx != -1;
        }

        /**
         * Returns the cached next path and records it in traversed. prevIdx becomes its model row,
         * and the scan for the following configurable row starts one row later.
         */
        public DataPath next() {
            if(next == null) throw new NoSuchElementException();
            DataPath val = next;
            traversed.add(val);
            // Because traversed already holds every row before nextIdx, this add makes its last
            // index equal to nextIdx.
            prevIdx = nextIdx;
            updateNext(prevIdx + 1);
            return val;
        }

        public boolean hasNext() {
            return next != null;
        }
        
        /**
         * Scans model rows from start for the first configurable path and caches it with its row.
         * Each non-configurable row passed is appended to traversed, which keeps the list's
         * index-to-row match. If none is found, next is null and nextIdx is the row count.
         */
        private void updateNext(int start) {
            int nextIdx = pathSetModel.getRowCount();
            DataPath next = null;
            
            // The loop stops at the first configurable row, so rows after it are not scanned or
            // recorded yet.
            for(int i = start; i < nextIdx && next == null; i++) {
                DataPath path = pathSetModel.getItems().get(i);
                if(path.isConfigurable()) {
                    next = path;
                    nextIdx = i;
                } else {
                    // Skipped rows are still recorded so that indexes in traversed stay equal to
                    // model row numbers.
                    traversed.add(path);
                }
            }
            
            this.next = next;
            // Locals shadow the fields during the scan and are copied in only here.
            this.nextIdx = nextIdx;
        }
    }
}
