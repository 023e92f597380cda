/*
 * Provides a driver for a virtual bus device that exposes a multipath ioctl provider and relays
 * system notifications as multipath events. Listeners register through add and remove methods that
 * delegate to a shared event support object. The inner dispatcher, handed to the base class as the
 * event dispatcher, fires a multipath event with no payload when an IO notification arrives or
 * when a matching WMI event carries a leading zero byte. The factory singleton decides whether a
 * candidate device gets this driver by returning a scored probe or null.
 */
package com.pelravex.hba.vbus;

import com.pelravex.hba.AttoDriver;
import com.pelravex.hba.IoctlProvider;
import com.pelravex.hba.mp.MpEventSupport;
import com.pelravex.hba.mp.MpIoctlSupport;
import com.pelravex.system.IONotificationDispatcher;
import com.pelravex.system.SystemObject;
import com.pelravex.system.WmiEventDispatcher;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;

import java.beans.IntrospectionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AttoBusDriver extends AttoDriver implements MpIoctlSupport {

    private final IoctlProvider mpProvider = newMpIoctlProvider("AttoBus", "MP");
    private final MpEventSupport mpEvents = new MpEventSupport(this);
    private final EventDispatcher eventDispatcher = new EventDispatcher();

    AttoBusDriver(Device parent, SystemObject.Handle handle, DeviceDriver.Properties properties) {
        super(parent, handle, properties);
    }


    @Override public String getName() { return "MultiPath Director"; }


    public IoctlProvider getMpProvider() { return mpProvider; }

    public void addMpEventListener(MpIoctlSupport.EventListener l) {
        mpEvents.addMpEventListener(l);
    }

    public void removeMpEventListener(MpIoctlSupport.EventListener l) {
        mpEvents.removeMpEventListener(l);
    }


    @Override protected Object getEventDispatcher() { return eventDispatcher; }

    protected class EventDispatcher implements WmiEventDispatcher, IONotificationDispatcher {

        /**
         * Any IO notification, whatever its id or payload, fires the same event and is reported as
         * handled.
         */
        public boolean dispatch(Number id, Object o) {
            mpEvents.fireMpEvent(0, null);
            return true;
        }

        public boolean dispatch(WbemProxy proxy) {
            try {
                if (!"ATTOBUS_EVENT".equals(proxy.getClassName())) return false;
                Object data = proxy.getArray("Data");
                // Fires only when Data is a byte array whose first byte is 0; any other payload,
                // another class name or a decoding failure returns false.
                if ((data instanceof byte[]) && ((byte[])data)[0] == 0) {
                    mpEvents.fireMpEvent(0, null);
                    return true;
                }
            } catch (IntrospectionException ie) {
                Logger logger = Logger.getLogger("com.pelravex.hba.vbus.AttoBusDriver");
                logger.log(Level.WARNING, "Unable to decode WMI event", ie);
            }

            return false;
        }

    }



    static final class Factory extends DeviceDriver.Factory {

        private static final Factory INSTANCE = new Factory();

        public static Factory getInstance() { return INSTANCE; }

        private Factory() { }

        @Override protected Probe probe(Device parent, SystemObject.Handle handle, DeviceDriver.Properties driverProps) {
            String name = driverProps.getName();

            int score = 0;
            // Only devices controlled by the virtual bus are eligible. A Windows match on driver
            // name AttoBus scores 4000 + 1000 = 5000, plus 2300 (7300) when the vendor name
            // contains the vendor string. Other systems get null despite the base score.
            if (!(driverProps.getControlledDevice() instanceof AttoVirtualBus)) return null;
            score += 4000;

            if (parent.getOperatingSystem().isWindows()) {
                if ("AttoBus".equalsIgnoreCase(name)) {
                    score += 1000;

                    String vendor = driverProps.getVendorName();
                    if (vendor != null && vendor.indexOf("ATTO Technology") != -1) score += 2300;

                    AttoBusDriver driver = new AttoBusDriver(parent, handle, driverProps);

                    return new Probe(driver, score);
                }
            }

            return null;
        }

    }

}
