/*
 * VdaProvider runs VDA commands through three subclass hooks: lockImpl obtains a handle,
 * executeImpl sends the command and unlockImpl releases the handle. execute reuses a lock already
 * taken through lock(), or takes and frees its own. It retries commands reported busy, logs each
 * command and response at INFO, and turns a nonzero hardware status into a DriverException. The
 * shared lock field is the only lock state, and null means unlocked. Listeners added through
 * addVdaEventListener receive every event that a subclass passes to processEvent.
 */
package com.pelravex.hba.vda;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>VdaProvider</code> class provides mechanism for an applicaiton to 
 * communicate with hardware through the driver.
 */
public abstract class VdaProvider {
	public enum Type {
		_3GB,
		_6GB
	}
	
	interface VdaEventListener {
		public void eventReceived(byte[] event);
	}
	/** 
	 *  Max number of times that VDA command will be retried if device or driver 
	 *  are busy processing the request.
	 */
	private static final int MAX_BUSY_CMD_RETRY = Math.abs(Integer.getInteger(
			"com.pelravex.hba.vda.MaxBusyRetry", 5));
	/**
	 * Delay (in milliseconds) before a busy command is retried
	 */
	private static final long BUSY_CMD_DELAY = Math.abs(Long.getLong(
			"com.pelravex.hba.vda.BusyCmdDelay", 250));
	
	private static final String newLine = System.getProperty("line.separator", "\n");
	
	private List<VdaEventListener> listeners = new ArrayList<VdaEventListener>();
	
	/**
	 * Holds the handle from lockImpl while a lock is held; isLocked, execute, lock and unlock all
	 * test it against null.
	 */
	protected Object lock = null;
	protected final Logger logger;
	protected final Type type;
	
	protected VdaProvider(Logger logger, Type type) {
		this.logger = logger;
		this.type = type;
	}
	
	/**
	 * Execute VDA command.
	 * 
	 * @param cmd command to execute
	 * @return VDA status
	 * @throws IOException
	 * @throws Error
	 * @throws RuntimeException
	 */
	public synchronized byte execute(HwVdaIoctl cmd) throws IOException {
		
		/* only lock here if no lock is held already */
		boolean localLock = !isLocked();
		// When a caller already holds the lock through lock(), execute uses that handle and leaves
		// releasing it to unlock().
		if (localLock) {
			lock = lockImpl(cmd.getCapacity());
		}
		
		final boolean logging = logger.isLoggable(Level.INFO);
		// Only IoctlCliCmd is logged through its result text; every other command is logged
		// through its toString.
		final boolean binary = !(cmd instanceof IoctlCliCmd);
		try {
			StringBuilder st = null;
			if(logging) {
				st = new StringBuilder(cmd.getLength() + 20);
				st.append("Cmd: ");
				if(binary) {
					st.append(newLine).append(cmd);
				} else {
					st.append(((IoctlCliCmd)cmd).getResult());
				}
				logger.info(st.toString());
			}
			
			// The loop allows MAX_BUSY_CMD_RETRY + 1 attempts, so the defaults give six attempts.
			// Each busy reply, including the last, is followed by a BUSY_CMD_DELAY sleep of 250 ms
			// by default. If all attempts stay busy, the busy VDA status is returned.
			for(int i = 0; i <= MAX_BUSY_CMD_RETRY; i++) {
				executeImpl(lock, cmd);
				/* hardware status OK but VDA status busy */
				if(cmd.getHwStatus() == 0 
						&& cmd.getVdaStatus() == 2) {
					try {
						logger.info("Retrying busy command...");
						Thread.sleep(BUSY_CMD_DELAY);
					} catch(InterruptedException ie) {
						// Restores the interrupt flag and stops retrying, so the last busy status
						// is what the switch below reports.
						Thread.currentThread().interrupt();
						break;
					}
				} else {
					break;
				}
			}
			if(logging) {
				st.setLength(0);
				st.append("Rsp: ");
				if(binary) {
					st.append(newLine).append(cmd);
				} else {
					st.append(((IoctlCliCmd)cmd).getResult());
				}
				logger.info(st.toString());
			}
	
			String msg;
			// The hardware status is masked to its low eight bits. Zero is success and returns the
			// VDA status; unlisted codes such as 10 fall to default and give "0xa".
			switch (cmd.getHwStatus() & 0xFF) {
			case 0:
				return cmd.getVdaStatus();
			case 1:
				msg = "The driver was unable to process the command";
				break;
			case 2:
				msg = "The driver does not support this version of the application";
				break;
			case 3:
				msg = "The system ran out of resources processing the command";
				break;
			case 4:
				msg = "The driver does not support this function";
				break;
			case 5:
				msg = "The driver does not support this ioctl";
				break;
			case 6:
				msg = "The command is not supported on this adapter";
				break;
			case 7:
				msg = "A newer version of the driver is required for this command";
				break;
			case 8:
				msg = "Invalid request parameter";
				break;
			case 9:
				msg = "The operation timed out in the driver";
				break;
			case 11:
				msg = "The adapter is in degraded mode";
				break;
			default:
				msg = "An unknown error occurred in the driver: 0x"
						+ Integer.toHexString(cmd.getHwStatus() & 0xFF);
			}
	
			// Loads DriverException by reflection and throws it through an IOException cast.
			// Reflection failures become the matching linkage Error, with the cause kept.
			try {
				Class<?> cl = Class.forName("com.pelravex.hba.DriverException",
						true, getClass().getClassLoader());
				Object ex = cl.getConstructor(new Class<?>[] { String.class })
						.newInstance(new Object[] { msg });
				throw (IOException) ex;
			} catch (ClassNotFoundException cnfe) {
				throw (Error) new NoClassDefFoundError(cnfe.getMessage())
						.initCause(cnfe);
			} catch (NoSuchMethodException nsme) {
				throw (Error) new NoSuchMethodError(nsme.getMessage())
						.initCause(nsme);
			} catch (InstantiationException ie) {
				throw (Error) new InstantiationError(ie.getMessage())
						.initCause(ie);
			} catch (IllegalAccessException iae) {
				throw (Error) new IllegalAccessError(iae.getMessage())
						.initCause(iae);
			} catch (InvocationTargetException ite) {
				// An exception thrown by the DriverException constructor itself is rethrown
				// unwrapped when unchecked.
				Throwable th = ite.getCause();
				if (th instanceof Error) {
					throw (Error) th;
				} else if (th instanceof RuntimeException) {
					throw (RuntimeException) th;
				}
				throw new UndeclaredThrowableException(th);
			}
		} catch(Throwable th) {
			// Skips the SEVERE log only when an INFO-logged binary command failed with a nonzero
			// hardware status. The rethrow below keeps the original type so that DriverException
			// reaches the caller as an IOException.
			if(!logging || !binary || (cmd.getHwStatus() & 0xFF) == 0) {
				logger.log(Level.SEVERE, "Error dispatching VDA command", th);
			}
			if(th instanceof Error) {
				throw (Error)th;
			} else if(th instanceof RuntimeException) {
				throw (RuntimeException)th;
			} else if(th instanceof IOException) {
				throw (IOException)th;
			} else {
				throw new UndeclaredThrowableException(th);
			}
		} finally {
			// Releases only a lock taken at the top of this call, so a caller's lock() stays held.
			if(localLock) {
				unlockImpl(lock);
				lock = null;
			}
		}
	}
	
	/**
	 * <p>Acquire lock.</p>
	 * @param size VDA command max size
	 */
	public final synchronized void lock(int size) throws IOException {
		if (!isLocked()) {
			lock = lockImpl(size);
		} else {
			// The lock is not reentrant, so a second lock() before unlock() is rejected.
			throw new IllegalStateException("non recursive lock");
		}
	}
	
	/**
	 * <p>Release lock if one is acquired.</p>   
	 */
	public final synchronized void unlock() {
		if (isLocked()) {
			unlockImpl(lock);
			lock = null;
		}
	}
	
	/**
	 * <p>Check if lock is acquired</p>   
	 */
	public boolean isLocked() {
		return lock != null;
	}
	
	/**
	 * Passes the same event array to each listener in the order the listeners were added.
	 */
	protected void processEvent(byte[] event) {
		for(int i = 0; i < listeners.size(); i++) {
			listeners.get(i).eventReceived(event); 
		}
	}

	protected abstract Object lockImpl(int size) throws IOException;

	protected abstract void unlockImpl(Object lock);
			
	protected abstract void executeImpl(Object lock, HwVdaIoctl cmd) throws IOException;

	void addVdaEventListener(VdaEventListener l) {
		listeners.add(l);
	}
}
