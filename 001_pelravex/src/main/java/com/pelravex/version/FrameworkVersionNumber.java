/*
 * VersionNumber that stores only the string, leaving its major and minor numbers at their default
 * of 0.
 */
package com.pelravex.version;

class FrameworkVersionNumber extends VersionNumber {
	FrameworkVersionNumber(String versionString) {
		super(versionString);
	}
}
