/*
 * Turns loggable records into an audible alarm that beeps once a second until stopBeeping or close
 * cancels it. Each beep is sent as an alert event to the notification service when
 * NotificationServiceState reports it alive, and otherwise comes from the Desktop beep.
 * testConfiguration runs a separate, self-cancelling task that beeps a fixed number of times and
 * leaves the main alarm untouched.
 */
package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.desktop.Desktop;
import com.pelravex.attomgtd.desktop.DesktopException;
import com.pelravex.attomgtd.state.NotificationServiceState;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.service.notification.AudibleAlertEvent;
import com.pelravex.service.notification.NotificationEvent;
import com.pelravex.service.notification.NotificationService;
import com.pelravex.service.notification.TestAudibleAlertEvent;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.ErrorManager;
import java.util.logging.LogRecord;

class OsBeepHandler extends AbstractBeepHandler
{
  /**
   * Number of test beeps, read from the system property named after this class plus
   * ".TestBeepDuration" with a default of 5; at one beep a second this is also about the test
   * length in seconds.
   */
  private static final long TEST_BEEP_DURATION = Long.getLong(OsBeepHandler.class.getName() + ".TestBeepDuration", 5);

  /**
   * Non-null exactly while the repeating alarm is scheduled; it is set and cleared only inside
   * synchronized methods.
   */
  private volatile ScheduledFuture beepTask;

  private final NotificationService service;

  public OsBeepHandler(final NotificationService service)
  {
    super();
    if (service == null)
    {
      throw new IllegalArgumentException("The NotificationService instance cannot be null.");
    }
    this.service = service;
  }

  @Override
  public synchronized void publish(final LogRecord record)
  {
    if (!isLoggable(record))
    {
      return;
    }
    // Only the first loggable record starts the alarm, and the task keeps using that record; later
    // records are dropped until stopBeeping clears beepTask.
    if (beepTask == null)
    {
      final Runnable beeper = new Runnable()
      {
        public void run()
        {
          produceBeep(record);
        }
      };
      beepTask = EXECUTOR.scheduleAtFixedRate(beeper, 0, 1, TimeUnit.SECONDS);
    }
  }

  @Override
  public void close()
  {
    stopBeeping();
  }

  @Override
  public void flush()
  {
    // Ignore
  }

  @Override
  protected void produceBeep(final LogRecord record)
  {
    produceBeep(record, false);
  }

  private void produceBeep(final LogRecord record, final boolean isTestBeep)
  {
    if (NotificationServiceState.getInstance().isNotificationServiceAlive())
    {
      NotificationEvent beepEvent = null;
      if (isTestBeep)
      {
        beepEvent = new TestAudibleAlertEvent(1);
      }
      else
      {
        beepEvent = new AudibleAlertEvent(1);
      }

      // Failures are reported rather than thrown, because an exception escaping a fixed-rate task
      // would suppress all of its later runs.
      try
      {
        service.sendNotificationEvent(beepEvent);
      }
      catch (IOException ioe)
      {
        reportError("An error occurred sending the audible alert event to the Notification Service Applet", ioe, ErrorManager.GENERIC_FAILURE);
      }
    }
    else
    {
      try
      {
        Desktop.getInstance().beep();
      }
      catch (DesktopException de)
      {
        reportError("An error occurred producing an audible alert via the legacy methods", de, ErrorManager.GENERIC_FAILURE);
      }
    }
  }

  @Override
  protected synchronized void stopBeeping()
  {
    if (beepTask != null)
    {
      // cancel(true) also interrupts a beep in progress; clearing the field lets the next publish
      // start a new alarm.
      beepTask.cancel(true);
      beepTask = null;
    }
  }

  @Override
  public void testConfiguration(final NotificationConfig config, final LogRecord message)
  {
    if (config == null)
    {
      throw new IllegalArgumentException("The NotificationConfig instance cannot be null.");
    }

    if (message == null)
    {
      throw new IllegalArgumentException("The LogRecord instance cannot be null.");
    }

    final TestBeepTask testBeepTask = new TestBeepTask(TEST_BEEP_DURATION);
    final ScheduledFuture beeper = EXECUTOR.scheduleAtFixedRate(testBeepTask, 0, 1, TimeUnit.SECONDS);
    testBeepTask.setBeepTask(beeper);
  }

  private class TestBeepTask implements Runnable
  {
    private ScheduledFuture beepTask;

    private long numBeeps;

    public TestBeepTask(final long numBeeps)
    {
      this.numBeeps = numBeeps;
    }

    public void run()
    {
      // With the default of 5, this beeps on the runs at 0 to 4 seconds and cancels its own future
      // on the run at 5 seconds.
      if (numBeeps <= 0)
      {
        if (beepTask != null)
        {
          beepTask.cancel(true);
        }
        return;
      }
      produceBeep(null, true);
      numBeeps--;
    }

    public synchronized void setBeepTask(final ScheduledFuture beepTask)
    {
      this.beepTask = beepTask;
    }
  }
}
