package com.pelravex.system;

import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiTarget;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;
import com.pelravex.system.event.SystemEvent;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tree of device nodes under the host's root device, plus the listener lists that device and
 * driver events are sent to.
 */
final class DeviceTree {
	protected static final Logger LOG = Logger.getLogger("");

	/**
	 * Setting either system property to "true" turns off multipath SCSI target nodes.
	 */
	private static final boolean INHIBIT_MP_TARGETS = Boolean.getBoolean("com.pelravex.system.skipTargets")
			|| Boolean.getBoolean("com.pelravex.system.classic");

	/**
	 * Set once in the static block below; null means target nodes are never created.
	 */
	private static SystemObject.Factory MP_TARGET_FACTORY;

	private final Host host;

	/**
	 * Device tree nodes keyed by device handle.
	 */
	private final Map<Integer, Node> physTreeNodes = new ConcurrentHashMap<Integer, Node>();
	/**
	 * Stored under handle 0, never removed: removeDevice ignores 0 and removeNodeAndChildren stops
	 * at it.
	 */
	private final Node rootNode;

	/**
	 * SCSI target objects serve as parent nodes for SCSI LUNs. They are kept
	 * in this collection rather than in physTreeNodes. It is <tt>null</tt>
	 * when no multipath target factory is available.
	 */
	private final Map<ScsiTarget, Node> scsiTargets;

	/**
	 * One device in the tree. Parent is null only for the root. Children stay null while empty, so
	 * callers must check for null.
	 */
	private static final class Node {
		private final Device device;
		private final Node parent;
		private List<Node> children;

		Node(Node parent, Device device) {
			if (device == null)
				throw new NullPointerException();
			this.parent = parent;
			this.device = device;
		}

		private void addChild(Node child) {
			if (this.children == null)
				this.children = new LinkedList<Node>();
			this.children.add(child);
		}

		private void removeChild(Node child) {
			if (this.children != null) {
				this.children.remove(child);
				if (this.children.size() == 0)
					this.children = null;
			}
		}
	}

	/**
	 * Called with the host whose root device becomes the root node, stored
	 * under handle 0.
	 *
	 * @param host
	 */
	public DeviceTree(Host host) {
		this.host = host;
		this.rootNode = new Node(null, host.rootDevice);
		this.physTreeNodes.put(0, this.rootNode); // Add the root node.
		// The factory is settled before any instance exists, so scsiTargets is non-null exactly
		// when target nodes can be made.
		if (MP_TARGET_FACTORY != null)
			scsiTargets = new HashMap<ScsiTarget, Node>();
		else
			scsiTargets = null;
	}

	/**
	 * Looks up the specified device by its handle.
	 */
	public Device getDevice(int handle) {
		final Node node = this.physTreeNodes.get(Integer.valueOf(handle));
		if (node != null)
			return node.device;
		return null;
	}

	/**
	 * Dispatches a <tt>LOADED</tt> driver event on the device controlled by
	 * the specified driver.
	 *
	 * @param driver The driver being added.
	 */
	public void addDriver(DeviceDriver driver) {
		final DeviceDriverEvent event = new DeviceDriverEvent(driver, DeviceDriverEvent.Type.LOADED);
		// SystemObject implements dispatchEvent(SystemEvent):
		((SystemObject) driver.getControlledDevice()).dispatchEvent(event);
	}

	/**
	 * Removes the driver of the specified device from the device tree and
	 * dispatches an <tt>UNLOADED</tt> driver event.
	 *
	 * @param handle Handle of the device whose driver is removed.
	 */
	public void removeDriver(int handle) {
		final Node node = this.physTreeNodes.get(Integer.valueOf(handle));
		if (node != null) {
			final DeviceDriver driver = node.device.getDriver();
			if (driver != null)
				removeDriver(driver);
		} else {
			LOG.log(Level.WARNING, "Device {0} not found to unload driver",
					Integer.valueOf(handle));
		}
	}

	private void removeDriver(DeviceDriver driver) {
		((SystemObject) driver).markDead();
		System.err.printf("%nDriver unloaded: %s%n", driver);
		final DeviceDriverEvent event = new DeviceDriverEvent(driver,
				DeviceDriverEvent.Type.UNLOADED);
		// SystemObject implements dispatchEvent(SystemEvent):
		((SystemObject) driver.getControlledDevice()).dispatchEvent(event);
	}

	/**
	 * Adds the specified device to the device tree and dispatches an
	 * <tt>ADDED</tt> device event via the parent device.
	 *
	 * @param device
	 */
	public void addDevice(Device device) {
		// Keys are the handle narrowed to int: a long handle 0x100000005 is stored under 5.
		if (!this.physTreeNodes.containsKey(Integer.valueOf((int) (long) device.getHandle()))) {
			Device parentDev = (Device) device.getPhysicalParent();
			Node parentNode = this.physTreeNodes.get(Integer.valueOf((int) (long) parentDev.getHandle()));
			if (parentNode != null) {
				if (device instanceof ScsiDevice && MP_TARGET_FACTORY != null) {
					final ScsiDevice.Properties sp = (ScsiDevice.Properties) device.properties;
					final ScsiTarget.Properties stprops = new ScsiTargetProperties(sp);
					// Probed with a placeholder handle of -1. An equal target already in
					// scsiTargets is reused, so LUNs of one target share a node.
					final ScsiTarget target = (ScsiTarget) MP_TARGET_FACTORY.probe(
							parentDev,
							new SystemObject.Handle(-1L, null, "MP target for " + device.getHandle()),
							stprops);
					if (target != null) {
						Node targetNode = this.scsiTargets.get(target);
						if (targetNode == null) {
							// The target node is linked and announced before its LUN, so listeners
							// get ADDED for the parent first.
							targetNode = new Node(parentNode, (Device) target);
							this.scsiTargets.put(target, targetNode);
							parentNode.addChild(targetNode);
							dispatchDeviceAdded(parentDev, (Device) target);
						}
						// Thereafter, the new Node has the target as its parent:
						parentNode = targetNode;
						parentDev = targetNode.device;
					}
				}
				// If we get to here, we all have the current Node with an appropriate parent.
				final Node thisNode = new Node(parentNode, device);
				this.physTreeNodes.put(Integer.valueOf((int) (long) device.getHandle()), thisNode);
				// Add this node to parent's list.
				parentNode.addChild(thisNode);
				// Now that the device is fully integrated and available, dispatch the event.
				dispatchDeviceAdded(parentDev, device);
			} else {
				LOG.log(Level.SEVERE, "No parent node {0} found for {1}:{2}.",
						new Object[]{
							Long.valueOf(parentDev.getHandle()),
							device.getName(),
							Long.valueOf(device.getHandle())
						});
			}
		} else {
			LOG.log(Level.WARNING,
					"New device {0} already exists as {1}",
					new Object[]{Long.valueOf(
						device.getHandle()),
						this.physTreeNodes.get(Integer.valueOf((int) (long) device.getHandle()))});
		}
	}

	/**
	 * Removes the specified device from the device tree. This ensures
	 * that the device and any/all descendants of it are also removed
	 * from the tree, including all said devices' drivers. As a result,
	 * events will be dispatched for the device and each of its
	 * descendants (leading children first).
	 *
	 * @param handle Device handle to remove.
	 */
	public void removeDevice(int handle) {
		if (handle == 0) {
			return;
		}
		// The entry is removed here and again in removeLeafDevice; the second removal finds
		// nothing.
		Node node = this.physTreeNodes.remove(Integer.valueOf(handle));
		if (node != null)
			removeNodeAndChildren(node);
		else
			LOG.log(Level.WARNING, "No device {0} found to be removed.",
					Integer.valueOf(handle));
	}

	private void removeNodeAndChildren(Node node) {
		// Guard against recursion up past the physTree.
		if (node == this.rootNode)
			return;
		final List<Node> children = node.children;
		if (children != null) {
			// Remove this device's descendants.
			// Delay concurrency exceptions by taking nodes from the head of the list.
			while (!children.isEmpty()) {
				final Node child = children.get(0);
				removeNodeAndChildren(child);
			}
		}
		// Now that this device has no more children, it can be removed, unless removing its last
		// child already removed it (a SCSI target whose last LUN is gone).
		if (node.parent.children != null && node.parent.children.contains(node))
			removeLeafDevice(node);
	}

	/**
	 * Unlinks a childless node. Its parent is never null because the root is never passed here.
	 */
	private void removeLeafDevice(Node node) {
		final Node parentNode = node.parent;
		final Device device = node.device;
		final Device parent = parentNode.device;
		parentNode.removeChild(node);
		this.physTreeNodes.remove(Integer.valueOf((int) (long) node.device.getHandle()));

		((SystemObject) device).markDead();
		final DeviceDriver driver = device.getDriver();
		if (driver != null)
			removeDriver(driver);
		dispatchDeviceRemoved(parent, device);
		// Now, if parent is a ScsiTarget and it has no more LUNs, the target
		// is removed as well.
		if (parent instanceof ScsiTarget) {
			final ScsiTarget target = (ScsiTarget) parent;
			final List<ScsiDevice> luns = target.getLuns();
			if (luns.isEmpty()) {
				this.scsiTargets.remove(target);
				// Recursively remove the target node.
				removeLeafDevice(parentNode);
			}
		}
	}

	/**
	 * Utility method to remove all devices and drivers from the device-tree
	 * and generate all appropriate events. This will include removing all
	 * {@link com.pelravex.system.device.scsi.ScsiTarget} objects as well.
	 */
	public void purge() {
		final List<Node> children = this.rootNode.children;
		if (children != null) {
			// Delay concurrency exceptions by taking nodes from the head of the list.
			while (!children.isEmpty()) {
				final Node child = children.get(0);
				removeNodeAndChildren(child);
			}
		}
		// Whatever the recursive removal left behind is dropped here, leaving the root as the only
		// entry.
		if (!this.physTreeNodes.containsValue(this.rootNode)
				|| this.physTreeNodes.size() > 1) {
			LOG.log(Level.WARNING,
					"{0} physical tree nodes remain after purge.",
					Integer.valueOf(this.physTreeNodes.size()));
			// retainAll on the values view removes the map entries themselves.
			this.physTreeNodes.values().retainAll(
					Collections.singleton(this.rootNode));
		}
		if (this.scsiTargets != null && !this.scsiTargets.isEmpty()) {
			LOG.log(Level.WARNING, "{0} SCSI target nodes remain after purge.",
					Integer.valueOf(this.scsiTargets.size()));
			this.scsiTargets.clear();
		}
		if (this.rootNode.children != null && !this.rootNode.children.isEmpty()) {
			LOG.log(Level.WARNING, "Root node still has {0} children after purge.",
					Integer.valueOf(this.rootNode.children.size()));
			this.rootNode.children.clear();
		}
	}

	/**
	 * Handles an event raised on a device. The event data is not processed;
	 * if the device has a driver, a stack trace is dumped.
	 *
	 * @param handle The handle of the device upon which the event is raised.
	 * @param data   The event data, completely opaque in this context.
	 */
	public void dispatchDriverEvent(int handle, ByteBuffer data) {
		Node node = this.physTreeNodes.get(Integer.valueOf(handle));
		if (node != null) {
			final DeviceDriver driver = node.device.getDriver();
			if (driver != null) {
				Thread.dumpStack();
			}
		} else {
			LOG.log(Level.WARNING, "Missing device {0} for event processing.",
					Integer.valueOf(handle));
		}
	}

	/**
	 * Events go to the parent's own dispatchEvent, not straight to the listeners here.
	 */
	private static void dispatchDeviceAdded(Device parent, Device device) {
		final DeviceEvent de = new DeviceEvent(parent, device, DeviceEvent.Type.ADDED);
		// SystemObject implements dispatchEvent(SystemEvent):
		((SystemObject) parent).dispatchEvent(de);
	}

	private static void dispatchDeviceRemoved(Device parent, Device device) {
		System.err.printf("%nRemoved device: %s%n", device);
		final DeviceEvent de = new DeviceEvent(parent, device, DeviceEvent.Type.REMOVED);
		// SystemObject implements dispatchEvent(SystemEvent):
		((SystemObject) parent).dispatchEvent(de);
	}
	//////////////////////////////////////////////////////////////////////////
	//
	// Listener registration and notification portion follows.
	//
	//////////////////////////////////////////////////////////////////////////

	void dispatchEvent(SystemEvent e) {
		// Only ADDED, REMOVED, LOADED and UNLOADED reach listeners; any other event is ignored.
		if (e instanceof DeviceEvent) {
			final DeviceEvent de = (DeviceEvent) e;
			switch (de.getType()) {
			case ADDED:
				fireDeviceAdded(de);
				break;
			case REMOVED:
				fireDeviceRemoved(de);
				break;
			default:
				break;
			}
		} else if (e instanceof DeviceDriverEvent) {
			final DeviceDriverEvent dde = (DeviceDriverEvent) e;
			switch (dde.getType()) {
			case LOADED:
				fireDriverLoaded(dde);
				break;
			case UNLOADED:
				fireDriverUnloaded(dde);
				break;
			default:
				break;
			}
		}
	}

	private final List<DeviceListener> deviceListeners = new CopyOnWriteArrayList<DeviceListener>();

	/**
	 * Adds a <tt>DeviceListener</tt> that will be notified upon device-graph change.
	 *
	 * @param l Listener to be added. The method does nothing if the given argument is <tt>null</tt>.
	 */
	public void addDeviceListener(DeviceListener l) {
		if (l != null)
			this.deviceListeners.add(l);
	}

	/**
	 * Removes a <tt>DeviceListener</tt> so that it is not notified upon device-graph change.
	 *
	 * @param l Listener to be removed. The method does nothing if the given argument is <tt>null</tt>.
	 */
	public void removeDeviceListener(DeviceListener l) {
		if (l != null)
			this.deviceListeners.remove(l);
	}

	private void fireDeviceAdded(DeviceEvent e) {
		if (this.deviceListeners.size() == 0)
			return;
		// The copy-on-write list iterates over a snapshot, so listeners may register or unregister
		// during a callback without disturbing this loop.
		for (DeviceListener l : this.deviceListeners)
			l.deviceConnected(e);
	}

	private void fireDeviceRemoved(DeviceEvent e) {
		if (this.deviceListeners.size() == 0)
			return;
		for (DeviceListener l : this.deviceListeners)
			l.deviceDisconnected(e);
	}

	static {
		// INHIBIT_MP_TARGETS is declared above this block, so it is already set when the block
		// runs.
		if (!INHIBIT_MP_TARGETS) {
			// The factory class is loaded reflectively rather than referenced directly.
			SystemObject.Factory sf = null;
			try {
				final Class<?> cl = Class.forName("com.pelravex.hba.mp.MpScsiTarget$Factory");
				final Constructor<?> ctor = cl.getDeclaredConstructor();
				ctor.setAccessible(true);
				sf = (SystemObject.Factory) ctor.newInstance();
			} catch (Exception e) {
				// Any failure leaves the factory null, which turns off target nodes as if
				// inhibited.
				LOG.log(Level.WARNING, "Multipathed targets cannot be created", e);
			}
			MP_TARGET_FACTORY = sf;
		} else {
			MP_TARGET_FACTORY = null; // Inhibit target nodes.
		}
	}

	/**
	 * Target identity taken from the first LUN seen for it: bus, target ID, vendor, product and
	 * revision. The target ID is narrowed to int.
	 */
	private static final class ScsiTargetProperties implements ScsiTarget.Properties {

		private final int bus;
		private final int target;
		private final String product;
		private final String vendor;
		private final String rev;

		ScsiTargetProperties(ScsiDevice.Properties lunProps) {
			this.product = lunProps.getProductId();
			this.vendor = lunProps.getVendorId();
			this.rev = lunProps.getRevision();
			this.bus = lunProps.getBusNumber();
			this.target = (int) lunProps.getTargetID();
		}

		@Override
		public Map<?, ?> getRawProperties() {
			// No raw properties are kept for a target.
			return Collections.emptyMap();
		}

		@Override
		public int getBusNumber() {
			return bus;
		}

		@Override
		public int getTargetID() {
			return target;
		}

		@Override
		public String getProductID() {
			return product;
		}

		@Override
		public String getVendorID() {
			return vendor;
		}

		@Override
		public String getRevision() {
			return rev;
		}

	}

	private final List<DeviceDriverListener> driverListeners = new CopyOnWriteArrayList<DeviceDriverListener>();

	/**
	 * Adds a <tt>DeviceDriverListener</tt> that will be notified upon driver load and
	 * unload.
	 *
	 * @param l Listener to be added. The method does nothing if the given argument is <tt>null</tt>.
	 */
	public void addDeviceDriverListener(DeviceDriverListener l) {
		if (l != null)
			this.driverListeners.add(l);
	}

	/**
	 * Removes a <tt>DeviceDriverListener</tt> so that it is not notified upon driver load and unload.
	 *
	 * @param l Listener to be removed. The method does nothing if the given argument is <tt>null</tt>.
	 */
	public void removeDeviceDriverListener(DeviceDriverListener l) {
		if (l != null)
			this.driverListeners.remove(l);
	}

	private void fireDriverLoaded(DeviceDriverEvent event) {
		if (this.driverListeners.size() == 0)
			return;
		for (DeviceDriverListener l : this.driverListeners)
			l.driverLoaded(event);
	}

	private void fireDriverUnloaded(DeviceDriverEvent event) {
		if (this.driverListeners.size() == 0)
			return;
		for (DeviceDriverListener l : this.driverListeners)
			l.driverUnloaded(event);
	}
}
