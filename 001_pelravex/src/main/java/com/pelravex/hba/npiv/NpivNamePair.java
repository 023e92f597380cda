/*
 * Holds the node and port world wide names of one virtual port as an immutable value that compares
 * and hashes by both names, so pairs can be matched in lists and hash collections.
 */
package com.pelravex.hba.npiv;

import com.pelravex.system.device.WWN;

/**
 * The node and port world wide names of a virtual port.
 */
public final class NpivNamePair
{
    private final WWN nodeName;
    private final WWN portName;

    public NpivNamePair(WWN nodeName, WWN portName)
    {
        // Both names are required here because equals, hashCode and toString use them without null
        // checks.
        if (nodeName == null || portName == null) {
            throw new NullPointerException();
        }
        this.nodeName = nodeName;
        this.portName = portName;
    }

    public WWN getNodeName()
    {
        return nodeName;
    }

    public WWN getPortName()
    {
        return portName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof NpivNamePair) {
            NpivNamePair p = (NpivNamePair) o;
            return nodeName.equals(p.nodeName) && portName.equals(p.portName);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Virtual ports can share a node name, so mixing in the port name keeps their hashes
        // apart.
        return nodeName.hashCode() * 31 + portName.hashCode();
    }

    @Override
    public String toString()
    {
        return "node " + nodeName + ", port " + portName;
    }
}
