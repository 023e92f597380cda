package com.pelravex.hba.FastFrame;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoNetworkController;
import com.pelravex.hba.ChannelLinker;
import com.pelravex.hba.FastFrm;
import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.DualFlash;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;
import com.pelravex.system.event.FlashEvent;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * System object class that represents a physical FastFrame device.
 */
public class FastFrame extends AttoNetworkController implements PciePropertySupport {
  public static final int     VENDOR_ID   = 0x8086;
  public static final int     DEVICE_ID_CS  = 0x10fb;
  public static final int     DEVICE_ID_CT  = 0x1528;

  public static final int     NS14_SUBSYSTEM_ID = 0x50;
  public static final int     NS12_SUBSYSTEM_ID = 0x51;
  public static final int     NS11_SUBSYSTEM_ID = 0x52;
  public static final int     CS14_SUBSYSTEM_ID = 0x53;
  public static final int     CS12_SUBSYSTEM_ID = 0x54;
  public static final int     CS11_SUBSYSTEM_ID = 0x55;
  public static final int     NT14_SUBSYSTEM_ID = 0x5c;
  public static final int     NT12_SUBSYSTEM_ID = 0x5d;
  public static final int     NT11_SUBSYSTEM_ID = 0x5e;
  public static final int     CT14_SUBSYSTEM_ID = 0x5f;
  public static final int     CT12_SUBSYSTEM_ID = 0x60;
  public static final int     CT11_SUBSYSTEM_ID = 0x61;
  public static final int     NS1101_SUBSYSTEM_ID = 0x4052;
  public static final int     NT1102_SUBSYSTEM_ID = 0x405d;

  static {
    {
        // Subsystems registered under DEVICE_ID_CS. The NT and CT ones are registered under
        // DEVICE_ID_CT below.
        final int[] NS_SS_ID = { NS14_SUBSYSTEM_ID,
                                 NS12_SUBSYSTEM_ID,
                                 NS11_SUBSYSTEM_ID,
                                 CS14_SUBSYSTEM_ID,
                                 CS12_SUBSYSTEM_ID,
                                 CS11_SUBSYSTEM_ID,
                                 NS1101_SUBSYSTEM_ID, };
        AttoNetworkController.DefaultFactory.register(VENDOR_ID, DEVICE_ID_CS, NS_SS_ID, FastFrame.class);
    }
    {
        // The linker lets DualFlash pair the two chips of one card by ordinal and shared bus
        // token.
        ChannelLinker linker = new ChannelLinker() {

            public int getDeviceOrdinal(PciDevice dev) {
                return FastFrame.getDeviceOrdinal(dev);
            }

            public Object getSharedToken(PciDevice dev) {
                return FastFrame.getSharedToken(dev);
            }
        };

        {
            final int[] ND_SS_ID = { NT14_SUBSYSTEM_ID,
                                     NT12_SUBSYSTEM_ID,
                                     NT11_SUBSYSTEM_ID,
                                     CT14_SUBSYSTEM_ID,
                                     CT12_SUBSYSTEM_ID,
                                     CT11_SUBSYSTEM_ID,
                                     NT1102_SUBSYSTEM_ID, };
            AttoNetworkController.DefaultFactory.register(VENDOR_ID, DEVICE_ID_CT, ND_SS_ID, FastFrame.class);
        }

        // Only CS14 and CT14 get a linker. In createFlash these are the only dual-chip subsystems
        // that reach DualFlash.initDelegate.
        DualFlash.registerLinker(VENDOR_ID, DEVICE_ID_CS, CS14_SUBSYSTEM_ID, linker);
        DualFlash.registerLinker(VENDOR_ID, DEVICE_ID_CT, CT14_SUBSYSTEM_ID, linker);
    }
  }

  private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(new String[] {
      "ATTO,FastFrame",
      "pci117c," + Integer.toHexString(CS14_SUBSYSTEM_ID),
      "pci117c," + Integer.toHexString(CS12_SUBSYSTEM_ID),
      "pci117c," + Integer.toHexString(CS11_SUBSYSTEM_ID),
  });

  /**
   * Constructs FastFrame system object.
   *
   * @param parent system object that is parent to this system object
   * @param handle handle used for identifying this system object
   * @param properties device properties
   */
  protected FastFrame(Device parent, SystemObject.Handle handle, Properties properties) {
      // getAdapterName runs before super and yields null for an unlisted subsystem ID.
      super(parent, handle, getAdapterName(properties), properties);
  }

    @Override
    public PcieProperties getPcieProperties() throws IOException {
        return( super.getPcieProperties() );
    }

  /**
   * Override method from AttoHBA that returns the AttoHBAFamily handled
   * by this device.
   *
   * @return AttoHBAFamily that this device is part of
   */
  @Override
  public AttoHBAFamily getAdapterFamily() {
      return isThunderlink() ? AttoHBAFamily.THUNDERLINK_CNA : AttoHBAFamily.FASTFRAME;
  }

  /**
   * Returns whether this adapter is a converged network adapter (the CS and CT models, which carry
   * storage traffic too) rather than a plain network adapter (the NS and NT models).
   *
   * @return true for a CNA
   */
  public boolean isCna() {
      switch (properties.getSubSystemID()) {
      case CS14_SUBSYSTEM_ID:
      case CS12_SUBSYSTEM_ID:
      case CS11_SUBSYSTEM_ID:
      case CT14_SUBSYSTEM_ID:
      case CT12_SUBSYSTEM_ID:
      case CT11_SUBSYSTEM_ID:
          return true;
      default:
          return false;
      }
  }

  /**
   * Override method from AttoHBA to return the channel number. For the dual
   * chip parts the second chip's channels are numbered after the first chip's.
   *
   * @returns the channel number.
   */
   @Override
  public int getChannelNumber() {
    // The second chip is numbered two past the base, e.g. base 0 gives 0 for ordinal 0 and 2 for
    // ordinal 1.
    switch (properties.getSubSystemID()) {
      case NS14_SUBSYSTEM_ID:
      case CS14_SUBSYSTEM_ID:
      case NT14_SUBSYSTEM_ID:
      case CT14_SUBSYSTEM_ID:
        switch (getDeviceOrdinal(this)) {
          case 0: return super.getChannelNumber();
          case 1: return super.getChannelNumber() + 2;
          // An unknown ordinal, from no PCI parent or an unexpected bridge slot, gives -1.
          default: return -1;
        }

      default:
        break;
    }
    return super.getChannelNumber();
  }

  /**
   * Override method to query if the given PciDevice is a sibling to this
   * object. For dual chip parts this is done based on the bus number of the
   * parent bridge of this channel and of the given PciDevice.
   *
   * @param device to check for relationship
   * @return true if it's a sibling, false otherwise
   */
  @Override
  public boolean isSibling(PciDevice device) {
    if (hasDualChips()) {
      if (device.properties.getSubSystemID() == properties.getSubSystemID()
          && device.getClass().equals(getClass())) {

        Object t1 = getSharedToken(this);
        Object t2 = getSharedToken(device);

        // A null token never matches, so a device without a PCI parent has no sibling.
        return (t1 != null && t1.equals(t2));
      } else {
        return false;
      }
    } else {
      return super.isSibling(device);
    }
  }

  /**
   * Overriding method to return the NvRam matching the subsystem.
   *
   * @param driver the driver to use for command exchange session
   * @return the type specific NvRam subclass
   * @throws NvRamException
   */
  @Override
  protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
    // The NS and NT parts, including NS1101 and NT1102, take the superclass NvRam. Every other
    // subsystem, including the CS and CT parts, gets FastFrm.CommonNvRam.
    switch (properties.getSubSystemID()) {
      case NS14_SUBSYSTEM_ID:
      case NS12_SUBSYSTEM_ID:
      case NS11_SUBSYSTEM_ID:
      case NT14_SUBSYSTEM_ID:
      case NT12_SUBSYSTEM_ID:
      case NT11_SUBSYSTEM_ID:
      case NS1101_SUBSYSTEM_ID:
      case NT1102_SUBSYSTEM_ID:
        return super.createNvRam(driver);

      default:
        return new FastFrm.CommonNvRam(driver);
    }
  }

  @Override
  protected Flash createFlash(AttoHBADriver driver) throws FlashException {
    Flash flash;
    // NS and NT parts return the superclass flash at once, so NS14 and NT14 are never wrapped in
    // DualFlash. The rest use the -1 overload.
    switch (properties.getSubSystemID()) {
      case NT14_SUBSYSTEM_ID:
      case NT12_SUBSYSTEM_ID:
      case NT11_SUBSYSTEM_ID:
      case NT1102_SUBSYSTEM_ID:
      case NS14_SUBSYSTEM_ID:
      case NS12_SUBSYSTEM_ID:
      case NS11_SUBSYSTEM_ID:
      case NS1101_SUBSYSTEM_ID:
        return super.createFlash(driver);

      default:
        flash = super.createFlash(driver, -1);
        break;
    }

    if (hasDualChips()) {
      // The cast throws ClassCastException if the -1 overload does not return a DefaultFlash.
      return DualFlash.initDelegate(this, (DefaultFlash) flash);
    } else {
      return flash;
    }
  }

  @Override
  protected void fireFlashInaccessible(FlashEvent fe) {
    if (hasDualChips()) {
      try {
        // The delegate is re-initialised with null before listeners are told. A failure is only
        // printed, so super.fireFlashInaccessible always runs.
        DualFlash.initDelegate(this, null);
      } catch (FlashException ex) {
        ex.printStackTrace();
      }
    }
    super.fireFlashInaccessible(fe);
  }

  /**
   * NS14 and NT14 are included here, so their channel numbering and sibling checks use the ordinal
   * and bus token even though createFlash does not wrap them.
   */
  private boolean hasDualChips() {
    int ssid = properties.getSubSystemID();
    return ssid == NS14_SUBSYSTEM_ID
          || ssid == CS14_SUBSYSTEM_ID
          || ssid == NT14_SUBSYSTEM_ID
          || ssid == CT14_SUBSYSTEM_ID;
  }

  private static int getDeviceOrdinal(PciDevice dev) {
    PciDevice bridge = getParentBridge(dev);
    if (bridge == null) {
      return -1;
    }

    // Only the bridge device number decides the ordinal: 2 gives 0, 4 gives 1 and anything else
    // gives -1. The device ID is not consulted.
    switch (bridge.properties.getDeviceNumber()) {
      case 2:
        return 0;
      case 4:
        return 1;
      default:
        return -1;
    }
  }

  /**
   * Parent bridge bus number as a Long. Returns null, after a warning on stderr, when the parent
   * is not a PciDevice.
   */
  private static Long getSharedToken(PciDevice channel) {
    PciDevice bridge = getParentBridge(channel);
    if (bridge == null) {
      System.err.printf("WARNING: %s parent is NOT a PCI device!", channel.getClass().getSimpleName());
      return null;
    }

    int bus = bridge.properties.getBusNumber();
    return (long) bus;
  }

  private static PciDevice getParentBridge(PciDevice channel) {
    Object parent = channel.getPhysicalParent();
    if (!(parent instanceof PciDevice)) {
      return null;
    }
    return (PciDevice) parent;
  }

  /**
   * Returns null for any subsystem ID not listed.
   */
  private static final String getAdapterName(Properties properties) {
      switch (properties.getSubSystemID()) {
          case NS14_SUBSYSTEM_ID: return "FastFrame NS14";
          case NS12_SUBSYSTEM_ID: return "FastFrame NS12";
          case NS11_SUBSYSTEM_ID: return "FastFrame NS11";
          case CS14_SUBSYSTEM_ID: return "FastFrame CS14";
          case CS12_SUBSYSTEM_ID: return "FastFrame CS12";
          case CS11_SUBSYSTEM_ID: return "FastFrame CS11";
          case NT14_SUBSYSTEM_ID: return "FastFrame NT14";
          case NT12_SUBSYSTEM_ID: return "FastFrame NT12";
          case NT11_SUBSYSTEM_ID: return "FastFrame NT11";
          case CT14_SUBSYSTEM_ID: return "FastFrame CT14";
          case CT12_SUBSYSTEM_ID: return "FastFrame CT12";
          case CT11_SUBSYSTEM_ID: return "FastFrame CT11";
          case NS1101_SUBSYSTEM_ID: return "ThunderLink NS 1101";
          case NT1102_SUBSYSTEM_ID: return "ThunderLink NT 1102";
      }
      return null;
  }
}
