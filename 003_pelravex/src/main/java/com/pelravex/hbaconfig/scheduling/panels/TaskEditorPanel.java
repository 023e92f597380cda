package com.pelravex.hbaconfig.scheduling.panels;

import com.pelravex.hbaconfig.scheduling.panels.interfaces.EditorCallback;
import com.pelravex.hbaconfig.scheduling.panels.interfaces.EditorPanel;
import com.pelravex.hbaconfig.scheduling.panels.interfaces.TaskPanel;
import com.pelravex.lib.swing.concurrent.IndeterminateProgressPopupTaskWrapper;
import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.TaskScheduler;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * 
 * A generic task editing panel which has the ability to change the scheduling
 * information on the specified task by means of a {@link FrequencySelectorPanel}
 * instance.
 *
 */
public class TaskEditorPanel extends JPanel implements EditorPanel {

	private static final Logger STATUS = Logger
			.getLogger("com.pelravex.hbaconfig.status");

	private static final String BORDER_TEXT = "Edit Scheduled Task";

	private final JButton commitButton;
	private final JButton cancelButton;

	private final EditorCallback callback;

	private final FrequencySelectorPanel selectorPanel;

	private final TaskScheduler scheduler;

	private final TaskPanel parent;

	private final JPanel buttonPanel;

	private final ScheduledTask theTask;

	/**
	 * Parameterized constructor. The input callback is a callback which keeps
	 * track of the status of the editor panel.
	 * 
	 * @param task
	 *            the {@link ScheduledTask} to edit
	 * @param callback
	 *            the associated callback of the parent UI component
	 * @param parent
	 *            the {@link TaskPanel} instance in which this form is being
	 *            displayed, which is where a reference to its
	 *            {@link ExecutorService} is retrieved for commit
	 * @param scheduler
	 *            the {@link TaskScheduler} implementation from which tasks are
	 *            sourced for viewing
	 */
	protected TaskEditorPanel(ScheduledTask task, EditorCallback callback,
			TaskPanel parent, TaskScheduler scheduler) {
		super();
		if (task == null) {
			throw new IllegalArgumentException(
					"The input task cannot be null.");
		}
		if (callback == null) {
			throw new IllegalArgumentException("The callback cannot be null.");
		}
		if (parent == null) {
			throw new IllegalArgumentException(
					"The parent component cannot be null.");
		}
		if (scheduler == null) {
			throw new IllegalArgumentException(
					"The scheduler instance cannot be null.");
		}
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(BORDER_TEXT));
		theTask = task;
		this.callback = callback;
		this.parent = parent;
		this.buttonPanel = new JPanel(new GridBagLayout());
		this.selectorPanel = new FrequencySelectorPanel();
		// The editor starts from the task's current time and frequency.
		this.selectorPanel.setTime(theTask.getTime().getTime());
		this.selectorPanel.setFrequency(theTask.getTime().getFrequency());
		this.scheduler = scheduler;

		this.commitButton = new JButton(new CommitAction());
		this.cancelButton = new JButton(new CancelAction());

		this.add(selectorPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
				new Insets(5, 0, 5, 0), 0, 0));
		this.buttonPanel.add(commitButton, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 10), 0, 0));
		this.buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		this.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
	}

	public void commit() {
		// With ScheduledTaskPanel as parent, this is the shared single thread. The edit queues
		// behind any pending refresh or delete.
		ExecutorService thread = parent.getExecutorService();
		final ScheduledTime.Frequency freq = this.selectorPanel.getFrequency();
		final Calendar time = this.selectorPanel.getTime();
		// Only the frequency is checked. A missing frequency ends the edit as a failure, with a
		// null new task.
		if (freq == null) {
			STATUS.severe("Invalid frequency selection.");
			this.callback.editorComplete(false, theTask, null);
			return;
		}
		final ScheduledTime newTime = new ScheduledTime(time, freq);
		// The edit runs on the executor thread, not the Swing event thread. The callback is
		// invoked from there on success; a failure is reported on the Swing event thread.
		final Runnable submit = new Runnable() {
			@Override
			public void run() {
				try {
					// On success the callback receives the task returned by the scheduler, not the
					// original.
					ScheduledTask retVal = TaskEditorPanel.this.scheduler
							.editTask(newTime, TaskEditorPanel.this.theTask
									.getHandle());
					// All done!
					TaskEditorPanel.this.callback.editorComplete(true,
							TaskEditorPanel.this.theTask, retVal);
				}
				catch (IOException ioe) {
					final String msg = "An error occurred submitting the edited task: "
							+ ioe.getMessage();
					STATUS.severe(msg);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
									msg, "Error", JOptionPane.ERROR_MESSAGE);
							TaskEditorPanel.this.callback.editorComplete(false,
									TaskEditorPanel.this.theTask, null);
						}
					});
				}
			}
		};
		IndeterminateProgressPopupTaskWrapper ipptw = new IndeterminateProgressPopupTaskWrapper(
				submit, JOptionPane.getRootFrame(), "Submitting Changes",
				"Submitting task to the scheduler...");
		thread.submit(ipptw);
	}

	@Override
	public void cancel() {
		// Cancel reports failure with the original task, so the parent reselects it.
		this.callback.editorComplete(false, this.theTask, null);
	}

	private final class CommitAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private static final String COMMIT_BUTTON_TEXT = "Commit";

		/**
		 * Parameterless constructor.
		 */
		public CommitAction() {
			super(COMMIT_BUTTON_TEXT);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			TaskEditorPanel.this.commit();
		}
	}

	private final class CancelAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private static final String CANCEL_BUTTON_TEXT = "Cancel";

		/**
		 * Parameterless constructor.
		 */
		public CancelAction() {
			super(CANCEL_BUTTON_TEXT);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			TaskEditorPanel.this.cancel();
		}
	}

}
