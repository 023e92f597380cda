/*
 * Flash exception that is raised with a message describing a problem with flash information.
 */
package com.pelravex.hba.flash;

import com.pelravex.system.device.FlashException;

public class FlashInfoException extends FlashException {

    /**
     * Creates a new FlashInfoException.
     */
    public FlashInfoException(String message) {
	super(message);
    }
}
