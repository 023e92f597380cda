package com.pelravex.system;

import java.util.LinkedList;
import java.util.List;

/**
 * Daemon thread that runs queued tasks in order. Change modules are inserted
 * ahead of queued event processing modules.
 */
final class EventDispatcherThread extends Thread {
    private static final EventDispatcherThread instance = new EventDispatcherThread();

    /**
     * Number of change modules at the head of runners. New change modules go at this index, so
     * they run in FIFO order among themselves but before the event modules appended at the tail.
     */
    private int nextTaskInsert = 0;
    private final LinkedList runners = new LinkedList();
    /**
     * Set only while run() waits on an empty queue, so adders call notify() only when it is
     * needed.
     */
    private boolean bNeedsWakeup = false;

    private EventDispatcherThread() {
        super (SystemThreadGroup.getInstance(), "System Event Dispatcher");
        // Daemon, so this thread never keeps the JVM alive.
        super.setDaemon(true);
    }

    @Override
    public void start() {
        // The flag is set before the thread starts running.
        EventDispatcher.started = true;
        super.start();
    }

    static public EventDispatcherThread getInstance() {
        return instance;
    }

    /**
     * Method run
     * @see Runnable#run
     */
    public void run() {
        while (true) {
            Runnable r = null;

            synchronized(this) {
                if (runners.size() == 0) {
                    try {
                        bNeedsWakeup = true;
                        // The loop guards against spurious wakeups.
                        while (runners.isEmpty())
                            wait ();
                    }
                    catch (InterruptedException ie) {
                        // interrupted while waiting; start over
                        bNeedsWakeup = false;
                        continue;
                    }
                }

                bNeedsWakeup = false;
                r = (Runnable) runners.removeFirst();

                // adjust the change module marker if we can accept more event modules
                if (nextTaskInsert > 0) nextTaskInsert--;
            }

            // Runs outside the lock, so adders aren't blocked while a task executes.
            process(r);
        }
    }

    private boolean tasksAdded = false;
    /**
     * Allowed once. Probe tasks go after queued change modules, but the marker is not advanced, so
     * later change modules still jump ahead of them. Normally the thread starts after this; when a
     * Host of this process has started it already, it is woken for the tasks.
     */
    void addProbeTasks(List tasks) {
        // quasi-assertion!
        if (tasksAdded) throw new IllegalStateException();
        tasksAdded = true;
        synchronized (this) {
            runners.addAll (nextTaskInsert, tasks);
            if (bNeedsWakeup) {
                bNeedsWakeup = false;
                notify();
            }
        }
    }

    synchronized void addClientChangeModule(Runnable module) {
        runners.add (nextTaskInsert++, module);
        if (bNeedsWakeup) {
            bNeedsWakeup = false;
            notify();
        }
    }

    void addListenerChangeModule (Runnable runner) {
        if (Thread.currentThread() == instance) {
            // already on the dispatcher thread: run it right away instead of queueing
            process (runner);
        }
        else synchronized(this) {
            // Before the thread is alive nothing drains the queue, so the module runs at once on
            // the caller's thread, still holding the lock.
            if (isAlive()) {
                runners.add(nextTaskInsert++, runner);

                if (bNeedsWakeup) {
                    bNeedsWakeup = false;
                    notify();
                }
            }
            else {
                process(runner);
            }
        }
    }

    void addEventProcessingModule (Runnable runner) {
        // Only threads of the system thread group other than the dispatcher may queue event work.
        // It goes at the tail, behind every change module.
        if (Thread.currentThread().getThreadGroup().equals(SystemThreadGroup.getInstance()) &&
                Thread.currentThread() != instance) {
            synchronized(this) {
                runners.addLast (runner);

                if (bNeedsWakeup) {
                    bNeedsWakeup = false;
                    notify();
                }
            }
        }
        else {
            throw new IllegalThreadStateException ("Not called by system thread.");
        }
    }

    /**
     * Any Throwable is printed and swallowed, so one failing task cannot end the dispatcher loop.
     */
    static private void process(Runnable runner) {
        try {
            runner.run();
        }
        catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
