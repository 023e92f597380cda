package com.pelravex.system.device.storage;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.storage.io.MediaReader;
import com.pelravex.system.device.storage.io.MediaWriter;
import com.pelravex.system.device.storage.partitionscheme.PartitionTable;
import com.pelravex.system.device.storage.partitionscheme.UnknownPartitionSchemeException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents storage media presented by the underlying operating system and/or storage controller.
 * This does not imply a file system is available.
 */
public class StorageMedia extends SystemObject
{
	/**
	 * Implementation for objects that implement StorageMedia (those objects that are dumb devices).
	 * Usually, there is a one-to-one relationship between the media and the device, as is often the
	 * case with an optical device.
	 */
	private StorageMedia(final StorageDevice storageDevice, final long fundamentalUnitSize,
			final long size, final long handle, final String name, final String auxiliaryID, final String identifier)
	{
		// This adapts loose values to Properties. Raw properties are always a new empty map.
		this(new StorageMedia.Properties(){
			public Map getRawProperties(){return new HashMap();}
			public StorageDevice getStorageDevice(){return storageDevice;}
			public String getName(){return name;}
			public long getFundamentalUnitSize(){return fundamentalUnitSize;}
			public long getSize(){return size;}
		}, handle, auxiliaryID, identifier);
	}

	protected StorageMedia(StorageMedia.Properties properties, long handle, String auxiliaryID, String identifier)
	{
		// The name is taken from the properties once, at construction.
		super(properties, handle, properties.getName(), auxiliaryID, identifier);
		// The StorageDevice must also be a Device, or this cast throws ClassCastException. A null
		// device passes the cast.
		storageDevice = (Device)properties.getStorageDevice();
		fundamentalUnitSize = properties.getFundamentalUnitSize();
		size = properties.getSize();
        // Native code is asked about writability and ejectability only here. isWritable and
        // isEjectable return these stored results and never query again.
        bWritable = IsWritable();
        bEjectable = IsEjectable();
	}

	/** Retrieves the object designed to be used with the storage device. */
	public final Device getStorageDevice(){return storageDevice;}
	/** Retrieves the smallest division of data on this media.  Typically, this is 512 bytes. */
	public final long getFundamentalUnitSize(){return fundamentalUnitSize;}
	/**
	 * Retrieves the size of the logical unit.
	 * @return the size of the logical unit in bytes.
	 */
	public final long getSize(){return size;}

	/**
	 * Loads the partition table
	 * @return returns the partition table if one could be identified on the storage media.
	 * @throws UnknownPartitionSchemeException if the partition scheme could not be determined.
	 * @throws IOException if an I/O error occurred when trying to read the disk header.
	 */
	public PartitionTable loadPartitionTable() throws UnknownPartitionSchemeException, IOException
	{
		try
		{
			// The cache is replaced only when the native load returns. If it throws, the
			// previously cached table stays.
			partitionTable = LoadPartitionTable();
			return getCachedPartitionTable();
		}
		catch(IOException ioe)
		{
			// This is rethrown unchanged so callers see the declared exception type.
			throw ioe;
		}
		catch(UnknownPartitionSchemeException upse)
		{
			throw upse;
		}
		catch(Throwable th)
		{
			// Any other Throwable from native code, including an Error, is wrapped as an
			// IOException with the original kept as cause.
			IOException ioe = new IOException(th.getMessage());
			ioe.initCause(th);
			throw ioe;
		}
	}
	
	/**
	 * Retrieves the partition table that was previously loaded for this media.  Once a partition table
	 * is loaded via <code>loadPartitionTable</code>, this will return that partition table until
	 * <code>loadPartitionTable</code> is called again.
	 * @return the previously <code>loadPartitionTable()</code>ed partition or <code>null</code> if no partition
	 * table has been loaded.
	 */
	public PartitionTable getCachedPartitionTable()
	{
		return partitionTable;
	}

	/**
	 * Get an accessor for the underlying storage media.
	 * @return an accessor for the underlying media.
	 * @throws IOException if the media is not accessible.
	 */
	public MediaReader getReader() throws IOException
	{
	  return GetReader();
	}

	/**
	 * Retrieves a <code>MediaWriter</code>, if applicable.
	 * @return a <code>MediaWriter</code>.
	 * @throws IOException if the media is not writable.
	 */
	public MediaWriter getWriter() throws IOException
	{
	  return GetWriter();
	}
	
	/**
	 * This returns the raw name the OS assigned to this object.  Generally, this should
	 * not be used.  The equivalent of <code>getSystemName()</code> is <code>getName()</code>
	 * @return the name at the moment from SystemObject.getName()
	 */
	public String getSystemName()
	{
		// A super call skips any getName override in this class or its subclasses.
		return super.getName();
	}
	
	/**
	 * Gets whether or not this media is accessible.  If an ejectable device becomes ejected,
	 * this will return 'false'.  For certain devices, sometimes querying this all-up is not
	 * possible (for example, shared storage may be harder to determine if it has been disconnected).
	 * Therefore, applications should be able to recover from IOExceptions.
	 * @return <code>true</code> if the device seems accessible.
	 */
	public boolean isAccessible()
	{
		// Unlike isWritable and isEjectable, this queries native code on every call.
		return IsAccessible();
	}
	
	/**
	 * Gets whether or not this media is ejectable.
	 * @return <code>true</code> if this device is allowed to be ejected, <code>false</code> otherwise.
	 */
	public boolean isEjectable()
	{
	  return bEjectable;
	}

	/**
	 * Gets whether or not this media is writable.
	 * @return <code>true</code> if this device is allowed to be written to, <code>false</code> otherwise.
	 */
	public boolean isWritable()
	{
	  return bWritable;
	}
	
	/**
	 * Retrieves the system name for this media.
	 * @return the system name.
	 */
	public String toString()
	{
		return getSystemName();
	}
	
	protected final Device storageDevice;
	protected final long fundamentalUnitSize;
	protected final long size;
	private final boolean bWritable;
	private final boolean bEjectable;
	/**
	 * This stays null until the first successful loadPartitionTable.
	 */
	protected PartitionTable partitionTable = null;

	protected native PartitionTable LoadPartitionTable() throws UnknownPartitionSchemeException, IOException;
	protected native boolean IsAccessible();
	protected native boolean IsEjectable();
	protected native boolean IsWritable();
	protected native MediaReader GetReader() throws IOException;
	protected native MediaWriter GetWriter() throws IOException;

	/** Implemented by all classes that want to construct a StorageMedia instance.*/
	public interface Properties extends SystemObject.Properties
	{
		/** Retrieves the device the object is for. */
		public StorageDevice getStorageDevice();
		/** Retrieves the system specific name for this object. */
		public String getName();
		/** Retrieves the smallest division of data on this media.  Typically, this is 512 bytes.*/
		public long getFundamentalUnitSize();
		/** Retrieves the size of the logical unit. */
		public long getSize();
	}
}
