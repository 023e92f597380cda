package com.pelravex.version;

import java.io.Serializable;
import java.text.ParseException;

/**
 * Used to represent a version number. Supports describing the version as a string,
 * gathering major and minor release numbers as integers, and comparing versions
 * by release number.
 */
public abstract class VersionNumber implements Comparable, Serializable {
	protected String versionString = null;
	protected int majorNumber = 0;
	protected int minorNumber = 0;
	
	/**
	 * Create a version number.
	 * 
	 * @param versionString a String that represents the release number.
	 */
	protected VersionNumber(String versionString) {
		this.versionString = versionString;
	}

	/**
	 * Concrete implementations of this class may override the default implementation
	 * in order to provide build number capabilities.
	 * 
	 * @return the build number
	 * @throws NoSuchFieldException if the class does not use build numbers.
	 */
	public int getBuildNumber() throws NoSuchFieldException {
		// Subclasses without builds keep this default. Callers comparing builds must catch the
		// exception.
		throw new NoSuchFieldException(getClass().getName() 
			+ " version numbers have no build number.");			
	}
	
	/**
	 * Concrete implementations of this class may override the default implementation
	 * in order to provide control code capabilities.
	 * 
	 * @return the control code
	 * @throws NoSuchFieldException if the class does not use control codes.
	 */
	public char getControlCode() throws NoSuchFieldException {
		throw new NoSuchFieldException(getClass().getName() 
			+ " version numbers have no control code.");
	}
	
	/**
	 * @return the version's major release number as an int
	 */
	public int getMajorNumber() {
		return this.majorNumber;
	}
	
	/**
	 * @return the version's minor release number as an int
	 */
	public int getMinorNumber() {
		return this.minorNumber;
	}

	/**
	 * Determine if the argument is greater than or less than the object being
	 * called thus satisfying the requirements for implementing the 
	 * Comparable interface.
	 * 
 	 */
	public int compareTo(Object o) throws ClassCastException {
		// A non-VersionNumber throws ClassCastException and null throws NullPointerException.
		// Build numbers are not compared here.
		VersionNumber rhs = (VersionNumber)o;
		if (getMajorNumber() < rhs.getMajorNumber()) {
			return -1;
		}	
		else if (getMajorNumber() > rhs.getMajorNumber()) {
			return 1;
		}
		
		if (getMinorNumber() < rhs.getMinorNumber()) {
			return -1;
		}	
		else if (getMinorNumber() > rhs.getMinorNumber()) {
			return 1;
		}
		return 0;
	}

	public String toString() {
		return versionString;
	}
	
	/*
	 * Returns an instance of VersionNumber or subclass.
	 */
	public static VersionNumber createVersionNumber(String versionString) throws ParseException {
		// A null string yields an Unrecognized version whose toString returns null.
		if (versionString == null) {
			return new UnrecognizedVersionNumber(versionString);
		}
		
		try {
			// This is tried first for every non-null string. A string that fails integer parsing
			// becomes an AppleVersionNumber with major and minor 0.
			return new MicrosoftVersionNumber(versionString);
		}
		catch (NumberFormatException nfe) {
			return new AppleVersionNumber(versionString);
		}
	}
}
