/*
 * Runs hardware IOCTL commands through an abstract native layer under a provider-wide lock,
 * retrying commands the firmware reports as busy and turning nonzero driver status codes into
 * exceptions. Subclasses supply lockImpl, executeImpl and unlockImpl; execute either reuses a lock
 * taken earlier with lock(size) or takes and releases one around a single command. Events from the
 * native side reach registered listeners through processEvent.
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
 * VDA application device IOCTL <I>provider</I>.
 */
public abstract
class    VdaProvider
{
  // Re-try busy commands.
  private static final int  MAX_BUSY_CMD_RETRY;
  /**
   * The retry count and delay are read from system properties once at class load, defaulting to 5
   * retries and 250 ms; Math.abs turns a negative setting into its positive value.
   */
  private static final long BUSY_CMD_DELAY;

  interface VdaEventListener
  {
    void eventReceived(byte[] data);
  }

  /**
   * Listeners are called in registration order; the list accepts duplicates, so a listener added
   * twice is called twice.
   */
  private List <VdaEventListener> listeners = new ArrayList <VdaEventListener>();

  /** current native lock */
  protected Object lock = null;

  /** protected logger */
  protected final Logger logger;

  static
  {
    // Re-try busy commands.
    MAX_BUSY_CMD_RETRY = Math.abs(Integer.getInteger("com.pelravex.hba.vda.MaxBusyRetry", 5));

    BUSY_CMD_DELAY = Math.abs(Long.getLong("com.pelravex.hba.vda.BusyCmdDelay", 250).longValue());
  }


  protected
  VdaProvider(Logger logger)
  {
    this.logger = logger;
  }

  /**
   * Executes the specified command. The provider is locked for the duration of the call if the
   * caller has not already locked it.
   *
   * @param cmd the command to execute
   * @return the VDA status of the command
   * @throws IOException if error
   */
  public synchronized
  byte execute(HwVdaIoctl cmd)
  throws IOException
  {
    // A lock already held through lock(size) is used as is and left held afterwards; otherwise one
    // sized to the command's capacity is taken here and freed in the finally block.
    boolean localLock = ! this.isLocked();

    if (localLock)
      this.lock = this.lockImpl(cmd.getCapacity());

    boolean logging = this.logger.isLoggable(Level.INFO);
    // CLI commands are logged through their result text, all other commands through their own
    // string form.
    boolean binary  = ! (cmd instanceof IoctlCliCmd);

    try
    {
      StringBuilder st = null;

      if (logging)
      {
        st = new StringBuilder(cmd.getLength() + 10);
        st.append("Cmd: ");
        if (binary)
          st.append('\n').append(cmd);
        else
          st.append(((IoctlCliCmd)cmd).getResult());

        this.logger.info(st.toString());
      }

      // Execute the command.
      for (int i = 0; i <= MAX_BUSY_CMD_RETRY; i++)
      {
        this.executeImpl(this.lock, cmd);

        if ((cmd.getHwStatus() == 0) && (cmd.getVdaStatus() == 2))
        {
          // Retry when VDA Busy error has been detected.
          try
          {
            this.logger.info("Retrying busy command...\n");
            Thread.sleep(BUSY_CMD_DELAY);
            continue;
          }
          catch (InterruptedException ie)
          {
            // The interrupt flag is restored for the caller. The loop then breaks, so an
            // interrupt ends the retries early.
            Thread.currentThread().interrupt();
          }
        }
        break;
      }

      if (logging)
      {
        st.setLength(0);
        st.append("Rsp: ");
        if (binary)
          st.append('\n').append(cmd);
        else
          st.append(((IoctlCliCmd)cmd).getResult());

        this.logger.info(st.toString());
      }

      String msg;

      // Only a driver status of 0 returns normally, passing back the VDA status; every other value
      // picks a message and falls through to the exception built below.
      switch (cmd.getHwStatus() & 0xFF)
      {
        case 0:
          return(cmd.getVdaStatus());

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

        default:
          msg = "An unknown error occurred in the driver: 0x"
              + Integer.toHexString(cmd.getHwStatus() & 0xFF);
          break;
      }

      // Create the DriverException reflectively.
      try
      {
        // The exception class is loaded by name through this provider's class loader; a failure to
        // find or build it surfaces as the matching linkage Error.
        @SuppressWarnings("unchecked")
        Class<IOException> cl
          = (Class<IOException>) Class.forName(
            "com.pelravex.hba.DriverException", true, this.getClass().getClassLoader());

        // The constructed DriverException is thrown as an IOException and then passes through the
        // outer catch, which logs it and rethrows it unchanged.
        Object ex = cl.getConstructor(String.class).newInstance(msg);
        throw (IOException) ex;
      }
      catch( ClassNotFoundException cnfe )
      {
        throw (Error) new NoClassDefFoundError( cnfe.getMessage() ).initCause( cnfe );
      }
      catch( NoSuchMethodException nsme )
      {
        throw (Error) new NoSuchMethodError( nsme.getMessage() ).initCause( nsme );
      }
      catch( InstantiationException ie )
      {
        throw (Error) new InstantiationError( ie.getMessage() ).initCause( ie );
      }
      catch( IllegalAccessException iae )
      {
        throw (Error) new IllegalAccessError( iae.getMessage() ).initCause( iae );
      }
      catch( InvocationTargetException ite )
      {
        // this is what we're really looking for
        Throwable th = ite.getCause();

        if( th instanceof Error )
          throw (Error) th;

        if( th instanceof RuntimeException )
          throw (RuntimeException) th ;

        throw new UndeclaredThrowableException( th ) ;
      }
    }
    catch( Throwable th )
    {
      // Logs the failure unless INFO logging has already shown a binary command whose response
      // carried a nonzero driver status.
      if (! logging || ! binary || ((cmd.getHwStatus() & 0xFF) == 0))
      {
        this.logger.log (Level.SEVERE, "Error dispatching VDA command", th);
      }

      if( th instanceof Error )
        throw (Error) th;

      if( th instanceof RuntimeException )
        throw (RuntimeException) th;

      if( th instanceof IOException )
        throw (IOException) th;

      // Any other checked throwable is wrapped, since only IOException is declared.
      throw new UndeclaredThrowableException(th);
    }
    finally
    {
      if(localLock)
      {
        this.unlockImpl(this.lock);
        this.lock = null;
      }
    }
  }

  /**
   * Locks the provider.
   *
   * @param size the local buffer capacity
   * @throws IOException  if error
   */
  public final synchronized void lock(int size)
  throws IOException
  {
    // The lock is not re-entrant: a second lock call before unlock throws IllegalStateException.
    if(this.isLocked())
      throw new IllegalStateException("non recursive lock");

    this.lock = this.lockImpl(size);
  }

  /** Unlocks the provider. */
  public final synchronized void unlock()
  {
    // Unlocking a provider that is not locked does nothing.
    if(this.isLocked())
    {
      this.unlockImpl(this.lock);
      this.lock = null;
    }
  }

  /**
   * Returns <STRONG>true</STRONG> if the provider is locked.
   * @return <STRONG>true</STRONG> if the provider is locked
   */
  public boolean isLocked()
  {
    return this.lock != null;
  }

  protected void processEvent(byte[] event)
  {
    for (int i =0; i < this.listeners.size(); i++)
    {
      this.listeners.get(i).eventReceived(event);
    }
  }

  protected abstract
  Object lockImpl(int cap) throws IOException;

  protected abstract
  void unlockImpl(Object lock);

  protected abstract
  void executeImpl(Object lock, HwVdaIoctl cmd) throws IOException;

  void addVdaEventListener(VdaEventListener listener)
  {
    this.listeners.add(listener);
  }
}
