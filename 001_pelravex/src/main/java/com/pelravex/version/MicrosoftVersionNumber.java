package com.pelravex.version;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

class MicrosoftVersionNumber extends VersionNumber {
	private int buildNumber = 0;

	public MicrosoftVersionNumber(String versionString) {
		super(versionString);
		// For example, "5.2" gives major 5, minor 2 and build 0. A non-integer token throws
		// NumberFormatException, and createVersionNumber relies on that to fall back.
		StringTokenizer tokenizer = new StringTokenizer(versionString, ".");
		try {
			majorNumber = Integer.parseInt(tokenizer.nextToken());
			minorNumber = Integer.parseInt(tokenizer.nextToken());
			buildNumber = Integer.parseInt(tokenizer.nextToken());
		} catch (NoSuchElementException e) {
			// Do nothing, we will use defaults.
		}
	}

	public int getBuildNumber() {
		return buildNumber;
	}
	
	public int compareTo(Object o) throws ClassCastException {
		
		int retVal = super.compareTo(o);
		// If the major and minor releases are not equal
		// the comparison is complete.
		if (retVal != 0) {
			return retVal;
		}
		
		// Check the build number next.
		VersionNumber rhs = (VersionNumber)o;
		// If rhs has no build number, the versions count as equal.
		try {
			if (getBuildNumber() < rhs.getBuildNumber()) {
				return -1;
			}	
			else if (getBuildNumber() <= rhs.getBuildNumber()) {
				// The lower case has already returned, so the builds are equal here.
				return 0;
			}
			else {
				return 1;
			}	
		}
		catch (NoSuchFieldException e) {
			return 0;
		}
	}

}
