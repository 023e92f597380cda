/*
 * Shows a scheduler's tasks in a table, keeps the table in step with scheduler events, and swaps
 * the bottom half of the given split pane between a task detail view and an editor. The
 * constructor builds three actions that back both a menu, stored as a client property on the split
 * pane, and the table's popup menu. A selection listener enables those actions and picks the
 * bottom view from how many rows are selected. Scheduler events reach a listener, wrapped by
 * EventQueueTrampoline.newInstance, that adds, repaints or removes rows. Refresh and delete jobs
 * run as Callables on one static single-thread executor inside a modal progress popup, while
 * reschedule opens a TaskEditorPanel whose callback re-enables the table and reselects a task.
 */
package com.pelravex.hbaconfig.scheduling.panels;

import com.pelravex.hba.vda.MediaScanTask;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.hbaconfig.scheduling.panels.interfaces.EditorCallback;
import com.pelravex.hbaconfig.scheduling.panels.interfaces.TaskDetailPanel;
import com.pelravex.hbaconfig.scheduling.panels.interfaces.TaskPanel;
import com.pelravex.hbaconfig.scheduling.table.ColumnModelFactory;
import com.pelravex.hbaconfig.scheduling.table.ScheduledTaskTableModel;
import com.pelravex.lib.swing.concurrent.IndeterminateProgressPopupTaskWrapper;
import com.pelravex.lib.swing.concurrent.PopupTaskWrapper;
import com.pelravex.system.OperatingSystem;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.Task;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.vda.event.ScheduledTaskChangedEvent;
import com.pelravex.vda.event.ScheduledTaskEvent;
import com.pelravex.vda.event.ScheduledTaskListener;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 
 * Concrete implementation of the {@link TaskPanel} interface designed to
 * represent scheduled tasks retrieved from the target
 * {@link com.pelravex.vda.RaidManager} instance.
 * 
 */
public class ScheduledTaskPanel extends JPanel implements TaskPanel {

  private static final Logger STATUS = Logger
      .getLogger("com.pelravex.hbaconfig.status");

  /**
   * Command (Meta) on macOS and Ctrl elsewhere; every action accelerator below is built on this
   * modifier.
   */
  private static final int ACCELERATOR_MODIFIERS = OperatingSystem
      .getLocalInstance().isMacOSX() ? InputEvent.META_MASK
      : InputEvent.CTRL_MASK;

  private static final String BORDER_TITLE = "Tasks";

  private final TaskScheduler scheduler;
  private final JTable taskTable;
  private final ScheduledTaskTableModel tableModel;
  private final ColumnModelFactory columnFactory;
  private final JSplitPane parent;

  /**
   * Static, so every panel instance shares this one worker thread, and refresh and delete jobs run
   * one at a time in submit order. getExecutorService hands it to TaskEditorPanel, whose commit
   * also runs here.
   */
  private static final ExecutorService THREAD = Executors
      .newSingleThreadExecutor();

  private final RaidManager manager;

  private final RescheduleAction editAction;
  private final DeleteAction deleteAction;
  private final RefreshAction refreshAction;

  /**
   * Parameterized constructor.
   * 
   * @param scheduler
   *          an initialized {@link TaskScheduler} implementation
   * @param parent
   *          the {@link JSplitPane} to which the viewport will be a child
   * @param manager
   *          the {@link RaidManager} instance of the device targeted to display
   *          scheduled task details
   */
  public ScheduledTaskPanel(TaskScheduler scheduler, JSplitPane parent,
      RaidManager manager) {
    super();
    setLayout(new GridBagLayout());
    setBorder(BorderFactory.createTitledBorder(BORDER_TITLE));
    this.scheduler = scheduler;
    columnFactory = ColumnModelFactory.getInstance();
    this.parent = parent;
    this.manager = manager;
    tableModel = new ScheduledTaskTableModel();
    // JTable here is the class from com.pelravex.hbaconfig.raid, not Swing's JTable.
    taskTable = new JTable(tableModel, columnFactory.newScheduledTaskModel(),
        true);

    // Set up the actions.
    editAction = new RescheduleAction();
    deleteAction = new DeleteAction();
    refreshAction = new RefreshAction();
    // The actions are built before this listener because it holds them and toggles their enabled
    // state on each selection change.
    final ListSelectionListener selectionListener = new TableActionSelectionManager(
        editAction, deleteAction, refreshAction);
    taskTable.getSelectionModel().addListSelectionListener(selectionListener);

    scheduler.addScheduledTaskListener(EventQueueTrampoline.newInstance(
        new SchedulerListener(), ScheduledTaskListener.class));

    final JScrollPane tableScroller = new JScrollPane(taskTable,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    // Gridwidth 0 is GridBagConstraints.REMAINDER and gridheight -1 is RELATIVE. The 1.0 weights
    // with BOTH fill let the scroller take all extra space inside 10-pixel insets.
    add(tableScroller, new GridBagConstraints(0, 0, 0, -1, 1.0, 1.0,
        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
        new Insets(10, 10, 10, 10), 0, 0));

    final JMenu menu = new JMenu("Task Management");
    menu.add(new JMenuItem(editAction));
    menu.add(new JMenuItem(deleteAction));
    menu.addSeparator();
    menu.add(new JMenuItem(refreshAction));
    // The same action instances back this menu and the popup below, so enabling an action updates
    // both. The menu is published under the JMenu[].class key so whoever holds the split pane can
    // fetch it.
    this.parent.putClientProperty(JMenu[].class, new JMenu[] { menu });

    final JPopupMenu tableMenu = new JPopupMenu();
    tableMenu.add(new JMenuItem(editAction));
    tableMenu.add(new JMenuItem(deleteAction));
    tableMenu.addSeparator();
    tableMenu.add(new JMenuItem(refreshAction));
    taskTable.setComponentPopupMenu(tableMenu);
  }

  /**
   * View row indices are passed straight to the model with no view-to-model conversion. With
   * nothing selected, the method returns an empty list.
   */
  public List<ScheduledTask> getSelectedTasks() {
    final int[] selectedRows = taskTable.getSelectedRows();
    List<ScheduledTask> theTasks = new ArrayList<ScheduledTask>(
        selectedRows.length);
    for (Integer rowIndex : selectedRows) {
      theTasks.add(tableModel.get(rowIndex.intValue()));
    }
    return theTasks;
  }

  @Override
  public void refresh() {
    // A fresh RefreshAction is the Callable here; its call() runs scheduler.refreshSchedule on the
    // worker thread while the modal popup is shown.
    THREAD.submit(new IndeterminateProgressPopupTaskWrapper(
        new RefreshAction(), JOptionPane.getRootFrame(), "Refreshing",
        "Updating the scheduled task inventory", PopupTaskWrapper.Option.MODAL));
  }

  @Override
  public void addTask(ScheduledTask newTask) {
    if (newTask == null) {
      throw new IllegalArgumentException("The input task cannot be null.");
    }
    tableModel.add(newTask);
  }

  @Override
  public void addTask(ScheduledTask newTask, int index) {
    if (newTask == null) {
      throw new IllegalArgumentException("The input task cannot be null.");
    }
    if (index < 0) {
      throw new IndexOutOfBoundsException("The index cannot be < 0.");
    }
    // The bound comes from the table's row count. With 3 rows, index 5 or index 3 appends at the
    // end; index 1 inserts a one-element list at row 1 through addAll.
    final int bounds = taskTable.getRowCount();
    if (index >= bounds) {
      addTask(newTask);
    }
    else {
      List<ScheduledTask> tasks = new ArrayList<ScheduledTask>(1);
      tasks.add(newTask);
      tableModel.addAll(index, tasks);
    }
  }

  @Override
  public void addTasks(Collection<ScheduledTask> newTasks) {
    if (newTasks == null) {
      throw new IllegalArgumentException(
          "The input collection of tasks cannot be null.");
    }
    // An empty collection is rejected, not ignored. Otherwise each task is appended in iteration
    // order.
    if (newTasks.isEmpty()) {
      throw new IllegalArgumentException(
          "The input collection of tasks cannot be empty.");
    }
    for (ScheduledTask t : newTasks) {
      tableModel.add(t);
    }
  }

  @Override
  public int removeTask(ScheduledTask task) throws IndexOutOfBoundsException {
    if (task == null) {
      throw new IllegalArgumentException(
          "The input task to remove cannot be null.");
    }
    // The index is read before removal, so the caller learns the row the task held.
    final int retVal = tableModel.indexOf(task);
    tableModel.remove(task);
    return retVal;
  }

  @Override
  public int[] removeTasks(List<ScheduledTask> tasks) {
    if (tasks == null) {
      throw new IllegalArgumentException("The list of tasks cannot be null.");
    }
    if (tasks.isEmpty()) {
      throw new IllegalArgumentException(
          "At least 1 task is required to remove.");
    }
    // Each index is looked up just before that task is removed, so it reflects rows already
    // removed earlier in this loop, not the rows as they were on entry.
    final int[] retVal = new int[tasks.size()];
    Iterator<ScheduledTask> iterator = tasks.iterator();
    for (int i = 0; i < retVal.length; i++) {
      if (iterator.hasNext()) {
        retVal[i] = removeTask(iterator.next());
      }
      else {
        break;
      }
    }
    return retVal;
  }

  @Override
  public ExecutorService getExecutorService() {
    return THREAD;
  }

  /**
   * Does nothing on an empty table; otherwise it selects only the first row.
   */
  public void resetToDefaultSelection() {
    int numRows = tableModel.getRowCount();
    if (numRows > 0) {
      taskTable.getSelectionModel().setSelectionInterval(0, 0);
    }
  }

  /**
   * Clearing and re-applying the current selection fires selection events again, so the listener
   * re-evaluates the actions and the bottom view.
   */
  public void resetToPriorSelection() {
    final int numRows = tableModel.getRowCount();
    if (numRows == 1) {
      final int selectedRow = taskTable.getSelectedRow();
      taskTable.clearSelection();
      taskTable.getSelectionModel().setSelectionInterval(selectedRow,
          selectedRow);
    }
    else if (numRows > 1) {
      final int[] selectedRows = taskTable.getSelectedRows();
      taskTable.clearSelection();
      for (Integer row : selectedRows) {
        taskTable.getSelectionModel().addSelectionInterval(row, row);
      }
    }
  }

  /**
   * Sets the selected row to the index of the input {@link ScheduledTask}
   * instance.
   * 
   * @param task
   *          the task to select within the view
   */
  public void setSelected(ScheduledTask task) {
    if (task == null) {
      throw new IllegalArgumentException("The input task cannot be null.");
    }
    if (!tableModel.contains(task)) {
      throw new IllegalArgumentException(
          "The task does not exist within the table.");
    }
    // The contains check above ensures indexOf yields a real row. Selecting exactly this row makes
    // the listener show its detail view.
    final int row = tableModel.indexOf(task);
    taskTable.clearSelection();
    taskTable.getSelectionModel().setSelectionInterval(row, row);
  }

  /**
   * Replaces the bottom component in the view with a new
   * {@link TaskDetailPanel} for the input {@link ScheduledTask}.
   * 
   * @param task
   *          the scheduled task
   */
  private void displayDetailPanel(ScheduledTask task) {
    // Only MediaScanTask has a detail panel. For any other task type, newPanel stays null and the
    // bottom component is set to null, emptying that area.
    TaskDetailPanel newPanel = null;

    final Task theTask = task.getTask();
    if (theTask instanceof MediaScanTask) {
      newPanel = new MediaScanDetailPanel();
    }

    parent.setBottomComponent((JComponent) newPanel);
    if (newPanel != null) {
      newPanel.updateLabels(task);
      newPanel.showLabels();
    }
  }

  /**
   * Hides the detail panel labels.
   */
  private void hideDetailPanel() {
    // Only the labels are hidden; the detail panel itself stays in the split pane.
    Component c = parent.getBottomComponent();
    if (c instanceof TaskDetailPanel) {
      ((TaskDetailPanel) c).hideLabels();
    }
  }

  private void displayEditorPanel(ScheduledTask task) {
    // The table stays disabled while the editor is shown. EditorCallbackImpl re-enables it when
    // the edit is committed or cancelled.
    enableTable(false);
    final EditorCallback callback = new EditorCallbackImpl();
    final TaskEditorPanel editor = new TaskEditorPanel(task, callback, this,
        scheduler);
    parent.setBottomComponent(editor);
  }

  /**
   * Notifies the table that the given rows have changed. All changes are made
   * before calling.
   * 
   * @param firstRow
   *          the first updated row
   * @param lastRow
   *          the last updated row
   */
  private void refreshRows(int firstRow, int lastRow) {
    // Callers change the model first; this only tells listeners to repaint the given range.
    tableModel.fireTableRowsUpdated(firstRow, lastRow);
  }

  /**
   * Enables or disables the {@link JTable} within the view.
   * 
   * @param state
   *          a flag indicating the desired state of the {@link JTable} instance
   */
  public void enableTable(boolean state) {
    taskTable.setEnabled(state);
  }

  /**
   * Disabled until the selection listener sees exactly one selected row. Its Shift+modifier+R
   * accelerator is distinct from Refresh's modifier+R.
   */
  private final class RescheduleAction extends AbstractAction {

    private static final String DISPLAY_TEXT = "Reschedule";

    private static final String TOOL_TIP = "Reschedules a task";

    private final ImageIcon icon;

    /**
     * Parameterless constructor.
     */
    public RescheduleAction() {
      super(DISPLAY_TEXT);
      setEnabled(false);
      final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_R,
          ACCELERATOR_MODIFIERS | InputEvent.SHIFT_DOWN_MASK);
      putValue(AbstractAction.ACCELERATOR_KEY, stroke);
      putValue(AbstractAction.SHORT_DESCRIPTION, TOOL_TIP);
      icon = ImageCache.getWandGreenPlusIcon();
      putValue(AbstractAction.SMALL_ICON, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Uses the lead selected row, which is the only selected row whenever this action is
      // enabled.
      displayEditorPanel(tableModel.get(taskTable.getSelectedRow()));
    }
  };

  /**
   * Has two roles. The shared instance is the menu action that confirms with the user. A second
   * instance built with the chosen tasks is the Callable run on THREAD.
   */
  private final class DeleteAction extends AbstractAction implements Callable {

    private static final String DISPLAY_TEXT = "Delete";

    private static final String TOOL_TIP = "Deletes the selected task(s)";

    private static final String HEADER = "Deleting task(s)";

    private static final String MESSAGE = "Deleting the selected task(s)";

    private ImageIcon icon;

    private List<ScheduledTask> theTasks;

    /**
     * Parameterized constructor.
     * 
     * @param tasks
     *          the task(s) to delete
     */
    public DeleteAction(List<ScheduledTask> tasks) {
      // This constructor sets no text, icon or accelerator, because such instances are only
      // submitted as jobs and never placed in a menu.
      theTasks = Collections.unmodifiableList(tasks);
    }

    /**
     * Parameterless constructor.
     */
    public DeleteAction() {
      super(DISPLAY_TEXT);
      setEnabled(false);
      final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,
          ACCELERATOR_MODIFIERS);
      putValue(AbstractAction.ACCELERATOR_KEY, stroke);
      putValue(AbstractAction.SHORT_DESCRIPTION, TOOL_TIP);
      icon = ImageCache.getRedXIcon();
      putValue(AbstractAction.SMALL_ICON, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      final List<ScheduledTask> selectedTasks = ScheduledTaskPanel.this
          .getSelectedTasks();
      final int numTasks = selectedTasks.size();
      if (numTasks == 0) {
        return;
      }
      String confirmMessage;
      if (numTasks == 1) {
        confirmMessage = "Are you certain you would like to delete the selected task?";
      }
      else {
        confirmMessage = "Are you certain you would like to delete the selected tasks?";
      }
      Object[] options = { "Yes", "No" };
      // options[1] ("No") is the default button. Only the "Yes" choice at index 0 equals
      // YES_OPTION, so closing the dialog deletes nothing.
      int choice = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(),
          confirmMessage, "Confirm Action", JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
      if (choice == JOptionPane.YES_OPTION) {
        // selectedTasks is captured now, so the job deletes the tasks chosen at confirm time even
        // if the selection changes later.
        ScheduledTaskPanel.THREAD.submit(new IndeterminateProgressPopupTaskWrapper(
            new DeleteAction(selectedTasks), JOptionPane.getRootFrame(),
            HEADER, MESSAGE, PopupTaskWrapper.Option.MODAL));
      }
    }

    @Override
    public Object call() throws Exception {
      STATUS.info("Deleting the selected task(s).");
      // One try wraps the whole loop, so the first failure stops it and the remaining tasks are
      // not cancelled. The table is not touched here; rows are removed in scheduledTaskDeleted.
      try {
        for (ScheduledTask t : theTasks) {
          scheduler.cancelTask(t.getHandle());
        }
      }
      catch (Throwable t) {
        STATUS.log(Level.SEVERE,
            "An error occurred deleting the task(s): " + t.getMessage(), t);
        return null;
      }
      STATUS.info("Task(s) deleted.");
      return null;
    }

  };

  /**
   * Stays enabled in every selection case handled by TableActionSelectionManager.
   */
  private final class RefreshAction extends AbstractAction implements Callable {

    private static final String DISPLAY_TEXT = "Refresh";

    private static final String TOOL_TIP = "Updates the list of scheduled tasks";

    private final ImageIcon icon;

    private static final String HEADER = "Refreshing";

    private static final String MESSAGE = "Updating the scheduled task inventory";

    /**
     * Parameterless constructor.
     */
    public RefreshAction() {
      super(DISPLAY_TEXT);
      setEnabled(true);
      icon = ImageCache.getRefreshIcon();
      putValue(AbstractAction.SMALL_ICON, icon);
      final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_R,
          ACCELERATOR_MODIFIERS);
      putValue(AbstractAction.ACCELERATOR_KEY, stroke);
      putValue(AbstractAction.SHORT_DESCRIPTION, TOOL_TIP);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Goes through refresh(), so a menu click and a direct call both run the same modal
      // background job.
      ScheduledTaskPanel.this.refresh();
    }

    @Override
    public Object call() throws Exception {
      // Only IOException is caught and logged; any other exception escapes to the wrapper and
      // executor.
      try {
        scheduler.refreshSchedule();
      }
      catch (IOException ioe) {
        STATUS.log(Level.SEVERE,
            "An error occurred refreshing the list of tasks: "
                + ioe.getMessage(), ioe);
      }

      return null;
    }

  }

  /**
   * TaskEditorPanel calls this from the executor thread after a successful edit, and from the
   * Swing event thread on cancel or failure.
   */
  private final class EditorCallbackImpl implements EditorCallback {

    /**
     * Parameterless constructor.
     */
    public EditorCallbackImpl() {
      super();
    }

    @Override
    public void editorComplete(boolean success, ScheduledTask oldTask,
        ScheduledTask newTask) {
      ScheduledTaskPanel.this.enableTable(true);
      if (success) {
        // Selecting a task fires the selection listener, which brings back that task's detail view
        // in place of the editor.
        ScheduledTaskPanel.this.setSelected(newTask);
        STATUS.info("Task rescheduled.");
      }
      else {
        ScheduledTaskPanel.this.setSelected(oldTask);
        STATUS.info("Reschedule operation canceled.");
      }
    }
  }

  private final class TableActionSelectionManager implements
      ListSelectionListener {

    private final Action rescheduleAction;
    private final Action deleteAction;
    private final Action refreshAction;

    public TableActionSelectionManager(Action reschedule, Action delete,
        Action refresh) {
      super();
      if (reschedule == null || delete == null || refresh == null) {
        throw new IllegalArgumentException(
            "All actions are required for initialization.");
      }
      rescheduleAction = reschedule;
      deleteAction = delete;
      refreshAction = refresh;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
      // Events from other models and intermediate events during a drag are skipped, so one gesture
      // updates the actions once.
      if (e.getSource() == taskTable.getSelectionModel()) {
        if (!e.getValueIsAdjusting()) {
          final int selectedRows = taskTable.getSelectedRowCount();

          // Zero selected rows leaves only Refresh enabled; one row enables all three and shows
          // details; more than one row enables Delete and Refresh and hides details.
          if (selectedRows == 0) {
            rescheduleAction.setEnabled(false);
            deleteAction.setEnabled(false);
            refreshAction.setEnabled(true);
            hideDetailPanel();
          }
          else if (selectedRows == 1) {
            rescheduleAction.setEnabled(true);
            deleteAction.setEnabled(true);
            refreshAction.setEnabled(true);
            displayDetailPanel(getSelectedTasks().get(0));
          }
          else if (selectedRows > 1) {
            rescheduleAction.setEnabled(false);
            deleteAction.setEnabled(true);
            refreshAction.setEnabled(true);
            hideDetailPanel();
          }
        }
      }

    }
  }

  /**
   * Maps scheduler events onto table changes: a created task is appended, an updated task's row is
   * repainted, and a deleted task's row is removed.
   */
  private class SchedulerListener implements ScheduledTaskListener {

    @Override
    public void scheduledTaskCreated(ScheduledTaskEvent stce) {
      ScheduledTaskPanel.this.addTask(stce.getTask());
    }

    @Override
    public void scheduledTaskUpdated(ScheduledTaskChangedEvent stce) {
      // Looks up the row by task, then repaints only that single row.
      final int row = ScheduledTaskPanel.this.tableModel.indexOf(stce.getTask());
      ScheduledTaskPanel.this.refreshRows(row, row);
    }

    @Override
    public void scheduledTaskDeleted(ScheduledTaskChangedEvent stce) {
      ScheduledTaskPanel.this.removeTask(stce.getTask());
    }

  }

}
