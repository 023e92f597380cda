package com.pelravex.service.notification;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * The notification service passes every event sent to it to all registered
 * listeners, one event at a time in the order sent, on its own dispatch
 * thread. It runs in the process of the management service.
 * <p>
 * The management service sends state requests and alerts and listens for
 * state and cancel events. A notification client, such as a desktop applet
 * that shows the alerts, registers as a listener, answers a
 * {@link StateRequestEvent} with a {@link StateEvent}, reports its state
 * changes with further StateEvents and sends a
 * {@link CancelAudibleAlertEvent} when the user acknowledges a beep. Without
 * a client no StateEvent is sent, and the management service gives its
 * alerts through the desktop instead.
 */
public final class
NotificationService
{
    private static final NotificationService INSTANCE = new NotificationService ();

    private final List<NotificationEventListener> listeners =
        new CopyOnWriteArrayList<NotificationEventListener> ();

    /**
     * Null until {@link #listen} is called.
     */
    private volatile ExecutorService dispatcher;

    /**
     * @return the notification service of this process
     */
    public static NotificationService
    getInstance ()
    {
        return INSTANCE;
    }

    private NotificationService ()
    {
    }

    /**
     * Starts the dispatch thread. Events can be sent only after this call.
     * Calling it again has no effect.
     */
    public synchronized void
    listen ()
    {
        if (this.dispatcher == null)
        {
            this.dispatcher = Executors.newSingleThreadExecutor (new ThreadFactory ()
            {
                public Thread newThread (Runnable r)
                {
                    final Thread t = new Thread (r, "ATTO Notification Thread");
                    t.setDaemon (true);
                    return t;
                }
            });
        }
    }

    /**
     * Passes the event to every listener registered when it is dispatched.
     * The call returns without waiting for the listeners.
     *
     * @param event the event to send
     * @throws IOException if the service is not listening
     * @throws IllegalArgumentException if event is null
     */
    public void
    sendNotificationEvent (final NotificationEvent event) throws IOException
    {
        if (event == null)
            throw new IllegalArgumentException ("The NotificationEvent cannot be null.");

        final ExecutorService d = this.dispatcher;
        if (d == null)
            throw new IOException ("The notification service is not listening.");

        try
        {
            d.execute (new Runnable ()
            {
                public void run ()
                {
                    dispatch (event);
                }
            });
        }
        catch (RejectedExecutionException ree)
        {
            throw new IOException ("The notification service cannot send " + event, ree);
        }
    }

    /**
     * @param listener receives every event sent after this call
     * @throws IllegalArgumentException if listener is null
     */
    public void
    addNotificationEventListener (NotificationEventListener listener)
    {
        if (listener == null)
            throw new IllegalArgumentException ("The NotificationEventListener cannot be null.");

        this.listeners.add (listener);
    }

    private void
    dispatch (NotificationEvent event)
    {
        for (NotificationEventListener l : this.listeners)
        {
            try
            {
                l.eventReceived (event);
            }
            catch (RuntimeException re)
            {
                // One failing listener does not keep the event from the others.
                System.err.println ("A NotificationEventListener failed on " + event + ":");
                re.printStackTrace ();
            }
        }
    }
}
