/*
 * Picks a platform-specific system monitor at class load and turns native device and driver
 * notifications into queued probe and teardown work. The static initializer chooses a subclass by
 * operating system and may load the native library and call InitializeMonitor. It then runs
 * optional PCI and SCSI setup, registers a shutdown cleanup, and hands deferred probes to the
 * event dispatcher thread. Add and load notifications become ObjectProber tasks, which run on the
 * dispatcher at once or wait in setupTree, grouped by depth, until probe(). Remove and unload
 * notifications become ObjectTerminator tasks, and OsObjectFactory subclasses turn a native
 * handle's raw property map into typed Properties and a SystemObject.
 */
package com.pelravex.system;

import com.pelravex.jni.NativeLibrary;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.DeviceDriverManager;
import com.pelravex.system.device.DeviceManager;
import com.pelravex.system.device.ata.AtaDevice;
import com.pelravex.system.device.ata.AtapiDevice;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiTarget;
import com.pelravex.system.device.storage.StorageDevice;
import com.pelravex.system.device.storage.StorageMedia;
import com.pelravex.system.device.storage.StorageMediaManager;
import com.pelravex.system.device.usb.UsbDevice;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;
import com.pelravex.system.plugin.HugeScsiProcessor;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses provide the device prober and terminator factories and may override the init hooks,
 * processDeviceEvent and getFile. Only one instance exists, created reflectively by the static
 * initializer and reachable through getInstance().
 */
public abstract class SystemMonitor
{
   /**
    * Shared JVM-wide global logger; the nested factory's static initializer logs its reflective
    * loading failure through it.
    */
   protected static final Logger  LOG  = Logger.getGlobal();
   /**
    * Assigned once in the static initializer after the platform subclass is built; every deferred
    * probe in addProbeUnit goes through this instance's setupTree.
    */
   protected static final SystemMonitor  MONITOR;

   /**
    * Boolean.getBoolean is true only when the system property is the text "true", ignoring case;
    * any other value or an absent property leaves warnings about missing optional packages silent.
    */
   protected static final boolean VERBOSE  = Boolean.getBoolean(
      "com.pelravex.system.verbose");

   /**
    * Fixed device object whose overrides return constant strings instead of values read from
    * hardware.
    */
   public static final Device ROOT_DEVICE = new Device(
      null, 0L, "Root Device", "Root Device", "Root Device")
   {
      @Override public String getLocation()
         { return "N/A"; }
      @Override public String getDeviceType()
         { return "Motherboard"; }
      @Override public String getInterfaceType()
         { return "N/A"; }
      @Override public String getRevision()
         { return "Unknown"; }
      @Override public String getVendorName()
         { return "Unknown"; }
   };  // End of ROOT_DEVICE declaration

   /**
    * initClass runs DeviceDriver's static initializer before the lookup, so anything that
    * initializer registers in the shared factory map is in place when getClassFactory reads it;
    * loading OsObjectFactory here also runs its own static block.
    */
   protected static final SystemObject.Factory DRIVER_FACTORY =
      OsObjectFactory.getClassFactory(
         initClass(DeviceDriver.class));

   /**
    * Must be declared before the static block, because static initializers run in text order and
    * the block reads OS to choose the platform class.
    */
   static final OperatingSystem  OS =
      OperatingSystem.getInstance();

   //********************************************************************
   // SCSI targets
   //********************************************************************
   static final Set<ScsiTarget>  SCSI_TARGETS = new HashSet<ScsiTarget>();

   static {
      // Cleared only on the Linux branch that selects Linux26_SystemMonitor; while it stays true,
      // the native library is set up and InitializeMonitor is called below.
      boolean usesNativeLib = true;
      Object  monitor = null;

      // Reflection failures such as a missing class or constructor are wrapped at the catch below,
      // while the unsupported-platform Error is not an Exception and propagates unchanged.
      try {
         Class c = null;
         if ( OS.isWindows() )
            c = Class
                  .forName("com.pelravex.system.WindowsSystemMonitor");
         else if ( OS.isMacOSX() )
            c = Class
                  .forName("com.pelravex.system.MacOSXSystemMonitor");
         else if ( OS.isLinux() ) {
            // OS values below 67 select Linux24_SystemMonitor; 67 and above select
            // Linux26_SystemMonitor, the one platform branch that skips the native library.
            if ( OS.getValue() < 67 ) {
               c = Class
                     .forName("com.pelravex.system.Linux24_SystemMonitor");
            } else {
               c = Class
                     .forName("com.pelravex.system.Linux26_SystemMonitor");
               usesNativeLib = false;
            }
         } else
            throw new Error("\"" +
                            OS.getName() +
                            "\" is not a supported platform");

         // Requires a no-argument constructor; running it also runs the SystemMonitor constructor,
         // which registers the device listener before MONITOR is assigned.
         monitor = c.getDeclaredConstructor().newInstance();
      } catch (Exception e) {
         // Wrapping makes class initialization fail; any later use of SystemMonitor then gets
         // NoClassDefFoundError instead of a second attempt.
         throw new ExceptionInInitializerError(e);
      }

      // Assigned outside the try so the final field is written exactly once on the success path.
      MONITOR = (SystemMonitor) monitor;

      if ( usesNativeLib ) {
         // The anonymous subclass hands the three native module getters to NativeLibrary, and the
         // banner below calls those same getters only after this object for "System" has been
         // built.
         new NativeLibrary("System") {
            protected String  Native_GetVersion()
               { return SystemMonitor.GetModuleVersion(); }
            protected String  Native_GetTime()
               { return SystemMonitor.GetModuleTime(); }
            protected String  Native_GetDate()
               { return SystemMonitor.GetModuleDate(); }
         };
         System.out
               .println("*******************************************************");
         System.out.println("   Using System lib version " +
                            GetModuleVersion());
         System.out.println("   Built on " +
                            GetModuleDate() +
                            " at " +
                            GetModuleTime());
         System.out
               .println("*******************************************************");
         // InitializeMonitor receives the system thread group; a false result aborts class
         // initialization with OutOfMemoryError, which is an Error and so is not wrapped.
         if ( ! MONITOR
               .InitializeMonitor(SystemThreadGroup.getInstance()) )
            throw new OutOfMemoryError();
      }

      // Set to the text "true" on every platform, including the Linux path that never calls
      // InitializeMonitor.
      System.setProperty("com.pelravex.system.server", Boolean
            .toString(true));

      // getResource returns null when a class file is absent, so each optional subsystem is set up
      // only when its package is on this loader's class path.
      ClassLoader cl = SystemMonitor.class.getClassLoader();

      // PciDevice subsystem
      if ( cl
            .getResource("com/pelravex/system/device/pci/PciDevice.class") != null ) {
         MONITOR.initPci();
      } else if ( VERBOSE )
         System.err
               .println("Warning: The Pci package is not available.");

      // ScsiDevice subsystem
      if ( cl
            .getResource("com/pelravex/system/device/scsi/ScsiDevice.class") != null ) {
         MONITOR.initScsi();
      } else if ( VERBOSE )
         System.err
               .println("Warning: The Scsi package is not available.");

      // Forces HugeScsiProcessor's static initializer to run now, during monitor start-up, rather
      // than on its first use.
      initClass(HugeScsiProcessor.class);

      // Initialize the Handle Reaper
      Runtime.getRuntime().addShutdownHook(
         new Thread(SystemThreadGroup.getInstance(),
                    "System Handle Reaper") {
            // Runs in the system thread group at JVM shutdown and releases device objects first,
            // then storage media, through cleanup().
            public void run() {
               MONITOR.cleanup();
            }
         });

      // Startup probe tasks are handed to the dispatcher before its thread is started, unless a
      // Host of this process has started it already.
      MONITOR.probe();

      // Starts the dispatcher only if nothing else has, so probe tasks queued by probe() above are
      // waiting before its thread begins.
      if ( ! EventDispatcher.started )
         EventDispatcherThread.getInstance().start();
   }

   /**
    * Both connect and disconnect events go to the single processDeviceEvent hook, which does
    * nothing unless a subclass overrides it.
    */
   protected SystemMonitor()
   {
      DeviceManager.getInstance().addDeviceListener(
         new DeviceListener() {
            public void deviceConnected(DeviceEvent e)
               { processDeviceEvent(e); }
            public void deviceDisconnected(DeviceEvent e)
               { processDeviceEvent(e); }
         });
   }

   /**
    * Returns the instance built during class loading; calling this forces that whole start-up
    * sequence to run first.
    */
   public static SystemMonitor getInstance()
      { return MONITOR; }

   /**
    * Empty hooks; the static block calls initPci and initScsi only when their packages are
    * present, and subclasses put platform setup here.
    */
   protected void initPci()
   {}

   protected void initAta()
   {}

   protected void initScsi()
   {}

   protected void initFirewire()
   {}

   protected void initUsb()
   {}

   protected void initStorage()
   {}

   protected void initVolume()
   {}

   private void initPartitionScheme()
   {
      Class c = null;
   }

   /**
    * Walks setupTree in ascending key order, since it is a TreeMap of Integer depths; probes added
    * at depths 2, 0 and 1 are queued as 0, 1, 2, and within a depth in arrival order.
    */
   protected void probe()
   {
      // Create a list of objects to be probed in the correct order
      ArrayList<Runnable>  tasks = new ArrayList<Runnable>();
      for ( Map.Entry<Number, Collection<ObjectProber>> e : setupTree
            .entrySet() ) {
         tasks.addAll(e.getValue());
      }

      // Add the collected objects to probe to the EDT
      EventDispatcherThread.getInstance().addProbeTasks(tasks);
      // Drops the map once its tasks are handed off, so the deferral branch of addProbeUnit
      // depends on running before this call.
      setupTree = null;
   }

   /**
    * Closes objects held by the device manager before those held by the storage media manager.
    */
   protected void cleanup()
   {
      ObjectManager manager = DeviceManager.getInstance();
      manager.cleanup();

      manager = StorageMediaManager.getInstance();
      manager.cleanup();
   }

   protected void processDeviceEvent(DeviceEvent e)
   {}

   /**
    * Subclasses build a prober that knows how to classify and create the object for these native
    * event values; deviceAdded passes its result to addProbeUnit.
    */
   protected abstract ObjectProber createDeviceProber(
      Object cookie,
      long handle,
      String auxiliaryID,
      String identifier);

   protected abstract ObjectTerminator createDeviceTerminator(
      Object cookie,
      long handle,
      String auxiliaryID,
      String identifier);

   /**
    * Default for platforms without driver events: a driver load notification reaching driverLoaded
    * throws InternalError unless a subclass overrides this.
    */
   protected ObjectProber createDriverProber(
      Object cookie,
      long handle,
      String auxiliaryID,
      String identifier)
   {
      throw new InternalError("Unimplemented method");
   }

   protected ObjectTerminator createDriverTerminator(
      Object cookie,
      long handle,
      String auxiliaryID,
      String identifier)
   {
      throw new InternalError("Unimplemented method");
   }

   /**
    * Added devices may be deferred into setupTree during start-up, unlike removals, which always
    * go straight to the dispatcher queue.
    */
   protected void deviceAdded(
      Object cookie,
      long handle,
      String auxiliaryID,
      String identifier)
   {
      addProbeUnit(createDeviceProber(
         cookie, handle, auxiliaryID, identifier));
   }

   protected void deviceRemoved(
      Object cookie,
      long handle,
      String auxiliaryID,
      String identifier)
   {
      // The terminator is queued on the dispatcher no matter which thread reports the removal, so
      // it runs after any work already queued there.
      Runnable r = createDeviceTerminator(
         cookie, handle, auxiliaryID, identifier);
      EventDispatcherThread.getInstance().addEventProcessingModule(r);
   }

   protected void driverLoaded(
      Object cookie,
      long handle,
      String auxiliaryID,
      String identifier)
   {
      addProbeUnit(createDriverProber(
         cookie, handle, auxiliaryID, identifier));
   }

   protected void driverUnloaded(
      Object cookie,
      long handle,
      String auxiliaryID,
      String identifier)
   {
      Runnable r = createDriverTerminator(
         cookie, handle, auxiliaryID, identifier);
      EventDispatcherThread.getInstance().addEventProcessingModule(r);
   }

   /**
    * Default for platforms that have no file representation; callers must be ready for this
    * exception unless the subclass overrides it.
    */
   protected File getFile(SystemObject so)
      throws UnsupportedOperationException
   {
      throw new UnsupportedOperationException(
         "This system does not represent objects as files");
   }

   /**
    * On a thread of the system group the probe is queued for immediate processing; on any other
    * thread it is grouped by depth for the ordered start-up pass in probe().
    */
   private static void addProbeUnit(ObjectProber probe)
   {
      if ( Thread.currentThread().getThreadGroup().equals(
         SystemThreadGroup.getInstance()) )
         EventDispatcherThread.getInstance().addEventProcessingModule(
            probe);
      else {
         // Depth decides the order of the start-up pass; a negative depth cannot be placed and is
         // reported below instead.
         int depth = probe.getObjectDepth();
         if ( depth >= 0 ) {
            Number d = Integer.valueOf(depth);

            Collection<ObjectProber> c =
               MONITOR.setupTree.get(d);

            if ( c == null ) {
               c = new ArrayList<ObjectProber>();
               MONITOR.setupTree.put(d, c);
            }

            // contains uses equals, which ObjectProber here does not override, so only the same
            // probe instance counts as already present; in that case the second arrival's handle
            // is closed instead of queued.
            if ( ! c.contains(probe) )
               c.add(probe);
            else if ( probe.handle != 0 )
               SystemObject.CloseHandle(probe.handle);
         }

         // Ignore unknown...
         else {
            System.err.println(new StringBuilder(128)
               .append("Invalid object depth (")
               .append(depth)
               .append("):")
               .append("\n  Cookie:      ")
               .append(probe.cookie)
               .append("\n  Handle:      0x")
               .append(Long.toHexString(probe.handle))
               .append("\n  auxiliaryID: ")
               .append(probe.auxiliaryID)
               .append("\n  identifier:  ")
               .append(probe.identifier)
               .toString());

            // The rejected probe will never run, so its native handle is closed here rather than
            // left open.
            if ( probe.handle != 0 )
               SystemObject.CloseHandle(probe.handle);
         }
      }
   }  // End of addProbeUnit() method

   // Forces initialization of the given class
   static <T extends SystemObject> Class<T> initClass(Class<T> clazz)
   {
      // Class.forName with initialize set to true runs the static initializer if it has not yet
      // run and returns the same Class object.
      try {
         return (Class<T>)
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
      } catch (ClassNotFoundException cnfe) {
         // The class is already loaded by the time its literal is passed in, so this lookup is not
         // expected to fail.
         throw new Error("Should never be seen", cnfe);
      }
   }  // End of initClass() method

   /**
    * Instance field initialized before the constructor body runs; keys are Integer depths and
    * values keep probes in arrival order.
    */
   private Map<Number, Collection<ObjectProber>> setupTree =
      new TreeMap<Number, Collection<ObjectProber>>();

   /**
    * Holds the four values one native notification delivers, so probe and teardown tasks can run
    * later on the dispatcher with the same data.
    */
   abstract static class SystemChangeExecutor
      implements Runnable
   {
      protected final Object  cookie;
      protected final long handle;
      protected final String  auxiliaryID;
      protected final String  identifier;

      SystemChangeExecutor(
         Object cookie, long handle, String auxiliaryID, String identifier)
      {
         this.cookie = cookie;
         this.handle = handle;
         this.auxiliaryID = auxiliaryID;
         this.identifier = identifier;
      }
   }  // End of SystemChangeExecutor ADT

   protected abstract static class ObjectProber
      extends SystemChangeExecutor
   {
      ObjectProber(
         Object cookie, long handle, String auxiliaryID, String identifier)
      {
         super(cookie, handle, auxiliaryID, identifier);
      }

      /**
       * Returns early only when the factory produced an object; in every other outcome, including
       * a null result, a thrown error or a missing factory, the native handle is closed below.
       */
      public void run()
      {
         OsObjectFactory factory = getFactory();

         if ( factory != null ) {
            try {
               // On success the handle has been passed into the new object through
               // SystemObject.Handle, which is why this path skips the close below.
               SystemObject so = factory.probe(
                  cookie, handle, auxiliaryID, identifier);

               if ( so != null )
                  return;
            } catch (Throwable th) {
               // Any Throwable is printed and swallowed so one failed probe does not stop the
               // dispatcher from running later tasks.
               th.printStackTrace();
            }
         } else {
            System.err.println("\nWARNING:  No factory located" +
                               " for the new object: " +
                               "\n  Cookie:      " + cookie +
                               "\n  Handle:      0x" + Long.toHexString(
                                  handle) +
                               "\n  auxiliaryID: " + auxiliaryID +
                               "\n  identifier:  " + identifier +
                               "\n");
         }

         if ( handle != 0 )
            SystemObject.CloseHandle(handle);
      }

      public abstract OsObjectFactory getFactory();

      /**
       * Negative values make addProbeUnit reject the probe during start-up deferral.
       */
      public abstract int getObjectDepth();
   }

   protected abstract static class ObjectTerminator
      extends SystemChangeExecutor
   {
      protected ObjectTerminator(
         Object cookie, long handle, String auxiliaryID, String identifier)
      {
         super(cookie, handle, auxiliaryID, identifier);
      }

      /**
       * Removes the object registered under getManagerToken() and closes that object's handle,
       * then closes the handle carried by this event as well, even when lookup fails.
       */
      public void run()
      {
         try {
            ObjectManager manager = getManager();
            if ( manager != null ) {
               // The same token picks the manager and keys the object inside it, so it must match
               // the key used when the object was added.
               SystemObject so = manager.removeObject(getManagerToken());

               if ( so != null ) {
                  so.closehandle();
               } else
                  System.err
                        .println(getErrMsg("WARNING: Could not find object"));
            } else
               System.err
                     .println(getErrMsg("WARNING: Could not find manager"));
         } catch (Throwable th) {
            System.err.println(getErrMsg("ERROR: Unhandled exception"));
            th.printStackTrace();
         }

         // The event's own handle is separate from the removed object's handle and is closed on
         // every path.
         if ( handle != 0 )
            SystemObject.CloseHandle(handle);
      }

      protected abstract Object getManagerToken();

      protected abstract String getPurpose();

      protected ObjectManager getManager()
      {
         return ObjectManager.getManager(getManagerToken());
      }

      /**
       * Builds the message text followed by getPurpose() and the four event values; with msg
       * "WARNING: Could not find object" the first line reads that message, then " for ", then the
       * purpose and a period.
       */
      protected String getErrMsg(String msg)
      {
         StringBuilder buf = new StringBuilder(512);
         buf.append(msg).append(" for ").append(getPurpose()).append('.');
         buf.append("\n  Cookie:      ").append(cookie);
         buf.append("\n  handle:      0x").append(Long.toHexString(handle));
         buf.append("\n  auxiliaryID: ").append(auxiliaryID);
         buf.append("\n  identifier:  ").append(identifier);
         return buf.toString();
      }
   }  // End of ObjectTerminator ADT

   /**
    * Shared base for the typed property holders; the raw map is an unmodifiable view, so callers
    * cannot change it, though later changes to the map passed in still show through.
    */
   protected static class Properties
      implements SystemObject.Properties
   {
      private final Map<?, ?>  rawProps;

      Properties(Map<?, ?> props)
      {
         rawProps = Collections.unmodifiableMap(props);
      }

      public final Map<?, ?> getRawProperties()
         { return rawProps; }
   }  // End of Properties ADT

   /**
    * Typed ATA values read from the raw map by a platform factory and returned unchanged by the
    * getters.
    */
   protected static class AtaProperties
      extends Properties
      implements AtaDevice.Properties
   {
      private final String  model;
      private final String  revision;
      private final int devNum;

      AtaProperties(
         Map rawProps,
         String model,
         String revision,
         int devNum)
      {
         super(rawProps);
         this.model = model;
         this.revision = revision;
         this.devNum = devNum;
      }

      public String getModelNumber()
         { return model; }

      public String getRevision()
         { return revision; }

      public int getDeviceNumber()
         { return devNum; }
   }  // End of AtaProperties ADT

   /**
    * Adds the ATAPI device type on top of the ATA model, revision and device number.
    */
   protected static class AtapiProperties
      extends AtaProperties
      implements AtapiDevice.Properties
   {
      private final int devType;

      AtapiProperties(
         Map rawProps,
         String model,
         String revision,
         int devNum,
         int devType)
      {
         super(rawProps, model, revision, devNum);
         this.devType = devType;
      }

      public int getDeviceType()
         { return devType; }
   }  // End of AtapiProperties ADT

   /**
    * Stores each PCI value exactly as the factory decoded it; the getters apply no masking or
    * conversion.
    */
   protected static class PciProperties
      extends Properties
      implements PciDevice.Properties
   {
      private final int vendorID;
      private final int deviceID;
      private final int revision;
      private final int cc;
      private final int subsysID;
      private final int ssvid;
      private final int busNum;
      private final int devNum;
      private final int funcNum;
      private final String  slot;

      PciProperties(
         Map  rawProps,
         int vendorID,
         int deviceID,
         int revision,
         int cc,
         int subsysID,
         int ssvid,
         int busNum,
         int devNum,
         int funcNum,
         String slot)
      {
         super(rawProps);
         this.vendorID = vendorID;
         this.deviceID = deviceID;
         this.revision = revision;
         this.cc = cc;
         this.subsysID = subsysID;
         this.ssvid = ssvid;
         this.busNum = busNum;
         this.devNum = devNum;
         this.funcNum = funcNum;
         this.slot = slot;
      }

      public int getVendorID()
         { return vendorID; }

      public int getDeviceID()
         { return deviceID; }

      public int getRevision()
         { return revision; }

      public int getClassCode()
         { return cc; }

      public int getSubSystemID()
         { return subsysID; }

      public int getSubSystemVendorID()
         { return ssvid; }

      public int getBusNumber()
         { return busNum; }

      public int getDeviceNumber()
         { return devNum; }

      public int getFunctionNumber()
         { return funcNum; }

      public String getSlot()
         { return slot; }
   }  // End of PciProperties ADT

   /**
    * Target and LUN are kept as long, while ScsiTargetProperties later narrows the target to an
    * int.
    */
   protected static class ScsiProperties
      extends Properties
      implements ScsiDevice.Properties
   {
      private final String  prodID;
      private final String  vendID;
      private final String  rev;
      private final int devType;
      private final int busNum;
      private final long target;
      private final long lun;

      ScsiProperties(
         Map rawProps,
         String prodID,
         String vendID,
         String rev,
         int devType,
         int busNum,
         long target,
         long lun)
      {
         super(rawProps);
         this.prodID = prodID;
         this.vendID = vendID;
         this.rev = rev;
         this.devType = devType;
         this.busNum = busNum;
         this.target = target;
         this.lun = lun;
      }

      public String getProductId()
         { return prodID; }

      public String getVendorId()
         { return vendID; }

      public String getRevision()
         { return rev; }

      public int getDeviceType()
         { return devType; }

      public int getBusNumber()
         { return busNum; }

      public long getTargetID()
         { return target; }

      public long getLun()
         { return lun; }
   }  // End of ScsiProperties ADT

   /**
    * Built from one LUN's properties to describe its target; it keeps no raw map, so
    * getRawProperties always returns an empty immutable map.
    */
   protected static final class ScsiTargetProperties
      implements ScsiTarget.Properties
   {
      private final int bus;
      private final int target;
      private final String  product;
      private final String  vendor;
      private final String  rev;

      ScsiTargetProperties(ScsiDevice.Properties lunProps)
      {
         product = lunProps.getProductId();
         vendor = lunProps.getVendorId();
         rev = lunProps.getRevision();
         bus = lunProps.getBusNumber();
         // The cast keeps only the low 32 bits of the LUN's long target ID.
         target = (int) lunProps.getTargetID();
      }

      public Map<?, ?> getRawProperties()
         { return Collections.EMPTY_MAP; }

      public int getBusNumber()
         { return bus; }

      public int getTargetID()
         { return target; }

      public String getProductID()
         { return product; }

      public String getVendorID()
         { return vendor; }

      public String getRevision()
         { return rev; }
   }  // End of ScsiTargetProperties ADT

   /**
    * Name is required and a null one fails at construction with NullPointerException; vendor,
    * description, file name, version and type may be null.
    */
   protected static class DriverProperties
      extends Properties
      implements Driver.Properties
   {
      private final String  name;
      private final String  vendor;
      private final String  description;
      private final String  filename;
      private final String  version;
      private final Driver.Type type;

      DriverProperties(
         Map rawProps,
         String name,
         String vendor,
         String description,
         String filename,
         String version,
         Driver.Type type)
      {
         super(rawProps);

         if ( name == null )
            throw new NullPointerException();

         this.name = name;
         this.vendor = vendor;
         this.description = description;
         this.filename = filename;
         this.version = version;
         this.type = type;
      }

      public String  getName()
         { return name; }

      public String  getVendorName()
         { return vendor; }

      public String  getDescription()
         { return description; }

      public String  getFileName()
         { return filename; }

      public String  getVersion()
         { return version; }

      public Driver.Type getType()
         { return type; }
   }  // End of DriverProperties ADT

   /**
    * Adds the controlled device to the driver values; the device reference is stored as given and
    * may be null.
    */
   protected static class DeviceDriverProperties
      extends DriverProperties
      implements DeviceDriver.Properties
   {
      private final Device device;

      DeviceDriverProperties(
         Map rawProps,
         Device device,
         String name,
         String vendor,
         String description,
         String filename,
         String version,
         DeviceDriver.Type type)
      {
         super(rawProps, name, vendor, description, filename, version, type);
         this.device = device;
      }

      public Device getControlledDevice()
         { return device; }
   }  // End of DeviceDriverProperties ADT

   /**
    * Size values are stored as the factory supplies them, with no check that the size is a
    * multiple of the unit size.
    */
   protected static final class StorageMediaProperties
      extends Properties
      implements StorageMedia.Properties
   {
      private final StorageDevice   device;
      private final long fundamentalUnitSize;
      private final long size;
      private final String  name;

      StorageMediaProperties(
         Map rawProps,
         StorageDevice device,
         long fundamentalUnitSize,
         long size,
         String name)
      {
         super(rawProps);

         this.device = device;
         this.fundamentalUnitSize = fundamentalUnitSize;
         this.size = size;
         this.name = name;
      }

      public StorageDevice getStorageDevice()
         { return device; }

      public String  getName()
         { return name; }

      public long getFundamentalUnitSize()
         { return fundamentalUnitSize; }

      public long getSize()
         { return size; }
   }  // End of StorageMediaProperties ADT

   /**
    * Fields fall into device-level descriptor values, then interface-level values, then a single
    * location value, in the same order as the constructor parameters.
    */
   protected static final class UsbProperties
      extends Properties
      implements UsbDevice.Properties
   {
      private final int specRev;
      private final int devClass;
      private final int devSubClass;
      private final int devProtocol;
      private final int maxPackSize0;
      private final int vendorId;
      private final int productId;
      private final int devRev;
      private final String  manufacturer;
      private final String  product;
      private final String  serialNumber;
      private final int numConfigs;

      private final int ifaceNum;
      private final int altSetting;
      private final int numEndPoints;
      private final int ifaceClass;
      private final int ifaceSubClass;
      private final int ifaceProtocol;
      private final String  iface;

      private final long location;

      protected UsbProperties(
         Map rawProps,
         int specRevision,
         int devClass,
         int devSubClass,
         int devProtocol,

         int maxPackSize0,
         int vendorId,
         int productId,
         int deviceRevision,
         String manufacturer,
         String product,
         String serialNumber,
         int numConfigs,

         int ifaceNum,
         int altSetting,
         int numEndPoints,
         int ifaceClass,
         int ifaceSubClass,
         int ifaceProtocol,
         String iface,

         long location)
      {
         super(rawProps);
         this.specRev = specRevision;
         this.devClass = devClass;
         this.devSubClass = devSubClass;
         this.devProtocol = devProtocol;

         this.maxPackSize0 = maxPackSize0;
         this.vendorId = vendorId;
         this.productId = productId;
         this.devRev = deviceRevision;
         this.manufacturer = manufacturer;
         this.product = product;
         this.serialNumber = serialNumber;
         this.numConfigs = numConfigs;

         this.ifaceNum = ifaceNum;
         this.altSetting = altSetting;
         this.numEndPoints = numEndPoints;
         this.ifaceClass = ifaceClass;
         this.ifaceSubClass = ifaceSubClass;
         this.ifaceProtocol = ifaceProtocol;
         this.iface = iface;

         this.location = location;
      }

      public int getSpecRevision()
         { return specRev; }

      public int getDeviceClass()
         { return devClass; }

      public int getDeviceSubClass()
         { return devSubClass; }

      public int getDeviceProtocol()
         { return devProtocol; }

      public int getMaxPacketSize0()
         { return maxPackSize0; }

      public int getVendorId()
         { return vendorId; }

      public int getProductId()
         { return productId; }

      public int getDeviceRevision()
         { return devRev; }

      public String  getManufacturerString()
         { return manufacturer; }

      public String  getProductString()
         { return product; }

      public String  getSerialNumberString()
         { return serialNumber; }

      public int getNumConfigurations()
         { return numConfigs; }

      public int getInterfaceNumber()
         { return ifaceNum; }

      public int getAlternateSetting()
         { return altSetting; }

      public int getNumEndPoints()
         { return numEndPoints; }

      public int getInterfaceClass()
         { return ifaceClass; }

      public int getInterfaceSubClass()
         { return ifaceSubClass; }

      public int getInterfaceProtocol()
         { return ifaceProtocol; }

      public String  getInterfaceString()
         { return iface; }

      public long getLocation()
         { return location; }
   }  // End of UsbProperties ADT

   /**
    * Carries the native event values with the message so a failed probe can be reported with full
    * context; the affected-object text is built once, in createMessage.
    */
   protected static final class EventDispatchException
      extends Exception
   {
      private final Object cookie;
      private final long handle;
      private final String  auxiliaryID;
      private final String  identifier;
      private final Map properties;

      public EventDispatchException(
         String msg,
         Object cookie,
         long handle,
         String auxiliaryID,
         String identifier)
      {
         this(msg, cookie, handle, auxiliaryID, identifier, null);
      }

      public EventDispatchException(
         String msg,
         Object cookie,
         long handle,
         String auxiliaryID,
         String identifier,
         Map properties)
      {
         super(createMessage(msg, cookie, handle, auxiliaryID,
                             identifier, properties));

         this.cookie = cookie;
         this.handle = handle;
         this.auxiliaryID = auxiliaryID;
         this.identifier = identifier;
         this.properties = properties;
      }

      public EventDispatchException(
         Object cookie,
         long handle,
         String auxiliaryID,
         String identifier,
         Throwable cause)
      {
         this(cookie, handle, auxiliaryID, identifier, null, cause);
      }

      public EventDispatchException(
         Object cookie,
         long handle,
         String auxiliaryID,
         String identifier,
         Map properties,
         Throwable cause)
      {
         // The cause's message becomes the prefix text and the cause itself is attached afterwards
         // with initCause.
         this(cause.getMessage(), cookie, handle, auxiliaryID,
              identifier, properties);

         initCause(cause);
      }

      private static String  createMessage(
         String msg,
         Object cookie,
         long handle,
         String auxiliaryID,
         String identifier,
         Map properties)
      {
         // A message "Unable to get property set." becomes that text, two spaces and "The affected
         // object is:", then one line each for cookie, hex handle, auxiliaryID and identifier,
         // plus the raw map when given.
         StringBuilder  buffer = new StringBuilder(100);

         buffer.append(msg);
         buffer.append("  The affected object is:");
         buffer.append("\n  Cookie:      ").append(cookie);
         buffer.append("\n  Handle:      0x").append(Long.toHexString(
            handle));
         buffer.append("\n  auxiliaryID: ").append(auxiliaryID);
         buffer.append("\n  identifier:  ").append(identifier);

         if ( properties != null )
            buffer.append("\n  System properties:  ")
                  .append(properties);

         return buffer.toString();
      }
   }  // End of EventDispatchException ADT

   /**
    * probe() chains the abstract steps in fixed order: raw native map, typed Properties, family
    * class, then the class factory that builds the object; subclasses also get typed readers for
    * raw maps.
    */
   protected abstract static class OsObjectFactory
   {
      /**
       * True when either system property reads "true", ignoring case; then no reflective load of
       * the multipath target factory is tried.
       */
      protected static final boolean  INHIBIT_MP_TARGETS =
         Boolean.getBoolean("com.pelravex.system.skipTargets") ||
         Boolean.getBoolean("com.pelravex.system.classic");

      static SystemObject.Factory  MP_TARGET_FACTORY;

      /**
       * Same map object as SystemObject.BASE_CLASS_FACTORIES, not a copy, so registrations through
       * addJavaBaseClassFactory land in that shared map.
       */
      private static final Map<Class<? extends SystemObject>, SystemObject.Factory>
         ALL_CLASS_FACTORIES = SystemObject.BASE_CLASS_FACTORIES;

      static {
         // Any reflective failure is logged as a warning and leaves MP_TARGET_FACTORY null instead
         // of failing class initialization.
         if ( ! INHIBIT_MP_TARGETS ) {
            SystemObject.Factory sf = null;
            try {
               Class<?> cl = Class.forName("com.pelravex.hba.mp.MpScsiTarget$Factory");
               Constructor ctor = cl.getDeclaredConstructor();
               ctor.setAccessible(true);
               sf = (SystemObject.Factory)ctor.newInstance();
            } catch (Exception e) {
               LOG.log(Level.WARNING, "Multipathed targets cannot be created", e);
            }

            MP_TARGET_FACTORY = sf;
         } else
            MP_TARGET_FACTORY = null;
      }

      /**
       * Each failed step throws EventDispatchException with the event values, and
       * RuntimeExceptions from the steps are wrapped the same way; a null return passes through
       * unchanged.
       */
      protected SystemObject probe(
         Object cookie,
         long nh,
         String auxid,
         String identifier)
         throws EventDispatchException
      {
         Map<?, ?> m = getNativeProperties(nh, auxid, identifier);

         if ( m == null ) {
            throw new EventDispatchException(
               "Unable to get property set.",
               cookie, nh, auxid, identifier);
         }

         try {
            SystemObject.Properties properties =
               getProperties(m, nh, auxid, identifier);

            if ( properties == null ) {
               throw new EventDispatchException(
                  "Unable to create property object.",
                  cookie, nh, auxid, identifier, m);
            }

            Class<? extends SystemObject>
               c = getFamilyClass(m, nh, auxid, identifier);

            SystemObject.Factory f = getClassFactory(c);

            if ( f == null ) {
               throw new EventDispatchException(
                  "No family class factory for object.",
                  cookie, nh, auxid, identifier, m);
            }

            // The parent argument is null, and the native handle travels with auxid and identifier
            // inside a new SystemObject.Handle.
            return f.probe(null, new SystemObject.Handle(nh, auxid, identifier), properties);
         } catch (RuntimeException rte) {
            throw new EventDispatchException(
               cookie, nh, auxid, identifier, m, rte);
         }
      }  // End of probe() method

      protected abstract void processObjectCreated(
         Object oldCookie,
         SystemObject oldObject,
         SystemObject newObject);

      /**
       * Registers the new device under devKey beneath its parent in the device manager; addDriver
       * and addMedia do the same with their own managers.
       */
      protected void addDevice(
         Object devKey,
         Device parent,
         Device newDevice)
      {
         ObjectManager  om = DeviceManager.getInstance();
         om.addObject(parent, newDevice, devKey);
      }

      protected void addDriver(
         Object drvKey,
         Device parent,
         Driver newDriver)
      {
         ObjectManager  om = DeviceDriverManager.getInstance();
         om.addObject(parent, newDriver, drvKey);
      }

      protected void addMedia(
         Object mediaKey,
         Device device,
         StorageMedia media)
      {
         ObjectManager manager = StorageMediaManager.getInstance();
         manager.addObject(device, media, mediaKey);
      }

      protected abstract Map<?, ?> getNativeProperties(
         long nh,
         String auxid,
         String identifier)
      throws EventDispatchException;

      protected abstract SystemObject.Properties getProperties(
         Map<?, ?> rawProps,
         long nh,
         String auxid,
         String identifier);

      protected abstract Class<? extends SystemObject> getFamilyClass(
         Map<?, ?> rawProps,
         long nh,
         String auxid,
         String identifier);

      protected static SystemObject.Factory getClassFactory(
         Class<? extends SystemObject> objectClass)
         { return ALL_CLASS_FACTORIES.get(objectClass); }

      /**
       * Rejects a second registration for a class that already maps to a non-null factory; a class
       * mapped to null can be registered again.
       */
      static final void addJavaBaseClassFactory(
         Class<? extends SystemObject> baseClass,
         SystemObject.Factory factory)
      {
         if ( ALL_CLASS_FACTORIES.get(baseClass) != null )
            throw new IllegalStateException(
               "A java class factory is already registered for " +
               baseClass.getName());

         ALL_CLASS_FACTORIES.put(baseClass, factory);
      }

      /**
       * Tolerates a null map so every typed reader below returns its default when no property set
       * exists.
       */
      protected static Object getValue(Map<?, ?> m, Object key)
         { return m != null ? m.get(key) : null; }

      protected static long getNumber(
         Map<?, ?> m, Object key, long defaultVal)
      {
         Object o = getValue(m, key);
         // Any Number type is accepted and widened or truncated by longValue; non-numeric values
         // fall back to the default.
         return o instanceof Number ? ((Number) o).longValue() : defaultVal;
      }

      /**
       * Uses the widest read the array allows, in native byte order: a 3-byte array {0x34, 0x12,
       * 0x00} on a little-endian machine yields getShort of 0x1234, 4660; a 1-byte 0xFF yields -1
       * because get and getShort sign-extend.
       */
      protected static int getBinaryInteger(
         Map<?, ?> m, String key, int defaultVal)
      {
         byte[]   b = getBinaryData(m, key);

         if ( b != null ) {
            ByteBuffer  data =
               ByteBuffer.wrap(b).order(ByteOrder.nativeOrder());

            // Only the first 4, 2 or 1 bytes are read and extra bytes are ignored; an empty array
            // reaches get(), which throws BufferUnderflowException.
            if ( b.length >= 4 )
               return data.getInt();
            else if ( b.length >= 2 )
               return data.getShort();
            else
               return data.get();
         } else
            return defaultVal;
      }  // End of getBinaryInteger() method

      protected static String getString(
         Map<?, ?> m, Object key, String defaultVal)
      {
         Object o = getValue(m, key);
         // Trimming means values such as " 1F " are returned as "1F"; non-String values give the
         // default.
         return o instanceof String ? ((String) o).trim() : defaultVal;
      }

      protected static long getHexValue(
         Map<?, ?> m, Object key, long defaultVal)
         { return getNumberValue(m, key, defaultVal, 16); }

      protected static long getDecimalValue(
         Map<?, ?> m, Object key, long defaultVal)
         { return getNumberValue(m, key, defaultVal, 10); }

      /**
       * The trimmed string is parsed in the given radix: "1F" in hex gives 31, while "0x1F" fails
       * the parse, prints the stack trace and returns the default.
       */
      private static long getNumberValue(
         Map<?, ?> m, Object key, long defaultVal, int radix)
      {
         String   s = getString(m, key, null);

         if ( s == null )
            return defaultVal;
         else {
            try {
               return Long.parseLong(s, radix);
            } catch (NumberFormatException nfe) {
               nfe.printStackTrace();
               return defaultVal;
            }
         }
      }  // End of getNumberValue() method

      protected static byte[] getBinaryData(
         Map<?, ?> m, String key)
      {
         Object o = getValue(m, key);
         // Only a byte array matches; other array types or values give null, which
         // getBinaryInteger turns into its default.
         return o instanceof byte[] ? (byte[])o : null;
      }

      protected static Boolean getBoolean(
         Map<?, ?> m, String key)
      {
         Object o = getValue(m, key);
         return o instanceof Boolean ? ((Boolean)o) : null;
      }

      protected static Map<?, ?> getDictionary(
         Map<?, ?> m, String key)
      {
         Object o = getValue(m, key);
         return o instanceof Map ? ((Map)o) : null;
      }
   }  // End of OsObjectFactory ADT

   /**
    * Plain holder for the four values one native event delivers; all fields are final and set
    * once.
    */
   protected static class NativeData
   {
      public final Object  eventCookie;
      public final long handle;
      public final String  auxiliaryID;
      public final String  identifier;

      NativeData(
         Object eventCookie,
         long handle,
         String auxiliaryID,
         String identifier)
      {
         this.eventCookie = eventCookie;
         this.handle = handle;
         this.auxiliaryID = auxiliaryID;
         this.identifier = identifier;
      }
   }  // End of NativeData ADT


//========================================================================
//  JNI Dispatch methods
//========================================================================
   // Callback method
   @SuppressWarnings("unused")
   private void deviceAdded(
      Object cookie,
      long handle,
      String auxid,
      String identifier,
      boolean bProcessAsync)
   {
      // Probe all device types in the EventDispatchThread.
      deviceAdded(cookie, handle, auxid, identifier);
   }

   // Callback method
   @SuppressWarnings("unused")
   private void deviceRemoved(
      Object cookie,
      long handle,
      String auxid,
      String identifier,
      boolean bProcessAsync)
   {
      // Terminate all device types in the EventDispatchThread.
      deviceRemoved(cookie, handle, auxid, identifier);
   }

   //-----------------------------------------------------------------

   // Callback method
   @SuppressWarnings("unused")
   private void driverLoaded(
      Object cookie,
      long handle,
      String auxid,
      String identifier,
      boolean bProcessAsync)
   {
      // Probe all driver types in the EventDispatchThread.
      driverLoaded(cookie, handle, auxid, identifier);
   }

   // Callback method
   @SuppressWarnings("unused")
   private void  driverUnloaded(
      Object cookie,
      long handle,
      String auxid,
      String identifier,
      boolean bProcessAsync)
   {
      // Terminate all driver types in the EventDispatchThread.
      driverUnloaded(cookie, handle, auxid, identifier);
   }

   //****************************************************************
   // Native methods
   //****************************************************************
   private native boolean InitializeMonitor(ThreadGroup group);

   /**
    * Static native getters for the build date, time and version of the native module, printed in
    * the start-up banner and passed to NativeLibrary.
    */
   private static native String  GetModuleDate();
   private static native String  GetModuleTime();
   private static native String  GetModuleVersion();
}  // End of SystemMonitor class
