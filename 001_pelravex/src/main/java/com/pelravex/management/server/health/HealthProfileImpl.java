/*
 * Serves one device's health history to a remote RMI client and calls that client back whenever
 * the device's health changes. The constructor exports the object and, when a callback is given,
 * registers it as a DeviceHealthListener with the shared DeviceHealthManager; close undoes both.
 * getRecord reads from the DeviceHealthHistory passed in and falls back to update, which polls the
 * device synchronously through refreshHistory and returns the newest sequence number.
 */
package com.pelravex.management.server.health;

import com.pelravex.hba.vda.VdaException;
import com.pelravex.management.server.ManagementServer;
import com.pelravex.service.health.DeviceHealthCallback;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.health.HealthProfile;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.service.health.MonitoringDisabledException;
import com.pelravex.vda.Device;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

public class HealthProfileImpl extends UnicastRemoteObject implements HealthProfile, DeviceHealthListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * The shared singleton keeps this profile registered as a listener until close is called.
	 */
	final private DeviceHealthManager health_manager = DeviceHealthManager.getInstance();
	final private DeviceHealthHistory historyFile;
	final private Device device;
	final private DeviceHealthCallback callback;
	final private DeviceHealthService service;
	/**
	 * Client host name taken at construction for log messages, or "<unknown>" when it cannot be
	 * determined.
	 */
	private String host;
	private static final Logger LOGGER = Logger.getLogger(ManagementServer.class.getName());
	
	/**
	 * The UnicastRemoteObject constructor exports the object before this body runs. A listener is
	 * registered only when dhc is non-null, so profiles without a callback never receive events.
	 */
	public HealthProfileImpl(Device device, DeviceHealthHistory history, DeviceHealthCallback dhc, DeviceHealthService creator)
	throws RemoteException
	{
		this.device = device;
		historyFile = history;
		callback = dhc;
		service = creator;
		
		if (dhc != null)
			health_manager.addDeviceHealthListener(this);
		
		try
		{
			// getClientHost succeeds only when the constructor runs on the thread of an incoming
			// remote call; otherwise it throws ServerNotActiveException.
			host = getClientHost();
		} catch (ServerNotActiveException e) {
			LOGGER.log(Level.WARNING, "The host name could not be retrieved.", e);
			host = "<unknown>";
		}
	}
	
	public void close()
	throws RemoteException
	{
		health_manager.removeDeviceHealthListener(this);
		// Passing true unexports the object even if remote calls are pending or in progress.
		unexportObject(this, true);
	}
	
	/**
	 * A null record triggers one synchronous update and a second lookup, which can still return
	 * null. DataFormatException and IndexOutOfBoundsException from the history are rethrown as
	 * IOException with a message meant for the client.
	 */
	public HealthRecord getRecord(int seqNum)
	throws RemoteException, IOException, MonitoringDisabledException
	{
		HealthRecord record = null;
		
		try
		{
			record = historyFile.getHealthData(seqNum);
			
			// the device profile probably hasn't been polled for it's data yet, so let's request all of the data now.
			if (record == null)
			{
				update();
				record = historyFile.getHealthData(seqNum);
			}
		} catch (DataFormatException dfe) {
			String msg = "An error occurred reading the data from the health file\n" +
						"for the device with the serial number: " + device.getSerialNumber() + "." + "\n" +
						"The file may be corrupted."; 
			
			LOGGER.log(Level.SEVERE, msg, dfe);
			throw new IOException(msg);
		} catch (IndexOutOfBoundsException ioobe) {
			String msg = "A concurrent modification error occured in accessing the health file.\n" + 
						"Please close the window or press the 'Refresh' button.";
			LOGGER.log(Level.SEVERE, msg, ioobe);
			throw new IOException(msg);
		}
		
		return record;
	}
	
	/**
	 * Polls the device and returns the history's latest sequence number; when the sample matches
	 * the previous one nothing is appended, so the number can equal the one from the last call. A
	 * MonitoringDisabledException takes the VdaException's own cause as its cause, not the
	 * VdaException itself.
	 */
	public int update()
	throws IOException, RemoteException, MonitoringDisabledException
	{
		try
		{
			health_manager.refreshHistory(device);
		}	catch (IOException e) {
			// Was an exception thrown?
			if (e instanceof VdaException)
			{
				// Did the exception occur because monitoring was disabled?
				VdaException ve = (VdaException)e;
				
				// if monitoring is disabled (error code 16) then throw a new exception indicating that
				if (ve.getCode() == 16)
					throw (MonitoringDisabledException) new MonitoringDisabledException().initCause(ve.getCause());
				// Any other VdaException code becomes a plain IOException with the original
				// exception as its cause.
				throw (IOException) (new IOException(e.getMessage())).initCause(e);
			} else {
				// throw a regular IOException
				throw (IOException) (new IOException(e.getMessage())).initCause(e);
			}
		}
		
		return historyFile.getLatestSequenceNumber();
	}
	
	@Override
	public void deviceHealthChanged(DeviceHealthEvent event)
	{
		// The manager fires every device's changes to every listener, so events for other devices
		// are filtered out here by equality. This method is reached only when a callback exists,
		// because registration depends on it.
		Device d = event.getDevice();
		if (d.equals(device))
		{
			try
			{
				// The sequence number is read when the event is delivered, after updateHistory has
				// appended the new sample.
				callback.recordAdded(this, device.getSerialNumber(), historyFile.getLatestSequenceNumber());
			} catch (RemoteException re) {
				LOGGER.log(Level.WARNING, "Unable to send health change notification to " + host, re);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "An error occurred accessing the sequence number from the health file.", e); 
			}
		}
	}

	@Override
	public DeviceHealthService getService()
	throws RemoteException
	{
		return service;
	}
}
