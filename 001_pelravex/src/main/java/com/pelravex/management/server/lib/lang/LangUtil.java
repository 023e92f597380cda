package com.pelravex.management.server.lib.lang;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Utility methods for common language, way of thinking, conversion tasks.
 */
public final class LangUtil {

	// // constants

	/**
	 * The largest storable value of a byte in Java interpreted as an unsigned
	 * value.
	 */
	public static final short UNSIGNED_BYTE_VALUE_MAXIMUM = 0xFF;

	/**
	 * The largest storable value of an int in Java interpreted as an unsigned
	 * value.
	 */
	public static final long UNSIGNED_INT_VALUE_MAXIMUM = 0xFFFFFFFFL;

	/**
	 * The largest storable value of a short in Java interpreted as an unsigned
	 * value.
	 */
	public static final int UNSIGNED_SHORT_VALUE_MAXIMUM = 0xFFFF;

	// // constants

	// //// conversion

	/**
	 * Converts a int value to a byte.
	 * <p>
	 * 
	 * Returns: a byte whose value is equal to int value.
	 * 
	 * @param value
	 *            - the int value to be converted to a byte.
	 * @return a byte value.
	 * @exception OverflowException
	 *                if the value is out of range.
	 */
	public static byte byteValue(int value) throws OverflowException {
		// The range check has to come before the cast, because a narrowing cast wraps silently:
		// (byte) 200 gives -56.
		if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE)
			throw new OverflowException("Cannot convert value of " + value
					+ " to byte.");
		return (byte) value;
	}

	/**
	 * Converts a long value to a byte.
	 * <p>
	 * 
	 * Returns: a byte whose value is equal to long value.
	 * 
	 * @param value
	 *            - the long value to be converted to a byte.
	 * @return a byte value.
	 * @exception OverflowException
	 *                if the value is out of range.
	 */
	public static byte byteValue(long value) throws OverflowException {
		// The accepted range is -128 to 127; anything outside it throws instead of wrapping.
		if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE)
			throw new OverflowException("Cannot convert value of " + value
					+ " to byte.");
		return (byte) value;
	}

	/**
	 * Converts a short value to a byte.
	 * <p>
	 * 
	 * Returns: a byte whose value is equal to short value.
	 * 
	 * @param value
	 *            - the short value to be converted to a byte.
	 * @return a byte value.
	 * @exception OverflowException
	 *                if the value is out of range.
	 */
	public static byte byteValue(short value) throws OverflowException {
		// A short of 128 would wrap to -128 without this check.
		if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE)
			throw new OverflowException("Cannot convert value of " + value
					+ " to byte.");
		return (byte) value;
	}

	// //// conversion

	// //// object

	/**
	 * Performs a linear search for a first non-null object.
	 * 
	 * @param objects
	 *            - array of objects
	 * 
	 * @return The first non-null object or null if there is no non-null object.
	 */
	public static Object getExisting(final Object... objects) {
		// A call with no arguments iterates an empty array and returns null.
		for (Object object : objects) {
			if (null != object) {
				return object;
			}
		}
		return null;
	}

	// //// object

	// //// conversion

	/**
	 * Converts a double value to an int.
	 * <p>
	 * 
	 * Returns: a int whose value is equal to double value.
	 * 
	 * @param value
	 *            - the double value to be converted to an int.
	 * @return an int value.
	 * @exception OverflowException
	 *                if the value is out of range.
	 */
	public static int intValue(final double value) throws OverflowException {
		// Values in range lose their fraction by truncation toward zero: 3.9 gives 3 and -3.9
		// gives -3.
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			throw new OverflowException("Cannot convert value of " + value
					+ " to int.");
		return (int) value;
	}

	/**
	 * Converts a float value to an int.
	 * <p>
	 * 
	 * Returns: a int whose value is equal to float value.
	 * 
	 * @param value
	 *            - the float value to be converted to an int.
	 * @return an int value.
	 * @exception OverflowException
	 *                if the value is out of range.
	 */
	public static int intValue(final float value) throws OverflowException {
		// A float in range is truncated toward zero, like the double overload.
		if (value < Integer.MIN_VALUE || value > (double) Integer.MAX_VALUE)
			throw new OverflowException("Cannot convert value of " + value
					+ " to int.");
		return (int) value;
	}

	/**
	 * Converts a long value to a int.
	 * <p>
	 * 
	 * Returns: a int whose value is equal to long value.
	 * 
	 * @param value
	 *            - the long value to be converted to a int.
	 * @return a int value.
	 * @exception OverflowException
	 *                if the value is out of range.
	 */
	public static int intValue(final long value) throws OverflowException {
		// Without this check, (int) 2147483648L would wrap to -2147483648.
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			throw new OverflowException("Cannot convert value of " + value
					+ " to int.");
		return (int) value;
	}

	/**
	 * Converts a double value to a long.
	 * <p>
	 * 
	 * Returns: a long whose value is equal to double value.
	 * 
	 * @param value
	 *            - the double value to be converted to a long.
	 * @return a long value.
	 * @exception OverflowException
	 *                if the value is out of range.
	 */
	public static long longValue(final double value) throws OverflowException {
		// The cast truncates toward zero, so 2.5 gives 2 and -2.5 gives -2.
		if (value < Long.MIN_VALUE || value >= -(double) Long.MIN_VALUE)
			throw new OverflowException("Cannot convert value of " + value
					+ " to long.");
		return (long) value;
	}

	/**
	 * Converts a float value to a long.
	 * <p>
	 * 
	 * Returns: a long whose value is equal to float value.
	 * 
	 * @param value
	 *            - the float value to be converted to a long.
	 * @return a long value.
	 * @exception OverflowException
	 *                if the value is out of range.
	 */
	public static long longValue(final float value) throws OverflowException {
		// A float in range is truncated toward zero, like the double overload.
		if (value < Long.MIN_VALUE || value >= -(float) Long.MIN_VALUE)
			throw new OverflowException("Cannot convert value of " + value
					+ " to long.");
		return (long) value;
	}

	/**
	 * Converts a int value to a short.
	 * <p>
	 * 
	 * Returns: a short whose value is equal to int value.
	 * 
	 * @param value
	 *            - the int value to be converted to a short.
	 * @return a short value.
	 * @exception OverflowException
	 *                if the value is out of range.
	 */
	public static short shortValue(final int value) throws OverflowException {
		// The accepted range is -32768 to 32767; (short) 40000 would otherwise give -25536.
		if (value < Short.MIN_VALUE || value > Short.MAX_VALUE)
			throw new OverflowException("Cannot convert value of " + value
					+ " to short.");
		return (short) value;
	}

	/**
	 * Converts a long value to a short.
	 * <p>
	 * 
	 * Returns: a short whose value is equal to long value.
	 * 
	 * @param value
	 *            - the long value to be converted to a short.
	 * @return a short value.
	 * @exception OverflowException
	 *                if the value is out of range.
	 */
	public static short shortValue(final long value) throws OverflowException {
		// Same range as the int overload, checked before the narrowing cast.
		if (value < Short.MIN_VALUE || value > Short.MAX_VALUE)
			throw new OverflowException("Cannot convert value of " + value
					+ " to short.");
		return (short) value;
	}

	/**
	 * Converts a Number value to an Integer value.
	 * 
	 * @param number
	 *            the Number value to be converted to an Integer.
	 * @return An Integer value.
	 * @throws OverflowException
	 *             if the value cannot be represented exactly as an Integer.
	 */
	public static Integer toInteger(final Number number)
			throws OverflowException {
		try {
			// An Integer is returned unchanged. Other types go through their decimal text, so the
			// fraction is dropped toward zero without binary rounding: 3.7 gives 3, -3.7 gives -3.
			// intValueExact throws when the result falls outside the int range.
			return (number instanceof Integer) ? (Integer) number
					: new BigDecimal(number.toString()).setScale(0,
							RoundingMode.DOWN).intValueExact();
		} catch (ArithmeticException e) {
			// The ArithmeticException is kept as the cause.
			throw new OverflowException("Cannot convert value of " + number
					+ " to Integer.", e);
		}
	}

	/**
	 * Converts a Number value to a Long value.
	 * 
	 * @param number
	 *            the Number value to be converted to an Long.
	 * @return An Long value.
	 * @throws OverflowException
	 *             if the value cannot be represented exactly as a Long.
	 */
	public static Long toLong(final Number number) throws OverflowException {
		try {
			// A Long is returned unchanged. Other values are truncated toward zero, and
			// longValueExact rejects anything outside the long range.
			return (number instanceof Long) ? (Long) number
					: new BigDecimal(number.toString()).setScale(0,
							RoundingMode.DOWN).longValueExact();
		} catch (ArithmeticException e) {
			// The ArithmeticException is kept as the cause.
			throw new OverflowException("Cannot convert value of " + number
					+ " to Long.", e);
		}
	}

	// //// conversion

	// //// sign

	/**
	 * Converts an unsigned byte to an signed short.
	 * 
	 * @param unSignedValue
	 *            the byte to convert.
	 * 
	 * @return the short value in signed space.
	 */
	public static short toSigned(final byte unSignedValue) {
		// The mask drops sign extension, so byte -1 (0xFF) becomes 255. The result is always
		// between 0 and 255.
		return (short) (unSignedValue & 0xFF);
	}

	/**
	 * Converts an unsigned int value to an signed long value.
	 * 
	 * @param unSignedValue
	 *            the int value to convert to a long.
	 * 
	 * @return the long value in signed space.
	 */
	public static long toSigned(final int unSignedValue) {
		// Int -1 becomes 4294967295; the L suffix on the mask is needed to keep the upper 32 bits
		// zero.
		return unSignedValue & 0xFFFFFFFFL;
	}

	/**
	 * Converts an unsigned short to a signed int.
	 * 
	 * @param unSignedValue
	 *            the short to convert.
	 * 
	 * @return the int value in signed space.
	 */
	public static int toSigned(final short unSignedValue) {
		// Short -1 becomes 65535. The result is always between 0 and 65535.
		return unSignedValue & 0xFFFF;
	}

	/**
	 * Converts an signed int value to an unsigned short value.
	 * 
	 * @param signedValue
	 *            the int value.
	 * 
	 * @return the short value in unsigned space.
	 */
	public static short toUnsigned(final int signedValue)
			throws IllegalArgumentException {
		// Accepts 0 to 65535; values above 32767 come back negative. For example, 65535 gives
		// (short) -1.
		if (signedValue < 0
				|| signedValue > UNSIGNED_SHORT_VALUE_MAXIMUM)
			throw new IllegalArgumentException("The signedValue of "
					+ signedValue + " is outside the range of 0 to "
					+ UNSIGNED_SHORT_VALUE_MAXIMUM + ".");
		return (short) (signedValue & 0xFFFF);
	}

	/**
	 * Converts a signed long value to an unsigned int value.
	 * 
	 * @param signedValue
	 *            the long value.
	 * 
	 * @return the int value in unsigned space.
	 */
	public static int toUnsigned(final long signedValue)
			throws IllegalArgumentException {
		// Accepts 0 to 4294967295, so 4294967295 gives (int) -1.
		if (signedValue < 0
				|| signedValue > UNSIGNED_INT_VALUE_MAXIMUM)
			throw new IllegalArgumentException("The signedValue of "
					+ signedValue + " is outside the range of 0 to "
					+ UNSIGNED_INT_VALUE_MAXIMUM + ".");
		return (int) (signedValue & 0xFFFFFFFFL);
	}

	/**
	 * Converts a signed a signed short value to an unsigned byte value.
	 * 
	 * @param signedValue
	 *            the short value.
	 * 
	 * @return the byte value in unsigned space.
	 */
	public static byte toUnsigned(final short signedValue)
			throws IllegalArgumentException {
		// Accepts 0 to 255, so 255 gives (byte) -1 and 128 gives (byte) -128.
		if (signedValue < 0
				|| signedValue > UNSIGNED_BYTE_VALUE_MAXIMUM)
			throw new IllegalArgumentException("The signedValue of "
					+ signedValue + " is outside the range of 0 to "
					+ UNSIGNED_BYTE_VALUE_MAXIMUM + ".");
		return (byte) (signedValue & 0xFF);
	}

	// //// sign

	// //// constructors

	/**
	 * This class cannot be instantiated.
	 */
	private LangUtil() {
		super();
	}

	// //// constructors

}
