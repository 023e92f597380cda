package com.pelravex.hba.npiv;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.WWNImpl;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.vda.VdaTaskExecutor;
import com.pelravex.system.device.WWN;

import java.io.IOException;

/**
 * The NPIV manager of an ATTO Fibre Channel driver. Virtual port names are derived from the
 * adapter's own names, as NAA 2 names whose extension counts the ports proposed.
 * <p>
 * The driver's NPIV ioctl layout is not part of this library, so creating a port fails.
 */
public final class DefaultNpivManager extends NpivManager
{
    private final NpivIoctlSupport driver;
    /** The extension of the next proposed port, 1 to 0xFFF. */
    private int next = 1;

    private DefaultNpivManager(NpivIoctlSupport driver)
    {
        this.driver = driver;
    }

    /**
     * Creates the manager of the given driver's virtual ports; its tasks run on the executor.
     */
    public static NpivManager newInstance(NpivIoctlSupport driver, VdaTaskExecutor executor)
    {
        return new DefaultNpivManager(driver);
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
        int ext = next;
        next = (next % 0xFFF) + 1;
        return new NpivNamePair(extend(nvram.getNodeName(), ext), extend(nvram.getPortName(), ext));
    }

    @Override
    public void createVirtualPort(NpivNamePair names) throws IOException
    {
        throw new IOException("Creating a virtual port is not supported by this version of the application");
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
