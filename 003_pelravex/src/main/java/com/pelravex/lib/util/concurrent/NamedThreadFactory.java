package com.pelravex.lib.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ThreadFactory implementation which creates Threads with a specific name.
 */
public final class NamedThreadFactory implements ThreadFactory
{
  private final boolean m_daemon;

  private final ThreadGroup m_group;

  private final String m_baseName;

  private final AtomicInteger m_newCount;

  private final int m_priority;

  /**
   * Creates new NamedThreadFactory with the specified baseName added to the name of each new thread
   * in the incrementing format <baseName>-<threadNumber>.  Threads are created in the ThreadGroup
   * of the current Thread and set to the current Thread's priority and daemon status.
   *
   * @param baseName
   *          the base name of the new thread.
   */
  public NamedThreadFactory(final String baseName)
  {
    // The priority and daemon status are taken from the thread that builds the factory, not from
    // the one calling newThread.
    this(null, baseName, Thread.currentThread().getPriority(), Thread.currentThread().isDaemon());
  }

  /**
   * Creates new NamedThreadFactory with the specified baseName added to the name of each new thread
   * in the incrementing format <baseName>-<threadNumber>.  Threads are created in the ThreadGroup
   * of the current Thread and set to priority <priority>.
   *
   * @param baseName
   *          the base name of the new thread.
   * @param priority
   *          the thread's priority.
   */
  public NamedThreadFactory(final String baseName, final int priority)
  {
    this(null, baseName, priority, Thread.currentThread().isDaemon());
  }

  /**
   * Creates new NamedThreadFactory with the specified baseName added to the name of each new thread
   * in the incrementing format <baseName>-<threadNumber>.  Threads are created in the given
   * ThreadGroup and set to priority <priority>.
   *
   * @param group
   *          the thread group for the new thread.
   * @param baseName
   *          the base name of the new thread.
   * @param priority
   *          the thread's priority.
   */
  public NamedThreadFactory(final ThreadGroup group, final String baseName, final int priority)
  {
    this(group, baseName, priority, Thread.currentThread().isDaemon());
  }

  /**
   * Creates new NamedThreadFactory with the specified baseName added to the name of each new thread
   * in the incrementing format <baseName>-<threadNumber>.
   *
   * @param group
   *          the thread group for the new thread.
   * @param baseName
   *          the base name of the new thread.
   * @param priority
   *          the thread's priority.
   * @param daemon
   *          whether or not the thread is a daemon.
   */
  public NamedThreadFactory(final ThreadGroup group, final String baseName, final int priority, final boolean daemon)
  {
    m_daemon = daemon;
    m_group = group;
    // The dash is added here so names come out as, for example, "Worker-0", "Worker-1".
    m_baseName = baseName + "-";
    // Numbering starts at 0. getAndIncrement keeps numbers unique when threads are created
    // concurrently.
    m_newCount = new AtomicInteger(0);
    m_priority = priority;
  }

  @Override
  public Thread newThread(final Runnable runnable)
  {
    // A null group puts the thread in the creating thread's group, or the security manager's group
    // if one is set.
    final Thread thread = new Thread(m_group, runnable, m_baseName + m_newCount.getAndIncrement());
    // A new Thread inherits daemon status and priority from the thread creating it, so they are
    // changed only when they differ.
    if(thread.isDaemon() != m_daemon)
    {
      thread.setDaemon(m_daemon);
    }
    // setPriority clamps the value to the group's maximum priority.
    if(thread.getPriority() != m_priority)
    {
      thread.setPriority(m_priority);
    }

    return thread;
  }
}
