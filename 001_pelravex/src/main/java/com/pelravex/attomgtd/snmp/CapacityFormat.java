package com.pelravex.attomgtd.snmp;

import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * CapacityFormat is a concrete implementation of java.text.Format customized
 * specifically for capacity notation. The CapacityFormat formats the initial value
 * to a more suitable storage measurement magnitude.
 * 
 */
public class CapacityFormat extends Format
{
	private static final long serialVersionUID = 1L;

	/**
	 * Enumeration of magnitude scales available for capacity measurements.
	 */
	public enum Magnitude
	{
		BYTES
		{
			@Override
			public String toString()
			{
				return "bytes";
			}
		},

		KB, // Kilobytes
		MB, // Megabytes
		GB, // Gigabytes
		TB, // Terabytes
		PB, // Petabytes
		EB, // Exabytes
		ZB, // Zettabytes
		YB; // Yottabytes
	}

	/**
	 * Each constant's ordinal is its power of 1024 (BYTES 0, KB 1 … YB 8). Both format and parse
	 * depend on this order.
	 */
	private static final Magnitude[] MAGNITUDE = Magnitude.values();

	/**
	 * 0 and 1 match NumberFormat.INTEGER_FIELD and FRACTION_FIELD, so they pass straight through
	 * to nf.
	 */
	public static final int SIZE_INTEGER_FIELD = 0;

	public static final int SIZE_FRACTION_FIELD = 1;

	public static final int SIZE_FIELD = 2;

	public static final int MAGNITUDE_FIELD = 3;

	private final NumberFormat nf;

	private Magnitude magnitude;

	private boolean lenient = false;

	protected CapacityFormat(Locale locale)
	{
		nf = NumberFormat.getNumberInstance(locale);
	}

	/**
	 * Returns a general-purpose format for the default locale.
	 * 
	 * @return The requested instance.
	 */
	public static CapacityFormat getInstance()
	{
		return new CapacityFormat(Locale.getDefault());
	}

	/**
	 * Sets the default magnitude used when formatting capacities.  if set to
	 * <code>null</code>, the format implementation will determine the
	 * appropriate scale according to size and locale.  In general, it is
	 * recommended that this value be left unset.  Since the parsing behavior
	 * is precise, it is useful to enforce a particular magnitude scale when
	 * a range of values is being presented to the user.  This ensures that the
	 * user will be able to distinguish between the various quantities easier
	 * - making comparisons quicker.  Ultimately, this reduces the amount of
	 * decimal places needed to differentiate different values.
	 * 
	 * @param magnitude The desired magnitude.
	 */
	public void setMagnitude(Magnitude magnitude)
	{
		this.magnitude = magnitude;
	}

	/**
	 * Returns the default magnitude scale used when formatting capacities.
	 * If this method returns <code>null</code>, the default magnitude will
	 * automatically be determined according to the capacity and locale.
	 * The default is <code>null</code>.
	 * 
	 * @return The desired magnitude or <code>null</code> if the default
	 *         scale is used.
	 */
	public Magnitude getMagnitude()
	{
		return magnitude;
	}

	public NumberFormat getNumberFormat()
	{
		return nf;
	}

	/**
	 * Returns whether or not the magnitude units can be omitted when parsing.
	 * If this method returns <code>true</code>, then decimal values without
	 * a magnitude unit suffix will be interpreted as bytes.  By default, this
	 * value is <code>false</code> thus requiring the unit suffix.
	 * 
	 * @return Whether or not the magnitude units are required when parsing.
	 */
	public boolean isLenient()
	{
		return lenient;
	}

	/**
	 * Sets whether the magnitude units can be omitted when parsing.
	 * 
	 * @param lenient <code>true</code> if the magnitude units are optional;
	 *                <code>false</code> if the magnitude units are required.
	 */
	public void setLenient(boolean lenient)
	{
		this.lenient = lenient;
	}

	/* (non-Javadoc)
	 * @see java.text.Format#format(java.lang.Object,
	 *         java.lang.StringBuffer, java.text.FieldPosition)
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		try
		{
			double val = ((Number) obj).doubleValue();

			int magnitude = 0;

			if (this.magnitude == null)
			{
				int min = nf.getMinimumIntegerDigits();

				// Divides by 1024 while the value is at least 1024, stopping at YB or when
				// Double.toString of the quotient is shorter than the minimum integer digits. For
				// example, 1536 becomes 1.5 KB.
				while (val >= 1024)
				{
					double tmp = val / 1024;

					if ((Double.toString(tmp).length() < min)
							|| (magnitude >= MAGNITUDE.length - 1))
						break;

					val = tmp;
					magnitude++;
				}
			}
			else
			{
				magnitude = this.magnitude.ordinal();
				// With a fixed scale, values below it come out as fractions; for example, 512 in
				// KB gives 0.5.
				val /= Math.pow(1024, magnitude);
			}

			// Slot 0 spans the number, slot 1 goes to nf, and slot 2 spans the unit. Unused slots
			// share one throwaway position.
			FieldPosition[] positions = new FieldPosition[3];

			int field = pos.getField();

			if (field == SIZE_FIELD)
			{
				positions[0] = pos;
				positions[1] = new FieldPosition(0);
				positions[2] = positions[1];
			}
			else if ((field == SIZE_INTEGER_FIELD)
					|| (field == SIZE_FRACTION_FIELD))
			{
				positions[0] = new FieldPosition(0);
				positions[1] = pos;
				positions[2] = positions[0];
			}
			else if (field == MAGNITUDE_FIELD)
			{
				positions[0] = new FieldPosition(0);
				positions[1] = positions[0];
				positions[2] = pos;
			}
			else
			{
				FieldPosition position = new FieldPosition(0);
				positions[2] = position;
				positions[1] = position;
				positions[0] = position;
			}

			positions[0].setBeginIndex(toAppendTo.length());
			nf.format(val, toAppendTo, positions[1]).append(' ');
			// The end index excludes the separating space.
			positions[0].setEndIndex(toAppendTo.length() - 1);

			positions[2].setBeginIndex(toAppendTo.length());
			toAppendTo.append(MAGNITUDE[magnitude]);
			positions[2].setEndIndex(toAppendTo.length());

			return toAppendTo;
		}
		catch (ClassCastException cce)
		{
			// A non-Number argument gives IllegalArgumentException.
			throw new IllegalArgumentException(cce);
		}
	}

	/* (non-Javadoc)
	 * @see java.text.Format#parseObject(java.lang.String,
	 *         java.text.ParsePosition)
	 */
	@Override
	public Number parseObject(String source, ParsePosition pos)
	{
		// Expects a number, one space, then a unit matched case-insensitively by prefix. For
		// example, "2 KB" parses as 2048.0.
		int original = pos.getIndex();

		Number num = (Number) nf.parseObject(source, pos);

		if (num != null)
		{
			int next = pos.getIndex();

			if ((pos.getIndex() < source.length()) && (source.charAt(next) == ' '))
			{
				next++;

				for (int i = 0; i < MAGNITUDE.length; i++)
				{
					String mag = MAGNITUDE[i].toString();

					if (source.regionMatches(true, next, mag, 0, mag.length()))
					{
						pos.setIndex(pos.getIndex() + mag.length() + 1);
						return new Double(num.doubleValue() * Math.pow(1024, i));
					}
				}
			}

			// With no recognized unit, strict mode restores the index and marks the error there,
			// while lenient mode returns the bare number as bytes.
			if (!lenient)
			{
				pos.setErrorIndex(next);
				pos.setIndex(original);
				return null;
			}
		}

		return num;
	}
}
