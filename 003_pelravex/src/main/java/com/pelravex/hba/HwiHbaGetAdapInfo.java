/*
 * Reads the adapter-info reply by decoding fixed offsets in the buffer it is given, which is
 * native order when it comes from HwHbaIoctl. PCI identity and location, link width and speed,
 * port and phy counts, the driver revision and a feature bit set are decoded on each call, and
 * none of it is cached.
 */
package com.pelravex.hba;

import com.pelravex.system.device.pci.PciTransferRate;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class HwiHbaGetAdapInfo extends Struct {
	static final int SIZE = 256 * 2;
	static final byte FUNCTION = 0;

	static final int VERSION_0 = 0;
	static final int CUR_VERSION = VERSION_0;

	static enum Feature {
		FCOE, NIC, LOCATE, ADAPTER_CONTROL, DEVICE_INFO, NPIV, MP
	}

	HwiHbaGetAdapInfo(ByteBuffer data) {
		super(data);
	}

	public int getSize() {
		return SIZE;
	}

	public int getVendorId() {
		return buffer.getShort(0) & 0xFFFF; /* vendor ID */
	}

	public int getDeviceId() {
		return buffer.getShort(2) & 0xFFFF; /* device ID */
	}

	public int getSubSysVid() {
		return buffer.getShort(4) & 0xFFFF; /* sub system vendor ID */
	}

	public int getSubSysDid() {
		return buffer.getShort(6) & 0xFFFF; /* sub system device ID */
	}

	public int getClassCode() {
		// A little-endian 3-byte value: bytes 8, 9 and 10 holding 0x00, 0x04, 0x01 give 0x010400.
		return (buffer.get(10) & 0xFF) << 16 | (buffer.get(9) & 0xFF) << 8 | (buffer.get(8) & 0xFF); /* 3 bytes */
	}

	public int getRevision() {
		return buffer.get(11) & 0xFF; /* revision number */
	}

	public int getBusNum() {
		return buffer.get(12) & 0xFF; /* PCI bus number */
	}

	public int getDevNum() {
		return buffer.get(13); /* PCI device number */
	}

	public int getFuncNum() {
		return buffer.get(14); /* PCI function number */
	}

	public int getLinkWidthMax() {
		return buffer.get(15) & 0xFF; /* maximum PCI link width */
	}

	public int getLinkWidthCur() {
		return buffer.get(16) & 0xFF; /* current PCI link width */
	}

	public PciTransferRate getLinkSpeedMax() {
		return getTransferRate(buffer.get(17)); /* maximum PCI link speed */
	}

	public PciTransferRate getLinkSpeedCur() {
		return getTransferRate(buffer.get(18)); /* current PCI link speed */
	}

	/**
	 * Codes 1 to 3 map to 2.5, 5.0 and 8.0 GT/s; any other code is UNKNOWN.
	 */
	private static PciTransferRate getTransferRate(byte val) {
		switch (val) {
		case 1:
			return PciTransferRate._2_5_GTS;
		case 2:
			return PciTransferRate._5_0_GTS;
		case 3:
			return PciTransferRate._8_0_GTS;
		default:
			return PciTransferRate.UNKNOWN;
		}
	}

	public Object getAdapterFlags() {
		return buffer.get(41); /* adapter flags */
	}

	public int getNumPorts() {
		return buffer.get(42) & 0xFF; /* number of ports */
	}

	public int getNumPhys() {
		return buffer.get(43) & 0xFF; /* number of phys */
	}

	public int getDriverRev() {
		// Assembled big-endian whatever the buffer order, e.g. bytes 1, 2, 3, 4 give 0x01020304;
		// byte 44 fills the top eight bits.
		return buffer.get(44) << 24 | (buffer.get(45) & 0xFF) << 16 | (buffer.get(46) & 0xFF) << 8 | (buffer.get(47) & 0xFF);
	}

	/**
	 * Bit n of byte 190 marks the feature with ordinal n, so 0x05 yields FCOE and LOCATE; only the
	 * seven declared features are tested, and reordering the enum changes which bit each one
	 * reads.
	 */
	public EnumSet<Feature> getSupportedFeatures() {
		EnumSet<Feature> supported = EnumSet.noneOf(Feature.class);

		int adapFlags2 = buffer.get(190);
		for (Feature f : Feature.values()) {
			int bit = 1 << f.ordinal();
			if ((adapFlags2 & bit) != 0)
				supported.add(f);
		}

		return supported;
	}

}
