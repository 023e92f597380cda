/*
 * Connects the device health service to a remote protocol provider. open() sends an open command
 * for a device serial and caches the resulting profile under that serial, so later opens of the
 * same serial share it. The inner profile sends probe, read and close commands keyed by its remote
 * profile ID. Incoming health events go to the callback of the open profile with a matching
 * serial. Read replies become HealthRecord objects, with SMART differences computed when the
 * previous record comes back too.
 */
package com.pelravex.system.remote;

import com.pelravex.service.health.DeviceHealthCallback;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.health.HealthProfile;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.service.health.MonitoringDisabledException;
import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartAttribute;
import com.pelravex.system.device.ata.SmartData;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

class RemoteDeviceHealthServiceImpl implements DeviceHealthService, ProtocolProvider.EventSinkEx {
	private static final Logger LOGGER =
		Logger.getLogger(RemoteDeviceHealthServiceImpl.class.getName());

	// Use the serial number as key since trying to put the clients in control 
	// of allocating and managing the profiles IDs seems a little bit 
	// problematic.  It's a shared resource.
	private final Map<String, RemoteHealthProfileImpl> open =
		Collections.synchronizedMap(new HashMap<String, RemoteHealthProfileImpl>());
	/**
	 * Serializes open() with profile close(), so the check-then-create in open and the
	 * dispatch-then-remove in close never interleave; single map calls rely on the synchronized
	 * map alone.
	 */
	private final Object openLock = new Object();

	private final ProtocolProvider provider;

	RemoteDeviceHealthServiceImpl(ProtocolProvider provider) {
		this.provider = provider;
		// Registers this object with the provider so that processEvent receives incoming events.
		provider.addEventSink(10, this);
	}

	@Override
	public HealthProfile open(String serial, DeviceHealthCallback callback) 
		throws IOException, CfgdException {
		RemoteHealthProfileImpl profile;
		try {
			// The lookup and the remote open share one lock, so two threads opening the same
			// serial get one profile instead of two remote ones. The lock is held through the
			// round trip, so opens run one at a time.
			synchronized(openLock) {
				if ((profile = open.get(serial)) != null) {
					return profile;
				}

				HealthTask<CfgdHealthOpenCmd> task = 
					provider.executeInterruptibly(HealthTask.open(serial));
				CfgdHealthOpenCmd open = task.getResponse();
				profile = new RemoteHealthProfileImpl(serial, open.getProfileId(), callback);
				this.open.put(serial, profile);
			}
			return profile;
		} catch(CfgdException e) {
			// Protocol error 48 is rethrown with a message about the open-profile limit; any other
			// protocol error is rethrown unchanged.
			if (e.getProtocolError() == 48) {
				throw new CfgdException(
					"The limit on the number of open device profiles has been reached", e
				);
			}
			throw e;
		} catch (InterruptedException ie) {
			// Restores the interrupt flag and reports the interruption as a
			// ClosedByInterruptException, so callers only see declared exception types.
			Thread.currentThread().interrupt();
			throw (IOException)
				new ClosedByInterruptException().initCause(ie);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Signaled when a health record has been added for a device
	 * whose profile is open.
	 */
	@Override
	public void processEvent(CfgdEvent evt) {
		CfgdHealthEvt event = evt.getHealthEvent();
		
		String serial = event.getSerialNumber();
		RemoteHealthProfileImpl profile;
		// Locks the synchronized map's own monitor only for the lookup. The callback then runs
		// outside the lock, so it can call back into the profile without holding the map.
		synchronized(open) {
			if ((profile = open.get(serial)) == null) {
				return;
			}
		}
		try {
			// A RemoteException from the client callback is logged and swallowed, so processEvent
			// never passes it back to the provider.
			profile.callback.recordAdded(
				profile, 
				serial, 
				event.getRecord().getSequenceNo()
			);
		} catch (java.rmi.RemoteException re) {
			LOGGER.log(Level.WARNING, "The health callback for " + serial + " failed", re);
		}
	}

	/**
	 * Only forgets the local entry; the remote close command is sent by the profile's close().
	 */
	private void close(RemoteHealthProfileImpl profile) {
		// Drop the serial # so that the next call to open
		// creates a new profile.
		open.remove(profile.serialNo);
	}

	private class RemoteHealthProfileImpl implements HealthProfile {
		final int profileId;
		final String serialNo;
		final DeviceHealthCallback callback;

		RemoteHealthProfileImpl(String serialNo, int profileId, DeviceHealthCallback callback) {
			this.profileId = profileId;
			this.serialNo = serialNo;
			this.callback = callback;
		}
	
		/**
		 * {@inheritDoc}
		 */
		public DeviceHealthService getService() {
			return RemoteDeviceHealthServiceImpl.this;
		}

		/**
		 * {@inheritDoc}
		 */
		public HealthRecord getRecord(int seqNum) 
			throws IOException, CfgdException, MonitoringDisabledException, IndexOutOfBoundsException {
			// XXX: DEBUG, TESTING
			HealthTask<CfgdHealthReadCmd> task = null;

			// We want to add the last record so
			// that we can find the differences
			int count = 2;
			// Reads the requested record together with its predecessor so createRecord can diff
			// them. For example, seqNum 5 requests 2 records starting at 4. seqNum 1 has no
			// predecessor, so it requests only record 1.
			if (seqNum == 1) {
				count = 1;
			} else {
				seqNum--;
			}

			try {
				task = provider.executeInterruptibly(HealthTask.read(profileId, seqNum, count));
				return createRecord(task);
			} catch (CfgdException e) {
				// XXX: DEBUG
				Thread.dumpStack();
				// Protocol error 10 becomes MonitoringDisabledException only when the error class
				// is VDA and the OS error is RS_UNSUPPORTED. Error 14 is reported as the profile
				// not being open.
				switch(e.getProtocolError()) {
				case 10:
					// XXX: Check for the OS error, as it will be
					// more granular (VDA) than what is reported in the
					// protocol (SubSystem)
					if (e.getErrorClass() == CfgdException.ErrorClass.VDA
							&& e.getOsError() == RS_UNSUPPORTED) {
						throw new MonitoringDisabledException();
					}
					throw e;
				case 14:
					// The logged seqNum is the decremented start of the read, not the value the
					// caller passed.
					LOGGER.log(
						Level.FINE, 
						"HealthService::getRecord() -> Bad Params. ID = {0}, Serial = {1}, seqNum = {2}",
						new Object[] {profileId, serialNo, seqNum}
					);
					throw new CfgdException(
						"The device profile is not open", e
					);
				default:
					throw e;
				}
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				IOException ioe = new InterruptedIOException("Profile update interrupted");
				ioe.initCause(ie);
				throw ioe;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public int update() 
			throws IOException, CfgdException, MonitoringDisabledException {
			HealthTask<CfgdHealthProbeCmd> task = null; // XXX: Testing, DEBUG
			try {
				task = provider.executeInterruptibly(HealthTask.probe(profileId));
				// The probe reply's record count is the value update() returns.
				return task.getResponse().getRecordCount();
			} catch (CfgdException e) {
				switch(e.getProtocolError()) {
				case 10:
					// XXX: Check for the OS error, as it will be
					// more granular (VDA) than what is reported in the
					// protocol (SubSystem)
					if (e.getErrorClass() == CfgdException.ErrorClass.VDA
							&& e.getOsError() == RS_UNSUPPORTED) {
						throw new MonitoringDisabledException();
					}
					throw e;
				case 14:
					LOGGER.log(
						Level.FINE, 
						"HealthService::update() -> Bad Params. ID = {0}, Serial = {1}",
						new Object[] {profileId, serialNo}
					);
					throw new CfgdException(
						"The device profile is not open", e
					);
				default:
					throw e;
				}
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				IOException ioe = new InterruptedIOException("Profile update interrupted");
				ioe.initCause(ie);
				throw ioe;
			}
		}
	
		/**
		 * {@inheritDoc}
		 */
		public void close() throws IOException, CfgdException {
			try { 
				Future<HealthTask<CfgdHealthCloseCmd>> exchange;
				// The close is queued and the serial dropped under openLock. A concurrent open of
				// the same serial therefore either gets this profile before the close is queued,
				// or sends a fresh open after it.
				synchronized(openLock) {
					exchange = provider.dispatch(HealthTask.close(profileId));
					RemoteDeviceHealthServiceImpl.this.close(this);
				}

				// Waits for the reply outside the lock so other opens are not blocked. The profile
				// stays removed even if this reply fails.
				provider.completeInterruptibly(exchange);
			} catch (CfgdException e) {
				// Already closed profile
				if (e.getProtocolError() == 14) {
					throw new CfgdException(
						"The device profile is already closed", e
					);
				}
				throw e;
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				throw (IOException)
					new ClosedByInterruptException().initCause(ie);
			}
		}
	}

	private static HealthRecord createRecord(HealthTask<CfgdHealthReadCmd> packet) 
			throws InterruptedException {
		CfgdHealthReadCmd response = packet.getResponse();

		CfgdHealthRecord[] records = response.getRecords();
		// A read asks for at most two records. The last element is the requested record and, when
		// two come back, the first is its predecessor.
		if (records.length > 2) {
			throw new InternalError("Too many records");
		}

		// Calculate the differences between the latest record and
		// the one before it if that record exists.
		SmartChanges changes = null;
		CfgdHealthRecord curr = records[records.length - 1];
		SmartData data = createSmartData(curr);
		if (records.length == 2) {
			// The first entry is the previous health record
			CfgdHealthRecord prev = records[0];
			SmartData prevData = createSmartData(prev);
			changes = createSmartChanges(prevData, data);
		}

		// Create the health record
		return new HealthRecord(
			curr.getDate(),
			curr.getSequenceNo(),
			data,
			changes
		);
	}

	private static SmartData createSmartData(CfgdHealthRecord record) {
		// The TreeMap keeps attributes ordered by attribute ID.
		SortedMap<Integer, SmartAttribute> attrs = new TreeMap<Integer, SmartAttribute>();
		for (CfgdSmartAttribute attr : record.getSmartAttributes()) {
			int id = attr.getAttributeID();
			SmartAttribute smartAttribute = new SmartAttribute(
				(byte)id, 
				attr.getCurrentVal(), 
				attr.getWorstVal(),
				attr.getThreshold(),
				attr.getRawData(),
				(short)attr.getStatus()
			);
			attrs.put(id, smartAttribute);
		}
		return new SmartData(record.getSmartStatus(), attrs);
	}

	private static SmartChanges createSmartChanges(SmartData prev, SmartData cur) {
		Map<Integer, EnumSet<SmartChanges.Flags>> attrChanges = new TreeMap<>();

		// Compare and create the flags
		Map<Integer, SmartAttribute> attrs = cur.getSmartAttrs();
		// Only IDs present in both snapshots whose attributes differ get an entry. IDs that appear
		// or disappear are not reported; the SMART status change is a separate flag.
		for (SmartAttribute prevAttr : prev.getSmartAttrs().values()) {
			int id = prevAttr.getID();
			SmartAttribute attr = attrs.get(id);
			// Only add the flags if the attribute (the ID) exists in both and has changed
			if (attr != null && !prevAttr.equals(attr)) { 
				attrChanges.put(id, diff(prevAttr, attr));
			}
		}

		return new SmartChanges(cur.getSmartStatus() != prev.getSmartStatus(), attrChanges);
	}

	private static EnumSet<SmartChanges.Flags> diff(SmartAttribute prev, SmartAttribute cur) {
		EnumSet<SmartChanges.Flags> flags = EnumSet.noneOf(SmartChanges.Flags.class);

		// Each field gets at most one of its increase or decrease flags. For example, worst 100
		// then 98 gives a delta of -2 and WORST_DECREASE; equal values give no flag.
		int delta = cur.getWorstValue() - prev.getWorstValue();
		if (delta > 0) {
			flags.add(SmartChanges.Flags.WORST_INCREASE);
		} else if (delta < 0) {
			flags.add(SmartChanges.Flags.WORST_DECREASE);
		}

		delta = cur.getCurrentValue() - prev.getCurrentValue();
		if (delta > 0) {
			flags.add(SmartChanges.Flags.VALUE_INCREASE);
		} else if (delta < 0) {
			flags.add(SmartChanges.Flags.VALUE_DECREASE);
		}


		delta = cur.getThreshold() - prev.getThreshold();
		if (delta > 0) {
			flags.add(SmartChanges.Flags.THRESHOLD_INCREASE);
		} else if (delta < 0) {
			flags.add(SmartChanges.Flags.THRESHOLD_DECREASE);
		}

		// Raw values are byte arrays, so they are compared by content rather than by reference.
		if (!Arrays.equals(prev.getRawValue(), cur.getRawValue())) {
			flags.add(SmartChanges.Flags.RAW_CHANGE);
		}
		return flags;
	}

	/**
	 * OS error value that, together with the VDA error class under protocol error 10, is turned
	 * into MonitoringDisabledException.
	 */
	private static final int RS_UNSUPPORTED = 0x10;
}
