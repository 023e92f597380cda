package com.pelravex.hba.ExpressSAS_IOC340;

import java.util.zip.CRC32;

/**
 * Checksum of the enclosure firmware payload, compared with the unsigned 32-bit value at offset 20
 * of the image header. It has the semantics of {@link CRC32}: update(byte) feeds one byte and
 * getValue() returns the CRC-32 in the low 32 bits.
 */
final class PmcChecksum extends CRC32
{
	PmcChecksum()
	{
		super();
	}
}
