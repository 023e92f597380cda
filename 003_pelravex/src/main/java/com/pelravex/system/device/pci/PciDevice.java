package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

@SuppressWarnings("serial")
public class PciDevice
 extends Device
{
 public static final int LSI_VID = 0x1000;
 public static final int ATTO_VID = 0x117C;
 public static final int INTEL_VID = 0x8086;
 public static final int HP_VID = 0x103C;
 public static final int QLOGIC_VID = 0x1077;
 public static final int PMC_VID = 0x11F8;
 public static final int AGILENT_VID = 0x15BC;

 private static final String INTERFACE_TYPE = "PCI";

 public final Properties properties;

 final ClassCode classCode;

 private final String location;

 static
 {
  // Runs once when the class loads, so the PCI factory is registered before any instance is
  // probed.
  registerBaseClassFactory(PciDevice.class, new Factory());
 }

 public interface Properties
  extends SystemObject.Properties, Serializable
 {
  /** The base class code of memory controllers. */
  int CLASS_MEMORY_CONTROLLER = 0x05;

  /** The vendor ID of ATTO. */
  int VENDOR_ATTO = ATTO_VID;

  int getVendorID();

  int getDeviceID();

  int getRevision();

  int getClassCode();

  int getSubSystemID();

  int getSubSystemVendorID();

  int getBusNumber();

  int getDeviceNumber();

  int getFunctionNumber();

  String getSlot();
 }

 PciDevice(Device parent, SystemObject.Handle handle, ClassCode classCode,
           Properties properties)
 {
  // Name is lowercase unpadded hex, e.g. vendor 0x117C and device 0x42 give "pci117c,42".
  super(parent, handle, String.format("pci%x,%x", properties.getVendorID(),
                                      properties.getDeviceID()), properties);
  this.classCode = classCode;
  // getBaseClassCode is called here, during construction, so an override must return a constant
  // that does not read the subclass's own fields. A code of another base class throws.
  if (this.classCode.clazz != getBaseClassCode())
  {
   throw new IllegalStateException(new StringBuilder(getClass().getName()).
    append(" instantiation attempt ").append("for the wrong class code type (").
    append(this.classCode.clazz).append(").").toString());
  }
  this.properties = properties;
  // Example: bus 2, device 0, function 1 gives "Bus 2 Device 0 Function 1".
  StringBuilder sb = new StringBuilder().append("Bus ").append(properties.getBusNumber());
  sb.append(" Device ").append(properties.getDeviceNumber());
  sb.append(" Function ").append(properties.getFunctionNumber());
  location = sb.toString();
 }

 public String getVendorName()
 {
  int id = properties.getSubSystemVendorID();
  // A subsystem vendor ID of 0 or all ones (-1) counts as absent, so the chip vendor ID is used
  // instead.
  if (id == 0xFFFFFFFF || id == 0)
  {
   id = properties.getVendorID();
  }
  switch (id)
  {
   case 0x0E11:
    return "Compaq Computer Corp.";
   case LSI_VID:
    return "LSI Logic";
   case 0x1002:
    return "ATI Technology, Inc.";
   case 0x1011:
    return "Digital Equipment Corp.";
   case 0x1013:
    return "Cirrus Logic";
   case 0x1014:
    return "IBM Corp.";
   case 0x101E:
    return "American Megatrends Inc.";
   case 0x1022:
    return "Advanced Micro Devices";
   case 0x1028:
    return "Dell Computer Corporation";
   case 0x1032:
    return "Compaq";
   case HP_VID:
    return "Hewlett-Packard";
   case 0x1043:
    return "Asustek Computer Inc.";
   case 0x104C:
    return "Texas Instruments";
   case 0x104D:
    return "Sony Corporation";
   case 0x1057:
    return "Motorola";
   case 0x105A:
    return "Promise Technology";
   case 0x1069:
    return "IBM Corporation";
   case 0x106B:
    return "Apple Computer, Inc.";
   case QLOGIC_VID:
    return "QLogic Corp.";
   case 0x10DE:
    return "NVIDIA Corporation";
   case 0x10DF:
    return "Emulex Corporation";
   case 0x10FD:
    return "Soyo Technology Corp. Ltd.";
   case 0x1102:
    return "Creative Labs";
   case 0x1106:
    return "VIA Technologies Inc";
   case 0x113A:
    return "FWB Inc.";
   case 0x114F:
    return "Digi International";
   case 0x1166:
    return "Reliance Computer Corp.";
   case ATTO_VID:
    return "ATTO Technology, Inc.";
   case 0x1186:
    return "D-Link System Inc.";
   case 0x11AF:
    return "Avid Technology, Inc.";
   case 0x11B7:
    return "Motorola";
   case 0x11F1:
    return "Symbios Logic Inc.";
   case 0x1242:
    return "JNI Corporation";
   case 0x12D2:
    return "NVidia / SGS Thomson";
   case 0x1462:
    return "MicroStar International Co Ltd.";
   case 0x147B:
    return "Abit Computer Corp.";
   case AGILENT_VID:
    return "Agilent Technologies";
   case INTEL_VID:
    return "Intel Corporation";
   case 0x9004:
   case 0x9005:
    return "Adaptec";
   case 0xA304:
    return "Sony";
   case 0xC0DE:
    return "Motorola";
   case 0xEC80:
    return "Belkin Components";
   default:
    // Unlisted IDs still yield text, e.g. 0x1234 gives "Unknown (VendorID: 0x1234)".
    return "Unknown (VendorID: 0x" + Integer.toHexString(id) + ")";
  }
 }

 @Override
 public final String getRevision()
 {
  // Unpadded lowercase hex, e.g. revision 3 gives "0x3".
  return "0x" + Integer.toHexString(properties.getRevision());
 }

 @Override
 public String getDeviceType()
 {
  return getClassCode().getDeviceType();
 }

 @Override
 public final String getInterfaceType()
 {
  return INTERFACE_TYPE;
 }

 public final ClassCode getClassCode()
 {
  return classCode;
 }

 @Override
 public final String getLocation()
 {
  return location;
 }

 public String toString()
 {
  StringBuilder sb = new StringBuilder();
  sb.append(super.toString());
  sb.append(" {PCI device= ");
  sb.append("device ID: 0x").append(Integer.toHexString(properties.getDeviceID()));
  sb.append(", vendor ID: 0x").append(Integer.toHexString(properties.getVendorID()));
  sb.append(", subsystem ID: 0x").
   append(Integer.toHexString(properties.getSubSystemID()));
  sb.append(", subsystem vendor ID: 0x").
   append(Integer.toHexString(properties.getSubSystemVendorID()));
  sb.append(", revision: 0x").append(Integer.toHexString(properties.getRevision()));
  sb.append(", class code: 0x").append(Integer.toHexString(properties.getClassCode()));
  sb.append(", bus number: ").append(properties.getBusNumber());
  sb.append(", device number: ").append(properties.getDeviceNumber());
  sb.append(", function number: ").append(properties.getFunctionNumber());
  sb.append("}");
  return sb.toString();
 }

 /**
  * Subclasses override this to pin their base class; the constructor rejects any code that differs
  * from it.
  */
 int getBaseClassCode()
 {
  return classCode.clazz;
 }

 public static class ClassCode
  implements Serializable
 {
  protected final int cc;
  protected final int clazz;
  protected final int subClass;
  protected final int iface;

  /**
   * Splits the 24-bit code into bytes, e.g. 0x010802 gives class 0x01, subclass 0x08, interface
   * 0x02. Bits above 23 stay in cc only.
   */
  protected ClassCode(int cc)
  {
   this.cc = cc;
   clazz = (cc & 0x00FF0000) >> 16;
   subClass = (cc & 0x0000FF00) >> 8;
   iface = cc & 0x000000FF;
  }

  public final int getCode()
  {
   return cc;
  }

  public String getClassDefinition()
  {
   switch (clazz)
   {
    case 0x00:
     return "Pre-standard PCI device";
    case 0xFF:
     return "Undefined class of PCI device";
    // No default required.
   }
   // Only classes 0x00 and 0xFF are named here; subclasses describe the rest.
   return "Reserved class of PCI device";
  }

  public String getDeviceType()
  {
   switch (clazz)
   {
    case 0x00:
     switch (subClass)
     {
      case 0x00:
       return "Pre-standard, non-VGA compatible PCI device";
      case 0x01:
       return "Pre-standard, VGA compatible PCI device";
      // No default required.
     }
     return "Unknown, Pre-standard PCI device";
    case 0xFF:
     return "Undefined type of PCI device";
    // No default required.
   }
   return "Unknown PCI device (Class Code: 0x" + Integer.toHexString(cc) + ")";
  }

  public final boolean baseClassIsEqual(ClassCode c)
  {
   // Compares bits 16-23 only; subclass and interface bytes are ignored.
   return (cc & 0x00FF0000) == (c.cc & 0x00FF0000);
  }

  public final boolean subClassIsEqual(ClassCode c)
  {
   // Compares base class and subclass; the interface byte is ignored.
   return (cc & 0x00FFFF00) == (c.cc & 0x00FFFF00);
  }

  public final boolean matches(int code, int mask)
  {
   // Example: matches(0x010000, 0xFF0000) is true for every mass storage code.
   return (cc & mask) == (code & mask);
  }

  /**
   * Equality uses the full cc, so codes that differ only in the interface byte are unequal;
   * hashCode matches this.
   */
  public final boolean equals(Object o)
  {
   if (o instanceof ClassCode)
   {
    return ((ClassCode) o).cc == cc;
   }
   return false;
  }

  public final int hashCode()
  {
   return cc;
  }
 }

 /**
  * This factory class serves as a base class through which all derivative
  * factory classes must be based upon. This is the base factory class for all
  * PCI devices class-specific methods, so ordinarily developers should not have
  * the need to extend this class directly, as class-specific device derivative
  * classes are preferred first. If no superclass device is available, then it is
  * preferred that the next best class to be extended be the explicit class code
  * derivative class of the device. Finally if neither a special superclass or
  * an explicit class code superclass exists, then it is permissible to extend this
  * class, with developers understanding that a broader classification of PCI
  * device types be extended is superior to this.
  */
 protected static class Factory
  extends SystemObject.Factory
 {
  /**
   * Keyed by base class code, where key -1 holds factories consulted for every class. Not
   * synchronized, so registration should finish before probing runs on other threads.
   */
  private static final Map<Integer, Collection<Factory>> PCI_FACTORIES =
   new HashMap<Integer, Collection<Factory>>();

  /**
   * Set the system property to true to log every probe comparison.
   */
  private static final boolean DEBUG =
   Boolean.getBoolean("com.pelravex.system.device.pci.verbose");

  public static final void register(Factory factory)
  {
   register(factory, -1);
  }

  public static final void register(Factory factory, int baseClassCode)
  {
   // Lists keep registration order and accept duplicates; a factory registered twice is probed
   // twice.
   Collection<Factory> factories = PCI_FACTORIES.get(baseClassCode);
   if (factories == null)
   {
    factories = new LinkedList<Factory>();
    PCI_FACTORIES.put(baseClassCode, factories);
   }
   factories.add(factory);
  }

  protected final SystemObject probe(SystemObject parent,
                                     SystemObject.Handle handle,
                                     SystemObject.Properties pciProps)
  {
   PciDevice.Properties properties = (PciDevice.Properties) pciProps;
   Factory.Probe probe;
   int classCode = properties.getClassCode();
   // -1 means the class code is unavailable; a plain device with class 0xFF is returned without
   // consulting any factory.
   if (classCode == -1)
   {
    System.err.println("Error: The class code is unavailable for the PCI device: " +
                       handle);
    return new PciDevice((Device) parent, handle, new ClassCode(0x00FFFFFF),
                         properties);
   }
   // Example: 0x020000 gives base class 0x02.
   int baseCode = classCode >> 16;

   Collection<Factory> factories =
    merge(PCI_FACTORIES.get(baseCode), PCI_FACTORIES.get(-1));

   if (factories == null)
   {
    // No registered factory for this class code: use the built-in class code mapping.
    probe = probe((Device) parent, handle, properties);
    probe.start();
    return probe.getSystemObject();
   }

   // PROBE_EMPTY has no device and score Integer.MIN_VALUE, so the first real probe that compares
   // greater replaces it.
   probe = Factory.Probe.PROBE_EMPTY;

   Factory f;
   Probe p;
   for (Iterator<Factory> iterator = factories.iterator(); iterator.hasNext();)
   {
    f = iterator.next();
    try
    {
     p = f.probe((Device) parent, handle, properties);
     // Strictly greater only: on a tie the probe found first is kept.
     if (p != null && p.compareTo(probe) > 0)
     {
      if (DEBUG)
      {
       probeMessage(p, probe, true);
      }
      probe = p;
     }
     else if (DEBUG)
     {
      probeMessage(probe, p, false);
     }
    }
    catch (Throwable th)
    {
     // Any Throwable from one factory is logged and skipped so the remaining factories are still
     // probed.
     th.printStackTrace();
    }
   }
   // A best score under MATCH_CLASS_CODE (10000) falls back to the built-in class mapping. Losing
   // probes have already built devices, but only the winner is started.
   if (probe.getScore() < Probe.MATCH_CLASS_CODE)
   {
    probe = probe((Device) parent, handle, properties);
   }
   probe.start();
   return probe.getSystemObject();
  }

  /**
   * Force an undiscovered PciDevice.ClassCode-qualified objects to be instantiated
   * with this method, or extend the method if necessary and call it from the
   * derivative class.
   * 
   * @param parent The parent of the device instantiated.
   * @param handle The device's handle on the native side.
   * @param pciProps The properties of the device on the native side.
   * @return The device, to be used at the discretion of the developer (if the class
   *         has not been developed yet, or if the ClassCode is something that hardly
   *         is ever used or ever will be).
   */
  protected Probe probe(Device parent, SystemObject.Handle handle,
                        PciDevice.Properties pciProps)
  {
   // Maps the base class byte to its generic device type. Only classes 0x00 and 0xFF receive the
   // ClassCode here.
   int cc = pciProps.getClassCode();

   PciDevice device = null;

   int score = Probe.MATCH_CLASS_CODE;

   // Default to the device's class, if the corresponding custom device
   // has not been written for it.
   switch (cc >> 16)
   {
    case 0x00:
     device =
      new PciPreStandardDevice(parent, handle, new ClassCode(cc), pciProps);
     break;
    case 0x01:
     device = new PciMassStorageController(parent, handle, pciProps);
     break;
    case 0x02:
     device = new PciNetworkController(parent, handle, pciProps);
     break;
    case 0x03:
     device = new PciDisplayController(parent, handle, pciProps);
     break;
    case 0x04:
     device = new PciMultimediaDevice(parent, handle, pciProps);
     break;
    case 0x05:
     device = new PciMemoryController(parent, handle, pciProps);
     break;
    case 0x06:
     device = new PciBridgeDevice(parent, handle, pciProps);
     break;
    case 0x07:
     device = new PciSimpleComController(parent, handle, pciProps);
     break;
    case 0x08:
     device = new PciSystemPeripheralDevice(parent, handle, pciProps);
     break;
    case 0x09:
     device = new PciInputDevice(parent, handle, pciProps);
     break;
    case 0x0A:
     device = new PciDockingStation(parent, handle, pciProps);
     break;
    case 0x0B:
     device = new PciProcessorDevice(parent, handle, pciProps);
     break;
    case 0x0C:
     device = new PciSerialBusController(parent, handle, pciProps);
     break;
    case 0x0D:
     device = new PciWirelessController(parent, handle, pciProps);
     break;
    case 0x0E:
     device = new PciIntelligentIOController(parent, handle, pciProps);
     break;
    case 0x0F:
     device = new PciSatelliteComController(parent, handle, pciProps);
     break;
    case 0x10:
     device = new PciCryptoController(parent, handle, pciProps);
     break;
    case 0x11:
     device = new PciSignalProcessingController(parent, handle, pciProps);
     break;
    case 0xFF:
     device =
      new PciUndefinedClass(parent, handle, new ClassCode(cc), pciProps);
     break;
    default:
     // For new devices.
     device =
      new PciDevice(parent, handle, new ClassCode(cc), pciProps);
     // Score 0 marks a base class with no built-in type, below MATCH_CLASS_CODE.
     score = 0;
     break;
   }
   return new Probe(device, score);
  }

  protected static class Probe
   extends SystemObject.Factory.Probe
  {
   /*
    * Priority for which matching device requests probes (if X matches, use X).
    */
   public static final int MATCH_CLASS_CODE = 10000;
   /**
    * Each weight exceeds the sum of all lower ones (2000 > 500+200+100, 10000 >
    * 5000+2000+500+200+100), so in a sum a higher match outranks any mix of lower ones.
    */
   public static final int MATCH_SUBSYS_VID = 5000;
   public static final int MATCH_SUBSYS_ID = 2000;
   public static final int MATCH_VENDOR_ID = 500;
   public static final int MATCH_DEVICE_ID = 200;
   public static final int MATCH_REVISION = 100;

   static final int DEFAULT = 10000;

   static final Factory.Probe PROBE_EMPTY = new Factory.Probe(null, Integer.MIN_VALUE);

   public Probe(PciDevice device, int score)
   {
    super(device, score);
   }
  }
 }
}
