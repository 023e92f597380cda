package com.pelravex.platform.snmp.configuration;

import com.pelravex.system.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks one platform-specific manager when the class is initialized. Subclasses read and rewrite
 * the proxy directive of the system SNMP daemon.
 */
public abstract class ConfigurationManager {
	
	// static manager management...
	
	private final static ConfigurationManager INSTANCE;
	static {
		final OperatingSystem os = OperatingSystem.getInstance();
		// Chosen once per class load. Every OS that is not Windows gets the Unix manager.
		INSTANCE = os.isWindows() ? new WindowsConfigurationManager() : new UnixConfigurationManager();
	}
	
	/**
	 * Acquires the platform-specific configuration manager.
	 * 
	 * @return
	 * 		the configuration manager chosen for this OS when the class was initialized
	 */
	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}
	
	
	// static manager interface implementation...
	
	/** 
	 * Invokes an operating system-specific command, e.g. <code>echo 'Hello World!'</code> which 
	 * optionally terminates in a non-zero error code. 
	 *           
	 * @param cmdArray
	 *            The executable command to execute, with its arguments.
	 * @return
	 *            The command execution exit code; an {@link InterruptedException} while waiting is
	 *            ignored and the wait is resumed.
	 * @throws IOException
	 *            If the invoked command cannot be executed by the OS for any reason.
	 */
	protected static int runCommand(String... cmdArray) throws IOException  {
		// The array form passes each argument to the OS as it is, with no shell, so quotes, globs
		// or pipes inside an argument are not interpreted.
		final Process process = new ProcessBuilder(cmdArray).redirectErrorStream(true).start();
		try {
			process.getOutputStream().close();
			final InputStream out = process.getInputStream();
			final byte[] buffer = new byte[4096];
			while ( out.read(buffer) != -1 ) {
				// output is discarded
			}
			while ( true ) {
				try {
					return process.waitFor();
				}
				catch (InterruptedException ie) {
					// Interrupts are swallowed: the loop keeps waiting until the process exits, so an
					// interrupt never shortens the wait and the caller never sees it.
					Thread.interrupted();	// reset interrupt status
				}
			}
		}
		finally {
			process.getInputStream().close();
			process.getErrorStream().close();
			process.getOutputStream().close();
		}
	}
	
	
	// ... state ...
	protected static final String ATTO_TEXTUAL_OID   = "SNMPv2-SMI::enterprises.4547";
	/**
	 * An existing directive may use either the textual or the numeric root. The textual form is
	 * the one written whenever the OID has to be replaced.
	 */
	protected static final String ATTO_NUMERICAL_OID = ".1.3.6.1.4.1.4547";
	
	// ... constructors ...
	
	protected ConfigurationManager() {
		// empty
	}
	
	// ... daemons ...

	/**
	 * Provides distribution-specific SNMP daemon information.
	 */
	protected static abstract class ServiceMonitor {

		// ... state ... 

		/** Where the service executable is expected to be located. */
		protected final File installDirectory;
		/** The service command, e.g. <code>service</code> or <code>snmpd</code> */
		protected final String command;

		// ... constructors ...

		public ServiceMonitor(File installDirectory, String command) {
			// Both arguments are rejected up front, so isInstalled can build the executable path
			// without any null checks.
			if ( null == installDirectory ) {
				throw new NullPointerException("The installDirectory is null");
			}
			if ( null == command ) {
				throw new NullPointerException("The command is null");
			}

			this.installDirectory = installDirectory;
			this.command = command;
		}

		// ... interface ...

		public boolean isInstalled() {
			// "Installed" only means a regular file named by command exists in installDirectory.
			// Whether it can be executed is not checked.
			return new File(installDirectory, command).isFile();
		}
		
		public abstract boolean isRunning() throws IOException;
		public abstract void refresh() throws IOException;
	}
	
	/**
	 * Whether the system SNMP service is installed on the system.
	 */
	public abstract boolean isSnmpServiceInstalled() throws IOException;
	
	/**
	 * Whether the system SNMP service is running.
	 */
	public abstract boolean isSnmpServiceRunning() throws IOException;
	
	/** 
	 * Whether the system SNMP trap service is installed on the system.
	 */
	public abstract boolean isTrapServiceInstalled() throws IOException;
	
	/**
	 * Whether the system SNMP trap service is running.
	 */
	public abstract boolean isTrapServiceRunning() throws IOException;
	
	/**
	 * Makes the system SNMP service pick up its current configuration.
	 */
	public abstract void refreshSnmpService() throws IOException;

	/**
	 * Gets the snmpd.conf of the current system.
	 * @return The contents of the configuration file as a {@link ProxyConfiguration} object, or <code>null</code> if
	 *         no proxy directive can be parsed from snmpd.conf
	 * @throws IOException
	 *             If an error occurs reading the configuration file from disk
	 */
	public abstract ProxyConfiguration getConfiguration() throws IOException;

	/**
	 * Sets the system SNMP daemon configuration file to use the given proxy configuration settings.
	 * 
	 * @param configuration
	 *            The proxy configuration to apply
	 * @return Whether the configuration was actually modified from its previous value
	 */
	public abstract boolean setConfiguration(ProxyConfiguration configuration) throws IOException;
}
