/*
 * Runs hardware ioctl commands under a device lock and turns the status byte they return into
 * DriverException messages. Subclasses supply lockImpl, executeImpl and unlockImpl. When no caller
 * holds a lock from lock(size), execute takes one itself, runs the command, checks the driver
 * status and then the command's own verify, and releases only a lock it took. Commands whose class
 * name appears in the comma-separated system property com.pelravex.hba.ioctl.hexdump are logged as
 * hex dumps before and after execution, tagged with a source name built from the driver name and
 * location.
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

public abstract class AbstractIoctlProvider implements IoctlProvider {

    private static Logger LOG = Logger.getLogger("com.pelravex.hba.IoctlProvider");
    /**
     * Set once by the static block; an unset or empty property gives an empty set, so no command
     * is hex-logged.
     */
    private static Set<String> LOGGED_IOCTLS;
    /**
     * Log source name, built on first use by getSourceClass and then reused.
     */
    private String sourceClassValue;
    // vars that describe the driver type
    private final String driverName;
    private final String location;
    // persistent state
    protected Object lock = null;
    //
    // HBA API status codes
    //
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
    private static final int STS_DEGRADED = 11;

    /**
     * Platform line separator, defaulting to "\n"; getHexContent uses it both in its output and in
     * its capacity estimate.
     */
    private static final String newLine;

    static {
        String prop = System.getProperty("com.pelravex.hba.ioctl.hexdump");
        if (prop == null || prop.length() == 0) {
            LOGGED_IOCTLS = Collections.emptySet();
        }
        else {
            LOGGED_IOCTLS = new HashSet<String>();
            // Empty pieces from doubled commas are skipped, so "a,,b," yields just a and b.
            for (String classname : prop.split(",")) {
                if (!classname.equals("")) {
                    LOGGED_IOCTLS.add(classname);
                }
            }
        }

        newLine = System.getProperty("line.separator", "\n");
    }

    /**
     * With neither a driver name nor a location, log messages carry only the concrete class name.
     */
    protected AbstractIoctlProvider() {
        this(null, null);
    }

    protected AbstractIoctlProvider(String driverName, String location) {
        this.driverName = driverName;
        this.location = location;
    }

    /**
     * If the caller already holds the lock through lock(size), that lock is reused and left held.
     * Otherwise a lock sized by cmd.getCapacity() is taken and released in finally, even when the
     * command throws. Being synchronized, execute cannot interleave with lock or unlock on the
     * same provider.
     */
    public synchronized void execute(IoctlProvider.HwIoctl cmd) throws IOException {
        if (cmd == null)
            throw new NullPointerException("Missing command");

        // lock the device if it is not already locked
        boolean localLock = !isLocked();
        // cache the log check
        boolean logEnable = LOGGED_IOCTLS.contains(cmd.getClass().getName());
        //
        if (localLock)
            lock = lockImpl(cmd.getCapacity());

        try {
            if (logEnable) {
                LOG.logp(Level.INFO, getSourceClass(),
                         "execute", getHexContent(cmd, new StringBuilder("Cmd: ")).toString());
            }
            executeImpl(lock, cmd);
            if (logEnable) {
                LOG.logp(Level.INFO, getSourceClass(),
                         "execute", getHexContent(cmd, new StringBuilder("Rsp: ")).toString());
            }
            // Driver status is checked before the command's own verify, so a driver failure
            // surfaces as a DriverException before any payload check runs.
            verify(cmd.getCmdStatus(), cmd.getDriverError());
            cmd.verify();
        }
        catch (RuntimeException rte) {
            // Only unchecked throwables reach the hook; an IOException from executeImpl or verify
            // passes straight out. If the hook itself throws, its exception replaces the original.
            exceptionThrown(rte);
            throw rte;
        }
        catch (Error e) {
            exceptionThrown(e);
            throw e;
        }
        finally {
            // if we locked the device, unlock it
            if (localLock) {
                // Clearing the field keeps isLocked false, so the next execute takes a fresh lock.
                unlockImpl(lock);
                lock = null;
            }
        }
    }

    /**
     * Lets a caller run several execute calls under one lock. A second lock without an unlock
     * throws IllegalStateException rather than nesting.
     */
    @Override
    public final synchronized void lock(int size) throws IOException {
        if (size < 0)
            throw new IllegalArgumentException("Invalid size: " + size);
        if (!isLocked())
            lock = lockImpl(size);
        else
            throw new IllegalStateException("provider already locked");
    }

    /**
     * Does nothing when no lock is held, so repeated unlock calls have no effect.
     */
    @Override
    public final synchronized void unlock() {
        if (isLocked()) {
            unlockImpl(lock);
            lock = null;
        }
        // else NOOP
    }

    public boolean isLocked() {
        return lock != null;
    }

    @Override
    public abstract boolean isAccessible();

    /**
     * Only the low byte of status is examined, so 0x101 is read as 1 (STS_FAILED). A failure
     * prints the driver error as unsigned hex, e.g. -1 becomes 0xffffffff. For an unmatched low
     * byte the message shows the whole status: 0x10C gives "0x10c".
     */
    protected void verify(int status, int driverError) throws DriverException {
        switch (status & 0xFF) {
        case STS_SUCCESS:
            break;
        case STS_FAILED:
            if (driverError == 0)
                throw new DriverException("An error occurred in the driver (no error code available)");
            else {
                long error = driverError & 0xFFFFFFFFL;
                throw new DriverException("An error occurred in the driver: 0x" + Long.toHexString(error));
            }
        case STS_INV_VERSION:
            throw new DriverException("The driver does not support this version of the application");
        case STS_OUT_OF_RSRC:
            throw new DriverException("The driver ran out of resources processing the command");
        case STS_INV_FUNC:
            throw new DriverException("The driver does not support this function");
        case STS_UNSUPPORTED:
            throw new DriverException("The operation is not supported by this driver");
        case STS_INV_ADAPTER:
            throw new DriverException("The operation is not supported on this adapter");
        case STS_INV_DRVR_VER:
            throw new DriverException("The driver must be upgraded before performing this operation");
        case STS_INV_PARAM:
            throw new DriverException("The driver does not support one or more of the parameters");
        case STS_TIMEOUT:
            throw new DriverException("The operation timed out in the driver");
        case STS_DEGRADED:
            throw new DriverException("The adapter is in degraded mode");
        default: {
                long error = status & 0xFFFFFFFFL;
                throw new DriverException("An unknown error occurred in the driver: 0x" + Long.toHexString(error));
            }
        }
    }

    /**
     * Called by execute with the RuntimeException or Error before it is rethrown; the default does
     * nothing.
     */
    protected void exceptionThrown(Throwable t) throws IOException {

    }

    protected abstract Object lockImpl(int size) throws IOException;

    protected abstract void unlockImpl(Object lock);

    protected abstract void executeImpl(Object lock, IoctlProvider.HwIoctl cmd) throws IOException;

    /**
     * Writes a hex dump: an 8-digit offset, 16 bytes per row with an extra space after the eighth,
     * then the printable characters between bars. It reads through a read-only view with its own
     * position, stopping at the smaller of the absolute struct length and the buffer capacity.
     */
    public static StringBuilder getHexContent(IoctlProvider.HwIoctl hwioctl, StringBuilder dst) {
        dst.append(newLine);
        //
        ByteBuffer buffer = hwioctl.getBytes().asReadOnlyBuffer();
        // make sure we don't read any further than what is
        // in the entire ioctl and the struct itself
        buffer.limit(Math.min(Math.abs(hwioctl.getStructLength()), buffer.capacity()));
        //
        int nl = newLine.length();
        // Reserves about 78 chars per 16-byte row, e.g. 20 bytes gives 2 rows and 156 chars, plus
        // separators and some slack.
        dst.ensureCapacity(dst.length() + ((buffer.limit() + 15) / 16 * 78 + nl) + 20);
        //
        StringBuilder hex, ascii;
        String off;
        // each line - 78 chars plus the line separator
        // address and hex - 58 chars
        // separator - 2 chars
        // ascii with bars - 18 chars
        // 
        char[] fill = new char[49];
        //
        String out;
        int val, offset = 0;
        while (buffer.hasRemaining()) {
            //00000000  20 20 20 20 20 20 20 20  20 20 20 20 20 20 20 20  |................|
            hex = new StringBuilder("00000000 ");
            ascii = new StringBuilder(19);
            // append the address at the start
            off = Integer.toHexString(offset);
            // Right-aligns the hex offset inside the eight zeros, e.g. offset 0x30 gives 00000030.
            hex.replace(8 - off.length(), 8, off);
            // append isolation bar
            ascii.append('|');
            // do 16 at a time
            for (int i = 0; i < 16; i++) {
                if (buffer.hasRemaining()) {
                    val = buffer.get() & 0xFF;
                    out = Integer.toHexString(val);
                    // append double space every 8 chars
                    if (i == 8)
                        hex.append("  ");
                    else
                        hex.append(" ");
                    // append 0 to front
                    if (out.length() == 1)
                        hex.append('0');
                    // append the formatted hex value
                    hex.append(out);
                    // append the char to the ascii
                    if (val >= 32 && val <= 126) // printable ascii
                        ascii.append((char) val);
                    else
                        // not printable
                        ascii.append('.');
                }
                else {
                    // end of buffer - pad out and exit the loop
                    Arrays.fill(fill, ' ');
                    // Pads a short last row so the ASCII column lines up. Each missing byte takes
                    // 3 chars, plus one more for the unused double gap when the row stopped at or
                    // before byte 8. For example, 5 bytes leave 11*3+1 = 34 spaces.
                    hex.append(fill, 0, i <= 8 ? (16 - i) * 3 + 1 : (16 - i) * 3);
                    // One space for each missing byte keeps the closing bar aligned.
                    ascii.append(fill, 0, 16 - i);
                    break;
                }
            }
            // append isolation bar
            ascii.append('|');
            // finalize the line and append it
            dst.append(hex).append("  ").append(ascii).append(newLine);
            // offset by 16 bytes
            offset += 16;
        }
        dst.append(newLine);
        //
        return dst;
    }

    /**
     * Joins the class name with whichever of driver name and location are set, then caches the
     * result. For example, driver "x" with no location gives Name!x.
     */
    private String getSourceClass() {
        String src = sourceClassValue;
        if (src == null) {
            // set the source of the log messages (shortened to Name!<driver id>!<location> if it can)
            if (driverName != null && location != null)
                src = getClassName() + "!" + driverName + "!" + location;
            else if (driverName != null)
                src = getClassName() + "!" + driverName;
            else if (location != null)
                src = getClassName() + "!" + location;
            else
                src = getClassName();
            // save back for reuse
            sourceClassValue = src;
        }
        return src;
    }

    String getClassName() {
        return getClass().getName();
    }
}
