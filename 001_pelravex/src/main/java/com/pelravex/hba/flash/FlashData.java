/*
 * Holds one firmware image read from a bundle for a given adapter ID and OS: the image bytes, a
 * version string, and either an algorithm number (raw images) or an optional script. Each
 * package-private constructor fixes the type tag, and the unused algorithm is stored as -1.
 */
package com.pelravex.hba.flash;

import com.pelravex.system.OperatingSystem;

public class FlashData {

    /**
     * Image type of data built with an explicit flash algorithm.
     */
    public static final Object TYPE_RAW = "Raw Image";

    /**
     * Image type of data without an algorithm or script.
     */
    public static final Object TYPE_FMAPI = "FMAPI Image";

    /**
     * Image type of data that comes with a script.
     */
    public static final Object TYPE_SCRIPT = "Script Image";

    /**
     * Creates a new <code>FlashData</code>.
     */
    private FlashData(String compatibleID, OperatingSystem os, Object type, byte[] flash,
		      byte[] script, int algorithm, String version)
    {
	compatible = compatibleID;
	this.os = os;
	this.type = type;
	this.flash = flash;
	this.script = script;
	this.algorithm = algorithm;
	this.version = version;
	// The ID is assigned before this check, but a null ID still fails construction.
	if (compatible == null) {
	    throw new NullPointerException();
	}
    }

    FlashData(String compatibleID, OperatingSystem os, byte[] flash, int algorithm, String version) {
	this(compatibleID, os, TYPE_RAW, flash, null, algorithm, version);
    }

    FlashData(String compatibleID, OperatingSystem os, byte[] flash, String version) {
	this(compatibleID, os, TYPE_FMAPI, flash, null, -1, version);
    }

    FlashData(String compatibleID, OperatingSystem os, byte[] flash, byte[] script, String version) {
	this(compatibleID, os, TYPE_SCRIPT, flash, script, -1, version);
	// Checked after delegation, so a null script is rejected only for script images.
	if (script == null) {
	    throw new NullPointerException();
	}
    }

    FlashData(FlashData copy) {
	this(copy.compatible, copy.os, copy.type, copy.flash, copy.script, copy.algorithm, copy.version);
	// Only the flash bytes are duplicated; the script array and other fields are shared with the
	// copied object.
	byte[] fmapi = new byte[flash.length];
	System.arraycopy(flash, 0, fmapi, 0, fmapi.length);
	flash = fmapi;
    }

    public final int getAlgorithm() {
	return algorithm;
    }

    public final byte[] getFlash() {
	return flash;
    }

    public final String getVersion() {
	return version;
    }

    public final OperatingSystem getTargetOS() {
	return os;
    }

    public final Object getType() {
	return type;
    }

    // If this is non-null, it is TYPE_SCRIPT and should be handled as such
    public byte[] getScript() {
	return script;
    }

    public String toString() {
	StringBuffer buf = new StringBuffer(512);
	buf.append("Data length: ").append(flash.length).append(", algorithm: ");
	buf.append(algorithm).append(", os: ").append(os).append(", type: ");
	buf.append(type).append(", first bytes are:\n\t");
	// Dumps the first 256 image bytes as 16 rows of 16 two-digit hex values, padding single digits
	// with a leading zero (0x5 becomes "05").
	for (int j = 0; j < 16; j++) {
	    for (int i = 0; i < 16; i++) {
		String s = Integer.toHexString(flash[j*16+i] & 0xff);
		if (s.length() == 1) {
		    buf.append(0);
		}
		buf.append(s).append(' ');
	    }
	    if (j != 15) {
		buf.append('\n').append('\t');
	    }
	}
	return buf.toString();
    }

    private OperatingSystem os;
    private byte[] flash;
    private byte[] script;
    private int algorithm;
    private Object type;
    private String compatible;
    private final String version;
}
