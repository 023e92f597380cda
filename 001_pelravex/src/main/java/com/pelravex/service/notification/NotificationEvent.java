package com.pelravex.service.notification;

/**
 * The common type of the events passed through the {@link NotificationService},
 * serialized to and from its clients in other processes.
 */
public abstract class
NotificationEvent
implements java.io.Serializable
{
    protected NotificationEvent ()
    {
    }

    @Override public String
    toString ()
    {
        return getClass ().getSimpleName ();
    }
}
