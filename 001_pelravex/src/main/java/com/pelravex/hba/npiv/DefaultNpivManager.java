package com.pelravex.hba.npiv;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.IoctlProvider;
import com.pelravex.hba.WWNImpl;
import com.pelravex.hba.event.NpivEvent;
import com.pelravex.hba.event.NpivListener;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.vda.VdaTaskExecutor;
import com.pelravex.system.device.WWN;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The NPIV manager of an ATTO Fibre Channel driver. Virtual port names are derived from the
 * adapter's own names, as NAA 2 names whose extension counts the ports proposed.
 * Ports are created and listed through the driver's NPIV ioctls ({@link NpivIoctl}); the
 * listeners hear of a port created through this manager on its executor.
 */
public final class DefaultNpivManager extends NpivManager
{
    private final NpivIoctlSupport driver;
    private final VdaTaskExecutor executor;
    private final List<NpivListener> listeners = new CopyOnWriteArrayList<NpivListener>();
    /** The extension of the next proposed port, 1 to 0xFFF. */
    private int next = 1;

    private DefaultNpivManager(NpivIoctlSupport driver, VdaTaskExecutor executor)
    {
        this.driver = driver;
        this.executor = executor;
    }

    /**
     * Creates the manager of the given driver's virtual ports; its tasks run on the executor.
     */
    public static NpivManager newInstance(NpivIoctlSupport driver, VdaTaskExecutor executor)
    {
        return new DefaultNpivManager(driver, executor);
    }

    @Override
    public synchronized NpivNamePair generatePortNames() throws IOException
    {
        if (!(driver instanceof AttoHBADriver)) {
            throw new IOException("The adapter names are not available");
        }
        FibreNvRam nvram;
        try {
            nvram = (FibreNvRam) ((AttoHBADriver) driver).getNvRam();
        } catch (NvRamException ne) {
            throw new IOException("The adapter names cannot be read", ne);
        }
        // An extension that an existing port already uses is skipped.
        List<NpivNamePair> ports = getVirtualPorts();
        for (int tries = 0; tries < 0xFFF; tries++) {
            int ext = next;
            next = (next % 0xFFF) + 1;
            NpivNamePair names = new NpivNamePair(extend(nvram.getNodeName(), ext), extend(nvram.getPortName(), ext));
            boolean used = false;
            for (NpivNamePair p : ports) {
                used |= p.getPortName().equals(names.getPortName());
            }
            if (!used) {
                return names;
            }
        }
        throw new IOException("No virtual port name is free");
    }

    @Override
    public void createVirtualPort(final NpivNamePair names) throws IOException
    {
        NpivIoctl ioctl = new NpivIoctl(NpivIoctl.FUNC_CREATE_PORT, 0).setNames(names).execute(provider());
        if (ioctl.getNpivStatus() != NpivIoctl.STS_SUCCESS) {
            throw new IOException(ioctl.getStatusMessage());
        }
        final NpivEvent e = new NpivEvent(this, names);
        Runnable fire = new Runnable() {
            public void run()
            {
                for (NpivListener l : listeners) {
                    l.portCreated(e);
                }
            }
        };
        if (executor != null) {
            executor.execute(fire);
        } else {
            fire.run();
        }
    }

    @Override
    public List<NpivNamePair> getVirtualPorts() throws IOException
    {
        IoctlProvider provider = provider();
        NpivIoctl info = new NpivIoctl(NpivIoctl.FUNC_GET_INFO, 0).execute(provider);
        if (info.getNpivStatus() != NpivIoctl.STS_SUCCESS) {
            throw new IOException(info.getStatusMessage());
        }
        List<NpivNamePair> ports = new ArrayList<NpivNamePair>(info.getPortCount());
        for (int i = 0; i < info.getPortCount(); i++) {
            NpivIoctl port = new NpivIoctl(NpivIoctl.FUNC_GET_PORT, i).execute(provider);
            if (port.getNpivStatus() != NpivIoctl.STS_SUCCESS) {
                // A port removed meanwhile ends the list.
                break;
            }
            ports.add(port.getNames());
        }
        return Collections.unmodifiableList(ports);
    }

    @Override
    public void addNpivListener(NpivListener listener)
    {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeNpivListener(NpivListener listener)
    {
        listeners.remove(listener);
    }

    private IoctlProvider provider() throws IOException
    {
        IoctlProvider provider = driver.getNpivProvider();
        if (provider == null) {
            throw new IOException("The remote service must be upgraded for NPIV support");
        }
        return provider;
    }

    /**
     * Returns the NAA 2 form of a name: 2 in the top nibble, the 12-bit extension after it, and
     * the last six bytes (the IEEE address) of the name.
     */
    private static WWN extend(WWN name, int ext)
    {
        byte[] b = name.toBytes();
        b[0] = (byte) (0x20 | ((ext >> 8) & 0x0F));
        b[1] = (byte) ext;
        return new WWNImpl(b, 0);
    }
}
