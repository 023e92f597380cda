/*
 * Keeps a per-device history of SMART health snapshots in a file under a health subdirectory of
 * the configured log directory, named from the device's vendor, name and serial. The file is a
 * 512-byte header followed by fixed 512-byte records, so record n sits at 512 + (n-1)*512 and the
 * record count is inferred from the file length, not stored. add writes a new Record after the
 * last one and seeds a one-entry RecordCache. getHealthData reads a record together with its
 * predecessor and reports the differences a comparator finds between them, while the getLatest
 * methods go through the cache. add and getHealthData first check whether the file has vanished,
 * so a deleted file restarts numbering at 1 with a fresh header.
 */
package com.pelravex.management.server.health;

import com.pelravex.attomgtd.configuration.ConfigurationManager;
import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.management.server.ManagementServer;
import com.pelravex.management.server.lib.lang.LangUtil;
import com.pelravex.management.server.lib.math.MathUtil;
import com.pelravex.management.server.lib.nio.ByteBufferUtil;
import com.pelravex.management.server.lib.util.ResourceMap;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.system.device.ata.SmartAttribute;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.vda.Device;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.DataFormatException;

/**
 * Each instance is bound to one device's history file, and every multi-byte field in that file is
 * little-endian.
 */
public final class DeviceHealthHistory {
    // Private Constants
    private static final String DEVICE_ID_SEPARATOR = "_";
    /**
     * Null when the configuration gives no log directory; the constructor then fails with
     * IOException instead of creating a file.
     */
    private static final File HISTORY_FILE_DIRECTORY;
    private static final String HISTORY_FILE_SUFFIX = ".health";
    private static final Comparator SCSI_HEALTH_COMPARATOR = null;
    /**
     * Used by newHealthRecord to compute the changes between two consecutive SMART snapshots.
     */
    private static final Comparator SMART_HEALTH_COMPARATOR = SmartHealthComparator.getInstance();
    /**
     * Lookups open the file read-only.
     */
    private static final String TARGET_READ_MODE = "r";
    /**
     * Mode rws makes each write reach the storage device, content and metadata, before the call
     * returns, so a record is on disk once add returns.
     */
    private static final String TARGET_WRITE_MODE = "rws";

    // Static Data
    
    private static final ResourceMap RESOURCES = new ResourceMap(DeviceHealthHistory.class);

    // Static Initializer

    static {
        // Runs once at class load, so the directory is fixed for the life of the class.
        final File logDirectory = ConfigurationManager.getLogDirectory(ConfigurationManager.getInstance().getConfiguration());

        HISTORY_FILE_DIRECTORY = null !=logDirectory ? new File(logDirectory, "health") : null;

        if (null !=HISTORY_FILE_DIRECTORY && !HISTORY_FILE_DIRECTORY.isDirectory()) {
            // mkdir creates only the final health level, so the log directory itself must already
            // exist.
            HISTORY_FILE_DIRECTORY.mkdir();
        }
    }

    // Static Methods

    private static long getOffset(final int sequenceNumber) {
        // Sequence numbers are 1-based; 0 and negatives have no slot in the file.
        if (1 > sequenceNumber) {
            throw new IllegalArgumentException(RESOURCES.getString("sequenceNumber.invalid.message",
                    Integer.valueOf(sequenceNumber)));
        }

        // Example: sequence 1 maps to 512, right after the header, and sequence 3 to 512 + 2*512 =
        // 1536.
        return Header.Constants.SIZE + ((sequenceNumber -1) * Record.Constants.SIZE);
    }

    /**
     * Builds the HealthRecord for one sequence number and reads the preceding record in the same
     * read so the changes can be computed; the caller owns target and closes it.
     */
    private static HealthRecord newHealthRecord(final RandomAccessFile target, final int sequenceNumber)
    throws DataFormatException, IOException {
        if (1 > sequenceNumber) {
            throw new IllegalArgumentException(RESOURCES.getString("sequenceNumber.invalid.message",
                    Integer.valueOf(sequenceNumber)));
        }

        // Record 1 has nothing before it, so only it is read alone and reported with null changes.
        final boolean hasPrevious = sequenceNumber > 1;
        final int bufferLength = hasPrevious ? 2 * Record.Constants.SIZE : Record.Constants.SIZE;
        // For sequence 3 the read starts at record 2's offset, 1024, and takes 1024 bytes covering
        // records 2 and 3 back to back.
        final long offset = getOffset(hasPrevious ? sequenceNumber -1 : sequenceNumber);

        // The check only proves that the first record read lies inside the file; if the second one
        // is cut short, readFully throws EOFException instead.
        if (offset < Header.Constants.SIZE || offset > (target.length() -Record.Constants.SIZE)) {
            throw new IndexOutOfBoundsException(RESOURCES.getString("offset.outOfBounds.message", Long.valueOf(offset),
                    Long.valueOf(target.length())));
        }

        target.seek(offset);

        final byte[] data = new byte[bufferLength];

        target.readFully(data);

        // Little-endian must match the byte order Record.save writes, or signatures, counts and
        // timestamps would decode wrongly.
        final ByteBuffer buffer = ByteBuffer.wrap(data, 0, bufferLength).order(ByteOrder.LITTLE_ENDIAN);
        // The first half is the predecessor and the second half the requested record; Record's
        // constructor requires at least 512 bytes of capacity and limit.
        final Record previousRecord = hasPrevious ? new Record(ByteBufferUtil.slice(buffer, 0, Record.Constants.SIZE))
                : null;
        final Record record = new Record(hasPrevious ? ByteBufferUtil.slice(buffer, Record.Constants.SIZE, Record.Constants.SIZE) : buffer);
        final Object changes;

        if (null !=previousRecord) {
            final Object healthData = record.getData();
            // The comparator is picked by the runtime type of the newer record's data.
            final Comparator comparator = healthData instanceof ScsiHealthData ? SCSI_HEALTH_COMPARATOR
                    : SMART_HEALTH_COMPARATOR;

            changes = comparator.differences(previousRecord.getData(), healthData);
        }
        else {
            changes = null;
        }

        // Time, sequence number and data all come from the newer record; changes stays null for
        // sequence 1.
        return new HealthRecord(record.getTime(), record.getSequenceNumber(), record.getData(), changes);
    }

    /**
     * Turns a four-character ASCII tag into the long that Header and Record write as the unsigned
     * 32-bit signature and compare on read. Both callers pass four characters; a shorter string
     * would overrun data.
     */
    private static long signatureValue(final String signature) {
        try {
            long value = 0L;
            final byte data[] = signature.getBytes(Header.CHARACTER_SET_NAME);

            for (int i = 0; i < 4; ++i) {
                value += data[i] << (8 * (1 -i));
            }

            return value;
        }
        catch (final UnsupportedEncodingException exception) {
            // Every Java platform must support US-ASCII, so this path is not expected to run.
            throw new RuntimeException(exception);
        }
    }

    // Instance Data

    private final String m_deviceName;
    private final String m_deviceSerial;
    private final String m_deviceVendor;
    /**
     * Holds one record, the latest written or read, so the getLatest methods can skip re-reading
     * the file.
     */
    private RecordCache m_latestCache;
    /**
     * Number of records in the file, which is also the sequence number of the last one; 0 means
     * the history is empty.
     */
    private volatile int m_latestSequenceNumber;
    /**
     * The history file, which may not exist until the first add.
     */
    private final File m_targetFile;

    // Constructors

    public DeviceHealthHistory(final Device device) throws DataFormatException,IOException {
        // Colons are stripped from the serial before it becomes part of the file name.
        this(device.getVendor(), device.getName(), device.getSerialNumber().replace(":", ""));
    }

    private DeviceHealthHistory(final String deviceVendor, final String deviceName, final String deviceSerial)
    throws DataFormatException, IOException {
        // Example: vendor V, name N and serial 01AB give the identifier V_N_01AB and the file
        // V_N_01AB.health.
        final String deviceId = deviceVendor +DEVICE_ID_SEPARATOR +deviceName +DEVICE_ID_SEPARATOR +deviceSerial;

        if (1 > deviceId.length()) {
            throw new IllegalArgumentException(RESOURCES.getString("device.ideentifier.empty.message"));
        }

        // Without a log directory there is nowhere to keep the history.
        if (null == HISTORY_FILE_DIRECTORY) {
            throw new IOException(RESOURCES.getString("log.directory.null.message"));
        }

        m_targetFile = new File(HISTORY_FILE_DIRECTORY, deviceId +HISTORY_FILE_SUFFIX);
        m_deviceName = deviceName;
        m_deviceSerial = deviceSerial;
        m_deviceVendor = deviceVendor;
        // The cache starts empty and loads from the file on first use.
        m_latestCache = new RecordCache(m_targetFile);

        if (m_targetFile.exists()) {
            // An existing file must carry a valid header signature and version, or construction
            // fails with DataFormatException; the record count then comes from the file length.
            validateTargetHeader();
            m_latestSequenceNumber = latestSequenceNumber();
        }
        else {
            m_latestSequenceNumber = 0;
        }
    }

    // Public Methods

    public synchronized void add(final ScsiHealthData scsiHealthData, final SmartData smartData)
    throws IOException {
        // SCSI health data is not saved; only SMART data is recorded.

        if (null == smartData) {
            return;
        }

        // Must run before the next sequence number is computed, so that a deleted file restarts at
        // 1 and gets a new header.
        synchronizeWithTarget();

        // Building the record checks the attribute count, at most 30, before the file is touched,
        // and fixes the timestamp at this moment.
        final Record record = new Record(m_latestSequenceNumber +1, null, smartData);
        // Checked before opening, because opening in rws mode creates the file.
        final boolean targetIsNew = true !=m_targetFile.exists();
        final RandomAccessFile target = new RandomAccessFile(m_targetFile, TARGET_WRITE_MODE);

        try {
            if (targetIsNew) {
                // The header is written only when the file is created; later adds leave it alone.
                final Header header = new Header(m_deviceVendor, m_deviceName, m_deviceSerial);

                header.save(target);
            }

            // Record.save seeks to its own slot, so the record lands right after the header or the
            // previous last record.
            record.save(target);

            // The count advances only after a successful write; if save throws, the next add
            // reuses the same number.
            ++m_latestSequenceNumber;

            // Puts the in-memory record into the cache so a following getLatestSmartData needs no
            // file read.
            m_latestCache.setRecord(m_latestSequenceNumber, record);
        }
        finally {
            // Closing in finally releases the file handle on both success and failure.
            target.close();
        }
    }

    /**
     * Returns one record with its changes from the predecessor; 0 is shorthand for the latest
     * record.
     */
    public synchronized HealthRecord getHealthData(final int sequenceNumber)
    throws DataFormatException, IOException {
        synchronizeWithTarget();

        // Valid inputs run from 0 to the current count; with 5 records, 6 is rejected and 0 means
        // record 5.
        if (0 > sequenceNumber || sequenceNumber > m_latestSequenceNumber) {
            throw new IndexOutOfBoundsException(RESOURCES.getString("sequenceNumber.outOfBounds.message",
                    Integer.valueOf(sequenceNumber), Integer.valueOf(m_latestSequenceNumber)));
        }

        // Reached only with sequence 0 on an empty history, which gives null rather than an
        // exception.
        if (1 > m_latestSequenceNumber) {
            return null;
        }

        // Any nonzero number that passed the range check is used as given.
        final int requestedSequenceNumber = 0 == sequenceNumber ? m_latestSequenceNumber : sequenceNumber;
        final RandomAccessFile target = new RandomAccessFile(m_targetFile, TARGET_READ_MODE);

        try {
            return newHealthRecord(target, requestedSequenceNumber);
        }
        finally {
            target.close();
        }
    }

    public synchronized ScsiHealthData getLatestScsiHealthData()
    throws DataFormatException, IOException {
        return m_latestSequenceNumber > 0 ? m_latestCache.getRecord(m_latestSequenceNumber).getScsiHealthData()
                : null;
    }

    /**
     * Reports the count as of the last add, constructor or file check; it does not check the file
     * itself.
     */
    public synchronized int getLatestSequenceNumber() {
        return m_latestSequenceNumber;
    }

    public synchronized SmartData getLatestSmartData()
    throws DataFormatException, IOException {
        // The cache reads the file only when its held number differs from the latest, for example
        // right after construction over an existing file.
        return m_latestSequenceNumber > 0 ? m_latestCache.getRecord(m_latestSequenceNumber).getSmartData() : null;
    }

    // Private Methods

    private int latestSequenceNumber() {
        // Infers the count from the file length: the bytes past the 512-byte header are divided by
        // the 512-byte record size, so a 1536-byte file gives 1024 / 512 = 2. Math.max keeps a
        // file shorter than the header at 0.
        return LangUtil.intValue(MathUtil.roundUp(Math.max(0, m_targetFile.length() -Header.Constants.SIZE),
                Record.Constants.SIZE) / Record.Constants.SIZE);
    }

    /**
     * Called at the start of add and getHealthData.
     */
    private void synchronizeWithTarget() {
        // In case the log file has been deleted since the last access, flush
        // the local cache of the last record read and reset the latest sequence number.
        if (!m_targetFile.exists()) {
            // Clearing matters because a cached entry with the same sequence number would
            // otherwise be returned in place of the new file's record.
            m_latestCache.clear();

            m_latestSequenceNumber = 0;
        }
    }

    private void validateTargetHeader() throws DataFormatException, IOException {
        // Opened read-only because this only validates; the Header constructor does all the
        // checks.
        final RandomAccessFile target = new RandomAccessFile(m_targetFile, TARGET_READ_MODE);

        try {
            // Built only for its checks; the parsed header is discarded.
            new Header(target);
        }
        finally {
            target.close();
        }
    }

    // Nested Classes

    private abstract static class Cache<T> {
        // Instance Data

        private T m_record = null;
        /**
         * -1 marks an empty cache, since valid sequence numbers start at 1.
         */
        private long m_sequenceNumber =-1L;
        private final File m_targetFile;

        // Constructors

        public Cache(final File targetFile) {
            m_targetFile = targetFile;
        }

        // Public Methods

        public void clear() {
            m_record = null;
            m_sequenceNumber =-1L;
        }

        /**
         * Returns the held value on a hit. On a miss it opens the file read-only and loads through
         * the subclass; both fields change only after loadRecord returns, so a failed load leaves
         * the old entry as it was.
         */
        public T getRecord(final int sequenceNumber) throws DataFormatException, IOException {
            if (1 > sequenceNumber) {
                throw new IllegalArgumentException(RESOURCES.getString("sequenceNumber.invalid.message",
                        Integer.valueOf(sequenceNumber)));
            }

            if (sequenceNumber != m_sequenceNumber) {
                final RandomAccessFile target = new RandomAccessFile(m_targetFile, TARGET_READ_MODE);

                try {
                    m_record = loadRecord(target, sequenceNumber);
                    m_sequenceNumber = sequenceNumber;
                }
                finally {
                    target.close();
                }
            }

            return m_record;
        }

        /**
         * Lets a writer install a record it has just saved without reading it back.
         */
        public void setRecord(final int sequenceNumber, final T record) {
            m_record = record;
            m_sequenceNumber = sequenceNumber;
        }

        // Abstract Methods

        protected abstract T loadRecord(final RandomAccessFile target, final int sequenceNumber)
        throws DataFormatException, IOException;
    }

    /**
     * Fixed 512-byte block at file offset 0 that identifies the format and the device; only the
     * first 62 bytes are used and the rest stay zero.
     */
    private static class Header {
        // Public Static Constants

        public static final class Constants {
            /**
             * Widths of the fixed string fields, which fit end to end from byte 6 to byte 61.
             */
            public static final int DEVICE_NAME_LENGTH = 16;
            public static final int DEVICE_SERIAL_LENGTH = 32;
            public static final int DEVICE_VENDOR_LENGTH = 8;
            public static final long SIGNATURE = DeviceHealthHistory.signatureValue("HHDR");
            public static final int SIZE = 512;
            public static final int VERSION = 1;

            private Constants() {
            }
        }

        // Private Static Constants

        private static final String CHARACTER_SET_NAME = "US-ASCII";

        // Nested Classes

        private static final class Indexes {
            /**
             * Resolved layout: signature at 0-3, version at 4-5, vendor at 6-13, name at 14-29,
             * serial at 30-61; each start is the previous start plus that field's width.
             */
            public static final int DEVICE_NAME = 14;
            public static final int DEVICE_SERIAL = 30;
            public static final int DEVICE_VENDOR = 6;
            public static final int SIGNATURE = 0;
            public static final int VERSION = 4;
        }

        // Instance Data

        private final ByteBuffer m_buffer;

        // Constructors

        public Header(final RandomAccessFile target) throws DataFormatException, IOException {
            // Always reads from offset 0; readFully throws EOFException if the file is shorter
            // than 512 bytes.
            target.seek(0L);

            final byte[] data = new byte[Constants.SIZE];
            target.readFully(data);

            m_buffer = ByteBuffer.wrap(data, 0, Constants.SIZE).order(ByteOrder.LITTLE_ENDIAN);

            final long signature = ByteBufferUtil.getUnsignedIntValue(m_buffer, Indexes.SIGNATURE);

            // A mismatch means the file is not a health history, so no later record offset can be
            // relied on.
            if (Constants.SIGNATURE != signature) {
                throw new DataFormatException(RESOURCES.getString("signature.invalid.message", Long.toHexString(signature)));
            }

            final int version = ByteBufferUtil.getUnsignedShortValue(m_buffer, Indexes.VERSION);

            if (Constants.VERSION != version) {
                throw new DataFormatException(RESOURCES.getString("version.unsupported.message", Integer.valueOf(version)));
            }
        }
        
        /**
         * Builds a new header in a zero-filled buffer; each string goes into its fixed-width field
         * of 8, 16 or 32 bytes.
         */
        public Header(final String deviceVendor, final String deviceName, final String deviceSerial) {
            m_buffer = ByteBuffer.wrap(new byte[Constants.SIZE], 0, Constants.SIZE).order(ByteOrder.LITTLE_ENDIAN);

            ByteBufferUtil.putUnsignedIntValue(m_buffer, Indexes.SIGNATURE, Constants.SIGNATURE);
            ByteBufferUtil.putUnsignedShortValue(m_buffer, Indexes.VERSION, Constants.VERSION);
            ByteBufferUtil.putString(m_buffer, Indexes.DEVICE_VENDOR, deviceVendor, Constants.DEVICE_VENDOR_LENGTH,
                    CHARACTER_SET_NAME);
            ByteBufferUtil.putString(m_buffer, Indexes.DEVICE_NAME, deviceName, Constants.DEVICE_NAME_LENGTH,
                    CHARACTER_SET_NAME);
            ByteBufferUtil.putString(m_buffer, Indexes.DEVICE_SERIAL, deviceSerial, Constants.DEVICE_SERIAL_LENGTH,
                    CHARACTER_SET_NAME);
        }

        // Public Methods

        public String getDeviceName() {
            return ByteBufferUtil.getString(m_buffer, Indexes.DEVICE_NAME, Constants.DEVICE_NAME_LENGTH,
                    CHARACTER_SET_NAME);
        }

        public String getDeviceSerial() {
            return ByteBufferUtil.getString(m_buffer, Indexes.DEVICE_SERIAL, Constants.DEVICE_SERIAL_LENGTH,
                    CHARACTER_SET_NAME);
        }

        public String getDeviceVendor() {
            return ByteBufferUtil.getString(m_buffer, Indexes.DEVICE_VENDOR, Constants.DEVICE_VENDOR_LENGTH,
                    CHARACTER_SET_NAME);
        }

        public int getVerson() {
            return ByteBufferUtil.getUnsignedShortValue(m_buffer, Indexes.VERSION);
        }

        /**
         * Writes the whole 512-byte array at offset 0, so it has to come before the first record
         * to keep every record offset valid.
         */
        public void save(final RandomAccessFile target) throws IOException {
            target.seek(0L);
            target.write(m_buffer.array());
        }
    }

    /**
     * One 512-byte snapshot. The buffer constructor parses and validates a stored record, while
     * the other constructor captures a new snapshot for save.
     */
    private static class Record {
        // Constants

        public static final class Constants {
            /**
             * 30 attributes of 12 bytes from offset 50 end at byte 410, still inside the 512-byte
             * record.
             */
            public static final int MAXIMUM_SMART_ATTRIBUTE_COUNT = 30;
            public static final long SIGNATURE = DeviceHealthHistory.signatureValue("HREC");
            public static final int SIZE = 512;
            public static final int VERSION = 1;

            private Constants() {
            }
        }

        public static final class Flags {
            /**
             * Bit flags in the FLAGS field tell which data blocks are filled in; a block whose bit
             * is clear is treated as absent.
             */
            public static final int SCSI_HEALTH_PRESENT = 1 << 1;
            public static final int SMART_PRESENT = 1 << 0;
        }

        private static final class Indexes {
            /**
             * Resolved layout: signature 0, version 4, sequence 6, timestamp 10, flags 14, SCSI
             * info exceptions 18, SCSI medium defects 22, SMART status 48, attribute count 49,
             * attributes from 50.
             */
            public static final int ATTRIBUTE_COUNT = Indexes.SMART_STATUS +1;
            public static final int ATTRIBUTES = Indexes.ATTRIBUTE_COUNT +1;
            public static final int FLAGS = Indexes.TIME_STAMP +4;
            public static final int SCSI_INFO_EXCEPTIONS = Indexes.FLAGS +4;
            public static final int SCSI_MEDIUM_DEFECTS = Indexes.SCSI_INFO_EXCEPTIONS +4;
            public static final int SEQUENCE_NUMBER = Indexes.VERSION +2;
            public static final int SIGNATURE = 0;
            public static final int SMART_STATUS = 48;
            public static final int TIME_STAMP = Indexes.SEQUENCE_NUMBER +4;
            public static final int VERSION = Indexes.SIGNATURE +4;
        }

        // Nested Classes

        private static class SmartAttributeManager {
            // Constants

            public static final int RAW_DATA_SIZE = 6;
            /**
             * Each attribute slot is 12 bytes: ID at 0, current at 1, worst at 2, threshold at 3,
             * raw data at 4-9 and raw status at 10, which leaves byte 11 spare.
             */
            public static final int SIZE = 12;

            // Nested Classes

            private static final class Indexes {
                public static final int CURRENT = Indexes.ID +1;
                public static final int ID = 0;
                public static final int RAW_DATA = Indexes.THRESHOLD +1;
                public static final int RAW_STATUS = Indexes.RAW_DATA +SmartAttributeManager.RAW_DATA_SIZE;
                public static final int THRESHOLD = Indexes.WORST +1;
                public static final int WORST = Indexes.CURRENT +1;
            }

            // Public Static Methods

            public static SmartAttribute load(final ByteBuffer buffer, final int offset) throws DataFormatException {
                try {
                    // Unsigned byte values are narrowed to byte for the constructor, so 128-255
                    // become negative Java bytes.
                    return new SmartAttribute((byte)ByteBufferUtil.getUnsignedByteValue(buffer,
                            offset +Indexes.ID), (byte)ByteBufferUtil.getUnsignedByteValue(buffer,
                            offset +Indexes.CURRENT), (byte)ByteBufferUtil.getUnsignedByteValue(buffer,
                            offset +Indexes.WORST), (byte)ByteBufferUtil.getUnsignedByteValue(buffer,
                            offset +Indexes.THRESHOLD), ByteBufferUtil.getByteValues(buffer, offset +Indexes.RAW_DATA,
                            SmartAttributeManager.RAW_DATA_SIZE), ByteBufferUtil.getUnsignedByteValue(
                            buffer, offset +Indexes.RAW_STATUS));
                }
                catch (final IllegalArgumentException exception) {
                    // Rejections from the SmartAttribute constructor are turned into format
                    // errors, so callers see one exception type for bad stored data.
                    throw new DataFormatException(exception.getMessage());
                }
            }

            public static void save(final ByteBuffer buffer, final int offset, final SmartAttribute attribute) {
                // Fields are written at the same slot offsets that load reads, so the write order
                // does not matter.
                ByteBufferUtil.putUnsignedByteValue(buffer, offset +Indexes.ID, (short)attribute.getID());
                ByteBufferUtil.putUnsignedByteValue(buffer, offset +Indexes.THRESHOLD, (short)attribute.getThreshold());
                ByteBufferUtil.putUnsignedByteValue(buffer, offset +Indexes.WORST, (short)attribute.getWorstValue());
                ByteBufferUtil.putUnsignedByteValue(buffer, offset +Indexes.CURRENT, (short)attribute.getCurrentValue());
                ByteBufferUtil.putByteValues(buffer, offset +Indexes.RAW_DATA, attribute.getRawValue(), 0,
                        SmartAttributeManager.RAW_DATA_SIZE);
                ByteBufferUtil.putUnsignedByteValue(buffer, offset +Indexes.RAW_STATUS, (short)attribute.getRawStatus());
            }
        }

        // Static Methods

        public static Record newRecord(final RandomAccessFile target, final int sequenceNumber)
        throws DataFormatException, IOException {
            // Reads a single record at its computed offset after a bounds check.
            if (1 > sequenceNumber) {
                throw new IllegalArgumentException(RESOURCES.getString("sequenceNumber.invalid.message",
                        Integer.valueOf(sequenceNumber)));
            }

            final long offset = DeviceHealthHistory.getOffset(sequenceNumber);

            // The offset must leave a full 512 bytes before the end of the file; a 1024-byte file
            // holds only sequence 1, at offset 512.
            if (offset < Header.Constants.SIZE || offset > (target.length() -Constants.SIZE)) {
                throw new IndexOutOfBoundsException(RESOURCES.getString("offset.outOfBounds.message", Long.valueOf(offset),
                        Long.valueOf(target.length())));
            }

            target.seek(offset);

            final byte[] data = new byte[Constants.SIZE];

            target.readFully(data);

            final ByteBuffer buffer = ByteBuffer.wrap(data, 0, Constants.SIZE).order(ByteOrder.LITTLE_ENDIAN);

            return new Record(buffer);
        }

        private static ScsiHealthData loadScsiHealthData(final ByteBuffer buffer) {
            // A record whose SCSI bit is clear reports no SCSI data, whatever bytes 18-25 hold.
            final int flags = ByteBufferUtil.getUnsignedShortValue(buffer, Indexes.FLAGS);

            if (0 ==(flags & Flags.SCSI_HEALTH_PRESENT)) {
                return null;
            }

            final int infoExceptions = (int)ByteBufferUtil.getUnsignedIntValue(buffer, Indexes.SCSI_INFO_EXCEPTIONS);
            final int medDefects = (int)ByteBufferUtil.getUnsignedIntValue(buffer, Indexes.SCSI_MEDIUM_DEFECTS);

            return new ScsiHealthData(infoExceptions, medDefects);
        }

        private static SmartData loadSmartData(final ByteBuffer buffer) throws DataFormatException {
            final int flags = ByteBufferUtil.getUnsignedShortValue(buffer, Indexes.FLAGS);

            // A clear SMART bit gives null, not an empty SmartData.
            if (0 ==(flags & Flags.SMART_PRESENT)) {
                return null;
            }

            final boolean status = ByteBufferUtil.getBooleanValue(buffer, Indexes.SMART_STATUS);
            final SortedMap<Integer, SmartAttribute> attributes = new TreeMap<Integer, SmartAttribute>();
            // The count is one unsigned byte, so it can read as 0-255; anything above 30 marks a
            // damaged record.
            final int attributesCount = ByteBufferUtil.getUnsignedByteValue(buffer, Indexes.ATTRIBUTE_COUNT);

            if (attributesCount < 0 || attributesCount > Constants.MAXIMUM_SMART_ATTRIBUTE_COUNT) {
                throw new DataFormatException(RESOURCES.getString("attribute.count.outOfBounds.message",
                        Integer.valueOf(attributesCount), Integer.valueOf(Constants.MAXIMUM_SMART_ATTRIBUTE_COUNT)));
            }

            for (int index = 0; index < attributesCount; ++index) {
                final SmartAttribute attribute = SmartAttributeManager.load(buffer, Indexes.ATTRIBUTES +index
                        *SmartAttributeManager.SIZE);

                // Attributes are keyed by ID in a sorted map, so a repeated ID keeps only its
                // later slot.
                attributes.put(Integer.valueOf(attribute.getID()), attribute);
            }

            return new SmartData(status, attributes);
        }

        private static void saveScsiHealthData(final ByteBuffer buffer, final ScsiHealthData scsiHealthData) {
            final int flags = ByteBufferUtil.getUnsignedShortValue(buffer, Indexes.FLAGS);

            // The flag is ORed into the existing value so a bit set earlier survives.
            ByteBufferUtil.putUnsignedShortValue(buffer, Indexes.FLAGS, flags | Flags.SCSI_HEALTH_PRESENT);
            ByteBufferUtil.putUnsignedIntValue(buffer, Indexes.SCSI_INFO_EXCEPTIONS,
                    scsiHealthData.getInfoExceptions());
            ByteBufferUtil.putUnsignedIntValue(buffer, Indexes.SCSI_MEDIUM_DEFECTS,
                    scsiHealthData.getMediumDefects());
        }

        private static void saveSmartHealthData(final ByteBuffer buffer, final SmartData smartHealthData) {
            final int flags = ByteBufferUtil.getUnsignedShortValue(buffer, Indexes.FLAGS);

            ByteBufferUtil.putUnsignedShortValue(buffer, Indexes.FLAGS, flags | Flags.SMART_PRESENT);
            ByteBufferUtil.putBooleanValue(buffer, Indexes.SMART_STATUS, smartHealthData.getSmartStatus());

            final SortedMap<Integer, SmartAttribute> attributes = smartHealthData.getSmartAttrs();

            // The stored count is capped at 30; records built by the public constructor already
            // hold at most 30 attributes.
            ByteBufferUtil.putUnsignedByteValue(buffer, Indexes.ATTRIBUTE_COUNT, (short)Math.min(
                    Constants.MAXIMUM_SMART_ATTRIBUTE_COUNT, attributes.size()));

            int attributeOffset = Indexes.ATTRIBUTES;

            // Entries are written in ascending key order of the SortedMap, packed one after
            // another from offset 50.
            for (final Map.Entry<Integer, SmartAttribute> entry : attributes.entrySet()) {
                SmartAttributeManager.save(buffer, attributeOffset, entry.getValue());
                attributeOffset += SmartAttributeManager.SIZE;
            }
        }

        private static long timeStamp() {
            // Seconds since the epoch, stored in an unsigned 32-bit field.
            return System.currentTimeMillis() /1000L;
        }

        // Instance Data

        private final ScsiHealthData m_scsiHealthData;
        private final int m_sequenceNumber;
        private final SmartData m_smartData;
        private final long m_timeStamp;

        // Constructors

        public Record(final ByteBuffer buffer) throws DataFormatException {
            // Both capacity and limit are checked, because the reads below use absolute indexes up
            // to byte 409.
            if (buffer.capacity() < Constants.SIZE) {
                throw new IllegalArgumentException(RESOURCES.getString("buffer.capacity.invalid.message",
                        Integer.valueOf(buffer.capacity()), Integer.valueOf(Constants.SIZE)));
            }
            if (buffer.limit() < Constants.SIZE) {
                throw new IllegalArgumentException(RESOURCES.getString("buffer.limit.invalid.message",
                        Integer.valueOf(buffer.limit()), Integer.valueOf(Constants.SIZE)));
            }

            // The signature is checked first, so random or zeroed bytes fail before any other
            // field is trusted.
            final long signature = ByteBufferUtil.getUnsignedIntValue(buffer, Indexes.SIGNATURE);

            if (Constants.SIGNATURE != signature) {
                throw new DataFormatException(RESOURCES.getString("signature.invalid.message",
                        Long.toHexString(signature)));
            }

            final int version = ByteBufferUtil.getUnsignedShortValue(buffer, Indexes.VERSION);

            if (Constants.VERSION != version) {
                throw new DataFormatException(RESOURCES.getString("version.unsupported.message",
                        Integer.valueOf(version)));
            }

            // Read as a signed int; a zeroed or damaged value below 1 is rejected.
            m_sequenceNumber = buffer.getInt(Indexes.SEQUENCE_NUMBER);

            if (1 > m_sequenceNumber) {
                throw new IllegalArgumentException(RESOURCES.getString("sequenceNumber.invalid.message",
                        Integer.valueOf(m_sequenceNumber)));
            }

            // SCSI fields are not read back even when their flag is set.
            m_scsiHealthData = null;
            m_smartData = loadSmartData(buffer);
            // Stored seconds, turned back into a Date by getTime.
            m_timeStamp = ByteBufferUtil.getUnsignedIntValue(buffer, Indexes.TIME_STAMP);
        }

        public Record(final int sequenceNumber, final ScsiHealthData scsiHealthData, final SmartData smartData) {
            if (1 > sequenceNumber) {
                throw new IllegalArgumentException(RESOURCES.getString("sequenceNumber.invalid.message",
                        Integer.valueOf(sequenceNumber)));
            }

            // A null smartData would throw NullPointerException here; add returns early on null
            // before building a record.
            final int attributesCount = smartData.getSmartAttrs().size();

            if (attributesCount < 0 || attributesCount > Constants.MAXIMUM_SMART_ATTRIBUTE_COUNT) {
                throw new IllegalArgumentException(RESOURCES.getString("smartData.attribute.count.outOfBounds.message",
                        Integer.valueOf(attributesCount), Integer.valueOf(Constants.MAXIMUM_SMART_ATTRIBUTE_COUNT)));
            }

            m_sequenceNumber = sequenceNumber;
            m_scsiHealthData = null; // SCSI health data is not stored.
            m_smartData = smartData;
            // The timestamp is taken at construction, not at save.
            m_timeStamp = timeStamp();
        }

        // Public Methods

        public Object getData() {
            // Gives the SMART data whenever SCSI data is absent; newHealthRecord compares these
            // values.
            return null !=m_scsiHealthData ? m_scsiHealthData : m_smartData;
        }

        public ScsiHealthData getScsiHealthData() {
            return m_scsiHealthData;
        }

        public int getSequenceNumber() {
            return m_sequenceNumber;
        }

        public SmartData getSmartData() {
            return m_smartData;
        }

        public Date getTime() {
            // Turns stored seconds back into milliseconds; sub-second precision is lost in
            // storage.
            return new Date(m_timeStamp *1000L);
        }

        public void save(final RandomAccessFile target) throws IOException {
            // A fresh zero-filled buffer, so flags start at 0, only the bits for present data get
            // set and unused bytes stay zero.
            final ByteBuffer buffer = ByteBuffer.wrap(new byte[Constants.SIZE]).order(ByteOrder.LITTLE_ENDIAN);

            ByteBufferUtil.putUnsignedIntValue(buffer, Indexes.SIGNATURE, Constants.SIGNATURE);
            ByteBufferUtil.putUnsignedShortValue(buffer, Indexes.VERSION, Constants.VERSION);
            buffer.putInt(Indexes.SEQUENCE_NUMBER, m_sequenceNumber);
            ByteBufferUtil.putUnsignedIntValue(buffer, Indexes.TIME_STAMP, m_timeStamp);

            if (null !=m_scsiHealthData) {
                saveScsiHealthData(buffer, m_scsiHealthData);
            }
            if (null !=m_smartData) {
                saveSmartHealthData(buffer, m_smartData);
            }

            // Each record writes itself at its own slot and overwrites any record already there
            // with that number.
            target.seek(DeviceHealthHistory.getOffset(m_sequenceNumber));
            target.write(buffer.array());
        }
    }

    /**
     * Binds Cache to Record by reading one record from the file on each cache miss.
     */
    private static final class RecordCache extends Cache<Record> {
        // Constructors

        public RecordCache(final File targetFile) {
            super(targetFile);
        }

        // Cache Methods

        /**
         * @see com.pelravex.management.server.health.DeviceHealthHistory.Cache#loadRecord(java.io.RandomAccessFile, int)
         */
        @Override
        protected Record loadRecord(final RandomAccessFile target, final int sequenceNumber)
        throws DataFormatException, IOException {
            if (1 > sequenceNumber) {
                throw new IllegalArgumentException(RESOURCES.getString("sequenceNumber.invalid.message",
                        Integer.valueOf(sequenceNumber)));
            }

            final long offset = DeviceHealthHistory.getOffset(sequenceNumber);

            // The offset must leave a full record before the end of the file, or the read is
            // refused rather than running into EOF.
            if (offset < Header.Constants.SIZE || offset > (target.length() -Record.Constants.SIZE)) {
                throw new IndexOutOfBoundsException(RESOURCES.getString("offset.outOfBounds.message",
                        Long.valueOf(offset), Long.valueOf(target.length())));
            }

            target.seek(offset);

            final byte[] data = new byte[Record.Constants.SIZE];

            target.readFully(data);

            // Little-endian to match what Record.save writes.
            final ByteBuffer buffer = ByteBuffer.wrap(data, 0, Record.Constants.SIZE)
                    .order(ByteOrder.LITTLE_ENDIAN);

            return new Record(buffer);
        }
    }
}
