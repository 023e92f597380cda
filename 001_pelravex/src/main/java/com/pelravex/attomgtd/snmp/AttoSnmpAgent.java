/*
 * Runs a single SNMP agent for the storage units and keeps its settings in a serialized file under
 * the application home directory. start loads that file, falling back to a disabled configuration
 * if it cannot be read, and builds the agent manager once; setConfiguration validates, applies and
 * then saves new settings. Each unit passed to addUnit gets a SystemHandler registered on its RAID
 * and device managers. The handler mirrors devices, groups, members and partitions into that
 * unit's RAID MIB row and sends notifications for group operation and status changes. addUnit and
 * setConfiguration require start to have run first.
 */
package com.pelravex.attomgtd.snmp;

import com.pelravex.attomgtd.raid.RaidExaminer;
import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.service.snmp.AgentMode;
import com.pelravex.service.snmp.Community;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpException;
import com.pelravex.service.snmp.SnmpGenerationException;
import com.pelravex.service.snmp.TrapDestination;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.PassthruDevice;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.event.DeviceEvent;
import com.pelravex.vda.event.DeviceListener;
import com.pelravex.vda.event.DevicePropertyEvent;
import com.pelravex.vda.event.DeviceStatusChangeEvent;
import com.pelravex.vda.event.PartitionEvent;
import com.pelravex.vda.event.PartitionListener;
import com.pelravex.vda.event.PartitionMapEvent;
import com.pelravex.vda.event.PartitionResizeEvent;
import com.pelravex.vda.event.RaidGroupEvent;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidGroupPropertyEvent;
import com.pelravex.vda.event.RaidGroupStatusEvent;
import com.pelravex.vda.event.RaidMemberEvent;
import com.pelravex.vda.event.RaidMemberListener;
import com.pelravex.vda.event.RaidMemberRebuildEvent;
import com.pelravex.vda.event.RaidMemberStatusEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.agent.DefaultMOServer;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.NotificationOriginator;
import org.snmp4j.agent.cfg.EngineBootsCounterFile;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.ThreadPool;

public class AttoSnmpAgent
{
	private static final int COMMUNITY_LENGTH_MAXIMUM = 128;

	private static final File CONFIG_FILE;

	private static final File WORKING_DIR;

	/**
	 * The instance is built before LOGGER and the directory fields are assigned, which works only
	 * because the constructor reads none of the static fields.
	 */
	private static final AttoSnmpAgent INSTANCE = new AttoSnmpAgent();

	private static final Logger LOGGER;

	static
	{
		String sysSnmp = "com.pelravex.management.server.ManagementServer.snmp";
		LOGGER = Logger.getLogger(sysSnmp);
	}

	private static final SystemConfigurationManager SYSTEM_CONFIGURATION_MANAGER;

	static
	{
		SYSTEM_CONFIGURATION_MANAGER =
				SystemConfigurationManager.getInstance();

		// The application home property must be set: when it is absent, getProperty returns null,
		// new File(null) throws NullPointerException and class initialization fails.
		String dir = System.getProperty("com.pelravex.application.home");
		WORKING_DIR = new File(dir);
		CONFIG_FILE = new File(WORKING_DIR, "snmp.bin");
	}

	/**
	 * Volatile so that isStarted and getConfiguration, which are not synchronized, see the manager
	 * assigned inside the synchronized start.
	 */
	private volatile AttoAgentConfigManager snmpManager;

	/**
	 * Keyed by driver so removeUnit can detach the same listener instance it registered and find
	 * the unit's MIB row index.
	 */
	private final Map<ExpressSasRaid, SystemHandler> systemHandlers =
			new HashMap<ExpressSasRaid, SystemHandler>();

	private AttoSnmpAgent()
	{
		// Empty
	}

	public static AttoSnmpAgent getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The manager is built only on the first call; later calls only start it again if it is
	 * stopped. If the stored file is missing or unreadable, the agent runs with a disabled
	 * configuration of generation 0.
	 */
	public synchronized void start() throws SnmpException
	{
		if (snmpManager == null)
		{
			SnmpConfiguration cfg = new SnmpConfiguration(
					AgentMode.DISABLED, 0);

			try
			{
				SnmpConfiguration stored =
						loadConfiguration();
				cfg = stored;
			}
			catch (IOException ioe)
			{
				String msg = "The SNMP configuration cannot "
						+ "be loaded.  Disabling SNMP agent.";
				LOGGER.log(Level.WARNING, msg, ioe);
			}

			snmpManager = createManager(cfg);
		}

		if (!snmpManager.isStarted())
			snmpManager.start();
	}

	public boolean isStarted()
	{
		return ((snmpManager != null) && snmpManager.isStarted());
	}

	/**
	 * Validation runs before the configuration is applied, so an invalid one never reaches the
	 * manager. Saving runs after applying, so the file only holds a configuration the manager
	 * accepted; if saving fails, the exception is thrown even though the new settings are already
	 * live.
	 */
	public synchronized int setConfiguration(
			SnmpConfiguration configuration, boolean force)
			throws SnmpGenerationException, SnmpException
	{
		if (snmpManager == null)
			throw new SnmpException("The SNMP agent is not running");

		validateConfiguration(configuration);
		snmpManager.setSnmpConfiguration(configuration, force);

		try
		{
			saveConfiguration(configuration);
		}
		catch (IOException ioe)
		{
			throw new SnmpException(ioe.getMessage(), ioe);
		}

		return configuration.getGeneration();
	}

	/**
	 * With no manager yet, returns the same disabled, generation 0 configuration that start falls
	 * back to.
	 */
	public SnmpConfiguration getConfiguration()
	{
		if (snmpManager != null)
			return snmpManager.getSnmpConfiguration();
		else
			return new SnmpConfiguration(AgentMode.DISABLED, 0);
	}

	/**
	 * Copies the generation of the live configuration onto the defaults returned by the system
	 * configuration manager.
	 */
	public SnmpConfiguration getDefaultConfiguration()
	{
		SnmpConfiguration cfg =
			SYSTEM_CONFIGURATION_MANAGER.getDefaultConfiguration();
		cfg.setGeneration(getConfiguration().getGeneration());
		return cfg;
	}

	/**
	 * Sends one warmStart notification, with an empty context and no bindings, through a notifier
	 * built from the candidate configuration. The candidate is validated but never applied or
	 * saved.
	 */
	public synchronized void test(SnmpConfiguration configuration)
			throws SnmpException
	{
		if (!isStarted())
		{
			throw new SnmpException("The SNMP agent is not running");
		}

		validateConfiguration(configuration);

		NotificationOriginator no =
				snmpManager.createTestNotifier(configuration);
		no.notify(new OctetString(),
				SnmpConstants.warmStart, new VariableBinding[0]);
	}

	/**
	 * Copies the MIB archive found on the system class path into memory and returns its bytes. It
	 * throws FileNotFoundException when the resource is absent.
	 */
	public byte[] getCustomMibs() throws IOException
	{
		URL url = ClassLoader.getSystemResource("snmp/MIBs.zip");

		if (url != null)
		{
			InputStream is = url.openConnection().getInputStream();

			ByteArrayOutputStream bos =
					new ByteArrayOutputStream(65536);

			ReadableByteChannel rc = Channels.newChannel(is);
			WritableByteChannel wc = Channels.newChannel(bos);

			ByteBuffer data = ByteBuffer.allocate(8192);

			try
			{
				// read returns -1 at end of stream. flip prepares the filled buffer for draining,
				// and the inner loop repeats because a channel write may take only part of it.
				// clear then readies the buffer for the next read.
				while (rc.read(data) != -1)
				{
					data.flip();

					while (data.hasRemaining())
					{
						wc.write(data);
					}

					data.clear();
				}
			}
			finally
			{
				try
				{
					wc.close();
					rc.close();
				}
				catch (IOException ioe)
				{
					LOGGER.log(Level.WARNING,
							"Failed to close one of the MIB streams", ioe);
				}
			}

			return bos.toByteArray();
		}
		
		throw new FileNotFoundException("The MIB files could not be found");
	}

	/**
	 * The MIB row is created first because the handler needs its index before any listener event
	 * can reach it. Without a manager this throws IllegalStateException.
	 */
	public void addUnit(ExpressSasRaid driver) throws IOException
	{
		if (snmpManager == null)
			throw new IllegalStateException("The agent must be started first");

		AttoRaidMib raidMib = snmpManager.getRaidMIB();
		RaidManager raidManager = driver.getRaidManager();
		DeviceManager deviceManager = raidManager.getDeviceManager();
		OID unitTableIndex = raidMib.addUnit(driver);

		SystemHandler systemHandler = new SystemHandler(unitTableIndex);
		systemHandlers.put(driver, systemHandler);

		raidManager.addPartitionListener(systemHandler);
		raidManager.addRaidGroupListener(systemHandler);
		raidManager.addRaidMemberListener(systemHandler);
		deviceManager.addDeviceListener(systemHandler);
	}

	/**
	 * An unregistered driver is ignored. Listeners are removed before the MIB row, so handler
	 * callbacks stop before the row they index is gone.
	 */
	public void removeUnit(ExpressSasRaid driver) throws IOException
	{
		SystemHandler systemHandler = systemHandlers.remove(driver);

		if (systemHandler != null)
		{
			AttoRaidMib raidMib = snmpManager.getRaidMIB();

			RaidManager raidManager = driver.getRaidManager();
			DeviceManager deviceManager = raidManager.getDeviceManager();

			raidManager.removePartitionListener(systemHandler);
			raidManager.removeRaidGroupListener(systemHandler);
			raidManager.removeRaidMemberListener(systemHandler);
			deviceManager.removeDeviceListener(systemHandler);

			raidMib.removeUnit(systemHandler.unitTableIdx);
		}
	}

	/**
	 * Uses a boot counter file AttoSnmp.bc in the working directory, one MOServer, a fresh local
	 * engine ID and a two-thread pool named SnmpAgent. The system configuration manager is passed
	 * as the ServiceUpdater.
	 */
	private AttoAgentConfigManager createManager(SnmpConfiguration configuration)
	{
		File bootCounterFile = new File(WORKING_DIR, "AttoSnmp.bc");
		MOServer server = new DefaultMOServer();
		MessageDispatcher messageDispatcher = new MessageDispatcherImpl();
		MOServer[] moServers = { server };

		ServiceUpdater updater = SYSTEM_CONFIGURATION_MANAGER;

		AttoAgentConfigManager manager = new AttoAgentConfigManager(
				configuration, updater,
				new OctetString(MPv3.createLocalEngineID()),
				messageDispatcher, null, moServers,
				ThreadPool.create("SnmpAgent", 2),
				new EngineBootsCounterFile(bootCounterFile));
		return manager;
	}

	/**
	 * The file is a Java serialization stream holding a version byte that must be 1, then 15
	 * reserved bytes, then the serialized SnmpConfiguration, matching what saveConfiguration
	 * writes. A missing file raises FileNotFoundException, which start catches as an IOException.
	 */
	private SnmpConfiguration loadConfiguration() throws IOException
	{
		SnmpConfiguration configuration;

		ObjectInputStream input = null;
		InputStream stream = new FileInputStream(CONFIG_FILE);

		try
		{
			input = new ObjectInputStream(stream);

			int version = input.readByte();

			if (1 != version)
			{
				String msg = "Unsupported SNMP configuration file version: " + version;
				throw new IOException(msg);
			}

			input.skip(15);

			try
			{
				configuration = ((SnmpConfiguration) input.readObject());
			}
			catch (ClassNotFoundException cnfe)
			{
				String msg = "Unrecognized SNMP configuration file";
				IOException e = new IOException(msg);
				e.initCause(cnfe);

				throw e;
			}
		}
		finally
		{
			// Closing the object stream also closes the file stream. If the ObjectInputStream
			// constructor failed on a bad header, input is still null and the raw stream is closed
			// directly.
			if (input != null)
				input.close();
			else
				stream.close();
		}

		return configuration;
	}

	/**
	 * Overwrites the file each time, using the version byte, 15 zero bytes and then the object,
	 * the layout loadConfiguration expects.
	 */
	private void saveConfiguration(SnmpConfiguration configuration) throws IOException
	{
		ObjectOutputStream output = null;
		OutputStream stream = new FileOutputStream(CONFIG_FILE);

		try
		{
			output = new ObjectOutputStream(stream);

			output.writeByte(1);
			output.write(new byte[15]); // Reserved
			output.writeObject(configuration);
		}
		finally
		{
			if (output != null)
				output.close();
			else
				stream.close();
		}
	}

	/**
	 * Trap communities and agent communities must each be 1 to 128 characters. Trap addresses must
	 * be distinct, and an enabled agent needs at least one community. Community names must be
	 * unique; the zero-based index i in each message identifies the offending entry.
	 */
	private void validateConfiguration(SnmpConfiguration configuration) throws SnmpException
	{
		Set<OctetString> trapSet = new HashSet<OctetString>();

		List<TrapDestination> tds = configuration.getTrapDestinations();

		for (int i = 0; i < tds.size(); i++)
		{
			TrapDestination td = tds.get(i);

			String name = td.getCommunity();

			if (name.length() > COMMUNITY_LENGTH_MAXIMUM)
			{
				throw new SnmpException("The community string for TRAP destination "
						+ i + " exceeds the maximum length of " + COMMUNITY_LENGTH_MAXIMUM);
			}

			if (name.length() == 0)
				throw new SnmpException("The community string for TRAP destination "
						+ i + " is empty");

			InetSocketAddress inet = td.getAddress();
			String hostname = inet.getHostName();

			try
			{
				// Duplicates are detected on the OctetString from getUdpAddress, not on the host
				// name as typed. A host that cannot be resolved is reported as an SnmpException.
				OctetString udp = AttoAgentConfigManager.getUdpAddress(inet);

				if (!(trapSet.add(udp)))
					throw new SnmpException("Duplicate TRAP address: " + td.getAddress().getHostName());
			}
			catch (UnknownHostException uhe)
			{
				String msg = "Unable to resolve host \"" + hostname + "\"";

				throw new SnmpException(msg, uhe);
			}
		}

		Set<String> cSet = new HashSet<String>();

		List<Community> communities = configuration.getCommunities();

		// A DISABLED agent may have an empty community list; any other mode requires at least one
		// community.
		if ((configuration.getAgentMode() != AgentMode.DISABLED)
				&& (communities.size() == 0))
		{
			String msg = "One or more community strings must be supplied "
					+ "to operate the SNMP agent";
			throw new SnmpException(msg);
		}

		for (int i = 0; i < communities.size(); i++)
		{
			Community c = (communities.get(i));

			String name = c.getName();

			if (name.length() > COMMUNITY_LENGTH_MAXIMUM)
			{
				throw new SnmpException("Community string " + i
								+ " exceeds the " + "maximum length of "
								+ COMMUNITY_LENGTH_MAXIMUM);
			}

			if (name.length() == 0)
				throw new SnmpException("Community string " + i + " is empty");

			// The match is exact and case-sensitive: "public" twice fails on the second add, while
			// "public" and "Public" both pass.
			if (!(cSet.add(name)))
				throw new SnmpException("Duplicate community detected: " + c.getName());
		}
	}

	/**
	 * One handler serves each unit, and every callback addresses that unit's MIB row through
	 * unitTableIdx.
	 */
	private final class SystemHandler implements DeviceListener, RaidGroupListener,
		RaidMemberListener, PartitionListener
	{
		final NotificationOriginator notifier;

		final AttoRaidMib raidMib;

		final OID unitTableIdx;

		/**
		 * Reads notifier and MIB from snmpManager, so it must be built after start has created the
		 * manager.
		 */
		public SystemHandler(OID unitTableIdx)
		{
			this.notifier = snmpManager.getNotificationOriginator();
			this.raidMib = snmpManager.getRaidMIB();
			this.unitTableIdx = unitTableIdx;
		}

		/**
		 * Any device that is not a BlockDevice is cast to PassthruDevice.
		 */
		public void deviceAdded(DeviceEvent de)
		{
			Device device = de.getDevice();

			if (device instanceof BlockDevice)
				raidMib.addDisk(unitTableIdx, (BlockDevice) device);
			else
				raidMib.addDevice(unitTableIdx, (PassthruDevice) device);
		}

		public void deviceRemoved(DeviceEvent de)
		{
			Device device = de.getDevice();

			if (device instanceof BlockDevice)
				raidMib.removeDisk(unitTableIdx, (BlockDevice) device);
			else
				raidMib.removeDevice(unitTableIdx, device);
		}

		public void devicePropertiesChanged(DevicePropertyEvent bdpe)
		{
			// Empty
		}

		public void deviceStatusChanged(DeviceStatusChangeEvent dsce)
		{
			// Empty
		}

		/**
		 * After the row is added, a notification goes out only if the group already has an
		 * operation in state OK. Progress above zero means a restart: for example, progress 0
		 * sends op-started and progress 37 sends op-restarted.
		 */
		public void groupCreated(RaidGroupEvent rge)
		{
			RaidGroup group = rge.getGroup();

			raidMib.addGroup(unitTableIdx, group);

			RaidOperation op = group.getAttributes().getOperation();

			if ((op != null)
					&& (op.getState() == RaidOperation.State.OK))
			{
				OID rowIndex =
						raidMib.newRaidGroupEntryIndex(
								unitTableIdx, group);

				// Binding order is unit number, unit address, group name, then operation; the
				// other group notifications use the same leading three.
				VariableBinding[] payload = {
					raidMib.getUnitNumberBinding(unitTableIdx),
					raidMib.getUnitAddressBinding(unitTableIdx),
					raidMib.getNameBinding(rowIndex, group),
					raidMib.getOperationBinding(rowIndex, op)
				};

				OctetString context =
					snmpManager.getDefaultContext();

				if (op.getProgress() > 0)
				{
					raidMib.rgNotifyOpRestarted(notifier,
							context,  payload);
				}
				else
				{
					raidMib.rgNotifyOpStarted(notifier,
							context,  payload);
				}
			}
		}

		public void groupDeleted(RaidGroupEvent rge)
		{
			RaidGroup group = rge.getGroup();

			// removeGroup returns the row index, which is still used to build the name binding
			// after the row is removed.
			OID rowIndex = raidMib.removeGroup(
					unitTableIdx, group);

			VariableBinding[] payload = {
				raidMib.getUnitNumberBinding(unitTableIdx),
				raidMib.getUnitAddressBinding(unitTableIdx),
				raidMib.getNameBinding(rowIndex, group)
			};

			OctetString context = snmpManager.getDefaultContext();
			raidMib.rgNotifyDeleted(notifier, context, payload);
		}

		public void groupReconfigured(RaidGroupPropertyEvent rgpe)
		{
			RaidGroup group = rgpe.getGroup();

			RaidOperation oldOp = rgpe.getPreviousState().getOperation();
			RaidOperation newOp = rgpe.getNewState().getOperation();

			// Nothing is sent when neither the old nor the new state carries an operation.
			if ((oldOp == null) && (newOp == null))
				return;

			RaidExaminer.RaidOperationState state = RaidExaminer.getRaidOperationState(oldOp, newOp);

			OID rowIndex = raidMib.newRaidGroupEntryIndex(unitTableIdx, group);

			VariableBinding[] payload = {
					raidMib.getUnitNumberBinding(unitTableIdx),
					raidMib.getUnitAddressBinding(unitTableIdx),
					raidMib.getNameBinding(rowIndex, group),
					raidMib.getOperationBinding(rowIndex, newOp != null? newOp : oldOp)
			};

			OctetString context = snmpManager.getDefaultContext();

			switch (state)
			{
			case COMPLETE:
				raidMib.rgNotifyOpDone(notifier, context, payload);
				break;
			// No notification is sent while an operation is in progress.
			case IN_PROGRESS:
				// TODO: Trap?
				break;
			case STARTED:
				raidMib.rgNotifyOpStarted(notifier,
						context, payload);
				break;
			case RESTARTED:
				raidMib.rgNotifyOpRestarted(notifier,
						context, payload);
				break;
			case STOPPED:
				raidMib.rgNotifyOpStopped(notifier,
						context, payload);
				break;
			case FAULTED:
				raidMib.rgNotifyOpFaulted(notifier,
						context, payload);
				break;
			// Any other state is only logged.
			default :
				LOGGER.log(Level.WARNING,
						"Unknown operation status: {0}",
						state);
			}
		}

		/**
		 * The status binding carries the old status, and the new status picks the notification.
		 * For example, DEGRADED to ONLINE sends group-online with DEGRADED in the binding. New
		 * statuses other than ONLINE, DEGRADED and OFFLINE send nothing.
		 */
		public void groupStatusChanged(RaidGroupStatusEvent rgse)
		{
			RaidGroup group = rgse.getGroup();

			OID rowIndex = raidMib.newRaidGroupEntryIndex(
					unitTableIdx, group);

			VariableBinding[] payload = {
				raidMib.getUnitNumberBinding(unitTableIdx),
				raidMib.getUnitAddressBinding(unitTableIdx),
				raidMib.getNameBinding(rowIndex, group),
				raidMib.getStatusBinding(rowIndex, rgse.getOldStatus())
			};

			OctetString context = snmpManager.getDefaultContext();

			switch (rgse.getNewStatus())
			{
			case ONLINE :
				raidMib.rgNotifyGroupOnline(notifier,
						context, payload);
				break;
			case DEGRADED :
				raidMib.rgNotifyGroupDegraded(notifier,
						context, payload);
				break;
			case OFFLINE :
				raidMib.rgNotifyGroupOffline(notifier,
						context, payload);
				break;
			}
		}

		/**
		 * Member changes only update the MIB; no notification is sent.
		 */
		public void memberAdded(RaidMemberEvent rme)
		{
			raidMib.addMember(unitTableIdx, rme.getMember());
		}

		public void memberRemoved(RaidMemberEvent rme)
		{
			raidMib.removeMember(unitTableIdx, rme.getMember());
		}

		public void memberRebuildStateChanged(RaidMemberRebuildEvent rme)
		{
			// Empty
		}

		public void memberStatusChanged(RaidMemberStatusEvent rme)
		{
			// Empty
		}

		/**
		 * Partition creation and deletion only update the MIB; no notification is sent.
		 */
		public void partitionCreated(PartitionEvent pe)
		{
			raidMib.addPartition(unitTableIdx, pe.getPartition());
		}

		public void partitionDeleted(PartitionEvent pe)
		{
			raidMib.removePartition(unitTableIdx, pe.getPartition());
		}

		public void partitionMapped(PartitionMapEvent pme)
		{
			// Empty
		}

		public void partitionUnmapped(PartitionMapEvent pme)
		{
			// Empty
		}

		public void partitionResized(PartitionResizeEvent pe)
		{
			// Empty
		}
	}
}
