package com.pelravex.vda;

import com.pelravex.vda.event.BlockDeviceEvent;
import com.pelravex.vda.event.BlockDeviceListener;
import com.pelravex.vda.event.BlockDevicePropertyEvent;
import com.pelravex.vda.event.BlockDeviceStatusChangeEvent;
import com.pelravex.vda.event.BlockDeviceUsageChangeEvent;
import com.pelravex.vda.event.DeviceEvent;
import com.pelravex.vda.event.DeviceListener;
import com.pelravex.vda.event.DevicePropertyEvent;
import com.pelravex.vda.event.DeviceStatusChangeEvent;
import com.pelravex.vda.event.EnclosureSlotEvent;
import com.pelravex.vda.event.EnclosureSlotListener;
import com.pelravex.vda.event.MapEvent;
import com.pelravex.vda.event.MapListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

/**
 * Base for device managers. It keeps listener registration and turns the process* calls made by
 * subclasses into events. The devices and ptDevices maps start as immutable empty maps, so a
 * subclass must assign its own map before adding entries; putting into the default throws
 * UnsupportedOperationException.
 */
public abstract class AbstractDeviceManager implements DeviceManager {

	//-------------------------------------------------------------------------------
	// Variable definitions
	//-------------------------------------------------------------------------------
	protected transient EventListenerList listenerList = new EventListenerList();
	
	// The set of devices available through this manager
	protected Map<Object, Device> devices = Collections.emptyMap();
	
	// The set of devices available through this manager
	protected Map<Object, Device> ptDevices = Collections.emptyMap();
	
	
	//-------------------------------------------------------------------------------
	// Constructors
	//-------------------------------------------------------------------------------
	protected AbstractDeviceManager() { }

	
	/* (non-Javadoc)
	 * @see com.pelravex.vda.DeviceManager#getDevices()
	 */
	public Set<Device> getDevices() {
		// Always returns a new set, so callers may change it without touching the manager's map.
		// An empty map gives an empty, modifiable set.
		if (devices.size() == 0)
			return new HashSet<Device>();
		else
			return new HashSet<Device>(this.devices.values());
	}
	
	/**
	 * @see com.pelravex.vda.DeviceManager#addDeviceListener(com.pelravex.vda.event.DeviceListener)
	 */
	public void addDeviceListener(DeviceListener l) {
		// A null listener is ignored rather than registered; the same holds for every add and
		// remove method below.
		if (l != null) listenerList.add(DeviceListener.class, l);
	}
	
	/**
	 * @see com.pelravex.vda.DeviceManager#removeDeviceListener(com.pelravex.vda.event.DeviceListener)
	 */
	public void removeDeviceListener(DeviceListener l) {
		// Removing a listener that was never registered has no effect.
		if (l != null) listenerList.remove(DeviceListener.class, l);
	}
	
	/**
	 * @see com.pelravex.vda.DeviceManager#addBlockDeviceListener(com.pelravex.vda.event.BlockDeviceListener)
	 */
	public void addBlockDeviceListener(BlockDeviceListener l) {
		if (l != null) listenerList.add(BlockDeviceListener.class, l);
	}
	
	/**
	 * @see com.pelravex.vda.DeviceManager#removeBlockDeviceListener(com.pelravex.vda.event.BlockDeviceListener)
	 */
	public void removeBlockDeviceListener(BlockDeviceListener l) {
		if (l != null) listenerList.remove(BlockDeviceListener.class, l);
	}
	
	/**
	 * @see com.pelravex.vda.DeviceManager#addEnclosureSlotListener(com.pelravex.vda.event.EnclosureSlotListener)
	 */
	public void addEnclosureSlotListener(EnclosureSlotListener l) {
		if (l != null) listenerList.add(EnclosureSlotListener.class, l);
	}
	
	/**
	 * @see com.pelravex.vda.DeviceManager#removeEnclosureSlotListener(com.pelravex.vda.event.EnclosureSlotListener)
	 */
	public void removeEnclosureSlotListener(EnclosureSlotListener l) {
		if (l != null) listenerList.remove(EnclosureSlotListener.class, l);
	}
	
	/**
	 * @see com.pelravex.vda.DeviceManager#addMapListener(com.pelravex.vda.event.MapListener)
	 */
	public void addMapListener(MapListener l) {
		if (l != null) listenerList.add(MapListener.class, l);
	}
	
	/**
	 * @see com.pelravex.vda.DeviceManager#removeMapListener(com.pelravex.vda.event.MapListener)
	 */
	public void removeMapListener(MapListener l) {
		if (l != null) listenerList.remove(MapListener.class, l);
	}
	
	
	//-------------------------------------------------------------------------------
	// Interfaces to Nested Classes
	//-------------------------------------------------------------------------------
	protected static class NestedManagerClass {
		
		/** The AbstractDeviceManager that contains this device */
		protected transient AbstractDeviceManager manager;
		
		/**
		 * Create a new NestedManagerClass
		 * @param manager The AbstractDeviceManager that contains this device
		 */
		protected NestedManagerClass(AbstractDeviceManager manager) {
			// Every process* method below forwards to this manager, so it must be non-null by the
			// time one is called.
			this.manager = manager;
		}
		
		/**
		 * This should be called by subclasses whenever a device is removed.
		 * It handles maintenance on internal data structures and commonly needed
		 * actions.
		 * 
		 * @param dev The device to process
		 */
		protected void processDeviceRemoved(Device dev) {
			// Forwarded so code holding only a nested object can reach the manager's protected
			// handling and the events it fires.
			manager.processDeviceRemoved(dev);
		}
		
		/**
		 * This should be called by subclasses whenever a block device's usage changes.
		 * It handles maintenance on internal data structures and commonly needed
		 * actions.
		 * 
		 * @param dev The device that has changed
		 * @param old The device's old usage
		 * @param current The device's current usage
		 */
		protected void processBlockDeviceUsageChanged(
				BlockDevice dev, BlockDevice.Usage old, BlockDevice.Usage current) {
			
			manager.processBlockDeviceUsageChanged(dev, old, current);
		}
		
		/**
		 * This should be called by subclasses whenever a device's attributes change.
		 * It handles maintenance on internal data structures and commonly needed
		 * actions.
		 * 
		 * @param dev The device that has changed
		 * @param old The device's non-changed attributes
		 */
		protected void processDeviceAttributeChanged(Device dev, Device.Attributes old) {
			manager.processDeviceAttributeChanged(dev, old);
		}
		
		/**
		 * This should be called by subclasses whenever a mappable entity is added to a LUN.
		 * It handles maintenance on internal data structures and commonly needed
		 * actions.
		 * 
		 * @param lun The LUN being modified
		 */
		protected void processDeviceMapped(Lun lun) {
			manager.processDeviceMapped(lun);
		}
		
		/**
		 * This should be called by subclasses whenever a mappable entity is removed from a LUN.
		 * It handles maintenance on internal data structures and commonly needed
		 * actions.
		 * 
		 * @param unmapped The Mappable object removed from the LUN
		 * @param lun The LUN being modified
		 */
		protected void processDeviceUnmapped(Mappable unmapped, Lun lun) {
			manager.processDeviceUnmapped(unmapped, lun);
		}
		
		/**
		 * Same forwarding for enclosure slots; the manager fires the matching
		 * EnclosureSlotListener event.
		 */
		protected void processEnclosureSlotFilled(EnclosureDevice.Slot slot, EnclosableDevice dev) {
			manager.processEnclosureSlotFilled(slot, dev);
		}
		
		protected void processEnclosureSlotCleared(EnclosureDevice.Slot slot, EnclosableDevice dev) {
			manager.processEnclosureSlotCleared(slot, dev);
		}
	}
	
	
	//=====================================================================================================
	
	
	//-------------------------------------------------------------------------------
	// Nested Classes
	//-------------------------------------------------------------------------------
	protected static final class DefaultSlot implements EnclosureDevice.Slot, Comparable<DefaultSlot>  {
		
		//==== Variable Declarations ====
		private final EnclosureDevice enc;
		/**
		 * Non-negative, as the constructor checks; compareTo relies on this.
		 */
		private final int value;
		
		public DefaultSlot(EnclosureDevice enc, int value) {
			if (enc == null) throw new NullPointerException();
			// Rejecting negative values keeps the subtraction in compareTo from overflowing, since
			// the difference of two non-negative ints always fits in an int.
			if (value < 0) throw new IllegalArgumentException();
			this.enc = enc;
			this.value = value;
		}

		/* (non-Javadoc)
		 * @see com.pelravex.vda.EnclosureDevice.Slot#getEnclosure()
		 */
		@Override
		public EnclosureDevice getEnclosure() {
			return enc;
		}

		/* (non-Javadoc)
		 * @see com.pelravex.vda.EnclosureDevice.Slot#getValue()
		 */
		@Override
		public int getValue() {
			return this.value;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(DefaultSlot s) {
			// Orders by slot value only, e.g. slot 2 against slot 5 gives -3; the enclosure is not
			// consulted.
			return value - s.getValue();
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof DefaultSlot) {
				DefaultSlot s = (DefaultSlot)o;
				// Enclosures are compared by identity, not equals, so two slots are equal only
				// when they belong to the very same enclosure object.
				return (this.enc == s.enc) && (this.value == s.value);
			} else
				return false;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Equal slots share the enclosure object and the value, so they produce the same hash.
			return enc.hashCode() + value;
		}
	}
	
	/**
	 * A default implementation for a PassthruLUN.
	 *
	 */
	protected static class DefaultPTLun implements PassthruLun {
		
		protected final AbstractDeviceManager manager;
		private final int target;
		private final long lun;
		/**
		 * Not final because invalidate() clears it; a null value marks the LUN invalid.
		 */
		private PassthruDevice mapped;
		
		/**
		 * Constructs a new Passthru LUN
		 * @param manager a manager to use to handle events
		 * @param mapped the Device with this virtual address
		 * @param target the target of this LUN
		 * @param lun the LUN value
		 */
		public DefaultPTLun(AbstractDeviceManager manager, PassthruDevice mapped,
				int target, long lun) {
			
			// The target is accepted unchecked. Only a negative LUN value or a missing device is
			// rejected, both with IllegalArgumentException.
			if (lun < 0) throw new IllegalArgumentException();
			if (mapped == null) throw new IllegalArgumentException();
			this.manager = manager;
			this.mapped = mapped;
			this.target = target;
			this.lun = lun;
		}
		
		@Override
		public boolean isValid() {
			// True from construction until invalidate() clears the mapped device.
			return mapped != null;
		}
		
		/* (non-Javadoc)
		 * @see com.pelravex.vda.Lun#getTarget()
		 */
		@Override
		public int getTarget() { return this.target; }
		
		/* (non-Javadoc)
		 * @see com.pelravex.vda.Lun#getValue()
		 */
		@Override
		public long getValue() { return this.lun; }
		
		/* (non-Javadoc)
		 * @see com.pelravex.vda.PassthruLun#getMappedEntity()
		 */
		@Override
		public PassthruDevice getMappedEntity() { return mapped; }
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Reads the field once so the null check and the format call see the same device.
			PassthruDevice mapped = this.mapped;
			if (mapped != null)
				return String.format("Passthru LUN %d:%d -> Device %s:%s",
						this.target, this.lun, mapped.getName(), mapped.getAddress());
			else
				return String.format("Invalid Passthru LUN %d:%d", this.target, this.lun);
		}
		
		/**
		 * Invalidates this mapping with the system
		 */
		public void invalidate() {
			assert (mapped == null || mapped.getLun() == null);
			// Keeps the device before the field is cleared, since the unmap event still has to
			// name it.
			PassthruDevice mapped = this.mapped;
			if (this.mapped != null) {
				// Cleared before notifying, so map listeners already see isValid() false and a
				// null mapped entity.
				this.mapped = null;
				manager.processDeviceUnmapped(mapped, this);
			}
		}
	}
	
	
	//-------------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------------
	/**
	 * This can be overridden by subclasses to provide an alternate event source.
	 * 
	 * @return The actual source of an event in the main event notification methods
	 */
	protected DeviceManager getEventSource() { return this; }
	
	/**
	 * This should be called by subclasses whenever a device is added.
	 * It handles maintenance on internal data structures and commonly needed
	 * actions.
	 * 
	 * @param dev The device to process
	 */
	protected void processDeviceAdded(Device dev) {
		// Listeners run on the calling thread, before this method returns.
		fireDeviceAdded(dev);
	}
	
	/**
	 * This should be called by subclasses whenever a device is remove.
	 * It handles maintenance on internal data structures and commonly needed
	 * actions.
	 * 
	 * @param dev The device to process
	 */
	protected void processDeviceRemoved(Device dev) {
		fireDeviceRemoved(dev);
	}
	
	/**
	 * This should be called by subclasses whenever a device's attributes change.
	 * It handles maintenance on internal data structures and commonly needed
	 * actions.
	 * 
	 * @param dev The device to process
	 */
	protected void processDeviceAttributeChanged(Device dev,
																				Device.Attributes old) {
		// The property event always goes out first. A status event follows only when the status
		// differs: OK to FAULTED fires both, while a link speed change alone fires only the first.
		fireDeviceAttributeChanged(dev, old);
		
		// Enum constants are singletons, so != is an exact status comparison.
		if (dev.getAttributes().getStatus() != old.getStatus())
			fireDeviceStatusChanged(dev, old.getStatus());
	}
	
	/**
	 * This should be called by subclasses whenever a block device's usage changes.
	 * It handles maintenance on internal data structures and commonly needed
	 * actions.
	 * 
	 * @param dev The non-mapped version of the device that has changed
	 * @param old The device's old usage
	 * @param current The device's current usage
	 */
	protected void processBlockDeviceUsageChanged(BlockDevice dev, BlockDevice.Usage old, BlockDevice.Usage current) {
		fireBlockDeviceUsageChanged(dev, old, current);
	}
	
	protected void processEnclosureSlotFilled(EnclosureDevice.Slot slot, EnclosableDevice dev) {
		fireEnclosureSlotFilled(slot, dev);
	}
	
	protected void processEnclosureSlotCleared(EnclosureDevice.Slot slot, EnclosableDevice dev) {
		fireEnclosureSlotCleared(slot, dev);
	}
	
	/**
	 * This should be called by subclasses whenever a mappable entity is added to a LUN.
	 * It handles maintenance on internal data structures and commonly needed
	 * actions.
	 * 
	 * @param lun The LUN being modified
	 */
	protected void processDeviceMapped(Lun lun) {
		fireDeviceMapped(lun);
	}
	
	/**
	 * This should be called by subclasses whenever a mappable entity is removed from a LUN.
	 * It handles maintenance on internal data structures and commonly needed
	 * actions.
	 * 
	 * @param unmapped The Mappable object removed from the LUN
	 * @param lun The LUN being modified
	 */
	protected void processDeviceUnmapped(Mappable unmapped, Lun lun) {
		fireDeviceUnmapped(unmapped, lun);
	}
	
	
	//-------------------------------------------------------------------------------
	// Event handling
	//-------------------------------------------------------------------------------
	/**
	 * Fires notification events that a device has been added.
	 * 
	 * @param dev The added device
	 */
	private void fireDeviceAdded(Device dev) {
		// Events are built lazily. None is created when no listener is registered, and all
		// listeners of one kind share a single instance.
		DeviceEvent de = null;
		BlockDeviceEvent bde = null;
		// Fetched once per dispatch, so every listener gets the same source; subclasses may
		// override it.
		DeviceManager src = getEventSource();
		
		// getListeners returns a copy, so listeners added or removed during dispatch take effect
		// only on the next event.
		for (DeviceListener l : listenerList.getListeners(DeviceListener.class)) {
			if (de == null) de = new DeviceEvent(src, dev);
			l.deviceAdded(de);
		}
		
		// Plain DeviceListeners are always notified first. BlockDeviceListeners hear only about
		// block devices, and only after them.
		if (dev instanceof BlockDevice) {
			for (BlockDeviceListener l : listenerList.getListeners(BlockDeviceListener.class)) {
				if (bde == null) bde = new BlockDeviceEvent(src, (BlockDevice)dev);
				l.deviceAdded(bde);
			}
		}
	}
	
	/**
	 * Fires notification events that a device has been removed.
	 * 
	 * @param dev The removed device
	 */
	private void fireDeviceRemoved(Device dev) {
		DeviceEvent de = null;
		BlockDeviceEvent bde = null;
		DeviceManager src = getEventSource();
		
		for (DeviceListener l : listenerList.getListeners(DeviceListener.class)) {
			if (de == null) de = new DeviceEvent(src, dev);
			l.deviceRemoved(de);
		}
		
		if (dev instanceof BlockDevice) {
			for (BlockDeviceListener l : listenerList.getListeners(BlockDeviceListener.class)) {
				if (bde == null) bde = new BlockDeviceEvent(src, (BlockDevice)dev);
				l.deviceRemoved(bde);
			}
		}
	}
	
	/**
	 * No filtering by device type here; every EnclosureSlotListener gets each slot event.
	 */
	private void fireEnclosureSlotFilled(EnclosureDevice.Slot slot, EnclosableDevice dev) {
		EnclosureSlotEvent ese = null;
		DeviceManager src = getEventSource();
		
		for (EnclosureSlotListener l : listenerList.getListeners(EnclosureSlotListener.class)) {
			if (ese == null) ese = new EnclosureSlotEvent(src, slot, dev);
			l.enclosureSlotFilled(ese);
		}
	}
	
	private void fireEnclosureSlotCleared(EnclosureDevice.Slot slot, EnclosableDevice dev) {
		EnclosureSlotEvent ese = null;
		DeviceManager src = getEventSource();
		
		for (EnclosureSlotListener l : listenerList.getListeners(EnclosureSlotListener.class)) {
			if (ese == null) ese = new EnclosureSlotEvent(src, slot, dev);
			l.enclosureSlotCleared(ese);
		}
	}
	
	/**
	 * Same order as the added and removed events: DeviceListeners first, then BlockDeviceListeners
	 * for block devices only.
	 */
	private void fireDeviceStatusChanged(Device dev,
																				Device.Status old) {
		BlockDeviceStatusChangeEvent de = null;
		DeviceStatusChangeEvent dsce = null;
		DeviceManager src = getEventSource();
		
		for (DeviceListener l : listenerList.getListeners(DeviceListener.class)) {
			if (dsce == null)
				dsce = new DeviceStatusChangeEvent(src, dev, old);
			l.deviceStatusChanged(dsce);
		}
		
		if (dev instanceof BlockDevice) {
			BlockDevice bdev = (BlockDevice)dev;
			
			for (BlockDeviceListener l : listenerList.getListeners(BlockDeviceListener.class)) {
				if (de == null)
					de = new BlockDeviceStatusChangeEvent(src, bdev, old);
				l.deviceStatusChanged(de);
			}
		}
	}
	
	/**
	 * Only BlockDeviceListeners are notified; plain DeviceListeners never see usage changes.
	 */
	private void fireBlockDeviceUsageChanged(BlockDevice dev,
			BlockDevice.Usage old, BlockDevice.Usage current) {
		
		BlockDeviceUsageChangeEvent de = null;
		DeviceManager src = getEventSource();
		
		for (BlockDeviceListener l : listenerList.getListeners(BlockDeviceListener.class)) {
			if (de == null)
				de = new BlockDeviceUsageChangeEvent(src, dev, old, current);
			l.deviceUsageChanged(de);
		}
	}
	
	private void fireDeviceAttributeChanged(Device dev,
			Device.Attributes old) {
		
		BlockDevicePropertyEvent bde = null;
		DevicePropertyEvent de = null;
		DeviceManager src = getEventSource();
		
		for (DeviceListener l : listenerList.getListeners(DeviceListener.class)) {
			if (de == null)
				de = new DevicePropertyEvent(src, dev, old);
			l.devicePropertiesChanged(de);
		}
		
		if (dev instanceof BlockDevice) {
			BlockDevice bdev = (BlockDevice)dev;
			// For a block device the old attributes must be BlockDevice.Attributes. Otherwise this
			// cast throws ClassCastException after the plain DeviceListeners have already been
			// notified.
			BlockDevice.Attributes oa = (BlockDevice.Attributes)old;
			
			for (BlockDeviceListener l : listenerList.getListeners(BlockDeviceListener.class)) {
				if (bde == null)
					bde = new BlockDevicePropertyEvent(src, bdev, oa);
				l.devicePropertiesChanged(bde);
			}
		}
	}
	
	/**
	 * Fires appropriate notification events that a device has been mapped to a LUN.
	 * 
	 * @param lun A reference to the LUN that has changed
	 */
	private void fireDeviceMapped(Lun lun) {
		MapEvent me = null;
		DeviceManager src = getEventSource();
		
		for (MapListener l : listenerList.getListeners(MapListener.class)) {
			if (me == null) me = new MapEvent(src, lun);
			l.mapCreated(me);
		}
	}
	
	/**
	 * Fires appropriate notification events that a Mappable object has been removed from a LUN.
	 * 
	 * @param unmapped The Mappable object removed from the LUN
	 * @param lun The LUN being modified
	 */
	private void fireDeviceUnmapped(Mappable unmapped, Lun lun) {
		MapEvent me = null;
		DeviceManager src = getEventSource();
		
		for (MapListener l : listenerList.getListeners(MapListener.class)) {
			// Unlike the mapped event, this one also carries the removed entity, since
			// DefaultPTLun.invalidate() clears its mapped entity before calling here.
			if (me == null) me = new MapEvent(src, unmapped, lun);
			l.mapRemoved(me);
		}
	}
}
