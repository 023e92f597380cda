/*
 * Registers a family of SAS host adapter models with the mass storage controller factory and
 * tailors the controller to each PCI subsystem ID. Class initialization registers eleven subsystem
 * IDs under DEVICE_ID and one under DEVICE_ID_VANIR, and hooks one ChannelLinker into DualFlash
 * for the three dual-chip models. Instance methods then branch on the subsystem ID. On dual-chip
 * boards the parent PCI bridge supplies a chip ordinal and a shared token, which drive channel
 * numbering, sibling detection and the DualFlash delegate. NvRam creation picks LED control or PHY
 * muxing per model.
 */
package com.pelravex.hba.ExpressSAS_PM8001;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.ChannelLinker;
import com.pelravex.hba.flash.AbstractFlash;
import com.pelravex.hba.flash.DualFlash;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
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

public class ExpressSAS_PM8001 extends AttoMassStorageController
		implements PciePropertySupport
{
	public static final int VENDOR_ID = 0x117C;
	/**
	 * Both device IDs map to this class; getAdapterFamily and getDeviceOrdinal tell them apart.
	 */
	public static final int DEVICE_ID = 0x42;
	public static final int DEVICE_ID_VANIR = 0x56;
	
    private static final int H680_SUBSYSTEM_ID		= 0x42;
    private static final int H608_SUBSYSTEM_ID		= 0x43;
    private static final int H60F_SUBSYSTEM_ID		= 0x44;
    private static final int H6F0_SUBSYSTEM_ID		= 0x45;
    private static final int H644_SUBSYSTEM_ID		= 0x46;
    private static final int M608_SUBSYSTEM_ID		= 0x4F;
    private static final int M680_SUBSYSTEM_ID		= 0x57;
    private static final int M644_SUBSYSTEM_ID		= 0x58;
    private static final int W608_SUBSYSTEM_ID		= 0x59;
    private static final int W680_SUBSYSTEM_ID		= 0x5A;
    private static final int W644_SUBSYSTEM_ID		= 0x5B;

    private static final int H6F0GT_SUBSYSTEM_ID	= 0x56;

	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList
	(
		"ATTO,ExpressSAS_PM8001",
		"pci117c," + Integer.toHexString(DEVICE_ID),
		"pci117c," + Integer.toHexString(H608_SUBSYSTEM_ID),
		"pci117c," + Integer.toHexString(H60F_SUBSYSTEM_ID),
		"pci117c," + Integer.toHexString(H6F0_SUBSYSTEM_ID),
		"pci117c," + Integer.toHexString(H644_SUBSYSTEM_ID),
		"pci117c," + Integer.toHexString(M608_SUBSYSTEM_ID)
	);
   
    /**
     * Runs once when the class is initialized, so the factory and DualFlash know these models only
     * after this class has been loaded.
     */
    static
    {
    	int[] ssids =
    	{
    		H680_SUBSYSTEM_ID, H608_SUBSYSTEM_ID, H60F_SUBSYSTEM_ID,
    		H6F0_SUBSYSTEM_ID, H644_SUBSYSTEM_ID, M608_SUBSYSTEM_ID,
    		M680_SUBSYSTEM_ID, M644_SUBSYSTEM_ID, W608_SUBSYSTEM_ID,
    		W680_SUBSYSTEM_ID, W644_SUBSYSTEM_ID
    	};
   	
    	AttoMassStorageController.DefaultFactory.register
    	(VENDOR_ID, DEVICE_ID, ssids, ExpressSAS_PM8001.class);
    	
		// One linker instance serves every dual-chip model and routes DualFlash's queries to the
		// static bridge-based helpers below, so the pairing rules live in one place.
		final ChannelLinker linker = new ChannelLinker() {
			public int getDeviceOrdinal(PciDevice dev) {
				return ExpressSAS_PM8001.getDeviceOrdinal(dev);
			}
   			public Object getSharedToken(PciDevice dev) {
   				return ExpressSAS_PM8001.getSharedToken(dev);
   			}
   		};
   		
   		DualFlash.registerLinker(VENDOR_ID, DEVICE_ID, H60F_SUBSYSTEM_ID, linker);
   		DualFlash.registerLinker(VENDOR_ID, DEVICE_ID, H6F0_SUBSYSTEM_ID, linker);
    	
    	// VanIR
    	{
	    	// The ssids array is replaced, not extended, so this registration covers only the
	    	// VanIR subsystem ID.
	    	ssids = new int[]{ H6F0GT_SUBSYSTEM_ID };
	    	
	    	AttoMassStorageController.DefaultFactory.register
	    	(VENDOR_ID, DEVICE_ID_VANIR, ssids, ExpressSAS_PM8001.class);
	    	
	   		DualFlash.registerLinker(VENDOR_ID, DEVICE_ID_VANIR, H6F0GT_SUBSYSTEM_ID, linker);
    	}
  	
    }

    protected ExpressSAS_PM8001(PciDevice.Properties properties,
    	long handle, String auxiliaryID, String identifier)
    {
        // getAdapterName returns null for a subsystem ID outside its switch, and that null is
        // handed to the superclass as the name.
        super(properties, getAdapterName(properties), CLASS_IDENTIFIERS, handle, auxiliaryID, identifier);
    }

	public PcieProperties getPcieProperties()
			throws IOException
	{
		return super.getPcieProperties();
	}
    
    public AttoHBAFamily getAdapterFamily()
    {
    	// The VanIR device ID selects the newer family; every other device ID, including
    	// DEVICE_ID, falls to ESASHBA2.
    	int did = properties.getDeviceID();
    	
    	if ( did == DEVICE_ID_VANIR ) return AttoHBAFamily.ESASHBA3;
    	
    	return AttoHBAFamily.ESASHBA2;
    }
    
    public int getChannelNumber()
    {
     	switch (properties.getSubSystemID())
    	{
    	case  H60F_SUBSYSTEM_ID:
    	case  H6F0_SUBSYSTEM_ID:
    	case  H6F0GT_SUBSYSTEM_ID:
    		{
    		// Dual-chip boards number channels per chip: chip 0 keeps the base channel and chip 1
    		// adds one, so base 3 gives 3 and 4; an undetermined ordinal (-1) yields -1.
    		final int id = getDeviceOrdinal(this);
    		
    		switch (id)
    		{
    		case 0 : return super.getChannelNumber();
    		case 1 : return super.getChannelNumber() + 1;
    		}
    		return -1;
    		}
    	
    	}
    	return super.getChannelNumber();
    	
    }
    
	public boolean isSibling(PciDevice device)
	{
		if (hasDualChips())
		{
			// Siblings must share the subsystem ID and the concrete class and report equal
			// non-null tokens, that is, bridges on the same bus number; two chips whose bridges
			// are on bus 5 both give token 5 and match. A null token on this side means no match.
			if (device.properties.getSubSystemID() == this.properties.getSubSystemID()
					&& device.getClass().equals(this.getClass()))
			{
				Object t1 = getSharedToken(this);
				Object t2 = getSharedToken(device);
				return t1 != null && t1.equals(t2);
			}
			return false;
		}
		
		return super.isSibling(device);
	}
	
	protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException
	{
		switch (properties.getSubSystemID())
		{
		case H608_SUBSYSTEM_ID:
		case H60F_SUBSYSTEM_ID:
			// The second argument turns on LED control, which makes supportsVirtualSesMode return
			// true for these two models.
			return new SashaNvRam(spi, true);
			
		case H6F0GT_SUBSYSTEM_ID:
			{
			final NvRamBuilder b = new NvRamBuilder(spi);
			// H6F0GT offers these two muxing choices on every PHY, with LED control left at its
			// false default.
			b.enableMuxing(SasNvRam.PhyMuxing.DISABLED, SasNvRam.PhyMuxing._3_0GB);
			return b.create();
			}

		}
		
		// Every other model gets no LED control and no PHY muxing.
		return new SashaNvRam(spi);
	}
    
    protected Flash createFlash(AttoHBADriver driver)
    	throws FlashException
    {
    	Flash flash = super.createFlash(driver, createCompatibleIDs(), -1);

   		// The single-chip flash is built first; dual-chip boards then hand it to DualFlash, and
   		// the flash it returns is the one used from here on.
   		if (hasDualChips()) flash = DualFlash.initDelegate(this, (AbstractFlash)flash);
   		
   		return flash;
    }
	
	protected void fireFlashInaccessible(FlashEvent fe)
	{
		
		if (hasDualChips())
		{
			try
			{
				// A null flash is passed to DualFlash for this device before the event is
				// forwarded; a FlashException is only printed, so the event still reaches the
				// superclass.
				DualFlash.initDelegate(this, null);
			}
			
			catch (FlashException e)
			{
				e.printStackTrace();
			}
			
		}
		
		super.fireFlashInaccessible(fe);
	}
	
	private boolean hasDualChips()
	{
		final int ssid = properties.getSubSystemID();
		// These are the same three subsystem IDs the static block links into DualFlash.
		return ssid == H60F_SUBSYSTEM_ID || ssid == H6F0_SUBSYSTEM_ID
				|| ssid == H6F0GT_SUBSYSTEM_ID;
	}

    /************************************/
    /*** Static (Device Factory) Code ***/
    /************************************/
	
	private static int getDeviceOrdinal(PciDevice dev)
	{
		
		/*	The device number of the parent bridge, together with the device ID,
		 * 	tells which chip of the pair this is.
		 */
		PciDevice bridge = getParentBridge(dev);
		// Without a PCI parent the chip cannot be placed, so -1 signals unknown.
		if (bridge == null) return -1;

		final int did = dev.properties.getDeviceID();
		
		// Bridge devices 0 and 1 give ordinals 0 and 1 only for the VanIR device ID, and 2 and 4
		// give 0 and 1 only for DEVICE_ID. For example, DEVICE_ID behind bridge 4 is chip 1, but
		// behind bridge 0 it is -1.
		switch (bridge.properties.getDeviceNumber())
		{
		case 0 : return did == DEVICE_ID_VANIR ? 0 : -1;
		case 1 : return did == DEVICE_ID_VANIR ? 1 : -1;
		case 2 : return did == DEVICE_ID       ? 0 : -1;
		case 4 : return did == DEVICE_ID       ? 1 : -1;
		}
		
		return -1;
	}
	
	private static Long getSharedToken(PciDevice channel)
	{
		final PciDevice bridge = getParentBridge (channel);
		if (bridge == null)
		{
			System.err.printf("WARNING: %s parent is NOT a PCI device!",
					channel.getClass().getSimpleName());
			
			return null;
		}
		
		// Both chips of a pair compare equal when their bridges share a bus number, since Long
		// equality compares values.
		return new Long(bridge.properties.getBusNumber());
	}
	
	private static PciDevice getParentBridge(PciDevice channel)
	{
		final Device parent = channel.getParent();
		if (parent instanceof PciDevice)
			return (PciDevice)parent;
		
		return null;
	}
    
    private static String getAdapterName(PciDevice.Properties properties)
    {
        switch (properties.getSubSystemID())
        {
            case H680_SUBSYSTEM_ID: return "ExpressSAS H680";
            case H608_SUBSYSTEM_ID: return "ExpressSAS H608";
            case H60F_SUBSYSTEM_ID: return "ExpressSAS H60F";
            case H6F0_SUBSYSTEM_ID: return "ExpressSAS H6F0";
            case H644_SUBSYSTEM_ID: return "ExpressSAS H644";
            case M608_SUBSYSTEM_ID: return "ExpressSAS M608";
            
            case M680_SUBSYSTEM_ID: return "ExpressSAS M680";
            case M644_SUBSYSTEM_ID: return "ExpressSAS M644";
            case W608_SUBSYSTEM_ID: return "ExpressSAS W608";
            case W680_SUBSYSTEM_ID: return "ExpressSAS W680";
            case W644_SUBSYSTEM_ID: return "ExpressSAS W644";
            
            case H6F0GT_SUBSYSTEM_ID: return "ExpressSAS H6F0GT";
            
            default     : return null;
            
        }
    }
    
}
