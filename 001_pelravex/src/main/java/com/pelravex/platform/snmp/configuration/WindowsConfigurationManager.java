package com.pelravex.platform.snmp.configuration;

import java.io.File;
import java.io.IOException;

/**
 * Monitors the system SNMP services on Windows. The Windows SNMP service has no proxy directive,
 * so there is no proxy configuration to read, and the subagent proxy cannot be enabled.
 */
public final class WindowsConfigurationManager extends ConfigurationManager {
	
	// ... daemons ...
	
	/* Checks and restarts a Windows service through the service control commands */
	private static class ServiceMonitor extends ConfigurationManager.ServiceMonitor {
		
		// ... state ...
		
		/** The name of the Windows service, e.g. <code>SNMP</code>. */
		private final String serviceName;
		
		public ServiceMonitor(File installDirectory, String executable, String serviceName) {
			super(installDirectory, executable);
			this.serviceName = serviceName;
		}
		
		// ... interface ...
		
		@Override
		public boolean isRunning() throws IOException {
			// sc exits with the Windows error code, which is 0 only when the service is active
			// (1062 when it is stopped, 1060 when it does not exist).
			return runCommand("sc", "interrogate", serviceName) == 0;
		}
		
		@Override
		public void refresh() throws IOException {
			// The Windows SNMP service reads its configuration when it starts. net waits for the
			// service to stop; /y answers the prompt about dependent services.
			runCommand("net", "stop", serviceName, "/y");
			runCommand("net", "start", serviceName);
		}
	}
	
	private static final ServiceMonitor SNMP, TRAP;
	static {
		// isInstalled looks for snmp.exe and snmptrap.exe in the system directory.
		final File installDirectory = new File(System.getenv("SystemRoot"), "system32");
		SNMP = new ServiceMonitor(installDirectory, "snmp.exe", "SNMP");
		TRAP = new ServiceMonitor(installDirectory, "snmptrap.exe", "SNMPTRAP");
	}
	
	// ... configuration ...
	
	WindowsConfigurationManager() {
		// empty
	}
	
	// ... abstract interface ...
	
	@Override
	public boolean isSnmpServiceInstalled() throws IOException {
		return SNMP.isInstalled();
	}
	
	@Override
	public boolean isSnmpServiceRunning() throws IOException {
		return SNMP.isRunning();
	}
	
	@Override
	public boolean isTrapServiceInstalled() throws IOException {
		return TRAP.isInstalled();
	}
	
	@Override
	public boolean isTrapServiceRunning() throws IOException {
		return TRAP.isRunning();
	}
	
	@Override
	public void refreshSnmpService() throws IOException {
		SNMP.refresh();
	}
	
	/**
	 * @return
	 * 			Always <code>null</code>: the Windows SNMP service has no proxy directive
	 */
	@Override
	public ProxyConfiguration getConfiguration() throws IOException {
		return null;
	}
	
	/**
	 * Disabling the proxy leaves the system unchanged, as it has no proxy to disable.
	 * 
	 * @return
	 * 			Always <code>false</code>
	 * @throws IOException
	 * 			If the configuration enables the proxy, which the Windows SNMP service cannot provide
	 */
	@Override
	public boolean setConfiguration(ProxyConfiguration configuration) throws IOException {
		if ( configuration.getMode() == ProxyConfiguration.Mode.ENABLED ) {
			throw new IOException("The Windows SNMP service cannot forward requests to the agent");
		}
		return false;
	}
}
