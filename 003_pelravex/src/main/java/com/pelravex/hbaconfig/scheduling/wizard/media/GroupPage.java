/*
 * Wizard page that lists RAID groups so the user can pick one for a scheduled scan. A filter shows
 * only groups of type RAID4, RAID5, RAID6 or DVRAID. Each time the page is entered by forward or
 * backward navigation, the list is refreshed on the executor: the model is cleared and refilled on
 * the Swing event thread, and the manager is probed first if it knows no groups. Selecting exactly
 * one row enables Forward. Leaving forward maps the selected view row back to the unfiltered model
 * and stores that group in the shared MediaScanContext before MediaScanPage follows.
 */
package com.pelravex.hbaconfig.scheduling.wizard.media;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.ColumnModelFactory;
import com.pelravex.hbaconfig.raid.FilteredTableModel;
import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.hbaconfig.raid.RaidGroupTableModel;
import com.pelravex.hbaconfig.scheduling.wizard.SchedulingContext;
import com.pelravex.lib.swing.concurrent.IndeterminateProgressPopupTaskWrapper;
import com.pelravex.lib.swing.concurrent.PopupTaskWrapper;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GroupPage extends DynamicWizardPage<SchedulingContext> {

    private static final String TITLE = "Schedule A Task";
    private static final String MESSAGE = "Please select a RAID group:";
    private static final ImageIcon ICON = ImageCache.getWandClockImage();
    /**
     * Refresh failures go only to this named logger.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    private final RaidManager manager;
    private final JTable groupTable;
    private final ExecutorService service;
    /**
     * Unfiltered model holding every group the manager reports; the table shows it through a
     * filter, so view rows and model rows can differ.
     */
    private final RaidGroupTableModel tableModel;

    public GroupPage(Wizard<SchedulingContext> wizard, RaidManager manager, ExecutorService service) {
        super(wizard, new BasicWizardPanel(TITLE, ICON, MESSAGE));
        this.manager = manager;
        this.service = service;

        tableModel = new RaidGroupTableModel();

        final JScrollPane scroller = new JScrollPane();

        groupTable = new JTable(new FilteredTableModel(tableModel) {
            @Override
            protected boolean include(int row) {
                // The cast relies on getModel returning the RaidGroupTableModel wrapped above.
                RaidGroupTableModel model = (RaidGroupTableModel) getModel();
                RaidGroup group = model.get(row);

                switch (group.getAttributes().getType()) {
                    case RAID4:
                    case RAID5:
                    case RAID6:
                    case DVRAID:
                        return true;
                    default:
                        return false;
                }
            }
        }, ColumnModelFactory.getInstance(manager).newRaidGroupModel());
        // Single selection backs the one-row rule in clicked and in the selection listener.
        groupTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        groupTable.getSelectionModel().addListSelectionListener(new ButtonSelectionListener());
        scroller.setViewportView(groupTable);

        // The cast holds because the constructor passed a BasicWizardPanel to super.
        final BasicWizardPanel thePanel = (BasicWizardPanel) getPanel();

        thePanel.getCenterPanel().setLayout(new GridBagLayout());
        // Weights of 1.0 with BOTH fill let the scrolling table take up the whole center panel as
        // it resizes.
        thePanel.addToCenter(scroller,
                new GridBagConstraints(0, 0, 0, 0, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    protected MediaScanContext leave(Wizard.ButtonType cause) {
        final MediaScanContext theContext = (MediaScanContext) super.leave(cause);

        switch (cause) {
            case FORWARD:
                // getSelectedRow is an index into the filtered view; converting it gives the
                // matching index into tableModel, e.g. view row 0 may be model row 2 if two hidden
                // groups come first.
                final RaidGroup rg = tableModel.get(((FilteredTableModel) groupTable.getModel())
                        .convertRowIndexToModel(groupTable.getSelectedRow()));

                theContext.setRaidGroup(rg);
                break;
            default:
                break;
        }

        return theContext;
    }

    @Override
    protected Map<Wizard.ButtonType, Boolean> enter(SchedulingContext context, Wizard.ButtonType cause) {
        super.enter(context, cause);

        // Forward is left out of this map, so the selection listener enables it once a row is
        // chosen; any other cause returns an empty map and skips the refresh.
        final Map<Wizard.ButtonType, Boolean> buttons = new EnumMap<Wizard.ButtonType, Boolean>(Wizard.ButtonType.class);

        switch (cause) {
            case FORWARD:
            case BACKWARD:
                buttons.put(Wizard.ButtonType.EXIT, true);
                // The refresh runs on the executor behind a modal progress popup, which keeps
                // probing off the event thread.
                service.submit(new IndeterminateProgressPopupTaskWrapper(
                        new UpdateTableTask(), getPanel(), "Refreshing Groups",
                        "Refreshing the list of RAID groups", PopupTaskWrapper.Option.MODAL));
                break;
        }

        return buttons;
    }

    @Override
    protected DynamicWizardPage<SchedulingContext> getNextPage() {
        // A new MediaScanPage is built each time the user moves forward.
        return new MediaScanPage(getOwner());
    }

    @Override
    public String getDescription() {
        return MESSAGE;
    }

    @Override
    protected boolean clicked(Wizard.ButtonType button, JComponent parent) {
        switch (button) {
            case FORWARD:
                final int rows = groupTable.getSelectedRowCount();

                // Forward proceeds only when exactly one row is selected; Exit always proceeds and
                // every other button is refused.
                return (rows > 0) && (rows < 2);
            case EXIT:
                return true;
            default:
                return false;
        }
    }

    private final class ButtonSelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Ignores events from other models and the interim updates of a drag, acting once the
            // selection settles.
            if ((e.getSource() == groupTable.getSelectionModel()) && !e.getValueIsAdjusting()) {
                final int rows = groupTable.getSelectedRowCount();

                // Exactly one row enables Forward; zero rows, as right after the refresh clears
                // the table, disables it.
                switch (rows) {
                    case 1:
                        setEnabled(Wizard.ButtonType.FORWARD, true);
                        break;
                    default:
                        setEnabled(Wizard.ButtonType.FORWARD, false);
                        break;
                }
            }
        }

    }

    private final class UpdateTableTask implements Runnable {

        @Override
        public void run() {
            // Model changes are posted to the event thread because this runs on the executor; the
            // clear is queued before any add, so old rows never mix with the new ones.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    tableModel.clear();
                }
            });

            try {
                // The manager is probed only when it knows no groups, so an existing list is
                // reused without a rescan.
                if (manager.getRaidGroups().isEmpty()) {
                    manager.probe();
                }
            } catch (IOException e) {
                // On failure the queued clear still leaves the table empty, and the error goes
                // only to the log.
                STATUS.severe("An error occurred refreshing the system: " + e.getMessage());

                return;
            }

            // Each group is posted separately, and rg is final so the anonymous Runnable can
            // capture it.
            for (final RaidGroup rg : manager.getRaidGroups()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        tableModel.add(rg);
                    }
                });
            }
        }

    }

}
