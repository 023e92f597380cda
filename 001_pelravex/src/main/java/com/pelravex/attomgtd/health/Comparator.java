package com.pelravex.attomgtd.health;

/**
 * <p>Whereas the normal java.util.Comparator implementations simply specify
 * that two objects are "less than," "equal to," or "greater than" one another
 * given a particular measurement (or measurement set) the Comparator interface
 * specifies that an object can return the differences between two objects of
 * the same type.</p>
 */
interface Comparator {
	
	/**
	 * <p>Returns the differences between the two specified objects. The
	 * returned object structure can be formatted in any manner that is useful
	 * to the invoker.</p>
	 * 
	 * @param first The first object to test.
	 * @param second The second object to test.
	 * 
	 * @return An object containing a representation of the differences between
	 * the first object and second object. The expected object structure is up
	 * to the invoker.
	 * 
	 * @throws IllegalArgumentException If the specified object does not meet
	 * the type requirements for the class.
	 */
	Object differences(Object first, Object second)
	throws IllegalArgumentException;
	
}
