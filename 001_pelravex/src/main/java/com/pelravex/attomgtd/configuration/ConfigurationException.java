package com.pelravex.attomgtd.configuration;

/**
 * Thrown when a notification configuration is invalid or cannot be loaded, saved or applied.
 */
public class ConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message describes the problem with the configuration
     */
    public ConfigurationException(String message)
    {
        super(message);
    }

    /**
     * @param message describes the problem with the configuration
     * @param cause the exception that caused the problem
     */
    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * @param cause the exception that caused the problem
     */
    public ConfigurationException(Throwable cause)
    {
        super(cause);
    }
}
