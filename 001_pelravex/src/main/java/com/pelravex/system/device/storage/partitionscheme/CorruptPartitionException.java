/*
 * Exception type under PartitionSchemeException; each constructor hands its message and cause
 * unchanged to the superclass constructor.
 */
package com.pelravex.system.device.storage.partitionscheme;

public class CorruptPartitionException extends PartitionSchemeException
{
	public CorruptPartitionException()
	{
	}

	public CorruptPartitionException(String message)
	{
		super(message);
	}

	public CorruptPartitionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CorruptPartitionException(Throwable cause)
	{
		super(cause);
	}
}
