package com.pelravex.system.event;

import com.pelravex.system.Host;

import java.util.EventObject;

/**
 * A host was found or lost. The source is whatever looks for hosts.
 */
public class HostDiscoveryEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final transient Host host;

	public HostDiscoveryEvent(Object source, Host host)
	{
		super(source);
		this.host = host;
	}

	public Host getHost()
	{
		return host;
	}
}
