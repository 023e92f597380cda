package com.pelravex.system.device.storage.partitionscheme;

/**
 * PartitionType provides a container for ID and semantic information for a partition.
 * <p/>
 * Types are compared by their enclosed object using equals(), so comparisons by reference
 * (eg., Partition.getType() == TYPE_xxxxx) should not be performed.
 */
public abstract class PartitionType
{
	/**
	 * The type identifier
	 */
	protected final Object contents;

	/**
	 * Constructs a new PartitionType subclass.
	 *
	 * @param objContent The value to encapsulate.  This must be unique for each specific partition type.
	 */
	protected PartitionType(Object objContent)
	{
		// equals and hashCode both call into contents, so it must never be null.
		if(objContent == null)
			throw new NullPointerException();

		this.contents = objContent;
	}

	/**
	 * Gets the content of the partition type.
	 *
	 * @return The value or object that was passed into the PartitionType during construction.
	 */
	protected final Object getContents()
	{
		return this.contents;
	}

	/**
	 * Identifes the common name for the partition type.
	 *
	 * @return The type of the partition, as defined by the type value.
	 */
	public abstract String getTypeHint();

	/**
	 * Describes the type of a partition.
	 *
	 * @return A String describing the partition type.
	 */
	public abstract String getDescription();

	public boolean equals(Object other)
	{
		if(other instanceof PartitionType)
			return this.equals((PartitionType) other);
		else
			return false;
	}

	public boolean equals(PartitionType other)
	{
		// Only contents count, so types of different subclasses with equal contents are equal. A
		// null argument throws NullPointerException.
		return contents.equals(other.contents);
	}

	public int hashCode()
	{
		// Matches equals, so equal types hash alike and work as map keys.
		return this.getContents().hashCode();
	}

	public String toString()
	{
		return "Partition type- " + contents + " (" + getTypeHint() + "): " + getDescription();
	}
}
