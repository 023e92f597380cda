package com.pelravex.service.snmp;

/**
 * Represents the state of SNMP processes. This set doesn't attempt to model
 * every possible state here: this should be a user-friendly set of states to
 * just represent the state of the system.
 */
public enum
ServiceState
{
    /**
     * Each constant carries a user-facing label, e.g. UNKNOWN prints as "Unknown State".
     */
    RUNNING         ("Running"),
    NOT_RUNNING     ("Not Running"),
    NOT_INSTALLED   ("Not Installed"),
    UNKNOWN         ("Unknown State");

    private final String state;

    private ServiceState (String state)
    {
        this.state = state;
    }

    @Override public String
    toString ()
    {
        return state;
    }
}
