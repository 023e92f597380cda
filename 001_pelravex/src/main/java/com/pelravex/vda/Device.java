/*
 * Defines the common device contract: identity strings, type and ID numbers, an address, a status
 * and an attribute snapshot, with enums whose toString gives display text. The manager compares
 * the status in the old and current snapshots to decide whether to send a status-change event as
 * well as a property event.
 */
package com.pelravex.vda;

import java.util.Set;

public interface Device {
	
	//-------------------------------------------------------------------------------
	// Nested Types
	//-------------------------------------------------------------------------------
	public static interface Address {
		String toString();
	}
	
	public static enum Status {
		OK("OK"), FAULTED("Faulted"), ERROR("Error");
		
		private final String tostring;
		private Status(String tostring) { this.tostring = tostring; }
		
		@Override
		public String toString() { return this.tostring; }
	}
	
	public static enum Speed {
		/**
		 * Constant names start with an underscore because a Java identifier cannot begin with a
		 * digit; toString gives the readable rate.
		 */
		UNKNOWN		("Unknown"),
		_1GB			("1 Gb/s"),
		_1_5GB		("1.5 Gb/s"),
		_2GB			("2 Gb/s"),
		_3GB			("3 Gb/s"),
		_4GB			("4 Gb/s"),
		_6GB			("6 Gb/s"),
		_8GB			("8 Gb/s");
		
		private final String tostring;
		private Speed(String tostring) { this.tostring = tostring; }
		
		@Override
		public String toString() { return this.tostring; }
	}
	
	public static enum Feature {
		HEALTH;
	}
	
	public static interface Attributes {
		Address getAddress();
		Status getStatus();
		Speed getLinkSpeed();
		boolean isIdentifying();
		Set<Feature> getEnabledFeatures();
	}
	
	
	//-------------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------------
	DeviceManager getManager();
	String getName();
	String getVendor();
	String getRevision();
	String getSerialNumber();
	int getType();
	Device.Address getAddress();
	Device.Status getStatus();
	/**
	 * This is the snapshot passed back as the old value in property events, so a new snapshot is
	 * needed for each change.
	 */
	Device.Attributes getAttributes();
	int getDeviceID();
	
	boolean equals(Object o);
	String toString();
}
