package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Hears when a host connects (its operating system is known) and when it disconnects.
 */
public interface HostListener extends EventListener
{
	void hostConnected(HostEvent e);

	void hostDisconnected(HostEvent e);
}
