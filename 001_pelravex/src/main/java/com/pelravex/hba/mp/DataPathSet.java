package com.pelravex.hba.mp;

import com.pelravex.hba.event.DataPathListener;
import com.pelravex.hba.event.DataPathSetListener;

import java.io.IOException;
import java.util.Set;

/**
 * It provides information and management capabilities for the multipath object.  A multipath object represents a device and
 * all the data paths to the device.
 */
public interface DataPathSet
{
	/**
	 * It represents the status of the data path set.
	 */
	public enum Status
	{
		/** The data path set is available for usage. */
		ONLINE("Online"),
		/** The data path set is not available for usage. */
		OFFLINE("Offline"),
		/** The data path set is available for usage, but not all underlying paths are active. */
		DEGRADED("Degraded"),
		/** The data path set has changed an invalid state after being refreshed, and will be removed. */
		CHANGED("Changed"),
		/** The data path set is in an unknown state. */
		UNKNOWN("Unknown");

		/**
		 * Display label, kept apart from the constant name.
		 */
		private String status;

		private Status(String status)
		{
			this.status = status;
		}

		/**
		 * Returns the label, for example "Online". valueOf still needs the constant name, so
		 * Status.valueOf("Online") throws IllegalArgumentException.
		 */
		public String toString()
		{
			return this.status;
		}
	}

	/**
	 * It represents the read or write load balance mode.
	 */
	public enum LoadBalanceMode
	{
		/** The data path set sends writes along an optimal data path based on queue-depth, and distributes reads across multiple data paths. */
		QUEUE_DEPTH("Queue Depth"),
		/** The data path set sends writes along an optimal data path based on o_exchange pressure, and distributes reads across multiple data paths. */
		PRESSURE("Pressure"),
		/** The data path set sends data in sequence across each data path. */
		ROUND_ROBIN("Round Robin"),
		/** It indicates that the load balance mode for the read and write mode cannot be represented as a single mode. */
		MULTIPLE("Multiple"),
		/** The load balance mode state is unknown. */
		UNKNOWN("Unknown");

		/**
		 * Display label, kept apart from the constant name.
		 */
		private String mode;

		private LoadBalanceMode(String mode)
		{
			this.mode = mode;
		}

		/**
		 * Returns the label: ROUND_ROBIN prints as "Round Robin" and QUEUE_DEPTH as "Queue Depth".
		 * Parsing that text back needs a lookup by label, because valueOf accepts only
		 * "ROUND_ROBIN" or "QUEUE_DEPTH".
		 */
		public String toString()
		{
			return this.mode;
		}
	}

	/**
	 * It represents the current attributes of a data path set.
	 */
	public interface Attributes
	{
		/**
		 * It returns the current state of the data path set.
		 * @return the current state of the data path set
		 * @see Status
		 */
		Status getStatus();

		/**
		 * It returns the current operating read load balance mode of the data path set.  The load balance mode configuration
		 * is tracked with the data path set.
		 * @return the current operating read load balance mode of the data path set
		 */
		LoadBalanceMode getReadLoadBalanceMode();

		/**
		 * It returns the current operating write load balance mode of the data path set.  The load balance mode configuration
		 * is tracked with the data path set.
		 * @return the current operating write load balance mode of the data path set
		 */
		LoadBalanceMode getWriteLoadBalanceMode();
	}

	/**
	 * It refreshes the configuration and state information of this data path set, as well as the configuration and state information of all the data paths associated with this data path set.
	 * @throws IOException if an I/O communication error occurs
	 */
	void refresh() throws IOException;

	/**
	 * It returns up-to-date attributes for the data path set.  An instance of {@code Attributes} represents the state of the
	 * data path set at the time the instance was retrieved.  A new instance must be retrieved to refresh the attributes.
	 * @return the attributes of the data path set
	 */
	Attributes getAttributes();

	/**
	 * It returns the type of profile that configures the data path set.
	 * @return the profile type of the data path set
	 * @see com.pelravex.hba.mp.Profile
	 */
	Profile getProfile();

	/**
	 * It returns all the data paths associated with the data path set.
	 * @return all the data paths associated with the data path set
	 */
	Set<DataPath> getPaths();

	/**
	 * It returns the LUN of the device that this data path set uses to identify specific data paths in the group.
	 * It represents the LUN that may not be seen when the host operating system scans the bus for new devices.
	 * @return the LUN of the device
	 * @see com.pelravex.hba.mp.DataPath#getLun()
	 */
	int getLun();

	/**
	 * It resets the configuration of this data path set back to a default state.
	 * @throws IOException if an I/O communication error occurs
	 */
	void reset() throws IOException;

	/**
	 * It sets the read and write load balance modes for the data path set.
	 * @throws IOException if an I/O communication error occurs
	 * @throws IllegalArgumentException if either load balance mode is {@linkplain LoadBalanceMode#UNKNOWN} or {@linkplain LoadBalanceMode#MULTIPLE}
	 */
	void setLoadBalance(LoadBalanceMode readLoadBalanceMode, LoadBalanceMode writeLoadBalanceMode) throws IOException;

	/**
	 * It determines if the data path set can change the configuration of the data paths and the load balance modes.
	 * @return true if these data paths and the data path set can be modified, and false otherwise
	 * @see #setLoadBalance(DataPathSet.LoadBalanceMode, DataPathSet.LoadBalanceMode) 
	 * @see com.pelravex.hba.mp.DataPath#isConfigurable()
	 */
	boolean isConfigurable();

	/**
	 * It saves the configuration of the data path set, from the first path to the last path in the enumeration.
	 * @throws IOException if the configuration cannot be completely saved
	 * @see #getPaths()
	 */
	void save() throws IOException;

	/**
	 * It deletes the configuration for the data paths and the group.  When the configuration is deleted, the LUN will be
	 * again be seen within the host operating system scan.
	 * @throws IOException if an I/O communication error occurs
	 */
	void delete() throws IOException;

	/**
	 * It adds a data path listener to the data path set.  It allows a listener to receive updates from the model when
	 * data paths are added, changed or removed to a data path set.
	 * @param listener a data path listener
	 */
	void addPathListener(DataPathListener listener);

	/**
	 * It removes a data path listener from the data path set.  It stops a listener from receiving updates for
	 * data paths added, changed or removed to a data path set.
	 * @param listener a data path listener
	 */
	void removePathListener(DataPathListener listener);

	/**
	 * It adds a data path set listener to the data path set.  It allows a listener to receive updates from the model when
	 * data paths are added, changed or removed.
	 * @param listener a data path set listener
	 */
	void addPathSetListener(DataPathSetListener listener);

	/**
	 * It removes a data path set listener from the data path set.  It stops a listener from receiving updates for
	 * data paths added, changed or removed.
	 * @param listener a data path set listener
	 */
	void removePathSetListener(DataPathSetListener listener);
}
