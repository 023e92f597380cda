package com.pelravex.system;

import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.DeviceDriverManager;
import com.pelravex.system.device.DeviceManager;
import com.pelravex.system.device.ata.AtaDevice;
import com.pelravex.system.device.ata.AtapiDevice;
import com.pelravex.system.device.pci.PciBridgeDevice;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.usb.UsbDevice;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Keeps no instance state; the bus table and the driver-property cache are static and last for the
 * life of the class.
 */
public class Linux24_SystemMonitor extends LinuxSystemMonitor {

  Linux24_SystemMonitor() {
  }

  @Override
  protected void probe() {
    // PCI goes first because the SCSI and ATA factories find their parent in the device manager by
    // PciCookie, and drop the device if that parent is not registered.
    probePciBuses();
    probeScsiNodes();
    probeAttoDrivers();
    super.probe();
  }

  @Override
  protected ObjectProber createDeviceProber(
    Object cookie, long handle, String auxiliaryID, String identifier) {

    // The tests run in a fixed order, so an identifier containing both "pci" and "ide" gets the
    // PCI factory and depth 1.
    return new ObjectProber(cookie, handle, auxiliaryID, identifier) {

      @Override
      public OsObjectFactory getFactory() {
        if (identifier.indexOf("pci") != -1) {
          return new PciDeviceFactory();
        } else if (identifier.startsWith("/dev/sg")) {
          return new ScsiDeviceFactory();
        } else if (identifier.indexOf("ide") != -1) {
          return new AtaDeviceFactory();
        } else if (identifier.indexOf("usb") != -1){
          return new UsbDeviceFactory();
        } else {
          System.err.println("Warning: No OS factory found.");
          return null;
        }
      }

      @Override
      public int getObjectDepth() {
        if (identifier.indexOf("pci") != -1) {
          return 1;
        } else if (identifier.startsWith("/dev/sg")) {
          return 3;
        } else {
          return 10;
        }
      }

    };
  }
  private static final Map<String, Map<String,String>> DRIVER_PROPERTY_MAP
    = new HashMap<String, Map<String,String>>();

  @Override
  protected ObjectProber createDriverProber(
    Object cookie, long handle, String auxiliaryID, String identifier) {

    return new ObjectProber(cookie, handle, auxiliaryID, identifier) {

      @Override
      public int getObjectDepth() {
        // Driver nodes found under an ATTONode path get depth 2; all others, including those for
        // sg devices, get depth 4.
        if (identifier.indexOf("ATTONode") != -1) {
          return 2;
        } else {
          return 4;
        }
      }

      @Override
      public OsObjectFactory getFactory() {
        // Captures the prober's cookie, which is the cookie of the device that owns this driver,
        // for the parent lookup in getProperties.
        final Object devCookie = cookie;

        return new OsObjectFactory() {

          @Override
          protected SystemObject.Properties getProperties(
            Map<?, ?> propList, long handle, String auxiliaryID, String identifier) {

            ObjectManager manager = DeviceManager.getInstance();
            // The parent device must already be registered under that cookie; otherwise the driver
            // cannot be built and an IllegalStateException is thrown.
            Device device = (Device) manager.objects.get(devCookie);

            if (device == null) {
              throw new java.lang.IllegalStateException("Could not find parent device internally.");
            }

            // The auxiliaryID passed in with the driver is used as its version string.
            String version = auxiliaryID;

            return new DeviceDriverProperties(propList, device,
              getString(propList, "NAME", null),
              getString(propList, "AUTHOR", null),
              getString(propList, "DESCRIPTION", null),
              getString(propList, "FILENAME", null),
              version, DeviceDriver.Type.MAIN);
          }

          @Override
          protected Map<String, ?> getNativeProperties(
            long handle, String auxiliaryID, String identifier) throws EventDispatchException {

            //
            //  Fabricate some properties from identifier.
            //
            String name = null;
            
            // For an identifier such as "/proc/scsi/foo/ATTONode" the driver name is the parent
            // directory, "foo"; every other identifier is treated as the generic "sg" driver.
            if (identifier.indexOf("ATTONode") != -1) {
              name = (new File(identifier)).getParentFile().getName();
            } else {
              name = "sg";
            }
            
            // A cache hit returns the same map instance given to earlier callers, so one driver
            // name is harvested only once.
            Map<String,String> properties = DRIVER_PROPERTY_MAP.get(name);
            
            if (properties == null) {

              properties = harvestDriverInfo(name);
              // NAME is added after harvesting so getProperties can read it from the same map.
              properties.put("NAME", name);
              DRIVER_PROPERTY_MAP.put(name, properties);
              
            }
            
            return properties;

          }

          @Override
          protected Class<DeviceDriver> getFamilyClass(
            Map<?, ?> propList, long handle, String auxiliaryID, String identifier) {
            return DeviceDriver.class;
          }

          @Override
          protected SystemObject probe(
            Object cookie, long handle, String auxiliaryID, String identifier) throws
            EventDispatchException {

            // Once the superclass has built the driver, it is linked under the device registered
            // with this cookie; with no such device the error is only printed and the driver is
            // still returned.
            SystemObject so = super.probe(cookie, handle, auxiliaryID, identifier);

            if (so != null) {

              ObjectManager devMan = DeviceManager.getInstance();

              Device parent = (Device) devMan.objects.get(cookie);

              if (parent != null) {
                ObjectManager ddm = DeviceDriverManager.getInstance();
                ddm.addObject(parent, so, cookie);
              } else {
                System.err.println("Error: No parent found for " + so);
              }

            }

            return so;
          }

          // Left empty because the parent link is made in probe above.
          @Override
          protected void processObjectCreated(Object cookie, SystemObject parent,
            SystemObject so) {
          }

        };
      }
    };

  }

  private static void probePciBuses() {

    // listFiles returns null when the directory is missing or cannot be read, which the next check
    // reports.
    File[] busses = (new File("/proc/bus/pci")).listFiles();

    if (busses == null || busses.length == 0) {
      System.err.println("Error: There are no PCI device nodes.");
      return;
    }

    // Bus directory names are two-digit hex, so sorting by path reports them in ascending bus
    // order, and a bridge on a lower bus can be recorded in BUSSES before devices on the bus
    // behind it.
    Arrays.sort(busses);

    DeviceFilter filter = new DeviceFilter() {

      @Override
      public boolean accept(File deviceCandidate) {
        // Accepts function files named like "1f.3", with the dot at index 2 between device and
        // function.
        return deviceCandidate.isFile()
          && deviceCandidate.getName().charAt(2) == '.';
      }

      @Override
      public Object createCookie(File device) {
        // A PciCookie is used so the SCSI and ATA factories can later look the device up again by
        // bus and devfn.
        return new PciCookie(device);
      }

    };

    for (int i = 0; i < busses.length; i++) {
      File bus = busses[i];
      // Skips plain files at the top level so only bus directories are scanned.
      if (bus.isDirectory()) {
        probeBus(bus, filter);
      }
    }
  }

  private static void probeBus(File bus, DeviceFilter filter) {

    File[] devices = bus.listFiles(filter);

    for (int i = 0; i < devices.length; i++) {
      // The absolute path contains "pci", so the device prober routes it to PciDeviceFactory.
      MONITOR.deviceAdded(filter.createCookie(devices[i]), 0L, null, devices[i].getAbsolutePath());
    }

  }

  private static void probeScsiNodes() {

    // Parses the suffix first: "sg12" is accepted, "sgx" fails parseInt, and "ab3" parses but
    // fails the "sg" prefix test.
    File[] sgs = (new File("/dev")).listFiles(new FileFilter() {

      @Override
      public boolean accept(File node) {

        try {

          String name = node.getName();
          Integer.parseInt(name.substring(2));

          return name.startsWith("sg");

        } catch (NumberFormatException nfe) {
          return false;
        }

      }

    });
    if (sgs != null && sgs.length != 0) {

      for (int i = 0; i < sgs.length; i++) {
        ProbeScsiNode(sgs[i].getAbsolutePath());
      }

    } else {
      System.err.println("Warning: The generic SCSI driver does not appear to be enabled.");
    }

  }

  private static void probeAttoDrivers() {

    // Only directories are kept; each one is then checked for an ATTONode entry.
    File[] drivers = (new File("/proc/scsi")).listFiles(new FileFilter() {

      @Override
      public boolean accept(File driver) {
        return driver.isDirectory();
      }

    });
    if (drivers != null && drivers.length != 0) {

      for (int i = 0; i < drivers.length; i++) {
        File driverNode = new File(drivers[i], "ATTONode");
        if (driverNode.exists()) {
          ProbeAttoDrivers(driverNode.getAbsolutePath());
        }
      }

    } else {
      System.err.println("No SCSI HBA drivers appear to be loaded.");
    }

  }

  private static native boolean ProbeAttoDrivers(String path);

  private static native boolean ProbeScsiNode(String path);

  /**
   * A file filter that can also make the cookie for an accepted file; by default the cookie is the
   * file's absolute path.
   */
  private static abstract class DeviceFilter implements FileFilter {

    @Override
    public abstract boolean accept(File candidate);

    public Object createCookie(File device) {
      return device.getAbsolutePath();
    }

  }

  //
  //---------------------------------------------------------------------
  //  NOTE: PCI is special. It is the only native mechanism whereby
  //  we will create more than one bus number. You can have a bus number
  //  refer to the secondary side of a bridge, or it can refer to the
  //  primary side if its not behind a bridge. Unlike SCSI, where we use
  //  the parent fields to find the parent device, we have to use the ID
  //  fields to find the parent. To do this, we keep track of each bridge
  //  as it comes in and associate the secondary bus number with the
  //  bridge device. Then, when we are trying to find the parent of a device,
  //  we just use the bridge that way. Either that, or use 0 (the root complex!).
  //---------------------------------------------------------------------
  //
  private static class PciDeviceFactory
    extends OsObjectFactory {

    static final Class<PciDevice> TARGET_CLASS
      = initClass(PciDevice.class);

    @Override
    protected Class<PciDevice> getFamilyClass(
      Map<?, ?> propList, long handle, String auxiliaryID,
      String identifier) {
      return TARGET_CLASS;
    }

    @Override
    protected final Map<Object, ?> getNativeProperties(
      long handle, String auxiliaryID, String identifier)
      throws EventDispatchException {

      // Reads the 64-byte standard PCI configuration header in a single read; fewer bytes back is
      // treated as a failure.
      byte[] configSpace = new byte[64];
      FileInputStream fis = null;

      try {

        fis = new FileInputStream(new File(identifier));

        if (configSpace.length != fis.read(configSpace)) {
          throw new EventDispatchException("Buffer underrun!", null, handle, auxiliaryID,
            identifier);
        }

        return new PciPropertyMap(configSpace);

      } catch (IOException ioe) {
        // I/O errors are rethrown wrapped, with no cookie, carrying the handle and identifiers.
        throw new EventDispatchException(null, handle, auxiliaryID, identifier, ioe);
      } finally {

        // Close errors are swallowed so they neither replace the returned map nor hide an
        // exception already thrown.
        try {
          if (fis != null) {
            fis.close();
          }
        } catch (IOException ioe) { /* IGNORED */ }
      }

    }

    @Override
    protected SystemObject.Properties getProperties(Map<?, ?> propList, long handle,
      String auxiliaryID, String identifier) {

      // Missing keys default to -1, which stays -1 after the cast to int.
      int revision = (int) getNumber(propList, PciPropertyMap.REVISION, -1L);
      int vendorID = (int) getNumber(propList, PciPropertyMap.VENDOR_ID, -1L);
      int deviceID = (int) getNumber(propList, PciPropertyMap.DEVICE_ID, -1L);
      int subsysID = (int) getNumber(propList, PciPropertyMap.SUBSYSTEM_ID, -1L);
      int ssvid = (int) getNumber(propList, PciPropertyMap.SUBSYSTEM_VID, -1L);
      int clscode = (int) getNumber(propList, PciPropertyMap.CLASS_CODE, -1L);

      // Bus, device and function come from the file path rather than the config data: "…/00/1f.3"
      // gives bus 0, device 31, function 3.
      PciCookie cookie = new PciCookie(new File(identifier));

      int busNum = cookie.getBus();
      int devNum = cookie.getDevice();
      int funcNum = cookie.getFunction();

      return new PciProperties(propList, vendorID, deviceID, revision, clscode,
        subsysID, ssvid, busNum, devNum, funcNum, null);
    }

    @Override
    protected final SystemObject probe(
      Object cookie, long handle, String auxiliaryID, String identifier)
      throws EventDispatchException {

      SystemObject so = super.probe(cookie, handle, auxiliaryID, identifier);

      if (so != null) {
        //
        //  We need to do this stuff here because we have to have the
        //  BUSSES table filled in *before* hopping off to processObjectCreated,
        //  otherwise if we get the device before the bridge, we have no
        //  way of knowing where to put the device.
        //
        if (so instanceof PciBridgeDevice) {

          // Masking with 0x7f drops the multi-function bit, leaving the header layout; layout 1 is
          // the PCI-to-PCI bridge header.
          Map<?, ?> props = so.properties.getRawProperties();
          if ((getNumber(props, PciPropertyMap.HEADER_TYPE, -1L) & 0x7f) == 0x01) {

            byte[] config = (byte[]) props.get(PciPropertyMap.CONFIG_DATA);
            // Offset 0x19 of a bridge header is its secondary bus number; if config[0x19] is 0x02,
            // bus 2 maps to this bridge, and with no config data the key is -1.
            int secondary = (config != null ? (config[0x19] & 0xff) : -1);
            BUSSES.put(secondary, (Device) so);

          } else {
            System.err.println(new StringBuilder().append(
              "WARNING: Bridge \"").append(identifier).append("\" reporting").append(
              " header not of type 1.").toString());
          }

        }

        // The parent is the bridge whose secondary bus is this device's bus; bus 0 maps to
        // ROOT_DEVICE from the static initializer, and an unknown bus also falls back to
        // ROOT_DEVICE.
        int bus = ((PciDevice.Properties) so.properties).getBusNumber();

        SystemObject parent = BUSSES.get(bus);
        if (parent == null) {
          System.err.println("WARNING: No parent for PCI device: " + identifier);
          parent = SystemMonitor.ROOT_DEVICE;
        }
        
        ObjectManager ddm = DeviceManager.getInstance();
        // The object is registered under its PciCookie, which is the key the SCSI and ATA
        // factories rebuild to find it.
        ddm.addObject(parent, so, cookie);

      }

      return so;

    }

    @Override
    protected void processObjectCreated(Object cookie, SystemObject parent, SystemObject so) {
    }

    /**
     * Maps a secondary bus number to the bridge behind which that bus lies; it is shared by every
     * probe, and a later bridge with the same number replaces the earlier entry.
     */
    private static final Map<Integer, Device> BUSSES = new HashMap<Integer, Device>();

    static {
      BUSSES.put(0, SystemMonitor.ROOT_DEVICE);
    }
  }

  /**
   * Identifies one PCI function by bus and a packed devfn byte holding the device in bits 3 to 7
   * and the function in bits 0 to 2.
   */
  private static class PciCookie {

    public PciCookie(File pciDevice) {
      // All parts are hex: for "01/0a.1", bus is 1, device is 10 and function is 1, so devfn is 10
      // << 3 | 1 = 81.
      this(Integer.parseInt(pciDevice.getParentFile().getName(), 16),
        Integer.parseInt(pciDevice.getName().substring(0, 2), 16),
        Integer.parseInt(pciDevice.getName().substring(3), 16));
    }

    public PciCookie(int bus, int dev, int fnc) {
      // The masks keep device to 5 bits and function to 3, so a device value of 33 is stored as 1.
      this(bus, (dev & 0x1F) << 3 | (fnc & 0x07));
    }

    public PciCookie(int bus, int devfn) {
      this.bus = bus;
      this.devfn = devfn;
    }

    @Override
    public int hashCode() {
      // The hash ignores bus; cookies on different buses with the same devfn share a bucket but
      // stay distinct through equals.
      return devfn;
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof PciCookie) {
        PciCookie c = (PciCookie) o;
        return c.bus == bus && c.devfn == devfn;
      }
      return false;
    }

    public int getBus() {
      return bus;
    }

    public int getDevice() {
      return ((devfn) >> 3) & 0x1F;
    }

    public int getFunction() {
      return devfn & 0x07;
    }

    public String toString() {
      return new StringBuilder("PCI cookie [bus: ").append(bus).append(", device: ").append(
        getDevice()).append(", func: ").append(getFunction()).append("]").toString();
    }
    private final int bus;
    private final int devfn;
  }

  /**
   * Locates a SCSI unit by the bus and devfn of its parent PCI function plus SCSI bus, target and
   * LUN; probe uses only the first two, to find the parent.
   */
  private static final class ScsiCookie {

    public ScsiCookie(int bus, int devfn, int sbus, int starget, int slun) {
      this.bus = bus;
      this.devfn = devfn;
      this.sbus = sbus;
      this.starget = starget;
      this.slun = slun;
    }

    public int hashCode() {
      // As in PciCookie, only devfn is hashed, which still agrees with equals.
      return devfn;
    }

    public boolean equals(Object o) {
      if (o instanceof ScsiCookie) {
        ScsiCookie sc = (ScsiCookie) o;
        return bus == sc.bus && devfn == sc.devfn && sbus == sc.sbus && starget == sc.starget
          && slun == sc.slun;
      }
      return false;
    }
    private final int bus;
    private final int devfn;
    private final int sbus;
    private final int starget;
    private final int slun;
  }

  private static class ScsiDeviceFactory
    extends OsObjectFactory {

    static final Class<ScsiDevice> TARGET_CLASS
      = initClass(ScsiDevice.class);

    @Override
    protected Class<ScsiDevice> getFamilyClass(
      Map<?, ?> propList, long handle, String auxiliaryID,
      String identifier) {
      return TARGET_CLASS;
    }

    @Override
    protected final Map<Object, ?> getNativeProperties(
      long handle, String auxiliaryID, String identifier)
      throws EventDispatchException {

      Map<Object, Object> properties = new HashMap<Object, Object>();
      // auxiliaryID holds "&"-separated KEY_VALUE pairs split at the first underscore:
      // "VEN_ABC&TYPE_5" gives VEN "ABC" and TYPE 5L.
      StringTokenizer parser = new StringTokenizer(auxiliaryID, "&");
      while (parser.hasMoreTokens()) {
        String s = parser.nextToken();
        int index = s.indexOf('_');
        String key = s.substring(0, index);
        String val = s.substring(index + 1);
        if (key.equals("VEN") || key.equals("PROD") || key.equals("REV")) {
          properties.put(key, val);
        } else {
          // Keys other than VEN, PROD and REV must carry decimal numbers, or new Long throws
          // NumberFormatException.
          properties.put(key, new Long(val));
        }
      }

      return properties;
    }

    @Override
    protected SystemObject.Properties getProperties(Map<?, ?> propList, long handle,
      String auxiliaryID, String identifier) {

      // Absent keys become null or -1; TYPE and BUS are narrowed to int, while TARG and LUN stay
      // long.
      return new ScsiProperties(propList,
        getString(propList, "PROD", null),
        getString(propList, "VEN", null),
        getString(propList, "REV", null),
        (int) getNumber(propList, "TYPE", -1L),
        (int) getNumber(propList, "BUS", -1L),
        getNumber(propList, "TARG", -1L),
        getNumber(propList, "LUN", -1L));
    }

    @Override
    protected final SystemObject probe(
      Object cookie, long handle, String auxiliaryID, String identifier)
      throws EventDispatchException {

      SystemObject so = super.probe(cookie, handle, auxiliaryID, identifier);

      // A null or non-Device result yields null, so nothing is registered.
      if (so instanceof Device) {

        // The cookie must be a ScsiCookie here; any other cookie type fails the cast.
        ScsiCookie sc = (ScsiCookie) cookie;
        // Rebuilding a PciCookie from bus and devfn makes it equal to the cookie the parent PCI
        // function was registered under.
        PciCookie pc = new PciCookie(sc.bus, sc.devfn);

        ObjectManager manager = DeviceManager.getInstance();

        SystemObject parent = manager.objects.get(pc);

        if (parent != null) {

          // A parent without a driver is reported only when VERBOSE is set; the SCSI device is
          // attached either way.
          if (((Device) parent).getDriver() == null) {
            if (VERBOSE) {
              System.out.println("WARNING: Parent " + parent.getName() + " does NOT have a driver!");
            }
          }

          manager.addObject(parent, so, cookie);

          return so;

        } else {
          System.err.println("Error: Ignoring parentless SCSI device " + so);
          return null;
        }

      } else {
        return null;
      }

    }

    @Override
    protected void processObjectCreated(Object cookie, SystemObject parent, SystemObject so) {
    }
  }

  private static class AtaDeviceFactory
    extends OsObjectFactory {

    static final Class<AtaDevice> ATA_CLASS
      = initClass(AtaDevice.class);

    static final Class<AtapiDevice> ATAPI_CLASS
      = initClass(AtapiDevice.class);

    /**
     * The device manager is fetched once, when the class is initialized, and reused by every
     * probe.
     */
    static final ObjectManager DEV_MAN
      = DeviceManager.getInstance();

    @Override
    protected Class<? extends AtaDevice> getFamilyClass(
      Map<?, ?> propList, long handle, String auxiliaryID,
      String identifier) {

      // A PROTOCOL value of 2 selects the ATAPI class; any other value, including a missing one
      // (-1), selects plain ATA.
      return isAtapi(propList) ? ATAPI_CLASS : ATA_CLASS;

    }

    @Override
    protected final Map<Object, ?> getNativeProperties(
      long handle, String auxiliaryID, String identifier)
      throws EventDispatchException {

      // Reads the "identify" file inside the identifier directory; exactly identify.length bytes
      // must come back from one read.
      byte[] identify = new byte[1280];
      FileInputStream fis = null;

      try {

        fis = new FileInputStream(new File(identifier, "identify"));
        if (identify.length != fis.read(identify)) {
          throw new EventDispatchException("Buffer underrun!", null, handle, auxiliaryID,
            identifier);
        }

        return new AtaPropertyMap(identify);

      } catch (IOException ioe) {
        throw new EventDispatchException(null, handle, auxiliaryID, identifier, ioe);
      } finally {

        try {
          if (fis != null) {
            fis.close();
          }
        } catch (IOException ioe) { /* IGNORED */ }

      }

    }

    @Override
    protected SystemObject.Properties getProperties(Map<?, ?> propList, long handle,
      String auxiliaryID, String identifier) {

      File f = new File(identifier);
      char c = f.getName().charAt(2);

      String model = getString(propList, AtaPropertyMap.MODEL_NUM, null);
      String rev = getString(propList, AtaPropertyMap.FIRMWARE_REV, null);

      // Uses the third character of the node name: for 'a' (97), (97 + 1) % 2 is 0, and for 'b' it
      // is 1, so letters alternate between 0 and 1.
      int devNum = (c + 1) % 2;

      if (isAtapi(propList)) {
        // ATAPI devices also carry the packet command set from the identify data, or -1 when it is
        // absent.
        long devType = getNumber(propList, AtaPropertyMap.PACKET_CMD_SET, -1L);
        return new AtapiProperties(propList, model, rev, devNum, (int) devType);
      } else {
        return new AtaProperties(propList, model, rev, devNum);
      }

    }

    @Override
    protected final SystemObject probe(
      Object cookie, long handle, String auxiliaryID, String identifier)
      throws EventDispatchException {

      SystemObject so = super.probe(cookie, handle, auxiliaryID, identifier);

      if (so != null) {

        int bus = 0, devfn = 0;

        FileInputStream fis = null;

        try {

          // The config file sits in the parent directory of the identifier and is read as
          // whitespace-separated text.
          File config = new File(new File(identifier).getParentFile(),
            "config");

          fis = new FileInputStream(config);

          byte[] data = new byte[256];
          fis.read(data);

          String s = new String(data);
          StringTokenizer st = new StringTokenizer(s);

          // The first two tokens are skipped; the third token is the bus in hex, the fourth is
          // skipped and the fifth is devfn in hex.
          st.nextElement();
          st.nextElement();

          bus = Integer.parseInt(st.nextToken(), 16);

          st.nextElement();

          // For tokens "x y 1 z 3a", bus is 1 and devfn is 0x3a = 58, which is device 7, function
          // 2.
          devfn = Integer.parseInt(st.nextToken(), 16);

        } catch (IOException ioe) {
          throw new EventDispatchException(cookie, handle, auxiliaryID, identifier, ioe);
        } finally {

          try {
            if (fis != null) {
              fis.close();
            }
          } catch (IOException ioe) { /* IGNORED */ }

        }
        
        // An ATA device with no registered PCI parent is dropped and its driver is not probed.
        Device parent = (Device) DEV_MAN.objects.get(new PciCookie(bus, devfn));

        if (parent == null) {
          System.err.println("WARNING: Ignoring device with no parent: " + so);
          return null;
        }

        // The device is added before its driver is probed, so it already exists as the parent when
        // the driver is linked below it.
        DEV_MAN.addObject(parent, so, cookie);
        
        SystemMonitor.Properties props = getProcfsDriverProps((AtaDevice) so, identifier);
        
        // The driver is probed with the procfs-derived properties and the device's identifier,
        // then linked under the ATA device with the same cookie.
        SystemObject driver = DRIVER_FACTORY.probe(props, 0L, null, so.identifier);
        
        if (driver != null) {
          ObjectManager ddm = DeviceDriverManager.getInstance();
        
          ddm.addObject(so, driver, cookie);
        }

      }

      return so;
    }

    @Override
    protected void processObjectCreated(Object cookie, SystemObject parent, SystemObject so) {
    }

    private boolean isAtapi(Map propList) {
      // Raw Map is accepted so both getFamilyClass and getProperties can pass their property
      // lists.
      return getNumber(propList, AtaPropertyMap.PROTOCOL, -1L) == 2L;
    }
  }

  private static class UsbDeviceFactory
    extends OsObjectFactory {

    static final Class<UsbDevice> TARGET_CLASS
      = initClass(UsbDevice.class);

    @Override
    protected Class<UsbDevice> getFamilyClass(
      Map<?, ?> propList, long handle, String auxiliaryID,
      String identifier) {

      return TARGET_CLASS;

    }

    @Override
    protected final Map<Object, ?> getNativeProperties(
      long handle, String auxiliaryID, String identifier)
      throws EventDispatchException {

      // No native properties are read for USB nodes.
      return Collections.emptyMap();

    }

    @Override
    protected SystemObject.Properties getProperties(Map<?, ?> propList, long handle,
      String auxiliaryID, String identifier) {
      // Every numeric field is -1 and every string is null, so no USB details are taken from the
      // property list.
      return new SystemMonitor.UsbProperties(
        propList,
        -1, -1,
        -1, -1, -1, -1, -1, -1,
        null, null, null, -1, -1, -1, -1, -1, -1, -1,
        null, -1L);
    }

    @Override
    protected final SystemObject probe(
      Object cookie, long handle, String auxiliaryID, String identifier)
      throws EventDispatchException {

      // Unlike the other factories, no parent link is made here; the object is returned as the
      // superclass created it.
      SystemObject so = super.probe(cookie, handle, auxiliaryID, identifier);

      return so;
    }

    @Override
    protected void processObjectCreated(Object cookie, SystemObject parent, SystemObject so) {
    }
  }
}
