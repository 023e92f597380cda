/*
 * Runs an optional before-task, a main task and an optional after-task once on the calling thread
 * and presents the outcome as a Future. run moves the state from NEW to RUNNING to DONE, releasing
 * m_resultLatch as soon as the main task ends and m_doneLatch after the after-task, and then runs
 * the done-task. cancel sets a flag and may interrupt the running thread. get and getWrapped wait
 * on their latch and then throw CancellationException if the flag is set or ExecutionException if
 * a failure was caught, and otherwise return the result.
 */
package com.pelravex.lib.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TaskWrapper<V> implements Future<V>, Runnable
{
  enum State
  {
    DONE, NEW, RUNNING
  }

  /**
   * A null runnable stays null so that run skips the missing step, and otherwise
   * Executors.callable returns null after running it.
   */
  protected static Callable<Object> wrapRunnable(final Runnable runnable)
  {
    return null != runnable ? Executors.callable(runnable, null) : null;
  }

  protected static <T> Callable<T> wrapRunnable(final Runnable runnable, final T result)
  {
    return null != runnable ? Executors.callable(runnable, result) : null;
  }

  /**
   * Thread.interrupted clears the flag while testing it, so the interrupt is consumed here and
   * reported as the exception.
   */
  private static void testInterrupted() throws InterruptedException
  {
    if(Thread.interrupted())
    {
      throw new InterruptedException();
    }
  }

  /**
   * Protected so that subclasses can replace the steps after construction, as PopupTaskWrapper
   * does, before run starts.
   */
  protected Runnable m_afterTask;
  protected Runnable m_doneTask;
  protected Callable<Object> m_beforeTask;
  protected Callable<V> m_task;
  private volatile boolean m_cancelled;
  private final CountDownLatch m_doneLatch;
  private volatile Throwable m_error;
  private volatile V m_result;
  /**
   * Released when the wrapped task returns or fails, before the after-task runs; m_doneLatch
   * is released after everything.
   */
  private final CountDownLatch m_resultLatch;
  private volatile Thread m_runThread;
  private volatile State m_state;

  public TaskWrapper(Callable<Object> beforeTask, Callable<V> task, Runnable afterTask)
  {
    m_afterTask = afterTask;
    m_beforeTask = beforeTask;
    m_cancelled = false;
    m_doneLatch = new CountDownLatch(1);
    m_resultLatch = new CountDownLatch(1);
    m_state = State.NEW;
    m_task = task;
  }

  public TaskWrapper(Callable<Object> beforeTask, Runnable task, Runnable afterTask)
  {
    // The main task produces null as its result.
    this(beforeTask, task, null, afterTask);
  }

  public TaskWrapper(Callable<Object> beforeTask, Runnable task, V result, Runnable afterTask)
  {
    this(beforeTask, wrapRunnable(task, result), afterTask);
  }

  public TaskWrapper(Runnable beforeTask, Callable<V> task, Runnable afterTask)
  {
    this(wrapRunnable(beforeTask), task, afterTask);
  }

  public TaskWrapper(Runnable beforeTask, Runnable task, Runnable afterTask, Runnable doneTask)
  {
    this(wrapRunnable(beforeTask), task, null, afterTask);
    m_doneTask = doneTask;
  }

  public TaskWrapper(Runnable beforeTask, Runnable task, V result, Runnable afterTask, Runnable doneTask)
  {
    this(wrapRunnable(beforeTask), task, result, afterTask);
    m_doneTask = doneTask;
  }

  @Override
  public final boolean cancel(boolean mayInterruptIfRunning)
  {
    // Returns false once done or already cancelled. Otherwise it sets the flag even if run has not
    // started, and a later run still executes but get then throws CancellationException.
    if(isDone())
    {
      return false;
    }

    m_cancelled = true;

    if(mayInterruptIfRunning)
    {
      // Read once into a local because run sets m_runThread to null when it finishes.
      final Thread runThread = m_runThread;
      if(null != runThread)
      {
        runThread.interrupt();
      }
    }

    return true;
  }

  @Override
  public final V get() throws CancellationException, ExecutionException, InterruptedException
  {
    m_doneLatch.await();

    return getResult();
  }

  @Override
  public final V get(long timeout, TimeUnit unit) throws CancellationException, ExecutionException, InterruptedException, TimeoutException
  {
    if(!m_doneLatch.await(timeout, unit))
    {
      throw new TimeoutException();
    }

    return getResult();
  }

  public final V getWrapped() throws CancellationException, ExecutionException, InterruptedException
  {
    // Returns as soon as the main task ends, without waiting for the after-task.
    m_resultLatch.await();

    return getResult();
  }

  public final V getWrapped(long timeout, TimeUnit unit) throws CancellationException, ExecutionException, InterruptedException, TimeoutException
  {
    if(!m_resultLatch.await(timeout, unit))
    {
      throw new TimeoutException();
    }

    return getResult();
  }

  @Override
  public final boolean isCancelled()
  {
    return m_cancelled;
  }

  @Override
  public final boolean isDone()
  {
    return m_cancelled || State.DONE == m_state;
  }

  @Override
  public final void run()
  {
    // A second call throws, whether the first is still running or finished.
    if(State.NEW != m_state)
    {
      throw new IllegalStateException("Task can only be performed once.");
    }
    m_state = State.RUNNING;

    m_runThread = Thread.currentThread();
    try
    {
      // An interrupt set before or during the before-task stops work here, and the
      // InterruptedException is caught below and stored as the error.
      testInterrupted();

      if(null != m_beforeTask)
      {
        m_beforeTask.call();
      }

      testInterrupted();

      // An exception from the before-task or the task goes to m_error, leaving m_result null.
      m_result = performTask();
      m_resultLatch.countDown(); // wrapped part of task has been completed
    }
    catch(final Throwable t)
    {
      m_error = t;
      // Released on failure too, so getWrapped does not wait forever on a failed task.
      m_resultLatch.countDown();
    }

    // The after-task runs whether the task succeeded, failed or was interrupted.
    if(null != m_afterTask)
    {
      try
      {
        m_afterTask.run();
      }
      catch(final RuntimeException e)
      {
        e.printStackTrace();
      }
    }

    // Cleared so that a later cancel(true) cannot interrupt whatever this thread does next.
    m_runThread = null;
    m_state = State.DONE;
    // Counted down after the state is final so that get sees the final m_result and m_error; the
    // done task runs after it, so it may call get.
    m_doneLatch.countDown();
    if(null != m_doneTask)
    {
      try
      {
        m_doneTask.run();
      }
      catch(final RuntimeException e)
      {
        e.printStackTrace();
      }
    }
  }

  protected V performTask() throws Exception
  {
    return null != m_task ? m_task.call() : null;
  }

  private final V getResult() throws ExecutionException
  {
    // Cancellation wins over the outcome, so a task that returned normally after cancel(false)
    // still makes get throw CancellationException.
    if(m_cancelled)
    {
      throw new CancellationException();
    }

    if(null != m_error)
    {
      throw new ExecutionException(m_error);
    }

    return m_result;
  }
}
