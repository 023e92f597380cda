/*
 * Overlap error under PartitionSchemeException, declared by isValid and createPartition; each
 * constructor forwards its message and cause unchanged.
 */
package com.pelravex.system.device.storage.partitionscheme;

public class PartitionOverlapException extends PartitionSchemeException
{
	public PartitionOverlapException()
	{
	}

	public PartitionOverlapException(String message)
	{
		super(message);
	}

	public PartitionOverlapException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PartitionOverlapException(Throwable cause)
	{
		super(cause);
	}
}
