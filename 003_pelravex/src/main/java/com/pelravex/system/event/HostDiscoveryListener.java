package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Hears when a host is found, and when a host that was found can no longer be reached.
 */
public interface HostDiscoveryListener extends EventListener
{
	void hostFound(HostDiscoveryEvent e);

	void hostLost(HostDiscoveryEvent e);
}
