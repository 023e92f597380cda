/*
 * Ties a wizard's FINISH and EXIT buttons to one operation. On FINISH it asks the user to confirm,
 * then runs the subclass's performFinish on the supplied executor through a FinishTask and reports
 * success to the parent callback. On EXIT it logs the cancellation and reports false. Subclasses
 * supply the confirmation text, the progress message and the finish work.
 */
package com.pelravex.wizard.basic;

import com.pelravex.hbaconfig.raid.wizard.WizardTask;
import com.pelravex.hbaconfig.raid.wizard.gui.windows.ConfirmationDialog;
import com.pelravex.wizard.Wizard;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public abstract class BasicWizardCompletion<T> implements Wizard.Completion<T> {
	private static final Logger APPLICATION_STATUS_LOGGER = Logger.getLogger("com.pelravex.hbaconfig.status");
	private static final String[] CONFIRMATION_OPTIONS = { "Yes", "No" };

	protected final T m_context;
	private final ExecutorService m_executorService;
	private final Icon m_icon;
	private final CompletionCallback m_parentComplete;
	private final String m_title;

	public BasicWizardCompletion(T context, String title, Icon icon,
			CompletionCallback complete, ExecutorService executorService) {
		m_context = context;
		m_executorService = executorService;
		m_icon = icon;
		m_parentComplete = complete;
		m_title = title;
	}

	@Override
	public final void complete(Wizard<T> owner, Wizard.ButtonType reason, T context) {
		// Any other button type matches neither case and does nothing.
		switch (reason) {
			case FINISH:
				// The second option, "No", is passed as the default choice.
				ConfirmationDialog confirmationDialog = new ConfirmationDialog(
						m_title, m_icon, "", getConfirmationMessage(),
						CONFIRMATION_OPTIONS, CONFIRMATION_OPTIONS[1]);
				// When this returns false, no task is queued and the parent callback is not
				// called.
				if (confirmationDialog.getConfirmation(
						JOptionPane.getRootFrame(), "Confirm Operation")) {
					m_executorService.execute(getFinishTask());
					// The callback gets true once the task is handed to the executor, before
					// performFinish has run or succeeded.
					m_parentComplete.complete(owner, true);
				}
				break;
			case EXIT:
				APPLICATION_STATUS_LOGGER.log(Level.INFO,
						"Operation canceled: " + m_title);
				m_parentComplete.complete(owner, false);
				break;
		}
	}

	public Icon getIcon() {
		return m_icon;
	}

	public CompletionCallback getParentComplete() {
		return m_parentComplete;
	}

	public String getTitle() {
		return m_title;
	}

	protected abstract String getConfirmationMessage();

	protected WizardTask getFinishTask() {
		return new FinishTask(m_title, getProgressMessage());
	}

	protected abstract Object getProgressMessage();

	protected abstract void performFinish()
			throws IOException;

	/**
	 * Background task that runs the completion's finish work.
	 */
	protected class FinishTask extends WizardTask {
		public FinishTask(String name, Object progressMessage) {
			super(name, progressMessage);
		}

		@Override
		protected void performTask()
				throws Exception {
			// The qualified call runs the enclosing instance's performFinish, so each completion's
			// own subclass supplies the work.
			BasicWizardCompletion.this.performFinish();
		}
	}
}
