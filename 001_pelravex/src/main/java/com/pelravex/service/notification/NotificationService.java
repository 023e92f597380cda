package com.pelravex.service.notification;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
 * Notification clients in other processes on this machine connect to it on
 * the loopback interface, at the port of the system property
 * <code>com.pelravex.service.notification.NotificationService.port</code>
 * (default 54417). Each event sent to the service is also written to every
 * connected client, and each event a client writes is passed to the listeners,
 * both as serialized objects. A client whose connection ends without its
 * STOPPED state is reported to the listeners as STOPPED.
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

    private final List<ObjectOutputStream> clients =
        new CopyOnWriteArrayList<ObjectOutputStream> ();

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
     * Starts the dispatch thread and accepts the notification clients of other
     * processes. Events can be sent only after this call. Calling it again has
     * no effect.
     *
     * @throws IOException if the clients' port cannot be opened; the events
     * still reach the listeners of this process
     */
    public synchronized void
    listen () throws IOException
    {
        if (this.dispatcher == null)
        {
            this.dispatcher = Executors.newSingleThreadExecutor (new ThreadFactory ()
            {
                public Thread newThread (Runnable r)
                {
                    return daemon ("ATTO Notification Thread", r);
                }
            });
            final ServerSocket server = new ServerSocket (
                Integer.getInteger (NotificationService.class.getName () + ".port", 54417),
                50, InetAddress.getLoopbackAddress ());
            start ("ATTO Notification Listener", new Runnable ()
            {
                public void run ()
                {
                    accept (server);
                }
            });
        }
    }

    /**
     * Passes the event to every listener registered when it is dispatched,
     * and to every connected client. The call returns without waiting for the listeners.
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

        post (event, true);
    }

    private void
    post (final NotificationEvent event, final boolean toClients) throws IOException
    {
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
                    if (toClients)
                        forward (event);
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

    private void
    forward (NotificationEvent event)
    {
        for (ObjectOutputStream out : this.clients)
        {
            try
            {
                out.writeObject (event);
                out.reset ();
                out.flush ();
            }
            catch (IOException ioe)
            {
                // The client's reading thread reports it when its connection ends.
                this.clients.remove (out);
            }
        }
    }

    private void
    accept (ServerSocket server)
    {
        while (true)
        {
            try
            {
                final Socket socket = server.accept ();
                final ObjectOutputStream out = new ObjectOutputStream (socket.getOutputStream ());
                out.flush ();
                this.clients.add (out);
                start ("ATTO Notification Client", new Runnable ()
                {
                    public void run ()
                    {
                        receive (socket, out);
                    }
                });
            }
            catch (IOException ioe)
            {
                System.err.println ("The notification service cannot accept a client:");
                ioe.printStackTrace ();
            }
        }
    }

    /**
     * Passes the events of one client to the listeners until its connection
     * ends, then reports it STOPPED unless it said so itself.
     */
    private void
    receive (Socket socket, ObjectOutputStream out)
    {
        StateEvent.State state = null;
        try
        {
            final ObjectInputStream in = new ObjectInputStream (socket.getInputStream ());
            // Only the events of this package, and the Enum base of their states and levels
            in.setObjectInputFilter (ObjectInputFilter.Config.createFilter (
                "com.pelravex.service.notification.*;java.lang.Enum;!*"));
            while (true)
            {
                final NotificationEvent event = (NotificationEvent) in.readObject ();
                if (event instanceof StateEvent)
                    state = ((StateEvent) event).getCurrentState ();
                post (event, false);
            }
        }
        catch (Exception e)
        {
            // The connection ended.
        }
        this.clients.remove (out);
        try
        {
            socket.close ();
            if (state != null && state != StateEvent.State.STOPPED)
                post (new StateEvent (state, StateEvent.State.STOPPED), false);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace ();
        }
    }

    private static void
    start (String name, Runnable r)
    {
        daemon (name, r).start ();
    }

    private static Thread
    daemon (String name, Runnable r)
    {
        final Thread t = new Thread (r, name);
        t.setDaemon (true);
        return t;
    }
}
