/*
 * Holds one SMART attribute record read from an ATA drive: its ID, its normalized current, worst
 * and threshold values, six raw bytes and a 16-bit flag word. The public constructor widens the
 * signed byte and short arguments to unsigned ints. The private constructor range-checks them
 * before storing. The Status enum decodes the flag word into named bits on demand, getName maps
 * the ID to a label, and toString combines both into a text form that is built once and then
 * cached.
 */
package com.pelravex.system.device.ata;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class SmartAttribute implements Serializable {

	private static final long serialVersionUID = -6390826346758794792L;

	/**
	 * Each constant stands for the flag bit at its ordinal position, so the declaration order is
	 * the bit layout; reordering or inserting constants changes how every stored flag word
	 * decodes.
	 */
	public enum Status {

		CRITICAL, ONLINE_COLLECT, PREFORMANCE, ERROR_RATE, EVENT_COUNT, SELF_PRESERVE;

		/**
		 * Tests bit 1 << ordinal for each constant; for example fl = 0x0003 yields CRITICAL and
		 * ONLINE_COLLECT, and bits above the sixth are ignored.
		 */
		static Set<Status> get(int fl) {
			final EnumSet<Status> set = EnumSet.noneOf(Status.class);
			for (Status s : Status.values()) {
				if ((fl & (1 << s.ordinal())) != 0) {
					set.add(s);
				}
			}
			return set;
		}
	}

	private final int id, current, worst, threshold;
	private final byte[] raw;
	private final int status;

	/**
	 * Masking undoes sign extension, so a byte of 0xC8 (-56 as a Java byte) becomes 200 and a
	 * short flag word of -1 becomes 65535.
	 */
	public SmartAttribute(byte id, byte value, byte worst, byte threshhold, byte[] raw, short flags) {
		this((int) id & 255, (int) value & 255, (int) worst & 255, (int) threshhold & 255, raw, (int) flags & 65535);
	}

	private SmartAttribute(final int id, final int current, final int worst, final int threshold, final byte[] raw, final int status) {
		// ID 0 is rejected, and current and worst must lie in 1 to 254; raw must be exactly six
		// bytes, and a null raw array fails with a NullPointerException at the length check.
		if (id < 0x01 || id > 0xff) throw new IllegalArgumentException("Bad ID: " + id);
		if (current < 0x01 || current > 0xfe) throw new IllegalArgumentException("Bad current value: " + current);
		if (worst < 0x01 || worst > 0xfe) throw new IllegalArgumentException("Bad worst value: " + worst);
		if (threshold < 0x00 || threshold > 0xff) throw new IllegalArgumentException("Bad threshold value: " + threshold);
		if (raw.length != 6) throw new IllegalArgumentException("Bad raw data: " + raw.length);
		this.id = id;
		this.current = current;
		this.worst = worst;
		this.threshold = threshold;
		// The array is stored as passed and getRawValue hands back the same array, so later writes
		// to it change equals and any toString output not yet cached.
		this.raw = raw;
		this.status = status;
	}

	/**
	 * Several IDs share a label (0xc2 and 0xe7 both give "Temperature"), so the name cannot serve
	 * as a key; unlisted IDs fall to "Vendor Specific".
	 */
	public String getName() {
		switch (id) {
		case 0x01:
			return "Raw Read Error Rate";
		case 0x02:
			return "Throughput Performance";
		case 0x03:
			return "Spin Up Time";
		case 0x04:
			return "Start/Stop Count";
		case 0x05:
			return "Reallocated Sector Count";
		case 0x06:
			return "Read Channel Margin";
		case 0x07:
			return "Seek Error Rate";
		case 0x08:
			return "Seek Time Performance";
		case 0x09:
			return "Power on Hours Count";
		case 0x0a:
			return "Spin Retry Count";
		case 0x0b:
			return "Recalibration Retries";
		case 0x0c:
			return "Power Cycle Count";
		case 0x0d:
			return "Soft Read Error Rate";
		case 0xbe:
			return "Temperature Difference from 100";
		case 0xbf:
			return "G-Sense Error Rate";
		case 0xc0:
			return "Power-off Retract Count";
		case 0xc1:
			return "Load/Unload Cycle";
		case 0xc2:
			return "Temperature";
		case 0xc3:
			return "Hardware ECC Recovered";
		case 0xc4:
			return "Reallocation Event Count";
		case 0xc5:
			return "Current Pending Sector Count";
		case 0xc6:
			return "Uncorrectable Sector Count";
		case 0xc7:
			return "Ultra DMA CRC Error Count";
		case 0xc8:
			return "Write Error Rate";
		case 0xc9:
			return "Soft Read Error Rate";
		case 0xca:
			return "Data Address Mark Errors";
		case 0xcb:
			return "Run Out Cancel";
		case 0xcc:
			return "Soft ECC Correction";
		case 0xcd:
			return "Thermal Asperity Rate";
		case 0xce:
			return "Flying Height";
		case 0xcf:
			return "Spin High Current";
		case 0xd0:
			return "Spin Buzz";
		case 0xd1:
			return "Offline Seek Performance";
		case 0xdc:
			return "Disk Shift";
		case 0xdd:
			return "G-Sense Error Rate";
		case 0xde:
			return "Loaded Hours";
		case 0xdf:
			return "Load/Unload Retry Count";
		case 0xe0:
			return "Load Friction";
		case 0xe1:
			return "Load/Unload Cycle Count";
		case 0xe2:
			return "Load In-Time";
		case 0xe3:
			return "Torque Amplification Count";
		case 0xe4:
			return "Power-Off Retract Cycle";
		case 0xe6:
			return "GMR Head Amplitude";
		case 0xe7:
			return "Temperature";
		case 0xf0:
			return "Head Flying Hours";
		case 0xfa:
			return "Read Error Retry Rate";
		default:
			return "Vendor Specific";
		}
	}

	public int getID() {
		return id;
	}

	public int getCurrentValue() {
		return current;
	}

	public int getWorstValue() {
		return worst;
	}

	public int getThreshold() {
		return threshold;
	}

	public byte[] getRawValue() {
		return raw;
	}

	public int getRawStatus() {
		return status;
	}

	/**
	 * Decodes the stored flag word on every call and wraps the fresh set read-only.
	 */
	public Set<Status> getStatus() {
		return Collections.unmodifiableSet(Status.get(status));
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof SmartAttribute) {
			final SmartAttribute sm = (SmartAttribute) o;
			return sm.id == id && sm.status == status && sm.threshold == threshold && sm.current == current && sm.worst == worst
					&& Arrays.equals(sm.raw, raw);
		}
		return false;
	}

	/**
	 * Uses only the ID, which stays consistent with equals because equal attributes always share
	 * an ID.
	 */
	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * Transient, so a deserialized object rebuilds the text on first use.
	 */
	private transient String tostring = null;

	@Override
	public String toString() {
		if (tostring == null) {
			// The raw bytes are read as an unsigned big-endian number, so {0,0,0,0,0x01,0x2c}
			// prints as "12c" and leading zeros vanish.
			tostring = "Smart Attribute 0x" + Integer.toHexString(id) + " (" + getName() + ") = " + "[Value: " + current + ", Threshold: "
					+ threshold + ", Worst: " + worst + ", Raw: 0x" + new BigInteger(1, raw).toString(16) + ", Flags: " + getStatus() + "]";
		}
		return tostring;
	}
}
