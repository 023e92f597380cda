/*
 * Makes threads named from a base name, a hyphen and a counter that this factory alone keeps, and
 * applies one fixed thread group, priority and daemon flag to each thread it makes.
 */
package com.pelravex.management.server.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generates named {@link Thread Threads}.
 */
public class NamedThreadFactory implements ThreadFactory
{
    private final String m_baseName;
    private final boolean m_daemon;
    private final ThreadGroup m_group;
    private final AtomicInteger m_newCount;
    private final int m_priority;

    public NamedThreadFactory(String baseName)
    {
        // Priority and daemon flag are read from the thread that runs this constructor, not from
        // later callers of newThread.
        this(null, baseName, Thread.currentThread().getPriority(), Thread.currentThread().isDaemon());
    }

    public NamedThreadFactory(String baseName, int priority)
    {
        this(null, baseName, priority, Thread.currentThread().isDaemon());
    }

    public NamedThreadFactory(ThreadGroup group, String baseName, int priority)
    {
        this(group, baseName, priority, Thread.currentThread().isDaemon());
    }

    public NamedThreadFactory(ThreadGroup group, String baseName, int priority, boolean daemon)
    {
        m_daemon = daemon;
        m_group = group;
        // The hyphen is added once here, so a base name of "worker" gives "worker-0", "worker-1"
        // and so on.
        m_baseName = baseName + '-';
        m_newCount = new AtomicInteger(0);
        m_priority = priority;
    }

    @Override
    public Thread newThread(final Runnable target)
    {
        final Thread returnVal;

        // getAndIncrement keeps names unique under concurrent calls, and the first thread gets
        // suffix 0.
        returnVal = new Thread(m_group, target, m_baseName  + m_newCount.getAndIncrement());

        if (returnVal.isDaemon() != m_daemon)
        {
            returnVal.setDaemon(m_daemon);
        }

        // setPriority throws for values outside Thread.MIN_PRIORITY to Thread.MAX_PRIORITY and is
        // capped at the group's maximum.
        if (returnVal.getPriority() != m_priority)
        {
            returnVal.setPriority(m_priority);
        }

        return returnVal;

    } // newThread
} // NamedThreadFactory
