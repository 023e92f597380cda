/*
 * Finds PCI and SCSI devices and their drivers on Linux 2.6 kernels by walking sysfs, and reports
 * each one to the shared monitor. initPci and initScsi each register a factory under the bus's
 * devices directory, plus one device filter and one driver filter at matching list indexes. probe
 * uses only the filters already added. probe loads a helper module and lists each bus's devices,
 * then lists that bus's drivers when any device was reported, and finally drops the filter lists.
 * The probers built here later map each reported path back to a factory. That factory reads sysfs
 * attributes into properties and links the new object under its parent device.
 */
package com.pelravex.system;

import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.DeviceDriverManager;
import com.pelravex.system.device.DeviceManager;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiTarget;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/** 
 *  A {@code SystemMonitor} for Linux systems with 2.6.X kernels. 
 *
 *  @see SystemMonitor
*/
public class Linux26_SystemMonitor extends LinuxSystemMonitor {

    /**
     * Defaults to /sys and can be moved with the com.pelravex.linux.sysfs.mount system property.
     */
    static final String SYSFS = System.getProperty("com.pelravex.linux.sysfs.mount", "/sys");
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////// Instance Variables //////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    private List<DeviceFilter> deviceFilters = new ArrayList<DeviceFilter>();
    /**
     * Kept in step with deviceFilters: probe pairs the entries at the same index of both lists, so
     * each init method adds exactly one filter to each list.
     */
    private List<DriverFilter> driverFilters = new ArrayList<DriverFilter>();
    /**
     * Keyed by the bus devices directory, for example SYSFS/bus/pci/devices. createDeviceProber
     * looks up the parent directory of a reported absolute path, so a key must be that same File
     * path.
     */
    private final Map<File, DeviceFactory> deviceFactoryMap = new HashMap<File, DeviceFactory>();
////////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////// Constructors //////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    Linux26_SystemMonitor() {
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////// PCI ///////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void initPci() {
        // Both filters share this name, which is used only in the warnings printed by probeDevices
        // and probeDrivers.
        final String protocol = "PCI";
        // Entries here are resolved with getCanonicalPath in probeDevices, and their absolute
        // paths keep this directory as their parent.
        final File busDevNode = new File(SYSFS, "bus/pci/devices");
        // Stored under the same File that the device filter returns, so a device reported from
        // this directory finds this factory again through createDeviceProber.
        deviceFactoryMap.put(busDevNode, new PciDeviceFactory());
        // Lists only directories whose names parse as a PCI address.
        deviceFilters.add(new DeviceFilter() {
            public boolean accept(File node) {
                return isValidPciNode(node);
            }
            public File getProtocolPath() {
                return busDevNode;
            }
            public String getProtocol() {
                return protocol;
            }
        });
        // Treats every subdirectory of the drivers directory as a driver, and counts as a driven
        // instance only an entry whose name is a PCI address.
        driverFilters.add(new DriverFilter() {
            public boolean accept(File node) {
                return node.isDirectory();
            }
            // Relative path; probeDrivers resolves it against SYSFS.
            public String getProtocolPath() {
                return "bus/pci/drivers";
            }
            public String getProtocol() {
                return protocol;
            }
            public boolean isValidInstance(File node) {
                return isValidPciNode(node);
            }
        });
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////// SCSI ///////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void initScsi() {
        // The SCSI counterpart of initPci: the same factory key, filter pair and protocol name,
        // using SCSI address checks.
        final String protocol = "SCSI";
        final File busDevNode = new File(SYSFS, "bus/scsi/devices");
        // The key matches the device filter's path, for the same lookup that createDeviceProber
        // does for PCI.
        deviceFactoryMap.put(busDevNode, new ScsiDeviceFactory());
        deviceFilters.add(new DeviceFilter() {
            public boolean accept(File node) {
                return isValidScsiNode(node);
            }
            public File getProtocolPath() {
                return busDevNode;
            }
            public String getProtocol() {
                return protocol;
            }
        });
        // A driver is any subdirectory, and its instances are entries named as four
        // colon-separated decimal numbers.
        driverFilters.add(new DriverFilter() {
            public boolean accept(File node) {
                return node.isDirectory();
            }
            public String getProtocolPath() {
                // Relative to SYSFS, like the PCI driver path.
                return "bus/scsi/drivers";
            }
            public String getProtocol() {
                return protocol;
            }
            public boolean isValidInstance(File node) {
                return isValidScsiNode(node);
            }
        });
        // Starts modprobe for the SCSI generic module without waiting for it. Only a failure to
        // start the process is reported; its exit status is never read. ScsiDeviceFactory later
        // looks for a generic link under each device, which this module's presence can affect.
        try {
            Runtime.getRuntime().exec("/sbin/modprobe sg");
        } catch(IOException ioe) {
            System.err.println("Unable to load SCSI generic driver.");
            ioe.printStackTrace();
        }
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////// Probe ////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void probe() {
        // Stays null if modprobe cannot be started. The later wait then counts as status 0 and
        // driver probing still happens.
        Process p = null;
        try {
            // Checked before modprobe is started. If the proc entry already exists it is sent a
            // rescan request; otherwise a shutdown hook is registered to remove the module.
            File rescan = new File("/proc/attocfg");
            boolean exists = rescan.exists();
            
            Runtime runtime = Runtime.getRuntime();
            // Started without waiting. Its exit status is collected inside the loop below, only
            // for a bus that yielded devices.
            p =runtime.exec(new String[] {"modprobe", "attocfg"});
            
            if(exists) {
                FileOutputStream fos = new FileOutputStream(rescan);
                try {
                    // Writes the six ASCII bytes of the word "rescan" into the proc entry.
                    fos.write(new byte[] {'r', 'e', 's', 'c', 'a', 'n'});
                } finally {
                    fos.close();
                }
            } else {
                // Runs rmmod for the module when the JVM shuts down. A failure to start rmmod is
                // only printed.
                runtime.addShutdownHook(new Thread(new Runnable() {
                    public void run() {
                        try {
                            runtime.exec(new String[] {"rmmod", "attocfg"});
                        } catch(IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }, "sysfs driver uninstall"));
            }
        } catch(IOException ioe) {
            // Reached if either modprobe or the proc write fails. The process field may still be
            // set if the write failed after modprobe started.
            System.err.println("Error: Unable to load sysfs driver");
            ioe.printStackTrace();
        }
        
        // Walks the two filter lists by the same index. A bus's drivers are probed only when
        // probeDevices reported at least one of its devices.
        for(int i = 0; i < deviceFilters.size(); i++) {
            DriverFilter filter = driverFilters.get(i);
            if(probeDevices(deviceFilters.get(i)) && filter != null) {
                try {
                    // Waits for modprobe before reading driver directories. A nonzero exit code
                    // only prints a warning, and driver probing continues. On later passes waitFor
                    // returns the same status at once, because the process has already ended.
                    int err = p == null ? 0 : p.waitFor();
                    if(err != 0) {
                        System.err.println("Warning: sysfs driver load returned: " + err);
                    }
                } catch(InterruptedException ie) {
                    ie.printStackTrace();
                }
                // Runs after the wait, so drivers are listed once the module load has finished.
                probeDrivers(filter);
            }
        }

        // Released once every bus has been probed; from here on this instance keeps only
        // deviceFactoryMap for later lookups.
        deviceFilters = null;
        driverFilters = null;
        
        // The superclass probe runs only after every device and driver above has been reported.
        super.probe();
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////// Cleanup /////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void cleanup() {        
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////// override /////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected ObjectProber createDeviceProber(Object cookie, 
                                              long handle, 
                                              String auxiliaryID, 
                                              String identifier) {
        // auxiliaryID here is the absolute link path that probeDevices passed, for example
        // SYSFS/bus/pci/devices/0000:00:1f.2. Its parent directory is the key into
        // deviceFactoryMap.
        return new ObjectProber(cookie, handle, auxiliaryID, identifier) {
            @Override
            public OsObjectFactory getFactory() {
                File protocolPath = new File(auxiliaryID).getParentFile();
                OsObjectFactory factory = deviceFactoryMap.get(protocolPath);
                // A missing factory only prints a warning, and null is handed back to the caller.
                if(factory == null) {
                    System.err.println("Warning: No OS factory found.");
                }
                
                return factory;
            }
            @Override
            public int getObjectDepth() {
                // Depth is the length of the canonical path. Any device whose path extends
                // another's therefore gets a larger depth; for example, a 40-character bridge path
                // and a 53-character path below it give 40 and 53.
                return identifier.length();
            }            
        };
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected ObjectProber createDriverProber(Object cookie, 
                                              long handle, 
                                              String auxiliaryID, 
                                              String identifier) { 
        return new ObjectProber(cookie, handle, auxiliaryID, identifier) {
            @Override
            public OsObjectFactory getFactory() {
                // One shared factory serves drivers on every bus. It caches properties per driver
                // name.
                return DriverFactory.INSTANCE;
            }
            @Override
            public int getObjectDepth() {
                // One more than the depth a device prober gives the same canonical path, so a
                // driver always gets a greater depth than the device it is reported with.
                return identifier.length() + 1;
            }            
        };
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected File getFile(SystemObject so) throws UnsupportedOperationException {
        // Returns the first entry under the object's identifier directory whose name starts with
        // host. It returns null when the directory cannot be listed or holds no such entry. With
        // several matches, the pick follows listFiles order, which is not specified.
        File[] paths = new File(so.identifier).listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().startsWith("host");
            }
        });
        
        return paths != null && paths.length > 0 ? paths[0] : null;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////// utility ////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static boolean probeDevices(DeviceFilter filter) {
        // The filter doubles as the FileFilter, so only accepted entries are listed. A null result
        // means the directory is missing or unreadable.
        File[] devices = filter.getProtocolPath().listFiles(filter);
        if(devices == null || devices.length == 0) {
            if(VERBOSE) {
                System.err.println(new StringBuilder("Warning: No ").append(filter.getProtocol())
                        .append(" devices ").append("were found.").toString());
            }
            return false;
        }

        String devPath;
        int added = 0;
        for(File d : devices) {
            try {
                devPath = d.getCanonicalPath();            
                // Passes handle 0, the absolute link path as auxiliaryID and the canonical path as
                // identifier. The auxiliaryID keeps the bus directory that createDeviceProber
                // needs to find the factory.
                MONITOR.deviceAdded(devPath, 0, d.getAbsolutePath(), devPath);
                // Counts only devices whose link resolved; a link that fails to resolve is printed
                // and skipped.
                added++;
            } catch(IOException ioe) {
                System.err.println(new StringBuilder("Error while resolving ").append(filter.getProtocol())
                                    .append(" symlink \"").append(d.getName()).append("\": ")
                                    .append(ioe.toString()).toString());
            }
        }

        // True only when at least one device was reported, which is what lets probe go on to
        // probeDrivers for this bus.
        return added != 0;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void probeDrivers(DriverFilter filter) {
        // Each accepted entry is taken as one driver directory.
        File[] drivers = new File(SYSFS, filter.getProtocolPath()).listFiles(filter);
        if(drivers == null || drivers.length == 0) {
            if(VERBOSE) {
                System.err.println(new StringBuilder("Warning: No ").append(filter.getProtocol())
                        .append(" drivers ").append("were found.").toString());
            }
            return;
        }
        String driverPath;
        String devPath;
        for(File driver : drivers) {
            // Keeps only entries that pass the bus's instance check, so entries not named as bus
            // addresses are skipped.
            File[] instances = driver.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return filter.isValidInstance(file);
                }
            });

            // A driver with no matching entries is skipped, with a warning only in verbose mode.
            if(instances == null || instances.length == 0) {
                if(VERBOSE) {
                    System.err.println("Warning: No devices are driven by " + driver.getAbsolutePath());
                }
                continue;
            }
            
            // The driver directory becomes auxiliaryID; DriverFactory takes the module name from
            // its last path component.
            driverPath = driver.getAbsolutePath();
            for(File instance : instances) {
                try {
                    devPath = instance.getCanonicalPath();
                    // The identifier is the canonical device path, the same string probeDevices
                    // reported for the device. DriverFactory.getProperties looks the device up by
                    // it.
                    MONITOR.driverLoaded(devPath, 0, driverPath, devPath);
                } catch(IOException ioe) {                
                    System.err.println("Error while resolving device link: " 
                                       + instance.getAbsolutePath() + ": " + ioe.toString());
                }
            }
        }
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////// PCI ////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////////// 
    private static final class PciDeviceFactory extends DeviceFactory {
        /**
         * Created only in initPci, which registers the single instance in deviceFactoryMap.
         */
        private PciDeviceFactory() {}
////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////// override ///////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
        static final Class<PciDevice> TARGET_CLASS = initClass(PciDevice.class);
////////////////////////////////////////////////////////////////////////////////////////////////////    
        @Override
        protected Class<PciDevice> getFamilyClass(Map<?,?> propList,
                                                  long handle,
                                                  String auxiliaryID,
                                                  String identifier) {
            return TARGET_CLASS;                                            
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        final protected Map<Object, ?> getNativeProperties(long handle, 
                                                             String auxiliaryID, 
                                                             String identifier) 
                                                             throws EventDispatchException {
            // Reads the first 64 bytes of the device's config attribute. Any read that returns
            // fewer bytes, including -1 at end of file, fails the probe with an
            // EventDispatchException.
            byte[] configSpace = new byte[64];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(identifier, "config"));
                
                if(configSpace.length != fis.read(configSpace)) {
                    throw new EventDispatchException("Buffer underrun!", null,
                                                     handle, auxiliaryID, identifier);
                }
                
                // The whole 64-byte buffer is wrapped as the native property map.
                return new PciPropertyMap(configSpace);
            } catch(IOException ioe) {
                // I/O failures are wrapped with the handle and both paths, so the caller sees
                // which device failed.
                throw new EventDispatchException(null, handle, auxiliaryID, identifier, ioe);
            } finally {
                // Errors on close are ignored, so they never replace the result or an earlier
                // exception.
                try {
                    if(fis != null) {
                        fis.close();
                    }
                } catch(IOException ioe) {}
            }
        }

////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        protected SystemObject.Properties getProperties(Map<?, ?> propList, 
                                           long handle, 
                                           String auxiliaryID, 
                                           String identifier) {
            // Each ID falls back to -1 when the map does not hold it.
            int revision = (int)getNumber(propList, 
                                          PciPropertyMap.REVISION,
                                          -1);
            int vendorID = (int)getNumber(propList, 
                                          PciPropertyMap.VENDOR_ID,
                                          -1);
            int deviceID = (int)getNumber(propList, 
                                          PciPropertyMap.DEVICE_ID,
                                          -1);
            int subsysID = (int)getNumber(propList, 
                                          PciPropertyMap.SUBSYSTEM_ID,
                                          -1);
            int ssvid = (int)getNumber(propList, 
                                          PciPropertyMap.SUBSYSTEM_VID,
                                          -1);
            int clscode = (int)getNumber(propList, 
                                          PciPropertyMap.CLASS_CODE,
                                          -1);
            // parse the pffddffff number
            StringTokenizer st = new StringTokenizer(new File(identifier).getName(), ":.");
            // A name such as 0000:00:1f.2 splits on colons and dots into domain, bus, device and
            // function tokens. The first token, the domain, is discarded.
            if(st.hasMoreTokens()) {
                st.nextElement();
            }
            // For 0000:00:1f.2 this gives bus 0, device 0x1f = 31 and function 2. Bus and device
            // are read as hex and function as decimal; a missing token gives -1.
            int busNum = st.hasMoreTokens() ? Integer.parseInt(st.nextToken(), 16) : -1;
            int devNum = st.hasMoreTokens() ? Integer.parseInt(st.nextToken(), 16) : -1;
            int funcNum = st.hasMoreTokens() ? Integer.parseInt(st.nextToken(), 10) : -1;
            
            return new PciProperties(propList, vendorID, deviceID, revision, clscode, 
                                            subsysID, ssvid, busNum, devNum, funcNum, null);
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        protected Device getParentDevice(String identifier) {
            // Uses the parent directory of the canonical device path.
            File parent = new File(identifier).getParentFile();
            if(parent != null) {
                // The lookup returns whatever the device manager holds under the parent's absolute
                // path, or null if it holds nothing there.
                if(!parent.getName().startsWith("pci")) {
                    // the trailing /pci# is the implicit root
                    // anything else is an extended PCI device (PCIe, PCI2PCI)
                    return (Device)DEVICE_MANAGER.objects.get(parent.getAbsolutePath());
                } else {
                    return ROOT_DEVICE;
                }
            }
            
            // Reached only when the path has no parent directory.
            return null;
        }

////////////////////////////////////////////////////////////////////////////////////////////////////
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////// SCSI ///////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static class ScsiDeviceFactory extends DeviceFactory {
        /**
         * Created only in initScsi.
         */
        private ScsiDeviceFactory() {}
////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////// override ///////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
        static final Class<ScsiDevice> TARGET_CLASS = initClass(ScsiDevice.class);
////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        protected Class<ScsiDevice> getFamilyClass(Map<?,?> propList,
                                                   long handle,
                                                   String auxiliaryID,
                                                   String identifier) {
            // Every object this factory builds belongs to the ScsiDevice family.
            return TARGET_CLASS;   
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        protected Map<String, ?> getNativeProperties(long handle, 
                                                     String auxiliaryID, 
                                                     String identifier) 
                                                     throws EventDispatchException {
            // The identifier is the canonical device directory. Each of the four attribute files
            // is read with one read call into a 16-byte buffer, so a longer value is cut at 16
            // bytes.
            File device = new File(identifier);
            Map<String, Object> properties = new HashMap<String, Object>();
            String[] keys = { "model", "vendor", "rev", "type" };
            FileInputStream fis = null;
            for(String key : keys) {
                byte[] data = new byte[16];
                try {                        
                    fis = new FileInputStream(new File(device, key));
                    // A file that cannot be opened or read is printed and its key is left out. The
                    // remaining keys are still read.
                    fis.read(data);
                    // trim strips every character at or below space, which removes both a trailing
                    // newline and the zero bytes left in an unfilled buffer.
                    properties.put(key, new String(data).trim());
                } catch(IOException ioe) {
                    System.err.println("Error reading " + key + ": " + ioe.toString());
                } finally {
                    try {
                        if(fis != null) {
                            fis.close();
                        }
                    } catch(IOException ioe) {}
                }
            }
            
            // When a generic link exists, the last name of its canonical target is placed under
            // /dev. For example, a target ending in sg0 gives /dev/sg0, stored under the key sg as
            // a File.
            File generic = new File(identifier, "generic");
            if(generic.exists()) {
                try {
                    File sg = new File("/dev", generic.getCanonicalFile().getName());
                    properties.put("sg", sg);
                } catch(IOException ioe) {
                    // A failure to resolve the link only leaves sg out; the other properties are
                    // still returned.
                    System.err.println("Unable to resolve sg link for " + identifier);
                    ioe.printStackTrace();
                }
            }

            return properties;
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        protected SystemObject.Properties getProperties(Map<?,?> propList, 
                                           long handle, 
                                           String auxiliaryID, 
                                           String identifier) {
            // A name such as 2:0:3:1 splits into four colon-separated fields, and the last three
            // (0, 3 and 1) are passed as integers. The first field is not passed. If any of these
            // three fields is missing or not a number, this throws.
            String[] parts = new File(identifier).getName().split(":");
            return new ScsiProperties(propList, getString(propList, "model", null),
                                                getString(propList, "vendor", null),
                                                getString(propList, "rev", null),
                                                (int)getDecimalValue(propList, "type", -1),
                                                Integer.parseInt(parts[1]),
                                                Integer.parseInt(parts[2]),
                                                Integer.parseInt(parts[3]));
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        protected void processObjectCreated(Object cookie, SystemObject parent, SystemObject so) {
            // Only when a multipath target factory exists is a target probed for each SCSI device.
            // The target's identifier is the device path without its last component, so
            // /a/b/2:0:3:1 gives /a/b.
            if(MP_TARGET_FACTORY != null && so instanceof ScsiDevice) {
                ScsiDevice.Properties sp = (ScsiDevice.Properties)so.properties;
                ScsiTarget.Properties props = new ScsiTargetProperties(sp);
                long handle = 0;
                String identifier = so.identifier.substring(0, so.identifier.lastIndexOf('/'));
                ScsiTarget target = (ScsiTarget)MP_TARGET_FACTORY
                                                        .probe(parent, new SystemObject.Handle(
                                                               handle, // flat/sysfs 
                                                               "", identifier), props);
                if(target != null) {
                    // addDevice runs only when SCSI_TARGETS.add returns true, placing the target
                    // under the original parent. In either case the target then becomes the parent
                    // passed on for this device.
                    if(SCSI_TARGETS.add(target)) {
                        addDevice(identifier, (Device)parent, (Device)target);
                    }
                    parent = (SystemObject)target;
                }
            }
            
            // Links the device under the parent chosen above: the target when one was probed,
            // otherwise the parent from getParentDevice.
            super.processObjectCreated(cookie, parent, so);
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        protected Device getParentDevice(String identifier) {
            // Climbs to the first ancestor whose name starts with host, then steps up once more.
            // For example, /x/ctrl/host2/target2:0:3/2:0:3:1 gives /x/ctrl, which is then looked
            // up in the device manager.
            File parent = new File(identifier).getParentFile();
            // With no host ancestor the climb ends at null, and the method returns null.
            while(parent !=  null) {
                if(parent.getName().startsWith("host")) {
                    parent = parent.getParentFile();
                    break;
                }
                parent = parent.getParentFile();
            }
            
            return parent != null
                   ? (Device)DEVICE_MANAGER.objects.get(parent.getAbsolutePath()) : null;
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
    }
////////////////////////////////////////////////////////////////////////////////////////////////////   
    private static abstract class DeviceFactory extends OsObjectFactory {
        /**
         * Shared by both device factories for parent lookups by absolute path.
         */
        static final ObjectManager DEVICE_MANAGER = DeviceManager.getInstance();
////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////// probe //////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
        abstract protected Device getParentDevice(String identifier);
        /**
         * Runs the superclass probe, then resolves the parent from the new object's own identifier
         * and hands both to processObjectCreated. It is final, so subclasses change behaviour only
         * through getParentDevice and processObjectCreated. A null result skips linking.
         */
        @Override
        final protected SystemObject probe(Object cookie,
                                           long handle,
                                           String auxiliaryID,
                                           String identifier)
                                          throws EventDispatchException {
            SystemObject so = super.probe(cookie, handle, auxiliaryID, identifier);
            if(so != null) {
                processObjectCreated(cookie, getParentDevice(so.identifier), so);
            }
            return so;
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////// override ///////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        protected void processObjectCreated(Object cookie, SystemObject parent, SystemObject newObj) {
            // Default linking places the new device under its parent, passing the cookie through
            // unchanged.
            addDevice(cookie, (Device)parent, (Device)newObj);
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
    }

    
    
////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////// Driver /////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final class DriverFactory extends OsObjectFactory {
        
////////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////// constants /////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////    
        private static final ObjectManager MANAGER = DeviceDriverManager.getInstance();
        /**
         * Used to find the device a driver controls, by its canonical path.
         */
        private static final ObjectManager DEV_MAN = DeviceManager.getInstance();
        /**
         * The single instance that every driver prober returns.
         */
        private static final DriverFactory INSTANCE = new DriverFactory();
        /**
         * Cache keyed by driver name for the life of the class. A driver bound to several devices
         * is read once, and each of those devices gets the same map object.
         */
        private static final Map<String, Map<String, String>> DRIVER_PROPERTY_MAP =
                new HashMap<String, Map<String, String>>();
////////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////// probe /////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        protected SystemObject probe(Object cookie,
                                     long handle,
                                     String auxiliaryID,
                                     String identifier)
                                    throws EventDispatchException {
            // Only a DeviceDriver result is linked and returned; any other result, including null,
            // gives null.
            SystemObject so = super.probe(cookie, handle, auxiliaryID, identifier);
            if(so instanceof DeviceDriver) {
                processObjectCreated(cookie, null, so);
                return so;
            }
            return null;
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////// override ///////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        protected void processObjectCreated(Object cookie, 
                                            SystemObject parent, 
                                            SystemObject newObj) {
            DeviceDriver driver = (DeviceDriver)newObj;
            // Links the driver to the device it reports as controlled. The parent argument is not
            // used here.
            addDriver(cookie, driver.getControlledDevice(), driver);
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        protected SystemObject.Properties getProperties(Map<?, ?> propList,
                                                        long handle,
                                                        String auxiliaryID,
                                                        String identifier) {
            // The identifier is the canonical device path. The device must already be held by the
            // device manager under it, or the driver probe fails.
            Device device = (Device)DEV_MAN.objects.get(identifier);
            if(device == null) {
                throw new IllegalStateException("Could not find parent device internally");
            }
            // Every driver from this factory is given type MAIN; missing keys are passed as null.
            return new DeviceDriverProperties(propList, device,
                                               getString(propList, "NAME", null),
                                               getString(propList, "AUTHOR", null),
                                               getString(propList, "DESCRIPTION", null),
                                               getString(propList, "FILENAME", null),
                                               getString(propList, "VERSION", null),
                                               DeviceDriver.Type.MAIN);
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        final protected Map<String, String> getNativeProperties(long handle, 
                                                         String auxiliaryID, 
                                                         String identifier)
                                                        throws EventDispatchException {
            // The module name is the last component of the driver directory. sd is looked up as
            // sd_mod, while NAME keeps the name as found.
            String moduleName = new File(auxiliaryID).getName();
            String driverName = moduleName;
            if(driverName.equals("sd")) {
                driverName = "sd_mod";
            }

            // check the cache first
            Map<String, String> properties = DRIVER_PROPERTY_MAP.get(driverName);
            // The first request for a driver name builds and caches the map. Later requests return
            // the cached map as it stands.
            if(properties == null) {
                // Keys are added to this map below, so it must be modifiable.
                properties = harvestDriverInfo(driverName);
                // Cached before the extra keys are added. Because the cache holds the same object,
                // those additions are visible to later lookups.
                DRIVER_PROPERTY_MAP.put(driverName, properties);
                properties.put("NAME", moduleName);
                // there's not as much info for loadable modules as for built-ins so manually
                // add the absolute path to the name, if found. this is linux specific hackery
                // and would not directly transferrable to another native implementation
                String path = getAbsolutePath(driverName);
                if(path != null) {
                    properties.put("FILENAME", path);
                }
                               
                // Only when VERSION is missing is info/file_version under the driver directory
                // read, up to 256 bytes in one call. A blank or unreadable file leaves VERSION
                // unset.
                if(!properties.containsKey("VERSION")) {
                    // grab the version info, if applicable
                    FileInputStream fis = null;
                    try {
                        File info = new File(auxiliaryID, "info");
                        fis = new FileInputStream(new File(info.getAbsolutePath(), "file_version"));
                        byte[] data = new byte[256];
                        fis.read(data, 0, data.length);
                        String version = new String(data).trim();
                        if(version.length() != 0) {
                            properties.put("VERSION", version);
                        }
                    } catch(IOException ioe) {
                    } finally {
                        if(fis != null) {
                            try { 
                                fis.close();
                            } catch(IOException ioe) {}
                        }
                    }
                }
            }
            
            return properties;
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        protected Class<DeviceDriver> getFamilyClass(Map<?,?> propList,
                                                     long handle,
                                                     String auxiliaryID,
                                                     String identifier) {
            // Every object this factory builds belongs to the DeviceDriver family.
            return DeviceDriver.class;   
        }
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////// utility /////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
        private String getAbsolutePath(String module) {
            // Looks for module.ko under /lib/modules/<OS.getVersion()>/kernel/drivers, one
            // top-level subdirectory at a time in listFiles order. It returns the first match, or
            // null if the tree or the file is absent.
            File f = new File("/lib/modules", OS.getVersion());
            if(f.exists()) {
                final FileFilter filter = new FileFilter() {
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                };
                String relativePath = "kernel" + File.separator + "drivers";
                File[] types = new File(f, relativePath).listFiles(filter);
                if(types == null || types.length == 0) {
                    return null;
                }
                
                String path;
                // For example, sd is searched as sd_mod.ko because of the renaming in
                // getNativeProperties.
                String name = module + ".ko";
                for(int i = 0; i < types.length; i++) {
                    path = findFile(types[i], name);
                    if(path != null) {
                        return path;
                    }
                }
            }
            
            return null;
        }        
////////////////////////////////////////////////////////////////////////////////////////////////////
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static boolean isValidPciNode(File node) {
        // Accepts a directory whose name splits on colons and dots into exactly four tokens: three
        // hex and a final decimal, as in 0000:00:1f.2. Too few tokens or bad digits throw, and the
        // catch below turns that into false.
        try {
            if(!node.isDirectory()) {
                return false;
            }
            
            StringTokenizer st = new StringTokenizer(node.getName(), ":.");
            Integer.parseInt(st.nextToken(), 16);
            Integer.parseInt(st.nextToken(), 16);
            Integer.parseInt(st.nextToken(), 16);
            Integer.parseInt(st.nextToken(), 10);                
            // A fifth token, as in 0000:00:1f.2.1, makes the name invalid.
            return !st.hasMoreElements();                                        
        } catch(RuntimeException rte) {
            return false;
        }
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static boolean isValidScsiNode(File node) {
        if(!node.isDirectory()) {
            return false;
        }
        
        // For example, 2:0:3:1 passes, 2:0:3 fails the count and host2 fails parsing. An empty
        // field inside the name also fails parsing.
        String[] parts = node.getName().split(":");
        
        for(int i = 0; i < parts.length; i++) {
            try {
                Integer.parseInt(parts[i]);
            } catch(NumberFormatException nfe) {
                return false;
            }
        }
        
        return parts.length == 4;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static String findFile(File directory, String fileName) {
        // Searches depth first: each subdirectory is searched fully before later siblings, and the
        // first file with a matching name wins.
        for(File candidate : directory.listFiles()) {
            if (candidate.isDirectory()) {
                String path = findFile(candidate, fileName);
                if (path != null) {
                    return path;
                }
            } else if (candidate.getName().equals(fileName)) {
                return candidate.getAbsolutePath();
            }
        }
        return null;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////// inner classes //////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static interface DeviceFilter extends FileFilter {
        /**
         * accept picks device entries from the absolute directory returned by getProtocolPath; the
         * protocol name is used only in messages.
         */
        public boolean accept(File node);
        public File getProtocolPath();
        public String getProtocol();
    }
    /**
     * Unlike DeviceFilter, getProtocolPath is relative to SYSFS. accept picks driver directories,
     * and isValidInstance picks device entries inside each of them.
     */
    private static interface DriverFilter extends FileFilter {
        public boolean accept(File node);
        public String getProtocolPath();
        public String getProtocol();
        public boolean isValidInstance(File node);
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
}
