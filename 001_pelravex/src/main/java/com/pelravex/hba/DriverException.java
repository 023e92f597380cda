package com.pelravex.hba;

import java.io.IOException;

/**
 * Thrown when the driver reports an error or does not support an operation. The String
 * constructor must stay public; it is also invoked reflectively.
 */
public class DriverException extends IOException
{
	public DriverException(String message)
	{
		super(message);
	}

	public DriverException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DriverException(Throwable cause)
	{
		super(cause);
	}
}
