/*
 * Turns one raw metrics record into an immutable summary split by direction. The constructor reads
 * all seventeen counters from the VdaMetricsData view once and derives activeOps from its run
 * flags. After that, each getter picks or combines the stored read and write values according to
 * the OpType it is given.
 */
package com.pelravex.hba.vda;

/**
 * Snapshot of one VdaMetricsData record. Values are copied at construction, so later changes to
 * the buffer are not seen. Getters return the read or write value, or for ALL their sum (the
 * larger maximum IO time, the earlier start time and the later stop time). A null
 * opType throws NullPointerException from the switch.
 */
public class VdaMetrics {

    /**
     * Selects the read counter, the write counter or their combination in every getter.
     */
    public static enum OpType {
        READ, WRITE, ALL;
    }

    /*
     * Private data members.
     */
    private final long t_read_data;
    private final long t_write_data;
    private final long t_read_IO;
    private final long t_write_IO;
    private final long read_start_time;
    private final long read_stop_time;
    private final long write_start_time;
    private final long write_stop_time;
    private final long read_max_IO_time;
    private final long write_max_IO_time;
    private final long t_read_IO_time;
    private final long t_write_IO_time;
    private final long t_read_errors;
    private final long t_write_errors;
    private final long recovered_read_errors;
    private final long recovered_write_errors;
    private final long miscompares;
    
    /**
     * Set to ALL when any run bit is set and to null otherwise; READ and WRITE are never stored.
     */
    private final OpType activeOps;

    public VdaMetrics(VdaMetricsData vdm) {
        t_read_data = vdm.getTotalReadData();
        t_write_data = vdm.getTotalWriteData();
        t_read_IO = vdm.getTotalReadIO();
        t_write_IO = vdm.getTotalWriteIO();
        read_start_time = vdm.getReadStartTime();
        read_stop_time = vdm.getReadStopTime();
        write_start_time = vdm.getWriteStartTime();
        write_stop_time = vdm.getWriteStopTime();
        read_max_IO_time = vdm.getReadMaxIOTime();
        write_max_IO_time = vdm.getWriteMaxIOTime();
        t_read_IO_time = vdm.getReadTotalIOTime();
        t_write_IO_time = vdm.getWriteTotalIOTime();
        t_read_errors = vdm.getTotalReadErrors();
        t_write_errors = vdm.getTotalWriteErrors();
        recovered_read_errors = vdm.getRecoveredReadErrors();
        recovered_write_errors = vdm.getRecoveredWriteErrors();
        miscompares = vdm.getMiscompares();
        
        // Writes the masked run bits in hex to standard error on every construction; for example,
        // flags 0x12 print 2.
        System.err.printf("--> flags are %X\n", (vdm.getFlags() & VdaMetricsData.VDAMDF_RUN));
        
        // VDAMDF_RUN covers the read, write and all run bits, so a record with only 0x01 set is
        // still reported as ALL.
        if ((vdm.getFlags() & VdaMetricsData.VDAMDF_RUN) != 0) {
            activeOps = OpType.ALL;
        } else {
            activeOps = null;
        }
    }
    
    public OpType getActiveMetrics() {
        return activeOps;
    }
    
    public long getErrors(OpType opType) {
        // -1 would be returned only for an OpType outside the three cases, and every current
        // constant is handled; the same holds for each getter below.
        long retVal = -1;

        switch (opType) {
            case READ:
                retVal = t_read_errors;
                break;
            case WRITE:
                retVal = t_write_errors;
                break;
            case ALL:
                // The ALL sums here and below use plain long addition, which wraps on overflow.
                retVal = t_read_errors + t_write_errors;
                break;
        }
        return retVal;
    }
    
    /**
     * For ALL this is the larger of the two maxima.
     */
    public long getMaximumIOTime(OpType opType) {
        long retVal = -1;

        switch (opType) {
            case READ:
                retVal = read_max_IO_time;
                break;
            case WRITE:
                retVal = write_max_IO_time;
                break;
            case ALL:
                retVal = Math.max(read_max_IO_time, write_max_IO_time);
                break;
        }
        return retVal;
    }
    
    /**
     * Miscompares have no read/write split, so this takes no OpType.
     */
    public long getMiscompares() {
        return miscompares;
    }
    
    public long getRecoveredErrors(OpType opType) {
        long retVal = -1;

        switch (opType) {
            case READ:
                retVal = recovered_read_errors;
                break;
            case WRITE:
                retVal = recovered_write_errors;
                break;
            case ALL:
                retVal = recovered_read_errors + recovered_write_errors;
                break;
        }
        return retVal;
    }
    
    /**
     * For ALL this is the earlier of the read and write start times that are set.
     */
    public long getStartTime(OpType opType) {
        long retVal = -1;
        
        switch (opType) {
            case READ:
                retVal = read_start_time;
                break;
            case WRITE:
                retVal = write_start_time;
                break;
            case ALL:
                // A start time of 0 counts as unset: a read start of 0 and a write start of 500
                // give 500, while 300 and 500 give 300.
                retVal = (write_start_time == 0) ? read_start_time
                        : (read_start_time == 0) ? write_start_time
                        : Math.min(read_start_time, write_start_time);
                break;
        }
        return retVal;
    }
    
    public long getStopTime(OpType opType) {
        long retVal = -1;
        
        switch (opType) {
            case READ:
                retVal = read_stop_time;
                break;
            case WRITE:
                retVal = write_stop_time;
                break;
            case ALL:
                // Stop times take the plain maximum, so a 0 on one side never wins unless both are
                // 0.
                retVal = Math.max(read_stop_time, write_stop_time);
                break;
        }
        return retVal;
    }
    
    public long getTotalCommandsIssued(OpType opType) {
        long retVal = -1;
        
        switch (opType) {
            case READ:
                retVal = t_read_IO;
                break;
            case WRITE:
                retVal = t_write_IO;
                break;
            case ALL:
                retVal = t_read_IO + t_write_IO;
                break;
        }
        return retVal;
    }
    
    public long getTotalDataTransferred(OpType opType) {
        long retVal = -1;

        switch (opType) {
            case READ:
                retVal = t_read_data;
                break;
            case WRITE:
                retVal = t_write_data;
                break;
            case ALL:
                retVal = t_read_data + t_write_data;
                break;
        }
        return retVal;
    }
    
    public long getTotalIOTime(OpType opType) {
        long retVal = -1;

        switch (opType) {
            case READ:
                retVal = t_read_IO_time;
                break;
            case WRITE:
                retVal = t_write_IO_time;
                break;
            case ALL:
                retVal = t_read_IO_time + t_write_IO_time;
                break;
        }
        return retVal;
    }
}
