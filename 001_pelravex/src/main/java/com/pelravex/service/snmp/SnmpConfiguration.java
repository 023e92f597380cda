package com.pelravex.service.snmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represent the startup configuration for an SNMP agent.
 */
public class
SnmpConfiguration
implements Serializable
{
    private static final long serialVersionUID  = 2421919798475632626l;

    /**
     * Bit flags packed into options. Each getter and setter tests or changes one bit and leaves
     * the other alone.
     */
    private static final int OPT_SEND_AUTH      = 0x00000001;
    private static final int OPT_ENABLE_TRAPS   = 0x00000002;

    private AgentMode agentMode;
    private int listenPort;
    /**
     * Traps start enabled and authentication traps start disabled.
     */
    private int options = OPT_ENABLE_TRAPS;
    /**
     * The defaults are empty immutable lists, so the getters never return null before a setter
     * runs.
     */
    private List<Community> communities         = Collections.emptyList ();
    private List<TrapDestination> destinations  = Collections.emptyList ();
    /**
     * Per SnmpService, a generation that differs from the agent's actual one makes
     * setSnmpConfiguration throw SnmpGenerationException.
     */
    private int generation;

    /**
     * @param agentMode the agent running mode
     * @param generation the SNMP agent generation
     */
    public SnmpConfiguration (AgentMode agentMode, int generation)
    {
        // Called first, so a null mode throws here; otherwise the comparison below would quietly
        // pick port 161.
        setAgentMode (agentMode);

        // A subagent defaults to port 61161 and any other mode to 161. setListenPort can override
        // either.
        if (agentMode == AgentMode.SUBAGENT)
            this.listenPort = 61161;
        else
            this.listenPort = 161;

        this.generation = generation;
    }

    /**
     * Create a copy of the passed {@link SnmpConfiguration}
     * @param copy the configuration to copy
     */
    public SnmpConfiguration (SnmpConfiguration copy)
    {
        if (copy == null)
            throw new IllegalArgumentException ("missing config");

        this.agentMode      = copy.agentMode;
        this.listenPort     = copy.listenPort;
        this.options        = copy.options;
        // The lists are shared rather than duplicated. Setters always install a fresh unmodifiable
        // list, so changing one configuration's lists never alters the other.
        this.communities    = copy.communities;
        this.destinations   = copy.destinations;
        this.generation     = copy.generation;
    }

    /**
     * @return the running mode for the SNMP agent
     */
    public AgentMode
    getAgentMode ()
    {
        return this.agentMode;
    }

    /**
     * @param agentMode a running mode for the SNMP agent, one of the
     * <b>ENABLED</b>, <b>DISABLED</b>, or <b>SUBAGENT</b> constants
     * @throws IllegalArgumentException if agentMode is null
     */
    public void
    setAgentMode (AgentMode agentMode)
    {
        if (agentMode == null)
            throw new IllegalArgumentException ("An agent mode is required");

        this.agentMode = agentMode;
    }

    /**
     * @return the agent listening port
     */
    public int
    getListenPort ()
    {
        return this.listenPort;
    }

    /**
     * @param port the agent's listening port. If agentMode is subagent, the
     * recommended value for port is 61161.
     */
    public void
    setListenPort (int port)
    {
        // Port 0 and anything above 65535 are rejected. The constructor's defaults skip this check
        // but lie in range.
        if (port < 1 || port > 65535)
        {
            throw new IllegalArgumentException ("The listening port must be "
                    + "between 1 and 65535");
        }

        this.listenPort = port;
    }

    /**
     * @return true if the agent will send an authentication trap
     */
    public boolean
    getSendAuthenticationTrap ()
    {
        return (options & OPT_SEND_AUTH) == OPT_SEND_AUTH;
    }

    /**
     * @param trap true if the agent should send an authentication trap
     */
    public void
    setSendAuthenticationTrap (boolean trap)
    {
        // Clearing uses the complement mask, e.g. options 3 & ~1 = 2, which drops the auth flag
        // and keeps traps enabled.
        if (!trap)
            options &= ~OPT_SEND_AUTH;
        else
            options |= OPT_SEND_AUTH;
    }

    /**
     * @return true if the agent will send traps
     */
    public boolean
    getTrapsEnabled ()
    {
        return (options & OPT_ENABLE_TRAPS) == OPT_ENABLE_TRAPS;
    }

    /**
     * @param enabled true if the agent should send traps, false if not
     */
    public void
    setTrapsEnabled (boolean enabled)
    {
        if (!enabled)
            options &= ~OPT_ENABLE_TRAPS;
        else
            options |= OPT_ENABLE_TRAPS;
    }

    /**
     * @return an unmodifiable list of communities
     */
    public List<Community>
    getCommunities ()
    {
        return this.communities;
    }

    /**
     * @param communities the new list of communities
     */
    public void
    setCommunities (List<Community> communities)
    {
        // Copied before wrapping, so later changes to the caller's list don't show through. A null
        // list throws NullPointerException from the ArrayList constructor; null elements are kept.
        List<Community> copy = new ArrayList<Community> (communities);
        this.communities = Collections.unmodifiableList (copy);
    }

    /**
     * @return an unmodifiable list of trap destinations
     */
    public List<TrapDestination>
    getTrapDestinations ()
    {
        return this.destinations;
    }

    /**
     * @param destinations the new list of trap destinations
     */
    public void
    setTrapDestinations (List<TrapDestination> destinations)
    {
        // Same copy-then-wrap rule as setCommunities.
        List<TrapDestination> copy = new ArrayList<TrapDestination> (destinations);
        this.destinations = Collections.unmodifiableList (copy);
    }

    /**
     * @return the generation configuration
     */
    public int
    getGeneration ()
    {
        return generation;
    }

    /**
     * @param generation the SNMP agent generation
     */
    public void
    setGeneration (int generation)
    {
        this.generation = generation;
    }
}
