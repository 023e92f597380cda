package com.pelravex.management.server.health;

import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartAttribute;
import com.pelravex.system.device.ata.SmartData;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class provides a singleton instance to compare two instances of the
 * SmartData class.
 * 
 * @see com.pelravex.service.health.SmartChanges
 * @see com.pelravex.system.device.ata.SmartData
 */
class SmartHealthComparator implements Comparator {

	/**
	 * Class instance.
	 */
	private static final SmartHealthComparator instance = new SmartHealthComparator();

	/**
	 * Private so that the class can not be instantiated externally.
	 */
	private SmartHealthComparator() {

	}

	/**
	 * Returns a single static instance of this class.
	 * 
	 * @return One and only existing instance of this class.
	 */
	public static SmartHealthComparator getInstance() {

		return instance;
	}

	/**
	 * Returns a SmartChanges object that describes differences in the
	 * attribute data of two SmartData objects.
	 * 
	 * @param oldValue
	 *            The old collection of SmartData to compare
	 * 
	 * @param newValue
	 *            The new collection of SmartData to compare
	 * 
	 * @return Returns SmartChanges or null if there are no changes
	 */
	public SmartChanges differences(Object oldValue, Object newValue)
			throws IllegalArgumentException {
		// Map to hold the information about a changed value for attribute
		Map<Integer, EnumSet<SmartChanges.Flags>> attributeChanges = new TreeMap<Integer, EnumSet<SmartChanges.Flags>>();

		// Attributes are not comparable to null and vice versa.
		if ((oldValue == null) || (newValue == null)) {
			// Null is rejected with its own message before the type check, so a caller can tell a
			// missing value from a wrong type.
			throw new IllegalArgumentException(
					"The value: 'null' is not a valid parameter.");
		}

		// Both arguments must be SmartData or a subclass of it. Mixing one SmartData with any
		// other type is rejected.
		if (!((oldValue instanceof SmartData) && (newValue instanceof SmartData))) {
			throw new IllegalArgumentException(
					"An illegal class object was passed into the comparator.");
		}

		SmartData oldData = (SmartData) oldValue;
		SmartData newData = (SmartData) newValue;

		// Get the representation of the attributes
		Map<Integer, SmartAttribute> oldAttrs = oldData.getSmartAttrs();
		Map<Integer, SmartAttribute> newAttrs = newData.getSmartAttrs();

		// Only IDs in the new map are visited. An ID present only in the old data never produces
		// an entry.
		Set<Integer> keys = newAttrs.keySet();

		//
		// Iterate over the instances of the new SMART attributes
		//
		for (Integer key : keys) {
			// Drill down and get only current SMART attribute we are working on
			SmartAttribute oldAttribute = oldAttrs.get(key);
			// Set of change flags for this attribute
			EnumSet<SmartChanges.Flags> changes = EnumSet.noneOf(SmartChanges.Flags.class);

			// Attribute is present in 'old' Map. Compare the differences.
			if (oldAttribute != null) {
				// Get the new SMART attribute
				SmartAttribute newAttribute = newAttrs.get(key);

				//
				// Check differences in Current Value
				//
				if (newAttribute.getCurrentValue() > oldAttribute
						.getCurrentValue()) {
					// Add new value flag
					changes.add(SmartChanges.Flags.VALUE_INCREASE);
				} else if (newAttribute.getCurrentValue() < oldAttribute
						.getCurrentValue()) {
					// Add new value flag
					changes.add(SmartChanges.Flags.VALUE_DECREASE);
				}

				//
				// Check differences in Worst Value
				//
				if (newAttribute.getWorstValue() > oldAttribute.getWorstValue()) {
					// Add new value flag
					changes.add(SmartChanges.Flags.WORST_INCREASE);
				} else if (newAttribute.getWorstValue() < oldAttribute
						.getWorstValue()) {
					// Add new value flag
					changes.add(SmartChanges.Flags.WORST_DECREASE);
				}

				//
				// Check differences in Threshold value
				//
				if (newAttribute.getThreshold() > oldAttribute.getThreshold()) {
					// Add new value flag
					changes.add(SmartChanges.Flags.THRESHOLD_INCREASE);
				} else if (newAttribute.getThreshold() < oldAttribute
						.getThreshold()) {
					// Add new value flag
					changes.add(SmartChanges.Flags.THRESHOLD_DECREASE);
				}

				//
				// Check only if there is a 'significant' difference between
				// Raw Values
				//
				if (!ignoreRawValueChange(newAttribute)) {
					// Arrays.equals compares contents, so two distinct arrays holding the same
					// bytes count as unchanged.
					if (!Arrays.equals(newAttribute.getRawValue(),
							oldAttribute.getRawValue())) {
						// This flag is independent of the value, worst and threshold flags, so one
						// attribute can carry several flags at once.
						changes.add(SmartChanges.Flags.RAW_CHANGE);
					}
				}
			} else {
				// No old value was detected, so report a raw value change
				changes.add(SmartChanges.Flags.RAW_CHANGE);
			}

			// Were there some differences?
			if (changes.size() != 0) {
				// Put the new values in the Map
				attributeChanges.put(key, changes);
			}
		}

		// Do we have any changes?
		if (!attributeChanges.isEmpty()) {
			// The map is a TreeMap, so entries are ordered by ascending attribute ID.
			return new SmartChanges(true, attributeChanges);
		} else {
			// No attribute was changed.
			return null;
		}
	}

	/**
	 * Returns whether to ignore the raw value change of the parameter.
	 * 
	 * @return Returns <code>true</code> if the raw value change of the attribute
	 *         is to be ignored
	 * @return Returns <code>false</code> if the raw value change of the attribute
	 *         is to be tracked
	 */
	private boolean ignoreRawValueChange(SmartAttribute attribute) {
		// For these IDs only the raw comparison is skipped; value, worst and threshold are still
		// compared. An attribute missing from the old data still gets RAW_CHANGE, whatever its ID.
		switch (attribute.getID()) {
		// On time used
		case 9: {
			return true;
		}
		case 7: {
			return true;
		}
		// Temperature Celsius
		case 194: {
			return true;
		}
		// Airflow Temperature Celsius
		case 190: {
			return true;
		}
		case 195: {
			return true;
		}
		default: {
			// Every other ID reports any byte difference in the raw value.
			return false;
		}
		}
	}
}
