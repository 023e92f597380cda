package com.pelravex.service.notification;

/**
 * Asks the notification clients to beep.
 */
public class
AudibleAlertEvent
extends NotificationEvent
{
    private final int count;

    /**
     * @param count the number of beeps
     */
    public AudibleAlertEvent (int count)
    {
        this.count = count;
    }

    /**
     * @return the number of beeps
     */
    public int
    getCount ()
    {
        return this.count;
    }

    @Override public String
    toString ()
    {
        return super.toString () + "[" + this.count + "]";
    }
}
