package com.pelravex.hba;

import com.pelravex.system.device.WWN;

import java.util.Arrays;

/**
 * Represents a World Wide Name
 */
public class WWNImpl implements WWN
{
	/** eight byte 64-bit Network Address */
	private final byte bytes[] = new byte[8];

	/** The string representation as presented by {@link #toString()} */
	private transient String str = null;

	/**
	 * Constructor
	 * 
	 * @param wwn
	 *            the source array containing the WWN
	 * @param offset
	 *            the from which the wwn is located
	 */
	public WWNImpl(final byte wwn[], final int offset)
	{
		// Copies exactly eight bytes, so wwn must hold offset + 8 bytes or the copy throws. Later
		// changes to wwn do not affect this name.
		System.arraycopy(wwn, offset, this.bytes, 0, this.bytes.length);
	}

	public byte[] toBytes()
	{
		// Returns a copy, so callers cannot alter the stored bytes.
		final byte bites[] = new byte[bytes.length];

		System.arraycopy(bytes, 0, bites, 0, bites.length);

		return bites;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (o instanceof WWNImpl)
		{
			return Arrays.equals(this.bytes, ((WWNImpl) o).bytes);
		}
		
		return false;
	}


	/**
	 * Hash built from the low four bytes of the WWN.
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Consistent with equals. Names differing only in the first four bytes share a hash.
		return (this.bytes[4] & 0xFF) << 24 | (this.bytes[5] & 0xFF) << 16 | (this.bytes[6] & 0xFF) << 8
				| (this.bytes[7] & 0xFF);
	}

	/*
	 *  Returns a the colon delimited correct hex format form of the WWN.
	 *  e.g. 11:22:33:44:55:66:77:88
	 */
	public String toString()
	{
		// Built once and cached. Concurrent first calls just build identical strings.
		if (this.str == null)
		{
			final StringBuffer sb = new StringBuffer(32);
			for (int i = 0; i < this.bytes.length; i++)
			{
				String s = Integer.toHexString(this.bytes[i] & 0xFF);
				// Pads single-digit values, so 0x0A prints as 0a.
				if (s.length() == 1)
				{
					sb.append('0');
				}
				sb.append(s);
				if (i < this.bytes.length - 1)
				{
					sb.append(':');
				}
			}
			
			this.str = sb.toString();
		}
		
		return this.str;
	}
}
