package com.pelravex.service.snmp;

import java.io.Serializable;

/**
 * Represents the states of the SNMP service process and trap daemon process.
 * Includes methods for checking for equality and to convert to a printable
 * string.
 */
public class
ServiceStates
implements Serializable
{
    private static final long serialVersionUID      = 3437254660566224495l;

    private final ServiceState snmpd;
    private final ServiceState trapd;

    /**
     * @param snmpd the state of the SNMP service
     * @param trapd the state of the SNMP trap daemon
     * @throws IllegalArgumentException if snmpd or trapd is null
     */
    public ServiceStates (ServiceState snmpd, ServiceState trapd)
    {
        // Both states are checked here, so equals, hashCode and toString can rely on non-null
        // fields.
        if (snmpd == null)
            throw new IllegalArgumentException ("Missing snmp service state");
        if (trapd == null)
            throw new IllegalArgumentException ("Missing trap service state");

        this.snmpd = snmpd;
        this.trapd = trapd;
    }

    /**
     * @return the state of the SNMP service process
     */
    public ServiceState
    getSnmpServiceState ()
    {
        return this.snmpd;
    }

    /**
     * @return the state of the SNMP trap daemon process
     */
    public ServiceState
    getTrapServiceState ()
    {
        return this.trapd;
    }

    @Override public boolean
    equals (Object o)
    {
        if (o instanceof ServiceStates)
        {
            ServiceStates ss = (ServiceStates) o;
            // Identity comparison is enough because each enum constant is a single instance.
            return ss.snmpd == this.snmpd && ss.trapd == this.trapd;
        }
        else
            return false;
    }

    @Override public int
    hashCode ()
    {
        // The sum ignores order, so swapped states share a hash. Equals still tells them apart, so
        // the contract holds.
        return snmpd.hashCode () + trapd.hashCode ();
    }

    @Override public String
    toString ()
    {
        return "snmpd: " + this.snmpd + ", snmptrapd: " + this.trapd;
    }
}
