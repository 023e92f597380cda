package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;

import java.util.List;

/**
 * This interface class represents a SCSI bus target device,
 * that is, a device addressable by a specific SCSI id number
 * on a specific bus on the host computer.  Devices which accept
 * SCSI commands can thus receive them via a ScsiTarget device.
 */
public interface ScsiTarget {


    /**
     * Retrieves a list of sub-devices for this ScsiTarget device.  This list
     * will most likely be a combination of LUNs and special units such as
     * FC to SAS converter boxes.
     *
     * @return a list of devices sub-devices
     */
    public List<ScsiDevice> getLuns();


    /**
     * Retrieves an object that contains information regarding this ScsiTarget.
     *
     * @return the information containing details about this ScsiTarget
     */
    public Properties getProperties();


    /**
     * This interface represents all data amassed from a ScsiTarget
     * previously passed to this ScsiObject by individually probing
     * the device requested. The data contained in this object
     * should not change during the operation of the system.
     */
    public static interface Properties extends SystemObject.Properties  {


        /**
         * Retrieves the bus number on which this ScsiTarget
         * device is located.
         *
         * @return the bus number of this ScsiTarget device
         */
        public int getBusNumber();


        /**
         * Retrieves the id number of this ScsiTarget.  The
         * id number is defined by the switches on the device.
         *
         * @return the id number of this ScsiTarget device
         */
        public int getTargetID();


        /**
         * Retrieves the product id string for this ScsiTarget.
         *
         * @return the product id string for this ScsiTarget
         */
        public String getProductID();


        /**
         * Retrieves the vendor id string for this ScsiTarget.
         *
         * @return the vendor id string for this ScsiTarget
         */
        public String getVendorID();


        /**
         * Retrieves the revision string for this ScsiTarget.
         *
         * @return the reivsion string for this ScsiTarget
         */
        public String getRevision();
	}
}
