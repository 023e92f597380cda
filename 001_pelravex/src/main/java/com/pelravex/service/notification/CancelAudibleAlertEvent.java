package com.pelravex.service.notification;

/**
 * Sent by a notification client when the user acknowledges an audible
 * alert, so that the beeping stops.
 */
public class
CancelAudibleAlertEvent
extends NotificationEvent
{
    public CancelAudibleAlertEvent ()
    {
    }
}
