/*
 * Models a SCSI peripheral found while probing the system, and sends raw command descriptor blocks
 * to it. A static block registers Factory with SystemObject. Factory.probe picks the best result
 * from the registered factories, or falls back to a built-in switch that maps the reported device
 * type to a subclass, and then starts the winning Probe, which hooks storage subclasses to
 * StorageMediaManager. sendCommand tries a host's pass-through service first, then the Linux sg
 * node path in sendLinuxCommand, and otherwise copies its buffers into arrays for the native
 * SendCommand0. Bus, target and LUN come from the Properties each instance holds.
 */
package com.pelravex.system.device.scsi;

import com.pelravex.service.host.ScsiPassthruService;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.storage.StorageMediaManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ScsiDevice extends Device  {
    private static final String INTERFACE_TYPE = "SCSI";

    private final String location;
    private final String vendorID;
    private final String revision;

    public final Properties properties;

    /**
     * Direction codes passed to SendCommand0. A Boolean direction of TRUE maps to XFER_TO_TARGET,
     * FALSE maps to XFER_TO_INITIATOR, and null maps to XFER_NONE.
     */
    private static final int XFER_TO_INITIATOR = -1;
    private static final int XFER_TO_TARGET = 1;
    private static final int XFER_NONE = 0;


    static {
        // Registers Factory as the factory for the ScsiDevice base class when this class is
        // initialized.
        SystemObject.registerBaseClassFactory(ScsiDevice.class, new Factory());
    }


    /**
     * Constructs a {@link ScsiDevice}.  This constructor can only be
     * called from the package in which {@link ScsiDevice} actually
     * lives or by subclasses.  Instances of {@link ScsiDevice} will
     * thus only come from {@link Factory#probe(Device, SystemObject.Handle, Properties)}.
     */
    ScsiDevice(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties) {
        // A null product id falls back to the name "SCSI device".
        super(parent, handle, properties.getProductId() != null ? properties.getProductId() : "SCSI device", properties);

        // Builds the location text, where -1 marks an unknown value. For example, bus 0, target 3
        // and LUN -1 give "Bus: 0  Target: 3  LUN: Unknown", while bus -1 drops the bus part
        // entirely.
        StringBuilder buf = new StringBuilder(50);
        int bus = properties.getBusNumber();

        if (bus != -1) buf.append("Bus: ").append(Integer.toString(bus)).append("  ");

        buf.append("Target: ");
        long t = properties.getTargetID();
        if (t != -1) buf.append(Long.toString(t));
        else buf.append("Unknown");

        buf.append("  LUN: ");
        t = properties.getLun();
        if (t != -1) buf.append(Long.toString(t));
        else buf.append("Unknown");

        location = buf.toString();

        // A missing vendor id or revision reads back as "unknown" rather than null.
        String prop = properties.getVendorId();
        vendorID = prop != null ? prop : "unknown";

        prop = properties.getRevision();
        revision = prop != null ? prop : "unknown";

        this.properties = properties;
    }


    public String getVendorName() {
        return vendorID;
    }


    public String getRevision() {
        return revision;
    }


    /**
     * Fallback text for types that have no subclass; each subclass overrides it with a fixed name.
     */
    public String getDeviceType() {
        return "Unknown SCSI device (type " + properties.getDeviceType() + ")";
    }


    public final String getInterfaceType() {
        return INTERFACE_TYPE;
    }


    public final String getLocation() {
        return location;
    }


    /**
     * Direction TRUE sends data to the target, FALSE reads into data, and null moves no data. On
     * every path the cdb is read from its position to its limit, and its position is advanced.
     */
    public final ScsiCommandResult sendCommand(ByteBuffer cdb, ByteBuffer data, Boolean direction, int timeo) throws IOException {
        // A device of a remote host is reached through its host's pass-through service; read data
        // lands at the buffer's position, whose limit then ends at the bytes transferred.
        ScsiPassthruService remote = getHost() != null ? getHost().getService(ScsiPassthruService.class) : null;
        if (remote != null) {
            byte[] cdbArray = new byte[cdb.remaining()];
            cdb.get(cdbArray);
            ScsiCommandResult scr = remote.sendScsiCommand((int)getHandle(), cdbArray, data, direction == Boolean.TRUE ? com.pelravex.system.remote.DataPhase.OUT : direction == Boolean.FALSE ? com.pelravex.system.remote.DataPhase.IN : com.pelravex.system.remote.DataPhase.NONE, timeo);
            if (direction == Boolean.FALSE) data.limit(data.position() + (int)Math.min(scr.getTransferCount(), data.remaining()));
            return scr;
        }
        // Local Linux commands go through the sg device node instead of the native call.
        if (OperatingSystem.getInstance().isLinux()) return sendLinuxCommand(cdb, data, direction, timeo);

        // Other platforms need plain arrays for the native call, so the cdb is copied out and data
        // gets an array sized to its remaining bytes.
        byte[] cdbArray = new byte[cdb.remaining()];
        cdb.get(cdbArray);
        byte[] dataArray = data != null ? new byte[data.remaining()] : null;

        // Only outgoing data is copied in; for reads the array starts zeroed and is filled by the
        // device.
        if (direction == Boolean.TRUE) data.get(dataArray);

        ScsiCommandResult scr = sendCommand(cdbArray, dataArray, direction, timeo);

        if (direction == Boolean.FALSE) {
            // When data has a nonzero position, a slice starting at that position is filled
            // instead. The read bytes then land at the caller's position in the shared content,
            // and the caller's own position and limit are left as they were.
            if (data.position() != 0) data = data.slice();

            // Copies no more than the array holds, then flips so the filled buffer reads from 0 to
            // the copied count. For example, a 512-byte buffer whose command transferred 36 bytes
            // ends with limit 36.
            data.put(dataArray, 0, (int)Math.min(scr.getTransferCount(), dataArray.length)).flip();
        }

        return scr;
    }


    /**
     * Talks to the Linux SCSI generic node using a 36-byte header in native byte order. Offset 4
     * holds the reply length, offset 16 holds the flags, and the last 16 bytes receive sense data.
     * The header, cdb and any outgoing data go out in one write, and one read then returns the
     * header, the sense bytes and the incoming data.
     */
    private ScsiCommandResult sendLinuxCommand(ByteBuffer cdb, ByteBuffer data, Boolean direction, int timeo) throws IOException {
        ByteBuffer sgHeader = ByteBuffer.allocate(36).order(ByteOrder.nativeOrder());

        // The node comes from the raw property "sg"; a device without that property cannot use
        // this path.
        File sgNode = (File)properties.getRawProperties().get("sg");
        if (sgNode == null) throw new IOException("The SCSI generic driver is not attached to this device");



        RandomAccessFile file = new RandomAccessFile(sgNode, "rw");
        ByteBuffer senseData;
        long transfered;
        try {

            // The reply covers the header plus, for reads, room for the incoming data. For
            // example, a 512-byte read expects 36 + 512 = 548 bytes.
            int reply_len = sgHeader.capacity() + (direction == Boolean.FALSE ? data.remaining() : 0);

            sgHeader.putInt(4, reply_len);
            sgHeader.putInt(16, cdb.remaining() == 12 ? 1 : 0); // flags a 12-byte cdb


            // bufsize also sizes the reply buffer, while osize leaves out the read space. A 6-byte
            // cdb with a 512-byte read therefore writes 36 + 6 = 42 of the 554 bytes.
            int bufsize = sgHeader.capacity() + cdb.remaining() + (data != null ? data.remaining() : 0);
            int osize = direction == Boolean.FALSE ? bufsize - data.remaining() : bufsize;


            byte[] io = new byte[bufsize];
            // All 36 header bytes are copied; they are zero apart from the reply length and the
            // flag set above.
            ByteBuffer composite = ByteBuffer.wrap(io).put(sgHeader).put(cdb);

            // Data is appended only when osize reaches past the cdb, which never happens for
            // reads.
            if (osize > composite.position()) composite.put(data);

            file.write(io, 0, osize);


            senseData = ByteBuffer.allocate(16);

            // Limiting the header to its first 20 bytes separates the header fields from the 16
            // sense bytes that follow them in the reply.
            sgHeader.clear().limit(sgHeader.limit() - senseData.capacity());

            // A short reply is treated as an error instead of parsing a partial header.
            int in = file.read(io, 0, reply_len);
            if (in != reply_len) {
                System.err.println("Expected SCSI reply length: " + reply_len + ", got: " + in);
                throw new IOException("Command result underrun");
            }


            sgHeader.put(io, 0, sgHeader.limit());
            senseData.put(io, sgHeader.limit(), senseData.remaining());

            // The length at offset 0 includes the 36-byte header, so subtracting it gives the data
            // count, read as unsigned. For example, 548 yields 512.
            transfered = ((long)sgHeader.getInt(0) & 0xFFFFFFFFL) - sgHeader.capacity();

            if (direction == Boolean.FALSE) {
                // Incoming data sits after the header and sense bytes, at offset 36. The flip
                // leaves it readable from 0 to the new limit, for example limit 512 for a buffer
                // that started at position 0.
                data.limit(data.position() + (int)transfered);

                data.put(io, sgHeader.limit() + senseData.limit(), data.remaining());
                data.flip();
            }
        } finally {
            // The node is closed even when the write, the read or the parsing throws.
            file.close();
        }


        int result = sgHeader.getInt(12);
        int bitfield = sgHeader.getInt(16);

        // Bits 1-5 hold the target status shifted down by one bit, which is restored here; bits
        // 6-13 hold the host status and bits 14-21 the driver status. For example, a field value
        // of 1 gives 0x02, which is STATUS_CHECK_CONDITION.
        byte target_status = (byte)(((bitfield >> 1) & 0x1F) << 1);
        byte host_status = (byte)((bitfield >> 6) & 0xFF);
        byte driver_status = (byte)((bitfield >> 14) & 0xFF);

        // 2 is TASK_COMPLETE and 1 is SERVICE_DELIVERY_OR_TARGET_FAILURE. A nonzero driver status
        // on its own still counts as complete.
        int response = result == 0 && host_status == 0 ? 2 : 1;

        if (response != 2) System.err.println("SCSI command result: " + result + ", host status: " + host_status + ", driver status: " + driver_status);
        // Sense data is exposed only for CHECK CONDITION and COMMAND TERMINATED. Otherwise the
        // buffer stays at position 16 with nothing remaining, and ScsiCommandResult, which needs
        // 16 remaining bytes, records no sense data.
        if (target_status == 0x02 || target_status == 0x22) senseData.flip();

        return new ScsiCommandResult(response, target_status, transfered, senseData);
    }


    protected final ScsiCommandResult sendCommand(byte[] cdb, byte[] data, Boolean direction, int timeo) throws IOException {
        // On Windows the command is addressed through the parent device; on other platforms this
        // device is the target.
        Device target = OperatingSystem.getInstance().isWindows() ? getParent() : this;

        int dir = direction == Boolean.TRUE ? XFER_TO_TARGET : direction == Boolean.FALSE ? XFER_TO_INITIATOR : XFER_NONE;

        // Whole arrays are passed, and a null data array is sent with length 0. Bus, target and
        // LUN come from the properties.
        return SendCommand0(target, cdb, 0, cdb.length, data, 0, data == null ? 0 : data.length, dir, timeo, properties.getBusNumber(), properties.getTargetID(), properties.getLun());
    }


    private static native ScsiCommandResult SendCommand0(Device target, byte[] cdb, int cdbOffset, int cdbLength, byte[] data, int dataOffset, int dataLength, int direction, int timeout, int busNumber, long targetID, long lun) throws IOException;


    protected static class Factory extends SystemObject.Factory  {
        /**
         * Turned on by the system property com.pelravex.system.device.scsi.verbose; it enables the
         * probe comparison messages and the unrecognized-type messages.
         */
        private static final boolean DEBUG = Boolean.getBoolean("com.pelravex.system.device.scsi.verbose");

        /**
         * Registered factories grouped by reported device type. Key -1 holds the factories offered
         * every device type.
         */
        private static final Map<Integer, Collection<ScsiDevice.Factory>> FACTORIES = new HashMap<>();


        /**
         * Registers a factory for every device type.
         */
        public static final void register(ScsiDevice.Factory factory) {
            register(factory, -1);
        }


        /**
         * Appends without checking for duplicates, so a factory registered twice is probed twice.
         */
        public static final void register(ScsiDevice.Factory factory, int deviceType) {
            Collection<ScsiDevice.Factory> c = FACTORIES.get(deviceType);

            if (c == null) {
                c = new ArrayList<>();
                FACTORIES.put(deviceType, c);
            }

            c.add(factory);
        }


        protected final SystemObject probe(SystemObject parentObject, SystemObject.Handle handle, SystemObject.Properties deviceProps) {
            ScsiDevice.Properties props = (ScsiDevice.Properties)deviceProps;
            Device parent = (Device)parentObject;

            Collection<ScsiDevice.Factory> c = null;

            // A known type consults its own factories merged with the generic ones, while type -1
            // consults only the generic ones.
            int devType = props.getDeviceType();

            if (devType == -1) c = FACTORIES.get(-1);
            else c = merge(FACTORIES.get(devType), FACTORIES.get(-1));

            // With no registered factory, the built-in probe is used directly.
            if (c == null) {
                ScsiDevice.Factory.Probe probe = probe(parent, handle, props);
                probe.start();

                return probe.getSystemObject();
            }

            ScsiDevice.Factory.Probe p1;
            // Starts from an empty probe that has no device and the lowest int score.
            ScsiDevice.Factory.Probe highest = ScsiDevice.Factory.Probe.PROBE_EMPTY;
            for (ScsiDevice.Factory f : c) {
                try {
                    p1 = f.probe(parent, handle, props);

                    // A better-ranked probe is taken only if it carries an object; otherwise it is
                    // skipped with a warning.
                    if (p1 != null && p1.compareTo(highest) > 0) {
                            if (p1.getSystemObject() != null) {
                                if (DEBUG) probeMessage(p1, highest, true);

                                highest = p1;
                            } else {
                                System.err.println("Warning: Ignoring SCSI probe with score of " + p1.getScore() + " that has no object");
                            }
                    } else {
                        if (DEBUG) probeMessage(highest, p1, false);
                    }
                } catch (Throwable th) {
                    // A failing factory is reported and skipped, so the remaining factories are
                    // still tried.
                    th.printStackTrace();
                }
            }


            // For a known type, a winner scoring below MATCH_DEVICE_TYPE gives way to the built-in
            // probe. For example, a factory scoring MATCH_VENDOR_ID (1200) loses to the built-in
            // 2400. For type -1, the best factory result stands.
            if (highest == null || highest.getScore() < ScsiDevice.Factory.Probe.MATCH_DEVICE_TYPE && devType != -1) {
                highest = probe(parent, handle, props);
            }

            // The chosen probe is started before its object is returned, which registers storage
            // devices for media events.
            highest.start();

            return highest.getSystemObject();
        }


        /**
         * Maps the reported device type to the subclass whose DEVICE_TYPE matches, with the
         * literal codes 0x04 and 0x1F matched directly. Any other type becomes a plain ScsiDevice,
         * and the result scores DEFAULT.
         */
        protected ScsiDevice.Factory.Probe probe(Device parent, SystemObject.Handle handle, ScsiDevice.Properties scsiProps) {
            ScsiDevice device = null;

            int devType = scsiProps.getDeviceType();
            switch (devType) {
                case ScsiDirectAccessDevice.DEVICE_TYPE:
                    device = new ScsiDirectAccessDevice(parent, handle, scsiProps);
                    break;

                case ScsiSequentialAccessDevice.DEVICE_TYPE:
                    device = new ScsiSequentialAccessDevice(parent, handle, scsiProps);
                    break;

                case ScsiPrinterDevice.DEVICE_TYPE:
                    device = new ScsiPrinterDevice(parent, handle, scsiProps);
                    break;

                case ScsiProcessorDevice.DEVICE_TYPE:
                    device = new ScsiProcessorDevice(parent, handle, scsiProps);
                    break;

                case 0x04:
                    device = new ScsiWormDevice(parent, handle, scsiProps);
                    break;

                case ScsiCdRomDevice.DEVICE_TYPE:
                    device = new ScsiCdRomDevice(parent, handle, scsiProps);
                    break;

                case ScsiScannerDevice.DEVICE_TYPE:
                    device = new ScsiScannerDevice(parent, handle, scsiProps);
                    break;

                case ScsiOpticalMemoryDevice.DEVICE_TYPE:
                    device = new ScsiOpticalMemoryDevice(parent, handle, scsiProps);
                    break;

                case ScsiMediumChangerDevice.DEVICE_TYPE:
                    device = new ScsiMediumChangerDevice(parent, handle, scsiProps);
                    break;

                case ScsiCommunicationsDevice.DEVICE_TYPE:
                    device = new ScsiCommunicationsDevice(parent, handle, scsiProps);
                    break;

                case ScsiStorageArrayController.DEVICE_TYPE:
                    device = new ScsiStorageArrayController(parent, handle, scsiProps);
                    break;

                case ScsiEnclosureServicesDevice.DEVICE_TYPE:
                    device = new ScsiEnclosureServicesDevice(parent, handle, scsiProps);
                    break;

                case ScsiSimplifiedDirectAccessDevice.DEVICE_TYPE:
                    device = new ScsiSimplifiedDirectAccessDevice(parent, handle, scsiProps);
                    break;

                case ScsiOpticalCardReaderDevice.DEVICE_TYPE:
                    device = new ScsiOpticalCardReaderDevice(parent, handle, scsiProps);
                    break;

                case ScsiBridgeDevice.DEVICE_TYPE:
                    device = new ScsiBridgeDevice(parent, handle, scsiProps);
                    break;

                case 0x1F:
                    device = new ScsiUnknownDevice(parent, handle, scsiProps);
                    break;

                default :
                    if (DEBUG) System.err.println("Unrecognized SCSI device: " + handle.getIdentifier());

                    device = new ScsiDevice(parent, handle, scsiProps);
            }

            return new Probe(device, ScsiDevice.Factory.Probe.DEFAULT);
        }


        protected static class Probe extends SystemObject.Factory.Probe {
            public static final int MATCH_DEVICE_TYPE = 2400;
            public static final int MATCH_VENDOR_ID = 1200;
            public static final int MATCH_PRODUCT_ID = 600;
            public static final int MATCH_REVISION_LEVEL = 300;


            /**
             * Equal to MATCH_DEVICE_TYPE, so a built-in probe's score meets the threshold that
             * probe checks before falling back.
             */
            static final int DEFAULT = MATCH_DEVICE_TYPE;


            static final ScsiDevice.Factory.Probe PROBE_EMPTY = new ScsiDevice.Factory.Probe(null, Integer.MIN_VALUE);


            final ScsiDevice scsiDevice;


            public Probe(ScsiDevice scsiDevice, int score) {
                super(scsiDevice, score);

                this.scsiDevice = scsiDevice;
            }


            /**
             * After the base start, storage subclasses register their listener, so getStorageMedia
             * follows media arrival and removal.
             */
            public void start() {
                super.start();

                if (scsiDevice instanceof ScsiStorage) {
                    ScsiStorage ss = (ScsiStorage)scsiDevice;

                    StorageMediaManager.getInstance().addStorageMediaListener(ss, ss.listener);
                }
            }
        }
    }


    /**
     * The values the constructor and the factory read; -1 marks an unknown bus, target, LUN or
     * device type.
     */
    public static interface Properties extends SystemObject.Properties, Serializable  {
        public String getProductId();


        public String getVendorId();


        public String getRevision();


        public int getDeviceType();


        public int getBusNumber();


        public long getTargetID();


        public long getLun();
    }
}
