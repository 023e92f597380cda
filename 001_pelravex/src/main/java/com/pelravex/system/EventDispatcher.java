package com.pelravex.system;

/**
 * Queues tasks on the system event dispatcher thread.
 */
public class EventDispatcher {

    /**
     * Set once the dispatcher thread has been started, by whichever starts it first: the
     * SystemMonitor of this process or the first Host.
     */
    static volatile boolean started = false;

    /**
     * Queued as a client change module, ahead of any pending event-processing tasks.
     */
    public static void enqueue(Runnable task) {
        EventDispatcherThread.getInstance().addClientChangeModule (task);
    }

    /**
     * Also true for any thread holding the dispatcher's monitor, i.e. code running inside its
     * synchronized sections.
     */
    public static boolean isDispatchThread() {
        return (EventDispatcherThread.getInstance() == Thread.currentThread()) ||
                Thread.holdsLock (EventDispatcherThread.getInstance());
    }
}
