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
 * This is the Linux 2.4 implementation family of the
 * SystemMonitor implementation.
 */
public class Linux24_SystemMonitor extends LinuxSystemMonitor
{
	/* The package accessible constructor.
	 */
	Linux24_SystemMonitor()
	{}
	
	/**
	 * Order matters. PCI devices must be registered first, because the SCSI, ATA and driver probes
	 * look up their parent under a PciCookie or device cookie that only exists after the PCI pass.
	 */
	protected void probe()
	{
		probePciBuses();
		probeScsiNodes();
		probeAttoDrivers();
		super.probe();
	}
	
	protected ObjectProber createDeviceProber( Object cookie, 
	                                           long handle, 
	                                           String auxiliaryID, 
	                                           String identifier )
	{
		return new ObjectProber( cookie, handle, auxiliaryID, identifier )
		{
			/**
			 * {@inheritDoc}
			 */
			public OsObjectFactory getFactory()
			{
				// Checked in this order, so an identifier containing both "pci" and "ide" gets the
				// PCI factory. Returns null when no pattern matches.
				if ( identifier.indexOf( "pci" ) != -1 )
					return new PciDeviceFactory();
				else if ( identifier.startsWith( "/dev/sg" ) )
					return new ScsiDeviceFactory();
				else if ( identifier.indexOf( "ide" ) != -1 )
					return new AtaDeviceFactory();
				else if ( identifier.indexOf( "usb" ) != -1 )
					return new UsbDeviceFactory();
				else
				{
					System.err.println( "Warning: No OS factory found." );
					return null;
				}
			}
			
			/**
			 * {@inheritDoc}
			 */
			public int getObjectDepth()
			{
				// since all PCI devices are level 1, we don't need to give any
				// more regards to how we control them.
				if ( identifier.indexOf( "pci" ) != -1 )
					return 1;
				// scsi devices (only generic) should always be some sort
				// of disk/tape
				else if ( identifier.startsWith( "/dev/sg" ) )
					return 3;
				else
					return 10;
			}
		};
	}
	
	/**
	 * Driver properties are harvested once per driver name. Later probes of the same driver get
	 * the same map instance back, including the "NAME" entry added below.
	 */
	private static final Map<String, Map<String, String>> DRIVER_PROPERTY_MAP = 
		new HashMap<String, Map<String, String>>();
	
	protected ObjectProber createDriverProber( Object cookie, 
	                                           long handle, 
	                                           String auxiliaryID, 
	                                           String identifier )
	{
		return new ObjectProber( cookie, handle, auxiliaryID, identifier )
		{
			/**
			 * {@inheritDoc}
			 */
			public OsObjectFactory getFactory()
			{
				final Object devCookie = cookie;
				
				return new OsObjectFactory()
				{
					protected Class<DeviceDriver> getFamilyClass( Map<?, ?> propList, 
					                                              long handle,
					                                              String auxiliaryID, 
					                                              String identifier )
					{
						return DeviceDriver.class;
					}
					
					protected Map<String, ?> getNativeProperties( long handle, 
					                                              String auxiliaryID, 
					                                              String identifier ) 
							throws EventDispatchException
					{
						String name = null;
						
						// identifier is the name of the node
						if ( identifier.indexOf( "ATTONode" ) != -1 )
							name = new File( identifier ).getParentFile().getName();
						// our SCSI devices don't need any other distinguishing marks.
						else 
							name = "sg";
						
						Map<String, String> properties = DRIVER_PROPERTY_MAP.get( name );
						
						if ( properties == null )
						{
							properties = harvestDriverInfo( name );
							
							// getProperties reads "NAME" from this map, so it must be stored
							// before caching.
							properties.put( "NAME", name );
							
							DRIVER_PROPERTY_MAP.put( name, properties );
						}
						
						return properties;
					}
					
					protected SystemObject.Properties getProperties( Map<?, ?> propList, 
					                                                 long handle,
					                                                 String auxiliaryID, 
					                                                 String identifier )
					{
						final ObjectManager manager = DeviceManager.getInstance();
						// The driver prober is created with the cookie of the device it drives.
						// That cookie therefore keys the parent device in DeviceManager.
						final Device device = (Device)manager.objects.get( devCookie );
						
						if ( device == null )
							throw new IllegalStateException( "Could not find parent device internally." );
						
						// the version has to be the auxiliaryID.
						final String version = auxiliaryID;
						
						// The driver version comes from auxiliaryID, not from the harvested
						// property map.
						return new DeviceDriverProperties( propList, 
						                                   device,
						                                   getString( propList, "NAME", null ), 
						                                   getString( propList, "AUTHOR", null),
						                                   getString( propList, "DESCRIPTION", null), 
						                                   getString( propList, "FILENAME", null), 
						                                   version,
						                                   DeviceDriver.Type.MAIN );
					}
					
					protected SystemObject probe( Object cookie, 
					                              long handle,
					                              String auxiliaryID, 
					                              String identifier ) 
							throws EventDispatchException
					{
						final SystemObject so = super.probe( cookie, 
						                                     handle, 
						                                     auxiliaryID, 
						                                     identifier );
						
						if ( so != null )
						{
							// find the parent device.
							ObjectManager devMan = DeviceManager.getInstance();
							// The parent must already be registered under the same cookie. Without
							// it, the driver is returned but never added to DeviceDriverManager.
							Device parent = (Device)devMan.objects.get( cookie );
							
							if ( parent != null )
							{
								// Once probed, add this to my list to further organize
								final ObjectManager ddm = DeviceDriverManager.getInstance();
								ddm.addObject( parent, so, cookie );
							}
							else
								System.err.println( "Error: No parent found for " + so );
						}
						
						return so;
					}

					/**
					 * The no op here, because the standard SystemMonitor code
					 * doesn't worry about tracking which drivers control what devices
					 */
					protected void processObjectCreated( Object cookie, 
					                                     SystemObject parent, 
					                                     SystemObject so )
					{}
				};
			}
			
			/**
			 * {@inheritDoc}
			 */
			public int getObjectDepth()
			{
				// Device drivers for ATTONodes should always be level 2
				if ( identifier.indexOf( "ATTONode" ) != -1 )
					return 2;
				// Device drivers for SCSI devices should always be 
				// on level 4, our library drivers of sorts.
				else 
					return 4;
			}
		};
	}
	
	/* Goes through and probes all of the PCI buses easily found in
	 * /proc/bus/pci/*.
	 */
	private static void probePciBuses()
	{
		// listFiles returns null when the path is missing or unreadable.
		File[] busses = ( new File( "/proc/bus/pci" ) ).listFiles();
		
		if ( ( busses == null ) || ( busses.length == 0 ) )
		{
			System.err.println( "Error: There are no PCI device nodes." );
			return;
		}
		
		// sort the busses in an ascending order, so we get lower order busses
		// probed first.
		Arrays.sort( busses );
		
		// Accepts device files named "dd.f", such as "1f.3". The cookie is a PciCookie so later
		// SCSI and ATA parent lookups, which build a PciCookie, find these devices.
		DeviceFilter filter = new DeviceFilter()
		{
			/**
			 * {@inheritDoc}
			 */
			public boolean accept( File deviceCandidate )
			{
				// the format is:  device.function
				
				return deviceCandidate.isFile() 
					&& ( deviceCandidate.getName().charAt( 2 ) == '.' );
			}
			
			/**
			 * {@inheritDoc}
			 */
			public Object createCookie( File device )
			{
				return new PciCookie( device );
			}
		};
		
		for ( int i = 0; i < busses.length; i++ )
		{
			File bus = busses[i];
			
			if ( bus.isDirectory() )
			{
				probeBus( bus, filter );
			}
		}
	}
	
	/* helper method for probePciBuses.  Probes a particular bus
	 * for devices.  While we could assume that all devices on a particular
	 * bus are listed as files, and all files listed as a PCI bus are valid 
	 * devices, we try not to make any of those assumptions.  So we use a 
	 * filter as well.
	 */
	private static void probeBus( File bus, DeviceFilter filter )
	{
		File[] devices = bus.listFiles( filter );
		
		for ( int i = 0; i < devices.length; i++ )
		{
			// Each device is reported with handle 0 and no auxiliary ID. The absolute path
			// contains "pci", which routes it to PciDeviceFactory.
			MONITOR.deviceAdded( filter.createCookie( devices[i] ), 0, 
			                     null, devices[i].getAbsolutePath() );
		}
	}
	
	/* Probes the /dev/* namespace for generic scsi nodes.
	 */
	private static void probeScsiNodes()
	{
		// /dev/sg0, /dev/sg1, etc.
		File[] sgs = ( new File( "/dev" ) ).listFiles( new FileFilter()
		{
			/**
			 * {@inheritDoc}
			 */
			public boolean accept( File node )
			{
				try
				{
					// The suffix after the first two characters must parse as an integer, so "sg"
					// alone or "sgx" is rejected and "sg12" is accepted.
					String name = node.getName();
					
					// only names with a numeric suffix are accepted
					Integer.parseInt( name.substring( 2 ) );
					
					return name.startsWith( "sg" );
				}
				catch ( NumberFormatException nfe )
				{
					// throw away
					return false;
				}
			}
		} );

		if ( ( sgs == null ) || ( sgs.length == 0 ) )
		{
			System.err.println( "Warning: The generic SCSI driver does not appear " +
			                    "to be enabled." );
			return;
		}
		
		for ( int i = 0; i < sgs.length; i++ )
			ProbeScsiNode( sgs[i].getAbsolutePath() );
	}
	
	private static void probeAttoDrivers()
	{
		// AttoDriver nodes exist in /proc/scsi/<drivername>/ATTONode
		File[] drivers = ( new File( "/proc/scsi" ) ).listFiles( new FileFilter()
		{
			/**
			 * {@inheritDoc}
			 */
			public boolean accept( File driver )
			{
				return driver.isDirectory();
			}
		} );
		
		if ( ( drivers == null ) || ( drivers.length == 0 ) )
		{
			System.err.println( "No SCSI HBA drivers appear to be loaded." );
			return;
		}
		
		for ( int i = 0; i < drivers.length; i++ )
		{
			// Only driver directories that contain an ATTONode entry are handed to the native
			// probe.
			File driverNode = new File( drivers[i], "ATTONode" );
			
			if ( driverNode.exists() )
				ProbeAttoDrivers( driverNode.getAbsolutePath() );
		}
	}
	
	private static native boolean ProbeAttoDrivers( String driverDir );
	
	private static native boolean ProbeScsiNode( String path );
	
	/* Identifies a valid object within a path, and generates
	 * an appropriate cookie for our object managers.
	 */
	private static abstract class DeviceFilter implements FileFilter
	{
		// is given a specific File to probe, and needs to determine
		// based on the FileSystem layout of Linux whether or not this
		// is a valid device or not.
		public abstract boolean accept( File target );
		
		// The default implementation returns just a file's absolute path.
		public Object createCookie( File device )
		{
			// The default cookie is the absolute path string; PCI overrides this with a PciCookie.
			return device.getAbsolutePath();
		}
	}

	private static class PciDeviceFactory extends OsObjectFactory
	{
		static final Class<PciDevice> TARGET_CLASS = initClass( PciDevice.class );
		
		/**
		 * {@inheritDoc}
		 */
		protected Class<PciDevice> getFamilyClass( Map<?, ?> propList, 
		                                              long handle,
		                                              String auxiliaryID, 
		                                              String identifier )
		{
			return TARGET_CLASS;
		}
		
		/**
		 * Let's us know how to go about communicating with the native implementation 
		 * to determine what exactly this PCI device is.
		 */
		protected final Map<Object, ?> getNativeProperties( long handle, 
		                                                    String auxiliaryID, 
		                                                    String identifier ) 
				throws EventDispatchException
		{
			// we operated on a particular device, we only read the first
			// 64 bytes.  We really don't care about the others.
			byte[] configSpace = new byte[ 64 ];
			
			FileInputStream fis = null;
			
			try
			{
				// for PCI devices in Linux 2.4, identifier points to the file
				// treated as a file
				fis = new FileInputStream( new File( identifier ) );
				
				// One read must return exactly 64 bytes, the standard PCI configuration header. A
				// short read or end of file (-1) becomes an EventDispatchException.
				if ( configSpace.length != fis.read( configSpace ) )
				{
					throw new EventDispatchException( "Buffer underrun!", 
					                                  null, 
					                                  handle, 
					                                  auxiliaryID, 
					                                  identifier );
				}
				
				return new PciPropertyMap( configSpace );
			}
			catch ( IOException ioe )
			{
				// IOExceptions are wrapped with a null cookie, so callers see only
				// EventDispatchException.
				throw new EventDispatchException( null, 
				                                  handle, 
				                                  auxiliaryID, 
				                                  identifier, 
				                                  ioe );
			}
			finally
			{
				try
				{
					if ( fis != null )
						fis.close();
				}
				catch ( IOException ioe )
				{ /* fall through */ }
			}
		}
		
		/**
		 * For the most part, the things that we replicate here are the same as what are stored
		 * in the property Map.  We really should see if we can get this down to a minimum.
		 */
		protected SystemObject.Properties getProperties( Map<?, ?> propList, 
		                                                 long handle,
		                                                 String auxiliaryID, 
		                                                 String identifier )
		{
			// Missing keys come back as -1 in each field.
			final int revision = (int)getNumber( propList, PciPropertyMap.REVISION, -1 );
			final int vendorID = (int)getNumber( propList, PciPropertyMap.VENDOR_ID, -1 );
			final int deviceID = (int)getNumber( propList, PciPropertyMap.DEVICE_ID, -1 );
			final int subsysID = (int)getNumber( propList, PciPropertyMap.SUBSYSTEM_ID, -1 );
			final int ssvid =    (int)getNumber( propList, PciPropertyMap.SUBSYSTEM_VID, -1 );
			final int clscode =  (int)getNumber( propList, PciPropertyMap.CLASS_CODE, -1 );
			
			// Bus, device and function are re-derived from the identifier path, not taken from the
			// cookie passed to probe.
			PciCookie cookie = new PciCookie( new File( identifier ) );
			
			final int busNum = cookie.getBus();
			final int devNum = cookie.getDevice();
			final int funcNum = cookie.getFunction();

			return new PciProperties( propList, 
			                          vendorID, 
			                          deviceID,
			                          revision,
			                          clscode,
			                          subsysID,
			                          ssvid,
			                          busNum,
			                          devNum,
			                          funcNum,
			                          null );
		}
		
		/**
		 * {@inheritDoc}
		 */
		protected final SystemObject probe( Object cookie, 
		                                    long handle,
		                                    String auxiliaryID, 
		                                    String identifier )
				throws EventDispatchException
		{
			final SystemObject so = super.probe( cookie, 
			                                     handle, 
			                                     auxiliaryID, 
			                                     identifier );
			
			if ( so != null )
			{
				// Bridges 
				if ( so instanceof PciBridgeDevice )
				{
					Map<?, ?> props = so.properties.getRawProperties();
					
					// The low 7 bits of the header type select the layout (bit 7 only flags
					// multi-function); 1 is a PCI-to-PCI bridge header. Offset 25 of that header
					// holds the secondary bus number.
					if ( ( getNumber( props, PciPropertyMap.HEADER_TYPE, -1 ) & 0x7F ) == 0x1 )
					{
						byte[] config = (byte[])props.get( PciPropertyMap.CONFIG_DATA );
						
						int secondary = ( config != null ) ? ( config[ 25 ] & 0xFF ) : -1; 
						
						// Registers this bridge as owner of its secondary bus. If config data is
						// absent, it is stored under -1.
						BUSSES.put( Integer.valueOf( secondary ), (Device)so );
					}
					else
					{
						System.err.println( "WARNING: Bridge \"" + identifier + "\" reporting"
						                    + " header not of type 1." );
					}
				}
				
				// we must determine from our current list of busses who owns
				// our bus.
				int bus = ( (PciDevice.Properties) so.properties ).getBusNumber();
				
				// Succeeds only if the bridge for this bus was probed earlier, which relies on the
				// ascending bus sort.
				SystemObject parent = (Device)BUSSES.get( Integer.valueOf( bus ) );
				
				if ( parent == null )
				{
					System.err.println( "WARNING: No parent for PCI device: " + identifier );
					// Unowned buses fall back to the root device, so the device is still added.
					parent = SystemMonitor.ROOT_DEVICE;
				}
				
				final ObjectManager ddm = DeviceManager.getInstance();
				ddm.addObject( parent, so, cookie );
			}
			
			return so;
		}
		
		/**
		 * Overridden it because we're really not concerned about who owns who.
		 */
		protected void processObjectCreated( Object cookie, 
		                                     SystemObject parent, 
		                                     SystemObject so )
		{}
		
		/**
		 * Shared by all PCI factory instances, and entries are never removed. Bus 0 is preloaded
		 * so devices on it always find a parent.
		 */
		private static final Map<Integer, Device> BUSSES = new HashMap<Integer, Device>();
		static 
		{
			// bus 0 hangs directly off the root device
			BUSSES.put( Integer.valueOf( 0 ), SystemMonitor.ROOT_DEVICE );
		}
	}
	
	/* Holds the data about a particular devices position
	 * on the PCI bus to uniquely identify it.
	 */
	private static class PciCookie
	{
		public PciCookie( File pciDevice )
		{
			// For example, "/proc/bus/pci/00/1f.3" gives bus 0x00=0, device 0x1f=31 and function
			// 3. The directory and file names are parsed as hex.
			this( Integer.parseInt( pciDevice.getParentFile().getName(), 16 ),
			      Integer.parseInt( pciDevice.getName().substring( 0, 2 ), 16 ),
			      Integer.parseInt( pciDevice.getName().substring( 3 ), 16 ) );
		}
		
		public PciCookie( int bus, int dev, int fnc )
		{
			// bus, device, function
			this( bus, ( ( dev & 0x1F ) << 3 ) | ( fnc & 0x7 ) );
		}
		
		public PciCookie( int bus, int devfn )
		{
			// bus, device / function
			this.bus = bus;
			this.devfn = devfn;
		}
		
		public int getBus()
		{
			return this.bus;
		}
		
		public int getDevice()
		{
			return ( this.devfn >> 3 ) & 0x1F;
		}
		
		public int getFunction()
		{
			return this.devfn & 0x7;
		}
		
		public boolean equals( Object o )
		{
			if ( o instanceof PciCookie )
			{
				final PciCookie c = (PciCookie)o;
				
				return ( c.bus == this.bus ) && ( c.devfn == this.devfn );
			}
			
			return false;
		}
		
		public int hashCode()
		{
			// Consistent with equals, because equal cookies always share devfn. Cookies on
			// different buses with the same devfn collide.
			return this.devfn;
		}
		
		public String toString()
		{
			return "PCI cookie [bus: " + bus + ", device: " + getDevice() 
				+ ", func: " + getFunction() + "]";
		}
		
		private final int bus;
		private final int devfn;
	}
	
	/**
	 * Carries the same bus/devfn pair as PciCookie, so the owning PCI device can be found by
	 * rebuilding a PciCookie. The remaining fields make each SCSI bus/target/LUN distinct.
	 */
	private static final class ScsiCookie
	{
		public ScsiCookie( int bus, int devfn, 
		                   int sbus, int starget, 
		                   int slun )
		{
			this.bus = bus;
			this.devfn = devfn;
			
			this.sbus = sbus;
			this.starget = starget;
			this.slun = slun;
		}
		
		public int hashCode()
		{
			return this.devfn;
		}
		
		public boolean equals( Object o )
		{
			if ( o instanceof ScsiCookie )
			{
				ScsiCookie sc = (ScsiCookie)o;
				
				return ( this.bus == sc.bus ) 
					&& ( this.devfn == sc.devfn ) 
					&& ( this.sbus == sc.sbus ) 
					&& ( this.starget == sc.starget )
					&& ( this.slun == sc.slun );
				
			}
			
			return false;
		}
		
		private final int bus;
		private final int devfn;
		
		private final int sbus;
		private final int starget;
		private final int slun;
	}
	
	private static class ScsiDeviceFactory extends OsObjectFactory
	{
		static final Class<ScsiDevice> TARGET_CLASS = initClass( ScsiDevice.class );
		
		/**
		 * {@inheritDoc}
		 */
		protected Class<ScsiDevice> getFamilyClass( Map<?, ?> propList, 
		                                              long handle,
		                                              String auxiliaryID, 
		                                              String identifier )
		{
			return TARGET_CLASS;
		}
		
		/**
		 * Let's us know how to go about communicating with the native implementation 
		 * to determine what exactly this SCSI device is.
		 */
		protected final Map<Object, ?> getNativeProperties( long handle, 
		                                                    String auxiliaryID, 
		                                                    String identifier ) 
				throws EventDispatchException
		{
			Map<Object, Object> properties = new HashMap<Object, Object>();
			// auxiliaryID is a list of KEY_value pairs separated by '&', split at the first '_'.
			// For example, "VEN_X&TYPE_0&BUS_1" gives VEN="X", TYPE=0L and BUS=1L.
			StringTokenizer parser = new StringTokenizer( auxiliaryID, "&" );
			
			// we just pull in all of the properties that we can, since we
			// really don't know what we'll need.
			while ( parser.hasMoreTokens() )
			{
				String s = parser.nextToken();
				int index = s.indexOf( '_' );
				String key = s.substring( 0, index );
				String val = s.substring( index + 1 );
				
				// vendor, product and revision stay text, all others are numbers
				if ( key.equals( "VEN" ) || key.equals( "PROD" ) || key.equals( "REV" ) )
					properties.put( key, val );
				else
					properties.put( key, new Long( val ) );
			}
			
			return properties;
		}
		
		/**
		 * {@inheritDoc}
		 */
		protected SystemObject.Properties getProperties( Map<?, ?> propList, 
		                                                 long handle,
		                                                 String auxiliaryID, 
		                                                 String identifier )
		{
			// TYPE and BUS are narrowed to int, while TARG and LUN stay long.
			return new ScsiProperties( propList, 
			                           getString( propList, "PROD", null ), 
			                           getString( propList, "VEN", null ), 
			                           getString( propList, "REV", null ), 
			                           (int)getNumber( propList, "TYPE", -1 ), 
			                           (int)getNumber( propList, "BUS", -1 ),
			                           getNumber( propList, "TARG", -1 ), 
			                           getNumber( propList, "LUN", -1 ) );
		}
		
		/**
		 * {@inheritDoc}
		 */
		protected final SystemObject probe( Object cookie, 
		                                    long handle,
		                                    String auxiliaryID, 
		                                    String identifier )
				throws EventDispatchException
		{
			// only accept SCSI devices
			final SystemObject so = super.probe( cookie, 
			                                     handle, 
			                                     auxiliaryID, 
			                                     identifier );
			
			// Anything that is not a Device is discarded and null is returned.
			if ( so instanceof Device )
			{
				// Requires the cookie to be a ScsiCookie. PciCookie.equals only matches another
				// PciCookie, so the lookup key must be rebuilt as one.
				ScsiCookie sc = (ScsiCookie)cookie;
				PciCookie pc = new PciCookie( sc.bus, sc.devfn );
				
				final ObjectManager manager = DeviceManager.getInstance();
				SystemObject parent = (SystemObject)manager.objects.get( pc );
				
				if ( parent != null )
				{
					// A parent without a driver only warns, and only in verbose mode; the device
					// is still attached.
					if ( ( (Device)parent ).getDriver() == null )
					{
						if ( SystemMonitor.VERBOSE )
							System.out.println( "WARNING: Parent " + parent.getName() 
							                    + " does NOT have a driver!" );
					}
					
					manager.addObject( parent, so, cookie );
					return so;
				}
				else
				{
					System.err.println( "Error: Ignoring parentless SCSI device " + so );
					return null;
				}
			}
			
			return null;
		}
		
		/**
		 * Overridden it because we're really not concerned about who owns who.
		 */
		protected void processObjectCreated( Object cookie, 
		                                     SystemObject parent, 
		                                     SystemObject so )
		{}
	}
	
	private static class AtaDeviceFactory extends OsObjectFactory
	{
		static final Class<AtaDevice> ATA_CLASS = initClass( AtaDevice.class );
		static final Class<AtapiDevice> ATAPI_CLASS = initClass( AtapiDevice.class );
		
		static final ObjectManager DEV_MAN = DeviceManager.getInstance();
		
		/**
		 * {@inheritDoc}
		 */
		protected Class<? extends AtaDevice> getFamilyClass( Map<?, ?> propList, 
		                                                long handle,
		                                                String auxiliaryID, 
		                                                String identifier )
		{
			return isAtapi( propList ) ? ATAPI_CLASS : ATA_CLASS;
		}
		
		/**
		 * Let's us know how to go about communicating with the native implementation 
		 * to determine what exactly this ATA device is.
		 */
		protected final Map<Object, ?> getNativeProperties( long handle, String auxiliaryID, String identifier ) 
				throws EventDispatchException
		{
			// Reads exactly 128 * 10 = 1280 bytes from the "identify" file in one call, or fails.
			byte[] identify = new byte[ 128 * 10 ];
			
			FileInputStream fis = null;
			
			try
			{
				// for ATA devices in Linux 2.4, identifier points to the directory
				// where the command execution takes place, we use "identify"
				fis = new FileInputStream( new File( identifier, "identify" ) );
				
				if ( identify.length != fis.read( identify ) )
				{
					throw new EventDispatchException( "Buffer underrun!", 
					                                  null, 
					                                  handle, 
					                                  auxiliaryID, 
					                                  identifier );
				}
				
				return new AtaPropertyMap( identify );
			}
			catch ( IOException ioe )
			{
				throw new EventDispatchException( null, 
				                                  handle, 
				                                  auxiliaryID, 
				                                  identifier, 
				                                  ioe );
			}
			finally
			{
				try
				{
					if ( fis != null )
						fis.close();
				}
				catch ( IOException ioe )
				{ /* fall through */ }
			}
		}
		
		/**
		 * For the most part, the things that we replicate here are the same as what are stored
		 * in the property Map.  We really should see if we can get this down to a minimum.
		 */
		protected SystemObject.Properties getProperties( Map<?, ?> propList, 
		                                        long handle,
		                                        String auxiliaryID, 
		                                        String identifier )
		{
			final File f = new File( identifier );
			// The third character of a name like "hda" is the drive letter. (c + 1) % 2 gives 'a'
			// (97) -> 0, master; 'b' (98) -> 1, slave; 'c' -> 0 again, so only letter parity
			// counts.
			final char c = f.getName().charAt( 2 );
			
			final String model = getString( propList, AtaPropertyMap.MODEL_NUM, null );
			final String rev = getString( propList, AtaPropertyMap.FIRMWARE_REV, null );
			
			// 0 means that it is master.  1 means that it is slave
			// if someone mounts a slave before a master, then that is their problem
			// and they can fend for themselves.
			final int devNum = ( c + 1 ) % 2;
			
			if ( isAtapi( propList ) )
			{
				// PACKET_CMD_SET is narrowed to int, and -1 means absent.
				final long devType = getNumber( propList, AtaPropertyMap.PACKET_CMD_SET, -1 ); 
				
				return new AtapiProperties( propList, model, rev, devNum, (int)devType );
			}
			else
				return new AtaProperties( propList, model, rev, devNum );
		}
		
		/**
		 * {@inheritDoc}
		 */
		protected final SystemObject probe( Object cookie, long handle,
		                                    String auxiliaryID, 
		                                    String identifier )
				throws EventDispatchException
		{
			SystemObject so = super.probe( cookie, handle, 
			                               auxiliaryID, 
			                               identifier );
			
			// if this device isn't null, we must get the bus and devfn of
			// the device to generate the proper cookie and assign it to this device
			// find the PCI device number and bus number and generate a PCI cookie
			// to assign it properly.
			
			if ( so != null )
			{
				int bus = 0;
				int devfn = 0;
				
				FileInputStream fis = null;
				
				try
				{
					// the config file is gotten via a symlink back to the device
					// and should be treated as a file
					File config = new File( new File( identifier ).getParentFile(), 
					                        "config" );
					
					// "config" sits in the identifier directory's parent, not in the identifier
					// directory itself.
					fis = new FileInputStream( config );
				
					// the file should only be 256 bytes long.
					byte[] data = new byte[ 256 ];
					
					// just read in the entire thing.
					fis.read( data );
					
					// The text is split on whitespace. The 3rd token is the bus and the 5th is
					// devfn, both parsed as hex; the 1st, 2nd and 4th are skipped.
					String s = new String( data );
					StringTokenizer st = new StringTokenizer( s );

					// let's read through it until I reach a bus number
					st.nextElement();	st.nextElement();
					
					// the numbers in the file are written as hex text
					bus = Integer.parseInt( st.nextToken(), 16 );
					
					st.nextElement();
					devfn = Integer.parseInt( st.nextToken(), 16 );
				}
				catch ( IOException ioe )
				{
					throw new EventDispatchException( cookie, handle, auxiliaryID, identifier, ioe );
				}
				finally
				{	
					try
					{
						if ( fis != null )
							fis.close();
					}
					catch ( IOException ioe )
					{ /* not a whole lot we can do, since this is a niceity.  */ }
				}
				
				// The PCI controller must already be registered, which the probe order in probe()
				// ensures. Without it, the created device is dropped and null is returned.
				Device parent = (Device)DEV_MAN.objects.get( new PciCookie( bus, devfn ) );
				
				if ( parent == null )
				{
					System.err.println( "WARNING: Ignoring device with no parent: " + so );
					return null;
				}
				
				DEV_MAN.addObject( parent, so, cookie );

				// once a device is successfully created, we should also attempt
				// to probe whatever driver is associated with this device
				SystemMonitor.Properties props = getProcfsDriverProps( (AtaDevice)so, identifier );

				SystemObject driver = DRIVER_FACTORY.probe( (Device) so, new SystemObject.Handle( 0, null, so.identifier ), props );
				
				if ( driver != null )
				{
					final ObjectManager ddm = DeviceDriverManager.getInstance();
					ddm.addObject( so, driver, cookie );
				}
			}
			
			return so; 
		}
		
		/**
		 * Overridden it because we're really not concerned about who owns who.
		 */
		protected void processObjectCreated( Object cookie, 
		                                     SystemObject parent, 
		                                     SystemObject so )
		{}
		
		private boolean isAtapi( Map propList )
		{
			// A PROTOCOL value of 2 selects ATAPI; a missing value (-1) means plain ATA.
			return getNumber( propList, 
			                  AtaPropertyMap.PROTOCOL, -1 ) 
				== 2L;
		}
	}
	
	private static class UsbDeviceFactory extends OsObjectFactory
	{
		static final Class<UsbDevice> TARGET_CLASS = initClass( UsbDevice.class );
		
		/**
		 * {@inheritDoc}
		 */
		protected Class<UsbDevice> getFamilyClass( Map<?, ?> propList, 
		                                              long handle,
		                                              String auxiliaryID, 
		                                              String identifier )
		{
			return TARGET_CLASS;
		}
		
		/**
		 * Let's us know how to go about communicating with the native implementation 
		 * to determine what exactly this Usb device is.
		 */
		protected final Map<Object, ?> getNativeProperties( long handle, 
		                                                    String auxiliaryID, 
		                                                    String identifier ) 
				throws EventDispatchException
		{
			// No native properties are read for USB, so every field below is -1 or null.
			return Collections.emptyMap();
		}
		
		/**
		 * {@inheritDoc}
		 */
		protected SystemObject.Properties getProperties( Map<?, ?> propList, 
		                                        long handle,
		                                        String auxiliaryID, 
		                                        String identifier )
		{
			return new UsbProperties( propList, -1, -1, -1, -1, -1, 
			                         -1, -1, -1, null, null, null, 
			                         -1, -1, -1, -1, -1, -1, -1, 
			                          null, -1 );
		}
		
		/**
		 * {@inheritDoc}
		 */
		protected final SystemObject probe( Object cookie, long handle,
		                                    String auxiliaryID, 
		                                    String identifier )
				throws EventDispatchException
		{
			SystemObject so = super.probe( cookie, handle, 
			                               auxiliaryID, 
			                               identifier );
			
			// The USB object is returned without being attached to any parent manager.
			return so;
		}
		
		/**
		 * Overridden it because we're really not concerned about who owns who.
		 */
		protected void processObjectCreated( Object cookie, 
		                                     SystemObject parent, 
		                                     SystemObject so )
		{}
	}
}
