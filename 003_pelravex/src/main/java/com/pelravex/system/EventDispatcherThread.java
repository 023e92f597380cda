package com.pelravex.system;

import java.util.LinkedList;
import java.util.List;

/**
 * Single daemon thread that runs queued tasks one at a time, in order.
 * Client and listener change tasks are inserted ahead of queued event
 * processing tasks; event processing tasks are appended at the end.
 */
final class EventDispatcherThread extends Thread {
	private static final EventDispatcherThread instance = new EventDispatcherThread();
	/**
	 * Index at which priority tasks are inserted, ahead of queued event processing.
	 */
	private int nextTaskInsert = 0;
	private final LinkedList runners = new LinkedList();
	/**
	 * True only while run() is waiting, so producers call notify() only when needed.
	 */
	private boolean bNeedsWakeup = false;

	private EventDispatcherThread() {
		super("System Event Dispatcher");
		super.setDaemon(true);
	}

	@Override
	public void start() {
		// The flag is set before the thread starts running.
		EventDispatcher.started = true;
		super.start();
	}

	public static EventDispatcherThread getInstance() {
		return instance;
	}

	public void run() {
		while (true) {
			Runnable r = null;
			synchronized (this) {
				// Simple, quick check and only if need-be, do a quick wait.
				if (this.runners.size() == 0) {
					try {
						this.bNeedsWakeup = true;
						// Loop takes care of spurious wakeups.
						while (this.runners.isEmpty())
							wait();
					} catch (InterruptedException ie) {
						// An interrupt does not end the thread; the loop waits again.
						this.bNeedsWakeup = false;
						// Just spin around the loop again.
						continue;
					}
				}
				// We must have, at the very least, one runner now.
				this.bNeedsWakeup = false;
				r = (Runnable) this.runners.removeFirst();
				// Keep the insertion point in step with the removed head.
				if (this.nextTaskInsert > 0)
					this.nextTaskInsert--;
			}
			// Runs outside the lock, so tasks may queue further tasks.
			process(r); 
		}
	}
	private boolean tasksAdded = false; 
	void addProbeTasks(List tasks) {
		// Allowed once, and only before the thread starts; a second call or a call after start
		// throws.
		if (!tasksAdded && !isAlive()) {
			this.tasksAdded = true;
			synchronized (this) {
				this.runners.addAll(this.nextTaskInsert, tasks);
			}
		}
		else
			throw new IllegalStateException();
	}

	synchronized void addClientChangeModule(Runnable task) {
		// Insert after earlier priority tasks, ahead of queued event processing:
		this.runners.add(this.nextTaskInsert++, task);
		if (this.bNeedsWakeup) {
			this.bNeedsWakeup = false;
			notify();
		}
	}
	/**
	 * Runs the task immediately when called on this thread or before the
	 * thread has been started; otherwise queues it ahead of pending event
	 * processing.
	 * 
	 * @param runner
	 */
	void addListenerChangeModule(Runnable runner) {
		// On the dispatcher thread the task runs at once. Queuing it there would make it wait
		// behind the task that is running now.
		if (Thread.currentThread() == EventDispatcherThread.instance) {
			process(runner);
		}
		else {
			synchronized (this) {
				if (isAlive()) {
					this.runners.add(this.nextTaskInsert++, runner);
					if (this.bNeedsWakeup) {
						this.bNeedsWakeup = false;
						notify();
					}
				}
				else {
					// Before start there is no consumer, so the task runs on the caller's thread
					// while holding the lock.
					process(runner);
				}
			}
		}
	}
	void addEventProcessingModule(Runnable runner) {
		synchronized (this) {
			this.runners.addLast(runner);
			if (this.bNeedsWakeup) {
				this.bNeedsWakeup = false;
				notify();
			}
		}
	}

	/**
	 * Catches every Throwable so one failing task never stops the dispatcher loop.
	 */
	private static final void process(Runnable runner) {
		try {
			runner.run();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
}
