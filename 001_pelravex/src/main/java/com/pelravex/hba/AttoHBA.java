package com.pelravex.hba;

import com.pelravex.system.device.AttoDevice;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flashable;
import com.pelravex.system.device.pci.PciDevice;

import java.io.IOException;
import java.util.List;

/**
 * ATTO HBA device.
 */
public interface AttoHBA extends AttoDevice, Flashable
{
   /**
    * The readable name for this HBA.
    */
   String getName();

   /**
    * An HBA with multiple channels is split into several AttoHBA instances
    * (one per channel).  This mechanism allows each of these AttoHBA
    * instances to discover the 'siblings' that are part of the same
    * physical device.
    * 
    * This method returns the channel that this PhysicalDevice
    * represents.
    */
   int getChannelNumber();

   /**
    * Returns {@code true} if HBA shares the same PCIe device as this HBA.
    */
   boolean isSibling(final PciDevice device);

   /**
    * Returns the list of supported compatible PnP ids.
    * 
    * Empty list is safe and indicates the compatible ids are not known.
    */
   List<String> getClassCompatibleIDs();

   /**
    * Returns the unique compatible PnP id for this device.
    * 
    * Empty string indicates the compatible id is not available.
    */
   String getCompatibleID();

   /**
    * Get the associated DeviceDriver for this Attodevice.
    */
   DeviceDriver getDriver();

   /**
    * Query for the addresses associated with this HBA.
    *
    * @see IoctlProvider#isAccessible()
    * @return domain addresses associated with this HBA device
    * @throws IOException if device is not accessible
    */
   AddressList getDomainAddresses() throws IOException;

   /**
    * Gets the adapter family information for this HBA.
    * 
    * @return the {@code AttoHBAFamily} for this device, or {@code null} 
    *         if the device type is not known
    */
   AttoHBAFamily getAdapterFamily();

   /**
    * True for an adapter in a Thunderlink (Thunderbolt) enclosure.
    */
   boolean isThunderlink();
}
