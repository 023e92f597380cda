/*
 * Polls storage devices for SCSI or SMART health data on a shared timer, keeps a health history
 * for each device, and notifies registered listeners when a new sample differs from the last one
 * stored. enableHealthMonitoring attaches a device listener to a device manager and schedules a
 * repeating Probe plus a one-shot InitialProbeTask; deviceAdded schedules the same one-shot task
 * for a single device. Every path ends in HealthHistoryManager.updateHistory, which compares the
 * sample with the latest stored one, appends it when it changed and fires an event through
 * fireHealthDataChangedEvent. The timer, history map and listener list belong to the single
 * instance returned by getInstance.
 */
package com.pelravex.management.server.health;

import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.hba.vda.VdaDeviceHealthMonitor;
import com.pelravex.management.server.ManagementServer;
import com.pelravex.service.health.ScsiHealthChanges;
import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.event.DeviceAdapter;
import com.pelravex.vda.event.DeviceEvent;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

import javax.swing.event.EventListenerList;

/**
 * 
 * The <code>DeviceHealthManager</code> is responsible for managing the retrieval of device
 * health information.  This manager supports both SCSI and SMART health information.
 *
 */
public final class DeviceHealthManager
{
	/**
	 * getListeners returns an array, so firing walks over a snapshot taken at that moment rather
	 * than the live list.
	 */
	private final EventListenerList listeners;
	/**
	 * One listener instance is shared by every enabled device manager, so removing it from one
	 * manager leaves it attached to the others.
	 */
	public final DeviceEventListener device_listener;
	/**
	 * Holds every Probe created by enableHealthMonitoring; disableHealthMonitoring searches this
	 * set to find the probes that belong to a manager.
	 */
	private final Set<Probe> probes = new HashSet<Probe>();
	/**
	 * One java.util.Timer runs all periodic and initial probe tasks on a single background thread,
	 * so tasks never overlap and a slow device delays every task queued after it.
	 */
	private final Timer timer = new Timer("DeviceHealthManager Probe Timer");
	private final static String TIMER_DESCRIPTION = "DeviceHealthManager Probe Timer";
	private final HealthHistoryManager history_manager;
	/**
	 * Probe period in milliseconds, fixed at construction from a system property that is read as
	 * minutes.
	 */
	private final long time_interval;

	/**
	 * Reacts to devices appearing on or leaving a monitored manager: a new device gets an
	 * immediate one-shot initial probe on the shared timer, and a removed device loses its stored
	 * history.
	 */
	private static final class DeviceEventListener extends DeviceAdapter
	{
		private final DeviceHealthManager health_manager;
		
		public DeviceEventListener(DeviceHealthManager manager)
		{
			health_manager = manager;
		}
		
		@Override
		public void deviceAdded(DeviceEvent de)
		{
			// A delay of 0 runs the task as soon as the timer thread is free, so the device is
			// probed on the timer thread and not on the thread that delivered the event.
			TimerTask deviceDiscoveredTask = new InitialProbeTask(de.getDevice(),
					health_manager.getHistoryManager());
			Timer t = health_manager.getTimer();
			t.schedule(deviceDiscoveredTask, 0);
		}
		
		@Override
		public void deviceRemoved(DeviceEvent de)
		{
			// Only the in-memory entry is dropped; a later deviceAdded for the same device
			// registers a fresh history.
			health_manager.getHistoryManager().removeHistory(de.getDevice());
		}
	}
	
	/**
	 * Repeating timer task bound to one device manager; each firing polls every eligible device of
	 * that manager without using the cache and hands each result to the history manager.
	 */
	private static final class Probe extends TimerTask
	{
		private final DeviceManager device_manager;
		private final DeviceHealthManager health_manager;
		
		/**
		 * Asks the device's own manager for health data when that manager implements
		 * VdaDeviceHealthMonitor, passing cached through; any other manager yields null, which
		 * updateHistory logs as unrecognised and ignores. Initial probes pass true, while periodic
		 * probes and refreshHistory pass false.
		 */
		static Object probe(Device device, boolean cached) throws IOException
		{
			Object retVal = null;
			
			LOGGER.finer("Now probing device: " + device.getSerialNumber() + " for health data.");
			
			LOGGER.finer("Retrieving data from cache : " + cached);
			
			// request the health data from the device
			if (device.getManager() instanceof VdaDeviceHealthMonitor)
			{
				LOGGER.finer("Device: " + device.getSerialNumber() + " is an instance of " +
						"SmartMonitor.");
				retVal = ((VdaDeviceHealthMonitor)device.getManager()).getHealthData(device, cached);
			} else {
				LOGGER.finer("Device: " + device.getSerialNumber() + " is not registered as " +
						"an instance of a health montor.");
			}
			
			return retVal;
		}
		
		public Probe(DeviceManager dvmgr, DeviceHealthManager healthManager)
		{
			device_manager = dvmgr;
			health_manager = healthManager;
		}
		
		public DeviceHealthManager getDeviceHealthManager()
		{
			return health_manager;
		}

		public DeviceManager getDeviceManager()
		{
			return device_manager;
		}
		
		/**
		 * Runs on the timer thread once per time_interval, starting one interval after
		 * enableHealthMonitoring.
		 */
		@Override
		public void run()
		{
			LOGGER.fine("Probe fired.  Now retrieving health data.");
			probe();
		}
		
		/**
		 * Does nothing for managers that are not health monitors or that have health monitoring
		 * disabled; the enabled flag is read again on every firing, so changing it takes effect at
		 * the next period.
		 */
		private void probe()
		{
			try
			{
				// if the device manager is a health monitor then request the health data
				if (device_manager instanceof VdaDeviceHealthMonitor)
				{
					if (((VdaDeviceHealthMonitor)device_manager).getHealthEnabled())
					{
						LOGGER.finer("Health status monitoring is enabled.  " +
								"All devices attached to the device manager " +
								"for this probe event  will be polled for " +
								"health data.");
					
						HealthHistoryManager historyManager =
							health_manager.getHistoryManager();
						
						// request the health data from all drives attached to the
						// device manager registered with this probe.
						for (Device d : device_manager.getDevices())
						{
							// Skips devices whose serial number is empty or that lack the HEALTH
							// feature; getSerialNumber must not return null here, because equals
							// is called on its result.
							if (!d.getSerialNumber().equals("") && d.getAttributes().getEnabledFeatures().contains(Device.Feature.HEALTH))
							{			
								Object healthData = probe(d, false);
							
								// store the health information
								historyManager.updateHistory(d, healthData);
							}
						}
					} else {
						LOGGER.finer("Health status monitoring is disabled.  " +
								"No devices will be polled for health " +
								"data for this probe event.");
					}
				}
			} catch (IOException e) {
				// The catch surrounds the whole device loop, so an IOException from one device
				// ends this firing and the remaining devices wait for the next one; the task
				// itself stays scheduled.
				LOGGER.log(Level.WARNING, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Holder class: MANAGER_INSTANCE is built the first time getInstance touches Singleton, and
	 * class initialization guarantees this happens exactly once.
	 */
	private static final class Singleton
	{
		public static final DeviceHealthManager MANAGER_INSTANCE = new DeviceHealthManager();
	}
	
	public HealthHistoryManager getHistoryManager()
	{
		return history_manager;
	}
	
	/**
	 * Logs under the ManagementServer logger name, so the level and handlers configured for that
	 * logger govern this output.
	 */
	private static final Logger LOGGER = Logger.getLogger(ManagementServer.class.getName());
	
	public static final DeviceHealthManager getInstance()
	{
		return Singleton.MANAGER_INSTANCE;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain the manager. The listener and history
	 * manager receive this before construction finishes; their constructors only store the
	 * reference.
	 */
	private DeviceHealthManager()
	{
		listeners = new EventListenerList();
		
		device_listener = new DeviceEventListener(this);
		
		history_manager = new HealthHistoryManager(this);
		
		// Reads the system property named after this class plus ".probe.interval" as minutes,
		// defaulting to 60. For example, 60 becomes 60 * 60 * 1000 = 3,600,000 ms and 5 becomes
		// 300,000 ms. The value must be positive, because Timer.schedule rejects a period of zero
		// or less with IllegalArgumentException.
		time_interval = toMilliseconds(Long.getLong(DeviceHealthManager.class.getName() + ".probe.interval", 60));
		
		LOGGER.fine("The probe timer interval is: " + time_interval + " milliseconds.");
	}
	
	public void addDeviceHealthListener(DeviceHealthListener dhl)
	{
		listeners.add(DeviceHealthListener.class, dhl);
	}
	
	/**
	 * Acts only while the manager is a health monitor whose health flag is enabled; otherwise the
	 * call changes nothing. For each matching probe it stops further firings and drops the history
	 * of every device the manager currently reports. An IOException raised inside is logged, not
	 * thrown.
	 */
	public void disableHealthMonitoring(DeviceManager dvmgr)
	{
		try
		{
			if (dvmgr instanceof VdaDeviceHealthMonitor && ((VdaDeviceHealthMonitor) dvmgr).getHealthEnabled())
			{
				dvmgr.removeDeviceListener(device_listener);
				
				for (Probe p : probes)
				{
					if (p.getDeviceManager().equals(dvmgr))
					{
						LOGGER.fine("Now canceling probe: " + p + " for device manager: " + dvmgr);
						// TimerTask.cancel stops future firings; a run already in progress
						// completes.
						p.cancel();
						for (Device d : p.getDeviceManager().getDevices())
							history_manager.removeHistory(d);
					}
				}
				
				LOGGER.fine("The DeviceManager: " + dvmgr.toString() + " was removed from health status monitoring.");
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "An error occurred accessing the DeviceManager: " + dvmgr.toString(), e);
		}
	}
	
	/**
	 * Each call creates and records a new Probe, even for a manager that is already monitored, so
	 * two calls produce two repeating probes for that manager.
	 */
	public void enableHealthMonitoring(DeviceManager dvmgr)
	{
		Probe p = new Probe(dvmgr, this);
		probes.add(p);
		
		// From here on, devices added to or removed from this manager reach DeviceEventListener.
		dvmgr.addDeviceListener(device_listener);
		
		LOGGER.fine("Probe created for DeviceManager : " + dvmgr.toString());
		
		// Built from the manager's current device set, so each existing device gets a history
		// entry and, if eligible, a first sample read from cache.
		TimerTask initializeDeviceHistory = new InitialProbeTask(dvmgr.getDevices(), history_manager);

		// The first periodic probe fires one full interval from now and then repeats with fixed
		// delay, since this form of Timer.schedule measures each period from the end of the
		// previous run.
		timer.schedule(p, time_interval, time_interval);
		// Scheduled with delay 0, this one-shot task runs before the first periodic probe, so a
		// device's first stored sample comes from cached data.
		timer.schedule(initializeDeviceHistory, 0);
	}
	
	/**
	 * Linear search by serial number over devices that have a history entry; returns null when
	 * none matches.
	 */
	public Device getDevice(String serialNumber)
	{
		return history_manager.getDevice(serialNumber);
	}
	
	public DeviceHealthHistory getHistory(Device device)
	{
		return history_manager.getHistory(device);
	}
	
	/**
	 * Polls the device synchronously on the caller's thread without the cache and stores the
	 * sample. Devices with a null serial number or without the HEALTH feature are left alone with
	 * no error. An IOException propagates to the caller, whereas the timer paths only log it.
	 */
	public void refreshHistory(Device device) throws IOException
	{
		if (device.getSerialNumber() != null && device.getAttributes().getEnabledFeatures().contains(Device.Feature.HEALTH))
		{
			Object healthData = Probe.probe(device, false);
			history_manager.updateHistory(device, healthData);
		}
	}
	
	public void removeDeviceHealthListener(DeviceHealthListener dhl)
	{
		listeners.remove(DeviceHealthListener.class, dhl);
	}
	
	/**
	 * Called from updateHistory while the HealthHistoryManager lock is held, so listeners run on
	 * that thread inside that lock. A runtime exception from one listener stops delivery to the
	 * rest and reaches updateHistory's caller.
	 */
	private void fireHealthDataChangedEvent(DeviceHealthEvent event)
	{
		for (DeviceHealthListener dhl : listeners.getListeners(DeviceHealthListener.class))
		{
			dhl.deviceHealthChanged(event);
		}
	}
	
	private final Timer getTimer()
	{
		return timer;
	}
	
	private final long toMilliseconds(long initialTime)
	{
		return initialTime * 60l * 1000l;
	}
	
	/**
	 * Owns the map from Device to DeviceHealthHistory and decides, sample by sample, whether
	 * something changed and an event must be fired; the map relies on Device's equals and
	 * hashCode.
	 */
	static final class HealthHistoryManager
	{
		private final DeviceHealthManager health_manager;
		private final static SmartHealthComparator SMART_COMPARATOR = SmartHealthComparator.getInstance();
		private final static ScsiHealthComparator SCSI_COMPARATOR = ScsiHealthComparator.getInstance();
		/**
		 * Wrapped by Collections.synchronizedMap, so each single get, put or remove is atomic;
		 * updateHistory and removeHistory also synchronize on this manager.
		 */
		private final Map<Device, DeviceHealthHistory> health_history;
		
		public HealthHistoryManager(DeviceHealthManager manager)
		{
			health_manager = manager;
			health_history = Collections.synchronizedMap(new HashMap<Device, DeviceHealthHistory>());
		}
		
		/**
		 * Returns the first key whose serial number matches, or null; if two devices share a
		 * serial number, HashMap iteration order decides which one is returned.
		 */
		public Device getDevice(String serialNumber)
		{
			Set<Device> keys = health_history.keySet();
			
			for (Device d : keys)
			{
				if (d.getSerialNumber().equals(serialNumber))
					return d;
			}
			
			return null;
		}
		
		public DeviceHealthHistory getHistory(Device device)
		{
			return health_history.get(device);
		}
		
		public synchronized void removeHistory(Device device)
		{
			health_history.remove(device);
		}
		
		private DeviceHealthHistory createHistory(Device device)
		throws DataFormatException, IOException
		{
			return new DeviceHealthHistory(device);
		}
		
		/**
		 * Puts a fresh history for each device the manager reports, replacing any existing entry;
		 * an exception for one device stops the loop, leaving the earlier devices registered.
		 */
		protected void registerDevices(DeviceManager manager)
		throws DataFormatException, IOException
		{
			Set<? extends Device> devices = manager.getDevices();
			
			for (Device d : devices)
			{
				DeviceHealthHistory history = createHistory(d);
				health_history.put(d, history);
			}
		}
		
		/**
		 * Always replaces any existing entry with a newly constructed history, so InitialProbeTask
		 * resets a device's in-memory history each time it runs for that device.
		 */
		protected void registerDevice(Device device)
		throws DataFormatException, IOException
		{
			DeviceHealthHistory history = createHistory(device);
			health_history.put(device, history);
		}
		
		/**
		 * Synchronized so timer runs and refreshHistory calls cannot interleave comparison and
		 * append for a device. The runtime type of healthData picks the SCSI or SMART branch;
		 * anything else, including null, is logged and ignored. A device with no entry gets a new
		 * history, which each SCSI or SMART branch puts into the map.
		 */
		public synchronized void updateHistory(Device device, Object healthData)
		{
			try
			{
				DeviceHealthHistory file = health_history.get(device);
				
				if (file == null)
					file = createHistory(device);
				
				if (file == null)
				{
					LOGGER.severe("An error occurred in creating the history file.  The file pointer returned has a value of null.  Another attempt to create the file will occur during the next probe for the device: " + device.getSerialNumber());
					return;
				}
				
				if (healthData instanceof ScsiHealthData)
				{
					// A null latest sample means no SCSI sample has been stored for this device
					// yet.
					ScsiHealthData latest = file.getLatestScsiHealthData();
					
					// if there isn't any previous data then this must be for a new device
					if (latest == null)
					{
						file.add((ScsiHealthData)healthData, null);
						health_history.put(device, file);
						
						// The first sample is reported with old data null and both increase flags
						// set, so listeners treat it as a change in both counters.
						health_manager.fireHealthDataChangedEvent(new ScsiHealthChangedEvent(this, device, null, (ScsiHealthData)healthData, new ScsiHealthChanges(EnumSet.of(ScsiHealthChanges.Flags.INFO_EX_INCREASE, ScsiHealthChanges.Flags.MEDIUM_DEFECT_INCREASE))));

						LOGGER.fine("Inserting initial SCSI health data set for device: " + device.getSerialNumber());
					} else {
						// The comparator returns null when both counters are equal; then nothing
						// is appended and no event fires. For example, medium defects going from 3
						// to 5 with unchanged informational exceptions yield
						// MEDIUM_DEFECT_INCREASE only.
						ScsiHealthChanges diffs = SCSI_COMPARATOR.differences(latest, (ScsiHealthData) healthData);
						
						if (diffs != null)
						{
							file.add((ScsiHealthData) healthData, null);
							
							health_manager.fireHealthDataChangedEvent(new ScsiHealthChangedEvent(this, device, latest, (ScsiHealthData)healthData, diffs));
							
							LOGGER.fine("Health status changes detected.  Updating the SCSI health record for device: " + device.getSerialNumber());
						} else {
							LOGGER.fine("No changes were detected in the health status.");
						}
						
						// if the device hasn't been added to the map then do it now.
						if (!health_history.containsKey(device))
							health_history.put(device, file);
					}
				} else if (healthData instanceof SmartData)
				{
					// A null latest sample means no SMART sample has been stored for this device
					// yet.
					SmartData latest = file.getLatestSmartData();
					
					// if there isn't any previous data then this must be for a new device
					if (latest == null)
					{
						file.add(null, (SmartData)healthData);
						health_history.put(device, file);
						
						// A TreeMap keeps attribute ids in ascending order. Every attribute of the
						// first sample gets all four flags; for example, attributes 5 and 194
						// yield two entries, each holding VALUE_INCREASE, WORST_INCREASE,
						// THRESHOLD_INCREASE and RAW_CHANGE.
						Map<Integer, EnumSet<SmartChanges.Flags>> changes = new TreeMap<Integer, EnumSet<SmartChanges.Flags>>();
						
						Iterator trav = ((SmartData)healthData).getSmartAttrs().keySet().iterator();
						while (trav.hasNext())
						{
							// Keys are cast to Integer, so getSmartAttrs must be keyed by Integer
							// or a ClassCastException escapes.
							Integer i = (Integer)trav.next();
							changes.put(i, EnumSet.of(SmartChanges.Flags.VALUE_INCREASE, SmartChanges.Flags.WORST_INCREASE, SmartChanges.Flags.THRESHOLD_INCREASE, SmartChanges.Flags.RAW_CHANGE));
						}
						
						// The event carries the new sample's overall SMART status together with
						// the per-attribute flags.
						health_manager.fireHealthDataChangedEvent(new SmartHealthChangedEvent(this, device, null, (SmartData)healthData, new SmartChanges(((SmartData) healthData).getSmartStatus(), changes)));
						
						LOGGER.fine("Inserting initial SMART health data set for device: " + device.getSerialNumber());
					} else {
						// A null result is treated as no change: nothing is appended and no event
						// fires.
						SmartChanges diffs = SMART_COMPARATOR.differences(latest, (SmartData) healthData);
						
						if (diffs != null)
						{
							file.add(null, (SmartData)healthData);
							
							health_manager.fireHealthDataChangedEvent(new SmartHealthChangedEvent(this, device, latest, (SmartData)healthData, diffs));
							
							LOGGER.fine("Health status changes detected.  Updating the SMART health record for device: " + device.getSerialNumber());
						} else {
							LOGGER.fine("No changes were detected in the health status.");
						}
						
						// if the device hasn't been added to the map then do it now.
						if (!health_history.containsKey(device))
							health_history.put(device, file);
					}
				} else {
					LOGGER.fine("The health data object was not recognized and will be ignored.");
				}
			} catch (DataFormatException dfe) {
				// DataFormatException and IOException are logged and swallowed, so this sample is
				// lost and the next probe of the device calls updateHistory again.
				LOGGER.log(Level.WARNING, "An error occurred in initializing the data buffer for the health file.", dfe);
			}
			catch (IOException e) {
				LOGGER.log(Level.WARNING, "An error occurred in accessing the health file.", e);
			}
		}
	}
	
	/**
	 * One-shot task that registers a fresh history for each given device. When the device's
	 * manager is an enabled health monitor and the device has a serial number and the HEALTH
	 * feature, it also stores a first sample read from cache.
	 */
	private static final class InitialProbeTask extends TimerTask
	{
		private Set<? extends Device> devices;
		private HealthHistoryManager history_manager;

		public InitialProbeTask(Set<? extends Device> devices, HealthHistoryManager historyManager)
		{
			// Wrapped read-only so that this task cannot alter the caller's set.
			this.devices = Collections.unmodifiableSet(devices);
			this.history_manager = historyManager;
		}

		public InitialProbeTask(Device device, HealthHistoryManager historyManager)
		{
			this.devices = Collections.singleton(device);
			this.history_manager = historyManager;
		}

		@Override
		public void run()
		{
			for (Device d : devices)
			{
				try
				{
					LOGGER.fine("Registering Devices for health monitoring.");
					// Runs before any eligibility check, so even devices that are never probed get
					// an empty history entry and become visible to getDevice and getHistory.
					history_manager.registerDevice(d);

					// getting the device manager
					DeviceManager dvmgr = d.getManager();

					// checking to see whether the dvmgr is an instance of a supported device for health monitoring
					if (dvmgr instanceof VdaDeviceHealthMonitor)
					{
						// if health monitoring is enabled the go ahead and perform the initial probe of the device
						if (((VdaDeviceHealthMonitor)dvmgr).getHealthEnabled())
						{
							LOGGER.fine("Health monitoring is enabled.");
							if (!d.getSerialNumber().equals("") && d.getAttributes().getEnabledFeatures().contains(Device.Feature.HEALTH))
							{
								LOGGER.fine("The Device supports the health feature.  Now performing initial probe.");
								Object healthData = DeviceHealthManager.Probe.probe(d, true);
								history_manager.updateHistory(d, healthData);
							}
						}
					} else {
						LOGGER.fine("The device manager that the device: " + d.getSerialNumber() + " is attached to is not an instance of " + VdaDeviceHealthMonitor.class.getSimpleName());
					}
				} catch (DataFormatException dfe) {
					// The try sits inside the loop, so a failure on one device is logged and the
					// loop continues with the next device.
					LOGGER.log(Level.WARNING, "An error occurred initializing the health history file.  Another attempt will be made during the next probe event.", dfe);
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "An error occurred initialzing the health history file.  Another attempt will be made during the next probe event.", e);
				}
			}
		}
	}
}
