package com.pelravex.hba.flash;

import com.pelravex.system.OperatingSystem;

/**
 * This class abstracts the firmware payload.
 */
public class FlashData {
    private OperatingSystem os;
    private byte[] flash;
    private byte[] script;
    private int algorithm;
    private Type type;
    private String compatible;
    private final String version;

    public enum Type {
	RAW("Raw Image"), FMAPI("FMAPI Image"), SCRIPT("Script Image");

	private final String toString;
	Type(String toString)
	{
	    this.toString = toString;
	}
	public String toString()
	{
	    return toString;
	}
    }

    /**
     * The image types under their older names.
     */
    public static final Type TYPE_RAW = Type.RAW;
    public static final Type TYPE_FMAPI = Type.FMAPI;
    public static final Type TYPE_SCRIPT = Type.SCRIPT;

    /**
     * All three variants go through this constructor. A null compatibleID throws
     * NullPointerException, so no instance is returned.
     */
    private FlashData(String compatibleID, OperatingSystem os, Type type, byte[] flash,
		      byte[] script, int algorithm, String version) {
	this.compatible = compatibleID;
	this.os = os;
	this.type = type;
	this.flash = flash;
	this.script = script;
	this.algorithm = algorithm;
	this.version = version;
	if (this.compatible == null)
	    throw new NullPointerException();
    }

    FlashData(String compatibleID, OperatingSystem os, byte[] flash, int algorithm,
	      String version) {
	this(compatibleID, os, Type.RAW, flash, null, algorithm, version);
    }

    FlashData(String compatibleID, OperatingSystem os, byte[] flash, String version) {
	// FMAPI images carry no algorithm, so -1 is stored.
	this(compatibleID, os, Type.FMAPI, flash, null, -1, version);
    }

    FlashData(String compatibleID, OperatingSystem os,
	      byte[] flash, byte[] script, String version) {
	this(compatibleID, os, Type.SCRIPT, flash, script, -1, version);
	// This check comes after delegation because this() must be the first statement. SCRIPT images
	// require a script.
	if (script == null)
	    throw new NullPointerException();
    }

    /**
     * @return the algorithm id if the type is raw, otherwise -1
     */
    public final int getAlgorithm() {
	return this.algorithm;
    }

    /**
     * @return the payload flash data
     */
    public final byte[] getFlash() {
	// Returns the stored array itself, so changes a caller makes to it show through here.
	return this.flash;
    }

    /**
     * @return the version of the payload data
     */
    public final String getVersion() {
	return this.version;
    }

    /**
     * @return the OS the payload is intended for
     */
    public final OperatingSystem getTargetOS() {
	return this.os;
    }

    /**
     * @return the type identifying how the payload is to be interpreted
     */
    public final Type getType() {
	return this.type;
    }

    /**
     * Gets the SCRIPT data. Only used when type is {@link Type#SCRIPT}
     * @return the script data, or <code>null</code>
     */
    public byte[] getScript() {
	return this.script;
    }

    public String toString() {
	StringBuffer buf = new StringBuffer(512);
	buf.append("Data length: ").append(this.flash.length).append(", algorithm: ");
	buf.append(this.algorithm).append(", os: ").append(this.os).append(", type: ");
	buf.append(this.type).append(", first bytes are:\n\t");
	// dump at most the first 256 bytes
	int n = Math.min(this.flash.length, 256);
	for (int j = 0; j * 16 < n; j++) {
	    for (int i = 0; i < 16 && j * 16 + i < n; i++) {
		// Masking keeps negative bytes positive, so -1 prints as "ff" rather than "ffffffff".
		// Single digits are padded, so 10 prints as "0a".
		String s = Integer.toHexString(this.flash[j * 16 + i] & 0xFF);
		if (s.length() == 1)
		    buf.append(0);
		buf.append(s).append(' ');
	    }
	    // Starts a new line only between rows of 16. For example, 40 bytes give rows of 16, 16 and
	    // 8, with no trailing newline.
	    if ((j + 1) * 16 < n)
		buf.append('\n').append('\t');
	}
	return buf.toString();
    }
}
