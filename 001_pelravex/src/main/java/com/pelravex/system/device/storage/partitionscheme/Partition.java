package com.pelravex.system.device.storage.partitionscheme;

import com.pelravex.system.device.storage.StorageEntity;
import com.pelravex.system.device.storage.StorageEntityException;
import com.pelravex.system.device.storage.io.MediaReader;
import com.pelravex.system.device.storage.io.MediaWriter;

import java.io.IOException;

/**
 * Partition is the base class for all partitions.  Type information is held by the <code>PartitionType</code>
 * class.  Subclasses should contain any data specific to their partition type.
 */
public abstract class Partition extends PartitionTableExtentImpl
{
	/**
	 * The partition type ID.
	 */
	protected final PartitionType type;

	/**
	 * Constructs a new partition.
	 *
	 * @param partitionTable the partition table that will host this partition.
	 * @param type The partition type
	 * @param startOffset the starting byte offset for the partition.
	 * @param length the length of the partition.
	 * @throws IllegalArgumentException If <code>type</code> is null.
	 */
	protected Partition(PartitionTable partitionTable, PartitionType type, long startOffset, long length) throws IllegalArgumentException
	{
		// The superclass validates the table and the range before the type check, so a bad range
		// is reported even when the type is also null.
		super(partitionTable, startOffset, length);

		if(type == null)
			throw new IllegalArgumentException("Every partition must have a specified type.");

		this.type = type;
		// This runs before subclass field initializers and constructor bodies, so an override of
		// getInitializedContent must not depend on subclass state.
		this.updatableContent = getInitializedContent();
	}

	/**
	 * Identifies whether or not this partition still exists, or has been deleted.
	 *
	 * @return whether or not this partition still exists, or has been deleted.
	 */
	public boolean exists()
	{
		// Membership uses equals, which compares only table, start and length, so any equal
		// partition in the table also counts.
		return partitionTable.partitions.contains(this);
	}

	public String getTypeHint()
	{
		return type.getTypeHint();
	}

	public String getDescription()
	{
		return this.type.getDescription();
	}

	/**
	 * Implemented uniquely by each subclass.
	 *
	 * @return the content of this partition.
	 */
	public StorageEntity getContent() throws IOException, StorageEntityException
	{
		return null;
	}

	// Cached content; set at construction and filled lazily by getUpdatedContent().
	private StorageEntity updatableContent;

	public final StorageEntity getUpdatedContent()
	{
		// Only a non-null result is kept; null from getContent or getInitializedContent means the
		// next call tries again.
		if(updatableContent == null)
		{
			try
			{
				updatableContent = getContent();
			}
			catch(IOException e)
			{
				// A read failure is not cached, so a later call retries getContent.
				return null;
			}
			catch(StorageEntityException e)
			{
				// Content that cannot be interpreted falls back to the initial content, which is
				// cached if non-null.
				updatableContent = this.getInitializedContent();
			}
		}

		return updatableContent;
	}

	/**
	 * Supplies the initial content for this partition, used at construction and when the content cannot be read.
	 *
	 * @return The initial content for this partition, or null.
	 */
	protected StorageEntity getInitializedContent()
	{
		return null;
	}

	/**
	 * Identifies the type of partition.
	 *
	 * @return The type of the partition, as defined by the PartitionTable.
	 */
	public final PartitionType getType()
	{
		return this.type;
	}

	/**
	 * Identifes whether a partition can be removed.
	 *
	 * @return true if this partition can be removed using <code>PartitionTable.removePartition()</code>, otherwise false.
	 */
	public abstract boolean isRemovable();

	/**
	 * @see StorageEntity#getReader()
	 * @return The reader associated with this partition.
	 */
	public final MediaReader getReader() throws IOException
	{
		try
		{
			// An IOException passes through unchanged; any other Throwable from the native call,
			// Errors included, is wrapped with its cause kept.
			return GetReader();
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Throwable t)
		{
			IOException e = new IOException(t.getMessage());
			e.initCause(t);

			throw e;
		}
	}

	/**
	 * @return The writer associated with the media represented by this partition.
	 */
	public final MediaWriter getWriter() throws IOException
	{
		try
		{
			// Same wrapping as getReader.
			return GetWriter();
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Throwable t)
		{
			IOException e = new IOException(t.getMessage());
			e.initCause(t);

			throw e;
		}
	}

	/**
	 * Invoked by the PartitionTable to notify the partition that it has been saved to media.
	 */
	protected void saved()
	{
	}

	protected native MediaReader GetReader() throws IOException;

	protected native MediaWriter GetWriter() throws IOException;

	public String toString()
	{
		final StringBuilder builder = new StringBuilder("Type: ");

		builder.append(getType().getTypeHint());
		builder.append("   Description: ");
		builder.append(getType().getDescription());
		builder.append("   Starting byte offset: ");
		builder.append(getStartOffset());
		builder.append(" bytes");
		builder.append("   Length: ");
		builder.append(this.getLength());

		return builder.toString();
	}
}
