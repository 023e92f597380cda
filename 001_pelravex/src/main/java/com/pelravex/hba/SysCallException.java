/*
 * IOException for failed system calls. The message is optional, and a cause is attached through
 * initCause.
 */
package com.pelravex.hba;

import java.io.IOException;

public class SysCallException extends IOException
{
	public SysCallException()
	{
	}
	
	public SysCallException(String message)
	{
		super(message);
	}

	public SysCallException(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}

	public SysCallException(Throwable cause)
	{
		initCause(cause);
	}

}
