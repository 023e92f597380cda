/*
 * Represents a host reached through an agent over a protocol provider, and builds service objects
 * that turn API calls into agent tasks. connect() installs and connects a provider, copies the
 * agent's version and optional-command bits, routes agent events into the Host device-tree
 * callbacks, and sets TCP_CONNECTED. Login through the authentication proxy moves the state to
 * LOGGED_IN. probe() then loads host info and the device list. getService() snapshots the current
 * provider and gates some services on protocol version or optional-command bits. disconnect()
 * clears the provider and fires the disconnected event only if the host had logged in.
 */
package com.pelravex.system.remote;

import com.pelravex.service.auth.AuthenticationService;
import com.pelravex.service.auth.AuthorizationException;
import com.pelravex.service.auth.NullAuthenticationService;
import com.pelravex.service.auth.OsAuthenticationService;
import com.pelravex.service.file.RemoteFile;
import com.pelravex.service.file.RemoteFileService;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.service.host.DiagnosticService;
import com.pelravex.service.host.DriverInstallService;
import com.pelravex.service.host.HbaFlashChannel;
import com.pelravex.service.host.HbaNvramChannel;
import com.pelravex.service.host.NotifyService;
import com.pelravex.service.host.ScsiPassthruService;
import com.pelravex.service.host.ShutdownService;
import com.pelravex.service.snmp.SnmpService;
import com.pelravex.service.syscfg.SysCfgService;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.scsi.ScsiCommandResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

class RemoteHost extends Host {
	
	// Stuff that needs synchronization between threads:
	volatile ProtocolProvider provider;
	/**
	 * Only meaningful while a provider is connected; getState() reports DISCONNECTED otherwise,
	 * whatever value is stored here.
	 */
	private volatile State state = State.DISCONNECTED;
	volatile boolean available = false;
	
	/** The agent's version information. */
	private int agentVersion;
	/** The Agent Communication Protocol version. */
	private short protVersion;
	/** Flags indicating the optional features supported by the Agent. */
	private int optionalCmds;
	
	/**
	 * Takes versions and optional-command bits from an earlier login-init reply; connect()
	 * overwrites all three with the provider's values.
	 */
	protected RemoteHost(InetSocketAddress addr, CfgdLoginInitCmd init) {
		super(addr, init.getUuid());
		agentVersion = init.getAgentVersion();
		protVersion = init.getProtVersion();
		optionalCmds = init.getOptionalCmds();
	}
	
	/**
	 * optionalCmds stays 0 here until connect() copies it, so openNpivChannel returns null before
	 * then.
	 */
	protected RemoteHost(InetSocketAddress addr, UUID uuid, int agentVersion, short protVersion) {
		super(addr, uuid);
		this.agentVersion = agentVersion;
		this.protVersion = protVersion;
	}
	
	private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();
	private Object healthService;
	private AuthenticationService authService;
	private final Object authServiceLock = new Object();
	
	@SuppressWarnings("unchecked")
	@Override
	public <S> S getService(final Class<S> iface) {
		// The volatile field is read once so every object built in this call uses the same
		// provider; the anonymous channels keep this snapshot even after a later disconnect, and
		// their isAccessible() asks that snapshot whether it is connected.
		ProtocolProvider provider = this.provider;
		if(provider == null) throw new NullPointerException("provider");
		
		// A new wrapper is built on each call; only the health service and the authentication
		// proxy are cached.
		if(iface == NotifyService.class) {
			return iface.cast(new RemoteNotifyServiceImpl(provider));
		}
		
		if(iface == RemoteFileService.class) {
			return iface.cast(new RemoteFileServiceImpl(provider));
		}
		
		if(iface == DeviceHealthService.class) {
			// Cached until disconnect() clears it, so the next connection gets a health service
			// bound to the new provider.
			if (healthService == null) {
				healthService = new RemoteDeviceHealthServiceImpl(provider);
			}
			return iface.cast(healthService);
		}
		
		// Uses isAssignableFrom so a request for AuthenticationService or either subinterface
		// lands here, and all of them share one proxy.
		if(AuthenticationService.class.isAssignableFrom(iface)) {
			synchronized(authServiceLock) {
				if(authService == null) {
					try {
						// Asks the agent which authentication types it offers; if this fails, the
						// catches below leave authService null, this call returns null, and the
						// next call tries again.
						LoginTask<CfgdLoginInitCmd> task = provider.executeInterruptibly(LoginTask.init());
						short types = task.getCommand().getAuthType();
						List<Class<?>> supported = new ArrayList<Class<?>>();
						
						// bit 0: null authentication
						if((types & 1) != 0) {
							supported.add(NullAuthenticationService.class);
						}
						
						// bit 1: OS authentication
						if((types & 2) != 0) {
							supported.add(OsAuthenticationService.class);
						}
						
						// Auth type 3 yields both interfaces, and 0 yields a proxy with only the base interface.
						Class[] ifaces = supported.toArray(new Class[supported.size()]);
						
						// Example: types == 2 gives a proxy implementing OsAuthenticationService
						// and AuthenticationService, so a request for NullAuthenticationService
						// returns null at the isInstance check below.
						authService = AuthenticationProxyHandler.newProxy(this, ifaces);
					}
					catch(InterruptedException ie) {
						// Restores the interrupt flag, which the catch had cleared, so callers can
						// still see it.
						Thread.currentThread().interrupt();
					}
					catch(IOException ioe) {
						ioe.printStackTrace();
					}
					catch(CfgdException e) {
						e.printStackTrace();
					} 
				}
			}
			
			if(iface.isInstance(authService)) {
				return iface.cast(authService);
			}
			
			return null;
		}
		
		if(iface == BasicIoctlService.class){
			BasicIoctlService service = new BasicIoctlService() {
				
				@Override
				public AsyncIoctlChannel openHwChannel( final int device ) {
					return new RemoteIoctlChannel<CfgdIoctlCmd>( provider ) {

						@Override
						public boolean isAccessible() {
							return provider.isConnected();
						}

						@Override
						protected IoctlTask<CfgdIoctlCmd> newTask( ByteBuffer ioctl ) {
							return IoctlTask.hw( device, ioctl );
						}
					};
				}

				@Override
				public AsyncIoctlChannel openVdaChannel( final int device ) {
					return new RemoteIoctlChannel<CfgdIoctlCmd>( provider ) {

						@Override
						public boolean isAccessible() {
							return provider.isConnected();
						}

						@Override
						protected IoctlTask<CfgdIoctlCmd> newTask( ByteBuffer ioctl ) {
							return IoctlTask.vda( device, ioctl );
						}
					};
				}

				@Override
				public AsyncIoctlChannel openMpChannel( final int device ) {
					return new RemoteIoctlChannel<CfgdIoctlCmd>( provider ) {

						@Override
						public boolean isAccessible() {
							return provider.isConnected();
						}

						@Override
						protected IoctlTask<CfgdIoctlCmd> newTask( ByteBuffer ioctl ) {
							return IoctlTask.mp( device, ioctl );
						}
					};
				}

				@Override
				public AsyncIoctlChannel openNpivChannel( final int device ) {
					// NPIV needs protocol version 5 or later and bit 0 of the agent's
					// optional-command flags; otherwise the method returns null rather than
					// throwing.
					if(protVersion >= 5 && (optionalCmds & 1) != 0) {
						return new RemoteIoctlChannel<CfgdIoctlCmd>( provider ) {

							@Override
							public boolean isAccessible() {
								return provider.isConnected();
							}

							@Override
							protected IoctlTask<CfgdIoctlCmd> newTask( ByteBuffer ioctl ) {
								return IoctlTask.npiv( device, ioctl );
							}
						};
					}
					
					return null;
				}

				@Override
				public HbaFlashChannel newFlashChannel( final int device ) {
					return new HbaFlashChannel() {
						
						@Override
						public boolean isAccessible() {
							return provider.isConnected();
						}
						
						@Override
						public String getVersion(byte maxFmapi) throws FlashException {
							try {
								DefaultTask<CfgdGetFlashVerCmd> cmd = DefaultTask.getFlashVersion(device, maxFmapi);
								return provider.execute(cmd).getCommand().getVersion();
							}
							catch(CfgdException e) {
								if(e.getErrorClass() == CfgdException.ErrorClass.FMAPI) {
									//TODO: How do i get the FMAPI error code here?
								}
								// Both agent and transport failures reach callers as
								// FlashException, with the original exception as the cause.
								throw new FlashException(e.getMessage(), e);
							}
							catch (IOException ioe) {
								throw new FlashException(ioe.getMessage(), ioe);
							}
						}
						
						@Override
						public void update(RemoteFile file) throws FlashException {
							try {
								// The file is closed before the update command names it, so the
								// agent only receives the name of a file that is no longer being
								// written.
								file.close();
								provider.execute(DefaultTask.updateFlash(device, file.getName()));
							}
							catch(CfgdException e) {
								throw new FlashException(e.getMessage(), e);
							}
							catch(IOException e) {
								throw new FlashException(e.getMessage(), e);
							}
						}
					};
				}

				@Override
				public HbaNvramChannel newNvramChannel( final int device, final HbaNvramChannel.Type type ) {
					// Agent version 1 with protocol 0 gets an unchecked exception rather than a
					// null channel.
					if( RemoteHost.this.agentVersion == 1 && RemoteHost.this.protVersion == 0 ) {
						throw new RuntimeException( "This requires a newer version of the agent" );
					}
					
					return new HbaNvramChannel() {
						
						@Override
						public boolean isAccessible() {
							return provider.isConnected();
						}
						
						@Override
						public EnumSet<HbaNvramChannel.Flags> readNvram( ByteBuffer nvram ) throws Exception {
							// Each NVRAM operation sends the type code and the buffer's remaining
							// byte count, narrowed to a short, then decodes the returned flag
							// bits.
							IoctlTask<CfgdNvramCmd> task = IoctlTask.readNvram( device, type, nvram );
							task.getCommand().getNvram().setType( fromType( type ) );
							task.getCommand().getNvram().setLength( (short) nvram.remaining() );
							
							task = provider.executeInterruptibly( task );
							return getFlags( task.getCommand().getNvram().getFlags() );
						}
						
						@Override
						public EnumSet<HbaNvramChannel.Flags> defaultNvram( ByteBuffer nvram ) throws Exception {
							IoctlTask<CfgdNvramCmd> task = IoctlTask.defaultNvram( device, type, nvram );
							task.getCommand().getNvram().setType( fromType( type ) );
							task.getCommand().getNvram().setLength( (short) nvram.remaining() );
							
							task = provider.executeInterruptibly( task );
							return getFlags( task.getCommand().getNvram().getFlags() );
						}
						
						@Override
						public EnumSet<HbaNvramChannel.Flags> writeNvram( ByteBuffer nvram ) throws Exception {
							IoctlTask<CfgdNvramCmd> task = IoctlTask.writeNvram( device, type, nvram );
							task.getCommand().getNvram().setType( fromType( type ) );
							task.getCommand().getNvram().setLength( (short) nvram.remaining() );
							
							task = provider.executeInterruptibly( task );
							return getFlags( task.getCommand().getNvram().getFlags() );
						}
						
						// Maps the channel type to the agent's code: FC 1, SAS 2, CNA 3, U320 4,
						// and any other type 0.
						private short fromType( Type type ) {
							switch(type) {
							case FC: return 1;
							case U320: return 4;
							case SAS: return 2;
							case CNA: return 3;
							default: return 0;
							}
						}
						
						// Example: bits == 3 yields MODIFIED and NEEDS_REBOOT; bits == 4 yields
						// DEFAULT only.
						private EnumSet<HbaNvramChannel.Flags> getFlags( short bits ) {
							EnumSet<HbaNvramChannel.Flags> flags = EnumSet.noneOf( HbaNvramChannel.Flags.class );
							if( (bits & 1) != 0 ) flags.add( HbaNvramChannel.Flags.MODIFIED );
							if( (bits & 2) != 0 ) flags.add( HbaNvramChannel.Flags.NEEDS_REBOOT );
							if( (bits & 4) != 0 ) flags.add( HbaNvramChannel.Flags.DEFAULT );
							return flags;
						}
					};
				}
			};
			return iface.cast(service);
		}
		
		if(iface == ScsiPassthruService.class) {
			ScsiPassthruService service = new ScsiPassthruService() {
				
				@Override
				public ScsiCommandResult sendScsiCommand( int dev, byte[] cdb, ByteBuffer data, DataPhase phase, int timeo ) throws IOException {
					try {
						// Blocks until the agent replies; the result carries the service response,
						// SCSI status, transfer length and sense data from the reply.
						IoctlTask<CfgdScsiPassthruCmd> task = provider.executeInterruptibly( IoctlTask.scsiPassthru( dev, cdb, data, phase, timeo ) );
						CfgdScsiPassthruCmd cmd = task.getCommand();
						return new ScsiCommandResult( cmd.getServiceResponse(), cmd.getScsiStatus(), cmd.getTransferLength(), ByteBuffer.wrap( cmd.getSenseData() ) );
					}
					catch( InterruptedException ie ) {
						// An interrupt becomes an InterruptedIOException so the method stays
						// within its IOException signature.
						IOException ioe = new InterruptedIOException();
						ioe.initCause(ie);
						throw ioe;
					}
					catch (CfgdException e) {
						IOException ioe = new IOException(e.getMessage());
						ioe.initCause(e);
						throw ioe;
					}
				}
			};
			return iface.cast(service);
		}
		
		if (iface == ShutdownService.class) {
			ShutdownService service = new RemoteShutdownServiceImpl(provider);
			return iface.cast(service);
		}
		
		if (iface == DriverInstallService.class) {
			DriverInstallService service = new RemoteInstallationServiceImpl(provider, new RemoteFileServiceImpl(provider));
			return iface.cast(service);
		}
		
		if (iface == DiagnosticService.class) {
			// Diagnostic and SNMP services need protocol version 4 or later; older agents get
			// null.
			if(protVersion >= 4) {
				DiagnosticService service = new RemoteDiagnosticServiceImpl(this, provider);
				return iface.cast(service);
			}
			else return null;
		}
		
		if (iface == SnmpService.class) {
			if(protVersion >= 4) {
				SnmpService service = new RemoteSnmpServiceImpl(this, provider);
				return iface.cast(service);
			}
			else return null;
		}
		
		if (iface == SysCfgService.class) {
			// The agent's System Configuration Service came with protocol version 5.
			if(protVersion >= 5) {
				SysCfgService service = new RemoteSysCfgServiceImpl(provider);
				return iface.cast(service);
			}
			else return null;
		}
		
		// Any interface not matched above gets null.
		return null;
	}

	@Override
	public State getState() {
		ProtocolProvider provider = this.provider;
		// A provider that has dropped its connection is reported as DISCONNECTED even when the
		// stored state still reads TCP_CONNECTED or LOGGED_IN.
		if(provider == null || !provider.isConnected()) return State.DISCONNECTED;
		else return state;
	}
	
	@Override
	public boolean isAvailable() {
		return available;
	}
	
	@Override
	public void connect() throws IOException {
		// The provider read right after this call is whatever HostManager has left in the field.
		HostManager.setNewProvider(this);
		try {
			ProtocolProvider provider = this.provider;
			provider.connect(getPrimaryAddress());
			available = true;
			agentVersion = provider.agentVersion;
			protVersion = provider.version;
			optionalCmds = provider.optionalCmds;
		}
		catch(IOException e) {
			// This names the field, not the local variable from the try block, so a failed connect
			// leaves the host without a provider.
			provider = null;
			throw e;
		}
		catch(RuntimeException e) {
			provider = null;
			throw e;
		}
		catch(Error e) {
			provider = null;
			throw e;
		}
		try {
			// Connection-level failures while registering the sink tear everything down through
			// disconnect(); checked IOExceptions are not caught at this stage.
			provider.setEventSink(this, new ProtocolProvider.EventSink() {
				public void deviceAdded(CfgdSysObj added) {
					RemoteHost.this.deviceAdded(added);
				}
				public void deviceRemoved(int sysobjid) {
					RemoteHost.this.deviceRemoved(sysobjid);
				}
				public void driverLoaded(CfgdSysObj updated) {
					RemoteHost.this.driverLoaded(updated.getIdentifier(), updated.getDriverInfo());
				}
				public void driverUnloaded(int sysobjid) {
					RemoteHost.this.driverUnloaded(sysobjid);
				}
				public void vdaEvent(int sysobjid, ByteBuffer data) {
					RemoteHost.this.vdaEvent(sysobjid, data);
				}
				public void mpEvent(int sysobjid) {
					RemoteHost.this.mpEvent( sysobjid );
				}
			});
			// TCP_CONNECTED is what the authentication proxy's isOpen() requires before a login
			// can be attempted.
			state = State.TCP_CONNECTED;
		}
		catch(RuntimeException rte) {
			disconnect();
			throw rte;
		}
		catch(Error e) {
			disconnect();
			throw e;
		}
		
		// An interrupt raised while connecting ends in a disconnect, but the method still returns
		// normally.
		if(Thread.currentThread().isInterrupted()) {
			disconnect();
		}
	}
	
	private final Object probeLock = new Object();
	
	@Override
	public void probe() throws IOException, CfgdException {
		// probeLock serialises probes, so two threads cannot pipeline discovery requests on the
		// same host at once; an interrupted thread skips the probe entirely.
		synchronized(probeLock) {
			if(!Thread.currentThread().isInterrupted()) {
				long start = System.currentTimeMillis();
				doProbe();
				long end = System.currentTimeMillis();
				// Uses the count field that doProbe set from the discovery-open reply.
				System.err.printf("%n%nProbing %d devices took %f seconds%n%n",count,((float)(end-start)/1000.0));
			}
		}
	}
	
	@Override
	public void disconnect() {
		ProtocolProvider provider = this.provider;
		if(provider != null) {
			// The field is cleared first, so concurrent getState() and getService() calls see the
			// host as disconnected while the teardown continues.
			this.provider = null;
			healthService = null;
			provider.disconnectImpl();
			State state = this.state;
			this.state = State.DISCONNECTED;
			// The previous state is read before being reset, so listeners hear about a disconnect
			// only for a host that had logged in.
			if(state == State.LOGGED_IN) {
				System.err.printf("****Host Disconnecting....%n%n");
				fireHostDisconnected();
			}
			if(getPurgeOnDisconnect()) {
				purgeDeviceTree();
			}
		}
		// Runs even when no provider was present, so Host's own disconnect handling always
		// happens.
		super.disconnect();
	}
	
	@Override
	protected void deviceAdded(CfgdSysObj added) {
		super.deviceAdded(added);
	}
	
	@Override
	protected void deviceRemoved(int removed) {
		super.deviceRemoved(removed);
	}
	
	@Override
	protected void driverLoaded(int dev, CfgdDriverInfo loaded) {
		super.driverLoaded(dev, loaded);
	}
	
	@Override
	protected void driverUnloaded(int dev) {
		super.driverUnloaded(dev);
	}
	
	@Override
	protected void vdaEvent(int sysobj, java.nio.ByteBuffer data) {
		super.vdaEvent(sysobj, data);
	}
	/**
	 * Device count from the last discovery open, kept for the timing message in probe(); doProbe's
	 * local count shadows it and counts down.
	 */
	int count = 0;
	private void  doProbe() throws CfgdException, IOException {
		// The host-info and discovery-open requests are both dispatched before either reply is
		// awaited, so they are in flight together.
		Future<HostInfoTask> fhit = provider.dispatch(HostInfoTask.newInstance());
		//open the discoverymode:
		Future<DiscoveryTask> fopen = provider.dispatch(DiscoveryTask.open());
		try
		{
			try {
				//wait for and process the host info:
				CfgdHostInfoCmd hic = fhit.get().getResponse();
				ByteOrder order = ByteOrder.LITTLE_ENDIAN;
				// Byte order defaults to little-endian unless the agent sets the BIG_ENDIAN flag.
				if(hic.getFlags().contains(CfgdHostInfoCmd.Flag.BIG_ENDIAN)) order = ByteOrder.BIG_ENDIAN;
				OperatingSystem os = new OperatingSystem(hic.getOsName(), hic.getOsNameExtra(), hic.getOsVersion(), hic.getOsType(), hic.getArch(), order, hic.getOsMajor(), hic.getOsMinor(), hic.getOsUpdate());
				super.setOperatingSystem(os);
				fireHostConnected();
			}catch(ExecutionException ee) {/*host info call is optional*/}
			try {
				DiscoveryTask open = provider.completeInterruptibly(fopen);
				CfgdDiscoveryCmd disc = open.getResponse();
				int count = disc.getCount();
				this.count=count;
				int i = 0;
				Queue<Future<DiscoveryTask>> queue = new LinkedList<Future<DiscoveryTask>>();
				// Keeps up to 10 "next" requests outstanding; each reply that is polled triggers
				// one more request until count reaches 0. Example: count 12 sends 10 requests, the
				// first two polls send the 11th and 12th, and the third poll sends close.
				for(;i<10 && count > 0;i++,count--) {
					queue.add(provider.dispatch(DiscoveryTask.next()));
				}
				Future<DiscoveryTask> t;
				boolean closed = false;
				// With zero devices, no "next" request is sent and discovery is closed straight
				// away.
				if(queue.isEmpty()) {
					closed = true;
					provider.dispatch(DiscoveryTask.close());
				}
				while((t=queue.poll()) != null) {
					if(count > 0) {
						queue.add(provider.dispatch(DiscoveryTask.next()));
						count--;
					}
					else if(!closed) {
						closed=true;
						@SuppressWarnings("unused") //it gets discarded, really its a technical "fire and forget" because we dont care if there is the response
						Future<DiscoveryTask> fclose = provider.dispatch(DiscoveryTask.close());
					}
					// Replies are consumed in dispatch order, and each device is added to the tree
					// as it arrives.
					CfgdSysObj dev = provider.completeInterruptibly(t).getPayload();
					super.deviceAdded(dev);
				}
			}
			catch (CancellationException ce) {
				throw ce;//this means disconnect happened before the response got back, no problem, throw the error and stop processing
			}
		}
		catch( InterruptedException ie ) {
			// Only the open request is cancelled; outstanding "next" requests are left to
			// disconnect().
			fopen.cancel( true );
			Thread.interrupted(); //clear so we dont throw on the next blocking operation
			disconnect();
		}
	}
	
	@Override
	protected void fireHostConnected() {
		// Notifies both the Host's own listeners and the HostManager-level listeners.
		super.fireHostConnected();
		HostManager.getInstance().fireHostConnected(this);
	}

	@Override
	protected void fireHostDisconnected() {
		super.fireHostDisconnected();
		HostManager.getInstance().fireHostDisconnected(this);
	}
	
	@SuppressWarnings("unchecked")
	private static class AuthenticationProxyHandler implements InvocationHandler, NullAuthenticationService, OsAuthenticationService {
		
		private final RemoteHost host;
		private volatile boolean open = true;
		private volatile String statusMsg = null;
		
		private AuthenticationProxyHandler(RemoteHost host) {
			this.host = host;
		}
		
		public static AuthenticationService newProxy(RemoteHost host, Class...ifaces) {
			AuthenticationProxyHandler h = new AuthenticationProxyHandler(host);
			List<Class<?>> proxied = new ArrayList<Class<?>>(ifaces.length);
			for(Class<?> iface : ifaces) {
				// An unsupported interface is logged with a stack trace and left out of the proxy,
				// instead of failing proxy creation.
				if(iface.isInstance(h)) proxied.add(iface);
				else {
					LOG.log(Level.WARNING, "Authentication proxy handler does not support " + iface.getName(), new Exception());
				}
			}
			proxied.add(AuthenticationService.class);
			ClassLoader cl = h.getClass().getClassLoader();
			return (AuthenticationService) Proxy.newProxyInstance(cl, proxied.toArray(new Class[proxied.size()]), h);
		}
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// toString on the proxy gets a fixed description; every other Object method, such as
			// equals or hashCode, runs on the handler itself.
			if( method.getDeclaringClass().equals( Object.class ) ) {
				String name = method.getName();
				if( "toString".equals( name ) ) {
					return "Authentication service " + Arrays.toString( this.getClass().getInterfaces() );
				}
			}
			try {
				return method.invoke( this, args );
			}
			catch( IllegalAccessException iae ) {
				throw (Error) new IllegalAccessError(iae.getMessage()).initCause(iae);
			}
			catch( InvocationTargetException ite ) {
				// Unwraps reflective failures so callers receive the LoginException or
				// InterruptedException thrown by the method.
				throw ite.getTargetException();
			}
		}
		
		@Override
		public void login() throws LoginException, InterruptedException {
			loginImpl(LoginTask.nullAuth());
		}
		
		@Override
		public void login(String username, char[] password) throws LoginException, InterruptedException {
			try {
				loginImpl(LoginTask.auth(username, password));
			}
			finally {
				// The caller's password array is zeroed whether the login succeeds or fails.
				Arrays.fill(password, '\0');
			}
		}
		
		@Override
		public boolean isOpen() {
			// False after a successful login, because the host state is then LOGGED_IN rather than
			// TCP_CONNECTED.
			return open && host.getState() == State.TCP_CONNECTED;
		}
		
		@Override
		public String getStatusMessage() {
			return statusMsg;
		}
		
		private void loginImpl(LoginTask<CfgdLoginOsCmd> task) throws LoginException, InterruptedException {
			try {
				@SuppressWarnings("unused")
				LoginTask<CfgdLoginOsCmd> finished = host.provider.executeInterruptibly(task);
				host.state = State.LOGGED_IN;
				open = false;
			}
			catch(IOException ioe) {
				LoginException le = new LoginException(ioe.getMessage());
				le.initCause(ioe);
				throw le;
			}
			catch(CfgdException e) {
				// A non-fatal agent error keeps the service open so another login attempt is
				// possible; the agent's extra message becomes the status message.
				open = !e.isFatalError();
				statusMsg = e.getAdditionalMessage();
				throw translatedException(e);
			}
		}
		
		private LoginException translatedException(CfgdException cause) {
			LoginException le;
			// Protocol error 4 maps to CredentialException, 57 to AuthorizationException, and any
			// other code to FailedLoginException, each keeping the agent error as its cause.
			switch(cause.getProtocolError()) {
			//TODO: based on the protocol error pick a more appropriate LoginException
			case 4:
				le = new CredentialException(cause.getMessage());
				le.initCause(cause);
				return le;
			case 57: //access denied
				return new AuthorizationException(cause.getMessage(), cause);
			default:
				le = new FailedLoginException(cause.getMessage());
				le.initCause(cause);
				return le;
			}
		}
	}
}
