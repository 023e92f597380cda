package com.pelravex.hba.mp;

import com.pelravex.hba.LinkSpeed;
import com.pelravex.hba.Topology;
import com.pelravex.system.device.WWN;

/**
 * It models a path through the HBA for a data path.
 */
public interface ControllerInfo
{
	/**
	 * It represents the information and status about the controller that handles a data path.
	 */
	public interface Attributes
	{
		/**
		 * It returns the topology of the HBA port that controls a data path.
		 * @return the topology
		 * @see Topology
		 */
		Topology getTopology();

		/**
		 * It returns the negotiated link speed of the HBA port that controls a data path.
		 * @return the link speed
		 * @see LinkSpeed
		 */
		LinkSpeed getLinkSpeed();

		/**
		 * It returns the Port ID of the HBA port that controls a data path.
		 * @return the port id
		 */
		int getPortID();

		/**
		 * It determines if the path is available to process commands being sent to the data path set.
		 * @return true if the path to this controller is active, and false otherwise
		 */
		boolean isLinkUp();
	}

	/**
	 * It returns that attributes for the controller that handles this data path set.
	 * @return the attributes of the controller
	 */
	Attributes getAttributes();

	/**
	 * It returns the working port name assigned to the controller that handles this data path.  The working port name is be assigned to a port by software if the WWPN of the port is zero.
	 * @return the working port name, or null if the HBA port that controls this data path is not present
	 * @see com.pelravex.hba.HostAdapterPort#getWorkingName()
	 * @see com.pelravex.hba.event.AdapterAdapter#stateChanged(com.pelravex.hba.event.AdapterEvent)
	 * @see com.pelravex.hba.event.HostAdapterListener
	 */
	WWN getPortName();

	/**
	 * It returns the working node name assigned to
	 * the controller that handles this data path.  The working node name is be assigned to a port by software if the WWPN of the port is zero.
	 * @return the working node name, or null if the HBA port that controls this data path is not present
	 * @see com.pelravex.hba.HostAdapterPort#getWorkingWWNN()
	 */
	WWN getNodeName();

	/**
	 * It returns the PCI Bus of the HBA port that handles this data path.
	 * @return the PCI Bus
	 * @see com.pelravex.hba.HostAdapterPort#getPciBus()
	 */
	int getPciBus();

	/**
	 * It returns the PCI Device of the HBA port that handles this data path.
	 * @return the PCI Device
	 */
	byte getPciDevice();

	/**
	 * It returns the PCI Function of the HBA that handles this data path.
	 * @return the PCI Function
	 */
	byte getPciFunction();

	/**
	 * It returns the PCI domain of the HBA that handles this data path.
	 * @return the PCI domain
	 */
	int getDomainID();
}
