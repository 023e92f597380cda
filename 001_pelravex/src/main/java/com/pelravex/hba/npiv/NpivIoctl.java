package com.pelravex.hba.npiv;

import com.pelravex.hba.IoctlProvider;
import com.pelravex.hba.WWNImpl;
import com.pelravex.system.device.WWN;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An NPIV request to the Fibre Channel driver, 64 bytes little-endian: byte 0 version (1),
 * 1 function, 2 port index, 3 status; u16 number of virtual ports at 4, u16 maximum at 6; the
 * node name at 16 and the port name at 24 (WWN bytes as written); the port state at 32 (1 online).
 */
class NpivIoctl implements IoctlProvider.HwIoctl
{
    static final byte FUNC_GET_INFO    = 0;
    static final byte FUNC_GET_PORT    = 1;
    static final byte FUNC_CREATE_PORT = 2;
    static final byte FUNC_DELETE_PORT = 3;

    static final byte STS_SUCCESS   = 0;
    static final byte STS_FAILED    = 1;
    static final byte STS_NOT_FOUND = 2;
    static final byte STS_NAME_USED = 3;
    static final byte STS_NO_ROOM   = 4;

    private static final int SIZE = 64;

    private final ByteBuffer data;

    NpivIoctl(byte func, int index)
    {
        data = ByteBuffer.wrap(new byte[SIZE]).order(ByteOrder.LITTLE_ENDIAN);
        data.put(0, (byte)1);
        data.put(1, func);
        data.put(2, (byte)index);
    }

    NpivIoctl setNames(NpivNamePair names)
    {
        data.position(16);
        data.put(names.getNodeName().toBytes(), 0, 8);
        data.put(names.getPortName().toBytes(), 0, 8);
        data.position(0);
        return this;
    }

    NpivNamePair getNames()
    {
        byte[] b = data.array();
        WWN node = new WWNImpl(b, 16);
        WWN port = new WWNImpl(b, 24);
        return new NpivNamePair(node, port);
    }

    int getPortCount()
    {
        return data.getShort(4) & 0xFFFF;
    }

    int getMaxPorts()
    {
        return data.getShort(6) & 0xFFFF;
    }

    byte getNpivStatus()
    {
        return data.get(3);
    }

    /** Sends this request through the provider. */
    NpivIoctl execute(IoctlProvider provider) throws IOException
    {
        // The provider locks the device around the request itself.
        provider.execute(this);
        return this;
    }

    /** The message for a failed request, by its status. */
    String getStatusMessage()
    {
        switch (getNpivStatus()) {
            case STS_NOT_FOUND:
                return "The virtual port does not exist";
            case STS_NAME_USED:
                return "The port name is already in use";
            case STS_NO_ROOM:
                return "The adapter has no room for another virtual port";
            default:
                return "The driver failed the NPIV request (status " + getNpivStatus() + ")";
        }
    }

    public int getStructLength()
    {
        return data.capacity();
    }

    public int getCapacity()
    {
        return data.capacity();
    }

    public ByteBuffer getBytes()
    {
        return data;
    }

    public int getCmdStatus()
    {
        return 0;
    }

    public void verify() throws IOException
    {
    }

    public int getDriverError()
    {
        return 0;
    }
}
