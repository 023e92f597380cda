package com.pelravex.version;

import java.util.Date;

/**
 * Returned versions can be ordered with VersionNumber.compareTo.
 */
public interface Versionable {

	/**
	 * Returns the name.
	 * @return String
	 */
	String getName();

	/**
	 * Returns the version.
	 * @return VersionNumber
	 */
	VersionNumber getVersion();

	/**
	 * Returns the date.
	 * @return Date
	 */
	Date getDate();

}
