package com.pelravex.management.server.util;

import com.pelravex.management.server.lib.lang.OverflowException;

/** Class of static mathematical methods.
 *  Addition and Subtraction operations throw an OverflowException
 *  when the variable type will overflow.
 *  @see OverflowException
 *  Rounding methods'names are determined by the operation on the interval variable.
 *  The arguments and their types are simple.  The arguments to most methods consist of
 *  a value to be rounded and a interval to round by.
 *  For example, round a value of 22 to the nearest interval of 5 gives a value of 20.
 *  <br>
 */
public final class MathUtil
{
   /******************************  Public Constants  **********************************/
   /** A constant value to represent that values, which are "nearly equal" have a distance
    *  between them less than the DOUBLE_PRECISION_LOSS.
    */
   public static final double DOUBLE_PRECISION_LOSS = 1e-14;

   /** A constant representing rounding the value towards positive infinity. */
   public static final int ROUND_CEILING   = 2;
   /** A constant representing rounding the value towards zero. */
   public static final int ROUND_DOWN      = 1;
   /** A constant representing rounding the value towards negative infinity. */
   public static final int ROUND_FLOOR     = 3;
   /** A constant representing rounding the value to the nearest increment, with ties rounded towards zero. */
   public static final int ROUND_HALF_DOWN = 5;
   /** A constant representing rounding the value to the nearest increment, with ties decided by
    *  whether the rounded down value is an even multiple of the interval.
    */
   public static final int ROUND_HALF_EVEN = 6;
   /** A constant representing rounding the value to the nearest increment, with ties rounded away from zero. */
   public static final int ROUND_HALF_UP   = 4;
   /** A constant representing an exception will be thrown, if the value is not evenly
    *  divisible by the rounding interval.
    **/
   public static final int ROUND_UNNECESSARY = 7;
   /** A constant representing rounding the value away from zero by one increment. */
   public static final int ROUND_UP        = 0;

   /** Adds the second value to the first with a check for overflow of the result.
	 * @param value1 the value to add the second value.
	 * @param value2 the value to add to the first value.
	 * @return the sum of the two values.
	 * @throws OverflowException if the sum is not within the range of a double variable.
	 **/
	public static double add(double value1, double value2)
	{
		// value1 is accepted only in [-MAX, MAX - value2] for a value2 of 0 or more, and in
		// [-MAX - value2, MAX] for a negative one. An infinite value2 inverts this range, so
		// inRange throws IllegalArgumentException. A NaN in either argument fails the range test
		// and throws OverflowException.
		double minimum = (value2 < 0) ? (-1D * Double.MAX_VALUE) - value2 : (-1D * Double.MAX_VALUE);
		double maximum = (value2 < 0) ? Double.MAX_VALUE : Double.MAX_VALUE - value2;
		if(!inRange(value1, minimum, maximum))
			throw new OverflowException("Adding the value1 of " + value1 +
				" to the value2 of " + value2 + " will overflow the variable type.");

		return value1 + value2;
	}

	/** Adds the second value to the first with a check for overflow of the result.
	 * @param value1 the value to add the second value.
	 * @param value2 the value to add to the first value.
	 * @return the sum of the two values.
	 * @throws OverflowException if the sum is not within the range of a float variable.
	 **/
	public static float add(float value1, float value2)
	{
		// Same rule as the double overload, with float limits.
      float minimum = (value2 < 0) ? (-1F * Float.MAX_VALUE) - value2 : (-1F * Float.MAX_VALUE);
      float maximum = (value2 < 0) ? Float.MAX_VALUE : Float.MAX_VALUE - value2;
		if(!inRange(value1, minimum, maximum))
			throw new OverflowException("Adding the value1 of " + value1 +
				" to the value2 of " + value2 + " will overflow the variable type.");

		return value1 + value2;
	}

	/** Adds the second value to the first with a check for overflow of the result.
	 * @param value1 the value to add the second value.
	 * @param value2 the value to add to the first value.
	 * @return the sum of the two values.
	 * @throws OverflowException if the sum is not within the range of a integer variable.
	 **/
	public static int add(int value1, int value2)
	{
		// Example: add(Integer.MAX_VALUE - 3, 3) passes, while add(Integer.MAX_VALUE - 2, 3)
		// throws because value1 exceeds Integer.MAX_VALUE - 3.
		int minimum = (value2 < 0) ? Integer.MIN_VALUE - value2 : Integer.MIN_VALUE;
		int maximum = (value2 < 0) ? Integer.MAX_VALUE : Integer.MAX_VALUE - value2;
		if(!inRange(value1, minimum, maximum))
			throw new OverflowException("Adding the value1 of " + value1 +
				" to the value2 of " + value2 + " will overflow the variable type.");

		return value1 + value2;
	}

	/** Adds the second value to the first with a check for overflow of the result.
	 * @param value1 the value to add the second value.
	 * @param value2 the value to add to the first value.
	 * @throws OverflowException if the sum is not within the range of a long variable.
	 **/
	public static long add(long value1, long value2)
	{
		// Same rule as the int overload, with long limits.
		long minimum = (value2 < 0) ? Long.MIN_VALUE - value2 : Long.MIN_VALUE;
		long maximum = (value2 < 0) ? Long.MAX_VALUE : Long.MAX_VALUE - value2;
		if(!inRange(value1, minimum, maximum))
			throw new OverflowException("Adding the value1 of " + value1 +
				" to the value2 of " + value2 + " will overflow the variable type.");

		return value1 + value2;
	}

   /** Tests whether the value is in the range [minimum,maximum].
    * @param value the value to test.
    * @param minimum the minimum value (inclusive) in the test range.
    * @param maximum the maximum value (inclusive) in the test range.
    * @return if the value is in the range [minimum,maximum].
	 * @throws IllegalArgumentException if the minimum is greater than the maximum.
    */
   public static boolean inRange(double value, double minimum, double maximum)
   {
		// Reversed bounds are rejected, not treated as an empty range.
		if(minimum > maximum)
			throw new IllegalArgumentException("The minimum of " + minimum +
				" must not be greater than the maximum of " + maximum + '.');

      // Both ends are inclusive. A NaN value compares false and so is out of range.
      return (value >= minimum) && (value <= maximum);
   }

   /** Tests whether the value is in the range [minimum,maximum].
    * @param value the value to test.
    * @param minimum the minimum value (inclusive) in the test range.
    * @param maximum the maximum value (inclusive) in the test range.
    * @return if the value is in the range [minimum,maximum].
	 * @throws IllegalArgumentException if the minimum is greater than the maximum.
    */
   public static boolean inRange(float value, float minimum, float maximum)
   {
		if(minimum > maximum)
			throw new IllegalArgumentException("The minimum of " + minimum +
				" must not be greater than the maximum of " + maximum + '.');

      // Both ends are inclusive. A NaN value is out of range.
      return (value >= minimum) && (value <= maximum);
   }

   /** Tests whether the value is in the range [minimum,maximum].
    * @param value the value to test.
    * @param minimum the minimum value (inclusive) in the test range.
    * @param maximum the maximum value (inclusive) in the test range.
    * @return if the value is in the range [minimum,maximum].
	 * @throws IllegalArgumentException if the minimum is greater than the maximum.
    */
   public static boolean inRange(int value, int minimum, int maximum)
   {
		if(minimum > maximum)
			throw new IllegalArgumentException("The minimum of " + minimum +
				" must not be greater than the maximum of " + maximum + '.');

      return (value >= minimum) && (value <= maximum);
   }

   /** Tests whether the value is in the range [minimum,maximum].
    * @param value the value to test.
    * @param minimum the minimum value (inclusive) in the test range.
    * @param maximum the maximum value (inclusive) in the test range.
    * @return if the value is in the range [minimum,maximum].
	 * @throws IllegalArgumentException if the minimum is greater than the maximum.
    */
   public static boolean inRange(long value, long minimum, long maximum)
   {
		if(minimum > maximum)
			throw new IllegalArgumentException("The minimum of " + minimum +
				" must not be greater than the maximum of " + maximum + '.');

      return (value >= minimum) && (value <= maximum);
   }

   /** Limits the high value of the given value.
    * @param value the value to limit the maximum.
    * @param maximum the maximum value of the given value.
    * @return the value if it is below the maximum.  Otherwise, the maximum is returned.
    */
   public static double limitHigh(double value, double maximum)
   { return Math.min(value, maximum); }

   /** Limits the high value of the given value.
    * @param value the value to limit the maximum.
    * @param maximum the maximum value of the given value.
    * @return the value if it is below the maximum.  Otherwise, the maximum is returned.
    */
   public static float limitHigh(float value, float maximum)
   { return Math.min(value, maximum); }

   /** Limits the high value of the given value.
    * @param value the value to limit the maximum.
    * @param maximum the maximum value of the given value.
    * @return the value if it is below the maximum.  Otherwise, the maximum is returned.
    */
   public static int limitHigh(int value, int maximum)
   { return Math.min(value, maximum); }

   /** Limits the high value of the given value.
    * @param value the value to limit the maximum.
    * @param maximum the maximum value of the given value.
    * @return the value if it is below the maximum.  Otherwise, the maximum is returned.
    */
   public static long limitHigh(long value, long maximum)
   { return Math.min(value, maximum); }

   /** Limits the low value of the given value.
    * @param value the value to limit the minimum.
    * @param minimum the minimum value of the given value.
    * @return the value if it is above the minimum.  Otherwise, the minimum is returned.
    */
   public static double limitLow(double value, double minimum)
   { return Math.max(value, minimum); }

   /** Limits the low value of the given value.
    * @param value the value to limit the minimum.
    * @param minimum the minimum value of the given value.
    * @return the value if it is above the minimum.  Otherwise, the minimum is returned.
    */
   public static float limitLow(float value, float minimum)
   { return Math.max(value, minimum); }

   /** Limits the low value of the given value.
    * @param value the value to limit the minimum.
    * @param minimum the minimum value of the given value.
    * @return the value if it is above the minimum.  Otherwise, the minimum is returned.
    */
   public static int limitLow(int value, int minimum)
   { return Math.max(value, minimum); }

   /** Limits the low value of the given value.
    * @param value the value to limit the minimum.
    * @param minimum the minimum value of the given value.
    * @return the value if it is above the minimum.  Otherwise, the minimum is returned.
    */
   public static long limitLow(long value, long minimum)
   { return Math.max(value, minimum); }

   /** Limits the range (low and high) of the given value.
    * @param value the value to limit the minimum and maximum for.
    * @param minimum the minimum value of the given value.
    * @param maximum the maximum value of the given value.
    * @return the value if it is above the minimum and below the maximum.  Otherwise, the
    *         closest range limit is returned.
	 * @throws IllegalArgumentException if the minimum is greater than the maximum.
    **/
   public static double limitRange(double value, double minimum, double maximum)
   {
		// Checked first because the max-then-min steps below only land inside the range when
		// minimum <= maximum.
		if(minimum > maximum)
			throw new IllegalArgumentException("The minimum of " + minimum +
				" must not be greater than the maximum of " + maximum + '.');

      // Example: limitRange(12, 0, 10) = 10 and limitRange(-3, 0, 10) = 0. A NaN value passes
      // through as NaN.
      double limitedValue = Math.max(value, minimum);
      limitedValue = Math.min(limitedValue, maximum);
      return limitedValue;
   }

   /** Limits the range (low and high) of the given value.
    * @param value the value to limit the minimum and maximum for.
    * @param minimum the minimum value of the given value.
    * @param maximum the maximum value of the given value.
    * @return the value if it is above the minimum and below the maximum.  Otherwise, the
    *         closest range limit is returned.
	 * @throws IllegalArgumentException if the minimum is greater than the maximum.
    */
   public static float limitRange(float value, float minimum, float maximum)
   {
		if(minimum > maximum)
			throw new IllegalArgumentException("The minimum of " + minimum +
				" must not be greater than the maximum of " + maximum + '.');

      // Same clamping as the double overload: raise to minimum, then cap at maximum.
      float limitedValue = Math.max(value, minimum);
      limitedValue = Math.min(limitedValue, maximum);
      return limitedValue;
   }

   /** Limits the range (low and high) of the given value.
    * @param value the value to limit the minimum and maximum for.
    * @param minimum the minimum value of the given value.
    * @param maximum the maximum value of the given value.
    * @return the value if it is above the minimum and below the maximum.  Otherwise, the
    *         closest range limit is returned.
	 * @throws IllegalArgumentException if the minimum is greater than the maximum.
    */
   public static int limitRange(int value, int minimum, int maximum)
   {
		if(minimum > maximum)
			throw new IllegalArgumentException("The minimum of " + minimum +
				" must not be greater than the maximum of " + maximum + '.');

      // Example: limitRange(12, 0, 10) = 10 and limitRange(-3, 0, 10) = 0.
      int limitedValue = Math.max(value, minimum);
      limitedValue = Math.min(limitedValue, maximum);
      return limitedValue;
   }

   /** Limits the range (low and high) of the given value.
    * @param value the value to limit the minimum and maximum for.
    * @param minimum the minimum value of the given value.
    * @param maximum the maximum value of the given value.
    * @return the value if it is above the minimum and below the maximum.  Otherwise, the
    *         closest range limit is returned.
	 * @throws IllegalArgumentException if the minimum is greater than the maximum.
    */
   public static long limitRange(long value, long minimum, long maximum)
   {
		if(minimum > maximum)
			throw new IllegalArgumentException("The minimum of " + minimum +
				" must not be greater than the maximum of " + maximum + '.');

      long limitedValue = Math.max(value, minimum);
      limitedValue = Math.min(limitedValue, maximum);
      return limitedValue;
   }

   /** Returns true if the values' distance apart is less or equal to the desired distance.
    * @param a the first value to test against the second value.
    * @param b the second value to test against the first value.
    * @param distance a interval through which the difference between these two values must
    *                fall to be considered equal.
    * @return true if the values' distance apart is less or equal to the desired distance.
    */
   public static boolean nearlyEqual(double a, double b, double distance)
   { return Math.abs(a - b) <= distance; }

   /** Returns true if the values' distance apart is less or equal to the desired distance.
    * @param a the first value to test against the second value.
    * @param b the second value to test against the first value.
    * @param distance a interval through which the difference between these two values must
    *                fall to be considered equal.
    * @return true if the values' distance apart is less or equal to the desired distance.
    */
   public static boolean nearlyEqual(float a, float b, float distance)
   { return Math.abs(a - b) <= distance; }

   /** Rounds the value based on the interval and rounding mode.
    * @param value the to round to the nearest whole increment of the interval.
    * @param interval the nearest whole increment to round the value.
    * @param roundingMode the type of rounding desired.
	 * @throws IllegalArgumentException if the interval is negative.
	 * @throws IllegalArgumentException if the rounding mode is illegal.
    * @return the rounded value.
    * @see #ROUND_UP
    * @see #ROUND_DOWN
    * @see #ROUND_CEILING
    * @see #ROUND_FLOOR
    * @see #ROUND_HALF_UP
    * @see #ROUND_HALF_DOWN
    * @see #ROUND_HALF_EVEN
    * @see #ROUND_UNNECESSARY
    **/
   public static double round(double value, double interval, int roundingMode)
   {
		// Only negative intervals are rejected here. Zero passes, and roundDown then returns NaN.
		if(interval < 0D)
			throw new IllegalArgumentException("Interval of " + interval + " is negative.");

      // roundDown truncates toward zero, so for a negative value it is the multiple above it:
      // roundDown(-7.5, 2) = -6. Every ROUND_UP step below moves away from zero from this point. A
      // value within 1e-14 of it is returned unchanged, not replaced by roundedValue.
      double roundedValue = roundDown(value, interval);

      //Is value already rounded (to the nearly equal precision)?
      if(nearlyEqual(value, roundedValue, DOUBLE_PRECISION_LOSS))
         return value;

		boolean valueIsPositive = (value >= 0D);
		int roundingAction = roundingMode;
		// HALF_EVEN is mapped to HALF_DOWN or HALF_UP before the switch, so it needs no case of
		// its own. Parity is of the interval count roundedValue / interval: round(2.5, 1, ROUND_HALF_EVEN) = 2 and
		// round(1.5, 1, ROUND_HALF_EVEN) = 2.
		if(ROUND_HALF_EVEN == roundingAction)
		{
			boolean roundDownIsEven = (0D == (Math.rint(roundedValue / interval) % 2D));
			roundingAction = roundDownIsEven ? ROUND_HALF_DOWN : ROUND_HALF_UP;
		}

      switch(roundingAction)
      {
         // These need no mapping. ROUND_DOWN keeps the truncated value, and ROUND_UP steps one
         // interval away from zero.
         case ROUND_UP: case ROUND_DOWN:
            break;

         // For a negative value, toward positive infinity is toward zero, which is the truncated
         // value: round(-7, 5, ROUND_CEILING) = -5.
         case ROUND_CEILING:
            roundingAction = valueIsPositive ? ROUND_UP : ROUND_DOWN;
				break;

			// A negative value steps away from zero: round(-7, 5, ROUND_FLOOR) = -10.
			case ROUND_FLOOR:
				roundingAction = valueIsPositive ? ROUND_DOWN : ROUND_UP;
				break;

         // The distance from the truncated value is always under one interval. An exact half goes
         // away from zero here and toward zero under HALF_DOWN.
         case ROUND_HALF_UP:
				roundingAction =
					(Math.abs(value - roundedValue) >= (interval / 2D)) ? ROUND_UP : ROUND_DOWN;
            break;

         case ROUND_HALF_DOWN:
            roundingAction =
					(Math.abs(value - roundedValue) > (interval / 2D)) ? ROUND_UP : ROUND_DOWN;
            break;

         // The exact case already returned above, so reaching here means value is not a multiple
         // and this throws.
         case ROUND_UNNECESSARY:
            if(roundedValue != value)
               throw new ArithmeticException("Inexact result, value " + value +
					" is not multiple of interval of " + interval + '.');

            roundingAction = ROUND_DOWN;
            break;

         // Only codes outside 0 to 7 reach here.
         default:
            throw new IllegalArgumentException("Illegal rounding mode of " + roundingMode +
					'.');
      }

      //Round up by increment
      if(ROUND_UP == roundingAction)
			roundedValue = add(roundedValue, valueIsPositive ? interval : -interval);

      // ROUND_UP stepped one interval away from zero with the checked add: round(7.2, 0.5,
      // ROUND_UP) = 7.5 and round(-7.2, 0.5, ROUND_UP) = -7.5.
      return roundedValue;
   }

   /** Rounds the value based on the interval and rounding mode.
    * @param value the to round to the nearest whole increment of the interval.
    * @param interval the nearest whole increment to round the value.
    * @param roundingMode the type of rounding desired.
	 * @throws ArithmeticException if ROUND_UNNECESSARY, and the value is not evenly divisible
	 *    by the given interval.
	 * @throws IllegalArgumentException if the interval is negative.
	 * @throws IllegalArgumentException if the rounding mode is illegal.
    * @return the rounded value.
    * @see #ROUND_UP
    * @see #ROUND_DOWN
    * @see #ROUND_CEILING
    * @see #ROUND_FLOOR
    * @see #ROUND_HALF_UP
    * @see #ROUND_HALF_DOWN
    * @see #ROUND_HALF_EVEN
    * @see #ROUND_UNNECESSARY
    **/
   public static int round(int value, int interval, int roundingMode)
   {
		// Zero passes this check but makes roundDown divide by zero, which throws
		// ArithmeticException.
		if(interval < 0)
			throw new IllegalArgumentException("Interval of " + interval + " is negative.");

      // Integer division truncates toward zero: roundDown(7, 5) = 5 and roundDown(-7, 5) = -5.
      int roundedValue = roundDown(value, interval);

      //Is value already rounded?
      if(roundedValue == value)
         return value;

		boolean valueIsPositive = (value >= 0);
		int roundingAction = roundingMode;
		// As in the double overload, the parity tested is that of roundedValue / interval, not of
		// roundedValue itself.
		if(ROUND_HALF_EVEN == roundingAction)
		{
			boolean roundDownIsEven = (0 == ((roundedValue / interval) % 2));
			roundingAction = roundDownIsEven ? ROUND_HALF_DOWN : ROUND_HALF_UP;
		}

      switch(roundingAction)
      {
         case ROUND_UP: case ROUND_DOWN:
            break;

         case ROUND_CEILING:
            roundingAction = valueIsPositive ? ROUND_UP : ROUND_DOWN;
				break;

			case ROUND_FLOOR:
				roundingAction = valueIsPositive ? ROUND_DOWN : ROUND_UP;
				break;

         // Halving in double keeps odd intervals exact. With interval 5 the threshold is 2.5, so
         // round(23, 5, ROUND_HALF_UP) = 25 and round(22, 5, ROUND_HALF_UP) = 20.
         case ROUND_HALF_UP:
				roundingAction =
					(Math.abs(value - roundedValue) >= (interval / 2D)) ? ROUND_UP : ROUND_DOWN;
            break;

         case ROUND_HALF_DOWN:
            roundingAction =
					(Math.abs(value - roundedValue) > (interval / 2D)) ? ROUND_UP : ROUND_DOWN;
            break;

         // The exact case already returned above, so reaching here means value is not a multiple
         // and this throws.
         case ROUND_UNNECESSARY:
            if(roundedValue != value)
               throw new ArithmeticException("Inexact result, value " + value +
					" is not multiple of interval of " + interval + '.');

            roundingAction = ROUND_DOWN;
            break;

         default:
            throw new IllegalArgumentException("Illegal rounding mode of " + roundingMode +
					'.');
      }

      //Round up by increment
      if(ROUND_UP == roundingAction)
			roundedValue = add(roundedValue, valueIsPositive ? interval : -interval);

      // The step used the checked add, so round(Integer.MAX_VALUE, 10, ROUND_UP) throws
      // OverflowException, because 2147483640 + 10 exceeds Integer.MAX_VALUE.
      return roundedValue;
   }

   /** Rounds the value based on the interval and rounding mode.
    * @param value the to round to the nearest whole increment of the interval.
    * @param interval the nearest whole increment to round the value.
    * @param roundingMode the type of rounding desired.
	 * @throws ArithmeticException if ROUND_UNNECESSARY, and the value is not evenly divisible
	 *    by the given interval.
	 * @throws IllegalArgumentException if the interval is negative.
	 * @throws IllegalArgumentException if the rounding mode is illegal.
    * @return the rounded value.
    * @see #ROUND_UP
    * @see #ROUND_DOWN
    * @see #ROUND_CEILING
    * @see #ROUND_FLOOR
    * @see #ROUND_HALF_UP
    * @see #ROUND_HALF_DOWN
    * @see #ROUND_HALF_EVEN
    * @see #ROUND_UNNECESSARY
    **/
   public static long round(long value, long interval, int roundingMode)
   {
		// Zero passes this check but makes roundDown divide by zero, which throws
		// ArithmeticException.
		if(interval < 0)
			throw new IllegalArgumentException("Interval of " + interval + " is negative.");

      // Long division truncates toward zero, as in the int overload.
      long roundedValue = roundDown(value, interval);

      //Is value already rounded?
      if(roundedValue == value)
         return value;

		boolean valueIsPositive = (value >= 0);
		int roundingAction = roundingMode;
		if(ROUND_HALF_EVEN == roundingAction)
		{
			boolean roundDownIsEven = (0 == ((roundedValue / interval) % 2));
			roundingAction = roundDownIsEven ? ROUND_HALF_DOWN : ROUND_HALF_UP;
		}

      switch(roundingAction)
      {
         case ROUND_UP: case ROUND_DOWN:
            break;

         case ROUND_CEILING:
            roundingAction = valueIsPositive ? ROUND_UP : ROUND_DOWN;
				break;

			case ROUND_FLOOR:
				roundingAction = valueIsPositive ? ROUND_DOWN : ROUND_UP;
				break;

         case ROUND_HALF_UP:
				// Same threshold as the int overload, computed in double so odd intervals give a
				// half such as 2.5.
				roundingAction =
					(Math.abs(value - roundedValue) >= (interval / 2D)) ? ROUND_UP : ROUND_DOWN;
            break;

         case ROUND_HALF_DOWN:
            roundingAction =
					(Math.abs(value - roundedValue) > (interval / 2D)) ? ROUND_UP : ROUND_DOWN;
            break;

         case ROUND_UNNECESSARY:
            if(roundedValue != value)
               throw new ArithmeticException("Inexact result, value " + value +
					" is not multiple of interval of " + interval + '.');

            roundingAction = ROUND_DOWN;
            break;

         default:
            throw new IllegalArgumentException("Illegal rounding mode of " + roundingMode +
					'.');
      }

      //Round up by increment
      if(ROUND_UP == roundingAction)
			roundedValue = add(roundedValue, valueIsPositive ? interval : -interval);

      // Stepping past Long.MAX_VALUE or Long.MIN_VALUE throws OverflowException instead of
      // wrapping.
      return roundedValue;
   }

   /** Rounds down the value by the interval.
    * @param value the value to round (may be rounded by the given interval).
    * @param interval the interval used to determine the round down of the value.
    * @return the value rounded down by the interval.
    */
   public static int roundDown(int value, int interval)
   { return (value / interval) * interval; }

   /** Rounds down the value by the interval.
    * @param value the value to round (may be rounded by the given interval).
    * @param interval the interval used to determine the round down of the value.
	 * @throws IllegalArgumentException if the interval is negative.
    * @return the value rounded down by the interval.
    */
   public static double roundDown(double value, double interval)
   {
		// A zero interval is not rejected here and yields NaN.
		if(interval < 0D)
			throw new IllegalArgumentException("Interval of " + interval + " is negative.");

      double quotient = value / interval;
      // floor for non-negative values and ceil for negative ones truncate toward zero, matching
      // the integer overloads: roundDown(-7.5, 2) = -6.
      quotient = (value >= 0D) ? Math.floor(quotient) : Math.ceil(quotient);
      return quotient * interval;
   }

   /** Rounds down the value by the interval.
    * @param value the value to round (may be rounded by the given interval).
    * @param interval the interval used to determine the round down of the value.
    * @return the value rounded down by the interval.
    */
   public static long roundDown(long value, long interval)
   { return (value / interval) * interval; }

   /** Rounds up the value by the interval.
    * @param value the value to round (may be rounded by the given interval).
    * @param interval the interval used to determine the round up of the value.
	 * @throws IllegalArgumentException if the interval is negative.
    * @return the value rounded up by the interval.
    */
   public static int roundUp(int value, int interval)
   {
		// Zero passes this check but makes roundDown divide by zero, which throws
		// ArithmeticException.
		if(interval < 0)
			throw new IllegalArgumentException("Interval of " + interval + " is negative.");

      // Up means away from zero: roundUp(7, 5) = 10 and roundUp(-7, 5) = -10. Exact multiples are
      // returned unchanged.
      int roundedValue = roundDown(value, interval);
      if(value != roundedValue)
         //Round up if value is positive, else round down (absolute ceiling)
         roundedValue = add(roundedValue, (value >= 0) ? interval : -interval);

      return roundedValue;
   }

   /** Rounds up the value by the interval.
    * @param value the value to round (may be rounded by the given interval).
    * @param interval the interval used to determine the round up of the value.
	 * @throws IllegalArgumentException if the interval is negative.
    * @return the value rounded up by the interval.
    */
   public static long roundUp(long value, long interval)
   {
		// Zero passes this check but makes roundDown divide by zero, which throws
		// ArithmeticException.
		if(interval < 0L)
			throw new IllegalArgumentException("Interval of " + interval + " is negative.");

      // Up means away from zero, and the step uses the checked add.
      long roundedValue = roundDown(value, interval);
      if(value != roundedValue)
         //Round up if value is positive, else round down (absolute ceiling)
			roundedValue = add(roundedValue, (value >= 0) ? interval : -interval);

      return roundedValue;
   }

   /** Rounds up the value by the interval.
    * @param value the value to round (may be rounded by the given interval).
    * @param interval the interval used to determine the round up of the value.
	 * @throws IllegalArgumentException if the interval is negative.
    * @return the value rounded up by the interval.
    */
   public static double roundUp(double value, double interval)
   {
      if(interval < 0D)
			throw new IllegalArgumentException("Interval of " + interval + " is negative.");

      // Unlike round, the test below is exact, so a value within 1e-14 of a multiple still steps a
      // full interval.
      double roundedValue = roundDown(value, interval);
      if(value != roundedValue)
         //Round up if value is positive, else round down (absolute ceiling)
			roundedValue = add(roundedValue, (value >= 0D) ? interval : -interval);

      return roundedValue;
   }

   /** Scales the new range by the value proportional to the current range.
    * @param value the value proportional to the current range.
    * @param currentRange the range of the value.
    * @param newRange the range of the returned value.
    * @return the new range with the value proportion.
    */
   public static double scale(double value, double currentRange, double newRange)
   { return (value / currentRange) * newRange; }

   /** Scales the new range by the value proportional to the current range.
    * @param value the value proportional to the current range.
    * @param currentRange the range of the value.
    * @param newRange the range of the returned value.
    * @return the new range with the value proportion.
    */
   public static float scale(float value, float currentRange, float newRange)
   { return (value / currentRange) * newRange; }

   /** Scales the new range by the value proportional to the current range.
    * @param value the value proportional to the current range.
    * @param currentRange the range of the value.
    * @param newRange the range of the returned value.
    * @return the new range with the value proportion.
    */
   public static int scale(int value, int currentRange, int newRange)
   { return (int)(((double)value / (double)currentRange) * (double)newRange); }

   /** Scales the new range by the value proportional to the current range.
    * @param value the value proportional to the current range.
    * @param currentRange the range of the value.
    * @param newRange the range of the returned value.
    * @return the new range with the value proportion.
    */
   public static long scale(long value, long currentRange, long newRange)
   { return (long)(((double)value / (double)currentRange) * (double)newRange); }

	/** Returns the value1 minus the value2 with a check for overflow of the result.
	 * @param value1 the value to subtract second value.
	 * @param value2 the value to subtract from first value.
	 * @return the value1 minus the value2.
	 * @throws OverflowException if the sum is not within the range of a double variable.
	 **/
	public static double subtract(double value1, double value2)
	{ return add(value1, -value2); }

	/** Returns the value1 minus the value2 with a check for overflow of the result.
	 * @param value1 the value to subtract second value.
	 * @param value2 the value to subtract from first value.
	 * @return the value1 minus the value2.
	 * @throws OverflowException if the sum is not within the range of a float variable.
	 **/
	public static float subtract(float value1, float value2)
	{ return add(value1, -value2); }

	/** Returns the value1 minus the value2 with a check for overflow of the result.
	 * @param value1 the value to subtract second value.
	 * @param value2 the value to subtract from first value.
	 * @return the value1 minus the value2.
	 * @throws OverflowException if the sum is not within the range of a integer variable.
	 **/
	public static int subtract(int value1, int value2)
	{ return add(value1, -value2); }

	/** Returns the value1 minus the value2 with a check for overflow of the result.
	 * @param value1 the value to subtract second value.
	 * @param value2 the value to subtract from first value.
	 * @return the value1 minus the value2.
	 * @throws OverflowException if the sum is not within the range of a long variable.
	 **/
	public static long subtract(long value1, long value2)
	{ return add(value1, -value2); }


   /************************************** Private **************************************/
   private MathUtil()
   { }
}
