package com.pelravex.attomgtd.health;

import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.vda.Device;

import java.io.IOException;

/**
 * The default implementation of the <code>HealthHistory</code> interface. It saves health
 * data to disk using a file that is based on unique device information. Entries from a previous run will persist.
 */
class HealthHistoryImpl
  implements HealthHistory {

  // ======================================================================
  // Instance Variables
  // ======================================================================

  /**
   * The backing store for the health
   */
  private final BackingStore backingStore;

  /**
   * A reference to the last health record retrieved, so repeated requests for the same
   * record do not need to access the disk.
   */
  private volatile HealthRecord cache;

  // ======================================================================
  // Constructors
  // ======================================================================

  /**
   * Default constructor. It opens the backing store for the device and loads its latest record, if any.
   * @param device A <code>Device</code> object that contains information about the device monitored by this server.
   * @exception IOException A disk error in initializing the health history instance.
   */
  public HealthHistoryImpl(
    final Device device)
    throws IOException {
    // A null device, or one whose vendor, name and serial are all empty, throws
    // IllegalArgumentException here, not IOException.
    backingStore = new FileBackingStore(device);
    // For an empty store this is load(0), which returns null, so the cache starts out null.
    cache = backingStore.load(backingStore.getRecordCount());
  }

  // ======================================================================
  // Public Methods
  // ======================================================================

  /**
   * Add health data for the device associated with this object.
   * Exactly one of the parameters to this method must be non-null.
   * @param scsiHealthData SCSI health data.
   * @param smartData SMART health data.
   * @throws IOException The underlying medium could not be accessed or the data could not be serialized.
   * @throws IllegalArgumentException Both parameters were non-null, or both were null.
   */
  public synchronized void add(
    final ScsiHealthData scsiHealthData,
    final SmartData smartData)
    throws IOException {
    // If both objects are non-null, it is an error because only one type can be persisted at a time.
    if (scsiHealthData != null && smartData != null) {
      // Both checks run before the store is touched, so a rejected call writes nothing. SCSI data
      // that passes them is not written, because FileBackingStore.save returns early for it.
      throw new IllegalArgumentException("The storage of multiple health structures is not supported");
    }

    // If both object are null, then it is an error because both cannot be null at the same time.
    if (scsiHealthData == null && smartData == null) {
      throw new IllegalArgumentException("Both parameters are not allowed to be null");
    }

    // Only one object will ever be set.
    backingStore.save(scsiHealthData, smartData);
  }

  /**
   * Get health data for the device associated with this object for the given sequence number. The cache used for
   * the health data always contains the most recently retrieved health records, and is lazy initialized.
   * @return The health data for the device associated with this object and the given sequence number.
   */
  public synchronized HealthRecord getHealthData(
    final int sequenceNumber)
    throws IOException {
    // Update the cache if it's stale. NOTE: This may be an issue if the log is being recreated while this code executes.
    if (cache == null || cache.getSequenceNumber() != sequenceNumber) {
      // A request for 0 always reloads, because load(0) returns a record numbered with the latest
      // sequence number, never 0.
      cache = backingStore.load(sequenceNumber);
    }
    // Return the cached object.
    return cache;
  }

  /**
   * Get the most recent health data for the device associated with this object. The cache used for
   * the health data always contains the most recently retrieved health records, and is lazy initialized.
   * @return The most recent health data for this device.
   */
  public synchronized ScsiHealthData getLatestScsiHealthData()
    throws IOException {
    // Get the latest sequence number.
    final int recordCount = backingStore.getRecordCount();
    // The record count doubles as the latest sequence number. When it is 0, load(0) returns null
    // and the cache stays null.
    if (cache == null || cache.getSequenceNumber() != recordCount) {
      cache = backingStore.load(recordCount);
    }

    if (cache == null) {
      return null;
    }

    final Object data = cache.getData();
    // If the latest record holds the other kind of data, this returns null rather than throwing
    // ClassCastException.
    return data instanceof ScsiHealthData ? (ScsiHealthData) data : null;
  }

  /**
   * Get the most recent health data for the device associated with this object. The cache used for
   * the health data always contains the most recently retrieved health records, and is lazy initialized.
   * @return The most recent health data for this device.
   */
  public synchronized SmartData getLatestSmartData()
    throws IOException {
    // Get the latest sequence number.
    final int recordCount = backingStore.getRecordCount();
    // A record already loaded through getHealthData for the latest number is reused here without
    // reading the file again.
    if (cache == null || cache.getSequenceNumber() != recordCount) {
      cache = backingStore.load(recordCount);
    }

    if (cache == null) {
      return null;
    }

    final Object data = cache.getData();
    return data instanceof SmartData ? (SmartData) data : null;
  }

  /**
   * Get sequence number of the latest health data for the device associated with this object.
   * @return The sequence number for the device associated with this object.
   */
  public synchronized int getLatestSequenceNumber()
    throws IOException {
    // Get the latest sequence number.
    return backingStore.getRecordCount();
  }
}
