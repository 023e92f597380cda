/*
 * VersionNumber that keeps only the raw string, so its major and minor numbers stay 0.
 */
package com.pelravex.version;

class AppleVersionNumber extends VersionNumber {
	AppleVersionNumber(String versionString) {
		super(versionString);
	}
}
