/*
 * Lets the wizard's Finish and Exit buttons run a confirm-then-run step for subclasses. When
 * Finish is pressed, complete shows a confirmation dialog built from the subclass's confirmation
 * message and the option labels from the resources. On confirmation it hands a FinishTask to the
 * executor and reports success to the parent completion. FinishTask calls the subclass's
 * performFinish on that executor, so the work runs off the calling thread. Exit logs a cancel
 * message and reports failure to the parent.
 */
package com.pelravex.hbaconfig.raid.wizard.util;

import com.pelravex.management.server.lib.lang.OverflowException;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LangUtil
{
    /**
     * For example, 127 and -128 are returned as they are, while 128 or 200 throws rather than
     * wrapping to a negative byte.
     */
    public static byte castToByte(final int value) throws OverflowException
    {
        if ((value < Byte.MIN_VALUE) || (value > Byte.MAX_VALUE))
        {
            throw new OverflowException("Cannot cast value of " + value +
                                        " to Byte.");
        }

        return (byte) value;
    }

    public static byte castToByte(final long value) throws OverflowException
    {
        if ((value < Byte.MIN_VALUE) || (value > Byte.MAX_VALUE))
        {
            throw new OverflowException("Cannot cast value of " + value +
                                        " to Byte.");
        }

        return (byte) value;
    }

    public static byte castToByte(final short value) throws OverflowException
    {
        if ((value < Byte.MIN_VALUE) || (value > Byte.MAX_VALUE))
        {
            throw new OverflowException("Cannot cast value of " + value +
                                        " to Byte.");
        }

        return (byte) value;
    }

    /**
     * The cast truncates toward zero, so 2.9 returns 2 and -2.9 returns -2; anything above
     * 2147483647, even 2147483647.5, throws.
     */
    public static int castToInt(final double value) throws OverflowException
    {
        if ((value < Integer.MIN_VALUE) || (value > Integer.MAX_VALUE))
        {
            throw new OverflowException("Cannot cast value of " + value +
                                        " to Integer.");
        }

        return (int) value;
    }

    public static int castToInt(final float value) throws OverflowException
    {
        if ((value < Integer.MIN_VALUE) || (value > (double) Integer.MAX_VALUE))
        {
            throw new OverflowException("Cannot cast value of " + value +
                                        " to Integer.");
        }

        return (int) value;
    }

    public static int castToInt(final long value) throws OverflowException
    {
        if ((value < Integer.MIN_VALUE) || (value > Integer.MAX_VALUE))
        {
            throw new OverflowException("Cannot cast value of " + value +
                                        " to Integer.");
        }

        return (int) value;
    }

    public static long castToLong(final double value) throws OverflowException
    {
        // The upper bound is 2^63, written as -(double) Long.MIN_VALUE. Long.MAX_VALUE converted
        // to double rounds up to 2^63, so a '>' test would let 2^63 through and the cast would
        // saturate it to Long.MAX_VALUE; '>=' rejects it.
        if ((value < Long.MIN_VALUE) || (value >= -(double) Long.MIN_VALUE))
        {
            throw new OverflowException("Cannot cast value of " + value +
                                        " to Long.");
        }

        return (long) value;
    }

    public static long castToLong(final float value) throws OverflowException
    {
        // Uses the same 2^63 upper bound as the double overload, computed in float, where it is
        // also exact.
        if ((value < Long.MIN_VALUE) || (value >= -(float) Long.MIN_VALUE))
        {
            throw new OverflowException("Cannot cast value of " + value +
                                        " to Long.");
        }

        return (long) value;
    }

    public static short castToShort(final int value) throws OverflowException
    {
        if ((value < Short.MIN_VALUE) || (value > Short.MAX_VALUE))
        {
            throw new OverflowException("Cannot cast value of " + value +
                                        " to Short.");
        }

        return (short) value;
    }

    public static short castToShort(final long value) throws OverflowException
    {
        if ((value < Short.MIN_VALUE) || (value > Short.MAX_VALUE))
        {
            throw new OverflowException("Cannot cast value of " + value +
                                        " to Short.");
        }

        return (short) value;
    }

    public static Integer toInteger(final Number value) throws OverflowException
    {
        try
        {
            // An Integer is returned as the same object. Any other Number is parsed from its
            // toString and truncated toward zero by setScale(0, DOWN); intValueExact then throws
            // ArithmeticException outside the int range. Examples: Double 3.9 gives 3, and Long
            // 3000000000 throws.
            return ((value instanceof Integer) ? (Integer) value :
                         Integer.valueOf(new BigDecimal(value.toString()).
                         setScale(0, RoundingMode.DOWN).intValueExact()));
        }
        catch (final ArithmeticException e)
        {
            throw new OverflowException("Cannot convert value of " + value +
                                        " to Integer.", e);
        }
    }

    /**
     * Private so this class of static methods is never instantiated.
     */
    private LangUtil()
    {
    }
}
