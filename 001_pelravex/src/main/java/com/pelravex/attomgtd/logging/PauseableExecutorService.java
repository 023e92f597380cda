/*
 * Scheduled thread pool whose tasks can be paused: each task holds the fair read lock while it
 * runs, and pause takes the write lock, waiting out running tasks and holding back new ones until
 * resume.
 */
package com.pelravex.attomgtd.logging;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class PauseableExecutorService extends ScheduledThreadPoolExecutor
{
  private final ReentrantReadWriteLock sync = new ReentrantReadWriteLock(true);

  public PauseableExecutorService(final int numThreads, final ThreadFactory factory)
  {
    super(numThreads, factory);
  }

  @Override
  protected void afterExecute(final Runnable r, final Throwable t)
  {
    sync.readLock().unlock();
    super.afterExecute(r, t);
  }

  @Override
  protected void beforeExecute(final Thread t, final Runnable r)
  {
    sync.readLock().lock();
    super.beforeExecute(t, r);
  }

  public void pause()
  {
    sync.writeLock().lock();
  }

  /**
   * Must be called on the thread that called pause, because only the owner of the write lock may
   * release it.
   */
  public void resume()
  {
    sync.writeLock().unlock();
  }
}
