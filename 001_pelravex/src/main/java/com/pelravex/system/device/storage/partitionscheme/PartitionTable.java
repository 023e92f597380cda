package com.pelravex.system.device.storage.partitionscheme;

import com.pelravex.system.device.storage.StorageEntity;
import com.pelravex.system.device.storage.StorageMedia;
import com.pelravex.system.device.storage.io.MediaFullException;
import com.pelravex.system.device.storage.io.MediaReader;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * A PartitionTable is a parent class for all partition tables.  It provides logic for interpreting several common
 * aspects of partition table semantics.  It does not, however, imbue any knowledge about the data structure
 * of the table.
 */
public abstract class PartitionTable implements StorageEntity
{
	/**
	 * Verbosity flag for partition table implementations, read from a system property.
	 */
	protected static final boolean VERBOSE = Boolean.getBoolean("com.pelravex.system.device.storage.partitionscheme.verbose");

	/**
	 * All of the partitions contained within this partition table.
	 */
	protected final Collection partitions;

	/**
	 * The StorageMedia on which this partition table resides
	 */
	protected final StorageMedia hostMedia;

	/**
	 * If this is a nested partition table, this is the Partition in which it is contained.
	 */
	protected final Partition hostPartition;

	/**
	 * This is set to true when a partition change has been applied but has not been saved to media.
	 */
	private boolean bModified = false;

	/**
	 * The byte range for the table (and the corresponding partition, if relevant).
	 */
	private final long startOffset, length, endOffset;

	/**
	 * Constructor for the host media instance that contains the partition table.
	 *
	 * @param hostMedia The StorageMedia on which this partition table resides.
	 */
	protected PartitionTable(StorageMedia hostMedia)
	{
		// createCollection runs before hostMedia and the offsets are set, and before subclass
		// fields are initialized, so overrides must not read any of them.
		this.partitions = this.createCollection();

		if(hostMedia == null)
			throw new NullPointerException("The storage media must be specified.");
		else
			this.hostMedia = hostMedia;

		this.hostPartition = null;

		this.startOffset = 0;
		// The table covers the whole media. A 1024-byte media gives offsets 0 through 1023; a
		// 0-byte media gives end offset -1, so getPartitionAt rejects every offset.
		this.length = this.hostMedia.getSize();
		this.endOffset = length - 1;
	}

	/**
	 * Constructor for the partition that contains nested partition table information.
	 *
	 * @param partition The partition that hosts the partition table.
	 */
	protected PartitionTable(Partition partition)
	{
		// The same constraint on createCollection applies as in the media constructor.
		this.partitions = this.createCollection();

		if(partition == null)
			throw new NullPointerException("The host partition must be specified.");
		else
			this.hostPartition = partition;

		// Offsets stay absolute on the host media, not relative to the host partition. A partition
		// at 2048 with length 512 gives a table range of 2048 through 2559.
		this.hostMedia = partition.partitionTable.getHostMedia();
		this.startOffset = partition.getStartOffset();
		this.length = partition.getLength();
		this.endOffset = partition.getEndOffset();
	}

	/**
	 * Verifies that the host partition table, under the current partition layout, is valid.  This does not mean that
	 * partitions are valid individually, but that the partitions are valid as a collection.
	 *
	 * @throws PartitionOverlapException If the specified partitions overlap one another
	 * @throws PartitionSchemeException  If any of the partitions are invalid according to the scheme with which
	 *                                   this table is written.
	 */
	public abstract void isValid() throws PartitionOverlapException, PartitionSchemeException;

	/**
	 * Determines whether a partition table is currently editable.
	 *
	 * @throws PartitionSchemeException If the partition table cannot be edited.
	 */
	public abstract void checkEditable() throws PartitionSchemeException;

	/**
	 * Returns the number of partitions currently configured on this PartitionTable.
	 *
	 * @return The number of partitions currently configured on this PartitionTable.
	 */
	public int getPartitionCount()
	{
		return this.partitions.size();
	}

	/**
	 * Returns a so-called soft-limit for the maximum number of partitions that are expected to be used.  This is
	 * not a hard limit.
	 *
	 * @return A soft-limit for the number of partitions that will be addressed by this partition table type.
	 */
	public abstract int getPartitionCountSoftLimit();

	/**
	 * Returns the maximum number of partitions this partition table type can handle.
	 *
	 * @return The maximum number of partitions that may be addressed by this PartitionTable type.
	 */
	public abstract int getMaximumPartitionCount();

	/**
	 * Returns the partition at a given byte offset.
	 *
	 * @param byteOffset The absolute byte offset for which to search.
	 * @return The partition that contains the specified byte offset, or null if none.
	 * @throws IndexOutOfBoundsException If the provided byte offset is outside the byte range of this table.
	 */
	public synchronized Partition getPartitionAt(long byteOffset)
			throws IndexOutOfBoundsException
	{
		// Both bounds are inclusive.
		if(byteOffset < this.getStartOffset() || byteOffset > this.getEndOffset())
			throw new IndexOutOfBoundsException(Long.toString(byteOffset));

		// Returns the first match in collection order. A zero-length partition ends at start - 1
		// and never matches.
		for(Iterator iter = this.partitions.iterator(); iter.hasNext();)
		{
			Partition partition = (Partition) iter.next();
			if(partition.getStartOffset() <= byteOffset && byteOffset <= partition.getEndOffset())
				return partition;
		}

		return null;
	}

	/**
	 * Returns the partitions contained by this partition table.
	 *
	 * @return An iterator over a copy of the partitions.
	 */
	public synchronized Iterator getPartitions()
	{
		// The copy is taken under the lock, so later additions or removals don't disturb the
		// caller's iteration. The partition objects themselves are shared, not copied.
		Collection copy = this.createCollection();
		copy.addAll(this.partitions);

		return copy.iterator();
	}

	/**
	 * Returns all extents, including partitions and formatting information.
	 */
	public abstract Iterator getExtents();

	/**
	 * Returns the total amount of free space that has not been allocated to one or more partitions.
	 *
	 * @return The number of bytes that are free and have not yet been allocated for this PartitionTable.
	 */
	public abstract long getFreeSpaceSize();

	/**
	 * Identifies the largest, single partition that can be created.
	 *
	 * @return The size of the largest single partition that can be created.
	 */
	public abstract long getLargestCreatablePartitionSize();

	/**
	 * Calculates the percentage of the host media that is not free space.  An out-of-range free space ratio
	 * is reported on the standard error stream.
	 *
	 * @return The percentage of the host media in use.
	 */
	public double getUsagePercentage()
	{
		// For example, 256 bytes free of 1024 gives 0.25 and returns 75.0. A media size of 0
		// yields Infinity or NaN, and NaN fails both range checks, so nothing is printed.
		final double freeRatio = (double) this.getFreeSpaceSize() / hostMedia.getSize();

		if(freeRatio > 1.0 || freeRatio < 0.0)
		{
			System.err.println("Invalid free space on: " + hostMedia.getSystemName());
			System.err.println("  Size: " + hostMedia.getSize());
			System.err.println("  Free: " + this.getFreeSpaceSize());
			System.err.println("");
		}

		// An out-of-range ratio is still used, so the result can fall outside 0 to 100.
		return ((1.0 - freeRatio) * 100.0);
	}

	/**
	 * Identifies the media on which this table resides.
	 *
	 * @return the host media for this partition table.
	 */
	public final StorageMedia getHostMedia()
	{
		return this.hostMedia;
	}

	/**
	 * Gets the absolute byte offset at which this table begins.
	 *
	 * @return The absolute byte offset that begins the partition table byte range.
	 */
	public final long getStartOffset()
	{
		return this.startOffset;
	}

	/**
	 * Gets the absolute byte offset at which this table ends.
	 *
	 * @return The absolute byte offset that ends the partition table byte range.
	 */
	public final long getEndOffset()
	{
		return this.endOffset;
	}

	/**
	 * Gets the length of the partition table.
	 *
	 * @return The length, represented by the start and end offset.
	 */
	public final long getLength()
	{
		return this.length;
	}

	/**
	 * Identifies whether the partition table has been modified, but not persisted to media.
	 *
	 * @return true if the partition table has been modified, but not persisted to disk.
	 */
	public boolean isModified()
	{
		return this.bModified;
	}

	/**
	 * Identifies the name of the partition scheme implemented by the partition table.
	 *
	 * @return the partition table type.
	 */
	public abstract String getSchemeName();

	/**
	 * Identifies the description of the partition scheme implemented by the partition table.
	 *
	 * @return the partition table type.
	 */
	public abstract String getSchemeDescription();

	/**
	 * Writes the partition table to media.
	 *
	 * @throws IOException                   If there is a failure writing to media
	 * @throws UnsupportedOperationException If this is a partition table type that has not yet had save functionality implemented.
	 */
	public abstract boolean save() throws UnsupportedOperationException, IOException;

	/**
	 * Creates a partition at offset <code>start</code>.
	 *
	 * @param start The start offset for the partition
	 * @param type  The type to give to the partition that is created.
	 * @return A new partition, placed at the requested <code>start</code> offset.
	 * @throws IllegalArgumentException       If the requested partition type is not permissible
	 * @throws ClassCastException             If the specified partition type is for a different PartitionTable
	 * @throws PartitionTableFullException    If the partition table cannot be made bigger.
	 */
	public abstract Partition createPartition(long start, PartitionType type) throws IllegalArgumentException, ClassCastException, PartitionSchemeException, PartitionTableFullException, MediaFullException;

	/**
	 * Creates a partition with an explicit length.
	 *
	 * @param start  The start offset for the partition
	 * @param length The length of the space allocated for the partition.
	 * @param type   The type of the partition to be created.
	 * @return A new partition, placed at the requested <code>start</code> offset.
	 * @throws IllegalArgumentException       If the requested partition type is not permissible
	 * @throws ClassCastException             If the specified partition type is for a different PartitionTable
	 * @throws PartitionOverlapException      If a partition, with the specified length, cannot be created at the requested offset
	 * @throws PartitionTableFullException    If there isn't space for another partition entry
	 */
	public abstract Partition createPartition(long start, long length, PartitionType type)
			throws IllegalArgumentException, ClassCastException, PartitionOverlapException, PartitionSchemeException, PartitionTableFullException, MediaFullException;

	/**
	 * Removes a partition.
	 *
	 * @param partition The partition that should no longer be referenced.
	 * @return True if the partition was contained by this PartitionTable instance.
	 * @throws IllegalArgumentException If the partition cannot be removed.
	 */
	public synchronized boolean removePartition(Partition partition)
			throws IllegalArgumentException
	{
		// A null partition throws NullPointerException here. A non-removable partition is refused
		// even if it is not in this table. False means the partition was removable but not
		// contained.
		if(!partition.isRemovable())
			throw new IllegalArgumentException(partition.getType() + " partitions can't be deleted.");
		else
		{
			boolean removed = this.partitions.remove(partition);
			if(removed)
				this.bModified = true;
			return removed;
		}
	}

	protected void setModified(boolean bModified)
	{
		this.bModified = bModified;
	}

	/**
	 * Creates the collection used to hold partitions.
	 *
	 * @return A new collection.
	 */
	protected abstract Collection createCollection();

	/**
	 * Finishes the tasks required to declare a partition table saved, including clearing the
	 * <code>modified</code> flag and reloading the partition table from the host media.
	 */
	protected final void saved()
	{
		// Notify each partition that it has been saved.
		for(Iterator iter = this.partitions.iterator(); iter.hasNext();)
		{
			// Partition.saved must not add or remove partitions while this iteration runs.
			Partition partition = (Partition) iter.next();
			partition.saved();
		}

		// The flag is cleared before the reload, so a failed reload still leaves the table marked
		// unmodified.
		bModified = false;

		// Reload the partition table from the host media.
		try
		{
			this.hostMedia.loadPartitionTable();
		}
		catch(Throwable t)
		{
			// Reload failures are only printed; callers of saved never see them.
			t.printStackTrace();
		}
	}

	public String toString()
	{
		String result = "Start offset: " + this.getStartOffset() + ", end offset: " + this.getEndOffset() + "\n";

		// Iterates a copy, so numbering follows collection order at the time of the call.
		Iterator iter = this.getPartitions();
		for(int i = 0; iter.hasNext(); i++)
		{
			Partition partition = (Partition) iter.next();
			result += "Partition " + i + ":  " + partition.toString() + "\n\n";
		}

		return result;
	}

	/**
	 * A PartitionTableFactory is used to instantiate PartitionTables.  The static <code>probe()</code> method asks every
	 * registered factory to recognize the media and returns the table with the highest score.  Factories are added
	 * with <code>PartitionTableFactory.registerTableFactory()</code>.
	 */
	protected static abstract class PartitionTableFactory
	{
		/**
		 * Shared by every table in the process; registration order decides ties during probing.
		 */
		private static final Vector TABLE_FACTORIES = new Vector();

		public static void registerTableFactory(PartitionTableFactory factory)
		{
			TABLE_FACTORIES.add(factory);
		}

		static final PartitionTable probe(StorageMedia media) throws IOException, UnknownPartitionSchemeException
		{
			// One reader is shared by every factory and is closed once in the finally block, even
			// when probing fails.
			final MediaReader reader = media.getReader();
			ProbeScore best = new ProbeScore(null, ProbeScore.UNRECOGNIZED);

			try
			{
				for(int i = 0; i < TABLE_FACTORIES.size(); i++)
				{
					PartitionTableFactory factory = (PartitionTableFactory) TABLE_FACTORIES.elementAt(i);
					// An exception from any factory aborts the whole probe, and no later factory
					// is tried.
					ProbeScore candidate = factory.probe(media, reader);

					// Only a strictly greater score wins, so on equal scores the earlier
					// registered factory is kept. A negative score never replaces the initial
					// UNRECOGNIZED.
					best = (candidate.compareTo(best) > 0) ? candidate : best;
				}
			}
			catch(IOException e)
			{
				System.err.println(e);
				throw e;
			}
			catch(Throwable t)
			{
				IOException e = new IOException(t.getMessage());
				e.initCause(t);

				throw e;
			}
			finally
			{
				reader.close();
			}

			// Also reached when no factory is registered.
			if(best.getScore() == ProbeScore.UNRECOGNIZED)
				throw new UnknownPartitionSchemeException(media.getSystemName());
			else
				return best.getPartitionTable();
		}

		protected abstract ProbeScore probe(StorageMedia media, MediaReader reader) throws IOException;

		// Simple comparable helper class for the partition table probe
		protected static final class ProbeScore implements Comparable
		{
			/**
			 * 0x1388 is 5000 and 0x09c4 is 2500, so a conforming match outranks a partial one.
			 */
			public static final int UNRECOGNIZED = 0x0;
			public static final int PARTIALLY_CONFORMING = 0x09c4;
			public static final int CONFORMING = 0x1388;

			private final PartitionTable table;
			private final int score;

			public ProbeScore(PartitionTable table, int score)
			{
				// Only an unrecognized score may lack a table, so a recognized probe result always
				// carries one.
				if(table == null && score != UNRECOGNIZED)
					throw new NullPointerException();

				this.table = table;
				this.score = score;
			}

			protected PartitionTable getPartitionTable()
			{
				return this.table;
			}

			protected int getScore()
			{
				return this.score;
			}

			public int compareTo(Object o) throws ClassCastException
			{
				// Throws ClassCastException for anything that is not a ProbeScore.
				return this.compareTo((ProbeScore) o);
			}

			public int compareTo(ProbeScore other)
			{
				// Only the sign matters, and the difference of any two of the three constants fits
				// in an int.
				return this.score - other.score;
			}
		}
	}

}
