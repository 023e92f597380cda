package com.pelravex.math;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * {@code UnsignedNumber} encapsulates common methods for numbers that are stored as signed numbers, so
 * that they can be returned in their unsigned representations.
 */
public class UnsignedNumber
{
    protected UnsignedNumber()
    {
        super();
    }

    /**
     * Converts the specified signed byte to its unsigned representation.
     * 
     * @param unsignedByte The byte representing a number that is unsigned in value.
     * 
     * @return The converted {@code int} value representing an unsigned byte.
     */
    public static int convert(byte unsignedByte)
    {
        // The byte is sign-extended to int before masking. Keeping the low 8 bits turns -1 into
        // 255 and -128 into 128.
        return ((unsignedByte) & 0xFF);
    }

    /**
     * Converts the specified signed short to its unsigned representation.
     * 
     * @param unsignedShort The short representing a number that is unsigned in value.
     * 
     * @return The converted {@code int} value representing an unsigned short.
     */
    public static int convert(short unsignedShort)
    {
        // Keeps the low 16 bits, so -1 becomes 65535.
        return (unsignedShort) & 0xFFFF;
    }

    /**
     * Converts the specified signed integer to its unsigned representation. <p>
     * 
     * <b>Note:</b> It should be noted that this conversion method will result in a
     * long to allow for the highest unsigned integer value to fit.
     * 
     * @param unsignedInt The integer representing a number that is unsigned in value.
     * 
     * @return The converted {@code long} value representing an unsigned integer.
     */
    public static long convert(int unsignedInt)
    {
        // The L suffix makes the mask a long. An int mask 0xFFFFFFFF would be -1 and keep the
        // sign. With it, -1 becomes 4294967295.
        return (unsignedInt & 0xFFFFFFFFL);
    }
    
    /**
     * Converts the specified signed long to its unsigned representation. <p>
     * 
     * <b>Note:</b> It should be noted that this conversion method will result in a
     * {@link java.math.BigInteger} to allow for the highest unsigned long value to fit.
     * 
     * @param unsignedLong The long representing a number that is unsigned in value.
     * 
     * @return The converted {@link java.math.BigInteger} value representing an unsigned long.
     */
    public static BigInteger convert(long unsignedLong)
    {
        byte[] bytes = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // The eight big-endian bytes are read with signum 1, as a positive magnitude: -1 becomes
        // 2^64 - 1 and Long.MIN_VALUE becomes 2^63.
        buf.putLong(0, unsignedLong);
        return ( new BigInteger(1, bytes) );
    }
}
