package com.pelravex.attomgtd.health;

import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.system.device.ata.SmartAttribute;
import com.pelravex.system.device.ata.SmartData;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.DataFormatException;

/**
 * <p>BinaryHealthRecord objects are used to store health values for a single
 * health log entry within a raw memory byte buffer. Each record holds the
 * SCSI and SMART health values of a device at a given time.</p>
 * 
 * <p>The SMART attributes are stored in ascending order by the attribute
 * ID, starting at the initial attribute position and then incrementing
 * by one attribute size per each stored attribute.</p>
 */
class BinaryHealthRecord {
	
	// Private class data members
	
	/*
	 * A record occupies a fixed number of bytes, with room for up to 30 SMART
	 * attributes.
	 */
	private static final int MAXIMUM_SMART_ATTRIBUTE_COUNT = 30;
	/**
	 * The layout fits in 512 bytes. Attributes start at offset 50 and take 12 bytes each, so 30 of
	 * them end at offset 410 (50 + 30 × 12).
	 */
	private static final int SIZE = 512;
	
	private static final int VERSION = 1;
	/**
	 * Written as a 32-bit int and compared as an unsigned value on load.
	 */
	private static final long SIGNATURE = FileBackingStore.signatureValue("HREC");

	/**
	 * <p>Flag that is set when the SCSI health data is presented to the
	 * class.</p>
	 */
	private static final int SCSI_HEALTH_PRESENT_FLAG = 1 << 1;
	
	/**
	 * <p>Flag that is set when the SMART health data is presented to the
	 * class.</p>
	 */
	private static final int SMART_PRESENT_FLAG = 1 << 0;
	
	// Indexing values for the raw data
	
	private static final int SIGNATURE_INDEX = 0;
	/**
	 * Field widths: signature 4 bytes, version 2, sequence number 4, timestamp 4, and flags 2 at
	 * offset 14.
	 */
	private static final int VERSION_INDEX = 4;
	private static final int SEQUENCE_NUMBER_INDEX = 6;
	private static final int TIME_STAMP_INDEX = 10;
	private static final int FLAGS_INDEX = 14;
	
	/**
	 * Each SCSI counter is a 4-byte int. Bytes 26 through 47 are never written, so a freshly
	 * allocated record leaves them zero.
	 */
	private static final int SCSI_INFO_EXCEPTIONS_INDEX = 18;
	private static final int SCSI_MEDIUM_DEFECTS_INDEX = 22;
	
	private static final int SMART_STATUS_INDEX = 48;
	private static final int ATTRIBUTE_COUNT_INDEX = 49;
	private static final int ATTRIBUTES_INDEX = 50;
	
	// Private data members
	
	private ByteBuffer buffer;
	
	/*
	 * The decoded health values, kept so that the buffer does not have to be
	 * decoded each time the data is requested.
	 */
	private SmartData smartData;
	/**
	 * These fields are decoded copies of the buffer contents. Nothing in this class changes them
	 * after construction.
	 */
	private ScsiHealthData scsiHealthData;
	private int sequenceNumber;
	private long timeStamp;
	
	
	// Constructors
	
	/**
	 * <p>Creates and returns a BinaryHealthRecord object with the specified
	 * sequence number value and health data, encoded into a new byte buffer.
	 * The timestamp for the health record will be set to the system's current
	 * time.</p>
	 * 
	 * @param sequenceNumber The sequence number for the health record. This must
	 * be greater than zero.
	 * @param scsiHealthData The SCSI data associated with the health record.
	 * This can be null if no SCSI health data exists.
	 * @param smartData The SMART data associated with the health record. This
	 * can be null if no SMART health data exists.
	 */
	public BinaryHealthRecord(int sequenceNumber,
	ScsiHealthData scsiHealthData, SmartData smartData) {
		// Zero and negative sequence numbers are rejected. Records loaded from a buffer are not
		// checked this way.
		if (sequenceNumber < 1) {
			throw new IllegalArgumentException("The sequence number of " +
			Integer.toString(sequenceNumber) + " must be greater " +
			"than zero");
		}
		
		// Check the smart data bounds
		if (smartData != null) {
			// The buffer only has room for 30 attributes, so 31 or more are rejected here before
			// anything is encoded.
			int attributesCount = smartData.getSmartAttrs().size();
			
			if (attributesCount < 0 || attributesCount >
			MAXIMUM_SMART_ATTRIBUTE_COUNT) {
				throw new IllegalArgumentException("The smart data " +
				"attributes count of " + Integer.toString(attributesCount) +
				" is out of bounds from 0 to " + MAXIMUM_SMART_ATTRIBUTE_COUNT);
			}
		}
		
		this.sequenceNumber = sequenceNumber;
		this.scsiHealthData = scsiHealthData;
		this.smartData = smartData;
		// The time is kept in whole seconds and stored as 32 bits. Decode reads it back unsigned,
		// so values up to 4,294,967,295 seconds round-trip.
		this.timeStamp = System.currentTimeMillis() / 1000;
		
		// ByteBuffer.allocate zero-fills the buffer. The flags therefore start at 0, and unwritten
		// gap bytes stay zero.
		buffer = ByteBuffer.allocate(SIZE).order(FileBackingStore.BYTE_ORDER);
		encode(buffer, this.sequenceNumber, this.timeStamp, this.scsiHealthData,
		this.smartData);
	}
	
	/**
	 * <p>Creates and returns a BinaryHealthRecord object initialized with the
	 * specified byte buffer holding raw encoded health record data.</p>
	 * 
	 * <p>The capacity and limit of the byte buffer must both be at least
	 * BinaryHealthRecord.SIZE.</p>
	 * 
	 * @param buffer The byte buffer of this object.
	 * 
	 * @throws DataFormatException If the data within the buffer is not
	 * correctly formatted for this class.
	 * @throws IllegalArgumentException If the byte buffer limit or capacity are
	 * not large enough.
	 */
	public BinaryHealthRecord(ByteBuffer buffer) throws DataFormatException {
		// All reads use absolute indexes from 0. The record must start at the buffer's index 0,
		// and the buffer's position is ignored.
		if (buffer.capacity() < SIZE) {
			throw new IllegalArgumentException("The buffer size of " +
			Integer.toString(buffer.capacity()) + " must be at least " +
			Integer.toString(SIZE) + " bytes");
		}
		
		if (buffer.limit() < SIZE) {
			throw new IllegalArgumentException("The buffer limit of " +
			Integer.toString(buffer.limit()) + " must be at least " +
			Integer.toString(SIZE) + " bytes");
		}
		
		// Verify the signature
		long signature = ((long) buffer.getInt(SIGNATURE_INDEX)) & 0xFFFFFFFFL;
		if (SIGNATURE != signature) {
			throw new DataFormatException("The signature of 0x" +
			Long.toHexString(signature) + " is invalid");
		}
		
		// Verify the version
		int version = ((int) buffer.getShort(VERSION_INDEX)) & 0xFFFF;
		if (VERSION != version) {
			throw new DataFormatException("The version of " +
			Integer.toString(version) + " is invalid");
		}
		
		this.buffer = buffer;
		// The caller's buffer is kept, not copied. getEncodedData returns its whole backing array,
		// and decoding moves its position.
		decode(this.buffer);
	}
	
	
	// Serialization methods
	
	/**
	 * <p>Helper method for encoding the specified health data into the byte
	 * buffer in a format specific to this class.</p>
	 * 
	 * @param buffer The byte buffer used to store the data.
	 * @param sequenceNumber The current health log's sequence number.
	 * @param timeStamp The current health log's timestamp as the number of
	 * seconds since Epoch.
	 * @param scsiHealthData The SCSI data associated with the health record.
	 * @param smartData The SMART data associated with the health record.
	 */
	private void encode(ByteBuffer buffer, int sequenceNumber, long timeStamp,
	ScsiHealthData scsiHealthData, SmartData smartData) {
		// The signature
		buffer.putInt(SIGNATURE_INDEX, (int) SIGNATURE);
		
		// The version
		buffer.putShort(VERSION_INDEX, (short) VERSION);
		
		// The sequence number
		buffer.putInt(SEQUENCE_NUMBER_INDEX, sequenceNumber);
		
		// The timestamp
		buffer.putInt(TIME_STAMP_INDEX, (int) timeStamp);
		
		// The SCSI health data
		if (scsiHealthData != null) {
			// Read-modify-write, so the SCSI and SMART flags combine. With both present the flags
			// are 0x3.
			int flags = buffer.getShort(FLAGS_INDEX) & 0xFFFF;
			buffer.putShort(FLAGS_INDEX,
			(short) (flags | SCSI_HEALTH_PRESENT_FLAG));
			
			// The casts keep the low 32 bits of each counter.
			buffer.putInt(SCSI_INFO_EXCEPTIONS_INDEX,
			(int) scsiHealthData.getInfoExceptions());
			buffer.putInt(SCSI_MEDIUM_DEFECTS_INDEX,
			(int) scsiHealthData.getMediumDefects());
		}
		
		// The SMART health data
		if (smartData != null) {
			int flags = buffer.getShort(FLAGS_INDEX) & 0xFFFF;
			buffer.putShort(FLAGS_INDEX,
			(short) (flags | SMART_PRESENT_FLAG));

			byte status;
			// Only 0 or 1 is ever written. On load, any non-zero byte counts as good.
			if (!smartData.getSmartStatus()) {
				// Disk is in failing condition (0)
				status = (byte)0;
			} else {
				// Disk is in good condition (1)
				status = (byte)1;
			}
			buffer.put(SMART_STATUS_INDEX, status);
			
			SortedMap<Integer, SmartAttribute> attributes =
			smartData.getSmartAttrs();
			buffer.putShort(ATTRIBUTE_COUNT_INDEX,
			(short) Math.min(MAXIMUM_SMART_ATTRIBUTE_COUNT, attributes.size()));
			
			// Serialize the SMART attributes in the order of their IDs
			int attributeOffset = ATTRIBUTES_INDEX;
			// The SortedMap iterates in ascending ID order, which gives the stored layout its
			// ordering.
			for (Map.Entry<Integer, SmartAttribute> entry :
			attributes.entrySet()) {
				BinarySmartAttribute.encode(buffer, attributeOffset,
				entry.getValue());
				// Each slot is 12 bytes, so the third attribute starts at 50 + 2 × 12 = 74.
				attributeOffset += BinarySmartAttribute.getSize();
			}
		}
	}
	
	/**
	 * <p>Decodes the specified buffer into the fields of this object.</p>
	 * 
	 * <p>The buffer is decoded using the following fields and their defined
	 * byte offsets from the start of the buffer:
	 * <blockdata>
	 * 				sequenceNumber   |  6 bytes
	 * 				timeStamp        | 10 bytes
	 * 				flags            | 14 bytes
	 * 				scsiHealthData   | 18 bytes
	 * 				smartData        | 48 bytes
	 * </blockdata>
	 * </p>
	 * 
	 * @param buf The byte buffer to decode.
	 */
	private void decode(ByteBuffer buf) throws DataFormatException {
		// The sequence number is read as a signed int and not range-checked.
		sequenceNumber = buf.getInt(SEQUENCE_NUMBER_INDEX);
		timeStamp = ((long) buf.getInt(TIME_STAMP_INDEX)) & 0xFFFFFFFFL;
		
		scsiHealthData = loadScsiHealthData(buf);
		smartData = loadSmartData(buf);
	}
	
	/**
	 * <p>Internal helper method to parse the specified buffer for a stored
	 * ScsiHealthData object. A scsi health data object will only be returned
	 * if the flags field of the buffer has its SCSI data flag set, otherwise
	 * null is returned.</p>
	 * 
	 * @param buffer The encoded buffer to parse and retrieve the ScsiHealthData
	 * object from.
	 * 
	 * @return Returns either a ScsiHealthData object from the specified buffer
	 * or null if no such object was found.
	 */
	private static ScsiHealthData loadScsiHealthData(ByteBuffer buffer) {
		// Only the low flag bits are tested, so sign extension from getShort does not matter.
		if ((buffer.getShort(FLAGS_INDEX) & SCSI_HEALTH_PRESENT_FLAG) == 0) {
			return null;
		}
		
		int infoExceptions = (int) (buffer.getInt(SCSI_INFO_EXCEPTIONS_INDEX) &
		0xFFFFFFFFL);
		int medDefects = (int) (buffer.getInt(SCSI_MEDIUM_DEFECTS_INDEX) &
		0xFFFFFFFFL);
		
		return new ScsiHealthData(infoExceptions, medDefects);
	}
	
	/**
	 * <p>Internal helper method to parse the specified buffer for a stored
	 * SmartData object. A smart health data object will only be returned
	 * if the flags field of the buffer has its SMART data flag set, otherwise
	 * null is returned.</p>
	 * 
	 * <p>The attribute count is also verified during the parsing of this
	 * object. If the attribute count is greater than the maximum attribute
	 * count then an exception is thrown.</p>
	 * 
	 * @param buffer The encoded buffer to parse and retrieve the SMART health
	 * data object from.
	 * 
	 * @return Returns either a SmartData object from the specified buffer or
	 * null if no such object was found.
	 * 
	 * @throws DataFormatException If the attribute count is greater than
	 * the maximum allowed attribute count.
	 */
	private static SmartData loadSmartData(ByteBuffer buffer)
	throws DataFormatException {
		// Load in the SMART health data (if it exists)
		int flags = buffer.getShort(FLAGS_INDEX);
		if ((flags & SMART_PRESENT_FLAG) == 0) {
			return null;
		}
		
		// A non-zero status means the disk is in good condition
		byte theStatus = (byte) (buffer.get(SMART_STATUS_INDEX) & 0xFF);
		// Any non-zero byte is treated as good, not just 1.
		boolean status = (theStatus != 0);
		
		SortedMap<Integer, SmartAttribute> attributes =
		new TreeMap<Integer, SmartAttribute>();
		
		// Load up the SMART attributes
		int attributesCount = buffer.get(ATTRIBUTE_COUNT_INDEX) & 0xFF;
		// The count byte is read unsigned (0 to 255). A value above 30 fails here rather than
		// reading past the attribute area.
		if (attributesCount < 0 ||
		attributesCount > MAXIMUM_SMART_ATTRIBUTE_COUNT) {
			throw new DataFormatException("The attributes count of " +
			Integer.toString(attributesCount) + " is out of the bounds " +
			"from 0 to " + MAXIMUM_SMART_ATTRIBUTE_COUNT);
		}
		
		for (int index = 0; index < attributesCount; ++index) {
			// Slot offsets follow the encode layout: 50, 62, 74, and so on.
			int attributeOffset = ATTRIBUTES_INDEX +
			(BinarySmartAttribute.getSize() * index);
			SmartAttribute attribute = BinarySmartAttribute.decode(buffer,
			attributeOffset);
			// If two slots carry the same ID, the later slot replaces the earlier one in the map.
			attributes.put(attribute.getID(), attribute);
		}
		
		return new SmartData(status, attributes);
	}

	/**
	 * Returns the raw encoded byte array containing the health record's
	 * state.
	 * 
	 * @return The raw byte array for the health record.
	 */
	public byte[] getEncodedData() {
		// This is the backing array itself, not a copy. Writes to it change this record's stored
		// bytes but not its decoded fields.
		return buffer.array();
	}
		
	/**
	 * Returns the Scsi health data for the health record. This value can be
	 * null if the health record does not contain any such data.
	 * 
	 * @return The health record's ScsiHealthData or null if this data does
	 * not exist.
	 */
	public ScsiHealthData getScsiHealthData() {
		return scsiHealthData;
	}
	
	/**
	 * <p>Returns the health record sequence number.</p>
	 * 
	 * @return The health record's sequence number.
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}
	
	/**
	 * Returns the SMART data for the health record, or null if this type of
	 * data does not exist.
	 * 
	 * @return The health record's SmartData or null if this data does
	 * not exist.
	 */
	public SmartData getSmartData() {
		return smartData;
	}
	
	/**
	 * Returns the time of the health record creation.
	 * 
	 * @return The health record creation date.
	 */
	public Date getTimeStamp() {
		// Converts seconds back to milliseconds. For example, 1,000 seconds gives a Date at
		// 1,000,000 ms.
		return new Date(timeStamp * 1000L);
	}
	
	/**
	 * <p>Returns the record's defined size for this class. This is the
	 * number of bytes used by this health record.</p>
	 * 
	 * @return The number of bytes used by this class.
	 */
	static int getSize() {
		return SIZE;
	}
	
}
