/*
 * Common parent of the corrupt-partition, overlap and unknown-scheme exceptions, so one catch
 * covers them; constructors forward message and cause to StorageEntityException.
 */
package com.pelravex.system.device.storage.partitionscheme;

import com.pelravex.system.device.storage.StorageEntityException;

public class PartitionSchemeException extends StorageEntityException
{
	public PartitionSchemeException()
	{
	}

	public PartitionSchemeException(String message)
	{
		super(message);
	}

	public PartitionSchemeException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PartitionSchemeException(Throwable cause)
	{
		super(cause);
	}
}
