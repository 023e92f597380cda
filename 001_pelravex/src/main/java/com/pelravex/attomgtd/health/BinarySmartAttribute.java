package com.pelravex.attomgtd.health;

import com.pelravex.system.device.ata.SmartAttribute;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

/**
 * Internal class for handling the low-level binary conversion of a SMART
 * attribute to and from a byte-buffer. For example, this class will be
 * used by BinaryHealthRecord classes to transform stored SmartAttribute values
 * within a byte array to and from an array of SmartAttribute objects.
 */
class BinarySmartAttribute {

	// Private class data members
	
	private static final int ID_INDEX = 0;
	/**
	 * Layout per attribute: ID at 0, current at 1, worst at 2, threshold at 3, raw data at 4 to 9,
	 * raw status at 10. Byte 11 is left unused.
	 */
	private static final int CURRENT_INDEX = ID_INDEX + 1;
	private static final int WORST_INDEX = CURRENT_INDEX + 1;
	private static final int THRESHOLD_INDEX = WORST_INDEX + 1;
	private static final int RAW_DATA_INDEX = THRESHOLD_INDEX + 1;
	private static final int RAW_STATUS_INDEX = RAW_DATA_INDEX + 6;
	/**
	 * 10 - 3 - 1 = 6 raw data bytes.
	 */
	private static final int RAW_DATA_SIZE = RAW_STATUS_INDEX -
	THRESHOLD_INDEX - 1;
	/**
	 * 10 + 2 = 12 bytes per attribute slot.
	 */
	private static final int SIZE = RAW_STATUS_INDEX + 2;
	
	
	// Constructors
	
	/**
	 * <p>This class should only be used statically, thus getting an
	 * instance of the class is denied.</p>
	 */
	private BinarySmartAttribute() {
		// Enforce static class
	}
	
	
	// Static encoding and decoding methods
	
	/**
	 * Decodes the specified raw data and returns a new SmartAttribute object.
	 * 
	 * @param buffer The buffer holding the raw SmartAttribute data.
	 * 
	 * @param offset The byte offset within the byte buffer of the start
	 * of the SmartAttribute record.
	 * 
	 * @return The created SmartAttribute.
	 * 
	 * @throws DataFormatException If an error occurred while creating the
	 * SmartAttribute object.
	 */
	static SmartAttribute decode(ByteBuffer buffer, int offset)
	throws DataFormatException {
		try {
			// Masking and then casting back to byte gives the same signed byte. Stored values
			// above 127 reach the constructor as negative numbers.
			byte id = (byte) (buffer.get(offset + ID_INDEX) & 0xFF);
			byte current = (byte) (buffer.get(offset + CURRENT_INDEX) & 0xFF);
			byte worst = (byte) (buffer.get(offset + WORST_INDEX) & 0xFF);
			byte threshold = (byte) (buffer.get(offset + THRESHOLD_INDEX) &
			0xFF);
			// The status is masked again when widened to short, so a stored 0xFF reaches the
			// constructor as 255.
			byte rawStatus = (byte) (buffer.get(offset + RAW_STATUS_INDEX) &
			0xFF);
			
			byte[] rawValues = new byte[RAW_DATA_SIZE];
			// This relative read moves the buffer's position to offset + 10. Callers must not rely
			// on the position afterwards.
			buffer.position(offset + RAW_DATA_INDEX);
			buffer.get(rawValues, 0, rawValues.length);
			
			// Create the attribute object
			return new SmartAttribute(id, current, worst, threshold,
			rawValues, (short) (rawStatus & 0xFF));
		} catch (IllegalArgumentException exception) {
			// The attribute constructor may throw this for invalid values
			throw new DataFormatException(exception.getMessage());
		}
	}
	
	/**
	 * Encodes the raw byte data of the specified SmartAttribute into
	 * the byte buffer. The byte order of the byte buffer does not matter since
	 * all fields are encoded as raw byte data. The buffer must hold at least
	 * the SIZE of the BinarySmartAttribute object past the offset.
	 * 
	 * @param buffer The byte buffer to encode into.
	 * @param offset The byte position within the byte buffer to start encoding
	 * this object.
	 * @param smartAttr The attribute to encode.
	 */
	static void encode(ByteBuffer buffer, int offset,
	SmartAttribute smartAttr) {
		// Each cast keeps the low 8 bits of the value.
		buffer.put(offset + ID_INDEX, (byte) smartAttr.getID());
		buffer.put(offset + THRESHOLD_INDEX, (byte) smartAttr.getThreshold());
		buffer.put(offset + CURRENT_INDEX, (byte) smartAttr.getCurrentValue());
		buffer.put(offset + WORST_INDEX, (byte) smartAttr.getWorstValue());
		buffer.put(offset + RAW_STATUS_INDEX, (byte) smartAttr.getRawStatus());
		
		// The raw value must be at most 6 bytes. It is written after the raw status, so a longer
		// array overwrites the status byte and then the following slot.
		byte[] rawValues = smartAttr.getRawValue();
		// This moves the buffer's position, the same as decode.
		buffer.position(offset + RAW_DATA_INDEX);
		buffer.put(rawValues, 0, rawValues.length);
	}
	
	
	// Static non-object methods
	
	/**
	 * Returns the size in bytes of a SmartAttribute record as defined by this
	 * class.
	 * 
	 * @return The number of bytes for the record.
	 */
	static int getSize() {
		return SIZE;
	}
}
