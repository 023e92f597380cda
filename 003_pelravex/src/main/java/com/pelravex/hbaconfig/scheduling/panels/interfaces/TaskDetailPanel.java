package com.pelravex.hbaconfig.scheduling.panels.interfaces;

import com.pelravex.vda.ScheduledTask;

/**
 * Shows the details of one scheduled task below the task table.
 */
public interface TaskDetailPanel {

	/** Fills the labels from the task. */
	public void updateLabels(ScheduledTask task);

	/** Hides the labels, leaving the empty panel. */
	public void hideLabels();

	/** Shows the labels again. */
	public void showLabels();
}
