/*
 * Runs the management server as a long-lived process. Class initialization checks the required
 * system properties, prepares the log directory, starts the notification service, routes SNMP4J
 * logging when asked to, and builds the single instance, whose constructor exports a remote object
 * and binds it in an RMI registry. main then sets RMI and security properties, loads the
 * controller classes and registers a multipath driver listener, then calls run. run starts the
 * SNMP agent and a RAID driver listener and blocks until shutdown sets a flag and notifies it,
 * after which the process exits.
 */
package com.pelravex.management.server;

import com.pelravex.attomgtd.configuration.ConfigurationException;
import com.pelravex.attomgtd.configuration.ConfigurationManager;
import com.pelravex.attomgtd.desktop.Desktop;
import com.pelravex.attomgtd.health.HealthHistory;
import com.pelravex.attomgtd.health.HealthManager;
import com.pelravex.attomgtd.health.HealthProfileImpl;
import com.pelravex.attomgtd.logging.AttoLogManager;
import com.pelravex.attomgtd.raid.RaidSystemMonitor;
import com.pelravex.attomgtd.snmp.AttoSnmpAgent;
import com.pelravex.attomgtd.snmp.SystemConfigurationManager;
import com.pelravex.attomgtd.state.NotificationServiceState;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.mp.Configuration;
import com.pelravex.hba.mp.MpIoctlSupport;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.management.server.rmi.NotificationSetup;
import com.pelravex.management.server.rmi.RMIProperties;
import com.pelravex.service.health.DeviceHealthCallback;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.health.HealthProfile;
import com.pelravex.service.notification.NotificationService;
import com.pelravex.service.notification.StateRequestEvent;
import com.pelravex.service.snmp.ServiceStates;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpException;
import com.pelravex.service.snmp.SnmpGenerationException;
import com.pelravex.service.snmp.SnmpService;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemMonitor;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.DeviceDriverManager;
import com.pelravex.system.event.DeviceDriverAdapter;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.vda.Device;
import com.pelravex.version.Versionable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.snmp4j.log.JavaLogAdapter;
import org.snmp4j.log.JavaLogFactory;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.version.VersionInfo;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * The constructor is private and the only instance is built in the static initializer, so loading
 * this class performs all of the setup above. A RuntimeException thrown by the property checks
 * there fails class initialization, and the server never starts.
 */
public final class ManagementServer {
	
	public static final String APPLICATION_HOME_PROPERTY = "com.pelravex.application.home";
	
	public static final String LOG_MANAGER_PROPERTY = "java.util.logging.manager";
	
	private static final DeviceDriverManager DEVICE_DRIVER_MANAGER;
	
	/**
	 * validateSystemProperties requires the log manager property to name AttoLogManager before
	 * this is read, and the casts in setConfiguration and testConfiguration depend on that.
	 */
	private 
	static final LogManager LOG_MANAGER;
	
	private static final Logger LOGGER;
	
	private static final AttoSnmpAgent SNMP_AGENT;
	
	private static final ConfigurationManager CONFIG_MANAGER = ConfigurationManager.getInstance();
	
	/**
	 * Assigned last in the static initializer, after every other static final is set, because the
	 * constructor uses LOGGER.
	 */
	private static final ManagementServer INSTANCE;
	
	/**
	 * Not final: getVersionInformation fills it on its first successful call and returns the
	 * cached value afterwards.
	 */
	private static Versionable VERSION_INFO;
	
	/**
	 * Initialized before the constructor body runs, so exportAndBind can be called on it from the
	 * constructor.
	 */
	private final RemoteNotification m_remoteNotification = new RemoteNotification();
	
	/**
	 * Set only by initiateShutdown and never reset, so a shutdown requested before run reaches its
	 * loop makes run skip waiting entirely.
	 */
	private volatile boolean shutdownInitiated;
	
	/**
	 * Written only through setState and read only for its log message.
	 */
	private volatile State m_state = State.STOPPED;
	
	/**
	 * Null until run creates it, so getRaidSystemMonitor returns null before startup completes.
	 */
	private RaidSystemMonitor m_systemEventHandler;
	
	private SystemMonitor m_systemMonitor;
	
	/**
	 * Sends the multipath configuration to each driver that supports multipath ioctls, at most
	 * once per driver name; main registers it only on macOS and Linux.
	 */
	private static final class DeviceDriverHandler extends DeviceDriverAdapter {
		
		/**
		 * Driver names already attempted; the name stays here even when initialization fails, so a
		 * reload under the same name is not retried.
		 */
		private final Set<String> initialized = new HashSet<String>();
		
		public DeviceDriverHandler() {}
		
		/**
         * {@inheritDoc}
         */
        public void driverLoaded(DeviceDriverEvent e) {
        	final DeviceDriver deviceDriver = e.getDriver();
        	final String drvName = deviceDriver.getName();
        	// The instanceof test is evaluated first, so names of drivers without multipath
        	// support are never added to the set.
        	if ((deviceDriver instanceof MpIoctlSupport)
        			&& this.initialized.add(drvName)) {
        		try {
        			// A false result means some commands were not sent; it is logged as a warning
        			// and does not stop the listener.
        			if (Configuration.getInstance().initialize((MpIoctlSupport)deviceDriver)) {
        				LOGGER.log(Level.INFO, "Successfully sent all multipath commands to {0}.", drvName);
        			} else {
        				LOGGER.log(Level.WARNING,
        						"One or more multipath commands were not sent to {0}.", drvName);
        			}
        		} catch (IOException ioe) {
        			LOGGER.log(Level.WARNING, "An error prevented the multipath initialization of "
        					+ drvName + '.', ioe);
        		}
        	}
        }
	}
	
	/**
	 * {@code State} is a type-safe enumeration to represent the current state of
	 * the {@code ManagementServer}.
	 */
	private static enum State {
		
		/** The server is running. */
		RUNNING,
		
		SHUTDOWN,
		
		/** The server is in the process of starting up. */
		STARTING,
		
		/** The server is stopped. */
		STOPPED,
		
		/** The server is in process of stopping. */
		STOPPING;
	}
	
	/**
	 * The one object exported over RMI. Its notification methods work on the configuration manager
	 * and log manager, its health method on the health manager, and its SNMP methods delegate
	 * directly to the shared agent.
	 */
	private final class RemoteNotification implements NotificationSetup, Unreferenced, DeviceHealthService, SnmpService {
		
		/**
		 * True only when createRegistry succeeded in this process; unreferenced checks it to
		 * decide whether to re-export.
		 */
		private boolean inProcess = false;
		
		private Registry registry = null;
		
		/**
		 * The exported stub, kept so that later calls to exportAndBind rebind it instead of
		 * exporting this object a second time.
		 */
		private Remote remote = null;
		
		public RemoteNotification() {}
		
		public NotificationConfig getConfiguration() throws RemoteException {
			LOGGER.config("Server performing remote get configuration.");
			final NotificationConfig config = CONFIG_MANAGER.getConfiguration();
			// When the notification service is alive, both flags passed to the copy are true;
			// otherwise the third comes from the desktop's visual notification setting.
			if (NotificationServiceState.getInstance().isNotificationServiceAlive()) {
				return ConfigurationManager.copyConfiguration(config, true, true);
			}
			Desktop desktop = Desktop.getInstance();
			return ConfigurationManager.copyConfiguration(config, true, desktop.visualNotificationsEnabled());
		}
		
		/*
         *  (non-Javadoc)
         * @see com.pelravex.service.health.DeviceHealthService#open(java.lang.String, com.pelravex.service.health.DeviceHealthCallback)
         */
        public HealthProfile open(final String serial, DeviceHealthCallback callback) throws RemoteException {
			final HealthManager hm = HealthManager.getInstance();
			final Device device = hm.getDevice(serial);
			// Returns null, not an exception, both for an unregistered serial and for a device
			// that has no health history.
			if (device == null) {
				LOGGER.info("Device \"" + serial + "\" is not registered for "
						+ "health monitoring");
				return null;
			}
			final HealthHistory history = hm.getHealthData(device);
			if (history == null) {
				LOGGER.info("Unable to retrieve health history for device \""
						+ serial + "\"");
				return null;
			}
			// The profile receives this service together with the client's callback.
			return new HealthProfileImpl(device, history, callback, this);
        }
        
		public void setConfiguration(NotificationConfig config)
				throws IllegalArgumentException, RemoteException {
			final NotificationConfig storedConfig = CONFIG_MANAGER
					.getConfiguration();
			final Level audibleLevel = config.getAudibleLevel();
			final Level visualLevel = config.getVisualLevel();
			// The caller's object is changed in place: a null audible or visual level is filled
			// from the stored configuration before validation, so a partial update keeps the
			// stored levels.
			if (audibleLevel == null) {
				config.setAudibleLevel(storedConfig.getAudibleLevel());
			}
			if (visualLevel == null) {
				config.setVisualLevel(storedConfig.getVisualLevel());
			}
			try {
				LOGGER.config("Validating configuation settings.");
				// Validation comes first, so an invalid configuration is neither applied to the
				// loggers nor saved; any ConfigurationException reaches the client as an
				// IllegalArgumentException carrying only its message.
				ConfigurationManager.validateConfiguration(config);
				LOGGER.config("Configuration validated.");
				LOGGER.config("Applying configuration to applicable loggers.");
				((AttoLogManager) LOG_MANAGER).setConfiguration(config);
				LOGGER.config("Configuration applied.");
				LOGGER.config("Saving configuration to persistent storage.");
				CONFIG_MANAGER.saveConfiguration(config);
				LOGGER.config("Configuration saved.");
			} catch (ConfigurationException ce) {
				throw new IllegalArgumentException(ce.getMessage());
			}
		}
		
		public void testConfiguration(NotificationConfig config)
				throws IllegalArgumentException, RemoteException {
			// Unlike setConfiguration, null levels are not filled in here and nothing is applied
			// or saved.
			try {
				LOGGER.config("Validating configuration settings.");
				ConfigurationManager.validateConfiguration(config);
				LOGGER.config("Configuration validated.");
				LOGGER.config("Testing configuration.");
				((AttoLogManager) LOG_MANAGER).testConfiguration(config);
				LOGGER.config("Test performed.");
			} catch (ConfigurationException ce) {
				throw new IllegalArgumentException(ce.getMessage());
			}
		}
		
		/**
		 * {@inheritDoc}
		 * 
		 * Unless the registry was created in this process, the remote object
		 * is exported and bound again so that the registry keeps an object
		 * that will satisfy a remote reference from a client.
		 */
		public void unreferenced() {
			// The registry lives in this process; nothing to re-export.
			if (this.inProcess) {
				return;
			}
			LOGGER.config("Remote unreferenced detected.");
			// De-registered object will get garbage collected, so we
			// must register a dummy (or new) object that will satisfy
			// a remote reference from a client.
			try {
				exportAndBind();
			} catch (RemoteException exception) {
				LOGGER.log(Level.CONFIG, String.format(
						"Remote unreferenced: Unable to export remote setup object: %s",
						exception.getMessage()), exception);
			}
		}
		
		private Remote exportAndBind() throws RemoteException {
			final Integer port = Integer.getInteger(
					"com.pelravex.management.registry.port", 1099);
			final RMIProperties rmiProperties = new RMIProperties();
			try {
				LOGGER.info(String.format("Creating registry on port %d.", port));
				this.registry = LocateRegistry.createRegistry(port);
				this.inProcess = true;
			} catch (RemoteException re) {
				LOGGER.warning(String.format(
						"Failed creating registry on port %d.", port));
				this.registry = LocateRegistry.getRegistry("127.0.0.1", port);
				this.inProcess = false;
				LOGGER.info("Got local registry.");
			}
			if (null == this.remote) {
				// Port 0 lets RMI choose an anonymous port, using the socket factories from
				// RMIProperties.
				this.remote = UnicastRemoteObject.exportObject(this, 0,
						rmiProperties.getClientSocketFactory(),
						rmiProperties.getServerSocketFactory());
			}
			// rebind replaces any object already bound under this name, so repeated calls after
			// unreferenced do not fail on a duplicate name.
			this.registry
					.rebind(
							"com.pelravex.management.server",
							this.remote);

			return this.remote;
		}
		
		public ServiceStates getSnmpServiceStates() throws RemoteException {
			return SystemConfigurationManager.getInstance()
					.getSnmpServiceStates();
		}
		
		public byte[] getCustomMibs() throws RemoteException, IOException {
			return SNMP_AGENT.getCustomMibs();
		}
		
		public SnmpConfiguration getSnmpConfiguration() throws RemoteException {
			return SNMP_AGENT.getConfiguration();
		}
		
		public SnmpConfiguration getDefaultSnmpConfiguration()
				throws RemoteException {
			return SNMP_AGENT.getDefaultConfiguration();
		}
		
		public int setSnmpConfiguration(SnmpConfiguration cfg, boolean override)
				throws RemoteException, SnmpGenerationException, SnmpException {
			return SNMP_AGENT.setConfiguration(cfg, override);
		}
		
		public void testSnmpConfiguration(SnmpConfiguration cfg)
				throws RemoteException, SnmpException {
			SNMP_AGENT.test(cfg);
		}
	}
	
	static {
		// Runs before any other setup, so a bad property stops class initialization before logging
		// or the notification service is touched.
		validateSystemProperties();
		final NotificationConfig initialConfig = CONFIG_MANAGER.getConfiguration();
		// The following call uses the log level file property.
		prepareLogDirectory(initialConfig);
		
		LOG_MANAGER = LogManager.getLogManager();
		LOGGER = Logger.getLogger(ManagementServer.class.getName());
		
		// The result is discarded; the call only makes sure the state singleton exists before the
		// service starts listening.
		NotificationServiceState.getInstance();
		try {
	        // The service listens first and then sends a state request; an IOException is logged
	        // and startup continues without it.
	        NotificationService service = NotificationService.getInstance();
	        service.listen();
	        service.sendNotificationEvent(new StateRequestEvent());
		} catch (IOException ioe) {
			LOGGER.log(Level.WARNING, "Unable to start the NotificationService", ioe);
		}
		// Boolean.getBoolean is true only when the property's value equals "true", ignoring case.
		if (Boolean.getBoolean("com.pelravex.attomgtd.snmp.debug")) {
			// Make sure our logger is given to the agent.
			LogFactory.setLogFactory(new JavaLogFactory() {
				
				final String logName = ManagementServer.class.getName() + ".snmp";
				
				// Both overloads ignore their argument, so every SNMP4J logger becomes the one
				// logger named after this class plus ".snmp".
				protected LogAdapter createLogger(Class c) {
					return new JavaLogAdapter(Logger.getLogger(logName));
				}
				
				protected LogAdapter createLogger(String className) {
					return new JavaLogAdapter(Logger.getLogger(logName));
				}
			});
		}
		SNMP_AGENT = AttoSnmpAgent.getInstance();
		DEVICE_DRIVER_MANAGER = DeviceDriverManager.getInstance();
		// Ctrl-C and SIGTERM stop the server as a service host does, through shutdown(), from the
		// moment its registry can be reached (a signal before run() makes run() stop at once).
		final SignalHandler stop = new SignalHandler() {
			public void handle(Signal signal) {
				shutdown();
			}
		};
		// The handler only requests a shutdown; run then performs the stop and main exits the
		// process.
		Signal.handle(new Signal("INT"), stop);
		Signal.handle(new Signal("TERM"), stop);
		INSTANCE = new ManagementServer();
	}
	
	public static ManagementServer getInstance() {
		return INSTANCE;
	}
	
	public static void main(final String[] args) throws Exception {
		ProtectionDomain pd = ManagementServer.class.getProtectionDomain();
		final URL codebase = pd.getCodeSource().getLocation();
		
		// Overwrites any value given on the command line.
		System.setProperty("com.pelravex.system.linux.events.port", "54415");
		
		System.setProperty("java.rmi.server.randomIDs", "true");
		System.setProperty("java.rmi.server.codebase", codebase.toString());
		// The serialization filter settings are read once, with a logger: read them before the
		// security manager is in place, or a first remote call fails them and every later one.
		java.io.ObjectInputFilter.Config.getSerialFilter();
		System.setSecurityManager(new RMISecurityManager());
		// Load the controller classes.
		Class.forName(AttoMassStorageController.class.getName());
		Class.forName(AttoSerialBusController.class.getName());
		if (OperatingSystem.getInstance().isMacOSX()
		        || OperatingSystem.getInstance().isLinux()) {
			DeviceDriverManager.getInstance().addDriverListener(new DeviceDriverHandler());
		}
		// The instance already exists, because this class was initialized before main began; run
		// blocks this thread until a shutdown is requested.
		final ManagementServer managementServer = ManagementServer.getInstance();
		managementServer.run();
		// Exits even though the remote object is still exported, which would otherwise keep the
		// JVM alive.
		System.exit(0);
	}
	
	/**
	 * Only sets the flag and wakes run; it returns without waiting for the stop to finish.
	 */
	public static void shutdown() {
		final ManagementServer managementServer = ManagementServer.getInstance();
		managementServer.initiateShutdown();
	}
	
	private static File prepareLogDirectory(
	        final NotificationConfig configuration) {
		// mkdirs creates the whole configured path, missing parents included, as directories, and
		// its result is ignored.
		final File logFile = new File(configuration.getLogConfiguration()
		        .getFile());
		// Make the directory if it is missing.
		if (!logFile.exists()) {
			logFile.mkdirs();
		}
		return logFile;
	}
	
	private static void validateSystemProperties() {
		final String appHome = System.getProperty(APPLICATION_HOME_PROPERTY);
		final String logManager = System.getProperty(LOG_MANAGER_PROPERTY);
		// Checks run in order and the first failure throws. For example, "" fails the empty-string
		// check, and "logs" fails the absolute-path check before existence is tested.
		if (appHome == null) {
			throw new RuntimeException("The "
			        + APPLICATION_HOME_PROPERTY + " is not set.");
		} else if ((appHome != null) && appHome.equals("")) {
			throw new RuntimeException("The "
			        + APPLICATION_HOME_PROPERTY + " cannot be the empty string.");
		}
		File appHomeDir = new File(appHome);
		if (!appHomeDir.isAbsolute()) {
			throw new RuntimeException("The "
			        + APPLICATION_HOME_PROPERTY + " is not set to an absolute path.");
		} else if (!appHomeDir.isDirectory()) {
			throw new RuntimeException("The "
			        + APPLICATION_HOME_PROPERTY + " is not set to a directory.");
		} else if (!appHomeDir.canWrite()) {
			throw new RuntimeException("The "
			        + APPLICATION_HOME_PROPERTY + " is not set to a writable directory.");
		}
		final String logManagerClass = AttoLogManager.class.getName();
		if (logManager == null) {
			throw new RuntimeException("The "
			        + LOG_MANAGER_PROPERTY + " is not set.");
		} else if (!logManager.equals(logManagerClass)) {
			throw new RuntimeException("The "
			        + LOG_MANAGER_PROPERTY + " is not set to " + logManagerClass + ".");
		}
	}
	
	private ManagementServer() {
		this.shutdownInitiated = false;
		try {
			// An export failure is only logged, so the server still runs, just without remote
			// access.
			this.m_remoteNotification.exportAndBind();
		} catch (RemoteException exception) {
			LOGGER.log(
					Level.SEVERE,
					String.format(
							"WARNING: Unable to export remote setup object: %s",
							exception.getMessage()), exception);
		}
	}
	
	/**
	 * Synchronized so that notifyAll holds the monitor that run waits on.
	 */
	private synchronized void initiateShutdown() {
		this.shutdownInitiated = true;
		this.notifyAll();
	}
	
	/**
	 * Holds the monitor for its whole body except while waiting, so a concurrent initiateShutdown
	 * blocks until startup reaches wait, and the loop then sees the flag.
	 */
	private synchronized void run() {
		this.setState(State.STARTING);
		Versionable versionInfo = null;
		try {
			// Missing version data is logged and the log lines then say "Unknown".
			versionInfo = getVersionInformation();
		} catch (IOException ioe) {
			// ignore, the version is not critical
			LOGGER.log(Level.WARNING,
					"Unable to retrieve the version information.", ioe);
		} catch (ClassNotFoundException cnfe) {
			// ignore, the version is not critical
			LOGGER.log(Level.WARNING,
			        "Unable to find the version class resource.", cnfe);
		}
		LOGGER.info(String.format("ATTO Management Server (version %s) starting.",
		        (versionInfo == null) ? "Unknown" : versionInfo.getVersion().toString()));
		try {
			final String libVersion = VersionInfo.getVersion();
			final String agentVersion = org.snmp4j.agent.version.VersionInfo.getVersion();
			LOGGER.log(Level.INFO, "SNMP4j version is {0}, agent version is {1}.", new Object[]{libVersion, agentVersion});
			SNMP_AGENT.start();
			LOGGER.log(Level.INFO, "SNMP agent initialized (mode is {0}).", SNMP_AGENT.getConfiguration().getAgentMode());
		} catch (SnmpException se) {
			// An SNMP startup failure is logged and the server still reaches RUNNING.
			LOGGER.log(Level.SEVERE, "Initialization of the SNMP agent failed: " + se.getMessage(), se);
		}
		this.m_systemEventHandler = new RaidSystemMonitor();
		DEVICE_DRIVER_MANAGER.addDriverListener(this.m_systemEventHandler);
		this.m_systemMonitor = SystemMonitor.getInstance();
		this.setState(State.RUNNING);
		// The loop guards against spurious wakeups; only the flag ends it.
		while (!this.shutdownInitiated) {
			try {
				this.wait();
			} catch (InterruptedException ie) {
				// Clears the interrupt status so the next wait does not throw again; an interrupt
				// never stops the server.
				Thread.interrupted();
			}
		}
		this.setState(State.STOPPING);
		// Logged before the reset below, which closes and removes every handler.
		LOGGER.info(String.format("ATTO Management Server (version %s) stopping.",
		        (versionInfo == null) ? "Unknown" : versionInfo.getVersion().toString()));
		// Reset the log manager.
		LOG_MANAGER.reset();
		this.m_systemMonitor = null;
        DEVICE_DRIVER_MANAGER.removeDriverListener(this.m_systemEventHandler);
        this.setState(State.STOPPED);
	}
	
	private void setState(State state) {
		LOGGER.finer(String.format("Server state change: old state = %s, new state = %s.",
		        this.m_state.toString(), state.toString()));
		this.m_state = state;
	}
	
	public RaidSystemMonitor getRaidSystemMonitor() {
		return this.m_systemEventHandler;
	}
	
	public static Versionable getVersionInformation() throws IOException,
			ClassNotFoundException {
		// Not cached on failure, so the next call reads the resource again; the stream is closed
		// only after a successful read.
		if (VERSION_INFO == null) {
			final ClassLoader cl = ClassLoader.getSystemClassLoader();
			final InputStream is = cl.getResourceAsStream("VersionInfo/ManagementServer");
			if (is == null) {
				throw new IOException("Unable to obtain the input stream for "
				        + "reading from the JAR.");
			}
			final ObjectInputStream ois = new ObjectInputStream(is);
			VERSION_INFO = (Versionable) ois.readObject();
			ois.close();
		}
		return VERSION_INFO;
	}
}
