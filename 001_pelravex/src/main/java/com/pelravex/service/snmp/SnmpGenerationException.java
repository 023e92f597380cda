package com.pelravex.service.snmp;

/**
 * Thrown by <b>SnmpService.setSnmpConfiguration</b> if the
 * passed SnmpConfiguration object calls for the incorrect SNMP agent
 * generation.
 */
public class SnmpGenerationException extends SnmpException
{
    private static final long serialVersionUID = 805486693911768667l;

    /**
     * Kept as fields so callers can act on the mismatch without parsing the message.
     */
    private final int requested;
    private final int current;

    /**
     * @param requested the requested SNMP agent generation
     * @param current the actual SNMP agent generation
     */
    public SnmpGenerationException (int requested, int current)
    {
        // The message holds both values, e.g. "Requested 2, current 1".
        super ("Requested " + requested + ", current " + current);

        this.requested = requested;
        this.current = current;
    }

    /**
     * @return the generation requested in the configuration object
     */
    public int
    getRequestedValue ()
    {
        return this.requested;
    }

    /**
     * @return the actual generation of the SNMP agent
     */
    public int
    getCurrentValue ()
    {
        return this.current;
    }
}
