/*
 * Provides the common driver-ioctl execution path for concrete providers, which supply only
 * lockImpl, unlockImpl, executeImpl and isAccessible. execute takes the provider lock for one
 * command unless a caller already holds it through lock(). It then runs the command, optionally
 * hex-dumps the buffer before and after, and maps the driver status to a DriverException. The lock
 * field is the shared state: a non-null value means the provider is open. A caller may bracket
 * several execute calls between lock() and unlock() so they share one open handle. The hex dump is
 * turned on per command class by a system property.
 */
package com.pelravex.hba;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractIoctlProvider implements IoctlProvider
{
    private static Logger LOG = Logger.getLogger("com.pelravex.hba.IoctlProvider");
    /**
     * Fully qualified command class names whose buffers are dumped; an empty set turns dumping
     * off. Only an exact class-name match counts, not a subclass of a listed class.
     */
    private static Set<String> LOGGED_IOCTLS;
    private String sourceClassValue;
    private final String driverName;
    private final String location;

    /**
     * The object returned by lockImpl; null means unlocked. Subclasses receive it back in
     * executeImpl and unlockImpl.
     */
    protected Object lock;

    // Command status codes returned by the driver.
    private static final int STS_SUCCESS = 0;
    private static final int STS_FAILED = 1;
    private static final int STS_INV_VERSION = 2;
    private static final int STS_OUT_OF_RSRC = 3;
    private static final int STS_INV_FUNC = 4;
    private static final int STS_UNSUPPORTED = 5;
    private static final int STS_INV_ADAPTER = 6;
    private static final int STS_INV_DRVR_VER = 7;
    private static final int STS_INV_PARAM = 8;
    private static final int STS_TIMEOUT = 9;
    private static final int STS_NOT_APPL = 10;

    static
    {
        // Format of hexdump commands is a single string with one or more
        // classnames each of which must extend the base commands,
        // e.g. AgentHwIoctls
        String prop;
        
        prop = System.getProperty("com.pelravex.hba.ioctl.hexdump");
        
        // The property is split on commas and empty entries are dropped, so "a.B,,c.D" yields two
        // names. A missing or empty property yields the immutable empty set.
        if ( prop != null && prop.length() != 0 )
        {
            LOGGED_IOCTLS = new HashSet<String>();
            
            for (String classname : prop.split(","))
            {
                if ( !classname.equals("") )
                {
                    LOGGED_IOCTLS.add(classname);
                }
            }
        }
        else
        {
            LOGGED_IOCTLS = Collections.emptySet();
        }
    }

    protected AbstractIoctlProvider()
    {
        this(null, null);
    }        

    protected AbstractIoctlProvider(final String driverName, final String location)
    {
        lock = null;
        this.driverName = driverName;
        this.location = location;
    }

    /**
     * 
     * @param cmd
     * @throws IOException 
     */
    public synchronized void execute(final HwIoctl cmd) throws IOException
    {
        if ( cmd == null )
        {
            throw new NullPointerException("Missing command");            
        }

        boolean localLock = false;
        
        // If a caller already holds the lock through lock(), execute reuses that lock and leaves
        // it held. Otherwise it opens a lock sized to this command's capacity and releases it in
        // the finally block, even when the command fails.
        localLock = !isLocked();
        
        // Dumps are decided per command class, so the "Cmd:" and "Rsp:" dumps of one call either
        // both appear or neither does.
        boolean logEnable = LOGGED_IOCTLS.contains(cmd.getClass().getName());

        if ( localLock )
        {
            lock = lockImpl(cmd.getCapacity());
        }

        try
        {
            if ( logEnable )
            {
                LOG.logp(Level.INFO, getSourceClass(), "execute", getHexContent(cmd, new StringBuilder("Cmd: ")).toString());
            }

            executeImpl(lock, cmd);

            if ( logEnable )
            {
                LOG.logp(Level.INFO, getSourceClass(), "execute", getHexContent(cmd, new StringBuilder("Rsp: ")).toString());
            }
            
            // The driver status is checked before the command's own verify, so a driver-level
            // failure is reported as a DriverException before any command-specific check runs.
            verify(cmd.getCmdStatus(), cmd.getDriverError());
            
            cmd.verify();
        }
        catch (RuntimeException rte)
        {
            // The hook runs only for unchecked exceptions and errors, not IOException; the
            // original throwable is then rethrown. If the hook itself throws, that exception
            // replaces the original one.
            exceptionThrown(rte);
            throw rte;
        }
        catch (Error e)
        {
            exceptionThrown(e);
            throw e;
        }
        finally
        {
            // A lock taken by lock() is never released here, so a caller-held lock survives both
            // failing and successful commands.
            if ( localLock )
            {
                unlockImpl(lock);
                lock = null;
            }
        }
    }

    /* *************** Implementation of Provider interface *************** */

    /**
     * {@inheritDoc }
     */
    @Override
    public final synchronized void lock(final int size) throws IOException
    {
        // Size 0 is accepted. A second lock() without unlock() throws IllegalStateException
        // instead of opening another handle.
        if ( size < 0 )
        {
            throw new IllegalArgumentException("Invalid size: " + size);
        }

        if ( !isLocked() )
        {
            lock = lockImpl(size);
        }
        else
        {
            throw new IllegalStateException("provider already locked");
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public final synchronized void unlock()
    {
        // Calling unlock() while already unlocked does nothing.
        if ( isLocked() )
        {
            unlockImpl(lock);
            lock = null;
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean isLocked()
    {
        return lock != null;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public abstract boolean isAccessible();

    /* ***************** Implementation Methods *************** */

    /**
     * Verifies that the command executed successfully.  Invokes the appropriate
     * exception on error.
     * 
     * @param status    Status code returned from command execution.
     * @param driverError Driver error code reported with a failed status.
     */
    protected void verify(int status, int driverError) throws DriverException
    {
        // Only look at the bottom 8 bits for error.
        //
        switch (status & 0x000000FF)
        {
        // Status is masked to its low 8 bits, so 0x105 maps to case 5 and 0x100 counts as success.
        // Case 1 adds the driver error code as unsigned hex; for example, -1 prints as 0xffffffff.
        case 0:
            // STS_SUCCESS - do nothing.
            break;
            
        case 1:
            // STS_FAILED
            //
            throw new DriverException("An error occurred in the driver: 0x" + 
                    Long.toHexString(driverError & 0xFFFFFFFFL));
            
        case 2:
            // STS_INV_VERSION
            //
            throw new DriverException("The driver does not support this version of " +
                    "the application");
                
        case 3:
            // STS_OUT_OF_RSRC
            //
            throw new DriverException("The driver ran out of resources processing " +
                    "the command");
                
        case 4:
            // STS_INV_FUNC
            //
            throw new DriverException("The driver does not support this function");
                
        case 5:
            // STS_UNSUPPORTED
            //
            throw new DriverException("The operation is not supported by this driver");
                
        case 6:
            // STS_INV_ADAPTER
            //
            throw new DriverException("The operation is not supported on this adapter");
                
        case 7:
            // STS_INV_DRVR_VER
            //
            throw new DriverException("The driver must be upgraded before performing this operation");
                
        case 8:
            // STS_INV_PARAM
            //
            throw new DriverException("The driver does not support one or more of the parameters");
                
        case 9:
            // STS_TIMEOUT
            //
            throw new DriverException("The operation timed out");
            
        // Any other low byte, including 10, lands here. The message shows the full 32-bit status
        // as unsigned hex, not just the masked byte.
        default:
            // Unknown status, throw an except.
            //
            throw new DriverException("An unknown error occurred in the driver: 0x" +
                    Long.toHexString(status & 0xFFFFFFFFL));
        }
    }
    
    /**
     * Optional hook called when execution throws; does nothing by default.
     * 
     * @param thrown 
     */
    protected void exceptionThrown(Throwable thrown) throws IOException
    {
    }

    /**
     * lockImpl returns the object that becomes the lock field; it must not return null, or
     * isLocked would report unlocked.
     */
    protected abstract Object lockImpl(int size) throws IOException;
    protected abstract void unlockImpl(Object lock);
    protected abstract void executeImpl(Object lock, HwIoctl cmd) throws IOException;

    /* *********** Hex Dump ******************** */
    private static final String newLine;
    
    static
    {
        newLine = System.getProperty("line.separator", "\n");
    }
    
    public static StringBuilder getHexContent(final HwIoctl ioctl, final StringBuilder dst)
    {
        dst.append(newLine);
        ByteBuffer bb = ioctl.getBytes().asReadOnlyBuffer();
        // Only the first |structLength| bytes are dumped, capped at the buffer capacity. The
        // read-only duplicate leaves the command buffer's position and limit untouched.
        bb.limit(Math.min(Math.abs(ioctl.getStructLength()), bb.capacity()));
        int nl = newLine.length();
        // Each full row is 78 characters: a 9-character offset field, 16 bytes at 3 characters
        // each plus the extra gap, a 2-space separator and an 18-character ASCII column between
        // bars.
        dst.ensureCapacity(dst.length() +
                ((bb.limit() + 15) / 16 * 78 + nl) + 20);
        int offset = 0;

        while (bb.hasRemaining())
        {
            StringBuilder hex = new StringBuilder("00000000 ");
            StringBuilder ascii = new StringBuilder(19);

            String off = Integer.toHexString(offset);
            // The hex offset is right-aligned into eight zeros, so offset 32 becomes "00000020".
            hex.replace(8 - off.length(), 8, off);
            ascii.append('|');

            for (int i = 0; i < 16; i++)
            {
                if ( bb.hasRemaining() )
                {
                    int val = bb.get() & 0xFF;
                    String s = Integer.toHexString(val);

                    // Byte 8 gets a double space, which splits the row into two groups of eight.
                    if ( i == 8 )
                    {
                        hex.append("  ");
                    }
                    else
                    {
                        hex.append(" ");
                    }

                    if ( s.length() == 1 )
                    {
                        hex.append('0');
                    }

                    hex.append(s);

                    if ( val >= 32 && val <= 126 )
                    {
                        ascii.append((char) val);
                    }
                    else
                    {
                        ascii.append('.');
                    }
                }
                else
                {
                    // A short last row is padded so its ASCII column lines up. For example, with 5
                    // bytes left, i is 5 and num is 11*3+1 = 34. That covers 11 missing byte
                    // fields plus the mid-row gap that was never written. From i 9 onward the gap
                    // is already written, so no extra column is added.
                    int num = i <= 8 ? (16 - i) * 3 + 1 : (16 - i) * 3;
                    char[] spaces = new char[49];
                    Arrays.fill(spaces, ' ');
                    hex.append(spaces, 0, num);
                    ascii.append(spaces, 0, 16 - i);
                    break;
                }
            }

            ascii.append('|');
            dst.append(hex)
               .append("  ")
               .append(ascii)
               .append(newLine);
            offset += 16;
        }

        dst.append(newLine);

        return dst;
    }
    
    private String getSourceClass()
    {
        String src = sourceClassValue;
        
        // The logging source name is built once and cached as "class!driver!location", leaving out
        // whichever of driver and location is null.
        if ( src == null )
        {
            if ( driverName != null &&
                 location != null )
            {
                src = getClassName() + "!" + driverName + "!" + location;            
            }
            else
            {
                if ( driverName != null )
                {
                    src = getClassName() + "!" + driverName;
                }
                else if ( location != null )
                {
                    src = getClassName() + "!" + location;
                }
                else
                {
                    src = getClassName();
                }
            }
            
            sourceClassValue = src;
        }
        
        return src;
    }
    
    String getClassName()
    {
        return getClass().getName();
    }
    
}
