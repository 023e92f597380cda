package com.pelravex.hba;

import com.pelravex.hba.mp.MpEventSupport;
import com.pelravex.hba.mp.MpIoctlSupport;
import com.pelravex.system.BinaryEventDispatcher;
import com.pelravex.system.IONotificationDispatcher;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.pci.PciDevice;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Adds multipath ioctl access and multipath event notification to CelerityFC.
 */
class CelerityFcMp
	extends CelerityFC 
	implements MpIoctlSupport
{
	
	private final EventDispatcher eventDispatcher;
	private IoctlProvider mpProvider;
	private final MpEventSupport mpEvents = new MpEventSupport(this);

	CelerityFcMp(PciDevice parent, SystemObject.Handle handle, DeviceDriver.Properties properties) {
		
		super(parent, handle, properties);
		
		// Both the provider and the dispatcher stay null when the adapter is not an ATTO device.
		if (controlledDevice == null) {
			eventDispatcher = null;
		}
		else if (remote) {
			// The host's multipath channel carries the ioctls, and its events come through the
			// host.
			mpProvider = newMpIoctlProvider("CelerityFcMp", getShortLocation());
			eventDispatcher = new EventDispatcher();
		}
		else {
			// mpProvider stays null on Linux without sysfs and whenever sysfs is in use but
			// absent, so callers of getMpProvider must handle null.
			if (OS.isMacOSX() || OS.isLinux()) {
				if (USING_SYSFS) {
					if (sysfs == null) {
						mpProvider = null;
					}
					else {
						mpProvider = new SysfsIoctlProvider(new File(sysfs, "mp"));
					}
				}
				else if (OS.isMacOSX()) {
					mpProvider = new MpIoctlProvider();
				}
				eventDispatcher = new EventDispatcher();
			}
			else {
				eventDispatcher = null;
			}
		}
	}
	
	/** Returns the {@link Object} that is responsible for dispatching notification events.  Only
	 * Mac OS X and Linux are supported.  The method returns null on all other platforms and
	 * when the adapter is not an ATTO device
	 */
	protected Object getEventDispatcher() {
		return eventDispatcher;
	}
	
	/** Implements the {@link MpIoctlSupport} method
	 */
	public IoctlProvider getMpProvider() {
		return mpProvider;
	}
	
	/** Implements the {@link MpIoctlSupport} method
	 */
	public void addMpEventListener(MpIoctlSupport.EventListener l) {
		mpEvents.addMpEventListener(l);
	}

	/** Implements the {@link MpIoctlSupport} method
	 */
	public void removeMpEventListener(MpIoctlSupport.EventListener l) {
		mpEvents.removeMpEventListener(l);
	}
	
	private class EventDispatcher implements IONotificationDispatcher, BinaryEventDispatcher {

		private final int IOKIT_MP_MESSAGE = 0xE3FF8001;
		
		public boolean dispatch(Number event, Object arg) {
			
			switch (event.intValue()) {
			
				case IOKIT_MP_MESSAGE : // 0xE3FF8001
					// The IOKit path forwards the notification argument, while the Linux path
					// below always passes null.
					mpEvents.fireMpEvent(0, arg);
					return true;
					
				default :
					return false;
			}
				
		}

		private final int LINUX_MP_MESSAGE = 0x4F545441;
		
		public boolean dispatch(int type, ByteBuffer event) {
			
			// Only type 0 events are examined. Bytes 0-3 hold the event type, read in the buffer's
			// byte order, byte 4 the bus and byte 5 the device/function.
			if (type != 0) {
				return false;
			}
			
			int eventType = event.getInt(0);
			switch (eventType) {
		
				case LINUX_MP_MESSAGE : // 0x4F545441
					
					// The event carries the PCI bus number and the device/function byte of the adapter
					PciDevice.Properties prop = controlledDevice.properties;
					// Packs device and function the way the event does: device 3, function 1 gives
					// (3 << 3) | 1 = 25.
					int addr = (prop.getDeviceNumber() << 3) | prop.getFunctionNumber();
					
					// Masking with 0xff turns the signed bytes into 0..255, so bus or
					// device/function values above 127 still compare equal.
					if (prop.getBusNumber() == (event.get(4) & 0xff) && addr == (event.get(5) & 0xff)) {
						mpEvents.fireMpEvent(0, null);
						return true;
					}
					else {
						return false;
					}
					
				default :
					return false;
			}
		}
	}
	
}
