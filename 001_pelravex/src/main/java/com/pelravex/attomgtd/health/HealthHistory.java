package com.pelravex.attomgtd.health;

import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.system.device.ata.SmartData;

import java.io.IOException;

/**
 * An interface used to manage health data records for a disk device.
 * <p>Health data is ordered by sequence number, which increases linearly, so that the data
 * surrounding a given health data entry can be retrieved.</p>
 */
public interface HealthHistory {

  /**
   * Get the most recent health data for the disk device associated
   * with the current object.
   * @return The most recent health data for a disk associated with the current
   * object.
   * @exception IOException An I/O exception occurred.
   */
  public ScsiHealthData getLatestScsiHealthData()
    throws IOException;

  /**
   * Get the most recent health data for the disk device associated
   * with the current object.
   * @return The most recent health data for a disk associated with the current
   * object.
   * @exception IOException An I/O exception occurred.
   */
  public SmartData getLatestSmartData()
    throws IOException;

  /**
   * Get the sequence number for the last health data record associated with the
   * device.
   * @return The last sequence number for a disk associated with the
   * current object.
   * @exception IOException An I/O exception occurred.
   */
  public int getLatestSequenceNumber()
    throws IOException;

  /**
   * Get a health data item for the device associated with the current object.
   * This is the mechanism provided by this class to get the data after
   * an item has been added.
   * @param sequenceNumber The sequence number of the health data item in
   * the store.
   * @return The health record for the device associated with that sequence number.
   * @exception IOException The underlying medium could not be accessed or the data could not be deserialized.
   * @exception IndexOutOfBoundsException The sequence number is less than 0 or greater than the last sequence number in the store.
   */
  public HealthRecord getHealthData(
    final int sequenceNumber)
    throws IOException, IndexOutOfBoundsException;

  /**
   * Add health data for the device associated with the current object.
   * One of the parameters to this method will be null.
   * @param scsiHealthData SCSI health data.
   * @param smartData SMART health data.
   * @throws IOException The underlying medium could not be accessed or the data could not be serialized.
   */
  public void add(
    final ScsiHealthData scsiHealthData,
    final SmartData smartData)
    throws IOException;
}
