package com.pelravex.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.ByteOrder;

/**
 * An instance of OperatingSystem provides details about the Java operating
 * system.  Use the getInstance() or getLocalInstance() method to obtain an instance of this class;
 * the operating system of a remote host is created from what its agent reports.
 */
public final class OperatingSystem
implements Serializable
{
	/** The name of the operating system */
	private static final String NAME;
	
	/** The version of the operating system */
	private static final String VERSION = System.getProperty("os.version");
	
	/////////////////////////
	// Operating System IDs
	/////////////////////////
	
	public static final int UNKNOWN = -1;
	
	/**
	 * Each family owns a fixed range: Windows 0-31, Mac OS X 32-63, Linux 64-95. New IDs must stay
	 * inside their family's range or the is... checks misclassify them; UNKNOWN (-1) falls in
	 * none.
	 */
	public static final int WIN_UNKNOWN = 0;
	public static final int WIN_2K = 1;
	public static final int WIN_XP = 2;
	public static final int WIN_2K3 = 3;
	public static final int WIN_VISTA = 4;
	public static final int WIN_7 = 5;
	private static final int WIN_MIN_VALUE = 0;
	private static final int WIN_MAX_VALUE = 31;
	
	/**
	 * These resolve to 32 through 39.
	 */
	public static final int MAC_OSX_UNKNOWN = WIN_MAX_VALUE + 1;
	public static final int MAC_OSX_0 = MAC_OSX_UNKNOWN + 1;
	public static final int MAC_OSX_1 = MAC_OSX_0 + 1;
	public static final int MAC_OSX_2 = MAC_OSX_1 + 1;
	public static final int MAC_OSX_3 = MAC_OSX_2 + 1;
	public static final int MAC_OSX_4 = MAC_OSX_3 + 1;
	public static final int MAC_OSX_5 = MAC_OSX_4 + 1;
	public static final int MAC_OSX_6 = MAC_OSX_5 + 1;
	private static final int MAC_OSX_MIN_VALUE = MAC_OSX_UNKNOWN;
	private static final int MAC_OSX_MAX_VALUE = 63;
	
	/**
	 * These resolve to 64 through 67.
	 */
	public static final int LINUX_UNKNOWN = MAC_OSX_MAX_VALUE + 1;
	public static final int LINUX_24 = LINUX_UNKNOWN + 1;
	public static final int LINUX_25 = LINUX_24 + 1;
	public static final int LINUX_26 = LINUX_25 + 1;
	private static final int LINUX_MIN_VALUE = LINUX_UNKNOWN;
	private static final int LINUX_MAX_VALUE = 95;
	
	/**
	 * The operating system types, local or reported by a host's agent.
	 */
	public enum Type
	{
		WIN_UNKNOWN(OperatingSystem.WIN_UNKNOWN),
		WIN_2K(OperatingSystem.WIN_2K),
		WIN_XP(OperatingSystem.WIN_XP),
		WIN_XP_X64(OperatingSystem.WIN_XP),
		WIN_2K3(OperatingSystem.WIN_2K3),
		WIN_2K3_R2(OperatingSystem.WIN_2K3),
		WIN_VISTA(OperatingSystem.WIN_VISTA),
		WIN_2K8(OperatingSystem.WIN_VISTA),
		WIN_2K8_R2(OperatingSystem.WIN_7),
		WIN_7(OperatingSystem.WIN_7),
		WIN_2012(OperatingSystem.WIN_UNKNOWN),
		WIN_8(OperatingSystem.WIN_UNKNOWN),
		MAC_OSX_UNKNOWN(OperatingSystem.MAC_OSX_UNKNOWN),
		MAC_OSX_0(OperatingSystem.MAC_OSX_0),
		MAC_OSX_1(OperatingSystem.MAC_OSX_1),
		MAC_OSX_2(OperatingSystem.MAC_OSX_2),
		MAC_OSX_3(OperatingSystem.MAC_OSX_3),
		MAC_OSX_4(OperatingSystem.MAC_OSX_4),
		MAC_OSX_5(OperatingSystem.MAC_OSX_5),
		MAC_OSX_6(OperatingSystem.MAC_OSX_6),
		MAC_OSX_7(OperatingSystem.MAC_OSX_UNKNOWN),
		MAC_OSX_8(OperatingSystem.MAC_OSX_UNKNOWN),
		LINUX_24(OperatingSystem.LINUX_24),
		LINUX_25(OperatingSystem.LINUX_25),
		LINUX_26(OperatingSystem.LINUX_26),
		LINUX_30(OperatingSystem.LINUX_UNKNOWN),
		LINUX_UNKNOWN(OperatingSystem.LINUX_UNKNOWN),
		UNKNOWN(OperatingSystem.UNKNOWN);

		/** The operating system ID of the type's family and version, see getValue(). */
		private final int value;

		Type(int value)
		{
			this.value = value;
		}

		/**
		 * Returns the type of an operating system ID: the first type with that value.
		 */
		static Type valueOf(int value)
		{
			for (Type t : values())
			{
				if (t.value == value)
				{
					return t;
				}
			}
			return UNKNOWN;
		}
	}

	private static final OperatingSystem OS;
	
	static
	{
		/* determine the Linux version to display the actual
		 * distribution name to the user
		 */
		String name = System.getProperty("os.name");
		if (name.startsWith("Linux"))
		{
			// Check the etc folder.
			File[] files = new File("/etc").listFiles(new FileFilter() {
				/** Find specific Linux types, like Debian Lenny. */
				public boolean accept(File f) {
					return f.isFile() && f.getName().endsWith("-release");
				}
			});
			// The distribution name is used only when exactly one *-release file exists; none or
			// several keep the plain os.name value.
			if (files != null && files.length == 1)
			{
				FileInputStream fis = null;
				InputStreamReader isr = null;
				BufferedReader br = null;
				try 
				{
					fis = new FileInputStream(files[0]);
					isr = new InputStreamReader(fis);
					br = new BufferedReader(isr);
					String line = br.readLine();
					if (line != null)
					{
						// The first line of that file becomes NAME, so on Linux NAME may no longer
						// start with Linux.
						name = line.trim();
					}
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
				finally
				{
					try {
						// Closing the outermost reader also closes the streams it wraps.
						if (br != null) {
							br.close();
						}
						else if (isr != null) {
							isr.close();
						}
						else if (fis != null) {
							fis.close();
						}
					}
					catch (IOException ioe) { /* ignored */ }
				}
			}
		}
		NAME = name;

		if (Boolean.getBoolean("com.pelravex.operatingsystem.display"))
		{
			System.out.println("Operating system is \"" + NAME + "\", version \"" + VERSION + "\"");
		}
		
		// This must stay last, because the constructor reads NAME and VERSION, which have to be
		// set first.
		OS = new OperatingSystem();
	}
	
	/**
	 * Get the singleton instance of OperatingSystem.
	 * 
	 * @return the instance that represents the class.
	 */
	public static OperatingSystem getInstance()
	{
		return OS;
	}

	/**
	 * Get the instance of OperatingSystem for the system this program runs on.
	 * 
	 * @return the instance that represents the local operating system.
	 */
	public static OperatingSystem getLocalInstance()
	{
		return OS;
	}

	/**
	 * Get the value for the operating system that is running in native form.
	 * 
	 * @return the value representing the Operating system.
	 * @see #UNKNOWN
	 * @see #WIN_UNKNOWN
	 * @see #WIN_2K
	 * @see #WIN_XP
	 * @see #WIN_2K3
	 * @see #WIN_VISTA
	 * @see #WIN_7
	 * @see #MAC_OSX_UNKNOWN
	 * @see #MAC_OSX_0
	 * @see #MAC_OSX_1
	 * @see #MAC_OSX_2
	 * @see #MAC_OSX_3
	 * @see #MAC_OSX_4
	 * @see #MAC_OSX_5
	 * @see #MAC_OSX_6
	 * @see #LINUX_UNKNOWN
	 * @see #LINUX_24
	 * @see #LINUX_25
	 * @see #LINUX_26
	 */
	public int getValue()
	{
		return os;
	}
	
	/**
	 * Is the operating system running in native code an identifier for
	 * a Windows system?
	 * 
	 * @return true if it is Windows, otherwise false.
	 */
	public boolean isWindows()
	{
		return os >= WIN_MIN_VALUE && os <= WIN_MAX_VALUE;
	}
	
	/**
	 * Is the operating system running in native code an identifier for
	 * a Macintosh OS X system?
	 * 
	 * @return true if it is Macintosh OS X, otherwise false.
	 */
	public boolean isMacOSX()
	{
		return os >= MAC_OSX_MIN_VALUE && os <= MAC_OSX_MAX_VALUE;
	}
	
	/**
	 * Is the operating system running in native code an identifier for
	 * Linux system?
	 * 
	 * @return true if it is Linux, otherwise false.
	 */
	public boolean isLinux()
	{
		return os >= LINUX_MIN_VALUE && os <= LINUX_MAX_VALUE;
	}

	/**
	 * Returns the simple operating system name.  Examples are Mac OS X,
	 * Linux, Windows 2000.
	 * @return the name of the operating system.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns the complete name of the operating system.  On Linux this is
	 * the distribution name when it can be determined.
	 * @return the name of the operating system.
	 */
	public String getFullName()
	{
		return fullName;
	}
	
	/**
	 * Returns the operating system version.  Examples are 10.3.9 or 2.6.18.
	 * @return the version of the operating system.
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * Returns the type of the operating system.
	 * @return the type, UNKNOWN when it is not known.
	 */
	public Type getType()
	{
		return type;
	}

	/**
	 * Returns the simple name with its spaces replaced by dots, as a folder name.  Examples are
	 * Mac.OS.X or Linux.
	 * @return the dotted name of the operating system.
	 */
	public String getOsDotName()
	{
		return name.trim().replace(' ', '.');
	}

	/** The full name of the operating system */
	private final String fullName;
	
	/** The simple name of the operating system */
	private final String name;
	
	/** The version of the operating system */
	private final String version;
	
	/** The value for the Operating System running */
	private final int os;

	/** The type of the operating system */
	private final Type type;

	/** The processor architecture, null for the local system */
	private final Architecture arch;

	/** The byte order of the host */
	private final ByteOrder order;

	/** The major, minor and update numbers of the version; 0 for the local system */
	private final int major, minor, update;

	/**
	 * Creates the description of the operating system of a host, as its agent reports it.
	 * 
	 * @param name the name of the operating system, such as Windows or Linux.
	 * @param nameExtra the rest of its name, such as a distribution or service pack; may be null.
	 * @param version the version text.
	 * @param type the type of the operating system.
	 * @param arch the processor architecture.
	 * @param order the byte order of the host.
	 * @param major the major version number.
	 * @param minor the minor version number.
	 * @param update the update number.
	 */
	public OperatingSystem(String name, String nameExtra, String version, Type type, Architecture arch,
			ByteOrder order, int major, int minor, int update)
	{
		this.name = name != null ? name : "Unknown";
		this.fullName = (nameExtra != null && nameExtra.length() != 0) ? this.name + " " + nameExtra : this.name;
		this.version = version;
		this.type = type != null ? type : Type.UNKNOWN;
		this.os = this.type.value;
		this.arch = arch;
		this.order = order;
		this.major = major;
		this.minor = minor;
		this.update = update;
	}
	
	/**
	 * Create a singleton instance of OperatingSystem.  The instance data
	 * provides the name of the operating system and other information.
	 */
	private OperatingSystem()
	{
		String name = NAME;
		this.version = VERSION;
		this.arch = null;
		this.order = ByteOrder.nativeOrder();
		this.major = 0;
		this.minor = 0;
		this.update = 0;
		
		// The constant switch always takes default. Every branch must assign os and fullName
		// exactly once, as both are final.
		switch(0)
		{
		default:
			if (NAME.startsWith("Windows"))
			{
				// Compute the simple version of the Windows operating system 
				if (VERSION.equals("5.0"))
				{
					// The simple name is substituted only when the reported name lacks the marker,
					// and fullName receives the same value.
					if (NAME.indexOf("2000") == -1)
					{
						name = "Windows 2000";
					}
					os = WIN_2K;
				}
				else if (VERSION.equals("5.1"))
				{
					if (NAME.indexOf("XP") == -1)
					{
						name = "Windows XP";
					}
					os = WIN_XP;
				}
				else if (VERSION.equals("5.2"))
				{
					if (NAME.indexOf("2003") == -1)
					{
						name = "Windows 2003";
					}
					os = WIN_2K3;
				}
				else if (VERSION.equals("6.0"))
				{
					if (NAME.indexOf("Vista") == -1)
					{
						name = "Windows Vista";
					}
					os = WIN_VISTA;
				}
				else if (VERSION.equals("6.1"))
				{
					if (NAME.indexOf("7") == -1)
					{
						name = "Windows 7";
					}
					os = WIN_7;
				}
				else
				{
					os = WIN_UNKNOWN;
				}
				
				fullName = name;
			}
			else if (NAME.equals("Mac OS X"))
			{
				/* Use the simple operating system name since the full name and the
				 * simple name are both Mac OS X.
				 */
				if (VERSION.startsWith("10.0.") || VERSION.equals("10.0"))
				{
					// The trailing-dot test keeps 10.10 from matching 10.1, so 10.10 maps to
					// MAC_OSX_UNKNOWN while 10.1.5 maps to MAC_OSX_1.
					os = MAC_OSX_0;
				}
				else if (VERSION.startsWith("10.1.") || VERSION.equals("10.1"))
				{
					os = MAC_OSX_1;
				}
				else if (VERSION.startsWith("10.2.") || VERSION.equals("10.2"))
				{
					os = MAC_OSX_2;
				}
				else if (VERSION.startsWith("10.3.") || VERSION.equals("10.3"))
				{
					os = MAC_OSX_3;
				}
				else if (VERSION.startsWith("10.4.") || VERSION.equals("10.4"))
				{
					os = MAC_OSX_4;
				}
				else if (VERSION.startsWith("10.5.") || VERSION.equals("10.5"))
				{
					os = MAC_OSX_5;
				}
				else if (VERSION.startsWith("10.6.") || VERSION.equals("10.6"))
				{
					os = MAC_OSX_6;
				}
				else
				{
					os = MAC_OSX_UNKNOWN;
				}
				
				fullName = name;
			}
			else if (System.getProperty("os.name").startsWith("Linux"))
			{
				// Compute the simple version of the Linux operating system
				if (VERSION.startsWith("2.4."))
				{
					os = LINUX_24;
				}
				else if (VERSION.startsWith("2.5."))
				{
					os = LINUX_25;
				}
				else if (VERSION.startsWith("2.6."))
				{
					os = LINUX_26;
				}
				else
				{
					// Any other kernel version, such as 3.x, lands here.
					os = LINUX_UNKNOWN;
				}
				
				fullName = NAME;
				name = System.getProperty("os.name");
			}
			else
			{
				os = UNKNOWN;
				fullName = name;
			}
		}
		this.name = name;
		this.type = os == WIN_7 ? Type.WIN_7 : os == LINUX_UNKNOWN ? Type.LINUX_UNKNOWN : Type.valueOf(os);
	}
}
