package com.pelravex.service.snmp;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * Describes the location that SNMP traps should be transmitted, including the
 * trap community.
 */
public class TrapDestination
implements Serializable
{
	private static final long serialVersionUID = -6367230393009476227l;

    private final InetSocketAddress address;
    private final String community;

    /**
     * @param address the location to send SNMP traps
     * @param community the community name to use
     * @throws NullPointerException if address or community is null
     */
    public TrapDestination (InetSocketAddress address, String community)
    {
        // Throws NullPointerException, as documented, rather than IllegalArgumentException.
        // Afterwards both fields are non-null for equals and hashCode.
        if (address == null)
            throw new NullPointerException ("missing address");
        if (community == null)
            throw new NullPointerException ("missing community");

        this.address = address;
        this.community = community;
    }

    /**
     * @return the location to send SNMP traps
     */
    public InetSocketAddress
    getAddress ()
    {
        return this.address;
    }

    /**
     * @return the community name to use when sending traps
     */
    public String
    getCommunity ()
    {
        return this.community;
    }

    @Override public boolean
    equals (Object o)
    {
        if (o instanceof TrapDestination)
        {
            TrapDestination td = (TrapDestination) o;
            return td.address.equals (this.address) && td.community.equals (this.community);
        }
        else
            return false;
    }

    @Override public int 
    hashCode ()
    {
        // Hashes on address only. Destinations that differ just in community share a hash but stay
        // unequal, which the contract allows.
        return address.hashCode ();
    }

    @Override public String
    toString ()
    {
        // The community is left out of the printed form.
        return address.toString ();
    }
}
