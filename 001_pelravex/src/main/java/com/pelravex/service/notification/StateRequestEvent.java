package com.pelravex.service.notification;

/**
 * Asks the notification clients to report their state with a
 * {@link StateEvent}.
 */
public class
StateRequestEvent
extends NotificationEvent
{
    public StateRequestEvent ()
    {
    }
}
