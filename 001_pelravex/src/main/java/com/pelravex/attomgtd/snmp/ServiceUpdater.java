package com.pelravex.attomgtd.snmp;

import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpException;

/**
 * createManager hands SystemConfigurationManager to the agent's configuration manager as this
 * updater.
 */
public interface ServiceUpdater
{
	/**
	 * Modifies or creates a new <code>SnmpConfiguration</code> object
	 * according to caller-supplied settings and reconfigures the system agent.
	 *
	 * @param config       The agent configuration to be updated.
	 *
	 * @throws SnmpException If the agent reconfiguration failed.
	 */
	public void reconfigureSystemAgent(SnmpConfiguration config) throws SnmpException;
}
