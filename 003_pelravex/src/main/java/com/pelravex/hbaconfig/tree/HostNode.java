/*
 * Builds the tree node for a host, with host, notification and SNMP tabs. The SNMP tab shows a
 * message until the host reports a connection, then asks the host for its SnmpService and shows
 * either an SnmpPanel or an error message. Host nodes sort with the local host first, then names
 * that resolved, then bare addresses by unsigned byte value.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.ContainerTabPanel;
import com.pelravex.hbaconfig.panels.HostTabPanel;
import com.pelravex.hbaconfig.panels.MessagePanel;
import com.pelravex.hbaconfig.panels.NotificationTabPanel;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.snmp.SnmpPanel;
import com.pelravex.service.snmp.SnmpService;
import com.pelravex.system.Host;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;

import java.awt.Component;
import java.net.InetAddress;
import java.rmi.RemoteException;

import javax.swing.ImageIcon;

public class HostNode extends CustomNode implements Comparable<HostNode> {

	private static final ImageIcon LOCAL_HOST_ICON = ImageCache.getLocalHostIcon();
	private static final ImageIcon REMOTE_HOST_ICON = ImageCache.getRemoteHostIcon();
	
	private final Host host;
	private final NodeHandler handler;
	/**
	 * Static and not final, so one switch sets the label for every host node: the host name or the
	 * primary address text.
	 */
	private static boolean DISPLAY_HOSTNAME = true;

	HostNode(Host host, NodeHandler handler) {
		super(host, getHostIcon(host));
		this.host = host;
		this.handler = handler;
		
		panels.add(new HostTabPanel(this));
		panels.add(new NotificationTabPanel(this));
		this.panels.add(new SnmpContainerTabPanel());
	}

	@SuppressWarnings("serial")
	private final class SnmpContainerTabPanel extends ContainerTabPanel {
		
		static final String NOT_CONNECTED_MSG = "This client must be connected to the service to configure SNMP.";
		/**
		 * Stays null while a message is shown, and getComponent uses that to choose what to
		 * display.
		 */
		SnmpPanel snmpPanel = null;
		
		SnmpContainerTabPanel () {
			// Starts on the not-connected message inside the inherited scroll pane until a
			// connection event arrives.
			super("SNMP", "Configures the ATTO SNMP agent monitoring ATTO storage controllers", new MessagePanel(NOT_CONNECTED_MSG));
			
			host.addHostListener(EventQueueTrampoline.newInstance(new HostListener() {

				@Override
				public void hostConnected(HostEvent e) {					
					try {
						// A null service means the host does not offer SNMP, which is a different
						// case from a failed remote call.
						SnmpService snmp = host.getService(SnmpService.class);
						if (snmp == null) {
							String msg = "The service on this host does not support SNMP.";
							showMsgPanel(msg); 
						}
						else {
							setSnmpPanel(new SnmpPanel(snmp));
						}
					} catch (RuntimeException re) {
						String msg = "<html>An internal error occurred reading the configuration from the SNMP service.</html>";
						showMsgPanel(msg);
						re.printStackTrace();
					} catch (RemoteException re) {
						String msg = "<html>An error occurred reading the configuration from the SNMP service. "
								+ re.getMessage() + ".</html>";
						showMsgPanel(msg);
						re.printStackTrace();
					}
					
				}

				// A disconnect changes nothing, so whatever panel or message was last shown stays
				// in place.
				@Override
				public void hostDisconnected(HostEvent e) {
					
				}
				
			}, com.pelravex.system.event.HostListener.class));
		}
		
		@Override
		public Component getComponent() {
			if(snmpPanel != null) {
				return snmpPanel;
			}
			else {
				return jScrollPane;
			}
			
		}
		
		void setSnmpPanel (SnmpPanel snmpPanel) {
			this.snmpPanel = snmpPanel;
			this.invalidate();
		}
		
		/**
		 * Clears any SNMP panel, so getComponent falls back to the scroll pane that now holds this
		 * message.
		 */
		void showMsgPanel (String msg) {
			this.jScrollPane.setViewportView(new MessagePanel(msg));
			if (snmpPanel != null) {
				snmpPanel = null;
				this.invalidate();
			}
		}
	}
	

	public Host getHost() {
		return host;
	}

	@Override
	public NodeHandler getHandler() {
		return handler;
	}

	/**
	 * The local host always sorts first, and two local hosts compare equal.
	 */
	@Override
	public int compareTo(HostNode node) {
		Host h = node.getHost();

		// The local host always comes first in the hierarchy
		if (host.isLocalHost()) {
			return h.isLocalHost() ? 0 : -1;
		} else if (h.isLocalHost()) {
			return 1;
		}

		InetAddress lAddr = host.getPrimaryAddress().getAddress();
		InetAddress hAddr = h.getPrimaryAddress().getAddress();

		// getHostName may do a reverse lookup; when no name is found it returns the literal
		// address, which is how "resolved" is detected below.
		String lName = lAddr.getHostName();
		String hName = hAddr.getHostName();

		boolean lResolved = !lAddr.getHostAddress().equals(lName);
		boolean hResolved = !hAddr.getHostAddress().equals(hName);

		// Either both addresses resolved to a name or neither did
		if (lResolved == hResolved) {
			if (!lResolved) {
				byte[] ip = lAddr.getAddress();
				byte[] ip2 = hAddr.getAddress();

				// We'll do an unsigned comparison here
				if (ip.length == ip2.length) {
					for (int i = 0; i < ip.length; i++) {
						if (ip[i] != ip2[i]) {
							return (ip[i] & 0xff) - (ip2[i] & 0xff);
						}
					}
				}

				// Equal addresses give 0, and with different lengths the shorter address comes
				// first, so a 4-byte IPv4 address sorts before a 16-byte IPv6 one.
				return ip.length - ip2.length;
			}

			return lName.compareTo(hName);
		} else if (lResolved) {
			// A host with a resolved name sorts before one shown only as an address.
			return -1;
		} else {
			return 1;
		}
	}

	@Override
	public String toString() {
		if (DISPLAY_HOSTNAME) {
			return host.getHostName();
		} else {
			return host.getPrimaryAddress().getAddress().getHostAddress();
		}
	}

	private static ImageIcon getHostIcon(Host host) {
		if (host.isLocalHost()) {
			return LOCAL_HOST_ICON;
		} else {
			return REMOTE_HOST_ICON;
		}
	}
}
