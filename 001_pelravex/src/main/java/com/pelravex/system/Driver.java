/*
 * Driver pairs a SystemObject with a Properties source that supplies its name, vendor,
 * description, file name, version and type. Vendor and version are captured once at construction,
 * with null replaced by "unknown", while description, file name and type are read from properties
 * on each call. toString appends these fields to the superclass text, and the backing file is
 * resolved through the SystemMonitor singleton rather than held by the driver.
 */
package com.pelravex.system;

import java.io.File;

public class Driver extends SystemObject {
    public final Properties properties;
    private final String vendor;
    private final String version;

    /**
     * Builds a driver with no parent, wrapping the raw handle value, auxiliary ID and identifier
     * in a Handle before delegating to the main constructor.
     */
    protected Driver(Properties properties, long handle, String name, String auxiliaryID, String identifier) {
        this(null, new Handle(handle, auxiliaryID, identifier), name, properties);
    }

    protected Driver(SystemObject parent, Handle handle, String name, Properties properties) {
        super(parent, handle, name, properties);
        this.properties = properties;
        // A null vendor or version becomes "unknown" here, so getVendorName and getVersion never
        // return null, unlike getDescription and getFileName, which pass through whatever
        // properties returns.
        String vendor = properties.getVendorName();
        this.vendor = (vendor != null) ? vendor : "unknown";
        String version = properties.getVersion();
        this.version = (version != null) ? version : "unknown";
    }

    public String getName() {
        return super.getName();
    }

    public String getVendorName() {
        return vendor;
    }

    public String getDescription() {
        return properties.getDescription();
    }

    public final String getFileName() {
        return properties.getFileName();
    }

    public final Type getType() {
        return properties.getType();
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns a string representation of this driver
     * @return a string representation of this driver
     *@see Object#toString()
     */
    public String toString() {
        String str = super.toString();
        // The buffer starts at the superclass text length plus 1024 characters to leave room for
        // the appended fields.
        StringBuffer buffer = new StringBuffer(str.length() + 1024);
        buffer.append(str).append(" {Driver= Filename: ").append(getFileName());
        buffer.append(", Vendor: ").append(getVendorName()).append(", Description: ");
        buffer.append(getDescription()).append(", Version: ").append(getVersion());
        return buffer.append(", type: ").append(getType()).append('}').toString();
    }

    /**
     * Drivers supply no event dispatcher of their own, so this returns null.
     */
    protected Object getEventDispatcher() {
        return null;
    }

    /**
     * Returns the file linked to this driver
     *
     * @return the file linked to this driver
     * @throws UnsupportedOperationException if the file is not available
     */
    protected final File getFile() throws UnsupportedOperationException {
        // The file is looked up on each call through the SystemMonitor singleton with this driver
        // as the key.
        return SystemMonitor.getInstance().getFile(this);
    }

    /**
    * Defines a driver type
    */
    public static class Type
    {
        private final String type;

        protected Type(String type) {
            this.type = type;
        }

        /**
            * Returns a string associated with this type
            * @return a string associated with this type
            * @see Object#toString()
            */
        public final String toString() {
            return type;
        }
    }

    protected static abstract class Factory extends SystemObject.Factory {
        protected static class Probe extends SystemObject.Factory.Probe {
            /**
             * Probe scores weigh a vendor name match highest at 2000, then a name match at 1000,
             * then a version match at 300.
             */
            static public final int VENDOR_NAME_MATCH = 2000;
            static public final int NAME_MATCH = 1000;
            static public final int VERSION_MATCH = 300;

            protected Probe(Driver driver, int score) {
                super(driver, score);
            }
        }
    }

    public interface Properties extends SystemObject.Properties {
        String getName();
        String getVendorName();
        String getDescription();
        String getFileName();
        String getVersion();
        Type getType();
    }
}
