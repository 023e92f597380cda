package com.pelravex.attomgtd.health;

import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.system.device.ata.SmartData;

import java.io.IOException;

/**
 * Interface for saving device health records to a backing store (e.g. a file
 * or data repository) and for retrieving stored health records.
 */
interface BackingStore {
	
	/**
	 * <p>Saves the specified device health information to the backing store for
	 * this interface.</p>
	 * 
	 * @param scsiHealthData The new SCSI health data values. This can be null if
	 * SCSI health data is not available or applicable.
	 * @param acsHealthData The new SMART health data values. This can be null if
	 * SMART health data is not available or applicable.
	 * 
	 * @throws IOException If there is an I/O error while saving the specified
	 * health data to the backing store.
	 */
	void save(ScsiHealthData scsiHealthData, SmartData acsHealthData)
	throws IOException;
	
	/**
	 * <p>Loads the device health information specified by the index from the
	 * backing store for this interface and returns the loaded health
	 * record.</p>
	 * 
	 * @param logIndex The index of the desired health record within the backing
	 * store.
	 * 
	 * @return The load device health information as a HealthRecord.
	 * 
	 * @throws IOException If there is an I/O error while retrieving the
	 * specified health record from the backing store.
	 * @throws IndexOutOfBoundsException If the specified log index value is
	 * outside of the range of the log records within the backing store.
	 */
	HealthRecord load(int logIndex) throws IOException,
	IndexOutOfBoundsException;

	/**
	 * Returns the number of health log records currently stored in the backing
	 * store.
	 * 
	 * @return The number of stored health log records.
	 */
	int getRecordCount() throws IOException;
	
}
