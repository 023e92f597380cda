package com.pelravex.hbaconfig.health;

import com.pelravex.service.health.DeviceHealthCallback;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.health.HealthProfile;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.service.health.MonitoringDisabledException;
import com.pelravex.system.remote.CfgdException;
import com.pelravex.vda.Device;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A drive's health profile, opened at the host's health service under the drive's serial number,
 * with the records read so far. Listeners are told (on the event thread) when the service added a
 * record.
 */
public final class HealthProfileProxy {
    private final HealthProfile profile;
    private final List<HealthRecord> records = new ArrayList<HealthRecord>();
    private final EventListenerList listeners = new EventListenerList();
    private int count;

    private HealthProfileProxy(DeviceHealthService service, Device device)
        throws IOException, CfgdException {
        HealthProfile opened;
        try {
            opened = call(() -> service.open(device.getSerialNumber(), new DeviceHealthCallback() {
            public void recordAdded(HealthProfile p, String serial, int sequenceNumber)
                throws RemoteException {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        fireStateChanged();
                    }
                });
            }
        }));
        }
        catch (MonitoringDisabledException mde) {
            throw new IOException(mde.getMessage(), mde);
        }
        this.profile = opened;
    }

    /**
     * Opens the drive's profile; null when the service has none for it.
     */
    public static HealthProfileProxy open(DeviceHealthService service, Device device)
        throws IOException, CfgdException {
        HealthProfileProxy proxy = new HealthProfileProxy(service, device);
        return proxy.profile == null ? null : proxy;
    }

    /**
     * Has the service probe the drive, then reads the records added since the last read; returns
     * the number of records.
     */
    public synchronized int update() throws IOException, CfgdException, MonitoringDisabledException {
        int newCount = call(() -> profile.update());
        for (int n = count + 1; n <= newCount; n++) {
            final int seq = n;
            records.add(call(() -> profile.getRecord(seq)));
            count = seq;
        }
        count = newCount;
        return count;
    }

    /** The records read so far, the oldest first. */
    public synchronized List<HealthRecord> getRecords() {
        return new ArrayList<HealthRecord>(records);
    }

    public void close() throws Exception {
        profile.close();
    }

    /**
     * A call to the health service, whose methods may throw any exception: the ones the GUI
     * handles pass as they are, any other checked one arrives as an IOException.
     */
    private static <V> V call(Callable<V> c)
        throws IOException, CfgdException, MonitoringDisabledException {
        try {
            return c.call();
        }
        catch (IOException | CfgdException | MonitoringDisabledException | RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    private void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class))
            l.stateChanged(e);
    }
}
