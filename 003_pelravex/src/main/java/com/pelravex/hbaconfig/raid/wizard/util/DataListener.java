package com.pelravex.hbaconfig.raid.wizard.util;

import java.util.EventObject;

/**
 * Told of any change to the data a wizard page edits.
 */
public interface DataListener {
	void dataChanged(EventObject e);
}
