package com.pelravex.service.notification;

/**
 * Asks the notification clients to beep in a test of the notification
 * configuration.
 */
public class
TestAudibleAlertEvent
extends AudibleAlertEvent
{
    /**
     * @param count the number of beeps
     */
    public TestAudibleAlertEvent (int count)
    {
        super (count);
    }
}
