package com.pelravex.service.notification;

import java.util.EventListener;

/**
 * Receives the events passed through the {@link NotificationService}.
 */
public interface
NotificationEventListener
extends EventListener
{
    /**
     * Called on the dispatch thread of the notification service for every
     * event sent to it.
     *
     * @param event the event; never null
     */
    void eventReceived (NotificationEvent event);
}
