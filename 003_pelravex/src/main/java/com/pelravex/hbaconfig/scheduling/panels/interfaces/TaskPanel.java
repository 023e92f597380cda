package com.pelravex.hbaconfig.scheduling.panels.interfaces;

import com.pelravex.vda.ScheduledTask;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * A view of scheduled tasks. Rows are added and removed as the scheduler reports its tasks; work
 * that reaches the scheduler runs on the panel's executor service.
 */
public interface TaskPanel {

	/** Reads the schedule again; the view follows the scheduler's events. */
	public void refresh();

	public void addTask(ScheduledTask newTask);

	/** Adds the task at the given row; a row at or past the end appends. */
	public void addTask(ScheduledTask newTask, int index);

	public void addTasks(Collection<ScheduledTask> newTasks);

	/** Removes the task and returns the row it held, or -1 if it was not shown. */
	public int removeTask(ScheduledTask task);

	/** Removes the tasks in list order and returns the row each held when it was removed. */
	public int[] removeTasks(List<ScheduledTask> tasks);

	/** The executor on which work for the scheduler runs, one task at a time. */
	public ExecutorService getExecutorService();
}
