package com.pelravex.service.snmp;

import java.io.Serializable;

/**
 * A community name for the SNMP agent.
 */
public class
Community
implements Serializable
{
    private static final long serialVersionUID      = 2383368300657740583l;

    private final String name;

    /**
     * @param name the community name
     * @throws IllegalArgumentException if name is null or of zero length
     */
    public Community (String name)
    {
        // Empty names are rejected as well as null, so equals and hashCode can always dereference
        // name.
        if (name == null || name.length () == 0)
            throw new IllegalArgumentException ("Missing community name");

        this.name = name;
    }

    /**
     * @return the name of this community
     */
    public String
    getName ()
    {
        return this.name;
    }

    @Override public boolean
    equals (Object o)
    {
        // Equality is by exact, case-sensitive name and agrees with hashCode, so communities work
        // as set or map keys.
        if (o instanceof Community)
            return ((Community) o).name.equals (this.name);
        else
            return false;
    }

    @Override public int
    hashCode ()
    {
        return this.name.hashCode ();
    }

    @Override public String
    toString ()
    {
        return getName ();
    }
}
