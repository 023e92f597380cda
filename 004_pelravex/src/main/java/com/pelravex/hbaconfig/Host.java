/*
 * Describes a machine by display name, network address and operating system. The shared LOCAL_HOST
 * instance resolves the local address through the private constructor and then replaces the
 * derived name with "localhost". The public constructor takes the host name from the address, or
 * "unknown" when the address is null.
 */
package com.pelravex.hbaconfig;

import com.pelravex.system.OperatingSystem;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Host
{
	public static final Host LOCAL_HOST = new Host("localhost");
	
	private String name;
	private InetAddress address;
	private OperatingSystem os;
	
	private Host(String name)
	{
		this(getLocalAddress(), OperatingSystem.getInstance());
		this.name = name;
	}
	
	public Host(InetAddress address, OperatingSystem os)
	{
		this.address = address;
		this.name = (address == null) ? "unknown" : address.getHostName();
		this.os = os;
	}
	
	private static InetAddress getLocalAddress()
	{
		try 
		{
			return InetAddress.getLocalHost();
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			// A failed lookup yields a null address, which the public constructor turns into the
			// name "unknown" before the private constructor overwrites it.
			return null;
		}
	}

	public String getName()
	{
		return name;
	}
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	public OperatingSystem getOperatingSystem()
	{
		return os;
	}
	
	public String toString()
	{
		return name;
	}
	
}
