/*
 * VersionNumber that keeps the raw string, which may be null, with major and minor numbers left at
 * 0.
 */
package com.pelravex.version;

class UnrecognizedVersionNumber extends VersionNumber {
	UnrecognizedVersionNumber(String versionString) {
		super(versionString);
	}
}
