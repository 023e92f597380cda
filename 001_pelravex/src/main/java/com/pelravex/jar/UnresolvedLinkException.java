/*
 * Signals that a JAR link entry could not be found.
 */
package com.pelravex.jar;

import java.io.IOException;

public class UnresolvedLinkException extends IOException {
	public UnresolvedLinkException(String message) {
		super(message);
	}
}
