package com.pelravex.hbaconfig.scheduling.panels.interfaces;

import com.pelravex.vda.ScheduledTask;

/**
 * Told when an {@link EditorPanel} is done.
 */
public interface EditorCallback {

	/**
	 * @param success whether the scheduler took the change
	 * @param oldTask the task that was edited
	 * @param newTask the task the scheduler returned, or null when the edit failed or was
	 *            cancelled
	 */
	public void editorComplete(boolean success, ScheduledTask oldTask, ScheduledTask newTask);
}
