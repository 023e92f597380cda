package com.pelravex.service.snmp;

/**
 * Thrown when the SNMP agent or its configuration cannot be set up, changed
 * or used.
 */
public class SnmpException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message describes the problem
     */
    public SnmpException (String message)
    {
        super (message);
    }

    /**
     * @param message describes the problem
     * @param cause the exception that caused the problem
     */
    public SnmpException (String message, Throwable cause)
    {
        super (message, cause);
    }
}
