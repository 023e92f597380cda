package com.pelravex.system.device.storage.partitionscheme;

import com.pelravex.system.device.storage.StorageEntity;

/**
 * Extents of one table are ordered by start offset; comparing extents of different tables throws
 * rather than ordering them. The end offset is inclusive, start + length - 1 in
 * PartitionTableExtentImpl, so a zero-length extent ends one byte before it starts.
 */
public interface PartitionTableExtent extends Comparable, StorageEntity
{
	/**
	 * If the other object is a subclass of PartitionTableExtent for the same PartitionTable, this
	 * will return values parallel to those returned by
	 * {@linkplain java.lang.Comparable#compareTo(java.lang.Object) Comparable.compareTo(Object)}.
	 *
	 * @param other The object to which this should be compared.
	 * @return +1 (greater), -1 (in ascending order this comes first), 0
	 * @throws ClassCastException If the object being compared is incompatible (for example, if it's for a different partition table)
	 */
	public int compareTo(Object other)
			throws ClassCastException;

	/**
	 * If the <code>other</code> parameter is a subclass of PartitionTableExtent for the same PartitionTable, this will return values parallel to those returned by Comparable.compareTo(Object).
	 *
	 * @param other The object to which this should be compared.
	 * @return +1 (greater), -1 (in ascending order this comes first), 0
	 * @throws ClassCastException If the object being compared is incompatible (for example, if it's for a different partition table)
	 */
	public int compareTo(PartitionTableExtent other)
			throws ClassCastException;

	/**
	 * Gets a reference for the PartitionTable instance that contains this extent.
	 *
	 * @return The partition table in which this extent instance resides.
	 */
	public PartitionTable getPartitionTable();

	/**
	 * Identifies whether this extent still exists.
	 *
	 * @return true if the extent still exists, otherwise false.
	 */
	public boolean exists();

	/**
	 * Gets the starting byte offset for the extent.
	 *
	 * @return The starting byte offset for the extent.
	 */
	public long getStartOffset();

	/**
	 * Gets the ending byte offset for the extent.
	 *
	 * @return The ending byte offset for the extent.
	 */
	public long getEndOffset();

	/**
	 * Gets the extent length.
	 *
	 * @return The length in bytes of the extent.
	 */
	public long getLength();

	/**
	 * Gets a short string which hints to the type of the extent.  These type hints are defined to be implementation
	 * dependent.
	 *
	 * @return The type hint for the extent.
	 */
	public String getTypeHint();

	/**
	 * Gets a description of the extent.
	 *
	 * @return The description of the extent.
	 */
	public String getDescription();
}
