/*
 * Decodes the 512-byte GET_ADAP_INFO payload by reading fixed offsets in place. Short fields use
 * the buffer's byte order, which HwHbaIoctl sets to native. The class code and the driver revision
 * are instead assembled byte by byte in fixed orders.
 */
package com.pelravex.hba;

import com.pelravex.system.device.pci.PciTransferRate;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class HwiHbaGetAdapInfo extends Struct
{
	static final int SIZE = 512;

	static final byte FUNCTION = 0x00;
	
	/** Version 0 structure definition */
	static final int VERSION_0 = 0;

	/** Current HBA Management API Layer structure version */
	static final int CUR_VERSION = VERSION_0;

	public static enum Flag
	{
		DEGRADED,
		
		SCSI_PASSTHRU,
		
		DEV_ADDR_SUPP,

		PHY_CTRL_SUPP,

		TEST_SUPP,

		DIAG_SUPP,

		VIRTUAL_SES;

		/**
		 * Bit n maps to the flag with ordinal n. For example, 0x05 gives DEGRADED and
		 * DEV_ADDR_SUPP, and the top bit of the byte is never tested.
		 */
		static EnumSet<Flag> toFlags(byte bits)
		{
			final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
			for (Flag flag : values())
			{
				if ((bits & (1 << flag.ordinal())) != 0)
				{
					flags.add(flag);
				}
			}
			return flags;
		}

	}

	/**
	 * The optional features of the adapter and driver, bit n of adapter flags 2 for the feature
	 * with ordinal n.
	 */
	static enum Feature
	{
		FCOE, NIC, LOCATE, ADAPTER_CONTROL, DEVICE_INFO, NPIV, MP
	}

	HwiHbaGetAdapInfo(ByteBuffer data)
	{
		super(data);
	}

	@Override
	public int getSize()
	{
		return SIZE;
	}

	public int getVendorId()
	{
		// Masking with 0xFFFF keeps IDs at or above 0x8000 positive.
		return buffer.getShort(0) & 0xFFFF;
	}

	public int getDeviceId()
	{
		return buffer.getShort(2) & 0xFFFF;
	}

	public int getSubSysVid()
	{
		return buffer.getShort(4) & 0xFFFF;
	}

	public int getSubSysDid()
	{
		return buffer.getShort(6) & 0xFFFF;
	}

	public int getClassCode()
	{
		// Bytes 8 to 10 are read low byte first: 0x00, 0x04, 0x01 give 0x010400.
		return (buffer.get(10) & 0xFF) << 16 | (buffer.get(9) & 0xFF) << 8 | (buffer.get(8) & 0xFF);
	}

	public int getRevision()
	{
		return buffer.get(11) & 0xFF;
	}

	public int getBusNum()
	{
		return buffer.get(12) & 0xFF;
	}

	public int getDevNum()
	{
		return buffer.get(13);
	}

	public int getFuncNum()
	{
		return buffer.get(14);
	}
	
	public int getLinkWidthMax()
	{
		return buffer.get(15) & 0xFF;
	}

	public int getLinkWidthCur()
	{
		return buffer.get(16) & 0xFF;
	}

	public PciTransferRate getLinkSpeedMax()
	{
		return getTransferRate(buffer.get(17));
	}

	public PciTransferRate getLinkSpeedCur()
	{
		return getTransferRate(buffer.get(18));
	}
	
	/**
	 * Only codes 1 and 2 are recognised; 0 and every other value map to UNKNOWN.
	 */
	private static PciTransferRate getTransferRate(byte val)
	{
		switch (val)
		{
		case 0x01:
			return PciTransferRate._2_5_GTS;

		case 0x02:
			return PciTransferRate._5_0_GTS;

		case 0x00:
		default:
			return PciTransferRate.UNKNOWN;
		}
	}

	public EnumSet<Flag> getAdapterFlags()
	{
		return Flag.toFlags(buffer.get(41));
	}

	public EnumSet<Feature> getSupportedFeatures()
	{
		EnumSet<Feature> supported = EnumSet.noneOf(Feature.class);

		// The byte is sign-extended, but only bits 0 to 6 are tested, so the sign has no effect.
		int adapFlags2 = buffer.get(190);
		for (Feature f : Feature.values())
		{
			int bit = 1 << f.ordinal();
			if ((adapFlags2 & bit) != 0)
				supported.add(f);
		}

		return supported;
	}

	public int getNumPorts()
	{
		return buffer.get(42) & 0xFF;
	}

	public int getNumPhys()
	{
		return buffer.get(43) & 0xFF;
	}

	public int getDriverRev()
	{
		// Bytes 44 to 47 are read high byte first: 1, 2, 3, 4 give 0x01020304. The unmasked top
		// byte only changes bits that the shift already fills.
		return buffer.get(44) << 24 | (buffer.get(45) & 0xFF) << 16 | (buffer.get(46) & 0xFF) << 8
				| (buffer.get(47) & 0xFF);
	}
}
