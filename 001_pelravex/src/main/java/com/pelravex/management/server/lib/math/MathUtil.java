/*
 * Static numeric helpers overloaded for double, float, int and long: overflow-checked addition and
 * subtraction, inclusive range tests, clamping, replacement by the opposite bound,
 * absolute-tolerance comparison, rounding to multiples of an interval, and proportional rescaling.
 * add checks value1 against bounds shifted by value2 before summing, throwing OverflowException
 * instead of letting the sum leave the type's range. subtract and roundUp both route through add.
 * Every method taking a minimum and a maximum rejects a minimum above the maximum with
 * IllegalArgumentException.
 */
package com.pelravex.management.server.lib.math;

import com.pelravex.management.server.lib.lang.OverflowException;

public final class MathUtil {

   public static final double DOUBLE_PRECISION_LOSS = 1.0e-14d;

   /**
    * The sum must lie within the type's limits. For int, add(x, 10) accepts x only in
    * [MIN_VALUE, MAX_VALUE - 10], and add(x, -10) only in [MIN_VALUE + 10, MAX_VALUE]. A NaN
    * operand fails the range test and also throws.
    */
   public static double add(final double value1, final double value2) {

      // Example: add(1.0, -2.0) tests 1.0 against [-Double.MAX_VALUE - (-2.0), Double.MAX_VALUE],
      // passes, and returns -1.0. add(Double.MAX_VALUE, Double.MAX_VALUE) tests against a maximum
      // of 0.0 and throws.
      final double minimum = (value2 < 0) ? -Double.MAX_VALUE - value2 : -Double.MAX_VALUE;
      final double maximum = (value2 < 0) ? Double.MAX_VALUE : Double.MAX_VALUE - value2;

      if (!inRange(value1, minimum, maximum)) {

         throw new OverflowException("Adding the value1 of " + value1 + " to the value2 of " + value2 + " will overflow the variable type.");

      }

      return value1 + value2;

   }

   public static float add(final float value1, final float value2) {

      // Same bound scheme as the double overload on the float range, so add(Float.MAX_VALUE,
      // Float.MAX_VALUE) throws rather than returning infinity.
      final float minimum = (value2 < 0) ? -Float.MAX_VALUE - value2 : -Float.MAX_VALUE;
      final float maximum = (value2 < 0) ? Float.MAX_VALUE : Float.MAX_VALUE - value2;

      if (!inRange(value1, minimum, maximum)) {

         throw new OverflowException("Adding the value1 of " + value1 + " to the value2 of " + value2 + " will overflow the variable type.");

      }

      return value1 + value2;

   }

   public static int add(final int value1, final int value2) {

      // Each bound is pulled toward zero by value2, so computing it cannot overflow. Testing
      // value1 against it replaces checking a sum that may already have wrapped. Example: add(5,
      // -3) checks 5 against [MIN_VALUE + 3, MAX_VALUE] and returns 2.
      final int minimum = (value2 < 0) ? Integer.MIN_VALUE - value2 : Integer.MIN_VALUE;
      final int maximum = (value2 < 0) ? Integer.MAX_VALUE : Integer.MAX_VALUE - value2;

      if (!inRange(value1, minimum, maximum)) {

         throw new OverflowException("Adding the value1 of " + value1 + " to the value2 of " + value2 + " will overflow the variable type.");

      }

      return value1 + value2;

   }

   public static long add(final long value1, final long value2) {

      // As for int: add(Long.MAX_VALUE, 1) sees a maximum of MAX_VALUE - 1 and throws.
      final long minimum = (value2 < 0) ? Long.MIN_VALUE - value2 : Long.MIN_VALUE;
      final long maximum = (value2 < 0) ? Long.MAX_VALUE : Long.MAX_VALUE - value2;

      if (!inRange(value1, minimum, maximum)) {

         throw new OverflowException("Adding the value1 of " + value1 + " to the value2 of " + value2 + " will overflow the variable type.");

      }

      return value1 + value2;

   }

   /**
    * Both bounds are inclusive, and a NaN value fails both comparisons, giving false.
    */
   public static boolean inRange(final double value, final double minimum, final double maximum) {

      if (minimum > maximum) {

         throw new IllegalArgumentException("The minimum of " + minimum + " must not be greater than the maximum of " + maximum + ".");

      }

      return value >= minimum && value <= maximum;

   }

   public static boolean inRange(final float value, final float minimum, final float maximum) {

      if (minimum > maximum) {

         throw new IllegalArgumentException("The minimum of " + minimum + " must not be greater than the maximum of " + maximum + ".");

      }

      return value >= minimum && value <= maximum;

   }

   public static boolean inRange(final int value, final int minimum, final int maximum) {

      if (minimum > maximum) {

         throw new IllegalArgumentException("The minimum of " + minimum + " must not be greater than the maximum of " + maximum + ".");

      }

      return value >= minimum && value <= maximum;

   }

   public static boolean inRange(final long value, final long minimum, final long maximum) {

      if (minimum > maximum) {

         throw new IllegalArgumentException("The minimum of " + minimum + " must not be greater than the maximum of " + maximum + ".");

      }

      return value >= minimum && value <= maximum;

   }

   /**
    * Caps value from above only; Math.min passes a NaN argument through as NaN.
    */
   public static double limitHigh(final double value, final double maximum) {

      return Math.min(value, maximum);

   }

   public static float limitHigh(final float value, final float maximum) {

      return Math.min(value, maximum);

   }

   public static int limitHigh(final int value, final int maximum) {

      return Math.min(value, maximum);

   }

   public static long limitHigh(final long value, final long maximum) {

      return Math.min(value, maximum);

   }

   /**
    * Mirror of limitHigh, raising value to at least minimum with no upper cap.
    */
   public static double limitLow(final double value, final double minimum) {

      return Math.max(value, minimum);

   }

   public static float limitLow(final float value, final float minimum) {

      return Math.max(value, minimum);

   }

   public static int limitLow(final int value, final int minimum) {

      return Math.max(value, minimum);

   }

   public static long limitLow(final long value, final long minimum) {

      return Math.max(value, minimum);

   }

   /**
    * Clamps inclusively: with bounds 0 and 10, 12 gives 10 and -1 gives 0. A NaN value fails both
    * tests and is returned unchanged.
    */
   public static double limitRange(final double value, final double minimum, final double maximum) {

      if (minimum > maximum) {

         throw new IllegalArgumentException("The minimum of " + minimum + " must not be greater than the maximum of " + maximum + ".");

      }

      return value < minimum ? minimum : (value > maximum ? maximum : value);

   }

   public static float limitRange(final float value, final float minimum, final float maximum) {

      if (minimum > maximum) {

         throw new IllegalArgumentException("The minimum of " + minimum + " must not be greater than the maximum of " + maximum + ".");

      }

      return value < minimum ? minimum : (value > maximum ? maximum : value);

   }

   public static int limitRange(final int value, final int minimum, final int maximum) {

      if (minimum > maximum) {

         throw new IllegalArgumentException("The minimum of " + minimum + " must not be greater than the maximum of " + maximum + ".");

      }

      return value < minimum ? minimum : (value > maximum ? maximum : value);

   }

   public static long limitRange(final long value, final long minimum, final long maximum) {

      if (minimum > maximum) {

         throw new IllegalArgumentException("The minimum of " + minimum + " must not be greater than the maximum of " + maximum + ".");

      }

      return value < minimum ? minimum : (value > maximum ? maximum : value);

   }

   /**
    * An out-of-range value becomes the opposite bound however far out it is, not a modular
    * remainder. With bounds 1 and 10, both 11 and 25 give 1 and 0 gives 10, so stepping one past
    * either end cycles round.
    */
   public static double limitRangeByWrap(final double value, final double minimum, final double maximum) {

      if (minimum > maximum) {

         throw new IllegalArgumentException("The minimum of " + minimum + " must not be greater than the maximum of " + maximum + ".");

      }

      return value < minimum ? maximum : (value > maximum ? minimum : value);

   }

   public static float limitRangeByWrap(final float value, final float minimum, final float maximum) {

      if (minimum > maximum) {

         throw new IllegalArgumentException("The minimum of " + minimum + " must not be greater than the maximum of " + maximum + ".");

      }

      return value < minimum ? maximum : (value > maximum ? minimum : value);

   }

   public static int limitRangeByWrap(final int value, final int minimum, final int maximum) {

      if (minimum > maximum) {

         throw new IllegalArgumentException("The minimum of " + minimum + " must not be greater than the maximum of " + maximum + ".");

      }

      return value < minimum ? maximum : (value > maximum ? minimum : value);

   }

   public static long limitRangeByWrap(final long value, final long minimum, final long maximum) {

      if (minimum > maximum) {

         throw new IllegalArgumentException("The minimum of " + minimum + " must not be greater than the maximum of " + maximum + ".");

      }

      return value < minimum ? maximum : (value > maximum ? minimum : value);

   }

   /**
    * Tolerance is absolute, not relative: nearlyEqual(1.0, 1.05, 0.1) is true, and a NaN on either
    * side makes it false.
    */
   public static boolean nearlyEqual(final double a, final double b, final double distance) {

      return Math.abs(a - b) <= distance;

   }

   public static boolean nearlyEqual(final float a, final float b, final float distance) {

      return Math.abs(a - b) <= distance;

   }

   /**
    * Truncates toward zero to a multiple of interval by flooring non-negative quotients and
    * ceiling negative ones. With interval 2.0, 7.5 gives 6.0 and -7.5 gives -6.0. A zero interval
    * yields an infinite or NaN quotient, and multiplying back by zero returns NaN.
    */
   public static double roundDown(final double value, final double interval) {

      if (interval < 0.0d) throw new IllegalArgumentException("Interval of " + interval + " is negative.");

      double quotient = value / interval;

      quotient = value >= 0.0d ? Math.floor(quotient) : Math.ceil(quotient);

      return quotient * interval;

   }

   /**
    * Integer division already truncates toward zero, so roundDown(-7, 5) is -5; a zero interval
    * throws ArithmeticException.
    */
   public static int roundDown(final int value, final int interval) {

      return (value / interval) * interval;

   }

   public static long roundDown(final long value, final long interval) {

      return (value / interval) * interval;

   }

   /**
    * Rounds away from zero: a value not already on a multiple gets one more interval in its own
    * direction. With interval 2.0, 7.5 gives 8.0 and -7.5 gives -8.0. Stepping through add makes a
    * result past the type's limits throw OverflowException.
    */
   public static double roundUp(final double value, final double interval) {

      if (interval < 0.0d) throw new IllegalArgumentException("Interval of " + interval + " is negative.");

      double roundedValue = roundDown(value, interval);

      if (value != roundedValue) {

         roundedValue = add(roundedValue, value >= 0.0d ? interval : -interval);

      }

      return roundedValue;

   }

   /**
    * roundUp(7, 5) gets 5 from roundDown, sees it differs, and adds 5 for 10; roundUp(10, 5)
    * returns 10. roundUp(Integer.MAX_VALUE, 5) rounds down to 2147483645, and the add then throws
    * because its limit is MAX_VALUE - 5.
    */
   public static int roundUp(final int value, final int interval) {

      if (interval < 0) throw new IllegalArgumentException("Interval of " + interval + " is negative.");

      int roundedValue = roundDown(value, interval);

      if (value != roundedValue) {

         roundedValue = add(roundedValue, value >= 0 ? interval : -interval);

      }

      return roundedValue;

   }

   /**
    * Same steps as the int overload; a zero interval passes the negative check and throws
    * ArithmeticException inside roundDown.
    */
   public static long roundUp(final long value, final long interval) {

      if (interval < 0l) throw new IllegalArgumentException("Interval of " + interval + " is negative.");

      long roundedValue = roundDown(value, interval);

      if (value != roundedValue) {

         roundedValue = add(roundedValue, value >= 0l ? interval : -interval);

      }

      return roundedValue;

   }

   /**
    * Maps value proportionally from a span of currentRange onto one of newRange, dividing first:
    * scale(5.0, 10.0, 255.0) gives 127.5.
    */
   public static double scale(final double value, final double currentRange, final double newRange) {

      return value / currentRange * newRange;

   }

   public static float scale(final float value, final float currentRange, final float newRange) {

      return value / currentRange * newRange;

   }

   /**
    * Computed in double and cast back, which truncates toward zero: scale(5, 10, 255) gives 127. A
    * zero currentRange gives an infinite or NaN intermediate, which the cast turns into MAX_VALUE,
    * MIN_VALUE or 0.
    */
   public static int scale(final int value, final int currentRange, final int newRange) {

      return (int) ((double) value / (double) currentRange * (double) newRange);

   }

   public static long scale(final long value, final long currentRange, final long newRange) {

      return (long) ((double) value / (double) currentRange * (double) newRange);

   }

   public static double subtract(final double value1, final double value2) {

      return add(value1, -value2);

   }

   public static float subtract(final float value1, final float value2) {

      return add(value1, -value2);

   }

   /**
    * Negates value2 and reuses add's range check: subtract(Integer.MIN_VALUE, 1) becomes
    * add(MIN_VALUE, -1), whose lower bound of MIN_VALUE + 1 rejects it.
    */
   public static int subtract(final int value1, final int value2) {

      return add(value1, -value2);

   }

   public static long subtract(final long value1, final long value2) {

      return add(value1, -value2);

   }

   /**
    * Private so the static-only class cannot be instantiated.
    */
   private MathUtil() {}

}
