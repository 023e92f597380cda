/*
 * Reads and writes the GET_ADAP_ADDR payload. Byte 0 selects the address type with codes 0 to 3:
 * port name, node name, current MAC and permanent MAC. The address bytes start at offset 4. The
 * caller sets the type, executes the ioctl and then reads the formatted address back from the same
 * buffer.
 */
package com.pelravex.hba;

import java.nio.ByteBuffer;

class HwiHbaGetAdapAddr extends Struct
{
	static final int SIZE = 260;

	/** Get the HBA port 0 port name. */
	private static final byte HWI_GAA_AT_PORT = 0;
	
	/** Get the HBA node name. */
	private static final byte HWI_GAA_AT_NODE = HWI_GAA_AT_PORT + 1;
	
	/** Get the HBA current MAC address. */
	private static final byte HWI_GAA_AT_CURR_MAC = HWI_GAA_AT_NODE + 1;

	/** Get the HBA permanent MAC address. */
	private static final byte HWI_GAA_AT_PERM_MAC = HWI_GAA_AT_CURR_MAC + 1;
	
	private static final int ADDR_OFFSET = 4;
	
	HwiHbaGetAdapAddr(ByteBuffer data)
	{
		super(data);
	}
	
	@Override
	public int getSize()
	{
		return SIZE;
	}
	
	public AddressType getAddressType()
	{
		switch (buffer.get(0))
		{
		case HWI_GAA_AT_PORT:
			return AddressType.PORT_NAME;
			
		case HWI_GAA_AT_NODE:
			return AddressType.NODE_NAME;
			
		case HWI_GAA_AT_CURR_MAC:
			return AddressType.CURRENT_MAC_ADDR;

		case HWI_GAA_AT_PERM_MAC:
			return AddressType.PERM_MAC_ADDR;
			
		default:
			return null;
		}
	}
	
	public HwiHbaGetAdapAddr setAddressType(AddressType type)
	{
		buffer.put(0, fromAddressType(type));
		return this;
	}
	
	/**
	 * An unlisted type gives -1, which no case in getAddressType matches, so reading the type back
	 * then gives null.
	 */
	private final static byte fromAddressType(AddressType type)
	{
		switch (type)
		{
		case PORT_NAME:
			return HWI_GAA_AT_PORT;
			
		case NODE_NAME:
			return HWI_GAA_AT_NODE;
			
		case CURRENT_MAC_ADDR:
			return HWI_GAA_AT_CURR_MAC;
			
		case PERM_MAC_ADDR:
			return HWI_GAA_AT_PERM_MAC;
			
		default:
			return (byte)-1;
		}
	}
	
	/**
	 * Formatter treats a negative Byte as unsigned, so 0xFF prints as "ff", not "-1". Names use
	 * eight bytes in lowercase with colons, for example "20:00:00:10:86:01:02:03". MAC addresses
	 * use six bytes in uppercase with dashes, for example "00-10-86-01-02-03".
	 */
	public Object getAddress()
	{
		switch (buffer.get(0))
		{
		case HWI_GAA_AT_PORT:
		case HWI_GAA_AT_NODE:
			return String.format("%02x:%02x:%02x:%02x:%02x:%02x:%02x:%02x",
					buffer.get(ADDR_OFFSET), buffer.get(ADDR_OFFSET+1), buffer.get(ADDR_OFFSET+2), buffer.get(ADDR_OFFSET+3),
					buffer.get(ADDR_OFFSET+4), buffer.get(ADDR_OFFSET+5), buffer.get(ADDR_OFFSET+6), buffer.get(ADDR_OFFSET+7));
			
		case HWI_GAA_AT_CURR_MAC:
		case HWI_GAA_AT_PERM_MAC:
			return String.format("%02X-%02X-%02X-%02X-%02X-%02X",
					buffer.get(ADDR_OFFSET), buffer.get(ADDR_OFFSET+1), buffer.get(ADDR_OFFSET+2),
					buffer.get(ADDR_OFFSET+3),buffer.get(ADDR_OFFSET+4), buffer.get(ADDR_OFFSET+5));

		default:
			return null;
		}	
	}
}
