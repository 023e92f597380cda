/*
 * Provides a Runnable base class for background operations: run calls beforeTask, performTask and
 * afterTask in that order, logs the start and the completion to the status logger, and hands any
 * Throwable to handleFailure. As a MonitorableTask it also supplies a fixed progress title and a
 * per-task progress message.
 */
package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.hbaconfig.raid.MonitorableTask;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WizardTask
    implements Runnable,
        MonitorableTask
{
  protected static final Logger APPLICATION_STATUS_LOGGER = Logger
      .getLogger("com.pelravex.hbaconfig.status");

  public WizardTask(
      final String name,
      final Object progressMessage)
  {
    m_name = name;
    m_progressMessage = progressMessage;
  }

  public Object getMessage()
  {
    return m_progressMessage;
  }

  public String getTitle()
  {
    // Every task shows the same title; the task name appears only in the log messages.
    return PROGRESS_TITLE;
  }

  /**
   * {@inheritDoc}
   */
  public void run()
  {
    // A throw in beforeTask skips performTask, and afterTask runs only when performTask returns
    // normally. Because Throwable is caught, failures are logged here and are not passed on to the
    // thread or executor running the task.
    try
    {
      beforeTask();
      performTask();
      afterTask();
    }
    catch (final Throwable exception)
    {
      handleFailure(exception);
    }
  }

  protected void afterTask()
  {
    APPLICATION_STATUS_LOGGER.info("Operation completed: " + m_name + ".");
  }

  protected void beforeTask()
  {
    APPLICATION_STATUS_LOGGER.info("Performing the operation: " + m_name + ".");
  }

  protected void handleFailure(final Throwable exception)
  {
    APPLICATION_STATUS_LOGGER.log(Level.SEVERE, "Operation failed: " +
        exception.getLocalizedMessage(), exception);
  }

  protected abstract void performTask()
    throws Exception;

  private static final String PROGRESS_TITLE = "Performing the operation";

  private final String m_name;
  private final Object m_progressMessage;
}
