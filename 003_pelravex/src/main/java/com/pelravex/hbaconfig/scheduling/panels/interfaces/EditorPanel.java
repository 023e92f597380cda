package com.pelravex.hbaconfig.scheduling.panels.interfaces;

/**
 * A panel that edits a scheduled task and reports the outcome to its {@link EditorCallback}.
 */
public interface EditorPanel {

	/** Ends the edit without a change; the callback hears of a failure with the original task. */
	public void cancel();
}
