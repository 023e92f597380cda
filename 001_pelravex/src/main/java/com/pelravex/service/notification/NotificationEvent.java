package com.pelravex.service.notification;

/**
 * The common type of the events passed through the {@link NotificationService}.
 */
public abstract class
NotificationEvent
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
