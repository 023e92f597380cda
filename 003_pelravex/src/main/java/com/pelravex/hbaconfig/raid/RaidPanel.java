/*
 * Builds the RAID management panel. The top half holds drive counters and a filterable drive
 * table. The bottom half is a card panel: a tab pane with RAID groups, hot spares and closable
 * per-group member tables, a startup chooser, and wizard cards added on demand. Menu actions
 * extend MenuAction: table selection listeners push the current selection into them, and each
 * recomputes its enabled state, name and tip in update(), also when RAID group or block device
 * events arrive. Controller calls that take time are wrapped in Task and run on ExecutorHandler's
 * single worker thread, which shows a progress popup and then calls done() on the event thread.
 * The constructor order matters: createOverviewPanel creates deviceTable and wizardHandler, which
 * DetailTabManager and createDetailPanel then use.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.hba.vda.Identifiable;
import com.pelravex.hba.vda.MetricsDevice;
import com.pelravex.hba.vda.VdaDeviceHealthMonitor;
import com.pelravex.hba.vda.VdaMetricsManager;
import com.pelravex.hbaconfig.health.DriveHealthPanel;
import com.pelravex.hbaconfig.health.HealthMonitorState;
import com.pelravex.hbaconfig.health.HealthProfileProxy;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.wizard.WizardFactory;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.health.MonitoringDisabledException;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.remote.CfgdException;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.EnclosableDevice;
import com.pelravex.vda.EnclosureDevice;
import com.pelravex.vda.HotSpare;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.SectorScanData;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.vda.Unallocated;
import com.pelravex.vda.event.BlockDeviceEvent;
import com.pelravex.vda.event.BlockDeviceListener;
import com.pelravex.vda.event.BlockDevicePropertyEvent;
import com.pelravex.vda.event.BlockDeviceStatusChangeEvent;
import com.pelravex.vda.event.BlockDeviceUsageChangeEvent;
import com.pelravex.vda.event.EnclosureSlotEvent;
import com.pelravex.vda.event.EnclosureSlotListener;
import com.pelravex.vda.event.RaidGroupAdapter;
import com.pelravex.vda.event.RaidGroupEvent;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidGroupPropertyEvent;
import com.pelravex.vda.event.RaidGroupStatusEvent;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.CompletionCallback;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Array;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class RaidPanel extends RaidManagerPanel {

    /**
     * Named logger that receives the user-facing status lines of this panel, from progress notes
     * to severe errors; internal warnings go to the global logger instead.
     */
    private final static Logger STATUS =
        Logger.getLogger( "com.pelravex.hbaconfig.status" );

    /**
     * Shortcut modifier for every accelerator in this class: Meta (Command) on Mac OS X, Ctrl
     * elsewhere. Several actions add SHIFT_MASK to it.
     */
    private final static int ACCELERATOR_MODIFIERS =
        OperatingSystem.getLocalInstance().isMacOSX() ?
            InputEvent.META_MASK :
            InputEvent.CTRL_MASK;

    /**
     * A 16 by 16 icon that paints nothing, so menu items given it reserve the same space as items
     * with real icons and their labels line up.
     */
    private final static Icon EMPTY_ICON = new Icon() {
        public int getIconHeight() {
            return 16;
        }

        public int getIconWidth() {
            return 16;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {}
    };
    
    /**
     * Shared icons are fetched once from ImageCache. The locate icon also marks the Locate menus,
     * and the cancel icon is used by the delegating cancel entry and both cancel actions.
     */
    private static final Icon LOCATE_ICON =
        ImageCache.getFlashGreenLightIcon();

    private static final Icon RED_CROSS_ICON =
        ImageCache.getRedPlusIcon();

    private static final Icon MAG_GLASS_ICON =
        ImageCache.getPlainMagnifyingGlassIcon();

    private static final Icon MAG_GLASS_GPLUS =
        ImageCache.getGreenPlusMagnifyingGlassIcon();

    private static final Icon GRAPH_ICON =
        ImageCache.getGraphIcon();

    private static final Icon CANCEL_ICON =
        ImageCache.getRedCancelIcon();
    
    /**
     * Created by createOverviewPanel. DetailTabManager reads it when it builds its
     * SelectionManager, so the overview must be built before the tab manager.
     */
    private JTable deviceTable;

    /**
     * Assigned in the constructor between the two panel builders. Listeners created in
     * createOverviewPanel read it only when events fire, which is after it is set.
     */
    private final DetailTabManager tabManager;
    /**
     * Backs the drive table, the hot spare tab's filtered view and the drive counters, so one
     * model change reaches all three.
     */
    private final BlockDeviceTableModel deviceModel;
    private final RaidGroupTableModel  groupModel;
    /**
     * Built in createDetailPanel. showStartupPanel and the startup page call it with the action
     * command "HDD" or "SSD" to skip the media-type prompt.
     */
    private AbstractAction createGroupAction;

    /**
     * Express DVRAID setup started from the startup page. performExpressSetup is called on the
     * calling thread with the shared worker; afterwards the groups tab and the "tabs" card are
     * shown. An IOException is only written to the status log.
     */
    final AbstractAction createDvRaidAction = new AbstractAction("DVRAID setup", EMPTY_ICON) {
        {
            putValue(SHORT_DESCRIPTION, "Create a preconfigured DVRAID setup");
        }

        public void actionPerformed(ActionEvent e) {
            try {
                WizardFactory.performExpressSetup(manager,
                        RaidGroup.Type.DVRAID, worker);
                tabManager.showGroupsTable();
                ((CardLayout)cards.getLayout()).show(cards, "tabs");
            }
            catch ( IOException ioe ) {
                STATUS.log( Level.SEVERE, "An error occurred creating the DVRAID setup", ioe );
            }
        }
    };
    
    /**
     * Main-menu cancel entry whose target is swapped by the detail selection listener: the group
     * cancel action when the groups table has a selection, the drive cancel action when the drive
     * table has one, otherwise none.
     */
    private final DelegatingAction cancelAction;
    private final GroupAction      cancelGroupOpAction   = new CancelGroupOpAction();
    /**
     * The non-context variant, so it labels itself "Cancel Media Scan" or falls back to "Cancel
     * Operation" rather than "Cancel Scan".
     */
    private final BlockDevAction   cancelDevOpAction     = new CancelDeviceOpAction(false);
    private       Action           refreshAction;
    /**
     * AutoMap (Ctrl/Cmd+Shift+A) maps every RAID group through the manager. It needs a visible
     * state and a non-empty group selection.
     */
    private final Action           autoMapAction =
        new MenuAction<RaidGroup>("AutoMap", EMPTY_ICON) {
        {
            KeyStroke stroke =
                KeyStroke.getKeyStroke(KeyEvent.VK_A,
                                       ACCELERATOR_MODIFIERS | KeyEvent.SHIFT_MASK);
            putValue(SHORT_DESCRIPTION, "AutoMap all RAID Groups into the system");
            putValue(ACCELERATOR_KEY, stroke);
        }

            @Override
        public void actionPerformed (ActionEvent e) {
            // Disables itself so the work cannot be queued twice; autoMap's done() re-enables it
            // whatever the outcome.
            setEnabled(false);
            autoMap();
        }

        @Override
        protected void update() {
            setEnabled(visible && selection.size() > 0);
        }
    };
    
    private final EnableHealthAction   enableHealthAction;
    private final DeviceScanAction     deviceScanAction;
    private final RGMediaScanAction    rgMediaScanAction;
    private final RGMediaScanAction    rgmsParityVerifyAction;
    private final MediaScanReportAction mediaScanResultsAction;
    private final GroupAction          basicRecAction   = new BasicRecoveryAction();

    /**
     * Group Performance opens a metrics dialog for the selected group, sharing the tab manager's
     * SelectionManager.
     */
    private final GroupAction  groupMetricsAction = new GroupAction("Performance", EMPTY_ICON) {
        {
            putValue(SHORT_DESCRIPTION, "Perform drive test or obtain metrics for the selected RAID Group");
        }

        public void actionPerformed(ActionEvent e) {
            showMetricsDialog(new DriveMetricsPanel((RaidGroup)selected), tabManager.selectionManager);
        }

        @Override
        protected void update() {
            // Enabled only for exactly one ONLINE group, and only when the device manager is a
            // VdaMetricsManager.
            if (visible && selection.size() == 1) {
                RaidGroup.Status status = ((RaidGroup)selected).getAttributes().getStatus();
                setEnabled(status == RaidGroup.Status.ONLINE &&
                           manager.getDeviceManager() instanceof VdaMetricsManager);
            }
            else
                setEnabled(false);
        }
    };

    /**
     * Drive Performance opens a metrics dialog for the selected drives. It starts disabled until a
     * selection arrives.
     */
    private final MenuAction   driveMetricsAction = new MenuAction("Performance", EMPTY_ICON) {
        {
            putValue(SHORT_DESCRIPTION, "Perform drive test or obtain metrics for the selected drive(s)");
            setEnabled(false);
        }

            @Override
        public void actionPerformed(ActionEvent e) {
               // The cast to VdaMetricsManager relies on update() having allowed the action only
               // for that manager type.
               DriveMetricsPanel p =
               new DriveMetricsPanel((VdaMetricsManager)manager.getDeviceManager(), selection);
               showMetricsDialog(p, tabManager.selectionManager);
        }

        @Override
        protected void update() {
            // Every selected item must be a MetricsDevice whose usage is a RaidMember. A
            // non-metrics item clears the flag and continues; a non-member usage clears it and
            // ends the loop. Example: two member drives plus one hot spare leaves the action
            // disabled.
            boolean enabled = (manager != null);

            for (Object dev : selection) {
                if (!(dev instanceof MetricsDevice)) {
                    enabled = false;
                    continue;
                }

                BlockDevice.Usage usage = ((MetricsDevice)dev).getUsage();
                if (!(usage instanceof RaidMember)) {
                    enabled = false;
                    break;
                }
            }

            setEnabled(enabled && selection.size() >= 1 &&
                       manager.getDeviceManager() instanceof VdaMetricsManager);
        }
    };

    /**
     * Controller identify model. It exists only when the device manager is Identifiable, which is
     * why reprobe checks it for null before resyncing it after a probe.
     */
    private AdapterIdentButtonModel adapterIdentModel = null;
    
    /**
     * Looked up from the host at the end of the constructor. It is null when the host offers no
     * DeviceHealthService, and then the S.M.A.R.T. status action stays disabled.
     */
    private final DeviceHealthService  healthService;
    private final BlockDevAction       showHealthAction =
        new BlockDevAction("S.M.A.R.T. Status", RED_CROSS_ICON) {
        {
            putValue(SHORT_DESCRIPTION, "Displays the S.M.A.R.T. data for the selected drive");
        }

        // Opens the health profile on the worker thread so the event thread is not held. The proxy
        // or the exception is handed to completeHealthDisplay, which runs in done() on the event
        // thread.
        public void actionPerformed (ActionEvent e) {
            final Device d = (Device)selected;
            worker.execute(new Task("Drive Health Service",
                                    "Fetching S.M.A.R.T. data for " + d.getAddress() + ".") {
                protected Object doInBackground()
                    throws IOException, CfgdException {
                    return HealthProfileProxy.open(healthService, d);
                }

                protected void done() {
                    completeHealthDisplay(d, (HealthProfileProxy)result, thrown);
                }
            });
        }

        @Override
        protected void update () {
            // Enabled only when a health service exists, exactly one drive is selected, and that
            // drive's enabled features include HEALTH.
            boolean enabled = false;
            if (healthService != null && selection.size() == 1) {
                Set<Device.Feature> f =
                    ((BlockDevice)selected).getAttributes().getEnabledFeatures();
                enabled = f.contains(Device.Feature.HEALTH);
            }
            setEnabled(enabled);
        }
    };

    /**
     * Published to the container through a client property. Its group items come from
     * createDetailPanel and its drive items from createOverviewPanel.
     */
    private final JMenu             manageMenu;
    /**
     * Shared Locate submenu filled by both builders: controller, drive and enclosure entries
     * first, then group and mirror-set entries.
     */
    private final JMenu             locateSubMenu = new JMenu("Locate");
    /**
     * Single-thread executor that runs every Task; see ExecutorHandler for the progress popup it
     * manages.
     */
    private final ExecutorHandler   worker        = new ExecutorHandler();

    /**
     * Replaced in createOverviewPanel by a subclass that also filters the drive table while a
     * wizard is open.
     */
    private RaidWizardHandler       wizardHandler;
    private CardLayout              detailCards;
    private JPanel                  cards;
    /**
     * If set, it is run once on the worker when a drag enters the hot spare table, and then
     * cleared.
     */
    private Runnable                sparePoolPopupCleaner = null;
    
    
    /**
     * Every 125 ms, fires UPDATE events for the STATUS column of the drive model, and of the group
     * model while the group table is showing, so those cells repaint. processHierarchyEvent starts
     * and stops it. Because STATUS updates pass the counter listener's filter, updateCounts also
     * reruns on each tick.
     */
    private final Timer identifyTimer = new Timer(125, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int column = BlockDeviceTableModel.Column.STATUS.ordinal();
            // The arguments are source, first row, last row, column and type. The rows run from 0
            // to getRowCount(), only the STATUS column is named, and type 0 is
            // TableModelEvent.UPDATE.
            TableModelEvent te =
                new TableModelEvent(deviceModel, 0, deviceModel.getRowCount(), column, 0);
            deviceModel.fireTableChanged(te);

            if (tabManager.groupTable.isShowing()) {
                column = RaidGroupTableModel.Column.STATUS.ordinal();
                te = new TableModelEvent(groupModel, 0, groupModel.getRowCount(), column, 0);
                groupModel.fireTableChanged(te);
            }
        }
    });

    
    
    /**
     * Disables Refresh and the S.M.A.R.T. toggle, then on the worker reads the monitor's health
     * flag and calls manager.probe(). done() runs on the event thread, restores both actions and
     * reports the outcome.
     */
    public void reprobe() {
        refreshAction.setEnabled(false);
        enableHealthAction.setEnabled(false);
        worker.execute(new Task("Refreshing", "Updating RAID Group and drive inventory.") {
            // Stays null when the device manager is not a VdaDeviceHealthMonitor or the query
            // fails, so done() then leaves the checkbox as it is.
            private Boolean healthEnabled = null;

            protected Object doInBackground() throws Exception {
                STATUS.info("Reprobing configuration.");

                try {
                    DeviceManager m = manager.getDeviceManager();
                    if (m instanceof VdaDeviceHealthMonitor) {
                        healthEnabled = ((VdaDeviceHealthMonitor)m).getHealthEnabled();
                    }
                }
                catch (IOException ioe) {
                    Logger.global.log(Level.WARNING,
                                      "Unable to determine drive health monitoring state",
                                      ioe);
                }

                manager.probe();

                return null;
            }

            protected void done() {
                // Brings the checkbox and the controller identify model in line with what the
                // controller reported.
                if (healthEnabled != null)
                    enableHealthAction.getModel().setSelected(healthEnabled);
                if (adapterIdentModel != null)
                    adapterIdentModel.sync();
                  
                refreshAction.setEnabled(true);
                // Re-enables the toggle only when a monitor exists, matching the rule in
                // EnableHealthAction's constructor.
                enableHealthAction.setEnabled(enableHealthAction.monitor != null);
                if (thrown == null) {
                    STATUS.info("Configuration refreshed.");
                    // After a successful probe, a system that has devices but no RAID groups is
                    // sent to showStartupPanel, which opens a wizard or the startup chooser.
                    if (manager.getDeviceManager().getDevices().size() > 0 &&
                        manager.getRaidGroups().isEmpty()) {
                        showStartupPanel();
                    }
                }
                else if (thrown instanceof IOException) {
                    // IOExceptions get their message added to the log line; any other throwable is
                    // logged as an internal error.
                    STATUS.log(Level.SEVERE,
                               "An error occurred refreshing the configuration: " +
                               thrown.getMessage(), thrown);
                }
                else {
                    STATUS.log(Level.SEVERE,
                               "An internal error occurred refreshing the configuration",
                               thrown);
                }
            }
        });
    }

    
    /**
     * Runs manager.autoMap() on the worker. done() re-enables autoMapAction in every outcome,
     * which undoes the self-disable in its actionPerformed.
     */
    private void autoMap() {
        worker.execute(new Task("Auto Mapping", "Mapping RAID Groups into the system.") {
            protected Object doInBackground() throws Exception {
                STATUS.info("Auto mapping RAID Groups.");
                manager.autoMap();
                return null;
            }

            protected void done() {
                autoMapAction.setEnabled(true);
                if (thrown == null) {
                    STATUS.info("All attached RAID Groups have been mapped into the system");
                }
                else {
                    STATUS.log(Level.SEVERE,
                               "An error occurred auto mapping the RAID Groups: " +
                               thrown.getMessage(), thrown);
                }
            }
        });
    }

    
    /**
     * The order of steps is required. Field initializers have already run with manager available
     * from super. createOverviewPanel must create deviceTable and wizardHandler before
     * DetailTabManager uses deviceTable, and createDetailPanel reads the assigned tabManager.
     */
    public RaidPanel(Host host, RaidManager manager) {
        super(manager);

        manageMenu = new JMenu("RAID Management");
        locateSubMenu.setIcon(LOCATE_ICON);
        deviceModel = new BlockDeviceTableModel(manager.getDeviceManager());
        groupModel  = new RaidGroupTableModel(manager);
        // Starts without a delegate; the detail selection listener assigns one.
        cancelAction = new DelegatingAction("Cancel Operation", null, CANCEL_ICON);
        enableHealthAction = new EnableHealthAction(manager.getDeviceManager());
        deviceScanAction = new DeviceScanAction();

        // Two group scan actions that differ only in label, tip, icon and the RebuildTask they
        // start: MEDIA_SCAN or PARITY_SCAN.
        rgMediaScanAction =
            new RGMediaScanAction("Scan Only",
                "Starts a media scan on the selected RAID Group",
                MAG_GLASS_ICON, RebuildTask.MEDIA_SCAN);

        rgmsParityVerifyAction =
            new RGMediaScanAction("Parity Verify",
                "Starts a media scan with the 'verify' option on the selected RAID Group",
                MAG_GLASS_GPLUS, RebuildTask.PARITY_SCAN);

        mediaScanResultsAction = new MediaScanReportAction();
        
        JComponent topPanel = createOverviewPanel();
        tabManager          = new DetailTabManager();
        JComponent bottomPanel = createDetailPanel();

        // Vertical split with the overview above the detail cards. The divider starts at 285 px,
        // and a resize weight of 0.5 gives each side half of any extra height.
        JSplitPane split =
            new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, topPanel, bottomPanel);
        split.setBorder(null);
        split.setOneTouchExpandable(true);
        split.setDividerLocation(285);
        split.setResizeWeight(0.5);
        add(split, BorderLayout.CENTER);

        // Exposes the management menu under the JMenu[].class client property key, for whatever
        // container reads that key.
        putClientProperty(JMenu[].class, new JMenu[] {manageMenu});

        // AWT delivers hierarchy events to processHierarchyEvent only when this mask is enabled or
        // a HierarchyListener is registered; this panel relies on the override.
        enableEvents(AWTEvent.HIERARCHY_EVENT_MASK);

        // Assigned last. It is read only inside showHealthAction's update and actionPerformed,
        // which run after construction.
        healthService = host.getService(DeviceHealthService.class);
    }

    /**
     * On a showing change, tells the worker whether its progress popup may appear. The timer is
     * then started if the panel is now showing and the timer is idle; in every other case it is
     * stopped.
     */
    protected void processHierarchyEvent (HierarchyEvent he) {
        if (he.getID() == HierarchyEvent.HIERARCHY_CHANGED &&
            (he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            worker.setShowable(isShowing());
            if (isShowing() && !identifyTimer.isRunning())
                identifyTimer.start();
            else identifyTimer.stop();
        }

        super.processHierarchyEvent(he);
    }
    
    
    /**
     * Scans every row of the drive model. A HotSpare usage counts as a spare, and a non-null
     * device whose status is not OK counts as faulted, whatever its usage. Example: 6 rows, one
     * hot spare and two drives not OK set the labels to "6", "2" and "1". The cast expects every
     * USAGE cell to be a BlockDevice.Usage.
     */
    private void updateCounts (JLabel devCount, JLabel faultCount, JLabel spareCount) {
        int faulted = 0, spares = 0;

        devCount.setText(Integer.toString(deviceModel.getRowCount()));

        final int useColumn = BlockDeviceTableModel.Column.USAGE.ordinal();
        for (int i = 0; i < deviceModel.getRowCount(); i++) {
            Object usage = deviceModel.getValueAt(i, useColumn);
            if (usage instanceof HotSpare) {
                spares++;
            }

            Device device = ((BlockDevice.Usage)usage).getDevice();
            if (device != null && device.getStatus() != Device.Status.OK) {
                faulted++;
            }
        }
        faultCount.setText(Integer.toString(faulted));
        spareCount.setText(Integer.toString(spares));
    }

    
    /**
     * Builds the counters, the drive table with its filters, the locate and context menus, the
     * wizard handler that filters drives during wizards, and the lower part of manageMenu. It also
     * assigns deviceTable, refreshAction and wizardHandler, which later code depends on.
     */
    private JComponent createOverviewPanel() {
        JPanel info = new JPanel(new GridBagLayout());

        final JLabel devCount   = new JLabel("0");
        final JLabel faultCount = new JLabel("0");
        final JLabel spareCount = new JLabel("0");
        final JLabel groupCount = new JLabel("0");

        deviceModel.addTableModelListener(new TableModelListener() {
            public void tableChanged (TableModelEvent e) {
                // Recounts on inserts, deletes and structure changes, and on updates to all
                // columns (-1), USAGE or STATUS. Updates to any other single column are skipped
                // because they cannot change the totals.
                if (e.getType() == TableModelEvent.UPDATE &&
                    e.getColumn() != -1 &&
                    e.getColumn() != BlockDeviceTableModel.Column.USAGE.ordinal() &&
                    e.getColumn() != BlockDeviceTableModel.Column.STATUS.ordinal()) {
                    return;
                }

                updateCounts(devCount, faultCount, spareCount);
            }
        });

        // The group counter is refreshed only on create and delete events, so it shows "0" until
        // the first such event. The adapter is wrapped with EventQueueTrampoline as a
        // RaidGroupListener before registration.
        RaidGroupListener l =
            EventQueueTrampoline.newInstance(new RaidGroupAdapter() {
                public void groupCreated(RaidGroupEvent e) {
                    int count = e.getSource().getRaidGroups().size();
                    groupCount.setText(Integer.toString(count));
                }

                public void groupDeleted(RaidGroupEvent e) {
                    int count = e.getSource().getRaidGroups().size();
                    groupCount.setText(Integer.toString(count));
                }
            },
                                             RaidGroupListener.class);
        manager.addRaidGroupListener(l);

        // kInsets pad key labels; vInsets pad the values, with 15 px on the right to separate
        // pairs. RELATIVE places each cell after the previous one in row 0.
        Insets kInsets = new Insets(5, 5, 5, 4);
        Insets vInsets = new Insets(5, 4, 5, 15);
        GridBagConstraints constraints =
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                                   GridBagConstraints.WEST, GridBagConstraints.NONE,
                                   kInsets, 0, 0);
        info.add(new JLabel("Drives:"), constraints);
        constraints.insets = vInsets;
        info.add(devCount, constraints);
        constraints.insets = kInsets;
        // This changes the shared kInsets object, so every later key label, not just "Faulted:",
        // gets a 15 px left inset. "Drives:" keeps 5 because GridBagLayout stores a copy of the
        // constraints, insets included, when a component is added.
        constraints.insets.left = 15;
        info.add(new JLabel("Faulted:"), constraints);
        constraints.insets = vInsets;
        info.add(faultCount, constraints);
        constraints.insets = kInsets;
        info.add(new JLabel("Raid Groups:"), constraints);
        constraints.insets = vInsets;
        info.add(groupCount, constraints);
        constraints.insets = kInsets;
        info.add(new JLabel("Hot Spares:"), constraints);
        constraints.insets = vInsets;
        info.add(spareCount, constraints);

        Icon icon = ImageCache.getRefreshIcon();
        // Refresh (Ctrl/Cmd+R) calls reprobe, which disables and re-enables this action around
        // each probe.
        refreshAction = new AbstractAction("Refresh", icon) {
            {
                KeyStroke stroke =
                    KeyStroke.getKeyStroke(KeyEvent.VK_R, ACCELERATOR_MODIFIERS);
                putValue(ACCELERATOR_KEY, stroke);
                putValue(SHORT_DESCRIPTION, "Rescans drive and RAID Group information");
            }

            public void actionPerformed (ActionEvent e) {
                reprobe();
            }
        };

        // Filter chain: deviceModel feeds blockDevModel, which hides usage classes per the View
        // toggles, which feeds mediaModel, which hides HDD or SSD drives during wizards. The drive
        // table shows mediaModel.
        final BlockDeviceUsageTableModel blockDevModel =
            new BlockDeviceUsageTableModel(deviceModel);
        final BlockDeviceTypeTableModel mediaModel =
            new BlockDeviceTypeTableModel(blockDevModel);
        // Each toggle reads the new check state from the item that fired it and applies it to the
        // usage filter.
        AbstractAction toggleMemberAction = new AbstractAction("RAID Member") {
            {
                putValue(SHORT_DESCRIPTION, "Shows or hides drives used as RAID members");
            }

            public void actionPerformed (ActionEvent e) {
                blockDevModel.setMembersVisible(((AbstractButton)e.getSource()).isSelected());
            }
        };
        AbstractAction toggleSpareAction = new AbstractAction("Hot Spare") {
            {
                putValue(SHORT_DESCRIPTION, "Shows or hides drives used as hot spares");
            }

            public void actionPerformed (ActionEvent e) {
                blockDevModel.setSparesVisible(((AbstractButton)e.getSource()).isSelected());
            }
        };
        AbstractAction toggleUnallocAction = new AbstractAction("Unallocated") {
            {
                putValue(SHORT_DESCRIPTION, "Shows or hides drives that are not in use");
            }

            public void actionPerformed (ActionEvent e) {
                blockDevModel.setUnallocatedVisible(((AbstractButton)e.getSource()).isSelected());
            }
        };
        AbstractAction toggleOtherAction = new AbstractAction("Other") {
            {
                putValue(SHORT_DESCRIPTION,
                         "Shows or hides drives that are in a miscellaneous state");
            }

            public void actionPerformed (ActionEvent e) {
                blockDevModel.setOtherVisible(((AbstractButton)e.getSource()).isSelected());
            }
        };
        // Initial check states come from the filter, in the same order as the actions array below.
        boolean[] selected = { blockDevModel.getMembersVisible(),
                               blockDevModel.getSparesVisible(),
                               blockDevModel.getUnallocatedVisible(),
                               blockDevModel.getOtherVisible() };
        Action[] actions = { toggleMemberAction, toggleSpareAction, toggleUnallocAction,
                             toggleOtherAction };

        final JMenu viewMenu = new JMenu("Drive View");
        viewMenu.setToolTipText("Filters the view of the attached drives");
        viewMenu.setIcon(EMPTY_ICON);
        final JMenu viewMenuPopup = new JMenu("View");
        // Each filter gets a main-menu item and a popup item that share one button model, so
        // checking either keeps both in step.
        for (int i = 0; i < selected.length; i++) {
            JMenuItem item  = new JCheckBoxMenuItem(actions[i]);
            JMenuItem popup = new JCheckBoxMenuItem(actions[i]);
            item.setSelected(selected[i]);
            popup.setModel(item.getModel());
            viewMenu.add(item);
            viewMenuPopup.add(popup);
        }
        AbstractAction showAllAction = new AbstractAction("Show All") {
            {
                putValue(SHORT_DESCRIPTION, "Shows all attached drives");
            }

            public void actionPerformed(ActionEvent e) {
                // Clicks every unchecked filter item, which runs its action. The bound stops
                // before the separator and Show All. Example: 4 filters, a separator and Show All
                // make 6 items, so indexes 0 to 3 are visited.
                for (int i = 0; i < viewMenu.getItemCount() - 2; i++) {
                    if (!viewMenu.getItem(i).isSelected())
                        viewMenu.getItem(i).doClick(0);
                }
            }
        };
        viewMenu.addSeparator();
        viewMenuPopup.addSeparator();
        // The popup and main-menu Show All items share one model.
        viewMenuPopup.add(showAllAction).setModel(viewMenu.add(showAllAction).getModel());

        DeviceManager devMan = manager.getDeviceManager();
        icon = locateSubMenu.getIcon();
        String tip =
            "Identify the selected drive(s) by blinking the activity LED(s) of the drive(s)";
        // Drive and enclosure locate each get their own DevIdentButtonModel; a LocateMenuAction's
        // enabled state follows its model.
        final LocateMenuAction<Device> deviceIdentAction =
            new LocateMenuAction<Device>(new DevIdentButtonModel(devMan), "Drive", tip, icon);
        deviceIdentAction.setVisible(true);

        tip = "Identify enclosure(s) containing the selected drives by blinking all drive activity LED(s)";
        final LocateEnclosureMenuAction enclosureIdentAction =
            new LocateEnclosureMenuAction(new DevIdentButtonModel(devMan), "Enclosure", tip, icon);
        enclosureIdentAction.setVisible(true);
        // The enclosure locate action listens for slot events so its enclosure set follows drives
        // moving in and out of slots.
        devMan.addEnclosureSlotListener(EventQueueTrampoline.newInstance(enclosureIdentAction,
                                                                         EnclosureSlotListener.class));
        icon = EMPTY_ICON;
        // Drive Properties opens a non-modal info dialog for the first selected drive; it is
        // enabled only for a single selection.
        final BlockDevAction devicePropertiesAction =
            new BlockDevAction("Properties", icon) {
                public void actionPerformed (ActionEvent e) {
                    JDialog dlg = InfoPanelFactory.getInstance().newDialog(selected);
                    dlg.setModal(false);
                    dlg.setVisible(true);
                }

                protected void update () { setEnabled(selection.size() == 1); }
        };

        AbstractAction selectDrivesAction =
            new AbstractAction("Select Drives", EMPTY_ICON) {
                {
                    putValue(SHORT_DESCRIPTION,
                             "Selects all drives in the enclosure containing the current selection");
                }

                // Selects, in the drive table, every device enclosed in any enclosure that holds a
                // selected drive. The set is presized for 16 devices per enclosure.
                public void actionPerformed(ActionEvent e) {
                    Set<EnclosureDevice> enclosures = getSelectedEnclosures();
                    Set<Device> devs = new HashSet<Device>(enclosures.size() * 16);
                    for(EnclosureDevice enc : enclosures)
                        devs.addAll(enc.getEnclosedDevices());
                    SelectionManager.setSelected(deviceTable, devs);
                }
            };

        // Enclosure submenu header; it is enabled when at least one selected drive sits in an
        // enclosure slot.
        final EnclosureSubMenuAction enclosureSubMenuAction = new EnclosureSubMenuAction();
        enclosureSubMenuAction.setVisible(true);
        devMan.addEnclosureSlotListener(EventQueueTrampoline.newInstance(enclosureSubMenuAction,
                                                                         EnclosureSlotListener.class));

        // The Controller locate entry exists only when the device manager is Identifiable. Its
        // model is kept in adapterIdentModel so reprobe can resync it.
        if (devMan instanceof Identifiable) {
            tip = "Identify this controller by blinking the LED(s)";
            adapterIdentModel = new AdapterIdentButtonModel(devMan);
            LocateMenuAction<Void> adapterIdentAction =
                new LocateMenuAction<Void>(adapterIdentModel, "Controller", tip, icon);
            adapterIdentAction.setVisible(true);
            locateSubMenu.add(newLocateMenuItem(adapterIdentAction, false));
            locateSubMenu.addSeparator();
        }
        
        locateSubMenu.add(newLocateMenuItem(deviceIdentAction, false));
        locateSubMenu.add(newLocateMenuItem(enclosureIdentAction, false));
        locateSubMenu.addSeparator();
        JMenu enclosureSubMenu = new JMenu(enclosureSubMenuAction);
        enclosureSubMenu.add(newLocateMenuItem(enclosureIdentAction, true)).setText("Locate Drives");
        enclosureSubMenu.add(selectDrivesAction);

        // The context menu's scan slot shows Media Scan or Cancel Scan for the selected drive. The
        // listener below retargets it whenever the context cancel action's enabled state flips.
        final DelegatingAction scanAction = new DelegatingAction(null, null, null);
        final BlockDevAction cancelDevOpCtxtAction = new CancelDeviceOpAction(true);
        // BlockDevAction's constructor left this disabled. Enabling it before the listener is
        // attached and disabling it after produces a real change event, which installs
        // deviceScanAction as the first delegate. AbstractAction notifies only when the value
        // actually changes.
        cancelDevOpCtxtAction.setEnabled(true);
        cancelDevOpCtxtAction.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if ("enabled".equals(e.getPropertyName())) {
                        if (Boolean.FALSE.equals(e.getNewValue())) {
                            scanAction.setAction(deviceScanAction);
                            // Gives the wrapper the label Media Scan in place of the delegate's
                            // "Scan Only".
                            scanAction.putValue(Action.NAME, "Media Scan");
                        }
                        else scanAction.setAction(cancelDevOpCtxtAction);
                    }
                }
            });
        cancelDevOpCtxtAction.setEnabled(false);

        JMenu devicePopup = new JMenu();
        devicePopup.add(newLocateMenuItem(deviceIdentAction, true)).setText("Locate");
        devicePopup.add(enclosureSubMenu).setIcon(EMPTY_ICON);
        devicePopup.add(driveMetricsAction);
        devicePopup.add(showHealthAction);
        devicePopup.add(scanAction);
        devicePopup.add(mediaScanResultsAction);
        devicePopup.add(devicePropertiesAction);
        devicePopup.addSeparator();
        devicePopup.add(viewMenuPopup).setIcon(EMPTY_ICON);

        // Extends the base card switch with drive filtering. While a wizard runs, only unallocated
        // drives of the wizard's media types are listed; when it ends, the earlier filter choices
        // come back.
        wizardHandler = new RaidWizardHandler() {
            // Check state of each viewMenu item at wizard start. It is sized from the item count
            // when this handler is created, after every View item was added.
            boolean[] selected = new boolean[viewMenu.getItemCount()];

            @Override
            public void startWizard(Wizard<?> w, boolean showHdd, boolean showSsd) {
                super.startWizard(w, showHdd, showSsd);
                update(false);
                mediaModel.setHddVisible(showHdd);
                mediaModel.setSsdVisible(showSsd);
            }

            @Override
            public void endWizard(Wizard<?> w) {
                mediaModel.setHddVisible(true);
                mediaModel.setSsdVisible(true);
                update(true);
                super.endWizard(w);
            }

            // JMenu.getItem returns null for separators, hence the skip. On start, each checked
            // filter except Unallocated is clicked off, and Unallocated is clicked on if it was
            // off. On end, items whose state differs from the saved one are clicked back. Example:
            // Members and Spares on, Unallocated off becomes Unallocated only, then returns to the
            // original state.
            private void update(boolean completed) {
                for (int i = 0; i < viewMenu.getItemCount(); i++) {
                    JMenuItem item = viewMenu.getItem(i);
                    if (item == null)
                        continue;
                    if (!completed) {
                        selected[i] = item.isSelected();
                        if (selected[i] && item.getAction() != toggleUnallocAction)
                            item.doClick();
                        else if (item.getAction() == toggleUnallocAction && !item.isSelected())
                            item.doClick();
                    }
                    else if (selected[i] != item.isSelected())
                        item.doClick();
                }                        
            }
        };
        
        // A thin etched label used as a horizontal rule between the counters and the table.
        JLabel etch = new JLabel();
        etch.setBorder(BorderFactory.createEtchedBorder());
        etch.setPreferredSize(new Dimension(10, 4));
        
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(info, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(15, 15, 12, 15), 0, 0));
        panel.add(etch,
                  new GridBagConstraints(0, 1, 1, 1, 1, 0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10),
                                         0, 0));
        panel.add(new JLabel("Attached Drives"),
                  new GridBagConstraints(0, 2, 1, 1, 0, 0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE, new Insets(5, 20, 5, 20), 0, 0));
        ColumnModelFactory columnFactory = ColumnModelFactory.getInstance(manager);

        deviceTable = new JTable(mediaModel, columnFactory.newBlockDeviceModel(), true);
        // The transfer handler makes selected drives draggable into the hot spare and member
        // tables; this table accepts no drops itself.
        deviceTable.setTransferHandler(new BlockDeviceTableTransferHandler());
        deviceTable.setDragEnabled(true);
        deviceTable.setName("Drives");
        deviceTable.setComponentPopupMenu(devicePopup.getPopupMenu());

        // A left double-click jumps to the hot spare tab or to the drive's group member tab,
        // depending on the clicked row's usage. It then opens Properties if exactly one drive is
        // selected.
        deviceTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
                    return;
                int row = deviceTable.rowAtPoint(e.getPoint());
                int col = BlockDeviceTableModel.Column.USAGE.ordinal();
                if (row < 0 || col < 0)
                    return;
                // rowAtPoint gives a view index, so it is converted before the USAGE cell is read.
                row = deviceTable.convertRowIndexToModel(row);

                TableModel model = deviceTable.getModel();
                BlockDevice.Usage u = (BlockDevice.Usage)model.getValueAt(row, col);
                if (u instanceof HotSpare) {
                    tabManager.showHotSpareTable();
                }
                else if (u instanceof RaidMember) {
                    tabManager.showMemberTable(((RaidMember)u).getGroup());
                }
                if (devicePropertiesAction.isEnabled()) {
                    ActionEvent ae = new ActionEvent(e.getSource(), ActionEvent.ACTION_FIRST, "", 0);
                    devicePropertiesAction.actionPerformed(ae);
                }
            }
        });
        deviceTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged (ListSelectionEvent e) {
                // Adjusting events are skipped so a drag-select updates the actions once. Each
                // drive action then receives the selection and recomputes its enabled state, name
                // and tip.
                if (e.getValueIsAdjusting())
                    return;

                Set<BlockDevice> selected =
                    (Set<BlockDevice>)SelectionManager.getSelected(deviceTable);
                // The locate actions take a Set of Device; the raw casts pass the BlockDevice set
                // through.
                deviceIdentAction.setSelection((Set)selected);
                enclosureIdentAction.setSelection((Set)selected);
                devicePropertiesAction.setSelection(selected);
                enclosureSubMenuAction.setSelection(selected);
                driveMetricsAction.setSelection(selected);
                showHealthAction.setSelection(selected);
                mediaScanResultsAction.setSelection(selected);
                deviceScanAction.setSelection(selected);
                cancelDevOpAction.setSelection(selected);
                cancelDevOpCtxtAction.setSelection(selected);
            }
        });

        // These items form the lower part of the management menu. createDetailPanel inserts the
        // group items above them starting at index 0.
        manageMenu.add(locateSubMenu);
        manageMenu.add(driveMetricsAction);
        manageMenu.add(newCheckedMenuItem(enableHealthAction));
        manageMenu.add(showHealthAction);
        manageMenu.add(mediaScanResultsAction);
        manageMenu.add(viewMenu);
        manageMenu.addSeparator();
        manageMenu.add(refreshAction);

        panel.add(new JScrollPane(deviceTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                  ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
                  new GridBagConstraints(0, 3, 1, 1, 1, 1,
                                         GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                         new Insets(5, 20, 20, 20), 0, 0));

        return panel;
    }
    
    /**
     * Builds the group and hot spare actions and wires selection and tab listeners to their
     * enabled state and visibility. It inserts them at the top of manageMenu and returns the card
     * panel holding "tabs" and "startup"; "wizard" cards are added later.
     */
    private JComponent createDetailPanel() {
        // Local copy of the field, the same object, kept final for the anonymous classes below.
        final DetailTabManager tabManager        = this.tabManager;
        final JTable           groupTable        = tabManager.getRaidGroupsTable();
        final JTable           spareTable        = tabManager.getHotSpareTable();
        final JTabbedPane      tabs              = tabManager.getTabs();

        Icon icon = null;
        detailCards = new CardLayout();
        cards = new JPanel(detailCards);

        icon = ImageCache.getWandGreenPlusIcon();
        // New Group (Ctrl/Cmd+N). Its action command chooses the wizard; any other command falls
        // back to getWizardType.
        createGroupAction =
            new AbstractAction("New Group...", icon) {
            {
                KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_N, ACCELERATOR_MODIFIERS);
                putValue(SHORT_DESCRIPTION, "Create a new RAID Group");
                putValue(ACCELERATOR_KEY, stroke);
            }

            // wizard type: 0 = HDD group, 1 = SSD group, -1 = let the user choose
            public void actionPerformed (ActionEvent e) {
                Wizard<?> w    = null;
                int       type =
                    "HDD".equals(e.getActionCommand()) ? 0 :
                    "SSD".equals(e.getActionCommand()) ? 1 : getWizardType();
                switch (type) {
                case 0:
                    w = WizardFactory.createHddGroup(manager, newWizardCompletion(true), worker);
                    break;

                case 1:
                    w = WizardFactory.createSsdGroup(manager, newWizardCompletion(true), worker);
                    break;

                default:
                    // The -1 case. showStartupPanel either calls back here with "HDD" or "SSD",
                    // which never yields -1, or shows the startup page, so this cannot recurse.
                    showStartupPanel();
                    return;
                }

                // The wizard handler shows HDDs only for type 0 and SSDs only for type 1.
                wizardHandler.startWizard(w, type == 0, type == 1);
            }

            // Counts unallocated block devices by media and returns -1 as soon as both kinds
            // appear. After the loop, equal counts (including zero and zero) give -1; otherwise
            // the non-zero kind wins. Example: three unallocated HDDs and no SSDs give 0; one of
            // each gives -1.
            private int getWizardType() {
                int ssd = 0, hdd = 0;
                for (Device dev : manager.getDeviceManager().getDevices()) {
                    if (!(dev instanceof BlockDevice))
                        continue;
                    BlockDevice bd = (BlockDevice) dev;
                    if (bd.getUsage() instanceof Unallocated) {
                        if (bd.isSsd())
                            ssd++;
                        else hdd++;
                        if (ssd != 0 && hdd != 0)
                            return -1;
                    }
                }

                if (ssd == hdd)
                    return -1;
                else if (ssd != 0)
                    return 1;
                else return 0;
            }
        };
        icon = ImageCache.getClockIcon();
        // Schedule is enabled for exactly one group whose type has parity. A null scheduler
        // produces an error dialog. The wizard is shown as the "wizard" card directly, not through
        // wizardHandler, so drive filters are left alone.
        GroupAction scheduleTaskAction =
            new GroupAction("Schedule...", icon) {
            {
                putValue(SHORT_DESCRIPTION, "Schedule a task");
            }

            @Override
            public void update() {
                boolean enabled = selection.size() == 1;
                setEnabled(enabled && selected.getAttributes().getType().hasParity());
            }

            public void actionPerformed(ActionEvent e) {
                TaskScheduler scheduler = manager.getScheduler();
                if (scheduler == null) {
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                            "The scheduling feature requires firmware version 3.20 or higher.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                Wizard<?> w = WizardFactory.scheduleMediaScan(selected, newScheduleWizardCompletion(),
                        worker, scheduler);
                cards.add("wizard", w);
                ((CardLayout)cards.getLayout()).show(cards, "wizard");
            }
        };
        
        icon = ImageCache.getRedXIcon();
        // Delete Group(s) (Ctrl/Cmd+Backspace). The confirmation defaults to "No", and deletion
        // runs on the worker.
        final GroupAction deleteGroupAction =
            new GroupAction("Delete Group", "Delete Groups", icon) {
                {
                    KeyStroke stroke =
                        KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, ACCELERATOR_MODIFIERS);
                    putValue(SHORT_DESCRIPTION, "Delete the selected RAID Group(s)");
                    putValue(ACCELERATOR_KEY, stroke);
                }

            public void actionPerformed (ActionEvent e) {
                boolean singular = (selection.size() == 1);
                String  group    = singular ? "Group" : "Groups";
                Object[] msg =
                    new Object[] { "<html><b>Do not continue if the system booted from " +
                                   (singular ? "this" : "one of these") + " RAID " + group +
                                   "!</b></html>",
                                   Box.createVerticalStrut(8),
                                   "Are you sure you want to delete the selected RAID " +
                                   group + "?",
                                   Box.createVerticalStrut(8),
                                   "All data on the selected RAID " + group + " will be lost.",
                                   Box.createVerticalStrut(5) };
                // showOptionDialog returns the index of the chosen option, so "Yes" at index 0
                // equals YES_OPTION. Closing the dialog returns CLOSED_OPTION and deletes nothing.
                int opt =
                    JOptionPane.showOptionDialog(JOptionPane.getRootFrame(), msg,
                                                 "Delete Confirmation",
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.WARNING_MESSAGE, null,
                                                 new Object[] { "Yes", "No" }, "No");
                if (opt == JOptionPane.YES_OPTION) {
                    String                title     = "Deleting RAID " + group;
                    String                message   =
                        "The selected RAID " + group + " " + (singular ? "is" : "are") +
                        " being deleted.";
                    // Captures the current set before queuing, because later selection events
                    // replace the action's selection field before the worker runs.
                    final Set<RaidGroup> selected = selection;

                    worker.execute(new Task(title, message) {
                        protected Object doInBackground () {
                            deleteGroups(selected);
                            return null;
                        }
                    });
                }
            }

            protected void update () {
                setEnabled(visible && selection.size() > 0);
            }
        };
        
        icon = ImageCache.getGreenPlusIcon();
        // Expand Capacity (Ctrl/Cmd+E) needs one visible selected group with no running operation.
        // The wizard lists only drives of the group's media type.
        final GroupAction expandGroupAction =
            new GroupAction("Expand Capacity...", icon) {
            {
                KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_E, ACCELERATOR_MODIFIERS);
                putValue(SHORT_DESCRIPTION, "Expand capacity of the selected  RAID Group");
                putValue(ACCELERATOR_KEY, stroke);
            }

            public void actionPerformed (ActionEvent e) {
                Wizard<?> w =
                    WizardFactory.addGroupStorage(selected, newWizardCompletion(true), worker);
                boolean ssd = selected.getAttributes().isSsdMedia();
                wizardHandler.startWizard(w, !ssd, ssd);
            }

            protected void update () {
                boolean enabled = false;
                if (visible && selection.size() == 1)
                    enabled = !hasOperation(selected);
                setEnabled(enabled);
            }
        };
        
        icon = ImageCache.getBlueForwardArrowIcon();
        // Migrate RAID Level (Ctrl/Cmd+M) has the same rules as Expand and also needs at least one
        // migration path for the group.
        final GroupAction migrateGroupAction =
            new GroupAction("Migrate RAID Level...", icon) {
            RaidManager.Parameters params = null;

            {
                KeyStroke stroke =
                    KeyStroke.getKeyStroke(KeyEvent.VK_M, ACCELERATOR_MODIFIERS);
                putValue(SHORT_DESCRIPTION, "Migrate to a higher RAID level");
                putValue(ACCELERATOR_KEY, stroke);
            }

            public void actionPerformed (ActionEvent e) {
                Wizard<?> w =
                    WizardFactory.migrateGroup(selected, newWizardCompletion(true), worker);
                boolean ssd = selected.getAttributes().isSsdMedia();
                wizardHandler.startWizard(w, !ssd, ssd);
            }

            protected void update () {
                boolean enabled = false;
                if (visible && selection.size() == 1)
                    enabled = !hasOperation(selected) && isMigratable(selected);
                setEnabled(enabled);
            }

            // Parameters are fetched once, from the manager of the first group checked, and cached
            // in the action.
            private boolean isMigratable (RaidGroup group) {
                if (params == null)
                    params = group.getManager().getParameters();
                return !params.getMigrationPaths(group).isEmpty();
            }
        };
        
        // Group Properties opens a non-modal info dialog for one visible selected group.
        final GroupAction groupPropertiesAction =
            new GroupAction("Properties", EMPTY_ICON) {
                {
                    putValue(SHORT_DESCRIPTION,
                             "View or change properties for the selected RAID Group");
                }

                public void actionPerformed (ActionEvent e) {
                    JDialog dlg = InfoPanelFactory.getInstance().newDialog(selected);
            dlg.setModal(false);
            dlg.setVisible(true);
                }

                protected void update () { setEnabled(visible && selection.size() == 1); }
            };

        // Ctrl+double-click selects the clicked group row and opens its properties.
        // DetailTabManager's double-click handler ignores Ctrl, so each gesture has one handler.
        groupTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() != 2 || !e.isControlDown())
                    return;

                RaidGroup group = (RaidGroup)getBackingObjectAt(groupTable, e.getPoint());
                if (group == null)
                    return;

                int row = groupTable.rowAtPoint(e.getPoint());
                groupTable.getSelectionModel().setSelectionInterval(row, row);
                JDialog dlg = InfoPanelFactory.getInstance().newDialog(group);
                        dlg.setModal(false);
                dlg.setVisible(true);
            }
        });

        // Both hot spare creation entries reuse the New Group icon.
        icon = (Icon)createGroupAction.getValue(SMALL_ICON);
        // Global spare (Ctrl/Cmd+Shift+N) opens a wizard listing both media types; its completion
        // opens the hot spare tab.
        final AbstractAction createSpareAction =
            new AbstractAction("Global", icon) {
                {
                    KeyStroke stroke =
                        KeyStroke.getKeyStroke(KeyEvent.VK_N,
                                               ACCELERATOR_MODIFIERS | KeyEvent.SHIFT_MASK);
                    putValue(SHORT_DESCRIPTION, "Add drives to the hot spare pool");
                    putValue(ACCELERATOR_KEY, stroke);
                }

                public void actionPerformed (ActionEvent e) {
                    Wizard<?> w =
                        WizardFactory.createHotSpare(manager, newWizardCompletion(false),
                                                     worker);
                    wizardHandler.startWizard(w, true, true);
                }
        };
        
        // Local spare is offered for one visible selected group whose type has parity or
        // mirroring; the wizard lists only that group's media type.
        final GroupAction createLocalSpareAction =
            new GroupAction("Local", icon) {
                {
                    String msg = "Creates a hot spare for the selected RAID Group";
                    putValue(SHORT_DESCRIPTION, msg);
                }

                public void actionPerformed (ActionEvent e) {
                    RaidGroup g = selection.iterator().next();
                    Wizard<?> w =
                        WizardFactory.createLocalHotSpare(manager, g,
                                                          newWizardCompletion(false), worker);
                    boolean ssd = g.getAttributes().isSsdMedia();
                    wizardHandler.startWizard(w, !ssd, ssd);
                }

                protected void update () {
                    if (visible && selection.size() == 1) {
                        RaidGroup.Type type =
                            selection.iterator().next().getAttributes().getType();
                        setEnabled(type.hasParity() || type.isMirrored());
                    }
                    else setEnabled(false);
                }
        };

        icon = (Icon)deleteGroupAction.getValue(SMALL_ICON);
        // Delete Hot Spare(s) (Ctrl/Cmd+Shift+Backspace). Unlike group deletion, removeHotSpares
        // runs on the event thread after confirmation.
        final BlockDevAction deleteSpareAction =
            new BlockDevAction("Delete Hot Spare", "Delete Hot Spares", icon) {
                {
                    KeyStroke stroke =
                        KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,
                                               ACCELERATOR_MODIFIERS |
                                               KeyEvent.SHIFT_MASK);
                    putValue(SHORT_DESCRIPTION, "Remove the selected hot spares");
                    putValue(ACCELERATOR_KEY, stroke);
                }

                public void actionPerformed (ActionEvent e) {
                    Set<BlockDevice> spares = selection;
                    if (spares.size() > 0) {
                        int yn =
                            JOptionPane.showOptionDialog(JOptionPane.getRootFrame(),
                                    "Are you sure you want to remove the selected spares?",
                                    "Hot Spare Removal",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE, null,
                                    new Object[] { "Yes", "No" }, "No");
                        if (yn == JOptionPane.YES_OPTION) {
                            try {
                                manager.removeHotSpares(spares);
                                String msg =
                                    spares.size() > 1 ?
                                        "The selected hot spares were removed." :
                                        "The selected hot spare was removed.";
                        STATUS.info(msg);
                            }
                            catch (IOException ioe) {
                                STATUS.log(Level.SEVERE, "Unable to remove hot spares: " + ioe.getMessage(),
                                           ioe);
                            }

                        }
                    }
                }

                protected void update () { setEnabled(visible && selection.size() > 0); }
        };
        
        // Rebuild entry whose label, icon and target change with the selected group's operation;
        // see RebuildMenuAction.
        final GroupAction rebuildAction = new RebuildMenuAction();

        icon = EMPTY_ICON;
        // The group popup's scan submenu uses the group scan actions directly.
        JMenu scanningSubMenu = new JMenu("Media Scan");
        scanningSubMenu.setIcon(EMPTY_ICON);
        scanningSubMenu.add(rgMediaScanAction);
        scanningSubMenu.add(rgmsParityVerifyAction);

        // The main-menu scan entry delegates to the group scan or the drive scan, depending on
        // which table holds the selection. It starts with the group scan's label and icon.
        DelegatingAction startMediaScanAction =
            new DelegatingAction(
                (String)rgMediaScanAction.getValue(Action.NAME),
                null,
                (Icon)rgMediaScanAction.getValue(Action.SMALL_ICON));

        JMenu mmScanningSubMenu = new JMenu("Media Scan");
        mmScanningSubMenu.setIcon(EMPTY_ICON);
        mmScanningSubMenu.add(startMediaScanAction);
        mmScanningSubMenu.add(rgmsParityVerifyAction);
        
        String tip =
            "Identify the selected RAID Groups by blinking the activity LED(s) of the members";
        // Group locate is driven by RgIdentButtonModel.
        final LocateMenuAction<RaidGroup> groupIdentAction =
            new LocateMenuAction<RaidGroup>(new RgIdentButtonModel(manager), "Group", tip,
                                            LOCATE_ICON);
        
        // Eight mirror-set locate actions, with models indexed 0 to 7 and labels "Mirror Set 1" to
        // "Mirror Set 8".
        final List<LocateMenuAction<RaidGroup>> mirrorIdentActions =
            new ArrayList<LocateMenuAction<RaidGroup>>();
        for (int i = 0; i < 8; i++) {
            MirrorIdentButtonModel model = new MirrorIdentButtonModel(manager, i);
            mirrorIdentActions.add(new LocateMenuAction(model, "Mirror Set " + (i + 1), "", EMPTY_ICON));
        }
        
        // The shared SelectionManager fires this for any of its tables. Every group and spare
        // action therefore receives both current selections whichever table changed, and the
        // event's source model picks the cancel and scan targets.
        ListSelectionListener selectionListener = new ListSelectionListener() {
            public void valueChanged (ListSelectionEvent e) {
                if (e.getValueIsAdjusting())
                    return;

                ListSelectionModel model = (ListSelectionModel)e.getSource();
                Set<RaidGroup>     groups =
                    (Set<RaidGroup>)SelectionManager.getSelected(groupTable);
                expandGroupAction.setSelection(groups);
                migrateGroupAction.setSelection(groups);
                deleteGroupAction.setSelection(groups);
                rebuildAction.setSelection(groups);
                basicRecAction.setSelection(groups);
                groupIdentAction.setSelection(groups);
                for (LocateMenuAction<RaidGroup> a : mirrorIdentActions)
                    a.setSelection(groups);
                groupPropertiesAction.setSelection(groups);
                groupMetricsAction.setSelection(groups);
                cancelGroupOpAction.setSelection(groups);
                rgMediaScanAction.setSelection(groups);
                rgmsParityVerifyAction.setSelection(groups);
                scheduleTaskAction.setSelection(groups);
                createLocalSpareAction.setSelection(groups);

                Set<BlockDevice> spares =
                    (Set<BlockDevice>)SelectionManager.getSelected(spareTable);
                deleteSpareAction.setSelection(spares);

                // The table that fired decides the delegates. An empty selection there, or an
                // event from a member table, clears both.
                if (model == groupTable.getSelectionModel() && !model.isSelectionEmpty()) {
                    cancelAction.setAction(cancelGroupOpAction);
                    startMediaScanAction.setAction(rgMediaScanAction);
                }
                else if (model == deviceTable.getSelectionModel() &&
                         !model.isSelectionEmpty()) {
                    cancelAction.setAction(cancelDevOpAction);
                    startMediaScanAction.setAction(deviceScanAction);
                }
                else {
                    cancelAction.setAction(null);
                    startMediaScanAction.setAction(null);
                }
            }
        };
        tabManager.selectionManager.addListSelectionListener(selectionListener);
        // Tab index 0 is groups, 1 is hot spares, and 2 and up are member tables. Group actions
        // show only on tab 0 and spare deletion only on tab 1, so all of them are hidden on member
        // tabs.
        ChangeListener cl = new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                int selected = tabs.getSelectedIndex();
                expandGroupAction.setVisible(selected == 0);
                migrateGroupAction.setVisible(selected == 0);
                deleteGroupAction.setVisible(selected == 0);
                rebuildAction.setVisible(selected == 0);
                cancelGroupOpAction.setVisible(selected == 0);
                basicRecAction.setVisible(selected == 0);
                groupIdentAction.setVisible(selected == 0);
                    for (LocateMenuAction<RaidGroup> a : mirrorIdentActions)
                        a.setVisible(selected == 0);
                    groupPropertiesAction.setVisible(selected == 0);
                groupMetricsAction.setVisible(selected == 0);
                createLocalSpareAction.setVisible(selected == 0);
                deleteSpareAction.setVisible(selected == 1);
                rgMediaScanAction.setVisible(selected == 0);
                rgmsParityVerifyAction.setVisible(selected == 0);
                scheduleTaskAction.setVisible(selected == 0);
            }
        };
        // Called once with null to set visibility before the first tab change.
        cl.stateChanged(null);
        tabs.addChangeListener(cl);

        // Group and mirror locate entries follow the drive entries in the shared Locate submenu
        // and are repeated in the group popup's own Locate menu.
        locateSubMenu.add(newLocateMenuItem(groupIdentAction, false));
        appendMirrorIdentItems(locateSubMenu, mirrorIdentActions);
        final JMenu groupLocateMenu = new JMenu("Locate");
        groupLocateMenu.setIcon(LOCATE_ICON);
        groupLocateMenu.add(newLocateMenuItem(groupIdentAction, false));
        appendMirrorIdentItems(groupLocateMenu, mirrorIdentActions);
        final JMenu hotSpareMenu = new JMenu("Create Hot Spare...");
        hotSpareMenu.setIcon((Icon)createGroupAction.getValue(SMALL_ICON));
        hotSpareMenu.add(createSpareAction);
        hotSpareMenu.add(createLocalSpareAction).setIcon(null);
        
        // Inserted at the top of manageMenu in this order, above the items createOverviewPanel
        // appended.
        int index = 0;
        manageMenu.insert(createGroupAction, index++);
        manageMenu.insert(expandGroupAction, index++);
        manageMenu.insert(migrateGroupAction, index++);
        manageMenu.insert(deleteGroupAction, index++);
        manageMenu.insertSeparator(index++);
        manageMenu.insert(mmScanningSubMenu, index++);
        manageMenu.insert(rebuildAction, index++);
        manageMenu.insert(basicRecAction, index++);
        manageMenu.insert(cancelAction, index++);
        manageMenu.insert(autoMapAction, index++);
        manageMenu.insert(groupPropertiesAction, index++);
        manageMenu.insertSeparator(index++);
        manageMenu.insert(hotSpareMenu, index++);
        manageMenu.insert(deleteSpareAction, index++);
        manageMenu.insertSeparator(index++);
        manageMenu.insert(scheduleTaskAction, index++);
        manageMenu.insertSeparator(index++);

        // Group table popup. Its cancel entry is the group action itself, not the delegating one.
        JMenu groupPopupMenu = new JMenu();
        groupPopupMenu.add(createGroupAction);
        groupPopupMenu.add(expandGroupAction);
        groupPopupMenu.add(migrateGroupAction);
        groupPopupMenu.add(deleteGroupAction);
        groupPopupMenu.addSeparator();
        groupPopupMenu.add(createLocalSpareAction).setText("New Local Hot Spare...");
        groupPopupMenu.addSeparator();
        groupPopupMenu.add(scanningSubMenu);
        groupPopupMenu.add(rebuildAction);
        groupPopupMenu.add(basicRecAction);
        groupPopupMenu.add(cancelGroupOpAction);
        groupPopupMenu.add(autoMapAction);
        groupPopupMenu.addSeparator();
        groupPopupMenu.add(scheduleTaskAction);
        groupPopupMenu.addSeparator();
        groupPopupMenu.add(groupLocateMenu);
        groupPopupMenu.add(groupMetricsAction);
        groupPopupMenu.add(mediaScanResultsAction);
        groupPopupMenu.add(groupPropertiesAction);
        groupTable.setComponentPopupMenu(groupPopupMenu.getPopupMenu()); 
         
        JMenu sparePopupMenu = new JMenu();
        sparePopupMenu.add(createSpareAction).setText("New Hot Spare");
        sparePopupMenu.add(deleteSpareAction);
        spareTable.setComponentPopupMenu(sparePopupMenu.getPopupMenu());
        
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(tabs,
                  new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                                         GridBagConstraints.BOTH, new Insets(10, 20, 10, 20), 0, 0));
        // The "tabs" card holds the tab pane and "startup" holds the configuration chooser.
        // CardLayout shows the first card added, so the tabs are shown initially.
        cards.add("tabs", panel);
        JOptionPane startup = new StartupPage();
        cards.add("startup", startup);

        // Runs when the "tabs" card is shown or hidden. While a wizard card is up, neither it nor
        // the startup page is showing, so New Group and spare creation are disabled and the group
        // and spare actions hidden; showing the tabs restores them per the selected tab.
        panel.addComponentListener(new ComponentAdapter() {
                public void componentShown (ComponentEvent e) { update(e); }

                public void componentHidden (ComponentEvent e) { update(e); }

                private void update (ComponentEvent e) {
                    final int selected = tabs.getSelectedIndex();
                    // The startup page also counts, since its choices call createGroupAction.
                    boolean   enable =
                        e.getComponent().isShowing() || startup.isShowing();
                    createGroupAction.setEnabled(enable);
                    expandGroupAction.setVisible(enable && selected == 0);
                    migrateGroupAction.setVisible(enable && selected == 0);
                    deleteGroupAction.setVisible(enable && selected == 0);
                    rebuildAction.setVisible(enable && selected == 0);
                    groupIdentAction.setVisible(enable && selected == 0);
                    groupPropertiesAction.setVisible(enable && selected == 0);
                    createSpareAction.setEnabled(enable);
                    createLocalSpareAction.setVisible(enable && selected == 0);
                    deleteSpareAction.setVisible(enable && selected == 1);
                }
        });

        return cards;
    }
    
    /**
     * Owns the tab pane: the fixed groups (0) and hot spares (1) tabs plus closable member tabs
     * opened per group. It also holds the SelectionManager shared by all tables and the tab
     * history used when the selected tab is closed.
     */
    private class DetailTabManager {
        private static final int GROUP_TABLE_INDEX = 0;
        private static final int SPARE_TABLE_INDEX = 1;

        private final JTabbedPane                          tabs;
        private final JTable                               groupTable;
        private final JTable                               spareTable;
        private final SelectionManager                     selectionManager;
        private final ColumnModelFactory                   columnFactory;
        {
            // An instance initializer runs before the field initializers below it and before the
            // constructor body, so columnFactory is ready for the table builders.
            columnFactory = ColumnModelFactory.getInstance(manager);
        }

        /**
         * Shared constraints for each tab's scroll pane; GridBagLayout stores its own copy on add.
         */
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                                                        GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);

        /**
         * TabHistoryManager is registered as change and container listener and is also handed to
         * the tab pane as its history source.
         */
        DetailTabManager() {
            TabHistoryManager thm = new TabHistoryManager();
            tabs = new JTabbedPaneWithCloseIcons(thm);
            tabs.addChangeListener(thm);
            tabs.addContainerListener(thm);
            groupTable = createRaidGroupTable(groupModel);
            spareTable = createHotSpareTable(manager, deviceModel);

            ImageIcon icon = ImageCache.getRaidGroupIcon();
            insertTable(groupTable, icon);
            icon = ImageCache.getRedPlusIcon();
            insertTable(spareTable, icon);

            // Needs deviceTable, which createOverviewPanel built before this constructor runs.
            selectionManager =
                new SelectionManager(deviceTable, groupTable, spareTable);

            // Deleting a group closes its member tab, if one is open.
            RaidGroupListener l =
                EventQueueTrampoline.newInstance(new RaidGroupAdapter() {
                        public void groupDeleted (RaidGroupEvent e) {
                            removeMemberTable(e.getGroup());
                        }
                },
                        RaidGroupListener.class);
            manager.addRaidGroupListener(l);
            // A plain left double-click on a group that has members opens its member table; Ctrl
            // is left to the handler in createDetailPanel.
            groupTable.addMouseListener(new MouseAdapter() {
                public void mouseClicked (MouseEvent e) {
                    if (e.getClickCount() != 2 || e.getButton() != MouseEvent.BUTTON1)
                        return;

                    if (e.isControlDown())
                        return;

                    RaidGroup group =
                        (RaidGroup)getBackingObjectAt(groupTable, e.getPoint());
                    if (group != null && group.getMembers().size() > 0)
                        showMemberTable(group);
                }
            });
        }

        public JTabbedPane getTabs() {
            return tabs;
        }

        public JTable getRaidGroupsTable() {
            return groupTable;
        }

        public JTable getHotSpareTable() {
            return spareTable;
        }

        public void showGroupsTable() {
            tabs.setSelectedIndex(GROUP_TABLE_INDEX);
        }

        public void showHotSpareTable() {
            tabs.setSelectedIndex(SPARE_TABLE_INDEX);
        }

        /**
         * Null is ignored. An existing tab for the group is selected; otherwise a member table is
         * built, added as a closable tab, selected and registered with the SelectionManager. A
         * one-shot container listener unregisters it when that tab is removed.
         */
        public void showMemberTable(RaidGroup group) {
            if (group == null)
                return;

            int index = getMemberTableIndex(group);
            if (index == -1) {
                final JTable table = createMemberTable(group);
                final JComponent tab = insertTable(table, null);
                tabs.setSelectedComponent(tab);
                selectionManager.addMemberTable(table);
                tabs.addContainerListener(new ContainerAdapter() {
                    public void componentRemoved(ContainerEvent e) {
                        if (e.getChild() == tab) {
                            selectionManager.removeMemberTable(table);
                            e.getContainer().removeContainerListener(this);
                        }
                    }
                });
            }
            else
                tabs.setSelectedIndex(index);
        }

        /**
         * Closes the group's member tab if one is open; removing it triggers the unregister
         * listener set up in showMemberTable.
         */
        public void removeMemberTable(RaidGroup group) {
            int index = getMemberTableIndex(group);
            if (index != -1) {
                tabs.removeTabAt(index);
            }
        }

        /**
         * The tab title is the table's name. A null icon makes JTabbedPaneWithCloseIcons add a
         * close box, so member tabs are closable while the groups and spares tabs, which pass
         * icons, are not.
         */
        private JComponent insertTable(JTable table, Icon icon) {
            JPanel tab = new JPanel(new GridBagLayout());
            tab.add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), gbc);
            tabs.addTab(table.getName(), icon, tab);

            return tab;
        }

        /**
         * Matches tab titles against the group name, starting at index 2 to skip the fixed tabs;
         * returns -1 when there is no match.
         */
        private int getMemberTableIndex(RaidGroup group) {
            String name = group.getName();
            for (int i = 2; i < tabs.getTabCount(); i++) {
                if (tabs.getTitleAt(i).equals(name))
                    return i;
            }

            return -1;
        }

        private JTable createRaidGroupTable(RaidGroupTableModel groupModel) {
            final JTable groupTable = new JTable(groupModel, columnFactory.newRaidGroupModel(), true);
            groupTable.setName("Groups");
            return groupTable;
        }

        /**
         * Shows only the deviceModel rows whose USAGE is a HotSpare. The drop target, a
         * HotSpareCreator, handles drives dropped onto it.
         */
        private JTable createHotSpareTable(RaidManager manager, BlockDeviceTableModel deviceModel) {
            final JTable spareTable =
                new JTable(new FilteredTableModel(deviceModel) {
                final int column = BlockDeviceTableModel.Column.USAGE.ordinal();

                protected boolean include (int row) {
                    return delegate.getValueAt(row, column) instanceof HotSpare;
                }
            },
                    columnFactory.newHotSpareModel(), true);
            spareTable.setName("Hot Spares");
            spareTable.setToolTipText("Select and then drag unallocated drives into this table to create new hot spares");

            HotSpareCreator target = new HotSpareCreator(manager)  {
                @Override
                public void dragEnter(DropTargetDragEvent dtde) {
                    super.dragEnter(dtde);
                    // Hands sparePoolPopupCleaner to the worker once, with no delay, and clears it
                    // so later drags do not run it again.
                    if(sparePoolPopupCleaner != null) {
                        worker.schedule(sparePoolPopupCleaner, 0, TimeUnit.NANOSECONDS);
                        sparePoolPopupCleaner = null;
                    }
                }};

            spareTable.setDropTarget(target);

            return spareTable;
        }

        /**
         * The member table accepts a drop of a single unallocated drive as the replacement for the
         * member under the pointer.
         */
        private JTable createMemberTable(RaidGroup group) {
            JTable table = new JTable(new RaidMemberTableModel(group),
                                                      columnFactory.newRaidMemberModel(),
                                                      false);
            table.setName(group.getName());
            table.setTransferHandler(new UnallocatedBlockDeviceTransferHandler() {
                @Override
                public boolean canImport( JComponent c, DataFlavor[] flavors ) {
                    // Refused drops are reported on the status log so the user sees why.
                    boolean b = super.canImport(c, flavors);
                    if ( !b )
                        STATUS.severe( "Only unallocated drives can be used as a replacement." );
                    return b;
                }

                @Override
                protected boolean importData( JComponent c, Unallocated[] u ) {
                    if (u.length != 1) {
                        STATUS.severe("Only a single drive can be used to replace this RAID member.");
                        return false;
                    }     
                    // The replacement's block size must not exceed the group's and must divide it
                    // evenly. Example: a 4096-byte group accepts a 512-byte drive (4096 % 512 = 0)
                    // or a 4096-byte one, but rejects a 4096-byte drive when the group uses 512.
                    final int grpBlkSize = group.getAttributes().getBlockSize();
                    final int devBlkSize = u[0].getDevice().getBlockSize();

                    if (devBlkSize > grpBlkSize || (grpBlkSize % devBlkSize != 0)) {
                        CapacityFormat cf = CapacityFormat.getInstance();
                        // Capacity is formatted with no fraction digits for the message.
                        cf.getNumberFormat().setMaximumFractionDigits(0);
                        String msg = "The replacement drive must have a sector size that is less than, " +
                                "and can evenly divide " +
                                cf.format(grpBlkSize);
                        STATUS.severe(msg);
                        return false;
                    }
                    // The target member is found from the pointer position at drop time. If no
                    // member is under the pointer, the drop returns false without asking.
                    final Point p = c.getMousePosition();
                    final RaidMember member = RaidMemberReplacer.getMemberForDrop(c, p);
                    if (member != null) {
                            String msg = String.format("Are you sure you want to replace \"%s\" member %s with " +
                                    "the selected drive?", member.getGroup().getName(),
                            member.getIndex() + 1);
                        int yn = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), msg,
                                "Confirm Replacement", JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                        if (yn == JOptionPane.YES_OPTION) {
                            try {
                                boolean b = RaidMemberReplacer.drop(member, u);
                                System.err.printf("Drop status: %s%n", b);
                                // A failed replace, like a cancelled one below, clears the table
                                // selection.
                                if (!b)
                                    ((JTable)c).getSelectionModel().clearSelection();
                                return b;
                            }
                            catch (IOException ioe) {
                                STATUS.log(Level.SEVERE,
                                           "An error occurred replacing the RAID member: " +
                                           ioe.getMessage(), ioe);
                                return false;
                            }
                        }
                        else {
                            STATUS.info("RAID member replacement canceled.");
                            ((JTable)c).getSelectionModel().clearSelection();
                            return false;
                        }
                    }
                    return false;
                }
            });

            try {
                // Also attaches a RaidMemberReplacer drop listener. If that throws, the trace is
                // printed and the table is still returned, without the listener.
                table.getDropTarget().addDropTargetListener(new RaidMemberReplacer());
            }
            catch (Exception x) {
                x.printStackTrace();
            }

            return table;
        }

        /**
         * Tracks the order in which member tabs were selected, so closing the selected tab can
         * return to the one used before it.
         */
        private class TabHistoryManager implements ChangeListener, ContainerListener,
                JTabbedPaneWithCloseIcons.SelectionManager {
            private final List<Component> history = new LinkedList<Component>();

            /**
             * The last entry is the current tab, so the previous one is second from the end.
             * Example: history [Groups, A, B] returns A; with one entry or none it returns null.
             */
            public Component getPrevious() {
                return history.size() <= 1 ?
                    null : history.get(history.size() - 2);
            }

            public void stateChanged(ChangeEvent e) {
                Component c   = tabs.getSelectedComponent();
                int       idx = tabs.getSelectedIndex();

                // Selecting a fixed tab starts a fresh history; selecting a member tab moves it to
                // the end. Example: Groups, then A, then B gives [Groups, A, B]; selecting A again
                // gives [Groups, B, A].
                if (idx == GROUP_TABLE_INDEX || idx == SPARE_TABLE_INDEX)
                    history.clear();
                else
                    history.remove(c);
                history.add(c);
            }

            public void componentAdded(ContainerEvent e) {}

            public void componentRemoved(ContainerEvent e) {
                // Removed tabs leave the history, so getPrevious never returns a closed tab.
                history.remove(e.getChild());
            }
        }
    }
    
    /**
     * Shows the panel in a non-modal, fixed-size dialog centred on the option pane's root frame,
     * after passing it the shared SelectionManager.
     */
    private static void showMetricsDialog(DriveMetricsPanel p,
                                          com.pelravex.hbaconfig.raid.SelectionManager sm) {
        p.setSelectionManager(sm);
        JDialog dlg = new JDialog(JOptionPane.getRootFrame(), false);
        dlg.getContentPane().add(p);
        dlg.setTitle(p.getTitle());
        dlg.setResizable(false);
        dlg.pack();
        dlg.setLocationRelativeTo(JOptionPane.getRootFrame());
        dlg.setVisible(true);
    }
    
    /**
     * When the wizard finished, the groups flag picks the tab to show: groups for true, hot spares
     * for false. A cancelled wizard leaves the tab as it is. endWizard always runs to restore
     * filters and cards.
     */
    private CompletionCallback newWizardCompletion (final boolean groups) {
        return new CompletionCallback() {
            public void complete (Wizard<?> wizard, boolean finished) {
                if (finished) {
                    if (!groups) {
                        tabManager.showHotSpareTable();
                    }
                    else {
                        tabManager.showGroupsTable();
                    }
                }
                wizardHandler.endWizard(wizard);
            }
        };
    }
    
    /**
     * Whether finished or not, returns to the groups tab and the "tabs" card and removes the
     * wizard. Drive filters are not touched because this wizard skipped wizardHandler.
     */
    private CompletionCallback newScheduleWizardCompletion() {
        return new CompletionCallback() {
            public void complete (Wizard<?> wizard, boolean finished) {
                    tabManager.showGroupsTable();
                    ((CardLayout)cards.getLayout()).show(cards, "tabs");
                    cards.remove(wizard);
            }
        };
    }
    
    /**
     * Base card switch. Every wizard is added under the same "wizard" name and removed again at
     * its end.
     */
    private class RaidWizardHandler {
        public void startWizard (Wizard<?> wizard, boolean showHdd, boolean showSsd) {
            cards.add("wizard", wizard);
            ((CardLayout)cards.getLayout()).show(cards, "wizard");
        }

        public void endWizard (Wizard<?> wizard) {
            ((CardLayout)cards.getLayout()).show(cards, "tabs");
            cards.remove(wizard);
        }
    }
    
    /**
     * Called in done() on the event thread with the proxy or the failure. It opens a S.M.A.R.T.
     * dialog, reports an error, reports that no data exists, or offers to enable monitoring when
     * MonitoringDisabledException is caught.
     */
    private void completeHealthDisplay (final Device d, final HealthProfileProxy p,
                                        Throwable thrown) {
        try {
            if (p != null) {
                JDialog dlg = new JDialog(JOptionPane.getRootFrame());
                dlg.setTitle(d.getName() + " (" + d.getAddress() +
                             ") S.M.A.R.T. Status");
                dlg.getContentPane().add(new DriveHealthPanel(p, enableHealthAction));
                dlg.setResizable(false);
                dlg.pack();
                dlg.setLocationRelativeTo(JOptionPane.getRootFrame());
                dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                // The dialog disposes on close, and the profile is then closed; a close failure is
                // only logged.
                dlg.addWindowListener(new WindowAdapter() {
                    public void windowClosed (WindowEvent e) {
                        try {
                            p.close();
                        }
                        catch (Exception re) {
                            Logger.global.log(Level.WARNING,
                                              "Unable to close profile for " +
                                              d.getSerialNumber(), re);
                        }
                    }
                });

                STATUS.info("Displaying S.M.A.R.T. status for " + d.getSerialNumber());
                dlg.setVisible(true);
            }
            else if (thrown != null) {
                // RemoteException is an IOException, so it is rethrown to reach the IOException
                // handler below. Other throwables go straight to showError.
                if (thrown instanceof RemoteException)
                    throw (IOException)thrown;
                showError("Health Service Error",
                          "An error occurred obtaining data from the health service",
                          thrown);
            }
            else {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                                              "No S.M.A.R.T. data is available for this device",
                                              "Drive Health Service",
                                              JOptionPane.INFORMATION_MESSAGE);
            }
        }
        catch (CfgdException re) {
            showError("Health Service Error",
                      "An error occurred obtaining data from the health service",
                      re);
        }
        catch (IOException ioe) {
            showError("Health Service Error",
                      "An error occurred obtaining data from the health service",
                      ioe);
        }
        catch (MonitoringDisabledException mde) {
            // Monitoring is disabled, so the user is asked whether to enable it.
            Object[] msg =
                new Object[] { "The health monitoring service is disabled, and no data for the device exists.",
                               Box.createVerticalStrut(8),
                               "Would you like to enable health monitoring now?",
                               Box.createVerticalStrut(5) };
            int opt =
                JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), msg,
                                              "Drive Health Service",
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.QUESTION_MESSAGE);
            if (opt == JOptionPane.YES_OPTION) {
                enableHealthAction.getModel();
                // Starts enabling through the same path as the menu checkbox; the change event it
                // fires comes before the listener is added. The listener ignores in-progress
                // notices and, once the change settles, reopens the status if monitoring ended up
                // on, then removes itself.
                enableHealthAction.setMonitoringEnabled(true);
                enableHealthAction.addChangeListener(new ChangeListener() {
                        public void stateChanged (ChangeEvent e) {
                            if (!enableHealthAction.isChanging()) {
                                if (enableHealthAction.getMonitoringEnabled())
                                    showHealthAction.actionPerformed(null);
                                enableHealthAction.removeChangeListener(this);
                            }
                        }
                });
            }
            else {
                STATUS.info("S.M.A.R.T. monitoring left disabled");
            }
        }
    }
    
      
    /**
     * The item shares the action's toggle model, so the check state lives in the action and every
     * item bound to it agrees.
     */
    private static JCheckBoxMenuItem newCheckedMenuItem (TogglingMenuAction a) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(a);
        item.setModel(a.getModel());
        return item;
    }
    
    /**
     * Adds a separator and one item per mirror-set action. The first item is always visible; later
     * ones are shown only while their action is enabled, following its "enabled" property changes.
     */
    private static void appendMirrorIdentItems (JMenu menu,
                                                final List<? extends LocateMenuAction<?>> actions) {
        menu.addSeparator();

        for (int i = 0; i < actions.size(); i++) {
            LocateMenuAction<?> lma = actions.get(i);
            final JCheckBoxMenuItem item = newLocateMenuItem(lma, false);
            if (i != 0) {
                lma.addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange (PropertyChangeEvent e) {
                        if (e.getPropertyName().equals("enabled"))
                            item.setVisible(((Action)e.getSource()).isEnabled());
                    }
                });
                item.setVisible(lma.isEnabled());
            }
            menu.add(item);
        }
    }
    
    /**
     * Items share the locate action's button model. Items outside a submenu (subMenu false) drop
     * the icon, while submenu and popup items keep it.
     */
    private static JCheckBoxMenuItem newLocateMenuItem (LocateMenuAction<?> a, boolean subMenu) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(a);
        item.setModel(a.getModel());
        if (!subMenu)
            item.setIcon(null);
        return item;
    }
      
    /**
     * Uses "Error" as the dialog title.
     */
    private static void showError (String intro, Throwable e) {
        showError("Error", intro, e);
    }
    
    /**
     * Exceptions get the detailed dialog. Anything else is treated as an Error and gets the
     * generic internal-error dialog.
     */
    private static void showError (String title, String intro, Throwable e) {
        if (e instanceof Exception)
            showError(title, intro, (Exception)e);
        else
            showError((Error)e);
    }
    
    /**
     * Logs the Error and shows only a fixed internal-error message, with none of its details.
     */
    private static void showError (Error e) {
        String message = "An internal error occurred";
        STATUS.log(Level.SEVERE, message, e);
        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                                      message,
                                      "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * A RemoteException gets no detail line. Other exceptions use getMessage(), and a null message
     * falls back to the intro alone. Example: intro "Unable to start basic recovery" with message
     * "busy" logs "Unable to start basic recovery: busy" and shows both on separate lines.
     */
    private static void showError (String title, String intro, Exception e) {
        String msgBody = null;

        if (e instanceof RemoteException) {
            msgBody = null;
        }
        else if (msgBody == null)
            msgBody = e.getMessage();

        String   message;
        Object[] msg;
        if (msgBody != null) {
            message = intro + ": " + msgBody;
            msg     =
                new Object[] { intro, Box.createVerticalStrut(8), msgBody,
                               Box.createVerticalStrut(5) };
        }
        else {
            message = intro;
            msg     = new Object[] { intro, Box.createVerticalStrut(5) };
        }

        STATUS.log(Level.SEVERE, message, e);
        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg,
                                      title, JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * One constant per group operation type. Each supplies the controller operation type plus a
     * menu name, tip and status message built through RebuildAction. getRebuildTask picks the
     * constant from the group's current operation.
     */
    private enum RebuildTask {
        REBUILD {
            public RaidOperation.Type getOperationType() {
                return RaidOperation.Type.REBUILD;
            }

            public String getTip (RaidGroup group, RebuildAction action) {
                return action.getTip(group, "rebuilding");
            }

            // START on a rebuild reads "Rebuild Group"; other actions use the action's label, e.g.
            // HALT gives "Pause Rebuild".
            public String getName (RebuildAction action) {
                return action == RebuildAction.START ?
                    "Rebuild Group": action.toString() + " Rebuild";
            }

            public String getStatusMsg (RebuildAction action, RaidGroup group) {
                return action.getStatusMsg("rebuilding", group);
            }
        },

            CONVERSION {
                public RaidOperation.Type getOperationType() {
                    return RaidOperation.Type.CONVERT;
                }

                public String getTip (RaidGroup group, RebuildAction action) {
                    return action.getTip(group, "converting");
                }

                public String getName (RebuildAction action) {
                    return action.toString() + " Conversion";
                }

                public String getStatusMsg (RebuildAction action, RaidGroup group) {
                    return action.getStatusMsg("conversion", group);
                }
            },

            ERASE {
                public RaidOperation.Type getOperationType() {
                    return RaidOperation.Type.ERASE;
                }

                public String getTip (RaidGroup group, RebuildAction action) {
                    return action.getTip(group, "erasing");
                }

                public String getName (RebuildAction action) {
                    return action.toString() + " Erase";
                }

                public String getStatusMsg (RebuildAction action, RaidGroup group) {
                    return action.getStatusMsg("erasing", group);
                }
            },

            WPATTERN {
                public RaidOperation.Type getOperationType() {
                    return RaidOperation.Type.WRITE_PATTERN;
                }

                public String getTip (RaidGroup group, RebuildAction action) {
                    return action.getTip(group, "pattern writing");
                }

                public String getName (RebuildAction action) {
                    return action.toString() + " Write Pattern";
                }

                public String getStatusMsg (RebuildAction action, RaidGroup group) {
                    return action.getStatusMsg("pattern writing", group);
                }
            },

            ADVANCED_INITIALIZE {
                public RaidOperation.Type getOperationType() {
                    return RaidOperation.Type.INIT_ADVANCED;
                }

                public String getTip (RaidGroup group, RebuildAction action) {
                    return action.getTip(group, "initializing");
                }

                public String getName (RebuildAction action) {
                    return action.toString() + " Initialization";
                }

                public String getStatusMsg (RebuildAction action, RaidGroup group) {
                    return action.getStatusMsg("initializing", group);
                }
            },

            /**
             * Express initialization reuses the advanced initialization wording.
             */
            EXPRESS_INITIALIZE {
                public RaidOperation.Type getOperationType() {
                    return RaidOperation.Type.INIT_EXPRESS;
                }

                public String getTip (RaidGroup group, RebuildAction action) {
                    return ADVANCED_INITIALIZE.getTip(group, action);
                }

                public String getName (RebuildAction action) {
                    return ADVANCED_INITIALIZE.getName(action);
                }

                public String getStatusMsg (RebuildAction action, RaidGroup group) {
                    return ADVANCED_INITIALIZE.getStatusMsg(action, group);
                }
            },

            MEDIA_SCAN {
                public RaidOperation.Type getOperationType() {
                    return RaidOperation.Type.SECTOR_SCAN;
                }

                public String getTip (RaidGroup group, RebuildAction action) {
                    return action.getTip(group, "media scanning");
                }

                public String getName (RebuildAction action) {
                    return action.toString() + " Media Scan";
                }

                public String getStatusMsg (RebuildAction action, RaidGroup group) {
                    return action.getStatusMsg("media scanning", group);
                }
            },

            PARITY_SCAN {
                public RaidOperation.Type getOperationType() {
                    return RaidOperation.Type.PARITY_SCAN;
                }

                public String getTip (RaidGroup group, RebuildAction action) {
                    return action.getTip(group, "parity scanning");
                }

                public String getName (RebuildAction action) {
                    return action.toString() + " Parity Scan";
                }

                public String getStatusMsg (RebuildAction action, RaidGroup group) {
                    return action.getStatusMsg("parity scanning", group);
                }
            },

            PARITY_FIX {
                public RaidOperation.Type getOperationType() {
                    return RaidOperation.Type.PARITY_FIX;
                }

                public String getTip (RaidGroup group, RebuildAction action) {
                    return action.getTip(group, "parity repairing");
                }

                public String getName (RebuildAction action) {
                    return action.toString() + " Parity Repair";
                }

                public String getStatusMsg (RebuildAction action, RaidGroup group) {
                    return action.getStatusMsg("parity repairing", group);
                }
            },

            RECOVERY_REBUILD {
                public RaidOperation.Type getOperationType() {
                    return RaidOperation.Type.RECOVERY_REBUILD;
                }

                public String getTip (RaidGroup group, RebuildAction action) {
                    return action.getTip(group, "recovery rebuilding");
                }

                public String getName (RebuildAction action) {
                    return action.toString() + " Recovery Rebuild";
                }

                public String getStatusMsg (RebuildAction action, RaidGroup group) {
                    return action.getStatusMsg("rebuild recovery", group);
                }
            },

            /**
             * Handles only START and CANCEL; any other action yields a null name, tip or message.
             */
            RECOVERY_BASIC {
                public RaidOperation.Type getOperationType() {
                    return RaidOperation.Type.RECOVERY_BASIC;
                }

                public String getTip (RaidGroup group, RebuildAction action) {
                    switch (action) {
                    case START:
                        return "Forces a potentially damaged offline RAID Group back online";

                    case CANCEL:
                        return "Disable recovery mode on " + group.getName();
                    }

                    return null;
                }

                public String getName (RebuildAction action) {
                    switch (action) {
                    case START:
                        return "Basic Recovery";

                    case CANCEL:
                        return "Disable Recovery Mode";
                    }

                    return null;
                }

                public String getStatusMsg (RebuildAction action, RaidGroup group) {
                    switch (action) {
                    case START:
                        return "Recovery mode has been enabled on " + group.getName();

                    case CANCEL:
                        return "Recovery mode has been disabled on " + group.getName();
                    }

                    return null;
                }
            },

            /**
             * Extreme recovery reuses the basic recovery wording.
             */
            RECOVERY_EXTREME {
                public RaidOperation.Type getOperationType() {
                    return RaidOperation.Type.RECOVERY_EXTREME;
                }

                public String getTip (RaidGroup group, RebuildAction action) {
                    return RECOVERY_BASIC.getTip(group, action);
                }

                public String getName (RebuildAction action) {
                    return RECOVERY_BASIC.getName(action);
                }

                public String getStatusMsg (RebuildAction action, RaidGroup group) {
                    return RECOVERY_BASIC.getStatusMsg(action, group);
                }
            };

        public abstract RaidOperation.Type getOperationType();

        public abstract String getTip (RaidGroup group, RebuildAction action);

        public abstract String getName (RebuildAction action);

        public abstract String getStatusMsg (RebuildAction action, RaidGroup group);

        /**
         * The same accelerator for every task: Ctrl/Cmd+B.
         */
        public KeyStroke getAccelerator () {
            return KeyStroke.getKeyStroke(KeyEvent.VK_B, ACCELERATOR_MODIFIERS);
        }

        /**
         * With no operation the task is REBUILD. A REBUILD operation that is FAULTED on an OFFLINE
         * group becomes RECOVERY_REBUILD. Other listed types map one to one, and unlisted types,
         * including the recovery modes, give null.
         */
        static RebuildTask getRebuildTask (RaidGroup group) {
            RaidGroup.Attributes attrs = group.getAttributes();
            RaidOperation        op    = attrs.getOperation();
            if (op == null)
                return REBUILD;

            switch (op.getType()) {
            case REBUILD:

                if (attrs.getStatus() == RaidGroup.Status.OFFLINE &&
                    op.getState() == RaidOperation.State.FAULTED) {
                    return RECOVERY_REBUILD;
                }

                return REBUILD;

            case CONVERT:
                return CONVERSION;

            case ERASE:
                return ERASE;

            case WRITE_PATTERN:
                return WPATTERN;

            case INIT_ADVANCED:
                return ADVANCED_INITIALIZE;

            case INIT_EXPRESS:
                return EXPRESS_INITIALIZE;

            case SECTOR_SCAN:
                return MEDIA_SCAN;

            case PARITY_SCAN:
                return PARITY_SCAN;

            case PARITY_FIX:
                return PARITY_FIX;

            case RECOVERY_REBUILD:
                return RECOVERY_REBUILD;
            }

            return null;
        }
    }
    
    /**
     * How an operation is driven. Each constant maps to a RaidOperation.Action, calls the matching
     * manager method in execute, and supplies the label, tip and status text.
     */
    private enum RebuildAction {
        START {
            public RaidOperation.Action getOperationAction() {
                return RaidOperation.Action.RESTART;
            }

            public void execute (RaidGroup group,
                                 RaidOperation.Type type) throws IOException {
                group.getManager().startOp(group, type);
            }

            // Example: a group named "Vol1" with op "rebuilding" gives "Start rebuilding Vol1"; a
            // null group reads "the selected RAID Group".
            public String getTip (RaidGroup group, String op) {
                String name =
                    group != null ? group.getName() : "the selected RAID Group";
                return String.format(startTip, op, name);
            }

            // Example: "The rebuilding of "Vol1" has been started."
            public String getStatusMsg (String task, RaidGroup group) {
                return String.format("The %s of \"%s\" has been %s.",
                                     task, group.getName(), "started");
            }

            public String toString() {
                return "Start";
            }
        },

            RESUME {
                public RaidOperation.Action getOperationAction() {
                    return RaidOperation.Action.RESUME;
                }

                public void execute (RaidGroup group,
                                     RaidOperation.Type type) throws IOException {
                    group.getManager().resumeOp(group, type);
                }

                public String getTip (RaidGroup group, String op) {
                    String name =
                        group != null ? group.getName() : "the selected RAID Group";
                    return String.format(resumeTip, op, name);
                }

                public String getStatusMsg (String task, RaidGroup group) {
                    return String.format("The %s of \"%s\" has been %s.",
                                         task, group.getName(), "resumed");
                }

                public String toString() {
                    return "Resume";
                }
            },

            HALT {
                public RaidOperation.Action getOperationAction() {
                    return RaidOperation.Action.HALT;
                }

                public void execute (RaidGroup group,
                                     RaidOperation.Type type) throws IOException {
                    group.getManager().haltOp(group, type);
                }

                public String getTip (RaidGroup group, String op) {
                    String name =
                        group != null ? group.getName() : "the selected RAID Group";
                    return String.format(haltTip, op, name);
                }

                public String getStatusMsg (String task, RaidGroup group) {
                    return String.format("The %s of \"%s\" has been %s.",
                                         task, group.getName(), "halted");
                }

                // HALT is presented to the user as Pause.
                public String toString() {
                    return "Pause";
                }
            },

            CANCEL {
                public RaidOperation.Action getOperationAction() {
                    return RaidOperation.Action.CANCEL;
                }

                public void execute (RaidGroup group,
                                     RaidOperation.Type type) throws IOException {
                    group.getManager().cancelOp(group, type);
                }

                public String getTip (RaidGroup group, String op) {
                    String name =
                        group != null ? group.getName() : "the selected RAID Group";
                    return String.format("Cancel the %s operation on %s", op, name);
                }

                public String getStatusMsg (String task, RaidGroup group) {
                    return String.format("The %s of \"%s\" has been %s.",
                                         task, group.getName(), "cancelled");
                }

                public String toString() {
                    return "Cancel";
                }
            };
        /**
         * Format strings for the tips. Enum static fields are set only after the constants exist,
         * which works because only methods read them.
         */
        private static String startTip = "Start %s %s";
        private static String resumeTip = "Resume %s %s";
        private static String haltTip = "Pause the %s operation on %s";

        public abstract RaidOperation.Action getOperationAction();

        public abstract void execute (RaidGroup group,
                                      RaidOperation.Type type) throws IOException;

        public abstract String getTip (RaidGroup group, String op);

        public abstract String getStatusMsg (String task, RaidGroup group);

        public abstract String toString();
    }
    
    /**
     * A single menu entry that offers start, resume, pause or cancel wording for whatever
     * operation the selected group runs, recomputed in update().
     */
    private class RebuildMenuAction extends GroupAction {
        RebuildTask   task   = RebuildTask.REBUILD;
        RebuildAction action = RebuildAction.START;
        boolean       knownOp = true;

        Icon start = ImageCache.getStartIcon();
        Icon pause = ImageCache.getPauseIcon();

        RebuildMenuAction() {
            super("Rebuild Group", null);
            // Sets the initial label, tip, icon and accelerator.
            update();
        }

        public void actionPerformed (ActionEvent e) {
            // Takes a copy of the fields so an update during the confirmation dialog cannot change
            // what runs.
            RebuildTask task   = this.task;
            RebuildAction action = this.action;

            // Starting a rebuild while a member is FAULTED or UNAVAILABLE is turned into a prompt:
            // the member tab opens and the user is told to drag a replacement drive onto the
            // member.
            if (task == RebuildTask.REBUILD && action == RebuildAction.START) {
                boolean replace = false;
                for (RaidMember member : ((RaidGroup)selected).getMembers()) {
                    RaidMember.Status status = member.getStatus();
                    if (status == RaidMember.Status.FAULTED ||
                        status == RaidMember.Status.UNAVAILABLE) {
                        replace = true;
                        break;
                    }
                }

                if (replace) {
                    tabManager.showMemberTable((RaidGroup)selected);
                    String msg =
                   "Select and then drag an unallocated drive from the pool above "
                           +"and drop it on the RAID member to replace.";
                    STATUS.warning(msg);
                    return;
                }
            }

            // Pausing runs without confirmation; every other action asks first.
            if (action != RebuildAction.HALT) {
                Object msg =
                    String.format("Are you sure you want to %s the %s process?",
                        action.toString().toLowerCase(),
                        task.getOperationType().toShortString().toLowerCase());
                int option =
                    JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), msg,
                                                  "Rebuild confirmation",
                                                  JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE);
                if (option != JOptionPane.YES_OPTION)
                    return;
            }

            try {
                // Runs on the event thread, then update() refreshes the label to match the new
                // state.
                action.execute((RaidGroup)selected, task.getOperationType());
                STATUS.info(task.getStatusMsg(action, (RaidGroup)selected));
                update();
            }
            catch (IOException ioe) {
                STATUS.log(Level.SEVERE, ioe.getMessage(), ioe);
            }
        }

        protected void update () {
            boolean enabled = false;
            // Only one visible selected group is considered. The task comes from the operation
            // type and the action from its state; if either is unknown, the entry shows Pause
            // Rebuild and stays disabled.
            if (visible && selection.size() == 1) {
                RaidGroup.Attributes attrs = ((RaidGroup)selected).getAttributes();
                RaidGroup.Type       type  = attrs.getType();
                RaidOperation        op    = attrs.getOperation();
                task      = RebuildTask.getRebuildTask((RaidGroup)selected);
                action    = getRebuildAction(op);
                knownOp = (task != null && action != null);
                if (!knownOp) {
                    task   = RebuildTask.REBUILD;
                    action = RebuildAction.HALT;
                }
                else
                    enabled = true;

                // When the operation matches the task, the operation's own list of allowed actions
                // decides.
                if (op != null && op.getType() == task.getOperationType()) {
                    enabled &= op.getActions().contains(action.getOperationAction());
                }
                else {
                    // Otherwise the action is START. Example: an OFFLINE group with a FAULTED
                    // REBUILD gets RECOVERY_REBUILD, whose type differs from REBUILD, so a warning
                    // is logged and "Start Recovery Rebuild" is enabled if the type is mirrored or
                    // has parity.
                    assert action == RebuildAction.START;

                    if (op != null) {
                        Logger.global.warning(
                            "Reported op (" + op.getType() + ") does not " +
                            "match assigned action: " +
                            task);
                    }

                    // A plain rebuild needs a DEGRADED group with redundancy. Any task other than
                    // REBUILD or RECOVERY_REBUILD is not startable here.
                    if (task == RebuildTask.REBUILD) {
                        enabled &= (attrs.getStatus() == RaidGroup.Status.DEGRADED);
                        enabled &= (type.isMirrored() || type.hasParity());
                    }
                    else if (task == RebuildTask.RECOVERY_REBUILD) {
                        enabled &= (attrs.getStatus() == RaidGroup.Status.OFFLINE);
                        enabled &= (type.isMirrored() || type.hasParity());
                    }
                    else
                        enabled = false;

                    // Groups in either recovery mode cannot start a rebuild.
                    if (attrs.getStatus() == RaidGroup.Status.RECOVERY_BASIC ||
                        attrs.getStatus() == RaidGroup.Status.RECOVERY_EXTREME)
                        enabled = false;
                }
            }
            else {
                task   = RebuildTask.REBUILD;
                action = RebuildAction.START;
            }

            // With no selection, selected is null and the tip falls back to "the selected RAID
            // Group".
            putValue(NAME, task.getName(action));
            putValue(SHORT_DESCRIPTION, task.getTip(((RaidGroup)selected), action));
            putValue(ACCELERATOR_KEY, task.getAccelerator());
            putValue(SMALL_ICON, action == RebuildAction.HALT ? pause : start);

            setEnabled(enabled);
        }

        /**
         * No operation maps to START, a running one (OK) to HALT, HALTED or INTERRUPTED to RESUME,
         * and FAULTED to START. Any other state gives null, which update() treats as unknown.
         */
        private RebuildAction getRebuildAction (RaidOperation op) {
            if (op == null)
                return RebuildAction.START;

            switch (op.getState()) {
            case OK:
                return RebuildAction.HALT;

            case HALTED:
            case INTERRUPTED:
                return RebuildAction.RESUME;

            case FAULTED:
                return RebuildAction.START;
            }

            return null;
        }
    }
    
    /**
     * Header of the per-enclosure submenu; clicking it does nothing itself.
     */
    private class EnclosureSubMenuAction extends BlockDevAction implements EnclosureSlotListener
    {
        EnclosureSubMenuAction()
        {
            super("Enclosure", null);
        }

        public void actionPerformed(ActionEvent e)
        { }

        public void enclosureSlotFilled(EnclosureSlotEvent e)
        {
            // Slot changes matter only for selected drives, since they can change whether the
            // submenu applies.
            if (selection.contains(e.getDevice()))
                update();
        }

        public void enclosureSlotCleared(EnclosureSlotEvent e)
        {
            if (selection.contains(e.getDevice()))
                update();
        }

        @Override
        protected void update()
        {
            boolean enabled = false;

            for(BlockDevice o : selection)
            {
                if(o instanceof EnclosableDevice && ((EnclosableDevice)o).getEnclosureSlot() != null)
                {
                    enabled = true;
                    break;
                }
            }
                        
            setEnabled(enabled && visible);
        }
    }
    
    /**
     * Turns a drive selection into the set of enclosures holding those drives and hands that set
     * to the identify model.
     */
    private class LocateEnclosureMenuAction extends LocateMenuAction<Device> implements EnclosureSlotListener
    {
        private Set<Device> enclosures = Collections.emptySet();
        /**
         * Shadows the inherited selection field. This one keeps the drives, while the inherited
         * field receives the enclosures.
         */
        private Set<?> selection = Collections.emptySet();

        LocateEnclosureMenuAction(AbstractIdentModel<Device> model, String name, String tip, Icon icon)
        {
            super(model, name, tip, icon);
        }

        /**
         * Collects, in insertion order, the enclosure of each selected drive that has a slot;
         * drives without one add nothing.
         */
        public void setSelection(Set<Device> selection)
        {
            Set<Device> enclosures = new LinkedHashSet<Device>();
            for(Device o : selection)
            {
                EnclosureDevice.Slot slot = null;
                if (o instanceof EnclosableDevice && (slot = ((EnclosableDevice)o).getEnclosureSlot()) != null)
                {
                    enclosures.add(slot.getEnclosure());
                }
            }
            this.enclosures = enclosures;
            this.selection = selection;
            super.setSelection(enclosures);
        }

        /**
         * A selected drive entering a slot adds that enclosure if it is new, using a fresh set so
         * the one already passed on is not changed.
         */
        public void enclosureSlotFilled(EnclosureSlotEvent e)
        {
            EnclosureDevice enclosure = e.getSlot().getEnclosure();
            if(selection.contains(e.getDevice()) && !enclosures.contains(enclosure))
            {
                enclosures = new LinkedHashSet<Device>(enclosures);
                enclosures.add(enclosure);
                super.setSelection(enclosures);
            }
        }

        /**
         * A selected drive leaving a slot removes the enclosure only when none of its remaining
         * drives is selected. Example: two selected drives share an enclosure and one is pulled;
         * the other keeps the enclosure in the set.
         */
        public void enclosureSlotCleared(EnclosureSlotEvent e)
        {
            EnclosureDevice enclosure = e.getSlot().getEnclosure();
            if(selection.contains(e.getDevice()) && Collections.disjoint(enclosure.getEnclosedDevices(), selection))
            {
                enclosures = new LinkedHashSet<Device>(enclosures);
                enclosures.remove(enclosure);
                super.setSelection(enclosures);
            }
        }
    }
    
    /**
     * A menu action whose enabled state and selection live in an identify button model; the menu
     * items share that model.
     */
    private class LocateMenuAction<E> extends MenuAction<E>
    {
        private final AbstractIdentModel<E> model;

        LocateMenuAction(AbstractIdentModel<E> model, String name, String tip, Icon icon)
        {
            super(name, name + "s", icon);
            this.model = model;

            putValue(SHORT_DESCRIPTION, tip);
            model.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e)
                {
                    setEnabled(model.isEnabled());
                }
            });

            // Starts disabled; the listener above copies every later model enabled change onto the
            // action.
            model.setEnabled(false);
        }

        /**
         * Empty, because the items bound to this action toggle the shared model directly.
         */
        public final void actionPerformed(ActionEvent e)
        { }

        /**
         * Replaces MenuAction.setSelection: the name is not pluralised, selected is not updated
         * and update() is not called. The model alone reacts.
         */
        public void setSelection(Set<E> selection)
        {
            model.setSelected(selection);
            this.selection = selection;
        }
        
        /**
         * Pushes visibility to the model as accessibility; update() is not involved.
         */
        public final void setVisible (boolean visible) {
            model.setAccessible(visible);
            this.visible = visible;
        }

        protected final void update()
        { }

        final AbstractIdentModel<E> getModel()
        {
            return model;
        }
    }
    
    /**
     * Checkbox action that switches S.M.A.R.T. monitoring on the controller and reports progress
     * to listeners such as DriveHealthPanel.
     */
    private final class EnableHealthAction extends TogglingMenuAction
        implements HealthMonitorState {
        
        private final EventListenerList  listeners = new EventListenerList();
        private final VdaDeviceHealthMonitor monitor;

        private ChangeEvent changeEvent = null;
        private boolean     inProgress  = false;

        EnableHealthAction (DeviceManager manager) {
            super("Monitor S.M.A.R.T.", EMPTY_ICON);
            putValue(SHORT_DESCRIPTION,
                     "Enables protocol specific health monitoring, such as SMART");

            // Only a VdaDeviceHealthMonitor can switch monitoring; without one the action is
            // disabled for good.
            if (manager instanceof VdaDeviceHealthMonitor)
                monitor = (VdaDeviceHealthMonitor)manager;
            else
                monitor = null;

            if(monitor == null)
                setEnabled(false);
        }

        /**
         * The check item has already flipped the model, so the model holds the requested state.
         * Repeats are ignored while a change runs, and the action stays disabled until done().
         */
        public void actionPerformed (ActionEvent e) {
            if (inProgress)
                return;

            inProgress = true;
            fireStateChange();
            setEnabled(false);
            final boolean enableAction = model.isSelected();
            String msg = "Enabling S.M.A.R.T. monitoring.";
            if (!enableAction)
                msg = "Disabling S.M.A.R.T. monitoring.";
            worker.execute(new Task("Drive Health Service", msg) {
                protected Object doInBackground () throws Exception {
                    monitor.setHealthEnabled(enableAction);
                    return null;
                }

                protected void done() {
                    EnableHealthAction.this.done(enableAction, thrown);
                }
            });

        }

        /**
         * Flips the model and runs the change only when the requested state differs, so asking for
         * the current state does nothing.
         */
        public void setMonitoringEnabled (boolean enabled) {
            ButtonModel model = getModel();
            if (model.isSelected() != enabled) {
                model.setSelected(enabled);
                actionPerformed(null);
            }
        }

        /**
         * While a change runs, the model shows the target state, so the opposite is still the
         * actual one. Example: monitoring off and the box just checked returns false until done().
         */
        public boolean getMonitoringEnabled() {
            boolean selected = getModel().isSelected();
            return inProgress ? !selected : selected;
        }

        public boolean isChanging () {
            return inProgress;
        }

        public void addChangeListener (ChangeListener l) {
            listeners.add(ChangeListener.class, l);
        }

        public void removeChangeListener (ChangeListener l) {
            listeners.remove(ChangeListener.class, l);
        }

        /**
         * Re-enables the action. On failure, the model is set back to the state before the request
         * and an error is shown.
         */
        private void done (boolean enableAction, Throwable thrown) {
            setEnabled(true);
            inProgress = false;
            if (thrown != null) {
                String msg =
                    String.format("Unable to %s S.M.A.R.T. monitoring",
                                  enableAction ? "enable" : "disable");
                showError(msg, thrown);
                model.setSelected(!enableAction);
            }
            else {
                STATUS.log(Level.INFO,
                           "S.M.A.R.T. monitoring {0}.", 
                           enableAction ? "enabled" : "disabled");
            }
            fireStateChange();
        }

        /**
         * One ChangeEvent is created lazily and reused. getListeners returns an array, so a
         * listener may remove itself while being notified.
         */
        private void fireStateChange() {
            for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                l.stateChanged(changeEvent);
            }
        }
    };
    
    /**
     * Action carrying its own toggle model, whose enabled state is kept equal to the action's.
     */
    private abstract class TogglingMenuAction extends AbstractAction {
        final JToggleButton.ToggleButtonModel model =
            new JToggleButton.ToggleButtonModel();

        protected TogglingMenuAction (String name, Icon icon) {
            super(name, icon);
        }

        JToggleButton.ToggleButtonModel getModel() {
            return model;
        }

        public void putValue (String key, Object newValue) {
            super.putValue(key, newValue);
            if ("enabled".equals(key))
                model.setEnabled(isEnabled());
        }

        public void setEnabled (boolean enabled) {
            super.setEnabled(enabled);
            model.setEnabled(enabled);
        }
    }
    
    /**
     * A menu action over block devices. It starts disabled and registers itself, wrapped by
     * EventQueueTrampoline, for block device events; usage or property changes of a selected drive
     * rerun update().
     */
    private abstract class BlockDevAction extends MenuAction<BlockDevice>
        implements BlockDeviceListener {
        
        protected BlockDevAction (String name, Icon icon) {
            this(name, name, icon);
        }

        protected BlockDevAction (String singular, String plural, Icon icon) {
            super(singular, plural, icon);
            setEnabled(false);
            DeviceManager m = manager.getDeviceManager();
            m.addBlockDeviceListener(EventQueueTrampoline
                                         .newInstance(this, BlockDeviceListener.class));
        }

        public void deviceAdded (BlockDeviceEvent bde) {}

        public void deviceRemoved (BlockDeviceEvent bde) {}

        public void deviceUsageChanged (BlockDeviceUsageChangeEvent bduce) {
            if (selection.contains(bduce.getDevice()))
                update();
        }

        public void deviceStatusChanged (BlockDeviceStatusChangeEvent bdsce) {}

        public void devicePropertiesChanged (BlockDevicePropertyEvent bdpe) {
            if (selection.contains(bdpe.getDevice()))
                update();
        }
        
    }
    
    /**
     * A menu action over RAID groups that starts disabled; group reconfiguration handling comes
     * from MenuAction.
     */
    private abstract class GroupAction extends MenuAction<RaidGroup>
        implements RaidGroupListener {
        
        protected GroupAction (String name, Icon icon) {
            super(name, icon);
            setEnabled(false);
        }

        protected GroupAction (String singular, String plural, Icon icon) {
            super(singular, plural, icon);
            setEnabled(false);
        }

        
    }
    
    /**
     * Base of the selection-driven actions. It keeps the selection and its first element, swaps
     * the singular and plural labels, tracks visibility, and registers for RAID group events when
     * a manager exists.
     */
    private abstract class MenuAction<T> extends AbstractAction implements RaidGroupListener {
        protected T selected;
        protected Set<T>    selection = Collections.emptySet();
        protected boolean   visible;
        protected String singular;
        protected String plural;
        /**
         * True when the two labels differ, so the name must follow the selection size.
         */
        private final boolean pluralName;

        protected MenuAction (String name, Icon icon) {
            this(name, name, icon);
        }

        protected MenuAction (String singular, String plural, Icon icon) {
            super(singular, icon);

            if (manager != null) {
                RaidGroupListener l =
                    EventQueueTrampoline.newInstance(this, RaidGroupListener.class);
                manager.addRaidGroupListener(l);
            }

            this.singular = singular;
            this.plural = plural;
            pluralName =
                !singular.equals(plural);
        }

        public Set<T> getSelection() {
            return selection;
        }

        /**
         * Example: "Delete Group" and "Delete Groups" with two groups selected renames to "Delete
         * Groups". An empty set leaves selected null. update() runs every time.
         */
        public void setSelection (Set<T> selection) {
            this.selection = selection;
            if (selection.size() > 0)
                selected = selection.iterator().next();
            else
                selected = null;
            if (pluralName)
                putValue(NAME, selection.size() > 1 ? plural : singular);
            update();
        }

        public boolean isVisible () {
            return visible;
        }

        /**
         * update() runs only when visibility actually changes.
         */
        public void setVisible (boolean visible) {
            boolean changed = (this.visible != visible);
            this.visible = visible;
            if (changed)
                update();
        }

        protected abstract void update ();

        public void groupCreated (RaidGroupEvent e) {}

        public void groupDeleted (RaidGroupEvent e) {}

        public void groupStatusChanged (RaidGroupStatusEvent e) {}

        /**
         * Reconfiguration of a selected group reruns update(); create, delete and status events
         * are ignored here.
         */
        public void groupReconfigured (RaidGroupPropertyEvent e) {
            if (selection.contains(e.getGroup()))
                update();
        }
    }
    
    /**
     * Returns, in selection order and without duplicates, the enclosure of every selected drive
     * that has a slot.
     */
    private Set<EnclosureDevice> getSelectedEnclosures() {
        Set<?> selected =
            com.pelravex.hbaconfig.raid.SelectionManager.getSelected(deviceTable);
        Set<EnclosureDevice> enclosures = new LinkedHashSet<EnclosureDevice>(selected.size());
        for (Object o : selected) {
            EnclosureDevice.Slot slot = null;
            if (o instanceof EnclosableDevice &&
                (slot = ((EnclosableDevice)o).getEnclosureSlot()) != null) {
                enclosures.add(slot.getEnclosure());
            }
        }
        return enclosures;
    }
    
    /**
     * Returns null when the point is on no row.
     */
    private static Object getBackingObjectAt (JTable table, Point point) {
        int row = table.rowAtPoint(point);
        if (row >= 0)
            return getBackingObjectAt(table, row);

        return null;
    }

    /**
     * Converts the view row through the table's sorter, then through each MappingTableModel layer,
     * until a ListTableModel yields the object. Any other base model gives null, and a negative
     * row is rejected.
     */
    private static Object getBackingObjectAt (JTable table, int row) {
        if (row < 0)
            throw new IllegalArgumentException();

        row = table.convertRowIndexToModel(row);
        TableModel model = table.getModel();

        while (model instanceof MappingTableModel) {
            MappingTableModel map = (MappingTableModel)model;
            row   = map.convertRowIndexToModel(row);
            model = map.getModel();
        }

        if (model instanceof ListTableModel)
            return ((ListTableModel)model).get(row);
        return null;
    }

    private static boolean hasOperation (RaidGroup group) {
        // Any operation counts, whatever its state.
        return group.getAttributes().getOperation() != null;
    }

    private static boolean hasScanningOperation (BlockDevice device) {
        // True only when the drive's sector scan data carries a SECTOR_SCAN operation; no data
        // counts as no scan.
        SectorScanData ssd = device.getAttributes().getSectorScanData();
        if (ssd == null)
            return false;
        RaidOperation   op = ssd.getOperation();
        return op != null && op.getType() == RaidOperation.Type.SECTOR_SCAN;
    }

    /**
     * Runs on the worker. Each group is deleted on its own, so one failure does not stop the rest.
     */
    private static void deleteGroups (Set<RaidGroup> groups) {
        List<RaidGroup> deleted = new ArrayList<RaidGroup>();
        for (RaidGroup group : groups) {
            try {
                group.getManager().deleteGroup(group);
                deleted.add(group);
            }
            catch (IOException ioe) {
                final Object msg =
                    new Object[] { String.format("An error occurred deleting \"%s\":",
                                                 group.getName()),
                                   Box.createVerticalStrut(8), ioe.getMessage() };
                try {
                    // The error dialog is shown on the event thread, and the worker waits until it
                    // is dismissed before the next deletion.
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg,
                                                          "Group Delete Error",
                                                          JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The summary depends on how many succeeded: none, all (named when only one), or some.
        if (deleted.size() == 0)
            STATUS.severe("None of the RAID Groups could be deleted.");
        else if (deleted.size() == groups.size()) {
            String msg;
            if (deleted.size() == 1)
                msg = String.format("Deleted RAID Group \"%s\".", deleted.get(0).getName());
            else
                msg = "Deleted the selected RAID Groups.";
            STATUS.info(msg);
        }
        else
            STATUS.severe("Some of the RAID Groups could not be deleted.");
    }

    // Starts the group wizard directly when only one kind of unallocated drive
    // is present, otherwise lets the user pick a configuration on the startup page.
    private void showStartupPanel() {
        // DVRAID stays on offer only when the com.pelravex.hbaconfig.oem property is unset and
        // every block device is an unallocated HDD. Any unallocated SSD or any allocated drive
        // rules it out; non-block devices are ignored.
        boolean dvraid = System.getProperty("com.pelravex.hbaconfig.oem") == null;
        boolean hdd = false, ssd = false;
        for (Device d : manager.getDeviceManager().getDevices()) {
            if (!(d instanceof BlockDevice))
                continue;
            BlockDevice bd = (BlockDevice)d;
            if (bd.getUsage() instanceof Unallocated) {
                if (bd.isSsd()) {
                    dvraid = false;
                    ssd = true;
                }
                else
                    hdd = true;
            }
            else
                dvraid = false;
        }

        // When DVRAID is ruled out and exactly one media type is unallocated, that wizard opens
        // directly. Example: two unallocated SSDs and nothing else gives "SSD".
        if (!dvraid && hdd != ssd) {
            ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, hdd ? "HDD" : "SSD");
            createGroupAction.actionPerformed(e);
            return;
        }

        StartupPage sp = null;
        for (int i = 0; i < cards.getComponentCount(); i++) {
            Component c = cards.getComponent(i);
            if (c instanceof StartupPage) {
                sp = (StartupPage)c;
                break;
            }
        }

        // Preselects HDD when unallocated HDDs exist, otherwise SSD. With no unallocated drives at
        // all, DVRAID is hidden too.
        if (sp != null) {
            if (hdd)
                sp.bg.setSelected(sp.hddOpt.getModel(), true);
            else
                sp.bg.setSelected(sp.ssdOpt.getModel(), true);
            if (!ssd && !hdd)
                dvraid = false;
            sp.setDvraidVisible(dvraid);
            // SSD is offered when unallocated SSDs exist or the controller parameters support
            // SSDs.
            sp.setSsdVisible(ssd || manager.getParameters().supportsSsd());
        }

        ((CardLayout)cards.getLayout()).show(cards, "startup");
    }
      
    /**
     * Starts a media scan on one drive that is not a RAID member and has no scan running; the
     * controller call runs on the worker.
     */
    private class DeviceScanAction extends BlockDevAction {
        public DeviceScanAction () {
            super("Scan Only", MAG_GLASS_ICON);
            putValue(SHORT_DESCRIPTION, "Start a media scan on the selected device");
        }

        protected void update () {
            setEnabled(selected != null && selection.size() == 1 &&
                       !(selected.getUsage() instanceof RaidMember) &&
                       !hasScanningOperation(selected));
        }

        public void actionPerformed(ActionEvent e) {
            final BlockDevice device = (BlockDevice)selected;
            worker.execute(new Task("Starting Operation",
                                    "Starting Media Scan for device: " +
                                    device.getAddress()) {
                public Object doInBackground() throws Exception {
                    device.getManager().startOp(device,
                                                DeviceManager.Operation.SECTOR_SCAN);
                    return null;
                }

                public void done() {
                    String type = DeviceManager.Operation.SECTOR_SCAN.toString().toLowerCase();
                    if (thrown != null) {
                        showError("Error",
                            "An error occurred starting the " + type +
                                   " operation", thrown);
                    }
                    else {
                        STATUS.info("The " + type + " operation on " +
                        device.getAddress() + " has been started.");
                    }
                }
            });
        }
    }
    
    /**
     * Starts a group media scan of the configured kind on one group that has parity and no running
     * operation.
     */
    private class RGMediaScanAction extends GroupAction
    {
        protected final RebuildTask operation;

        public RGMediaScanAction(String title, String toolTip, Icon icon, RebuildTask operation)
        {
            super(title, (icon != null)? icon : EMPTY_ICON);
            putValue(SHORT_DESCRIPTION, toolTip);
            this.operation = operation;
        }

        protected void update()
        {
            final boolean enabled = (selection.size() == 1) && !hasOperation(selected);
            setEnabled(enabled && selected.getAttributes().getType().hasParity());
        }

        public void actionPerformed(ActionEvent e)
        {
            int choice = 0;
            // Only PARITY_FIX asks for confirmation. Otherwise choice stays 0 and the scan starts;
            // closing the dialog gives -1 and nothing starts.
            if (operation == RebuildTask.PARITY_FIX) {
                final Object[] options = { "Yes", "No" };
                choice =
                    JOptionPane.showOptionDialog(JOptionPane.getRootFrame(),
                        "<html>Are you certain you would like to<br>" +
                          "start a media scan with the 'verify<br>fix' option?",
                        "Confirm Action", JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE, null, options, options[1]);
            }

            if (choice == 0) {
                final RaidGroup rg = selected;
                final RebuildTask operation = this.operation;
                // Group and operation are captured so later selection changes cannot alter the
                // queued work.
                worker.execute(new Task("Starting Scan",
                        "Starting Operation: " + operation.getOperationType()
                        .toShortString()) {
                    protected Object doInBackground() throws Exception {
                        RebuildAction.START.execute(rg,
                            operation.getOperationType());
                        return null;
                    }

                    protected void done() {
                        if (thrown != null) {
                            showError("Error",
                                "An error occurred starting the " +
                                operation.getOperationType()
                                         .toShortString().toLowerCase() +
                                " operation", thrown);
                        }
                        else
                            STATUS.info(operation.getStatusMsg(
                                RebuildAction.START, rg));
                    }
                });
            }
        }
    }
    
    /**
     * Opens scan results for any non-empty drive selection by constructing a
     * MediaScanResultsPanel; the instance is not kept here.
     */
    private class MediaScanReportAction extends BlockDevAction
    {
        public MediaScanReportAction()
        {
            super("Scan Report", GRAPH_ICON);
            putValue(SHORT_DESCRIPTION, "View media scan results for the selected device(s)");
        }

        protected void update()
        {
            setEnabled(getSelection().size() != 0);
        }

        public void actionPerformed(ActionEvent e)
        {
            new MediaScanResultsPanel(selection, manager, tabManager.selectionManager);
        }
    }
    
    /**
     * Starts RECOVERY_BASIC on the selected group, on the event thread.
     */
    private class BasicRecoveryAction extends GroupAction {
        BasicRecoveryAction() {
            super("Basic Recovery", EMPTY_ICON);
            putValue(SHORT_DESCRIPTION,
                     "Forces a potentially damaged offline RAID Group back online");
        }

        public void actionPerformed (ActionEvent e) {
            try {
                ((RaidGroup)selected).getManager()
                    .startOp((RaidGroup)selected, RaidOperation.Type.RECOVERY_BASIC);
            }
            catch (IOException ioe) {
                showError("Recovery Error",
                          "Unable to start basic recovery", ioe);
            }
        }

        protected void update() {
            // Requires one visible OFFLINE group. A conversion or advanced initialization allows
            // it only when faulted, or interrupted without a resume option. Any other operation
            // allows it unless it is ERASE or WRITE_PATTERN. Example: an offline group whose
            // interrupted conversion can resume stays disabled.
            if (visible && selection.size() == 1) {
                RaidGroup.Attributes attrs =
                    ((RaidGroup)selected).getAttributes();
                RaidGroup.Status status = attrs.getStatus();
                RaidOperation    op     = attrs.getOperation();
                boolean          enable = (status == RaidGroup.Status.OFFLINE);

                if (op != null && enable) {
                    if (op.getType() == RaidOperation.Type.CONVERT ||
                        op.getType() == RaidOperation.Type.INIT_ADVANCED) {
                        boolean resumable =
                            op.getActions().contains(RaidOperation.Action.RESUME);
                        enable = (op.getState() == RaidOperation.State.INTERRUPTED &&
                                  !resumable) || (op.getState() ==
                                                  RaidOperation.State.FAULTED);
                    }
                    else {
                        enable =
                            (op.getType() != RaidOperation.Type.ERASE) &&
                            (op.getType() != RaidOperation.Type.WRITE_PATTERN);
                    }
                }

                setEnabled(enable);
            }
            else
                setEnabled(false);

        }
    }
    
        
    /**
     * Cancels a drive's media scan on the worker. The contextMenu flag only changes the label.
     */
    private class CancelDeviceOpAction extends BlockDevAction {
        private final boolean contextMenu;
        private DeviceManager.Operation op;

        CancelDeviceOpAction(boolean contextMenu) {
            super("Cancel Operation", CANCEL_ICON);
            this.contextMenu = contextMenu;
        }

        public void actionPerformed (ActionEvent e) {
            final BlockDevice selected = (BlockDevice)this.selected;
            // Captures the drive and operation so later updates cannot change the queued cancel.
            final DeviceManager.Operation op = this.op;
            worker.execute(new Task("Cancelling Operation",
                                    "Cancelling Media Scan for device: " +
                                    selected.getAddress()) {
                public Object doInBackground() throws Exception {
                    selected.getManager().cancelOp(selected, op);
                    return null;
                }

                public void done() {
                    if (thrown != null) {
                        showError("Error",
                            "An error occurred cancelling the " + op.toString().toLowerCase() +
                            " operation", thrown);
                    }
                    else {
                        STATUS.info("The " +
                        op.toString().toLowerCase() + " operation on " +
                        selected.getAddress() + " has been cancelled.");
                    }
                }
            });
        }

        protected void update() {
            // Needs exactly one drive whose scan data shows a SECTOR_SCAN; that is the only
            // cancellable case. Without a single selection only the main-menu variant resets its
            // label to "Cancel Operation".
            boolean enabled = selection.size() == 1;

            if (enabled) {
                BlockDevice.Attributes attrs = selected.getAttributes();
                SectorScanData ssd   = attrs.getSectorScanData();
                op = getOperation(ssd != null ? ssd.getOperation() : null);
                enabled &= isCancellable(op);
                if (contextMenu) {
                    putValue(NAME, "Cancel Scan");
                }
                else{                
                    putValue(NAME, "Cancel Media Scan");
                }
                putValue(SHORT_DESCRIPTION,
                         "Abort the media scan on the selected device");
            }
            else {
                op = null;

                if (!contextMenu)
                    putValue(NAME, "Cancel Operation");
                putValue(SHORT_DESCRIPTION, null);
            }

            setEnabled(enabled);
        }

        private DeviceManager.Operation getOperation (RaidOperation op) {
            if (op == null)
                return null;

            switch (op.getType()) {
            case SECTOR_SCAN: return DeviceManager.Operation.SECTOR_SCAN;
            }

            return null;
        }

        private boolean isCancellable (DeviceManager.Operation op) {
            return op == DeviceManager.Operation.SECTOR_SCAN;
        }
    }

    
    /**
     * Cancels the selected group's current operation, or turns recovery mode off, on the event
     * thread.
     */
    private class CancelGroupOpAction extends GroupAction {
        private RebuildTask task = null;

        CancelGroupOpAction() {
            super("Cancel Operation", CANCEL_ICON);
        }

        public void actionPerformed(ActionEvent e) {
            try {
                RebuildAction.CANCEL.execute(selected, task.getOperationType());
                STATUS.info(task.getStatusMsg(RebuildAction.CANCEL, selected));
            }
            catch (IOException ioe) {
                String baseOp =
                    task == RebuildTask.RECOVERY_BASIC || task == RebuildTask.RECOVERY_EXTREME ?
                        "disabling" : "cancelling";
                showError("Error",
                    "An error occurred " + baseOp + " the " + 
                        task.getOperationType().toString().toLowerCase() +
                    " operation", ioe);
            }
        }

        /**
         * Recovery-mode groups are always cancellable, naming "Disable Recovery Mode". Otherwise
         * the operation must offer CANCEL; for example, a running media scan gives "Cancel Media
         * Scan". task is reset each time so a stale one is never used.
         */
        protected void update() {
            boolean enabled = false;
            task = null;

            if (visible && selection.size() == 1) {
                RaidGroup.Attributes attrs = selected.getAttributes();
                RaidGroup.Status status = attrs.getStatus();
                enabled = true;

                switch (status) {
                    case RECOVERY_BASIC: 
                        task = RebuildTask.RECOVERY_BASIC;
                        break;
                    case RECOVERY_EXTREME:
                        task = RebuildTask.RECOVERY_EXTREME;
                        break;
                    default:
                        task = RebuildTask.getRebuildTask(selected);
                        RaidOperation op = attrs.getOperation();
                        enabled = task != null && op != null &&
                            op.getActions().contains(RaidOperation.Action.CANCEL);
                }
            }

            if (task != null) {
                putValue(NAME, task.getName(RebuildAction.CANCEL));
                putValue(SHORT_DESCRIPTION, task.getTip(selected, RebuildAction.CANCEL));
            }
            else {
                putValue(NAME, "Cancel Operation");
                putValue(SHORT_DESCRIPTION, null);
            }

            setEnabled(enabled);
        }
    }

    /**
     * Unit of work for the worker. run() calls doInBackground on the worker thread and stores the
     * result or throwable, then posts done() to the event thread, where result and thrown are
     * read.
     */
    private static abstract class Task implements MonitorableTask, Runnable {
        private final String title;
        private final Object message;

        Throwable thrown = null;
        Object    result = null;

        public Task(String title, Object message) {
            this.title   = title;
            this.message = message;
        }

        public String getTitle() {
            return title;
        }

        public Object getMessage() {
            return message;
        }

        public final void run() {
            try {
                result = doInBackground();
            }
            catch (Throwable th) {
                thrown = th;
            }

            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    done();
                }
            });
        }

        protected Object doInBackground() throws Exception {
            return null;
        }

        protected void done() {}
    }
    
        /**
         * Single-thread scheduler that shows a non-modal progress popup while monitored tasks run.
         * ScheduledThreadPoolExecutor.execute schedules with zero delay, so Tasks passed to
         * execute take the monitored path.
         */
        private static final class ExecutorHandler extends ScheduledThreadPoolExecutor {
        private JDialog                  popup;
        private final List<MonitorableTask> tasks   = new LinkedList<MonitorableTask>();
        private       boolean            showable = false;

        private final Object[] msg;
        private final JProgressBar progress = new JProgressBar();
        private JOptionPane optionPane;

        ExecutorHandler() {
            // The lone worker is a daemon with minimum priority, named "RAID worker" plus a
            // running number.
            super(1, new ThreadFactory() {
                private int num = 0;

                public Thread newThread(Runnable r) {
                    Thread th = new Thread(r, "RAID worker " + (++num));
                    th.setDaemon(true);
                    th.setPriority(Thread.MIN_PRIORITY);
                    return th;
                }
            });
            msg =
             new Object[] { "Operation in progress.", Box.createVerticalStrut(10),
                            progress };
            // An empty options array leaves the progress dialog without buttons.
            optionPane =
             new JOptionPane(msg, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
                              null, new Object[0]);
        }

        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            boolean success = false;

            // Only zero-delay MonitorableTasks get a popup and a wrapper that closes it. Other
            // commands mark success at once, so the finally block leaves them alone.
            if (delay == 0 && command instanceof MonitorableTask) {
                createPopup((MonitorableTask)command, true);
                command = wrapTask(command);
            }
            else
                success = true;
            try {
                ScheduledFuture<?> sf = super.schedule(command, delay, unit);
                success = true;
                return sf;
            }
            finally {
                if (!success)
                    closePopup(command);
            }
        }

        public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay,
                                               TimeUnit unit) {
            boolean success = false;
            if (delay == 0 && callable instanceof MonitorableTask) {
                createPopup((MonitorableTask)callable, true);
                callable = wrapTask(callable);
            }
            else
                success = true;

            try {
                ScheduledFuture<V> sf = super.schedule(callable, delay, unit);
                success = true;
                return sf;
            }
            finally {
                if (!success)
                    closePopup(callable);
            }
        }

        /**
         * The wrapper closes the popup for the original task, the object stored in the task list,
         * even when the task throws.
         */
        private <T> Callable<T> wrapTask(final Callable<T> task) {
            return new Callable<T>() {
                public T call() throws Exception {
                    try {
                        return task.call();
                    }
                    finally {
                        closePopup(task);
                    }
                }
            };
        }

        private Runnable wrapTask(final Runnable task) {
            return new Runnable() {
                public void run() {
                    try {
                        task.run();
                    }
                    finally {
                        closePopup(task);
                    }
                }
            };
        }

        /**
         * With enqueue, posts to the event thread, which appends the task and tries again without
         * enqueue. Without it, a popup is built only if none exists, so queued tasks wait their
         * turn.
         */
        private void createPopup(final MonitorableTask task, boolean enqueue) {
            if (enqueue) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        tasks.add(task);
                        createPopup(task, false);
                    }
                });
            }
            else if (popup == null) {
                    // The first message element is replaced, and a copy of the array is passed so
                    // setMessage sees a different object and the pane updates.
                    msg[0] = task.getMessage();
                optionPane.setMessage(msg.clone());
                popup =
                        optionPane.createDialog(JOptionPane.getRootFrame(), task.getTitle());
                popup.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                popup.setModal(false);
                displayPopup(showable);
            }
        }

        /**
         * Runs on the event thread. Removing the head task disposes its popup and opens one for
         * the next task; removing a later task only shortens the queue.
         */
        private void closePopup (final Object task) {
            EventQueue.invokeLater(new Runnable(){
                public void run() {
                    int index = tasks.indexOf(task);
                    if (index >= 0) {
                        tasks.remove(index);
                        if (index == 0) {
                            displayPopup(false);
                            popup.dispose();
                            popup = null;
                            if (tasks.size() > 0)
                                createPopup(tasks.get(0), false);
                        }
                    }
                }
            });
        }

        /**
         * Mirrors the panel's visibility; an open popup is shown or hidden to match.
         */
        void setShowable(boolean showable) {
            assert EventQueue.isDispatchThread();

            this.showable = showable;
            if (popup != null)
                displayPopup(showable);
        }

        /**
         * The progress bar animates only while the popup is visible.
         */
        private void displayPopup(boolean display) {
            assert EventQueue.isDispatchThread();

            progress.setIndeterminate(display);
            popup.setVisible(display);
        }
    }
    
    /**
     * Drag source for the drive table. It exports the selected rows' usages as JVM-local object
     * arrays and accepts no drops.
     */
    private final class BlockDeviceTableTransferHandler
        extends TransferHandler {
        
        private final DataFlavor FLAVOR;
        private final DataFlavor UNALLOCATED;
        {
            try {
                // Two flavors: any usage array, and an Unallocated array offered only when every
                // dragged usage is unallocated.
                FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref; class=\"" +
                                         BlockDevice.Usage[].class.getName() + "\"");
                UNALLOCATED = new DataFlavor("application/x-java-jvm-local-objectref; class=\"" +
                                              Unallocated[].class.getName() + "\"");
            }
            catch(ClassNotFoundException cnfe) {
                throw (Error)new NoClassDefFoundError(cnfe.toString()).initCause(cnfe);
            }
        }

        BlockDeviceTableTransferHandler () {}

        public int getSourceActions (JComponent c) {
            return COPY;
        }

        /**
         * The SelectionManager is flagged as dragging from drag start until exportDone.
         */
        public void exportAsDrag (JComponent comp, InputEvent e,
                                  int action) {
            super.exportAsDrag(comp, e, action);
            tabManager.selectionManager.setDragging(true);
        }

        protected void exportDone (JComponent source, Transferable data,
                                   int action) {
            tabManager.selectionManager.setDragging(false);
            super.exportDone(source, data, action);            
        }

        protected Transferable createTransferable (JComponent comp) {
            if (comp instanceof JTable) {
                final JTable              table = (JTable) comp;
                final BlockDevice.Usage[] uses  = getSelectedUsages(table);
                // Example: two unallocated drives offer both flavors; one member plus one
                // unallocated offers only the usage flavor. An empty selection offers both, with
                // empty arrays.
                boolean unallocated = true;

                for(Object use : uses) {
                    if(!(use instanceof Unallocated)) {
                        unallocated = false;
                        break;
                    }
                }

                final DataFlavor[] flavors =
                    unallocated ? new DataFlavor[] {UNALLOCATED, FLAVOR} :
                                               new DataFlavor[] {FLAVOR};

                return new Transferable() {
                    public Object getTransferData(DataFlavor flavor)
                        throws UnsupportedFlavorException {
                        if (isDataFlavorSupported(flavor)) {
                            // Builds an array of the flavor's element type, Unallocated or Usage,
                            // and copies the usages into it.
                            Class<?> type = flavor.getRepresentationClass().getComponentType();
                            Object data = Array.newInstance(type, uses.length);
                            for(int i = 0; i < uses.length; i++)
                                Array.set(data, i, (Object)uses[i]);
                            return data;
                        }
                        else throw new UnsupportedFlavorException(flavor);
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        // Every dragged usage must be an instance of the flavor's element type.
                        Class<?> desired = flavor.getRepresentationClass().getComponentType();
                        for(BlockDevice.Usage use : uses) {
                            if(desired == null || !desired.isInstance(use))
                                return false;
                        }
                        return true;
                    }

                    public DataFlavor[] getTransferDataFlavors() {
                        return flavors;
                    }
                };
            }
            return null;
        }

        public boolean canImport (JComponent comp, DataFlavor[] transferFlavors) {
            return false;
        }

        /**
         * Reads the USAGE cell of each selected row after converting the view index.
         */
        private BlockDevice.Usage[] getSelectedUsages(JTable table) {
            int[] selected = table.getSelectedRows();
            BlockDevice.Usage[] uses = new BlockDevice.Usage[selected.length];
            TableModel model = table.getModel();

            for (int i = 0; i < uses.length; i++) {
                Object o = model.getValueAt(table.convertRowIndexToModel(selected[i]),
                                            BlockDeviceTableModel.Column.USAGE.ordinal());
                uses[i] = (BlockDevice.Usage)o;
            }

            return uses;
        }
    }
    
    /**
     * Startup chooser embedded as a card: DVRAID, HDD group or SSD group, with OK and Cancel. OK
     * starts the chosen setup or wizard; Cancel returns to the tabs.
     */
    private final class StartupPage extends JOptionPane {
        private final AbstractButton dvraidOpt = new JRadioButton("DVRAID");
        private final AbstractButton hddOpt = new JRadioButton("HDD Group");
        private final AbstractButton ssdOpt = new JRadioButton("SSD Group");
        private final ButtonGroup bg = new ButtonGroup();

        StartupPage() {
            super("", JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            bg.add(dvraidOpt);
            bg.add(hddOpt);
            bg.add(ssdOpt);
            bg.setSelected(dvraidOpt.getModel(), true);
            final Object[] msg =
                new Object[] { "How would you like your drives configured?",
                               Box.createVerticalStrut(10), dvraidOpt, hddOpt, ssdOpt };
            super.setMessage(msg);
            final JOptionPane startup = this;
            startup.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent pce) {
                    Object newVal = pce.getNewValue();
                    if (newVal == JOptionPane.UNINITIALIZED_VALUE)
                        return;
                    if (newVal instanceof Number) {
                        // The value is reset so pressing the same button again fires a new change.
                        // The reset fires UNINITIALIZED_VALUE, which the check above ignores.
                        startup.setValue(JOptionPane.UNINITIALIZED_VALUE);
                        if (!startup.isShowing())
                            return;
                        // YES_OPTION has the same value as OK_OPTION, so this is the OK button.
                        if(((Number)newVal).intValue() == JOptionPane.YES_OPTION) {
                            ActionEvent e;
                            if (bg.isSelected(dvraidOpt.getModel())) {
                                e = new ActionEvent(dvraidOpt, ActionEvent.ACTION_PERFORMED, "DVRAID");
                                createDvRaidAction.actionPerformed(e);
                            }
                            else if (bg.isSelected(hddOpt.getModel())) {
                                e = new ActionEvent(hddOpt, ActionEvent.ACTION_PERFORMED, "HDD");
                                createGroupAction.actionPerformed(e);
                            }
                            else if (bg.isSelected(ssdOpt.getModel())) {
                                e = new ActionEvent(ssdOpt, ActionEvent.ACTION_PERFORMED, "SSD");
                                createGroupAction.actionPerformed(e);
                            }
                        }
                        else {
                            ((CardLayout)cards.getLayout()).show(cards, "tabs");
                        }
                    }
                }
            });
            // When the page becomes showing, any default button on the root pane is cleared so
            // Enter does not press a button on this page.
            startup.addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {
                    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0  &&
                        e.getChanged() == startup && startup.isShowing()) {
                        JRootPane pane =
                            SwingUtilities.getRootPane(startup);
                        if (pane != null)
                            pane.setDefaultButton(null);
                    }
                }
            });
        }

        /**
         * Hides and disables the option together so a hidden radio button cannot stay active.
         */
        void setDvraidVisible (boolean visible) {
            dvraidOpt.setEnabled(visible);
            dvraidOpt.setVisible(visible);
        }

        void setSsdVisible (boolean visible) {
            ssdOpt.setEnabled(visible);
            ssdOpt.setVisible(visible);
        }
    };
    
    /**
     * Tab pane that draws a close box on tabs added without an icon and picks the previously used
     * tab when the selected one is closed.
     */
    private static class JTabbedPaneWithCloseIcons extends JTabbedPane {
        /**
         * Here the name refers to the nested history interface, not the package's
         * SelectionManager.
         */
        private final SelectionManager selectionManager;
        CloseTabIcon                   armedCloser = null;
        boolean                        overCloser  = false;

        public JTabbedPaneWithCloseIcons (SelectionManager selectionManager) {
            this.selectionManager = selectionManager;
            // Mouse and motion events must be enabled to reach the overridden process methods.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        public void addTab (String title, Component component) {
            addTab(title, null, component);
        }

        public void addTab(String title, Icon extraIcon, Component component) {
            Icon icon =
                extraIcon == null ? new CloseTabIcon(extraIcon) : extraIcon;
            super.addTab(title, icon, component);
        }

        protected void processMouseEvent (MouseEvent e) {
            int tabNumber = -1;
            // A press inside a tab's close box arms it and paints it pressed. A release still
            // inside that box closes the tab under the pointer.
            if (armedCloser == null && e.getID() == MouseEvent.MOUSE_PRESSED &&
                (tabNumber = indexAtLocation(e.getX(), e.getY())) >= 0) {
                Icon icon = getIconAt(tabNumber);
                if (icon instanceof CloseTabIcon &&
                    ((CloseTabIcon)icon).getBounds().contains(e.getX(), e.getY())) {
                    armedCloser = (CloseTabIcon)icon;
                    overCloser  = true;
                    repaint(armedCloser.getBounds());
                }

            }
            else if (armedCloser != null && e.getID() == MouseEvent.MOUSE_RELEASED) {
                if (armedCloser.getBounds().contains(e.getX(), e.getY())) {
                    tabNumber = indexAtLocation(e.getX(), e.getY());
                    if (tabNumber >= 0)
                        removeTabAt(tabNumber);
                }
            }

            boolean overCloser = this.overCloser;
            if (e.getID() == MouseEvent.MOUSE_CLICKED &&
                (tabNumber = indexAtLocation(e.getX(), e.getY())) >= 0) {
                Icon icon = getIconAt(tabNumber);
                if (icon instanceof CloseTabIcon &&
                    ((CloseTabIcon)icon).getBounds().contains(e.getX(), e.getY())) {
                    overCloser = true;
                }
            }

            // Events over the close box are not passed on, so pressing it does not also select the
            // tab. The armed state clears on every release.
            if (!overCloser)
                super.processMouseEvent(e);

            if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                this.overCloser = false;
                armedCloser     = null;
            }
        }

        protected void processMouseMotionEvent (MouseEvent e) {
            // While armed, dragging in or out of the box toggles the pressed look, repainting only
            // on a change.
            if (armedCloser != null) {
                boolean wasOver = overCloser;
                overCloser = armedCloser.getBounds().contains(e.getX(), e.getY());
                if (overCloser ^ wasOver)
                    repaint(armedCloser.getBounds());
            }

            super.processMouseMotionEvent(e);
        }

        public void removeTabAt (int index) {
            // Before removing the selected tab, selects the previous tab from history, or tab 0 if
            // there is none.
            if (getSelectedIndex() == index) {
                Component c = selectionManager.getPrevious();
                if (c == null)
                    setSelectedIndex(0);
                else
                    setSelectedComponent(c);
            }

            super.removeTabAt(index);
        }

        /**
         * After switching, tells the new tab's table whether keyboard focus had been inside the
         * old tab. Nothing is passed when either is unknown.
         */
        public void setSelectedIndex (int idx) {
            Component old = super.getSelectedComponent();
            Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .getPermanentFocusOwner();
            super.setSelectedIndex(idx);

            if (focused == null || old == null)
                return;

            JTable child = null;
            Component c = getSelectedComponent();
            if (c instanceof JTable)
                child = (JTable)c;
            else if (c instanceof Container)
                child = getTable((Container)c);

            if (child != null) {
                child.setSkipNextFocusHack(SwingUtilities
                                                .isDescendingFrom(focused, old));
            }
        }

        /**
         * Depth-first search returning the first JTable found under the container.
         */
        private JTable getTable (Container parent) {
            Component[] children = parent.getComponents();
            for (Component child : children) {
                if (child instanceof JTable)
                    return (JTable)child;
                else if (child instanceof Container) {
                    child = getTable((Container)child);
                    if (child != null)
                        return (JTable)child;
                }
            }

            return null;
        }

        /**
         * Close box painted as part of a tab icon. Its bounds come from the last paint position,
         * so hit tests use where it was last drawn.
         */
        private class CloseTabIcon implements Icon {
            private int x_pos;
            private int y_pos;
            private int width;
            private int height;
            private Icon fileIcon;

            public CloseTabIcon(Icon fileIcon) {
                this.fileIcon = fileIcon;
                width         = 16;
                height        = 16;
            }

            public void paintIcon(Component c, Graphics g, int x,
                                  int y) {
                this.x_pos = x;
                this.y_pos = y;
                boolean down =
                    (overCloser && armedCloser == this);
                Color col = g.getColor();
                y += 2;
                if (fileIcon != null)
                    fileIcon.paintIcon(c, g, x + width, y);

                // Highlight and shadow edges swap when pressed, and the X shifts 1 px, so the box
                // looks pushed in.
                g.setColor(!down ? Color.WHITE : Color.BLACK);
                g.drawLine(x + 1, y, x + 12, y);
                g.drawLine(x, y + 1, x, y + 12);
                g.setColor(down ? Color.WHITE : Color.BLACK);
                g.drawLine(x + 13, y + 1, x + 13, y + 12);
                g.drawLine(x + 1, y + 13, x + 12, y + 13);
                g.setColor(Color.BLACK);
                if (down) {
                    x++;
                    y++;
                }
                g.drawLine(x + 3, y + 3, x + 10, y + 10);
                g.drawLine(x + 3, y + 4, x + 9, y + 10);
                g.drawLine(x + 4, y + 3, x + 10, y + 9);
                g.drawLine(x + 10, y + 3, x + 3, y + 10);
                g.drawLine(x + 10, y + 4, x + 4, y + 10);
                g.drawLine(x + 9, y + 3, x + 3, y + 9);
                g.setColor(col);
            }

            /**
             * An extra icon, when present, is drawn to the right of the 16 px box and widens the
             * icon.
             */
            public int getIconWidth() {
                return width + (fileIcon != null ? fileIcon.getIconWidth() : 0);
            }

            public int getIconHeight() {
                return height;
            }

            public Rectangle getBounds() {
                return new Rectangle(x_pos, y_pos, width, height);
            }
        }

        /**
         * Supplies the tab to select when the current one is closed; TabHistoryManager implements
         * it.
         */
        interface SelectionManager {
            public Component getPrevious ();
        }
    }
    
}
