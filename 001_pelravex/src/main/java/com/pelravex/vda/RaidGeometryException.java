package com.pelravex.vda;

/**
 * A geometry setting that the group being built or changed cannot take.
 */
public class RaidGeometryException extends Exception {
	private static final long serialVersionUID = 1L;

	public RaidGeometryException(String message) {
		super(message);
	}
}
