package com.pelravex.lib.swing.concurrent;

import java.awt.Component;
import java.util.concurrent.Callable;

import javax.swing.JProgressBar;

/**
 * A {@link PopupTaskWrapper} whose popup shows the message above an indeterminate progress bar,
 * for tasks whose progress is not known.
 */
public class IndeterminateProgressPopupTaskWrapper extends PopupTaskWrapper<Object>
{
  @SuppressWarnings("unchecked")
  public IndeterminateProgressPopupTaskWrapper(Callable<?> task, Component parentComponent, String title, Object message, Object... options)
  {
    super((Callable<Object>)task, parentComponent, title, withProgressBar(message), options);
  }

  public IndeterminateProgressPopupTaskWrapper(Runnable task, Component parentComponent, String title, Object message, Object... options)
  {
    super(task, parentComponent, title, withProgressBar(message), options);
  }

  private static Object[] withProgressBar(Object message)
  {
    final JProgressBar progressBar = new JProgressBar();
    progressBar.setIndeterminate(true);
    return new Object[] { message, progressBar };
  }
}
