/*
 * Models a cache-assurance sensor whose reading pairs a SuperCap charge state with an NvCache
 * presence state in a CacheAssureData. Callers can call refresh, which may fail with
 * SensorReadException, and can add or remove CacheAssureListener instances.
 */
package com.pelravex.vda.sensor;

import com.pelravex.vda.event.CacheAssureListener;

public interface CacheAssure {
	
	public enum SuperCap {
		UNKNOWN("Unknown"), NOT_PRESENT("Not Present"), FULLY_CHARGED("Fully Charged"), NOT_CHARGED("Not Charged");
	
		private final String name;
		
		private SuperCap(String name) {
			this.name = name;
		}
		
		/**
		 * Prints the label given to the constructor, so FULLY_CHARGED shows as "Fully Charged".
		 */
		public String toString() {
			return name;
		}
	}
	
	public enum NvCache {
		UNKNOWN("Unknown"), NOT_PRESENT("Not Present"), PRESENT("Present");
	
		private final String name;
		
		private NvCache(String name) {
			this.name = name;
		}
		
		public String toString() {
			return name;
		}
	}
	
	CacheAssureData getCacheAssureData();
	void refresh() throws SensorReadException;
	void addCacheAssureListener(CacheAssureListener l);
	void removeCacheAssureListener(CacheAssureListener l);
}
