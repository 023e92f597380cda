package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.storage.StorageMediaManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

/** Represents an ATA or ATAPI device connected to one of the IDE bus controllers.
 * 
 */
public abstract class AtaDevice extends Device {

    /** Provides access to read-only system provided AtaDevice.Properties. */
    public final Properties properties;
    private static final String INTERFACE_TYPE = "ATA";

    private final String vendor;
    private final String location;

    /** ATA devices need to register a subclass of SystemObject.Factory as their base class
     * factory.
     * @see SystemObject
     * @see #Factory
     */
    static {
        // Runs when AtaDevice is initialised, so the ATA base factory is registered once the class
        // loads. AtapiDevice registers its own factory the same way.
        registerBaseClassFactory(AtaDevice.class, new Factory());
    }

    /**
     * The model number serves both as the device name passed to Device and as the source of the
     * vendor name.
     */
    AtaDevice(Device parent, SystemObject.Handle handle, Properties properties) {
        super(parent, handle, properties.getModelNumber(), properties);
        this.properties = properties;
        // Vendor is the first space-separated word of the model number, e.g. "ACME DRIVE 200"
        // gives "ACME". An empty or all-space model number leaves it null.
        StringTokenizer st = new StringTokenizer(properties.getModelNumber()," ");
        if (st.hasMoreTokens()) {
          vendor = st.nextToken();
        }
        else {
          vendor = null;
        }
        // Device number 0 is Master and 1 is Slave. Any other value, e.g. 2, gives "Device 2".
        int devNum = properties.getDeviceNumber();
        if (devNum == 0) {
          location = "Master";
        }
        else if (devNum == 1) {
          location = "Slave";
        }
        else {
          location = "Device " + devNum;
        }
    }//constructor

///////////////////////////////////////////////////////////////////////////////
// ATA Abstracts Implemented

    public String getVendorName() {
        return vendor;
    }

    public String getRevision() {
        return properties.getRevision();
    }

    public String getDeviceType() {
        return "ATA storage";
    }

    public String getInterfaceType() {
        return INTERFACE_TYPE;
    }

    public final String getLocation() {
      return location;
    }
    
///////////////////////////////////////////////////////////////////////////////
// ATA Properties Definition

    /** Defines the read-only system-provided properties available to 
     * AtaDevice objects.
     * @see SystemObject.Properties
     */
    public interface Properties extends SystemObject.Properties {
        /** Returns the ATA device's model number. */
        public String getModelNumber();
        /** Returns the ATA device's firmware revision number. */
        public String getRevision();
        /** Returns 0 or 1 for master or slave. */
        public int getDeviceNumber();
    }//Properties
    

//////////////////////////////////////////////////////////////////////////////
// ATA Factory implementation

/** Provides the system-driven probe that selects, among the registered
     * factories, the one able to provide an object for the ATA device
     * whose attributes are contained in a given system provided Properties object.
     * @see SystemObject.Factory
     * @see #probe
     */
    protected static class Factory 
        extends SystemObject.Factory 
    {
        
        /**
         * Read once when the factory class initialises. Set this system property to true to log
         * every probe comparison.
         */
        static final boolean DEBUG = Boolean.getBoolean("com.pelravex.system.device.ata.verbose");

    	/** Register a factory for probing ATA devices.
     	 * The relative priority of this probe factory will depend on how
     	 * many of the device's property attributes it matches.
     	 * @param factory The factory to be attempted in probes of ATA devices.
     	 */
    	public static final void register(Factory factory) {
        	// Appended in registration order with no duplicate check, so a factory registered
        	// twice is probed twice.
        	FACTORIES.add (factory);
    	}

    	private static final Collection<Factory> FACTORIES = new ArrayList<Factory>();
    	
        /** Initiates probing of all registered factories for a
         * system object for an ATA device 
         * according to the attributes of the device provided as system
         * properties.  Also starts the probe object selected by this probe.
         * @param ataProps is the system Properties object describing the attributes
         * of the current device.
         */
        protected final SystemObject probe(SystemObject parentObject, SystemObject.Handle handle,
                SystemObject.Properties ataProps) {
            // The cast requires the system to pass AtaDevice.Properties to the ATA factory.
            Properties properties = (Properties)ataProps;
            Device parent = (Device)parentObject;
    	    // Starts from the no-match sentinel. The identity test after the loop tells whether
    	    // any factory produced an object.
    	    Probe probe = Probe.PROBE_EMPTY;
    	    if (FACTORIES.size() != 0) {
    	        for (Factory f : FACTORIES) {
    	            try {
            	        // Calls the Probe-returning overload that subclasses override. A null
            	        // result counts as no match.
            	        Probe candidate = f.probe(parent, handle, properties);
            	        // Only a candidate ranking strictly above the current best replaces it, so
            	        // on a tie the earlier registered factory is kept. A candidate without a
            	        // SystemObject is dropped with a warning.
            	        if (candidate != null && candidate.compareTo(probe) > 0) {
            	            SystemObject css = candidate.getSystemObject();
            	            if (css != null) {
                	            if(DEBUG)
                                    probeMessage(candidate, probe, true);
            	                probe = candidate;
            	            }
            	            else {
            	                System.err.println(
            	                        "Warning: Ignoring ATA probe with score of " +
            	                        candidate.getScore() + " that has no object.");
            	            }
            	        }
            	        else if(DEBUG)
            	            probeMessage(probe, candidate, false);
    	            }
    				catch(Throwable th) {
    				    // A failing factory is reported and skipped, so the remaining factories
    				    // are still probed.
    				    th.printStackTrace();
    				}
    	        }
    	    }

    	    if (probe == Probe.PROBE_EMPTY) {
    	        // No factory produced an object, so fall back to this class's own probe, which
    	        // always builds an AtaStorage.
    	        probe = probe(parent, handle, properties);
    	    }

    	    // Only the selected probe is started, so only its device gets a storage media
    	    // listener.
    	    probe.start();
            return probe.getSystemObject();
        }

        /** Perform a probe of AtaDevice.Properties to determine whether
         * there exists a base class implementation of a AtaDevice object.
         * 
         * @param properties is the AtaDevice.Properties defining the ATA device.
         */
        protected AtaDevice.Factory.Probe 
                probe(Device parent, SystemObject.Handle handle, Properties properties) {
              // Base implementation. Subclass factories override this to return their own device
              // and score, or null for no match.
              AtaDevice device = new AtaStorage(parent, handle, properties);
              return new Probe(device, Probe.DEFAULT);
        }//probe

        //////////////////////////////////////////////////////////////////////////
        // Implementors need to subclass Factory.Probe

        /** Provides a subclass specific score-based probing capability 
         * where the implementor can specify a score associated with
         * the attributes matched.
         * @see SystemObject.Factory.Probe
         * @see Probe#PROBE_EMPTY
         * @see #MATCH_MODEL_NUMBER
         * @see #MATCH_REVISION
         */
        protected static final class Probe extends SystemObject.Factory.Probe {
            
            /** Factory algorithms should use MATCH scores to express the degree of
             * match between their probed implementation and the attributes of the 
             * underlying device.  The larger the score, the more relevant the match.
             * @see SystemObject.Factory.Probe#getScore
             */
            public static final int MATCH_MODEL_NUMBER      = 1000;
            public static final int MATCH_REVISION          = 500;
            /**
             * Score given to the built-in AtaStorage fallback, equal to a model number match
             * (1000).
             */
            static final int DEFAULT = MATCH_MODEL_NUMBER; 
            
            /** Identifies a no match probe with the smallest possible score.
             * @see #start
             */
            static final Probe PROBE_EMPTY = new Probe(null, Integer.MIN_VALUE);
            
            private final AtaDevice ataDevice;

            /** Creates a probe for a subclass of AtaDevice.
             * @param ataDevice is the probed SystemObject or null to indicate
             * that the probe did not find a value.
             * @param score is a value that express the quality of the probe
             * where large positive values are the most relevant.
             */
            public Probe(AtaDevice ataDevice, int score) {
                super(ataDevice, score);
                this.ataDevice = ataDevice;
            }//constructor
            
            /**
             * Registers the storage listener after the base start. PROBE_EMPTY and non-storage
             * devices fail the instanceof test and register nothing.
             */
            public void start() {
                super.start();
                if(ataDevice instanceof AtaStorage) {
                    AtaStorage ad = (AtaStorage)ataDevice;
                    StorageMediaManager.getInstance().addStorageMediaListener(
                            ad, ad.listener);
                }
            }

        }//class Probe

    }//class Factory

}//AtaDevice
