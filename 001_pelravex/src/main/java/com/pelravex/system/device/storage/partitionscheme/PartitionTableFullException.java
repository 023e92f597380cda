/*
 * Declared by createPartition for a table with no room for another entry; it derives from
 * CapacityException rather than PartitionSchemeException, and its constructors only forward.
 */
package com.pelravex.system.device.storage.partitionscheme;

import com.pelravex.system.device.storage.io.CapacityException;

public class PartitionTableFullException extends CapacityException
{
	public PartitionTableFullException()
	{
	}

	public PartitionTableFullException(String message)
	{
		super(message);
	}

	public PartitionTableFullException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PartitionTableFullException(Throwable cause)
	{
		super(cause);
	}
}
