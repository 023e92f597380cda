/*
 * Fixed set of link topologies, each a single instance comparable by identity, whose toString
 * returns its display label.
 */
package com.pelravex.hba;

public final class Topology
{
	public static final Topology LOOP = new Topology("Arbitrated Loop");
	public static final Topology PTP = new Topology("Point To Point");
	public static final Topology UNKNOWN = new Topology("Unknown");


	private final String tostring;

	private Topology(String topology)
	{
		this.tostring = topology;
	}

	public String toString()
	{
		return this.tostring;
	}
}
