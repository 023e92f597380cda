/*
 * Runs a task through TaskWrapper and shows a Swing dialog only if the task is still running after
 * a delay. As the before-task, ShowPopupTask schedules itself on a shared single-thread executor,
 * and when it fires it moves to the Event Dispatch Thread and shows a JOptionPane dialog unless
 * m_taskDone is set. As the after-task, AfterTask sets m_taskDone, cancels the scheduled show and
 * queues PopupDisposerTask on the Event Dispatch Thread to hide and dispose any dialog. Pressing
 * the cancel button cancels the wrapped task with interruption.
 */
package com.pelravex.lib.swing.concurrent;

import com.pelravex.lib.util.concurrent.NamedThreadFactory;
import com.pelravex.lib.util.concurrent.TaskWrapper;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Wraps a Callable on a worker thread and displays a dialog on the Swing
 * Event Dispatch Thread to allow canceling the task if desired.
 */
public class PopupTaskWrapper<V> extends TaskWrapper<V>
{
  /**
   * Option values among the constructor's options set buttons or flags, and any other non-null
   * object becomes a button as it is.
   */
  public enum Option
  {
    CANCELABLE,
    DISMISSIBLE,
    MODAL,
  }

  private final class AfterTask implements Runnable
  {
    public AfterTask()
    {
    }

    @Override
    public void run()
    {
      // Set first so that a show task which fires later, or runs again on the Event Dispatch
      // Thread, returns without creating a dialog.
      m_taskDone = true;

      // cancel(false) does not stop a show task that is already running, and the flag above covers
      // that case.
      m_showPopupFuture.cancel(false);

      // Disposal is queued on the Event Dispatch Thread behind any show task already posted there,
      // so a dialog created by that task is still disposed.
      SwingUtilities.invokeLater(new PopupDisposerTask());
    }
  }

  private final class OptionPaneValueHandler implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      // Only the cancel text triggers cancellation, and any other value, such as the OK text,
      // leaves the task running.
      if("value".equals(evt.getPropertyName()) && CANCEL_TEXT.equals(evt.getNewValue()))
      {
        cancel(true);
      }
    }
  }

  private final class PopupDisposerTask implements Runnable
  {
    public PopupDisposerTask()
    {
    }

    @Override
    public void run()
    {
      // Null when the dialog was never shown, and clearing the field makes a second disposal do
      // nothing.
      if(null != m_popup)
      {
        m_popup.setVisible(false);
        m_popup.dispose();
        m_popup = null;
      }
    }
  }

  private final class ShowPopupTask implements Callable<Object>, Runnable
  {
    private final long m_delayInMilliseconds;

    public ShowPopupTask(long delayInMilliseconds)
    {
      m_delayInMilliseconds = delayInMilliseconds;
    }

    /**
     * Runs on the task's thread as the before-task, and the cast to Runnable selects the schedule
     * overload that later calls run. The future is stored so that AfterTask can cancel it.
     */
    @Override
    public Object call() throws Exception
    {
      // schedules the popup to be shown after the delay unless the task finishes first
      m_showPopupFuture = EXECUTOR_SERVICE.schedule((Runnable)this, m_delayInMilliseconds, TimeUnit.MILLISECONDS);

      return null;
    }

    @Override
    public void run()
    {
      if(m_taskDone)
      {
        return;
      }

      // The scheduled run arrives on the executor thread, so it posts itself to the Event Dispatch
      // Thread and checks m_taskDone again there.
      if(!SwingUtilities.isEventDispatchThread())
      {
        SwingUtilities.invokeLater(this);
        return;
      }

      m_popup = m_optionPane.createDialog(m_parentComponent, m_title);
      // Without DISMISSIBLE the window's close control does nothing, so the buttons are the only
      // way to close the dialog.
      m_popup.setDefaultCloseOperation(m_dismissible ? WindowConstants.HIDE_ON_CLOSE : WindowConstants.DO_NOTHING_ON_CLOSE);
      // Applies the MODAL option, and for a modal dialog setVisible(true) does not return until
      // the dialog is hidden.
      m_popup.setModal(m_modal);
      m_popup.setVisible(true);
    }
  }

  /**
   * One executor is shared by all instances and only schedules dialogs, while the tasks themselves
   * run on whichever thread calls run.
   */
  private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(
      PopupTaskWrapper.class.getSimpleName() + "-Worker"));
  private static final String CANCEL_TEXT;
  private static final String OK_TEXT;
  private static final long POPUP_DELAY_MILLISECONDS = 500;

  static
  {
    // Uses the look and feel's button labels so that the handler's comparison matches the button
    // shown, with fixed labels when none is set.
    Object obj = UIManager.getString("OptionPane.cancelButtonText");
    CANCEL_TEXT = obj != null ? (String)obj : "Cancel";
    obj = UIManager.getString("OptionPane.okButtonText");
    OK_TEXT = obj != null ? (String)obj : "OK";
  }

  private boolean m_dismissible;
  private boolean m_modal;
  private final JOptionPane m_optionPane;
  private final Component m_parentComponent;
  private volatile JDialog m_popup;
  private volatile ScheduledFuture<?> m_showPopupFuture;
  private volatile boolean m_taskDone;
  private final String m_title;

  public PopupTaskWrapper(Callable<V> task, Component parentComponent, String title, Object message, Object... options)
  {
    // Both before-task and after-task start as null (wrapRunnable returns null for null) and are
    // replaced just below through the protected fields.
    super(wrapRunnable((Runnable)null), task, (Runnable)null);

    // With 500 ms, a task that ends within half a second never shows a dialog.
    final long popupDelayInMilliseconds = POPUP_DELAY_MILLISECONDS;
    m_beforeTask = new ShowPopupTask(popupDelayInMilliseconds);
    m_afterTask = new AfterTask();
    m_dismissible = false;
    m_parentComponent = parentComponent;
    m_taskDone = false;
    m_title = title;

    // convert options to the option objects that JOptionPane understands
    int optionPaneOptionType = JOptionPane.DEFAULT_OPTION;
    // The set drops duplicates, so CANCELABLE given twice yields one Cancel button, and a HashSet
    // keeps no fixed button order.
    final Set<Object> optionPaneOptions = new HashSet<Object>();
    for(final Object option : options)
    {
      if(null == option)
      {
        continue;
      }
      else if(option instanceof Option)
      {
        switch((Option)option)
        {
          case CANCELABLE:
          {
            optionPaneOptions.add(CANCEL_TEXT);
            break;
          }
          case DISMISSIBLE:
          {
            m_dismissible = true;
            optionPaneOptions.add(OK_TEXT);
            break;
          }
          case MODAL:
          {
            m_modal = true;
            break;
          }
          default:
            break;
        }
      }
      else
      {
        optionPaneOptions.add(option);
      }
    }

    m_optionPane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, optionPaneOptionType, null, optionPaneOptions.toArray(), null);
    // The value property changes when a button is pressed, which is what the handler listens for.
    m_optionPane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new OptionPaneValueHandler());
  }

  public PopupTaskWrapper(Runnable task, Component parentComponent, String title, Object message, Object... options)
  {
    this(task, null, parentComponent, title, message, options);
  }

  public PopupTaskWrapper(Runnable task, V result, Component parentComponent, String title, Object message, Object... options)
  {
    // A null Runnable gives a null task, and the wrapper then yields null.
    this(wrapRunnable(task, result), parentComponent, title, message, options);
  }
}
