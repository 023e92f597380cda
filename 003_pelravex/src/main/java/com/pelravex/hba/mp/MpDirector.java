package com.pelravex.hba.mp;

import com.pelravex.hba.IoctlProvider;

import java.io.IOException;

/**
 * Commands for the Multipath Director, ATTO's multipath driver, as a whole.
 */
public final class MpDirector {

    private MpDirector() {
    }

    /**
     * Makes the Multipath Director rescan its paths: the controller is initialized again
     * (CTRL_INIT), the command the driver also gets once its saved configuration was sent.
     *
     * @param support the driver of the Multipath Director
     * @throws IOException if the command cannot be sent, or the driver answers with an error
     *         ({@link MultipathException})
     */
    public static void rescan(MpIoctlSupport support) throws IOException {
        IoctlProvider provider = support.getMpProvider();
        MultipathIoctl ioctl = new MultipathIoctl(MultipathIoctl.MPIO_FUNC_CTRL_INIT, MpIoctlPathSet.class, 0, 0);
        provider.lock(ioctl.getCapacity());
        try {
            provider.execute(ioctl);
        } finally {
            provider.unlock();
        }
        byte status = ioctl.getMpStatus();
        if (status != MultipathIoctl.MPIO_STS_SUCCESS) {
            throw new MultipathException(status);
        }
    }
}
