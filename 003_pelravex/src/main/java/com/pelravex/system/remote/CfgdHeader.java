package com.pelravex.system.remote;

import java.nio.ByteBuffer;

// The packet header for any packet that can be sent from a client to a 
// server or from a server to a client.
public final class CfgdHeader extends Struct<CfgdHeader>
{	
	// The size in bytes of a header.
	static final int SIZE = 0x20;
	
	// High bit of the opcode; set on packets returned by the server.
	public static final int CFGD_OPCODE_SERVICE_FLAG = 0x80000000;
	
	// Set in the opcode of event packets.
	public static final int CFGD_OPCODE_EVENT_FLAG = 0x40000000;
	
	
	//------------------------------------------------------------------------------------
	// These opcodes specify the specific operation.
	//------------------------------------------------------------------------------------
	
	// Opcode of error packets.
	public static final int CFGD_OPCODE_ERROR                 = -1;
	
	public static final int CFGD_OPCODE_LOGIN                 = 1;
	public static final int CFGD_OPCODE_EVENT                 = 2;
	public static final int CFGD_OPCODE_DISCOVERY             = 3;
	public static final int CFGD_OPCODE_HOST                  = 4;
	public static final int CFGD_OPCODE_HWIOCTL               = 5;
	public static final int CFGD_OPCODE_VDAIOCTL              = 6;
	public static final int CFGD_OPCODE_CLIENT_EVENT          = CFGD_OPCODE_EVENT_FLAG | 0x7;
	public static final int CFGD_OPCODE_FILEOPEN              = 8;
	public static final int CFGD_OPCODE_FILECLOSE             = 9;
	public static final int CFGD_OPCODE_FILEIO                = 10;
	public static final int CFGD_OPCODE_FILEGETID             = 13;
	public static final int CFGD_OPCODE_FILEDELETE            = 14;
	public static final int CFGD_OPCODE_FILESTAT              = 15;
	public static final int CFGD_OPCODE_FILESYSINFO           = 16;
	public static final int CFGD_OPCODE_CREATEOSLOG           = 17;
	public static final int CFGD_OPCODE_NOTIFY                = 18;
	public static final int CFGD_OPCODE_NVRAM                 = 19;
	public static final int CFGD_OPCODE_FLASH                 = 20;
	public static final int CFGD_OPCODE_GETFLASHVER           = 21;
	public static final int CFGD_OPCODE_REBOOT                = 22;
	public static final int CFGD_OPCODE_DRIVER_UPDATE         = 23;
	public static final int CFGD_OPCODE_HEALTH_OPEN           = 24;
	public static final int CFGD_OPCODE_HEALTH_CLOSE          = 25;
	public static final int CFGD_OPCODE_HEALTH_PROBE          = 26;
	public static final int CFGD_OPCODE_HEALTH_READ           = 27;
	public static final int CFGD_OPCODE_BEEP                  = 28;
	public static final int CFGD_OPCODE_SCSI_PASSTHRU         = 29;
	public static final int CFGD_OPCODE_GETTIME               = 30;
	public static final int CFGD_OPCODE_MPIOCTL               = 31;
	public static final int CFGD_OPCODE_DIAGINFO              = 32;
	public static final int CFGD_OPCODE_SNMP_GET              = 33;
	public static final int CFGD_OPCODE_SNMP_SET              = 34;
	public static final int CFGD_OPCODE_SNMP_TEST             = 35;
	public static final int CFGD_OPCODE_SNMP_STATUS           = 36;
	public static final int CFGD_OPCODE_SNMP_GET_DFLT         = 37;
	public static final int CFGD_OPCODE_SNMP_GET_MIBS         = 38;
	/**
	 * Opcodes are compared against getOpCode(), which keeps the event bit, so CLIENT_EVENT stays
	 * 0x40000007.
	 */
	public static final int CFGD_OPCODE_NPIV_IOCTL			  = 39;	
	public static final int CFGD_OPCODE_SYSCFG_GET            = 40;
	public static final int CFGD_OPCODE_SYSCFG_SET            = 41;
	public static final int CFGD_OPCODE_SYSCFG_GET_DFLT       = 42;
	

	
	
	/**
	 * 0xC0000000 covers both high bits. A packet carrying only the event flag, such as a client
	 * event 0x40000007, is not counted as an event.
	 */
	private static final int OPCODE_EVENT_MASK = 0xC0000000;
	
	// Field offsets.
	private static final int OFF_LENGTH  = 0;
	private static final int OFF_OPCODE  = 4;
	private static final int OFF_TASKTAG = 8;
	
	
	/** Initialize a new instance of this struct to allocate memory w/the size
	 * that is necessary for this structure.  <code>toByteBuffer</code> can be
	 * used to return the resultant buffer, if necessary.
	 *
	 */
	public CfgdHeader() {
		// Allocates SIZE bytes; the fields here occupy only the first 12.
		this(allocate(SIZE));
	}
	
	/** Initialize a new instance of this struct to reference memory
	 * in the specified buffer.
	 * 
	 * @param buffer The shared buffer.
	 */
	public CfgdHeader(ByteBuffer buffer) {
		// Writes through this header are visible to every other view of the same buffer.
		super(buffer, SIZE);
	}
	
	/** Get the number of significant bytes in this structure.
	 *
	 * @return the number of significant bytes in this structure.
	 */
	public int getStructSize() {
		// Always 32, whatever the size of the underlying buffer.
		return SIZE;
	}
	
	// True if the packet is an async event packet (both high opcode bits set).
	public boolean isEvent() {
		return (getOpCodeField() & OPCODE_EVENT_MASK) == OPCODE_EVENT_MASK;
	}
	
	public boolean isResponse() {
		// The error opcode -1 has every bit set, so isResponse and isEvent are also true for error
		// packets. Test isErrorPacket first.
		return (getOpCodeField() & CFGD_OPCODE_SERVICE_FLAG) == CFGD_OPCODE_SERVICE_FLAG;
	}
	
	// True if this is an error packet.
	public boolean isErrorPacket()  {
		return getOpCodeField() == CFGD_OPCODE_ERROR;
	}

	/** Get the <code>length</code> field, which is the payload length.
	 *
	 * @return the <code>length</code> field
	 */
	public int getPayloadLength() {
		return super.getInt(OFF_LENGTH);
	}

	/** Set the <code>length</code> field, which is the payload length.
	 *
	 * @param length The <code>length</code> field
	 * @return The struct
	 */
	public CfgdHeader setPayloadLength(int length) 
	{
		super.putInt(OFF_LENGTH, length);
		return this;
	}
	
	/** Get the opcode with the high bit cleared.
	 *
	 * @return the opcode with the high bit cleared.
	 */
	public int getOpCode() {
		// Clears only the service bit, so response 0x80000015 gives 21 (GETFLASHVER). An error
		// packet gives 0x7FFFFFFF, not CFGD_OPCODE_ERROR.
		return getOpCodeField() & ~CFGD_OPCODE_SERVICE_FLAG;
	}
	
	private int getOpCodeField() {
		return super.getInt(OFF_OPCODE);
	}

	/** Set the raw <code>opcode</code> field.
	 *
	 * @param op The <code>opcode</code> field.
	 * @return The struct
	 */
	public CfgdHeader setOpCode(int op) 
	{
		// Written as given; the caller must include any service or event flag bits.
		super.putInt(OFF_OPCODE, op);
		return this;
	}


	/** Get the <code>taskTag</code> field.
	 *
	 * @return the <code>taskTag</code> field.
	 */
	public int getTaskTag() {
		return super.getInt(OFF_TASKTAG);
	}

	public CfgdHeader setTaskTag(int taskTag) 
	{
		super.putInt(OFF_TASKTAG, taskTag);
		return this;
	}

}
