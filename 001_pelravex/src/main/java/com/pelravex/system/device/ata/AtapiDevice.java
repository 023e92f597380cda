package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.storage.StorageMediaManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Represents an  ATAPI device connected to one of the system's 
 * IDE bus controllers and accessed with the Ata Packet Interface.
 * 
 */
public class AtapiDevice extends AtaDevice {

    /** Provides access to read-only system provided AtapiDevice.Properties. */
    public final Properties properties;
    private static final String INTERFACE_TYPE = "ATAPI";

    /** ATAPI devices need to register a subclass of SystemObject.Factory as their base class
     * factory.
     * @see SystemObject
     * @see #Factory
     */
    static {
        // The superclass is initialised first, so AtaDevice's factory is registered before this
        // ATAPI one.
        registerBaseClassFactory(AtapiDevice.class, new Factory());
    }

    AtapiDevice(Device parent, SystemObject.Handle handle, Properties properties) {
        super(parent, handle, properties);
        // Same object as AtaDevice.properties, held under the ATAPI type so getDeviceType needs no
        // cast.
        this.properties = properties;
    }

///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        // Reached only by plain AtapiDevice objects, built for codes the factory switch does not
        // list, e.g. type 12 reads "Unknown ATAPI device (type 12)".
        return "Unknown ATAPI device (type " +
        	properties.getDeviceType() + ")";
    }

    /**
     * Final, so every ATAPI subclass reports ATAPI instead of the ATA value inherited from
     * AtaDevice.
     */
    public final String getInterfaceType() {
        return INTERFACE_TYPE;
    }



///////////////////////////////////////////////////////////////////////////////
// Atapi Properties Definition

    /** Defines the read-only system-provided properties available to 
     * AtapiDevice objects including the numeric peripheral device type reported
     * by ATAPI devices.
     * @see AtaDevice.Properties
     */
    public interface Properties extends AtaDevice.Properties {
        /** Returns the ATAPI peripheral device type code defined by SCSI standards. */
    	public int getDeviceType();
    }//Properties
    


//////////////////////////////////////////////////////////////////////////////
// Atapi Factory implementation

/** Provides the system-driven probe that selects, among the registered
     * factories, the one able to provide an object for the ATAPI device
     * whose attributes are contained in a given system provided Properties object.
     * @see SystemObject.Factory
     * @see #probe
     */
    protected static class Factory 
        extends SystemObject.Factory 
    {
        
        /**
         * Uses the same verbose system property as ATA probing.
         */
        static final boolean DEBUG = AtaDevice.Factory.DEBUG;
        
        public static final void register(Factory factory) {
            // Key -1 marks a factory consulted for every ATAPI device type.
            register(factory, -1);
        }
        
        public static final void register(Factory factory, int atapiDevType) {
            // A list per device type is created on first registration. Duplicates are not checked,
            // so a factory registered twice is probed twice.
            Collection<Factory> c = FACTORIES.get (atapiDevType);
            if (c == null) {
                c = new ArrayList<Factory>();
                FACTORIES.put (atapiDevType, c);
            }
            c.add (factory);
        }

        private static final Map<Integer,Collection<Factory>> FACTORIES = 
            new HashMap<Integer,Collection<Factory>>();

        /** Initiates probing of all registered factories for a
         * system object for an ATAPI device 
         * according to the attributes of the device provided as system
         * properties.  Also starts the probe object selected by this probe.
         * @param atapiProps is the system Properties object describing the attributes
         * of the current device.
         */
        protected final SystemObject probe(SystemObject parentObject, SystemObject.Handle handle,
                SystemObject.Properties atapiProps) {
              Properties properties = (Properties)atapiProps;
              Device parent = (Device)parentObject;
              Collection<Factory> c = null;
              // A device type of -1 consults only the factories registered for every type.
              // Otherwise the type-specific and generic lists are merged.
              int devType = properties.getDeviceType();
              if(devType == -1)
                  c = FACTORIES.get(-1);
              else
                  c = merge(FACTORIES.get(devType),FACTORIES.get(-1));
              
              // No factory list applies, so use the built-in type switch directly.
              if(c == null) {
                  Probe probe = probe(parent, handle, properties);
                  probe.start();
                  return probe.getSystemObject();
              }
              
              // Starts from the no-match sentinel, which the identity test after the loop relies
              // on.
              Probe probe = Probe.PROBE_EMPTY;
              for (Factory f : c) {
                  try {
                      Probe candidate = f.probe(parent, handle, properties);
                      // Only a strictly higher-ranked candidate replaces the best. A candidate
                      // without a SystemObject is dropped with a warning.
                      if (candidate != null && candidate.compareTo(probe) > 0) {
                          SystemObject css = candidate.getSystemObject();
                          if(css != null) {
                              if(DEBUG)
                                  probeMessage(candidate, probe, true);
                              probe = candidate;
                          }
                          else
                              System.err.println(
                                      "Warning: Ignoring ATAPI probe with score of " +
                                      candidate.getScore() + " that has no object");
                      }
                      else if(DEBUG)
                          probeMessage(probe, candidate, false);
                  } catch (Throwable th) {
                      // One failing factory is reported and skipped, and the rest are still
                      // probed.
                      th.printStackTrace();
                  }
            }// for

            // The built-in switch replaces the factory result when nothing matched, or when the
            // type is known and the winner scored below MATCH_DEVICE_TYPE. E.g. a factory scoring
            // 1000 for a type 5 device loses to the built-in AtapiCdRomDevice at 2000. With type
            // -1 any winner is kept. A replaced winner is never started.
            if ((probe == Probe.PROBE_EMPTY) || 
                ( (probe.getScore() < Probe.MATCH_DEVICE_TYPE) 
                 && (devType != -1) )) {
              probe = probe(parent, handle, properties);
          }//if

            // Starting registers the storage media listener for AtapiStorage devices only.
            probe.start();
            return probe.getSystemObject();
        }

        //////////////////////////////////////////////////////////////////////////
        // Atapi proberator selection is based on the Atapi peripheral device type code

        protected AtapiDevice.Factory.Probe 
        	probe(Device parent, SystemObject.Handle handle, Properties atapiProps) {
        	AtapiDevice device = null;
        	// Maps the peripheral device type code to its subclass. Both -1 and unlisted codes
        	// fall to a plain AtapiDevice. Every result gets score DEFAULT.
        	switch(atapiProps.getDeviceType()) {
        	    case AtapiDirectAccessDevice.DEVICE_TYPE:
        	      device = new AtapiDirectAccessDevice(parent, handle, atapiProps);
        	      break;
        	    case AtapiSequentialAccessDevice.DEVICE_TYPE:
        	      device = new AtapiSequentialAccessDevice(parent, handle, atapiProps);
        	      break;
        	    case AtapiPrinterDevice.DEVICE_TYPE:
        	      device = new AtapiPrinterDevice(parent, handle, atapiProps);
        	      break;
                case AtapiProcessorDevice.DEVICE_TYPE:
                  device = new AtapiProcessorDevice(parent, handle, atapiProps);
                  break;
                case AtapiWormDevice.DEVICE_TYPE:
                  device = new AtapiWormDevice(parent, handle, atapiProps);
                  break;
                case AtapiCdRomDevice.DEVICE_TYPE:
                  device = new AtapiCdRomDevice(parent, handle, atapiProps);
                  break;
                case AtapiScannerDevice.DEVICE_TYPE:
                  device = new AtapiScannerDevice(parent, handle, atapiProps);
                  break;
                case AtapiOpticalMemoryDevice.DEVICE_TYPE:
                  device = new AtapiOpticalMemoryDevice(parent, handle, atapiProps);
                  break;
                case AtapiMediumChangerDevice.DEVICE_TYPE:
                  device = new AtapiMediumChangerDevice(parent, handle, atapiProps);
                  break;
                case AtapiCommunicationsDevice.DEVICE_TYPE:
                    device = new AtapiCommunicationsDevice(parent, handle, atapiProps);
                    break;
                case AtapiSimplifiedDirectAccessDevice.DEVICE_TYPE:
                  device = new AtapiSimplifiedDirectAccessDevice(parent, handle, atapiProps);
                  break;
                case AtapiOpticalCardReaderDevice.DEVICE_TYPE:
                  device = new AtapiOpticalCardReaderDevice(parent, handle, atapiProps);
                  break;
                case AtapiUnknownDevice.DEVICE_TYPE:
                  device = new AtapiUnknownDevice(parent, handle, atapiProps);
                  break;
                default:
                    if(DEBUG) 
                        System.err.println("Unrecognized ATAPI device: " + handle.getIdentifier());
                    device = new AtapiDevice(parent, handle, atapiProps);
        	}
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
         * @see #MATCH_DEVICE_TYPE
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
             * For a device with a known type, a factory must score at least this to keep its
             * object over the built-in type switch.
             */
            public static final int MATCH_DEVICE_TYPE       = 2000;
            /**
             * Built-in probes score 2000, so they always meet the MATCH_DEVICE_TYPE threshold.
             */
            static final int DEFAULT = MATCH_DEVICE_TYPE; 
            
            /** Identifies a no match probe with the smallest possible score.
             * @see #start
             */
            static final Probe PROBE_EMPTY = new Probe(null, Integer.MIN_VALUE);
            
            private final AtapiDevice atapiDevice;

            /** Creates a probe for a subclass of AtapiDevice.
             * @param atapiDevice is the probed SystemObject or null to indicate
             * that the probe did not find a value.
             * @param score is a value that express the quality of the probe
             * where large positive values are the most relevant.
             */
            public Probe(AtapiDevice atapiDevice, int score) {
                super(atapiDevice, score);
                this.atapiDevice = atapiDevice;
            }//constructor

            public void start() {
                super.start();
                // Only AtapiStorage subclasses track media. Printer, processor, scanner,
                // communications and unknown devices, and PROBE_EMPTY, register nothing.
                if(atapiDevice instanceof AtapiStorage) {
                    AtapiStorage ad = (AtapiStorage)atapiDevice;
                    StorageMediaManager.getInstance().addStorageMediaListener(
                            ad, ad.listener);
                }
            }
            
        }//class Probe

    }//class Factory

}//AtapiDevice
