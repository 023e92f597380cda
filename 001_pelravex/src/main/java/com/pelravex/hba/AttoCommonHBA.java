/*
 * Holds static helpers shared by the HBA implementations: channel and name derivation from PCI
 * properties, sibling detection and compatible-ID formatting. It also provides three accessors
 * that reach flash, domain addresses and PCIe properties through the device's driver. Each
 * accessor fails differently for a missing driver and for a driver of another type.
 */
package com.pelravex.hba;

import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;

import java.io.IOException;

final class AttoCommonHBA
{
   public static final int EXTRA_SUBSYSTEM_ID = 0x24;

   private AttoCommonHBA()
   {
   }
    
   /**
    * PCI function numbers start at 0, while channels start at 1, so function 0 is channel 1.
    */
   static int getChannelNumber(PciDevice.Properties properties)
   {
      return properties.getFunctionNumber() + 1;
   }
   
   /**
    * Drops the package prefix, so for a nested class the "$" part remains; for example,
    * "p.Outer$Inner" gives "Outer$Inner".
    */
   static String getDefaultName(Class<? extends AttoHBA> c)
   {
      String name = c.getName();
      
      int index = name.lastIndexOf('.');
      
      return (index != -1) ? name.substring(index + 1) : name;
   }

   /**
    * Functions on the same bus and device number are treated as siblings; the function number is
    * ignored.
    */
   static boolean areSiblings(PciDevice device1, PciDevice device2)
   {
      PciDevice.Properties p1 = device1.properties;
      PciDevice.Properties p2 = device2.properties;
        
      return (p1.getBusNumber() == p2.getBusNumber() &&
              p1.getDeviceNumber() == p2.getDeviceNumber());
   }

   static String getCompatibleID(PciDevice.Properties properties)
   {
      // The subsystem ID is written in lowercase hex without padding, so 0x24 yields "pci117c,24".
      return "pci117c," + Integer.toHexString(properties.getSubSystemID());
   }
   
   static Flash getFlash(final AttoHBA hba) throws FlashException
   {
      DeviceDriver driver = hba.getDriver();
      
      if ( driver == null )
      {
         throw new FlashException("The ATTO driver must be loaded to access this functionality");
      }
      
      // Only an AttoHBADriver offers these operations, so a loaded driver of another type gets its
      // own error message, separate from the no-driver case.
      if ( driver instanceof AttoHBADriver )
      {
         return ((AttoHBADriver)driver).getFlash();
      }
      
      throw new FlashException("The ATTO driver is required to access this functionality");
   }
    
   static AddressList getDomainAddresses(final AttoHBA hba) throws IOException
   {
      DeviceDriver driver = hba.getDriver();
      
      if ( driver == null )
      {
         throw new IOException("The ATTO driver must be loaded to access the device addresses");
      }
      
      if ( driver instanceof AttoHBADriver )
      {
         return ((AttoHBADriver)driver).getDomainAddresses();
      }
      
      throw new IOException("The ATTO driver is required to access the device addresses");
   }
   
   static PcieProperties getPcieProperties(final AttoHBA hba) throws IOException
   {
      DeviceDriver driver = hba.getDriver();
      
      if ( driver == null )
      {
         throw new IOException("The ATTO driver must be loaded to read the PCIe attributes");
      }
      
      if ( driver instanceof AttoHBADriver )
      {
         return ((AttoHBADriver)driver).getPcieProperties();
      }
      
      throw new IOException("The ATTO driver is required to read the PCIe attributes");
   }
}
