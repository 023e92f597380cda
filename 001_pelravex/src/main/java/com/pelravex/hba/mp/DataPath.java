package com.pelravex.hba.mp;

import com.pelravex.system.device.WWN;

import java.io.IOException;
import java.math.BigInteger;

/**
 * It models a logical path to a physical device, identified by a WWPN.  Each data path is part of a {@linkplain DataPathSet data path set}.
 * @see DataPath#getMemberSet()
 */
public interface DataPath
{
	/**
	 * It models the state of a data path.
	 */
	public final class State implements Comparable
	{
		/** It represents a path that is capable of processing data. */
		public static final State ACTIVE = new State("Active", 0);
		/** It represents a path that can process data, but data is not currently sent along it. */
		public static final State STANDBY = new State("Alternate", 1);
		/** It represents a path that is capable of processing data, and can potentially become active in the future. */
		public static final State DISABLED = new State("Disabled", 2);
		/** It represents a path that is cannot process data. */
		public static final State FAILED = new State("Failed", 3);
		/** It indicates that states for the read and write mode cannot be represented as a single state. */
		public static final State MULTIPLE = new State("Multiple", 255);
		/** It indicates that the state can not be determined. */
		public static final State UNKNOWN = new State("Unknown", 256);

		/**
		 * Display label. STANDBY shows "Alternate", the same text as Mode.ALTERNATE.
		 */
		private final String tostring;
		/**
		 * Sets the sort order: ACTIVE 0, STANDBY 1, DISABLED 2, FAILED 3, MULTIPLE 255, UNKNOWN
		 * 256.
		 */
		private final int ordinal;

		/**
		 * Private, so the six constants are the only instances, and == identifies a state. equals
		 * is not overridden.
		 */
		private State(String state, int ordinal)
		{
			this.tostring = state;
			this.ordinal = ordinal;
		}

		/**
		 * A negative result means this state sorts first, for example ACTIVE against FAILED gives
		 * 0 - 3 = -3. Ordinals stay between 0 and 256, so the subtraction cannot overflow. A
		 * non-State argument throws ClassCastException.
		 */
		public int compareTo(Object o) throws ClassCastException
		{
			return this.ordinal - (((State)o).ordinal);
		}

		/**
		 * Returns the display label, so ordering by this text differs from compareTo.
		 */
		public String toString()
		{
			return this.tostring;
		}
	}

	/**
	 * It models the modes for a data path.
	 */
	public final class Mode
	{
		/** It represents a path that should be used first to send data if possible. Multiple paths can simultaneously be preferred. */
		public static final Mode PREFERRED = new Mode("Preferred");
		/** It represents a path that should only be used to send data if no lower numbered alternates are available to be active. */
		public static final Mode ALTERNATE = new Mode("Alternate");
		/** It indicates that no data can be sent along a data path. */
		public static final Mode DISABLED = new Mode("Disabled");
		/** It indicates that the modes for the read and write state cannot be represented as a single mode. */
		public static final Mode MULTIPLE = new Mode("Multiple");
		/** It indicates that the modes can not be determined. */
		public static final Mode UNKNOWN = new Mode("Unknown");

		/**
		 * Display label. It is never reassigned after construction.
		 */
		private String tostring;

		/**
		 * Private, so the five constants are the only modes. Equality is identity, and modes have
		 * no order.
		 */
		private Mode(String mode)
		{
			this.tostring = mode;
		}

		/**
		 * Returns the display label, such as "Preferred".
		 */
		public String toString()
		{
			return this.tostring;
		}
	}

	/**
	 * It represents the attributes of a data path.  The attributes include the current state {@code State} of the path,
	 * path mode {@code Mode}s, information about any particular problems for the path, and other read-only information.
	 * @see DataPath#getAttributes()
	 */
	public interface Attributes
	{
		/**
		 * It returns the current read {@linkplain State state} of the path.  If the inquiry PDU returned a probe page for the given LUN, the read state is indicated by the read path state
		 * bit of the primary path.
		 * @return the current read state of the path
		 */
		State getReadState();

		/**
		 * It returns the current write {@linkplain State state} of the path.  If the inquiry PDU returned a probe page for the given LUN, the write state is indicated by the write path state bit of
		 * the primary path.
		 * @return the current write state of the path
		 */
		State getWriteState();

		/**
		 * It returns the read path mode as it is saved in the path configuration for the path set.  A path must be in the configuration in order for this to return a value.  Note
		 * that the mode may not correspond to the active state.
		 * @return the {@linkplain Mode read mode} of the path, or {@linkplain Mode#UNKNOWN} if the path is not in the configuration.
		 */
		Mode getReadMode();

		/**
		 * It returns the write path mode as it is saved in the path configuration for the path set. A path must be in the configuration in order for this to return a value.  Note that the mode may not
		 * correspond to the active state.
		 * @return the {@linkplain Mode write mode} of the path, or {@linkplain Mode#UNKNOWN} if the path is not in the configuration.
		 */
		Mode getWriteMode();

		/**
		 * It determines if the path can used to process commands being sent to the data path set. Note: This is determined by the controller data in the attributes of the path.
		 * @return true if the path is able to the processes commands given to the path set
		 * @see ControllerInfo.Attributes#isLinkUp()
		 */
		boolean isLinkUp();

		/**
		 * It returns the total number of bytes that have been read along this particular path. Note: This does not capture the number of bytes transferred over the wire.
		 * @return the total bytes read
		 */
		BigInteger getBytesRead();

		/**
		 * It returns the total number of bytes that have been written along this particular path. Note: This does not capture the number of bytes transferred over the wire.
		 * @return the total bytes written
		 */
		BigInteger getBytesWritten();

		/**
		 * It returns the total number of exchanges that have completed along this particular path. An exchange will be in a <code>complete</code> state after all
		 * the data has been sent (written/read), the status has been sent, and the status exchange has completed.
		 * @return the total exchanges processed
		 * */
		BigInteger getCmdsProcessed();

		/**
		 * It returns the total number of read exchanges that have completed along this particular path. An exchange will be in a <code>complete</code> state after all
		 * the data has been sent (read), the status has been sent, and the status exchange has completed.
		 * @return the total read exchanges processed
		 * */
		BigInteger getReadsProcessed();

		/**
		 * It returns the total number of write exchanges that have completed along this particular path. An exchange will be in a <code>complete</code> state after all
		 * the data has been sent (write), the status has been sent, and the status exchange has completed.
		 * @return the total write exchanges processed
		 * */
		BigInteger getWritesProcessed();

		/**
		 * It returns the total amount of time in nanoseconds that elapsed to complete all read and write exchanges.  This value reflects the elapsed time from when 
		 * the first data frame is sent to the device to when the exchange completes.  The elapsed time does not reflect non-operating time that occurred during a 
		 * busy condition, but does reflect non-operating time between the first starting of a transfer to the last completion of a transfer, if any.
		 * @return the total elapsed non-operating time for all exchanges in nanoseconds
		 * */
		BigInteger getCmdTime();

		/**
		 * It returns the total amount of time in nanoseconds that elapsed to complete all read exchanges.  This value reflects the elapsed time from when 
		 * the first data frame is sent to the device to when the exchange completes.  The elapsed time does not reflect non-operating time that occurred during a 
		 * busy condition, but does reflect non-operating time between the first starting of a transfer to the last completion of a transfer, if any.
		 * @return the total elapsed non-operating time for all read exchanges in nanoseconds
		 * */
		BigInteger getReadTime();

		/**
		 * It returns the total amount of time in nanoseconds that elapsed to complete all write exchanges.  This value reflects the elapsed time from when 
		 * the first data frame is sent to the device to when the exchange completes.  The elapsed time does not reflect non-operating time that occurred during a 
		 * busy condition, but does reflect non-operating time between the first starting of a transfer to the last completion of a transfer, if any.
		 * @return the total elapsed non-operating time for all write exchanges in nanoseconds
		 * */
		BigInteger getWriteTime();

		/**
		 * It returns the Port ID for the port that handles this data path.
		 * @return the port id
		 * @see com.pelravex.hba.HostAdapterPort#getPortID()
		 */
		int getPortID();

		/**
		 * It returns the total number of exchanges that failed on this particular path. An exchange is said to fail if it does
		 * not reach a complete state.
		 * @return the total number of failed exchanges
		 * */
		BigInteger getErrorCount();
	}

	/**
	 * It represents the attributes of the data path.  An instance of {@code Attributes} represents the state of the data path at the time the instance was retrieved.
	 * A new instance must be retrieved to refresh the attributes.
	 * @return the attributes of the data path
	 */
	Attributes getAttributes();

	/**
	 * It returns the target ID of the data path.  It represents the logical ID the HBA assigned to the device the path
	 * communicates with.  A target ID can change across system boots.
	 * @return the target id of the path, or {@link AdapterAdapter#SCSI_ID_ANY} if the target is not present
	 */
	int getTarget();

	/**
	 * It returns the LUN of the device identified by the target ID.
	 * @return the LUN of the device
	 * @see com.pelravex.hba.mp.DataPathSet#getLun()
	 */
	long getLun();

	/**
	 * It returns the source {@linkplain WWN port name} of the path. The source port name represents the HBA port that communicates
	 * with the device to which the path is routed.
	 * @return the port name of the source HBA port
	 */
	WWN getPortName();

	/**
	 * It returns the source {@linkplain WWN node name} of the path. The source node name represents the name of the HBA that communicates
	 * with the device to which the path is routed.
	 * @return the node name of the source HBA
	 */
	WWN getNodeName();

	/**
	 * It returns more information about the controller that handles this path and manages the communication
	 * throughout the path to the device.
	 * @return the controller information
	 * @see ControllerInfo#getPciBus()
	 * @see ControllerInfo#getPciDevice()
	 */
	ControllerInfo getControllerInfo();

	/**
	 * It resets the data path.  The failed state of the data path will be changed to alternate.
	 * @throws IOException if an I/O communication error occurs
	 */
	void reset() throws IOException;

	/**
	 * It sets the read and write modes for the data path.  Note that a data path can configure all LUNs to send data
	 * along the one data path.
	 * @throws IOException if an I/O communication error occurs
	 * @throws IllegalArgumentException if either mode is {@linkplain Mode#UNKNOWN} or {@linkplain Mode#MULTIPLE}
	 */
	void setModes(Mode readMode, Mode writeMode) throws IOException;

	/**
	 * It determines if the data path can configure the read and write modes.  If the data path's target is not a physical device,
	 * the overridden mode cannot be modified.
	 * @return true if the path's modes can be modified, and false otherwise
	 * @see #setModes(DataPath.Mode, DataPath.Mode) 
	 */
	boolean isConfigurable();

	/**
	 * It turns on or off the identify light for the data path.  Note that the identify light must first be inspected
	 * to determine if it can be turned on for the data path.
	 * @throws IOException if an I/O communication error occurs
	 * @see #isIdentifying()
	 * @see #canIdentify()
	 */
	public void identify(boolean on) throws IOException;

	/**
	 * It determines if the identify light for the data path is turned on.
	 * @return true if the light is turned on, and false otherwise
	 * @see #identify(boolean) 
	 */
	boolean isIdentifying();

	/**
	 * It determines if the HBA that handles the data path's underlying LUN has the capabilty to turn on the identify light
	 * for the data path.
	 * @return true if the identify light can be turned on for the data path, and false otherwise
	 * @see #identify(boolean)
	 */
	public boolean canIdentify();

	/**
	 * It returns the data path set that contains this data path.
	 * @return the data path set that contains this data path
	 */
	com.pelravex.hba.mp.DataPathSet getMemberSet();
}
