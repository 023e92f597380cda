package com.pelravex.system.event;

import com.pelravex.system.Host;

import java.util.EventObject;

/**
 * A host connected or disconnected. The source is the host.
 */
public class HostEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public HostEvent(Host host)
	{
		super(host);
	}

	public Host getHost()
	{
		return (Host) getSource();
	}
}
