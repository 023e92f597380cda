package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.scheduling.SchedulingPane;
import com.pelravex.hbaconfig.scheduling.wizard.WizardFactory;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.CompletionCallback;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.jdesktop.swingworker.SwingWorker;

/**
 * The adapter's "Tasks" tab: the tasks scheduled on a RAID adapter's firmware, and the wizard
 * that schedules a media scan. It shows a message until the RAID driver is loaded.
 */
public class TasksTabPanel extends TabPanel {

    private static final String NO_DRIVER_MESSAGE =
        "The controller driver must be loaded to access the scheduled tasks.";
    private static final String NO_SCHEDULER_MESSAGE =
        "The scheduling feature requires firmware version 3.20 or higher.";

    /** The finish task of the media scan wizard runs here, one at a time. */
    private static final ExecutorService WIZARD_WORKER = Executors.newSingleThreadExecutor();

    private final JPanel cards = new JPanel(new CardLayout());
    private SchedulingPane schedulingPane;
    private JMenu[] menus;
    /** Counts driver loads and unloads; a fetch whose count is stale is ignored. */
    private int driverGeneration;

    public TasksTabPanel(final AdapterNode node) {
        super("Tasks", "Scheduled tasks");
        jScrollPane.setViewportView(new MessagePanel(NO_DRIVER_MESSAGE));

        DeviceDriverListener l = EventQueueTrampoline.newInstance(new DeviceDriverListener() {
            public void driverLoaded(DeviceDriverEvent e) {
                DeviceDriver driver = e.getDriver();
                if (!(driver instanceof ExpressSasRaid)) {
                    jScrollPane.setViewportView(new MessagePanel(
                        "The controller driver loaded does not support RAID"));
                    return;
                }
                final ExpressSasRaid drv = (ExpressSasRaid) driver;
                final int generation = ++driverGeneration;
                // getRaidManager() can throw IOException, so it runs off the event thread.
                new SwingWorker<RaidManager, Void>() {
                    protected RaidManager doInBackground() throws IOException {
                        return drv.getRaidManager();
                    }

                    protected void done() {
                        if (generation != driverGeneration) {
                            return;
                        }
                        try {
                            install(get());
                        } catch (InterruptedException ie) {
                            jScrollPane.setViewportView(new MessagePanel("Internal Error"));
                        } catch (ExecutionException ee) {
                            jScrollPane.setViewportView(new MessagePanel(ee.getCause().toString()));
                        }
                    }
                }.execute();
            }

            public void driverUnloaded(DeviceDriverEvent e) {
                driverGeneration++;
                jScrollPane.setViewportView(new MessagePanel(NO_DRIVER_MESSAGE));
                cards.removeAll();
                schedulingPane = null;
                menus = null;
                invalidate();
            }
        }, DeviceDriverListener.class);
        node.getDevice().addDriverListener(l);
    }

    /** Shows the manager's schedule, or why there is none. */
    private void install(final RaidManager manager) {
        final TaskScheduler scheduler = manager.getScheduler();
        if (scheduler == null) {
            jScrollPane.setViewportView(new MessagePanel(NO_SCHEDULER_MESSAGE));
            return;
        }
        schedulingPane = new SchedulingPane(scheduler, manager);
        JMenu[] paneMenus = (JMenu[]) schedulingPane.getClientProperty(JMenu[].class);
        Action scheduleAction = new AbstractAction("Schedule Media Scan...", ImageCache.getClockIcon()) {
            {
                putValue(SHORT_DESCRIPTION, "Schedule a media scan of a RAID group");
            }

            public void actionPerformed(ActionEvent e) {
                startWizard(manager, scheduler);
            }
        };
        if (paneMenus != null && paneMenus.length > 0) {
            paneMenus[0].insert(new JMenuItem(scheduleAction), 0);
        }
        menus = paneMenus;
        cards.removeAll();
        cards.add(schedulingPane, "tasks");
        jScrollPane.setViewportView(cards);
        // Brings the menus into the menu bar if the tab is already selected.
        invalidate();
        if (schedulingPane.isShowing()) {
            schedulingPane.tabSelected();
        }
    }

    /** Shows the media scan wizard in place of the task list until it finishes or is left. */
    private void startWizard(RaidManager manager, TaskScheduler scheduler) {
        Wizard<?> w = WizardFactory.createMediaScanWizard(manager, new CompletionCallback() {
            public void complete(Wizard<?> wizard, boolean finished) {
                ((CardLayout) cards.getLayout()).show(cards, "tasks");
                cards.remove(wizard);
            }
        }, WIZARD_WORKER, scheduler);
        cards.add(w, "wizard");
        ((CardLayout) cards.getLayout()).show(cards, "wizard");
    }

    /** Reads the schedule again each time the tab is selected. */
    @Override
    void tabSelected() {
        if (schedulingPane != null) {
            schedulingPane.tabSelected();
        }
    }

    /** The "Task Management" menu once the schedule shows, else null. */
    @Override
    public JMenu[] getMenus() {
        return menus;
    }
}
