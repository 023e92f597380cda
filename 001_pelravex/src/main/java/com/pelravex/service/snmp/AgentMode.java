package com.pelravex.service.snmp;

/** Indicates the running mode of the SNMP agent. */
public enum AgentMode
{
    /**
     * toString returns this label, which differs in case from the constant name.
     */
    ENABLED ("Enabled"),
    SUBAGENT ("SubAgent"),
    DISABLED ("Disabled");

    private final String string;

    private AgentMode (String string)
    {
        this.string = string;
    }

    @Override public String
    toString ()
    {
        return this.string;
    }
}
