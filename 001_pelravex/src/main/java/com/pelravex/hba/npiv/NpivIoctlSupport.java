package com.pelravex.hba.npiv;

import com.pelravex.hba.IoctlProvider;

import java.io.IOException;

/**
 * A driver that reaches the NPIV (virtual port) functions of its adapter.
 */
public interface NpivIoctlSupport {
    /**
     * Receives the NPIV events of a driver.
     */
    public interface EventListener extends java.util.EventListener {
        public void eventReceived(NpivIoctlSupport source, int type, Object data);
    }

    public void addNpivEventListener(EventListener listener);

    public void removeNpivEventListener(EventListener listener);

    /**
     * Returns the provider of the NPIV ioctls, or null when there is none.
     */
    public IoctlProvider getNpivProvider();

    /**
     * Returns a manager of the adapter's virtual ports.
     *
     * @throws IOException if the driver or its host cannot carry NPIV
     */
    public NpivManager getNpivManager() throws IOException;
}
