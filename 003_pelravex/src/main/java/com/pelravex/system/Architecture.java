package com.pelravex.system;

/**
 * The processor architecture of a host.
 */
public enum Architecture
{
	X86,
	X64,
	IA64,
	UNKNOWN
}
