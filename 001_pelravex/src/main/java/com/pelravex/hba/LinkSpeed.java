/*
 * Fixed set of speed values, each a single instance that can be compared by identity, with a
 * private constructor. toString returns the display label given at creation.
 */
package com.pelravex.hba;

public final class LinkSpeed
{
	public static final LinkSpeed _1GB = new LinkSpeed("1 Gb/s");
	public static final LinkSpeed _1_5GB = new LinkSpeed("1.5 Gb/s");
	public static final LinkSpeed _2GB = new LinkSpeed("2 Gb/s");
	public static final LinkSpeed _3GB = new LinkSpeed("3 Gb/s");
	public static final LinkSpeed _4GB = new LinkSpeed("4 Gb/s");
	public static final LinkSpeed _6GB = new LinkSpeed("6 Gb/s");
	public static final LinkSpeed _8GB = new LinkSpeed("8 Gb/s");
	public static final LinkSpeed _10GB = new LinkSpeed("10 Gb/s");
	public static final LinkSpeed UNKNOWN = new LinkSpeed("Unknown");

	private final String tostring;

	private LinkSpeed(String topology)
	{
		this.tostring = topology;
	}

	public String toString()
	{
		return this.tostring;
	}
}
