package com.pelravex.hba.mp;

import com.pelravex.system.device.WWN;

import java.io.IOException;
import java.math.BigInteger;

public interface DataPath
{
    /**
     * Returns a snapshot of this path's read-only state.
     */
    Attributes getAttributes();
    int        getTarget();
    long       getLun();
    WWN        getPortName();
    WWN        getNodeName();
    ControllerInfo getControllerInfo();

    void reset() throws IOException;

    /**
     * Changes the read and write mode of this path.
     *
     * @param rmode - the new mode for reads
     * @param wmode - the new mode for writes
     * @throws IOException - in the event of an IO error
     */
    void setModes(Mode rmode, Mode wmode) throws IOException;

    boolean isConfigurable();

    /**
     * Turns on or off the identify signal on this DataPath.
     * @throws IOException on an IO error.
     */
    void identify(boolean state) throws IOException;

    /**
     * Tests identify state.
     */
    boolean isIdentifying();

    boolean canIdentify();

    DataPathSet getMemberSet();

    /**
     * Holds only no-argument getters, which lets AttrHandler cache every value when it is
     * constructed.
     */
    interface Attributes
    {
        DataPath.State getReadState();
        DataPath.State getWriteState();
        DataPath.Mode getReadMode();
        DataPath.Mode getWriteMode();

        boolean isLinkUp();

        /**
         * Counters are BigInteger, so large totals do not wrap around as a long would.
         */
        BigInteger getBytesRead();
        BigInteger getBytesWritten();
        BigInteger getCmdsProcessed();
        BigInteger getReadsProcessed();
        BigInteger getWritesProcessed();
        BigInteger getCmdTime();
        BigInteger getReadTime();
        BigInteger getWriteTime();
        int        getPortID();
        BigInteger getErrorCount();
    }

    enum State
    {
        ACTIVE    ("Active", 0),
        /**
         * STANDBY displays as "Alternate", the same wording as Mode.ALTERNATE.
         */
        STANDBY   ("Alternate", 1),
        DISABLED  ("Disabled", 2),
        FAILED    ("Failed", 3),
        MULTIPLE  ("Multiple", 255),
        UNKNOWN   ("Unknown", 256);

        private final String tostring;
	State(String state, int ordinal)
	{
	    this.tostring = state;
	}

        public String toString() {return tostring;}
    }

    /**
     * A fixed set of instances with a private constructor and no equals override. Modes are
     * compared by identity, and no new ones can be created outside this class.
     */
    final class Mode
    {
        public static final DataPath.Mode PREFERRED   = new DataPath.Mode("Preferred");
        public static final DataPath.Mode ALTERNATE   = new DataPath.Mode("Alternate");
        public static final DataPath.Mode DISABLED    = new DataPath.Mode("Disabled");
        public static final DataPath.Mode MULTIPLE    = new DataPath.Mode("Multiple");
        public static final DataPath.Mode UNKNOWN     = new DataPath.Mode("Unknown");
        private String tostring;
        private Mode(String mode)
        {
        	this.tostring = mode;
        }
        public String toString() { return tostring; }
    }
}
