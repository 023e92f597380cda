package com.pelravex.jar;

import com.pelravex.version.VersionNumber;
import com.pelravex.version.Versionable;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a single application module.
 * <p>
 * Each AppComponent has a name, version, and date that have been defined for
 * it.
 */
public class AppComponent implements Serializable, Versionable {
	/**
	 * The location of the application version information.
	 */
	public static final String LOCATION = new String("VersionInfo/");

	private String name = null;
	private String version = null;
	private Date date = null;

	/**
	 * Constructs an empty AppComponent instance with null for its name,
	 * version, and date.
	 */
	public AppComponent() {
	}

	/**
	 * Constructs an AppComponent instance with the given values.
	 * 
	 * @param name
	 *            The name of the component.
	 * @param version
	 *            The version of the component.
	 * @param date
	 *            The date of the component.
	 */
	public AppComponent(String name, String version, Date date) {
		// Only the name is required; the version and date may be null.
		if (name == null)
			throw new NullPointerException(
					"name must be specified for this component.");

		this.name = name;
		this.version = version;
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public VersionNumber getVersion() {
		// The version string is parsed on every call. Any failure, including a null version,
		// prints the trace and returns null.
		try {
			return VersionNumber.createVersionNumber(version);
		} catch (Throwable th) {
			th.printStackTrace();
			return null;
		}
	}

	public Date getDate() {
		return date;
	}
}
