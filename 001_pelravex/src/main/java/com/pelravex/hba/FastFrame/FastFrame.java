/*
 * Registers six network adapter models with the network controller factory and tailors controller
 * behavior to each PCI subsystem ID. NS models defer NvRam and flash creation to the superclass,
 * while CS models use a common NvRam and a flash built with an extra -1 argument. The two 14
 * models count as dual-chip: the parent PCI bridge's device number gives the chip ordinal and its
 * bus number gives a shared token. These drive channel numbering, sibling detection and the
 * DualFlash delegate; only CS14 has its linker registered with DualFlash here.
 */
package com.pelravex.hba.FastFrame;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoNetworkController;
import com.pelravex.hba.ChannelLinker;
import com.pelravex.hba.FastFrm;
import com.pelravex.hba.flash.AbstractFlash;
import com.pelravex.hba.flash.DualFlash;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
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

public class FastFrame extends AttoNetworkController
		implements PciePropertySupport
{
	public static final int VENDOR_ID = 0x8086;
	public static final int DEVICE_ID = 0x10FB;

    public static final int NS14_SUBSYSTEM_ID = 0x50;
    public static final int NS12_SUBSYSTEM_ID = 0x51;
    public static final int NS11_SUBSYSTEM_ID = 0x52;

    public static final int CS14_SUBSYSTEM_ID = 0x53;
    public static final int CS12_SUBSYSTEM_ID = 0x54;
    public static final int CS11_SUBSYSTEM_ID = 0x55;
    
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList
	(
		"ATTO,FastFrame",
		"pci117c," + Integer.toHexString(CS14_SUBSYSTEM_ID),
		"pci117c," + Integer.toHexString(CS12_SUBSYSTEM_ID),
		"pci117c," + Integer.toHexString(CS11_SUBSYSTEM_ID)
	);
   
    /**
     * Runs once at class initialization, registering all six subsystem IDs and hooking the
     * bridge-based linker into DualFlash for CS14.
     */
    static
    {
    	int[] ssids =
    	{
    		NS14_SUBSYSTEM_ID, NS12_SUBSYSTEM_ID, NS11_SUBSYSTEM_ID,
    		CS14_SUBSYSTEM_ID, CS12_SUBSYSTEM_ID, CS11_SUBSYSTEM_ID,
    	};
   	
    	AttoNetworkController.DefaultFactory.register
    	(VENDOR_ID, DEVICE_ID, ssids, FastFrame.class);
    	
		final ChannelLinker linker = new ChannelLinker()
		{
			public int getDeviceOrdinal(PciDevice dev)
			{
				return FastFrame.getDeviceOrdinal(dev);
			}
   			
			public Object getSharedToken(PciDevice dev)
			{
   				return FastFrame.getSharedToken(dev);
   			}
		};
   		
   		DualFlash.registerLinker(VENDOR_ID, DEVICE_ID, CS14_SUBSYSTEM_ID, linker);
    }
    
	protected FastFrame(PciDevice.Properties properties, long handle,
			String auxiliaryID, String identifier)
	{
		super(properties, getAdapterName(properties), handle, auxiliaryID, identifier);
	}

	public PcieProperties getPcieProperties()
			throws IOException
	{
		return super.getPcieProperties();
	}
	
	public AttoHBAFamily getAdapterFamily()
	{
		return AttoHBAFamily.FASTFRAME;
	}
	
    public int getChannelNumber()
    {
     	switch (properties.getSubSystemID())
    	{
    	case  NS14_SUBSYSTEM_ID:
    	case  CS14_SUBSYSTEM_ID:
    		{
    		// Chip 0 keeps the base channel and chip 1 adds two, so base 0 gives 0 and 2; an
    		// ordinal of -1 returns -1.
    		final int id = getDeviceOrdinal(this);
    		
    		switch (id)
    		{
    		case 0 : return super.getChannelNumber();
    		case 1 : return super.getChannelNumber() + 2;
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
			// Dual-chip siblings need the same subsystem ID, the same concrete class and equal
			// non-null bus-number tokens from their parent bridges.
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
		case NS14_SUBSYSTEM_ID:
		case NS12_SUBSYSTEM_ID:
		case NS11_SUBSYSTEM_ID:
			// NS models keep the superclass NvRam; CS models and any other subsystem ID fall
			// through to FastFrm.CommonNvRam.
			return super.createNvRam(spi);
		}

		return new FastFrm.CommonNvRam(spi);
	}
    
    protected Flash createFlash(AttoHBADriver driver)
    	throws FlashException
    {
    	switch (properties.getSubSystemID())
    	{
    	case NS14_SUBSYSTEM_ID:
    	case NS12_SUBSYSTEM_ID:
    	case NS11_SUBSYSTEM_ID:
    		return super.createFlash(driver);
    	}
    	
    	// Only subsystem IDs other than the NS ones reach this point; for CS14 the returned flash
    	// is the DualFlash delegate built around it.
    	Flash flash = super.createFlash(driver, -1);

   		if (hasDualChips()) return DualFlash.initDelegate(this, (AbstractFlash)flash);
   		
   		return flash;
    }
	
	protected void fireFlashInaccessible(FlashEvent fe)
	{
		
		if (hasDualChips())
		{
			try
			{
				// DualFlash is given a null flash for this device before forwarding; a
				// FlashException is only printed, so the event still reaches the superclass.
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
		// NS14 also counts as dual-chip, so it gets per-chip channels and sibling checks, but its
		// flash comes from the plain superclass path in createFlash.
		return ssid == NS14_SUBSYSTEM_ID || ssid == CS14_SUBSYSTEM_ID;
	}

    /************************************/
    /*** Static (Device Factory) Code ***/
    /************************************/
	
	private static int getDeviceOrdinal(PciDevice dev)
	{
		/*	The device number of the parent bridge tells which chip of the
		 * 	pair this is.
		 */
		PciDevice bridge = getParentBridge(dev);
		// -1 marks a chip whose parent is not a PCI device.
		if (bridge == null) return -1;
	 	
		// Unlike the SAS adapter, the device ID is not checked: bridge device 2 is chip 0, 4 is
		// chip 1, and any other number gives -1.
		switch (bridge.properties.getDeviceNumber())
		{
		case 2 : return 0;
		case 4 : return 1;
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
		
		// The bus number is widened and autoboxed, so the tokens of two chips behind the same bus
		// compare equal.
		return (long)bridge.properties.getBusNumber();
	}
	
	private static PciDevice getParentBridge(PciDevice channel)
	{
		final Device parent = channel.getParent();
		if (parent instanceof PciDevice)
			return (PciDevice)parent;
		
		return null;
	}
	
    private static final String getAdapterName(PciDevice.Properties properties)
    {
        // Unlisted subsystem IDs give the constructor a null adapter name.
        switch (properties.getSubSystemID())
        {
            case NS14_SUBSYSTEM_ID: return "FastFrame NS14";
            case NS12_SUBSYSTEM_ID: return "FastFrame NS12";
            case NS11_SUBSYSTEM_ID: return "FastFrame NS11";
            
            case CS14_SUBSYSTEM_ID: return "FastFrame CS14";
            case CS12_SUBSYSTEM_ID: return "FastFrame CS12";
            case CS11_SUBSYSTEM_ID: return "FastFrame CS11";
            
            default : return null;
        }
    }
}
