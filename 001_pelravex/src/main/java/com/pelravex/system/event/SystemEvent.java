package com.pelravex.system.event;

import com.pelravex.system.SystemObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.EventObject;

/**
 * The base class for all system events.
 */
public abstract class SystemEvent extends EventObject{
	private final Date date;
	// Serializable copy of the source, restored into the transient inherited field on deserialization
	private final SystemObject source;

	SystemEvent(SystemObject source){
		super(source);
		// Stamped at construction, so a queued event reports when it was created, not when it was
		// delivered.
		this.date = new Date();
		this.source = source;
	}

	/**
	 * Returns the date/time that the event occurred.
	 */
	public final Date getTime(){
		return date;
	}

	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException{
		// Must run first, since it fills the copy that the next line assigns.
		stream.defaultReadObject();
		super.source = source;
	}
}
