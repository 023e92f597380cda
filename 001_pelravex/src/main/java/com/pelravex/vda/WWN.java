package com.pelravex.vda;

import java.util.Arrays;

/**
 * An eight byte World Wide Name, such as a SAS address. toString gives the colon separated hex
 * form, e.g. 50:01:08:60:00:12:ab:34.
 */
public final class WWN {
	
	private final byte[] bytes;
	
	/**
	 * The bytes are copied, so later changes to the array do not change this name.
	 */
	public WWN(byte[] bytes) {
		this.bytes = bytes.clone();
	}
	
	/**
	 * The name's bytes (a copy).
	 */
	public byte[] getData() {
		return bytes.clone();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof WWN)
			return Arrays.equals(bytes, ((WWN)o).bytes);
		else
			return false;
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				sb.append(':');
			sb.append(String.format("%02x", bytes[i] & 0xFF));
		}
		return sb.toString();
	}
}
