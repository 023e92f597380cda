package com.pelravex.attomgtd.health;

import com.pelravex.attomgtd.configuration.ConfigurationManager;
import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.vda.Device;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;

/**
 * A class that provides a binary file-based store for health records.
 * <p>There will be one health data history file for each device that has been seen. The history files
 * will be stored in a directory named &quot;health&quot; under the location given by the log configuration.</p>
 * <p>The name of the history file is composed of 3 elements: the vendor, name and serial number of the
 * <code>Device</code> object. The characters &quot;:&quot;, &quot;\&quot; and &quot;/&quot; will be removed
 * before they are used. The format of the filenames is below.</p>
 * <code>&lt;vendor&gt;_&lt;product&gt;_&lt;serial&gt;.health</code>
 * <p>This is the structure of the binary file backing store. All integers use little endian byte ordering.</p>
 * See <code>Header</code> for details of the file header. <code>Entry<sub>n</sub></code> represents
 * the nth chronological entry; see <code>BinaryHealthRecord</code> for the complete definition of a record.
 * <br /><br />
 * <table border="1">
 * <tr><th bordercolor="white">Header</th><th bordercolor="white">Entry<sub>1</sub></th><th bordercolor="white">Entry<sub>n</sub></th></tr>
 * </table>
 */
final class FileBackingStore implements BackingStore {

  // ======================================================================
  // Constants
  // ======================================================================

  private static final String SEPARATOR = "_";
  /**
   * US-ASCII is used for both the header strings and the signature, so each character takes
   * exactly one byte and the field lengths are byte counts.
   */
  private static final String SUFFIX = ".health";
  private static final String ENCODING = "US-ASCII";
  /**
   * Every buffer read from or written to the file must use this order; load wraps record bytes
   * with it as well as the header.
   */
  static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
  private static final File HISTORY_DIRECTORY;
  private static final SmartHealthComparator SMART_COMPARATOR = SmartHealthComparator.getInstance();
  private static final ScsiHealthComparator SCSI_COMPARATOR = ScsiHealthComparator.getInstance();

  // ======================================================================
  // Static Initializers
  // ======================================================================

  static {
    final NotificationConfig config = ConfigurationManager.getInstance().getConfiguration();
    final File logDirectory = new File(config.getLogConfiguration().getFile());
    // A null path from the configuration makes new File throw, so the class fails to initialize
    // rather than leaving this null.
    HISTORY_DIRECTORY = (null != logDirectory ? new File(logDirectory, "health") : null);
    if (null != HISTORY_DIRECTORY && !HISTORY_DIRECTORY.isDirectory()) {
      // mkdir creates only the final "health" element, so the log location must already exist. Its
      // result is not checked, so a directory that could not be made surfaces as an IOException
      // when the store first writes.
      HISTORY_DIRECTORY.mkdir();
    }
  }

  // ======================================================================
  // Inner Classes
  // ======================================================================

  /**
   * A class used to encapsulate the data in the file header.
   */
  private static class Header {

    // ======================================================================
    // Constants
    // ======================================================================

    private static final int DEVICE_VENDOR_LENGTH = 8;
    private static final int DEVICE_NAME_LENGTH = 16;
    private static final int DEVICE_SERIAL_LENGTH = 32;
    /**
     * The signature occupies 4 bytes. putInt writes its low 32 bits and the reader masks getInt to
     * an unsigned long, so both sides compare the same value.
     */
    private static final long SIGNATURE = signatureValue("HHDR");
    /**
     * Fixed header size. indexBackingFile subtracts it from the file length before counting
     * records.
     */
    private static final int SIZE = 512;
    private static final int VERSION = 1;

    private static final int SIGNATURE_INDEX = 0;
    /**
     * Field layout in bytes: signature 0-3, version 4-5, vendor 6-13, name 14-29, serial 30-61.
     * The rest of the 512 bytes stays zero.
     */
    private static final int VERSION_INDEX = SIGNATURE_INDEX + Integer.SIZE / Byte.SIZE;
    private static final int DEVICE_VENDOR_INDEX = VERSION_INDEX + Short.SIZE / Byte.SIZE;
    private static final int DEVICE_NAME_INDEX = DEVICE_VENDOR_INDEX + DEVICE_VENDOR_LENGTH;
    private static final int DEVICE_SERIAL_INDEX = DEVICE_NAME_INDEX + DEVICE_NAME_LENGTH;

    // ======================================================================
    // Instance Variables
    // ======================================================================

    private final ByteBuffer buffer;

    // ======================================================================
    // Constructors
    // ======================================================================

    /**
     * A constructor used to validate and convert the contents of a file header.
     * @param target The <code>RandomAccessFile</code> from which the header
     * data will be read. The header is read from the beginning of the file.
     * @exception DataFormatException The data read is not a valid file header.
     * @exception IOException An I/O exception occurred.
     */
    public Header(
      final RandomAccessFile target)
      throws DataFormatException, IOException {
      long signature;
      int version;

      // Read the header from the file.
      target.seek(0);
      final byte[] data = new byte[SIZE];
      // readFully throws EOFException when the file is shorter than 512 bytes, so a truncated
      // header surfaces as a plain IOException, not a DataFormatException.
      target.readFully(data);
      buffer = ByteBuffer.wrap(data, 0, data.length).order(BYTE_ORDER);

      // Validate the signature.
      signature = buffer.getInt(SIGNATURE_INDEX) & 0xffffffffL;
      // The stored value was masked to an unsigned long above, so a set high bit cannot make it
      // negative and fail the comparison.
      if (SIGNATURE != signature) {
        throw new DataFormatException(new StringBuilder().append("The signature of 0x").append(Long.toHexString(signature)).append(" is invalid").toString());
      }

      // Validate the version.
      version = buffer.getShort(VERSION_INDEX) & 0xffff;
      // Only version 1 is accepted. indexBackingFile reports a file with any other version as
      // corrupted.
      if (VERSION != version) {
        throw new DataFormatException(new StringBuilder().append("The version of ").append(Integer.toString(version)).append(" is invalid").toString());
      }
    }

    /**
     * A constructor used to initialize a new header.
     * @param deviceVendor The value that will be used for the vendor.
     * @param deviceName The value that will be used for the name.
     * @param deviceSerial The value that will be used for the serial number.
     * @exception IOException One of the supplied values could not be encoded.
     */
    public Header(
      final String deviceVendor,
      final String deviceName,
      final String deviceSerial)
      throws IOException {
      // The new array is zero-filled, so strings shorter than their field leave trailing zero
      // bytes, and unused header space is zero.
      buffer = ByteBuffer.wrap(new byte[SIZE], 0, SIZE).order(BYTE_ORDER);
      buffer.putInt(SIGNATURE_INDEX, (int) SIGNATURE);
      buffer.putShort(VERSION_INDEX, (short) VERSION);
      // Each value is cut to its field (8, 16 and 32 bytes).
      putString(buffer, DEVICE_VENDOR_INDEX, DEVICE_VENDOR_LENGTH, deviceVendor);
      putString(buffer, DEVICE_NAME_INDEX, DEVICE_NAME_LENGTH, deviceName);
      putString(buffer, DEVICE_SERIAL_INDEX, DEVICE_SERIAL_LENGTH, deviceSerial);
    }

    // ======================================================================
    // Methods
    // ======================================================================

    /**
     * Get the device name for the current file.
     * @return The name of the device.
     * @exception IOException An I/O exception occurred.
     */
    public String getDeviceName()
      throws IOException {
      // The whole field is decoded, so trailing zero padding appears as NUL characters in the
      // returned string.
      return getString(buffer, DEVICE_NAME_INDEX, DEVICE_NAME_LENGTH);
    }

    /**
     * Get the serial number for the current file.
     * @return The serial number of the device.
     * @exception IOException An I/O exception occurred.
     */
    public String getDeviceSerial()
      throws IOException {
      return getString(buffer, DEVICE_SERIAL_INDEX, DEVICE_SERIAL_LENGTH);
    }

    /**
     * Get the vendor for the current file.
     * @return The vendor of the device.
     * @exception IOException An I/O exception occurred.
     */
    public String getDeviceVendor()
      throws IOException {
      return getString(buffer, DEVICE_VENDOR_INDEX, DEVICE_VENDOR_LENGTH);
    }

    /**
     * Get the version used for the current file.
     * @return The version for the current file.
     */
    public int getVerson() {
      return buffer.getShort(VERSION_INDEX) & 0xffff;
    }

    /**
     * Get the raw data for the header. This is the data that would be written to a file.
     * @return The raw data for the header.
     */
    public byte[] getRawData() {
      // Returns the backing array itself, always 512 bytes, because both constructors wrap a full
      // header-size array.
      return buffer.array();
    }
  }

  // ======================================================================
  // Instance Variables
  // ======================================================================

  // Use the unique ID of the device as the file name.
  private final File backingFile;
  private final String uniqueId;
  private final String vendor;
  private final String name;
  private final String serial;
  /**
   * Refreshed from the file length on every public call, so it reflects records appended through
   * another instance for the same file.
   */
  private volatile int recordCount;

  /**
   * With "rws", each write reaches the storage device, content and metadata, before the call
   * returns.
   */
  private static final String FILE_WRITE_MODE = "rws"; // read, write, synchronous - both content and metadata
  private static final String FILE_READ_MODE = "r";

  // ======================================================================
  // Constructors
  // ======================================================================

  /**
   * A constructor used to create a new instance of a health data file store.
   * This constructor will use the fields of the <code>Device</code> object
   * to construct a unique name for the file.
   * @param device A <code>Device</code> object that contains information about
   * the device.
   * @exception IOException An I/O exception occurred.
   */
  public FileBackingStore(
    final Device device)
    throws IOException {

    if (HISTORY_DIRECTORY == null) {
      throw new IOException(new StringBuilder().append("The health log directory parameter is null.").toString());
    }
    if (device == null) {
      throw new IllegalArgumentException();
    }

    // Use the vendor, name and serial number to construct a unique file name for the backing store.
    vendor = device.getVendor();
    name = device.getName();
    // Colons are stripped from the serial only. Backslashes and slashes are stripped from the
    // whole identifier below.
    serial = device.getSerialNumber().replace(":", "");

    // Example: vendor "A/B", name "X" and serial "1:2" give "AB_X_12", stored as "AB_X_12.health".
    uniqueId = new String(new StringBuilder().append(vendor).append(SEPARATOR).append(name).append(SEPARATOR).append(serial).toString()).replace("\\", "").replace("/", ""); //$NON-NLS-1$

    // If the vendor, name and serial number were all empty, only the two separators remain,
    // which would not identify a device.
    if (uniqueId.length() == 2) {
      throw new IllegalArgumentException(new StringBuilder().append("Invalid unique device identifier: ").append(uniqueId).toString());
    }

    // Set the name and make sure the index is up-to-date.
    backingFile = new File(HISTORY_DIRECTORY, new StringBuilder().append(uniqueId).append(SUFFIX).toString());
    // Passing false indexes an existing file without creating one, so a store for a new device
    // leaves nothing on disk until the first save.
    synchronizeWithFile(false);
  }

  // ======================================================================
  // Private Methods
  // ======================================================================

  /**
   * Ensure that the backing file exists when writing and the record count is in sync.
   * @param append If this parameter is <code>true</code> and the file does not exist, it
   * will be created.
   * @exception IOException An I/O exception occurred or the file is corrupted.
   */
  private void synchronizeWithFile(
    final boolean append)
    throws IOException {
    RandomAccessFile raf;
    byte[] rawData;

    // If the file needs to be appended, but it doesn't exist, create it and write the header.
    if (append && !backingFile.exists()) {
      // The header is written only when the file is absent, so an existing file keeps its header
      // and records.
      raf = new RandomAccessFile(backingFile, FILE_WRITE_MODE);
      try {
        raf.seek(0);
        rawData = new Header(vendor, name, serial).getRawData();
        raf.write(rawData);
      } finally {
        raf.close();
      }
    }

    // Synchronize the file.
    indexBackingFile();
  }

  /**
   * Validate the header of the backing file of health records and update the number of entries.
   * @exception IOException An I/O exception occurred.
   */
  private void indexBackingFile()
    throws IOException {
    long recordsLength;
    RandomAccessFile raf;

    // Check if the file does not exist and set the state accordingly. This should be called after the file has been
    // created, if it is your intent to append to it.
    if (!backingFile.exists()) {
      recordCount = 0;
    } else {
      // Opened read-only, so indexing never creates or changes the file.
      raf = new RandomAccessFile(backingFile, FILE_READ_MODE);
      try {
        // Read and validate the file header.
        new Header(raf);

        // The file should only store complete records after the header, so the remaining
        // length divided by the record size gives the number of records.
        recordsLength = raf.length() - Header.SIZE;

        // Integer division drops a trailing partial record. Example: a file of 512 bytes plus two
        // and a half record sizes counts 2 records.
        recordCount = (int) (recordsLength / BinaryHealthRecord.getSize());

      }
      // Convert the data format exception to an I/O exception.
      catch (final DataFormatException dfe) {
        // The cast is needed because initCause returns Throwable. The DataFormatException is kept
        // as the cause.
        throw (IOException) new IOException(new StringBuilder().append("The health file for device '").append(serial).append("' is corrupted").toString())

                                                               .initCause(dfe);
      }
      // Clean up in the event of an  error.
      finally {
        raf.close();
      }
    }
  }

  /**
   * Get the file offset for a particular chronological entry in the log.
   * @param sequenceNumber The sequence number. The first entry in the file will be at index &quot;1&quot;.
   * @return The file offset at which the health record at the given index begins.
   */
  private static long getOffset(
    final int sequenceNumber) {
    // Strip off the 0 element.
    return sequenceNumber * BinaryHealthRecord.getSize();
  }

  // ======================================================================
  // Public Methods
  // ======================================================================

  /**
   * Get the unique identifier of this device. The unique identifier plus the suffix ".health" will be the
   * file name.
   */
  public String getUniqueId() {
    return uniqueId;
  }

  /**
   * Get the number of health records stored for the device.
   * @return The number of health records.
   * @throws IOException An I/O exception occurred.
   */
  public int getRecordCount()
    throws IOException {
    // Re-reads the file length on each call, so the count includes records written since the last
    // call.
    synchronizeWithFile(false);
    return recordCount;
  }

  /**
   * Save the health data associated with the device for this object. SCSI health data is not stored.
   * @param scsiHealthData SCSI health data.
   * @param smartData SMART health data.
   * @exception IOException An I/O exception occurred.
   */
  public void save(
    final ScsiHealthData scsiHealthData,
    final SmartData smartData)
    throws IOException {

    int seqNum;
    long offset;
    RandomAccessFile raf;
    byte[] rawData;

    // Only SMART records are stored.
    if (null != scsiHealthData) {
      // SCSI data returns here before the file is touched, so such a call creates no file and no
      // record.
      return;
    }

    // Creates the file with its header if it is missing, then recounts, so the sequence number
    // below follows the last complete record in the file.
    synchronizeWithFile(true);

    // Set the sequence number for the new record.
    seqNum = recordCount + 1;
    // Example: with 3 records stored, the new record gets sequence number 4 and is written at
    // getOffset(4).
    offset = getOffset(seqNum);

    // Append the new record to the end of the file.
    raf = new RandomAccessFile(backingFile, FILE_WRITE_MODE);
    try {
      raf.seek(offset);
      rawData = new BinaryHealthRecord(seqNum, scsiHealthData, smartData).getEncodedData();
      raf.write(rawData, 0, rawData.length);
      // The count is raised only after write returns. If the write throws, recordCount keeps its
      // old value.
      recordCount += 1;
    } finally {
      raf.close();
    }
  }

  /**
   * Load a health data record from the store.
   * @param sequenceNumber The sequence number of the entry to load (starting from index 1). A value of 0 will return the last
   * record in the file. If the supplied sequence number is larger than the largest index in the file, an <code>IndexOutOfBoundsException</code> will be thrown.
   * @return The health data for this device associated with the specified sequence number, or <code>null</code> if the store is empty.
   * @exception IOException An I/O exception occurred.
   * @exception IndexOutOfBoundsException The sequence number is not between the value of 0 and the value of the sequence number associated with
   * the last health data record in the store.
   */
  public HealthRecord load(
    final int sequenceNumber)
    throws IOException, IndexOutOfBoundsException {
    int newSeq;
    int previousSeq;
    BinaryHealthRecord requested;
    BinaryHealthRecord previous;
    Object diff;
    long offset;
    byte[] recordData;
    RandomAccessFile raf;

    // Make sure the record count is up-to-date before checking the bounds.
    synchronizeWithFile(false);
    // 0 means "latest", so on an empty store load(0) passes this check and returns null below. Any
    // positive number on an empty store is out of bounds.
    if (sequenceNumber < 0 || sequenceNumber > recordCount) {
      throw new IndexOutOfBoundsException(new StringBuilder().append("Index: ").append(sequenceNumber).append(" is out of bounds from 0 to ").append(recordCount).toString());
    }

    // Deal with the edge case of no records.
    if (recordCount == 0) {
      return null;
    }

    // Setup the entry number to access.
    newSeq = (sequenceNumber == 0 ? recordCount : sequenceNumber);

    // Seek to the first entry for the health record, create a binary record from the data in the file.
    offset = getOffset(newSeq);
    // Example: load(0) with 5 records reads record 5, and the returned HealthRecord carries 5,
    // never 0.
    recordData = new byte[BinaryHealthRecord.getSize()];

    // Access the file and read the binary data.
    raf = new RandomAccessFile(backingFile, FILE_READ_MODE);
    try {
      raf.seek(offset);
      raf.readFully(recordData);

      // Convert the binary data into a binary health record and get the record before it.
      requested = new BinaryHealthRecord(ByteBuffer.wrap(recordData).order(BYTE_ORDER));
      previous = null;

      // The the health record immediately before the requested record.
      previousSeq = newSeq - 1;
      // Record 1 has no predecessor, so its HealthRecord carries a null difference object.
      if (previousSeq != 0) {
        offset = getOffset(previousSeq);
        recordData = new byte[BinaryHealthRecord.getSize()];

        // Read the binary data.
        raf.seek(offset);
        raf.readFully(recordData);
        previous = new BinaryHealthRecord(ByteBuffer.wrap(recordData).order(BYTE_ORDER));
      }

      // Create a health record from the data that was loaded; comparing the current health record
      // with the previous one (for SMART records).
      diff = null;

      // The requested object contains a SMART health data record.
      final SmartData data = requested.getSmartData();

      // Check if a previous record was retrieved.
      if (previous != null) {
        // Differences are taken from the earlier record to the requested one, in that argument
        // order.
        diff = SMART_COMPARATOR.differences(previous.getSmartData(), data);
      }

      // Create a health record object with the changes since the previous record, if any.
      return new HealthRecord(requested.getTimeStamp(), newSeq, data, diff);

    }
    // Convert the data format exception to an I/O exception.
    catch (final DataFormatException dfe) {
      // Only the message is kept here, unlike in indexBackingFile, which attaches the
      // DataFormatException as the cause.
      throw new IOException(dfe.getMessage());
    }
    finally {
      raf.close();
    }
  }

  /**
   * Convert the first four characters of a string to a <code>long</code> used to signify the type of record.
   * Each character is shifted by <code>8 * (1 - index)</code> bits and the results are added.
   * @param signature The <code>String</code> from which the signature will be derived.
   * @return A number that represents the signature.
   */
  static long signatureValue(final String signature) {
    try {
      long value = 0L;
      final byte[] data = signature.getBytes(ENCODING);
      // Only the first four bytes are used. A string shorter than four characters throws
      // ArrayIndexOutOfBoundsException.
      for (int index = 0; index < 4; index += 1) {
        value += data[index] << (8 * (1 - index));
      }
      return value;
    } catch (final UnsupportedEncodingException exception) {
      // Every Java platform must support US-ASCII, so this branch is not expected to run.
      throw new RuntimeException(exception.getMessage());
    }
  }

  // ======================================================================
  // Static Methods
  // ======================================================================

  /**
   * Add a string to a binary buffer at the specified index.
   * @param buffer The buffer into which the string will be put.
   * @param index The index at which data will be written.
   * @param length The field's length: bytes of the string past it are not written.
   * @param str The string to add to the buffer.
   * @exception IOException The supplied string could not be encoded.
   */
  private static void putString(
    final ByteBuffer buffer,
    final int index,
    final int length,
    final String str)
    throws IOException {
    final byte[] data = str.getBytes(ENCODING);
    // Moves the buffer's position as a side effect. The absolute getInt and getShort calls
    // elsewhere do not depend on it.
    buffer.position(index);
    buffer.put(data, 0, Math.min(data.length, length));
  }

  /**
   * Get a string that starts at the specified index in a binary buffer.
   * @param buffer The buffer from which the data will be obtained.
   * @param index The index at which data will be read.
   * @param length The number of bytes to read.
   * @return A <code>String</code> built from the bytes retrieved in the buffer.
   * @exception IOException The data could not be decoded.
   */
  private static String getString(
    final ByteBuffer buffer,
    final int index,
    final int length)
    throws IOException {
    final byte[] dest = new byte[length];
    buffer.position(index);
    buffer.get(dest, 0, length);
    return new String(dest, ENCODING);
  }
}
