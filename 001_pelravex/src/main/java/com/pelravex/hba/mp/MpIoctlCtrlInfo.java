/*
 * Reads and writes one controller record inside a shared ByteBuffer, exposing it as both
 * ControllerInfo and its Attributes. Each accessor reads the buffer at call time, so values change
 * whenever a later ioctl refills it. Raw topology and link-speed codes are mapped to enums, with
 * not-applicable mapped to null.
 */
package com.pelravex.hba.mp;

import com.pelravex.hba.LinkSpeed;
import com.pelravex.hba.Topology;
import com.pelravex.hba.WWNImpl;
import com.pelravex.system.device.WWN;

import java.nio.ByteBuffer;

/* struct mpioctl_ctrlinfo */
class MpIoctlCtrlInfo extends MpIoctlStruct implements
    ControllerInfo, ControllerInfo.Attributes
{
    public static final int SIZE = 96;

    /**
     * offset is the record's start in buffer and is added to every field position, so the record
     * can sit inside a larger structure.
     */
    MpIoctlCtrlInfo(ByteBuffer buffer, int offset)
    { super(buffer, offset); }

    @Override
    public int getSize()
    { return SIZE; }

    /* u08 wwpn[16] */
    public WWN getPortName()
    { return new WWNImpl(this.getByteArray(0 + offset, this.getAddrLen()), 0); }

    /* u08 wwpn[16] */
    void setPortName(WWN wwpn)
    {
        // Port and node names share the single length byte at 32, so the last name written sets
        // the length used when reading either.
        byte[] bytes = wwpn.toBytes();
        super.putByteArray(0 + offset, bytes);
        setAddrLen(bytes.length);
    }

    /* u08 wwnn[16] */
    public WWN getNodeName()
    { return new WWNImpl(this.getByteArray(16 + offset, this.getAddrLen()), 0); }

    /* u08 wwnn[16] */
    void setNodeName(WWN wwnn)
    {
        // Writing the node name also overwrites the shared length byte.
        byte[] bytes = wwnn.toBytes();
        super.putByteArray(16 + offset, bytes);
        setAddrLen(bytes.length);
    }

    /* u08 wwpn_len, wwnn_len */
    private void setAddrLen(int length)
    { this.buffer.put(32 + offset, (byte) length); }

    /* u08 wwpn_len, wwnn_len */
    private int getAddrLen()
    { return this.buffer.get(32 + offset); }

    /* u08 rsvd1 = 0 */

    /* u08 pause_flags */
    private byte getFlags()
    { return this.buffer.get(34 + offset); }

    /* u08 domainId */
    public int getDomainID()
    { return this.buffer.get(35 + offset) & 0xFF; }

    /* uint portID */
    public int getPortID()
    { return this.buffer.getInt(36 + offset); }

    /* u08 bus */
    public int getPciBus()
    { return buffer.get(40 + offset) & 0xFF; }

    /* u08 device */
    public byte getPciDevice()
    { return buffer.get(41 + offset); }

    /* u08 function */
    public byte getPciFunction()
    { return buffer.get(42 + offset); }

    /* u08 topology */
    public Topology getTopology()
    { return getTopology(buffer.get(43 + offset)); }

    /* u08 link (0=UP) */
    public boolean isLinkUp()
    { return this.buffer.get(44 + offset) == MPCI_LINK_UP; }

    /* u08 linkspeed */
    public LinkSpeed getLinkSpeed()
    { return getLinkSpeed(this.buffer.get(45 + offset)); }

    /** Both identify flags are kept in pause_flags. */
    public boolean isIdentifying()
    { return (this.getFlags() & MPCI_PAUSE_IDENTIFY) != 0; }

    /**
     * pause_flags value 2 marks support and value 1 marks active identification; flags of 3 mean
     * both, flags of 2 mean supported but idle.
     */
    public boolean canIdentify()
    { return (this.getFlags() & MPCI_PAUSE_IDENT_SUPPORT) != 0; }

    /**
     * This method will always return  {@code this}.  As a result, this
     * object must always be properly synchronized by the caller to ensure it
     * does not become out of date.
     */
    public ControllerInfo.Attributes getAttributes()
    { return this; }

    /**
     * Codes as stored in the topology, link and linkspeed bytes; the two pause constants are bit
     * masks on pause_flags.
     */
    private static final byte MPCI_TOP_LOOP = 0;
    private static final byte MPCI_TOP_PTP = 1;
    private static final byte MPCI_TOP_UNKNOWN = 2;
    private static final byte MPCI_TOP_NOT_APPL = 3;
    /**
     * Link state 0 is up; every other value reads as down.
     */
    private static final byte MPCI_LINK_UP = 0;
    private static final byte MPCI_SPEED_1GB = 0;
    private static final byte MPCI_SPEED_1_5GB = 1;
    private static final byte MPCI_SPEED_2GB = 2;
    private static final byte MPCI_SPEED_3GB = 3;
    private static final byte MPCI_SPEED_4GB = 4;
    private static final byte MPCI_SPEED_6GB = 5;
    private static final byte MPCI_SPEED_8GB = 6;
    private static final byte MPCI_SPEED_10GB = 7;
    private static final byte MPCI_SPEED_UNKNOWN = 8;
    private static final byte MPCI_SPEED_NOT_APPL = 9;
    private static final byte MPCI_PAUSE_IDENT_SUPPORT = 2;
    private static final byte MPCI_PAUSE_IDENTIFY = 1;

    /**
     * Only code 3 yields null; code 2 and any unlisted code give UNKNOWN.
     */
    private static Topology getTopology(byte code)
    {
        switch(code)
        {
            case MPCI_TOP_LOOP: return Topology.LOOP;
            case MPCI_TOP_PTP: return Topology.PTP;
            case MPCI_TOP_NOT_APPL: return null;
            default: return Topology.UNKNOWN;
        }
    }

    /**
     * Code 9 yields null; code 8 and any unlisted value give UNKNOWN, so a byte of 12 or a
     * negative byte reports UNKNOWN.
     */
    private static LinkSpeed getLinkSpeed(byte code)
    {
        switch(code)
        {
            case MPCI_SPEED_1GB: return LinkSpeed._1GB;
            case MPCI_SPEED_1_5GB: return LinkSpeed._1_5GB;
            case MPCI_SPEED_2GB: return LinkSpeed._2GB;
            case MPCI_SPEED_3GB: return LinkSpeed._3GB;
            case MPCI_SPEED_4GB: return LinkSpeed._4GB;
            case MPCI_SPEED_6GB: return LinkSpeed._6GB;
            case MPCI_SPEED_8GB: return LinkSpeed._8GB;
            case MPCI_SPEED_10GB: return LinkSpeed._10GB;
            case MPCI_SPEED_NOT_APPL: return null;
            default: return LinkSpeed.UNKNOWN;
        }
    }
}
