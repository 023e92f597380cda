package com.pelravex.management.server.health;

import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.service.health.ScsiHealthChanges;

import java.util.EnumSet;

/**
 * A <code>Comparator</code> used in detecting changes in the health status of SCSI devices.
 * If some amount of difference is found a new instance of <code>ScsiHealthChanges</code> is
 * returned, otherwise <code>null</code> is returned.
 *
 */
@Deprecated
class ScsiHealthComparator implements Comparator
{
	// the instance
	private static ScsiHealthComparator instance = new ScsiHealthComparator();
	
	/**
	 * The default private constructor
	 */
	private ScsiHealthComparator() {}

	/**
	 * @return the <code>ScsiHealthComparator</code> instance
	 */
	public static ScsiHealthComparator getInstance()
	{
		return instance;
	}

	/**
	 * Compare two <code>ScsiHealthData</code> instances for differences.  If differences between them are detected
	 * then a <code>ScsiHealthChanges</code> instance is returned.  If no differences are detected then null is returned.
	 * If acceptable non-<code>null</code> objects are not passed in, an <code>IllegalArgumentException</code> is 
	 * thrown.  Acceptable objects are defined as instances of <code>ScsiHealthData</code>.
	 * 
	 * @param oldValue a legal instance of <code>ScsiHealthData</code>.
	 * @param newValue a legal instance of <code>ScsiHealthData</code>.
	 * @return a <code>ScsiHealthChanges</code> instance.
	 * @throws IllegalArgumentException
	 */
	public ScsiHealthChanges differences(Object oldValue, Object newValue)
	throws IllegalArgumentException
	{
		// Compares only the informational exception count and the medium defect count, and each
		// adds at most one flag. For example, exceptions 2→3 with defects unchanged at 5 gives
		// {INFO_EX_INCREASE}. No change returns null rather than an empty set, so callers must
		// test for null. Null or wrongly typed arguments throw IllegalArgumentException.
		EnumSet<ScsiHealthChanges.Flags> changes = EnumSet.noneOf(ScsiHealthChanges.Flags.class);
				
		if (oldValue != null && newValue != null)
		{
			if (oldValue instanceof ScsiHealthData && newValue instanceof ScsiHealthData)
			{
				ScsiHealthData oldData = (ScsiHealthData) oldValue;
				ScsiHealthData newData = (ScsiHealthData) newValue;
				
				if (newData.getInfoExceptions() > oldData.getInfoExceptions())
				{
					changes.add(ScsiHealthChanges.Flags.INFO_EX_INCREASE);
				} else if (newData.getInfoExceptions() < oldData.getInfoExceptions())
				{
					changes.add(ScsiHealthChanges.Flags.INFO_EX_DECREASE);
				}
					
				if (newData.getMediumDefects() > oldData.getMediumDefects())
				{
					changes.add(ScsiHealthChanges.Flags.MEDIUM_DEFECT_INCREASE);
				} else if (newData.getMediumDefects() < oldData.getMediumDefects())
				{
					changes.add(ScsiHealthChanges.Flags.MEDIUM_DEFECT_DECREASE);
				}
					
				if (changes.isEmpty())
					return null;
					
				return new ScsiHealthChanges(changes);

			} else {
				throw new IllegalArgumentException("An illegal class object was passed into the comparator.");
			}
		} else {
			throw new IllegalArgumentException("The value: 'null' is not a valid parameter.");
		}
	}
}
