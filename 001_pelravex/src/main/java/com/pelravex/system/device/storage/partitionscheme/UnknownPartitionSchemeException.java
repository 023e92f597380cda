/*
 * Thrown by the factory probe when no registered factory scores above UNRECOGNIZED, carrying the
 * media's system name as its message.
 */
package com.pelravex.system.device.storage.partitionscheme;

public class UnknownPartitionSchemeException extends PartitionSchemeException
{
	public UnknownPartitionSchemeException()
	{
	}

	public UnknownPartitionSchemeException(String message)
	{
		super(message);
	}

	public UnknownPartitionSchemeException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UnknownPartitionSchemeException(Throwable cause)
	{
		super(cause);
	}
}
