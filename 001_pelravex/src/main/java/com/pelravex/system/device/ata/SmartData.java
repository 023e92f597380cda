/*
 * Pairs a drive's overall SMART pass/fail flag with its attributes keyed by integer, held in a
 * read-only sorted view.
 */
package com.pelravex.system.device.ata;

import java.io.Serializable;
import java.util.Collections;
import java.util.SortedMap;

public class SmartData implements Serializable {

	private static final long serialVersionUID = 5973415712984599602L;

	private boolean status;
	private SortedMap<Integer, SmartAttribute> attrs;

	public SmartData(final boolean status, final SortedMap<Integer, SmartAttribute> attrs) {
		this.status = status;
		// The view wraps the caller's map without copying it, so later changes to that map show
		// through; a null map fails here.
		this.attrs = Collections.unmodifiableSortedMap(attrs);
	}

	public boolean getSmartStatus() {
		return status;
	}

	public SortedMap<Integer, SmartAttribute> getSmartAttrs() {
		return attrs;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof SmartData) {
			final SmartData sd = (SmartData) o;
			return sd.status == status && sd.attrs.equals(attrs);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses only the map; equals also checks the status, so equal objects still hash alike.
		return attrs.hashCode();
	}

	@Override
	public String toString() {
		return String.format("SMART status: %s, attrs: %s", status ? "OK" : "FAILED", attrs);
	}
}
