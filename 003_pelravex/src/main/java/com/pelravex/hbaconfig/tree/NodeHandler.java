/*
 * Keeps one host's subtree in a Swing tree in step with device connect and disconnect events,
 * which deviceConnected and deviceDisconnected assert arrive on the event dispatch thread. nodeMap
 * ties each device to its node so later events can find their parent node, and adapterMap lets the
 * PCI functions of one adapter share a single adapter node. A placeholder message node, animated
 * by a Swing timer while the host connects, stands in while no devices are shown. Subclasses
 * supply driver listener registration.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.event.DataPathEvent;
import com.pelravex.hba.event.DataPathListener;
import com.pelravex.hba.event.DataPathPropertyEvent;
import com.pelravex.hba.mp.MultipathedTarget;
import com.pelravex.hba.vbus.AttoVirtualBus;
import com.pelravex.hbaconfig.branding.DefaultDeviceFilter;
import com.pelravex.hbaconfig.branding.DeviceFilter;
import com.pelravex.hbaconfig.branding.OemDeviceFilter;
import com.pelravex.hbaconfig.panels.ContainerTabPanel;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.swing.NonScrollingPanel;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiTarget;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.system.event.DeviceEvent;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public abstract class NodeHandler {

	private static final Logger LOG = Logger.getLogger("com.pelravex.hbaconfig");
    /**
     * Key under which the shared multipath node is stored in nodeMap; HashMap accepts this null
     * key.
     */
    private static final Device MP_HOST_DEVICE = null;
    
    protected final Host host;
    private final DefaultTreeModel treeModel;
	private final TreeSelectionModel selectModel;
    private final HostNode hostNode;
	/**
	 * A PCI device ends up mapped to its channel node rather than its adapter node, because the
	 * channel insert reuses the same key. Children whose event source is that device therefore
	 * land under the channel.
	 */
	private final Map<Device, CustomNode> nodeMap;
	private final Map<PciDevice, AdapterNode> adapterMap;
    
    NodeHandler(DefaultTreeModel treeModel, TreeSelectionModel selectModel,
    		Host host) {
    	this.host = host;
    	this.hostNode = new HostNode(host, this);
    	this.treeModel = treeModel;
		this.selectModel = selectModel;
    	nodeMap = new HashMap<Device, CustomNode>();
    	adapterMap = new HashMap<PciDevice, AdapterNode>();
    }
    
    public final OperatingSystem getOperatingSystem() {
    	return host.getOperatingSystem();
    }
    
    public final HostNode getHostNode() {
    	return hostNode;
    }
    
    /**
     * Removes the whole host subtree and forgets its devices only when neither the host node nor
     * anything under it is selected. A null selection gives index -1 and fails the instanceof
     * test, so the subtree is removed; isNodeDescendant also counts the host node itself.
     */
    public void remove() {
		TreePath path = selectModel.getSelectionPath();
		Object selectedNode = null;
		if (path != null)
			selectedNode = path.getLastPathComponent();
		
		int index = treeModel.getIndexOfChild(hostNode, selectedNode);
		if (index == -1 && (!(selectedNode instanceof CustomNode)
				|| !hostNode.isNodeDescendant((CustomNode) selectedNode))) {
			if (messageAnimator != null)
				messageAnimator.stop();
			treeModel.removeNodeFromParent(hostNode);
			nodeMap.clear();
			return;
			
		}
		System.out.println("Not removing server node, because it or a child " +
				"is selected!");
	}
	
    public abstract void addDriverListener(Device device, DeviceDriverListener listener);
	public abstract void removeDriverListener(Device device, DeviceDriverListener listener);
	
	/**
	 * Resolves the parent node, builds a node type matching the device class and inserts it in
	 * sorted order. A PCI device also gets a channel node under its adapter node, keyed by the
	 * same device.
	 */
	protected void deviceConnected(DeviceEvent e) {
		assert EventQueue.isDispatchThread();
		
		Device d = e.getDevice();

		d.getClass().getClasses();
		
		if (ignoreDevice(d))
			return;
		CustomNode parentNode = getParentNode(e);
		if (parentNode == null) {
			LOG.warning("Could not find parent device for: " + d.getName() +
					".  Parent is " + e.getSource());
			return;
		}
		CustomNode childNode = null;
		if (d instanceof PciDevice) {
			childNode = getAdapterNode((PciDevice) d);
		} else if (d instanceof ScsiDevice) {
			childNode = new ScsiDeviceNode((ScsiDevice) d, this);
		} else if (d instanceof ScsiTarget) {
		    childNode = getScsiTargetNode((ScsiTarget) d);
		} else if (d instanceof AttoVirtualBus) {
			childNode = new AttoVBusNode((AttoVirtualBus) d, this);
		} else
			childNode = new DeviceNode<DeviceNode<?>>(d, null, this) {
				public int compareTo(Object o) {return 0;}
			};
		
		// An adapter node may already be in the tree; only insert new nodes.
		if (childNode.getParent() == null)
			insertNode(parentNode, childNode, d);
		
		if (d instanceof PciDevice)
			insertNode(childNode, new ChannelNode((PciDevice) d, this), d);
		// Right after the first device goes in, the host holds the placeholder plus one real
		// child, so the placeholder is dropped.
		if (nodeMap.size() == 1 && hostNode.getChildCount() == 2) {
			treeModel.removeNodeFromParent(messageNode);
		}
	}
	
	/**
	 * Removes the device's node, and the adapter node too when that node was the adapter's only
	 * channel. When the map becomes empty the placeholder is put back and the host subtree
	 * reloaded in one event. A selection inside the removed subtree moves to the host node.
	 */
	protected void deviceDisconnected(DeviceEvent e) {
		assert EventQueue.isDispatchThread();
		
		if (ignoreDevice(e.getDevice())) {
			LOG.info("Ignoring device: " + e.getDevice().getName());
			return;
		}
		
		MutableTreeNode devNode = nodeMap.remove(e.getDevice());
		
		if (devNode == null) {
			LOG.warning("No node for removed device: " + 
					e.getDevice().getName());
	
			return;
		}
		
		TreePath selectPath = selectModel.getSelectionPath();
		
		if (devNode instanceof ChannelNode) {
			AdapterNode parent = (AdapterNode) devNode.getParent();
			// Example: with channels A and B, removing A leaves the adapter; removing the
			// remaining one removes the adapter and its adapterMap entry.
			if (parent.getChildCount() == 1 && parent.getChildAt(0) == devNode) {
				adapterMap.remove(parent.getDevice());
				devNode = parent;
			}
		}
		
		TreePath removed = new TreePath(treeModel.getPathToRoot(devNode));
		
    	if (nodeMap.isEmpty()) {
    		hostNode.insert(messageNode, 0);
	        devNode.removeFromParent();
    		treeModel.reload(hostNode);
    	} else 
			treeModel.removeNodeFromParent(devNode);
    	
		if (selectPath != null && removed.isDescendant(selectPath)) {
			TreePath hostPath = new TreePath(treeModel.getPathToRoot(hostNode));
			selectModel.setSelectionPath(hostPath);
		}
	}

    /**
     * The timer reads this on every tick, so setMessage changes what the animation shows.
     */
    private String message = "Connecting";
    private Timer messageAnimator;
    
    private MutableTreeNode messageNode =
        new DefaultMutableTreeNode(message);
    /**
     * Starts a 250 ms repeating timer that cycles the placeholder through 0 to 3 trailing dots:
     * 'Connecting', 'Connecting.', 'Connecting..', 'Connecting...', then back. The timer is
     * created once and reused until expandFinished discards it.
     */
    void expandStarting() {
    	
        if (messageAnimator == null) {
            messageAnimator = new Timer(250, new ActionListener() {
            	int dots = 0;
                public void actionPerformed(ActionEvent e) {
                	dots = (dots + 1) % 4;
                    messageNode.setUserObject(getMessage());
                    treeModel.nodeChanged(messageNode);
                }
                private String getMessage() {
                	String message = NodeHandler.this.message;
                	switch (dots) {
                	case 1:
                		return message + ".";
                	case 2:
                		return message + "..";
                	case 3:
                		return message + "...";
                	default: return message;
                	}
                }
            });
        }
        messageAnimator.setRepeats(true);
        messageAnimator.setCoalesce(true);
        messageAnimator.start();
    }

	/**
	 * Discarding the timer makes the next expandStarting build a fresh one.
	 */
	void expandFinished() {
	    if (messageAnimator != null)
	        messageAnimator.stop();
	    messageAnimator = null;
	    setMessage("No devices found");
		
	}

	void installed() {
        treeModel.insertNodeInto(messageNode, hostNode, 0);
	}

    void setMessage(String message) {
    	this.message = message;
		if (messageNode != null) {
			messageNode.setUserObject(message);
			treeModel.nodeChanged(messageNode);
		}
	}
	
	/**
	 * While the subtree is expanded the host does not purge on disconnect; collapsing turns
	 * purging back on.
	 */
	void subtreeExpanded(TreeExpansionEvent e) {
		host.setPurgeOnDisconnect(false);
	}
	
	void subtreeCollapsed(TreeExpansionEvent e) {
		host.setPurgeOnDisconnect(true);
		// A host already disconnected at collapse is reset to just the placeholder with both maps
		// cleared, so a later connect starts from an empty subtree.
		if (host.getState() == Host.State.DISCONNECTED) {
			nodeMap.clear();
			adapterMap.clear();
			
	        TreePath selection = selectModel.getSelectionPath();
	        hostNode.removeAllChildren();
	        hostNode.add(messageNode);
			treeModel.reload(hostNode);
	        if (selection != null) {
	            TreePath hostPath = new TreePath(treeModel.getPathToRoot(hostNode));
	            if (hostPath.isDescendant(selection))
	                selectModel.setSelectionPath(hostPath);
	        }
		}
	}

    /**
     * On non-Windows systems multipathed targets all go under one virtual node, created on the
     * first ADDED event; other event types can return null. Otherwise the parent is the event
     * source's node, falling back to the host node for PCI devices and virtual buses.
     */
    private CustomNode getParentNode(DeviceEvent e) {
		Device d = e.getDevice();
		
		OperatingSystem os = hostNode.getHost().getOperatingSystem();
		System.err.printf("-->>> OS for %s is %s%n", hostNode.toString(), os);
	
    	if (!os.isWindows() && d instanceof MultipathedTarget) {
    		CustomNode mpHost = nodeMap.get(MP_HOST_DEVICE);
    		if (mpHost == null && e.getType() == DeviceEvent.Type.ADDED) {
    			// TODO localize the name
    			mpHost = new VirtualNode("MultiPath Director", AttoVBusNode.ICON, this);
    			insertNode(hostNode, mpHost, MP_HOST_DEVICE);
    		}
    		
    		return mpHost;
    	} 
    	CustomNode parentNode = nodeMap.get(e.getSource());
    	if (parentNode == null && (d instanceof PciDevice || 
    			d instanceof AttoVirtualBus))
    		return hostNode;
    	return parentNode;
    }

	/**
	 * ATTO adapters match an existing entry through isSibling; other PCI devices match on equal
	 * bus and device number, so functions 0 and 1 at bus 3 device 0 share one adapter node. With
	 * no match a new node is created and registered.
	 */
	private AdapterNode getAdapterNode(PciDevice device) {
		AttoHBA hba = device instanceof AttoHBA ? (AttoHBA) device : null;
		for (Map.Entry<PciDevice, AdapterNode> entry : adapterMap.entrySet()) {
			PciDevice dev = entry.getKey();
			if (hba != null) {
				if (hba.isSibling(dev))
					return entry.getValue();
			} else {
				if (dev.properties.getBusNumber() == device.properties.getBusNumber() &&
						dev.properties.getDeviceNumber() == device.properties.getDeviceNumber())
					return entry.getValue();
			}
		}
		
		AdapterNode node = new AdapterNode(device, this);
		adapterMap.put(device, node);
		return node;
	}

    /**
     * For a multipathed target, every path added, removed or changed fires nodeChanged so the tree
     * redraws the node, whose icon depends on its path set.
     */
    private ScsiTargetNode getScsiTargetNode(ScsiTarget target) {
    	ScsiTargetNode node = new ScsiTargetNode(target, this);
    	
	    if (target instanceof MultipathedTarget) {
	        MultipathedTarget mpTarget = (MultipathedTarget) target;
	        DataPathListener l = EventQueueTrampoline.newInstance(
	        		new DataPathListener() {
	        			public void pathAdded(DataPathEvent event) {
	        				treeModel.nodeChanged(node);
	        			} public void pathRemoved(DataPathEvent event) {
	        				treeModel.nodeChanged(node);
	        			} public void pathChanged(DataPathPropertyEvent event) {
	        				treeModel.nodeChanged(node);
	        			}
	        		}, DataPathListener.class);
	        mpTarget.getPathSet().addPathListener(l);
	    }
	    return node;
    }

	/**
	 * Advances past each sibling the new child compares greater than or equal to, so equal nodes
	 * go after existing ones: siblings with LUNs 0, 2, 2 and a new LUN 2 give index 3.
	 * Non-comparable children, or an empty parent, get appended.
	 */
	private void insertNode(CustomNode parent, CustomNode newChild, Device childKey) {
    	
    	int childCount = parent.getChildCount();
	    if (childCount > 0 && (newChild instanceof Comparable<?>)) {
	    	@SuppressWarnings ("unchecked")
			Comparable<? super CustomNode> ccn = (Comparable<? super CustomNode>) newChild;
	        int index = 0;
	        Enumeration siblings = parent.children();
	        while (siblings.hasMoreElements() && compareTo(ccn, siblings.nextElement()) >= 0)
	            index++;
	        treeModel.insertNodeInto(newChild, parent, index);
	    } else {
	    	treeModel.insertNodeInto(newChild, parent, childCount);
	    }
	    nodeMap.put(childKey, newChild);
	}

    @SuppressWarnings("unchecked")
	private static int compareTo(Comparable newChild, Object existing) {
    	if (newChild.getClass().equals(existing.getClass()))
    		return newChild.compareTo(existing);
    	if (newChild instanceof AdapterNode)
    		return -1;
    	return 0;
    }
	
	/**
	 * Only whether the system property is set matters, not its value; the filter is chosen once
	 * for the class.
	 */
	private static final boolean OEMED = System.getProperty("com.pelravex.hbaconfig.oem") != null;
	private static final DeviceFilter FILTER = OEMED ? new OemDeviceFilter() : new DefaultDeviceFilter(); 
	
	private boolean ignoreDevice(Device device) {
		return !FILTER.include(device);
	}
	
	/**
	 * Tree node not backed by a device, showing a fixed name and one info tab padded by 20 pixel
	 * struts on each side.
	 */
	private static class VirtualNode extends CustomNode {
		
		private final String toString;
		private final NodeHandler handler;
		
		// TODO localize me
		String s = 
			"<html>The MultiPath Director provides a singular location for all targets " + 
			"that are capable of being configured for multipathing through an ATTO storage " +
			"controller in the system.  Devices under this item that currently have only a " + 
			"single path can still have more paths connected to them in order to support " +
			"multipathing.<p><p>If a device cannot be multipathed for any reason, it remains " +
			"under the adapter channel to which it is connected.</html>";
		
		VirtualNode(String name, ImageIcon icon, NodeHandler handler) {
			super(name, icon);
			NonScrollingPanel p = new NonScrollingPanel(new BorderLayout());
			p.add(Box.createHorizontalStrut(20), BorderLayout.WEST);
			p.add(Box.createHorizontalStrut(20), BorderLayout.EAST);
			p.add(new JLabel(s), BorderLayout.CENTER);
			panels.add(new ContainerTabPanel("Basic Info", "", p));
			this.handler = handler;
			this.toString = name;
		}
		@Override
		
		public NodeHandler getHandler() {
			return handler;
		}
		
		@Override
		public String toString() {
			return toString;
		}
	}
}
