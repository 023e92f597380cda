package com.pelravex.service.notification;

import java.util.logging.Level;

/**
 * Asks the notification clients to show a message to the user.
 */
public class
VisualAlertEvent
extends NotificationEvent
{
    /**
     * The kinds of visual alert.
     */
    public enum VisualAlertLevel
    {
        ERROR,
        WARNING,
        INFORMATION
    }

    private final String title;
    private final String message;
    private final VisualAlertLevel level;

    /**
     * @param title the title of the alert
     * @param message the text of the alert
     * @param level the kind of the alert
     */
    public VisualAlertEvent (String title, String message, VisualAlertLevel level)
    {
        this.title = title;
        this.message = message;
        this.level = level;
    }

    /**
     * Converts a logging level to the kind of visual alert: SEVERE is an
     * error, WARNING a warning, and every other level information.
     *
     * @param level the logging level
     * @return the kind of visual alert for the level
     */
    public static VisualAlertLevel
    translateLevel (Level level)
    {
        if (level == Level.SEVERE)
            return VisualAlertLevel.ERROR;
        else if (level == Level.WARNING)
            return VisualAlertLevel.WARNING;
        else
            return VisualAlertLevel.INFORMATION;
    }

    /**
     * @return the title of the alert
     */
    public String
    getTitle ()
    {
        return this.title;
    }

    /**
     * @return the text of the alert
     */
    public String
    getMessage ()
    {
        return this.message;
    }

    /**
     * @return the kind of the alert
     */
    public VisualAlertLevel
    getLevel ()
    {
        return this.level;
    }

    @Override public String
    toString ()
    {
        return super.toString () + "[" + this.level + ", " + this.title + "]";
    }
}
