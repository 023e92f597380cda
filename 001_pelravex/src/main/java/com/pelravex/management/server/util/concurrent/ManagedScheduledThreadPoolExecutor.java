package com.pelravex.management.server.util.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class is an implementation of the {@link ScheduledThreadPoolExecutor} class.
 * The component overrides the {@link #beforeExecute} and {@link #afterExecute} methods,
 * so that the executor can be paused and resumed as needed.
 * When this component is paused any running tasks will complete their execution,
 * but no new tasks will be started.
 * When the component is having it's execution resumed, the executor will resume any idling threads,
 * and process any queued tasks accordingly.
 */
public class ManagedScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor
{
    /**
     * Fair ordering matters here. Once pause() is queued for the write lock, later read-lock
     * requests from beforeExecute wait behind it, so pause() waits only for tasks already running.
     */
    private final ReentrantReadWriteLock m_synchronizer = new ReentrantReadWriteLock(true);

    public ManagedScheduledThreadPoolExecutor(int corePoolSize)
    {
        super(corePoolSize, Executors.defaultThreadFactory());
    }

    public ManagedScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory)
    {
        super(corePoolSize, threadFactory);
    }

    public ManagedScheduledThreadPoolExecutor(
        int corePoolSize, ThreadFactory threadFactory, RejectedExecutionHandler handler)
    {
        super(corePoolSize, threadFactory, handler);
    }

    public boolean isPaused()
    {
        // This is true only after pause() has acquired the write lock, not while it is still
        // waiting for running tasks to finish.
        return m_synchronizer.isWriteLocked();
    }

    /**
     * This method will cause the executor to pause. No running tasks will be paused, but
     * no new tasks will be started. When work resumes, the executor will process the queued tasks.
     * This method will block until all active tasks have completed.
     */
    public void pause()
    {
        // The write lock is reentrant and owned by the calling thread, so each pause() needs a
        // matching resume() from that same thread.
        m_synchronizer.writeLock().lock();
    }

    public void resume()
    {
        // This throws IllegalMonitorStateException when the calling thread does not hold the write
        // lock.
        m_synchronizer.writeLock().unlock();
    }

    /**
     * Releases the read lock taken in {@link #beforeExecute}.
     * @param task The task that has completed.
     * @param thrown The exception that caused termination, or null.
     */
    @Override
    protected void afterExecute(Runnable task, Throwable thrown)
    {
        // Each worker holds one read lock for exactly one task, and this releases it whether the
        // task finished normally or threw.
        m_synchronizer.readLock().unlock();
    }

    /**
     * If the executor is paused, this method will block until
     * work is restarted.
     * @param runner The thread that will run the next task.
     * @param task The next task to run.
     */
    @Override
    protected void beforeExecute(Thread runner, Runnable task)
    {
        m_synchronizer.readLock().lock();
    }
} // ManagedScheduledThreadPoolExecutor
