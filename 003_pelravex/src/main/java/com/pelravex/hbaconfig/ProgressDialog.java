package com.pelravex.hbaconfig;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.jdesktop.swingworker.SwingWorker;

/**
 * A dialog with a message, an indeterminate progress bar and a Cancel button, shown while
 * {@link #doInBackground()} runs on a worker thread. When it ends the dialog closes and one of
 * {@link #completed}, {@link #failed} or {@link #cancelled} runs on the event dispatch thread.
 * Cancel interrupts the work.
 * <p>
 * By default {@link #execute()} returns at once. A synchronous dialog's execute returns only when
 * the work has ended, which needs a modal dialog when called on the event dispatch thread; its
 * result is then at hand through {@link #get()}.
 */
public abstract class ProgressDialog extends JDialog implements Future<Object>
{
   private final Worker worker = new Worker();
   private boolean asynchronous = true;

   private final AbstractAction cancelAction = new AbstractAction("Cancel")
   {
      public void actionPerformed(ActionEvent e)
      {
         setEnabled(false);
         worker.cancel(true);
      }
   };

   public ProgressDialog(Frame owner, String title, String message)
   {
      super(owner, title);
      JProgressBar progress = new JProgressBar();
      progress.setIndeterminate(true);
      getContentPane().setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                                                      GridBagConstraints.CENTER,
                                                      GridBagConstraints.HORIZONTAL,
                                                      new Insets(12, 20, 8, 20), 0, 0);
      getContentPane().add(new JLabel("<html>" + message + "</html>"), gbc);
      gbc.insets = new Insets(8, 20, 8, 20);
      getContentPane().add(progress, gbc);
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets = new Insets(8, 20, 12, 20);
      getContentPane().add(new JButton(cancelAction), gbc);
      setResizable(false);
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      pack();
      setLocationRelativeTo(owner);
   }

   /** The work; its result goes to {@link #completed}. */
   protected abstract Object doInBackground() throws Exception;

   /** Runs on the event dispatch thread when the work ended with a result. */
   protected void completed(Object result)
   {
   }

   /** Runs on the event dispatch thread when the work threw. */
   protected void failed(Throwable cause)
   {
   }

   /** Runs on the event dispatch thread when the work was cancelled. */
   protected void cancelled()
   {
   }

   public void setAsynchronous(boolean asynchronous)
   {
      this.asynchronous = asynchronous;
   }

   public boolean isAsynchronous()
   {
      return asynchronous;
   }

   /** Starts the work and shows the dialog. */
   public void execute()
   {
      worker.execute();
      if (!asynchronous && !isModal())
      {
         throw new IllegalStateException("A synchronous progress dialog must be modal");
      }
      if (asynchronous && isModal())
      {
         // A modal dialog would block the caller; it is shown once the caller has returned.
         EventQueue.invokeLater(new Runnable()
         {
            public void run()
            {
               if (!worker.isDone())
               {
                  setVisible(true);
               }
            }
         });
      }
      else if (!worker.isDone())
      {
         setVisible(true);
      }
   }

   public boolean cancel(boolean mayInterruptIfRunning)
   {
      return worker.cancel(mayInterruptIfRunning);
   }

   public boolean isCancelled()
   {
      return worker.isCancelled();
   }

   public boolean isDone()
   {
      return worker.isDone();
   }

   public Object get() throws InterruptedException, ExecutionException
   {
      return worker.get();
   }

   public Object get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException
   {
      return worker.get(timeout, unit);
   }

   private final class Worker extends SwingWorker<Object, Void>
   {
      protected Object doInBackground() throws Exception
      {
         return ProgressDialog.this.doInBackground();
      }

      protected void done()
      {
         setVisible(false);
         dispose();
         if (isCancelled())
         {
            cancelled();
            return;
         }
         try
         {
            completed(get());
         }
         catch (ExecutionException ee)
         {
            failed(ee.getCause());
         }
         catch (InterruptedException ie)
         {
            failed(ie);
         }
      }
   }
}
