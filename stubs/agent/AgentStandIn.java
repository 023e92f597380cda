/*
 * Stand-in for the configuration agent (cfgd), the separate program that runs on each managed
 * host and that the configuration GUI reaches through the protocol in com.pelravex.system.remote.
 * The agent is not part of this code base. This plain Java program speaks that protocol on the
 * loopback interface (SSL, port 7373 unless --port says otherwise) for the adapters of the device
 * stand-in (stubs/devices/standin.py), whose sysfs-like tree it reads:
 *
 *   login       login-init (agent UUID, versions, optional commands: NPIV, authentication types:
 *               none and OS account) and login; a null login is accepted, and an OS login with any
 *               non-empty user name
 *   host info   this machine's name and operating system (os.name, os.version, os.arch), or
 *               Windows 7 with --os windows (another host: its own agent UUID; its drivers are
 *               reported under their Windows names, e.g. Clrty8FC, esas2rad; discovery then
 *               also lists the multipath driver's virtual bus, whose multipath ioctls go to the
 *               multipath adapter's mp node)
 *   discovery   each PCI device under bus/pci/devices with its IDs from config and its driver
 *               (bus/pci/drivers, info/file_version, /sbin/modinfo), and, for an adapter with a
 *               RAID node, each mapped RAID partition as a SCSI disk of that adapter (read from the
 *               RAID firmware through the node)
 *   ioctls      hardware, RAID (VDA), multipath and NPIV ioctls are written to the adapter's
 *               host0/{hw,vda,mp} node (NPIV: host0/npiv, else hw) and answered with what the node
 *               gives back, the same write-then-read transaction the library's sysfs providers use
 *   NVRAM       read from host0/live_nvram or host0/default_nvram, written to host0/live_nvram
 *   flash       the firmware version from the host0/fw node; an update takes a flash bundle
 *               transferred with the file commands, picks the adapter's image from it as the
 *               library does and writes its script to host0/fs and its image to host0/fw
 *   SCSI        the devices of an adapter's host0/scsi_devices are discovered too, and their
 *               pass-through goes to the adapter's host0/scsi node; a RAID partition answers
 *               INQUIRY, TEST UNIT READY and READ CAPACITY(10) from its record
 *   driver parameters      see AgentDriverParameters.java
 *   files, diagnostics     see AgentFiles.java (--files DIR)
 *   notification, SNMP, health     handed to the management service, see AgentService.java
 *               (--service HOST:PORT)
 *   events      with --events-port N, the driver event datagrams that the device stand-in sends
 *               there go to every logged-in client as VDA events of their adapter (and on to
 *               127.0.0.1:M with --relay-events M, e.g. to the management service's 54415)
 *
 * Every other request is answered with the protocol's "unsupported command" error. It reports
 * protocol version 5, so the GUI offers diagnostics and SNMP (and NPIV on a Windows host).
 *
 * SSL: the key comes from the usual JSSE settings (javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword), and SSLv3, which the GUI asks for, must be enabled for the run
 * (a java.security override that removes it from jdk.tls.disabledAlgorithms).
 *
 * Usage: java -Djavax.net.ssl.keyStore=K -Djavax.net.ssl.keyStorePassword=P
 *             -Djava.security.properties=F -cp target/classes agent.AgentStandIn
 *             [--port N] [--sysfs DIR] [--files DIR] [--service HOST:PORT] [--os windows]
 *             [--events-port N] [--relay-events M]
 * The default tree is /tmp/sys. With --port 0 a free port is taken; the port is printed as
 * "Agent stand-in listening on 127.0.0.1:N".
 */
package agent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public final class AgentStandIn {

    // Opcodes (CfgdHeader)
    static final int OP_LOGIN = 1;
    static final int OP_DISCOVERY = 3;
    static final int OP_EVENT = 2;
    static final int OP_HOST = 4;
    static final int OP_HWIOCTL = 5;
    static final int OP_VDAIOCTL = 6;
    static final int OP_FILEOPEN = 8;
    static final int OP_FILECLOSE = 9;
    static final int OP_FILEIO = 10;
    static final int OP_FILEGETID = 13;
    static final int OP_FILEDELETE = 14;
    static final int OP_FILESTAT = 15;
    static final int OP_FILESYSINFO = 16;
    static final int OP_CREATEOSLOG = 17;
    static final int OP_NOTIFY = 18;
    static final int OP_NVRAM = 19;
    static final int OP_FLASH = 20;
    static final int OP_GETFLASHVER = 21;
    static final int OP_HEALTH_OPEN = 24;
    static final int OP_HEALTH_CLOSE = 25;
    static final int OP_HEALTH_PROBE = 26;
    static final int OP_HEALTH_READ = 27;
    static final int OP_SCSI_PASSTHRU = 29;
    static final int OP_MPIOCTL = 31;
    static final int OP_DIAGINFO = 32;
    static final int OP_SNMP_GET = 33;
    static final int OP_SNMP_SET = 34;
    static final int OP_SNMP_TEST = 35;
    static final int OP_SNMP_STATUS = 36;
    static final int OP_SNMP_GET_DFLT = 37;
    static final int OP_SNMP_GET_MIBS = 38;
    static final int OP_NPIV_IOCTL = 39;
    static final int RESPONSE_FLAG = 0x80000000;
    static final int EVENT_FLAGS = 0xC0000000;
    static final int ERROR_OPCODE = -1;
    static final int HEADER_SIZE = 0x20;

    // Protocol errors (CfgdException)
    static final int ERR_ERROR = 1;
    static final int ERR_NOT_CONNECTED = 3;
    static final int ERR_LOGIN_CRED = 4;
    static final int ERR_BAD_OPCODE = 7;
    static final int ERR_NO_SUCH_OBJID = 8;
    static final int ERR_IOCTL = 10;
    static final int ERR_BAD_PARAMS = 14;
    static final int ERR_FLASH_NOADAP = 20;
    static final int ERR_FLASH_ERROR = 51;
    static final int ERR_NO_DEVICE = 43;

    static final short PROTOCOL_VERSION = 5;
    static final int AGENT_VERSION = 1;
    /** Optional commands: bit 0, NPIV ioctls. */
    static final int OPTIONAL_COMMANDS = 1;

    /** SCSI pass-through service response: the device answered (SAM TASK COMPLETE). */
    static final int TASK_COMPLETE = 2;

    // Event types (CfgdEvent)
    static final int EVENT_VDA = 5;

    // System object types (CfgdSysObj)
    static final short TYPE_PCI = 1;
    static final short TYPE_SCSI = 2;
    static final short TYPE_BUS = 3;

    private final File sysfs;
    private final int port;
    private final UUID uuid;
    private final UUID instance = UUID.randomUUID();
    final AgentFiles files;
    final AgentService service;
    final AgentDriverParameters parameters;
    /** True when the host info says Windows (--os windows). */
    final boolean windows;
    /** Where the driver events come from, for the start message. */
    private String events = "";
    /** The connections that get the driver events. */
    private final List<Session> sessions = new java.util.concurrent.CopyOnWriteArrayList<Session>();

    AgentStandIn(File sysfs, int port, AgentFiles files, AgentService service, boolean windows) {
        this.sysfs = sysfs;
        this.port = port;
        this.files = files;
        this.service = service;
        this.windows = windows;
        this.parameters = new AgentDriverParameters(sysfs);
        // A Windows stand-in is another host than the default one on the same tree.
        this.uuid = UUID.nameUUIDFromBytes(("agent-standin:" + hostName() + ':' + sysfs.getAbsolutePath()
            + (windows ? ":windows" : "")).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = 7373;
        String tree = "/tmp/sys";
        String folder = null;
        String service = "127.0.0.1:1099";
        boolean windows = false;
        int eventsPort = -1;
        int relayPort = -1;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--sysfs".equals(args[i]) && i + 1 < args.length) {
                tree = args[++i];
            } else if ("--files".equals(args[i]) && i + 1 < args.length) {
                folder = args[++i];
            } else if ("--service".equals(args[i]) && i + 1 < args.length) {
                service = args[++i];
            } else if ("--os".equals(args[i]) && i + 1 < args.length && "windows".equals(args[i + 1])) {
                windows = true;
                i++;
            } else if ("--events-port".equals(args[i]) && i + 1 < args.length) {
                eventsPort = Integer.parseInt(args[++i]);
            } else if ("--relay-events".equals(args[i]) && i + 1 < args.length) {
                relayPort = Integer.parseInt(args[++i]);
            } else {
                System.err.println("Usage: AgentStandIn [--port N] [--sysfs DIR] [--files DIR] [--service HOST:PORT]"
                    + " [--os windows] [--events-port N] [--relay-events M]");
                System.exit(2);
            }
        }
        File dir = folder != null ? new File(folder) : Files.createTempDirectory("agent-files").toFile();
        AgentStandIn agent = new AgentStandIn(new File(tree), port, new AgentFiles(dir), new AgentService(service), windows);
        if (eventsPort >= 0) {
            agent.receiveEvents(eventsPort, relayPort);
        }
        agent.serve();
    }

    /** Accepts connections until the process ends; each connection gets its own thread. */
    void serve() throws IOException {
        SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        SSLServerSocket server = (SSLServerSocket) factory.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[] { "SSLv3" });
        System.out.println("Agent stand-in listening on 127.0.0.1:" + server.getLocalPort()
            + " for the devices in " + sysfs + ", files in " + files.getRoot() + ", service at " + service.getAddress()
            + events);
        System.out.flush();
        for (;;) {
            Socket socket = server.accept();
            Thread t = new Thread(new Session(socket), "session " + socket.getRemoteSocketAddress());
            t.setDaemon(true);
            t.start();
        }
    }

    static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    /** A request the agent refuses, sent back as an error packet. */
    static final class AgentError extends Exception {
        final int code;
        final String extra;
        int errorClass;
        long osError;

        AgentError(int code, String message) {
            this(code, message, null);
        }

        AgentError(int code, String message, String extra) {
            super(message);
            this.code = code;
            this.extra = extra;
        }

        /**
         * The error payload: error, class, OS error, flags, then the messages at 0x20 and the
         * additional message at 0x120.
         */
        byte[] payload() {
            ByteBuffer b = le(0x1A0);
            b.putInt(0, code);
            b.putInt(4, errorClass);
            b.putLong(8, osError);
            putString(b, 0x20, cut(getMessage()), 0x80);
            putString(b, 0x120, cut(extra), 0x80);
            return b.array();
        }

        /** A message cut so that a terminating NUL stays in its 128-byte field. */
        private static String cut(String s) {
            if (s == null) {
                return null;
            }
            byte[] data = s.getBytes(StandardCharsets.UTF_8);
            return data.length < 0x80 ? s : new String(data, 0, 0x7F, StandardCharsets.UTF_8);
        }
    }

    // ------------------------------------------------------------------------------- devices

    /** A PCI device of the tree, with its driver, and the SCSI disks seen through it. */
    static final class Adapter {
        int id;
        String address;
        File dir;
        int vendor, device, classCode, ssvid, ssid, revision, bus, dev, fn;
        String driver, driverVersion, driverVendor, driverDescription, driverFile;
    }

    static final class Disk {
        int id;
        int parent;
        String vendor, product, revision;
        int type, bus, target, lun, blockSize;
        long blocks;
        /** The adapter's SCSI pass-through node for a device of scsi_devices, else null. */
        File node;
    }

    /** Reads the tree: the PCI devices in address order, then the disks of each. */
    List<byte[]> discover() throws IOException {
        List<byte[]> records = new ArrayList<byte[]>();
        List<Adapter> adapters = adapters();
        int id = adapters.size() + 1;
        for (Adapter a : adapters) {
            records.add(pciRecord(a));
        }
        if (windows) {
            records.add(busRecord(id++, adapters.isEmpty() ? null : adapters.get(0).driverVersion));
        }
        for (Adapter a : adapters) {
            for (Disk d : disks(a)) {
                d.id = id++;
                records.add(scsiRecord(d));
            }
        }
        return records;
    }

    Adapter adapter(int id) throws IOException, AgentError {
        File[] links = new File(sysfs, "bus/pci/devices").listFiles();
        if (links != null) {
            java.util.Arrays.sort(links);
            if (id >= 1 && id <= links.length) {
                Adapter a = readAdapter(links[id - 1], null);
                a.id = id;
                return a;
            }
        }
        throw new AgentError(ERR_NO_SUCH_OBJID, "No adapter with object id " + id);
    }

    /** The Windows names of the stand-in's Linux drivers, which a host that says Windows reports. */
    static final Map<String, String> WINDOWS_DRIVERS = new HashMap<String, String>();
    static {
        WINDOWS_DRIVERS.put("ESas2Raid", "esas2rad");
        WINDOWS_DRIVERS.put("celerity8fcmp", "Clrty8FC");
        WINDOWS_DRIVERS.put("ESas2HBA", "ESas2HBA");
        WINDOWS_DRIVERS.put("fastframe", "FastFrm");
    }

    /** PCI address to driver name, from bus/pci/drivers/NAME/ADDRESS. */
    private Map<String, String> driverBindings() {
        Map<String, String> map = new HashMap<String, String>();
        File[] drivers = new File(sysfs, "bus/pci/drivers").listFiles();
        if (drivers != null) {
            for (File drv : drivers) {
                String[] names = drv.list();
                if (names != null) {
                    for (String n : names) {
                        map.put(n, drv.getName());
                    }
                }
            }
        }
        return map;
    }

    private Adapter readAdapter(File link, String driver) throws IOException {
        Adapter a = new Adapter();
        a.address = link.getName();
        a.dir = link.getCanonicalFile();
        ByteBuffer cfg = ByteBuffer.wrap(Files.readAllBytes(new File(a.dir, "config").toPath()))
            .order(ByteOrder.LITTLE_ENDIAN);
        a.vendor = cfg.getShort(0) & 0xFFFF;
        a.device = cfg.getShort(2) & 0xFFFF;
        a.revision = cfg.get(8) & 0xFF;
        a.classCode = (cfg.get(9) & 0xFF) | (cfg.get(10) & 0xFF) << 8 | (cfg.get(11) & 0xFF) << 16;
        a.ssvid = cfg.getShort(0x2C) & 0xFFFF;
        a.ssid = cfg.getShort(0x2E) & 0xFFFF;
        String[] parts = a.address.split("[:.]");
        a.bus = Integer.parseInt(parts[1], 16);
        a.dev = Integer.parseInt(parts[2], 16);
        a.fn = Integer.parseInt(parts[3], 16);
        if (driver != null) {
            a.driver = windows && WINDOWS_DRIVERS.containsKey(driver) ? WINDOWS_DRIVERS.get(driver) : driver;
            File version = new File(sysfs, "bus/pci/drivers/" + driver + "/info/file_version");
            if (version.isFile()) {
                a.driverVersion = new String(Files.readAllBytes(version.toPath()), StandardCharsets.US_ASCII).trim();
            }
            Map<String, String> info = modinfo(driver);
            a.driverVendor = info.get("author");
            a.driverDescription = info.get("description");
            a.driverFile = info.get("filename");
            if (a.driverVersion == null) {
                a.driverVersion = info.get("version");
            }
        }
        return a;
    }

    /** The fields /sbin/modinfo gives for the module, or none when there is no modinfo. */
    private static Map<String, String> modinfo(String module) {
        Map<String, String> info = new HashMap<String, String>();
        File modinfo = new File("/sbin/modinfo");
        if (!modinfo.canExecute()) {
            return info;
        }
        try {
            Process p = new ProcessBuilder(modinfo.getPath(), module).redirectErrorStream(true).start();
            String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
            p.waitFor(10, TimeUnit.SECONDS);
            for (String line : out.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    info.putIfAbsent(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } catch (IOException | InterruptedException e) {
            // no driver details then
        }
        return info;
    }

    /** The SCSI devices of an adapter: its RAID partitions, then those of its scsi_devices. */
    private List<Disk> disks(Adapter a) throws IOException {
        List<Disk> disks = raidDisks(a);
        disks.addAll(scsiDevices(a));
        return disks;
    }

    /**
     * The SCSI devices the operating system sees behind an adapter, from its host0/scsi_devices:
     * one per line, "BUS TARGET LUN TYPE VENDOR PRODUCT REVISION BLOCKS BLOCKSIZE".
     */
    private List<Disk> scsiDevices(Adapter a) throws IOException {
        List<Disk> disks = new ArrayList<Disk>();
        File list = new File(a.dir, "host0/scsi_devices");
        if (!list.isFile()) {
            return disks;
        }
        for (String line : new String(Files.readAllBytes(list.toPath()), StandardCharsets.US_ASCII).split("\n")) {
            String[] w = line.trim().split("\\s+");
            if (w.length < 9) {
                continue;
            }
            Disk d = new Disk();
            d.parent = a.id;
            d.bus = Integer.parseInt(w[0]);
            d.target = Integer.parseInt(w[1]);
            d.lun = Integer.parseInt(w[2]);
            d.type = Integer.parseInt(w[3]);
            d.vendor = w[4];
            d.product = w[5];
            d.revision = w[6];
            d.blocks = Long.parseLong(w[7]);
            d.blockSize = Integer.parseInt(w[8]);
            d.node = new File(a.dir, "host0/scsi");
            disks.add(d);
        }
        return disks;
    }

    /**
     * The disks the operating system sees on an adapter with a RAID node: one per mapped
     * partition of each RAID group, as the RAID firmware reports them.
     */
    private List<Disk> raidDisks(Adapter a) throws IOException {
        List<Disk> disks = new ArrayList<Disk>();
        File vda = new File(a.dir, "host0/vda");
        if (!vda.exists()) {
            return disks;
        }
        ByteBuffer cfg = vdaRequest(vda, 1, 1);
        String release = string(cfg, 20, 4);
        for (int g = 0; g < 256; g++) {
            ByteBuffer grp = vdaRequest(vda, 0, 0x10, setByte(32, g));
            if (grp.get(3) != 0) {
                break;
            }
            String name = string(grp, 33, 15);
            int blockSize = grp.getInt(56);
            for (int p = 0; p < 256; p++) {
                ByteBuffer part = vdaRequest(vda, 0, 0x30, setByte(32, p).andThen(b -> putString(b, 33, name, 15)));
                if (part.get(3) != 0) {
                    break;
                }
                int target = part.getShort(68);
                if (target < 0) {
                    continue;
                }
                Disk d = new Disk();
                d.parent = a.id;
                d.vendor = "ATTO";
                d.product = name;
                d.revision = release;
                d.target = target;
                d.lun = part.get(70) & 0xFF;
                d.blockSize = part.getInt(64) != 0 ? part.getInt(64) : blockSize;
                d.blocks = part.getLong(48);
                disks.add(d);
            }
        }
        return disks;
    }

    private static java.util.function.Consumer<ByteBuffer> setByte(int offset, int value) {
        return b -> b.put(offset, (byte) value);
    }

    private ByteBuffer vdaRequest(File vda, int function, int sub) throws IOException {
        return vdaRequest(vda, function, sub, b -> { });
    }

    /**
     * A RAID (HwVdaIoctl) request: function at 1, the management or configuration function at
     * 16, scan generation 0xFF (any) at 17, the rest set by the caller; 512 bytes.
     */
    private ByteBuffer vdaRequest(File vda, int function, int sub, java.util.function.Consumer<ByteBuffer> fill)
            throws IOException {
        ByteBuffer req = le(512);
        req.put(1, (byte) function);
        req.put(16, (byte) sub);
        req.put(17, (byte) 0xFF);
        fill.accept(req);
        return ByteBuffer.wrap(transact(vda, req.array())).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Writes the request to the node and reads the same number of bytes back. */
    static byte[] transact(File node, byte[] request) throws IOException {
        byte[] reply = new byte[request.length];
        try (RandomAccessFile f = new RandomAccessFile(node, "rw")) {
            f.write(request);
            f.seek(0);
            int n = 0;
            while (n < reply.length) {
                int r = f.read(reply, n, reply.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
        }
        return reply;
    }

    // ------------------------------------------------------------------------------- records

    static byte[] pciRecord(Adapter a) {
        int driverOffset = a.driver != null ? 0x50 : 0;
        ByteBuffer b = le(a.driver != null ? 0x150 : 0x50);
        header(b, a.id, 0, TYPE_PCI, driverOffset, a.address);
        b.putShort(0x40, (short) a.vendor);
        b.putShort(0x42, (short) a.device);
        b.putShort(0x44, (short) a.ssvid);
        b.putShort(0x46, (short) a.ssid);
        b.put(0x48, (byte) a.classCode);
        b.put(0x49, (byte) (a.classCode >> 8));
        b.put(0x4A, (byte) (a.classCode >> 16));
        b.put(0x4B, (byte) a.revision);
        b.put(0x4C, (byte) a.bus);
        b.put(0x4D, (byte) a.dev);
        b.put(0x4E, (byte) a.fn);
        if (a.driver != null) {
            putString(b, 0x50, a.driver, 0x20);
            putString(b, 0x70, a.driverVendor, 0x40);
            putString(b, 0xB0, a.driverDescription, 0x40);
            putString(b, 0xF0, a.driverFile, 0x40);
            putString(b, 0x130, a.driverVersion, 0x20);
        }
        return b.array();
    }

    static byte[] scsiRecord(Disk d) {
        ByteBuffer b = le(0x90);
        header(b, d.id, d.parent, TYPE_SCSI, 0, "");
        putString(b, 0x30, d.product, 0x10);
        putString(b, 0x40, d.vendor, 0x08);
        putString(b, 0x48, d.revision, 0x04);
        b.putShort(0x4C, (short) d.type);
        b.putShort(0x4E, (short) d.bus);
        b.putLong(0x50, d.lun);
        b.putInt(0x58, d.target);
        b.putInt(0x5C, d.blockSize);
        b.putLong(0x60, d.blocks);
        return b.array();
    }

    /**
     * The multipath driver's virtual bus of a Windows host (the Multipath Director): a plain
     * object of type 3 with the driver "AttoBus".
     */
    static byte[] busRecord(int id, String version) {
        ByteBuffer b = le(0x130);
        header(b, id, 0, TYPE_BUS, 0x30, "");
        putString(b, 0x30, "AttoBus", 0x20);
        putString(b, 0x50, "ATTO Technology, Inc.", 0x40);
        putString(b, 0x90, "ATTO Multipath Director", 0x40);
        putString(b, 0xD0, "attobus.sys", 0x40);
        putString(b, 0x110, version, 0x20);
        return b.array();
    }

    private static void header(ByteBuffer b, int id, int parent, short type, int driverOffset, String name) {
        b.putInt(0x00, id);
        b.putInt(0x04, parent);
        b.putShort(0x08, type);
        b.putShort(0x0A, (short) driverOffset);
        b.putInt(0x0C, b.capacity());
        putString(b, 0x10, name, 0x20);
    }

    /** Host information: string offsets, OS type and numbers, then the strings from 0x20. */
    byte[] hostInfo() {
        String osName = osName();
        String osVersion = osVersion();
        String[] v = osVersion.split("[^0-9]+");
        int major = v.length > 0 && !v[0].isEmpty() ? Integer.parseInt(v[0]) : 0;
        int minor = v.length > 1 ? Integer.parseInt(v[1]) : 0;
        int update = v.length > 2 ? Integer.parseInt(v[2]) : 0;
        int archCode = archCode();
        // Windows 7 is type 0x09; other Windows versions are "unknown Windows", 0x00.
        int type = osName.equals("Windows 7") ? 0x09 : osName.startsWith("Windows") ? 0x00
            : osName.startsWith("Mac") ? 0x20 : 0x41;
        String[] strings = { hostName(), osName, "", osVersion };
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteBuffer head = le(0x20);
        for (int i = 0; i < strings.length; i++) {
            head.putShort(i * 2, (short) (0x20 + text.size()));
            byte[] s = strings[i].getBytes(StandardCharsets.UTF_8);
            text.write(s, 0, s.length);
            text.write(0);
        }
        head.putShort(0x08, (short) type);
        head.putInt(0x0A, major);
        head.putInt(0x0E, minor);
        head.putInt(0x12, update);
        head.putShort(0x16, (short) archCode);
        head.putShort(0x18, (short) 0);
        ByteBuffer b = le(0x20 + text.size());
        b.put(head.array());
        b.put(text.toByteArray());
        return b.array();
    }

    /** The operating system the host info reports: this machine's, or Windows 7 with --os windows. */
    String osName() {
        return windows ? "Windows 7" : System.getProperty("os.name");
    }

    String osVersion() {
        return windows ? "6.1" : System.getProperty("os.version");
    }

    static int archCode() {
        String arch = System.getProperty("os.arch");
        return arch.contains("64") ? 2 : arch.matches("(x|i[3-6])86") ? 1 : 0;
    }

    /** The host information for the diagnostics archive. */
    void describeHost(java.io.PrintStream out) {
        out.println("host " + hostName());
        out.println("operating system " + osName() + " " + osVersion() + " (" + System.getProperty("os.arch") + ")");
        out.println("agent stand-in: protocol version " + PROTOCOL_VERSION + ", agent version " + AGENT_VERSION
            + ", devices in " + sysfs + ", management service at " + service.getAddress());
    }

    /** The device tree for the diagnostics archive: each PCI device with its driver, then the disks. */
    void describeDevices(java.io.PrintStream out) throws IOException {
        for (Adapter a : adapters()) {
            out.printf("%d %s %04x:%04x subsystem %04x:%04x class %06x rev %02x driver %s %s (%s, %s)%n",
                a.id, a.address, a.vendor, a.device, a.ssvid, a.ssid, a.classCode, a.revision,
                a.driver, a.driverVersion, a.driverDescription, a.driverFile);
            for (Disk d : disks(a)) {
                out.printf("  SCSI device type %d %s %s %s bus %d target %d lun %d, %d blocks of %d bytes%n",
                    d.type, d.vendor, d.product, d.revision, d.bus, d.target, d.lun, d.blocks, d.blockSize);
            }
        }
    }

    /** The PCI devices of the tree with their drivers, numbered as discovery numbers them. */
    List<Adapter> adapters() throws IOException {
        return adapters(true);
    }

    /** The PCI devices of the tree, numbered as discovery numbers them; with or without their drivers. */
    List<Adapter> adapters(boolean withDrivers) throws IOException {
        File[] links = new File(sysfs, "bus/pci/devices").listFiles();
        if (links == null) {
            throw new IOException("No devices in " + sysfs);
        }
        java.util.Arrays.sort(links);
        Map<String, String> drivers = withDrivers ? driverBindings() : new HashMap<String, String>();
        List<Adapter> adapters = new ArrayList<Adapter>();
        for (int i = 0; i < links.length; i++) {
            Adapter a = readAdapter(links[i], drivers.get(links[i].getName()));
            a.id = i + 1;
            adapters.add(a);
        }
        return adapters;
    }

    /** The adapter of the multipath driver (the one with an mp node), whose virtual bus is the Director's. */
    Adapter multipathAdapter() throws IOException, AgentError {
        for (Adapter a : adapters(false)) {
            if (new File(a.dir, "host0/mp").exists()) {
                return a;
            }
        }
        throw new AgentError(ERR_NO_SUCH_OBJID, "No multipath adapter");
    }

    /** The disk of a discovery object id, or null. */
    Disk disk(int id) throws IOException {
        List<Adapter> adapters = adapters(false);
        int next = adapters.size() + 1 + (windows ? 1 : 0);
        for (Adapter a : adapters) {
            for (Disk d : disks(a)) {
                d.id = next++;
                if (d.id == id) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * The version of the firmware's first component as the fw node reports it: an FMAPI version 1
     * header query, the component's version at 32 + 4.
     */
    static int firmwareVersion(Adapter a) throws IOException {
        ByteBuffer query = le(32 + 6 * 16);
        query.put(0, (byte) 1);
        query.put(3, (byte) 2);
        ByteBuffer answer = ByteBuffer.wrap(transact(new File(a.dir, "host0/fw"), query.array()))
            .order(ByteOrder.LITTLE_ENDIAN);
        if (answer.get(1) != 0) {
            throw new IOException("The flash interface reported status " + answer.get(1));
        }
        return answer.getInt(32 + 4);
    }

    // ------------------------------------------------------------------------------- events

    /** Sends an event to the client of a connection. */
    interface EventSender {
        void event(int type, int objectId, byte[] data);
    }

    /**
     * Receives the driver's event datagrams on 127.0.0.1:port ('ATTO' tag, PCI bus, devfn, two
     * bytes, then the event) and sends each to the logged-in clients as a VDA event of the
     * adapter at that bus and devfn; with relayPort, the datagram also goes on to that port.
     */
    void receiveEvents(int port, int relayPort) throws IOException {
        java.net.DatagramSocket socket = new java.net.DatagramSocket(port, InetAddress.getLoopbackAddress());
        events = ", driver events on 127.0.0.1:" + socket.getLocalPort()
            + (relayPort >= 0 ? " passed on to 127.0.0.1:" + relayPort : "");
        Thread t = new Thread(() -> {
            byte[] data = new byte[256];
            for (;;) {
                try {
                    java.net.DatagramPacket packet = new java.net.DatagramPacket(data, data.length);
                    socket.receive(packet);
                    if (relayPort >= 0) {
                        socket.send(new java.net.DatagramPacket(data, packet.getLength(),
                            InetAddress.getLoopbackAddress(), relayPort));
                    }
                    if (packet.getLength() < 8) {
                        continue;
                    }
                    int bus = data[4] & 0xFF;
                    int devfn = data[5] & 0xFF;
                    byte[] payload = java.util.Arrays.copyOfRange(data, 8, packet.getLength());
                    for (Adapter a : adapters(false)) {
                        if (a.bus == bus && (a.dev << 3 | a.fn) == devfn) {
                            for (Session s : sessions) {
                                s.event(EVENT_VDA, a.id, payload);
                            }
                        }
                    }
                } catch (IOException e) {
                    System.err.println("Driver event not passed on: " + e);
                }
            }
        }, "driver events");
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------------------- sessions

    /** One client connection: requests are answered in the order they arrive. */
    final class Session implements Runnable, EventSender {
        private final Socket socket;
        private volatile boolean loggedIn;
        private List<byte[]> discovered = new ArrayList<byte[]>();
        private int cursor;
        private final AgentFiles.Open open = files.new Open();
        private final AgentService.Profiles profiles = service.new Profiles(this);
        private OutputStream out;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            sessions.add(this);
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                out = s.getOutputStream();
                byte[] head = new byte[HEADER_SIZE];
                for (;;) {
                    try {
                        in.readFully(head);
                    } catch (EOFException eof) {
                        return;
                    }
                    ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    int length = h.getInt(0);
                    int opcode = h.getInt(4);
                    int tag = h.getInt(8);
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    ByteBuffer p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                    try {
                        send(out, opcode | RESPONSE_FLAG, tag, handle(opcode, p));
                    } catch (AgentError e) {
                        send(out, ERROR_OPCODE, tag, e.payload());
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        send(out, ERROR_OPCODE, tag, new AgentError(ERR_ERROR, "The agent failed: " + e).payload());
                    }
                }
            } catch (IOException e) {
                System.err.println("Connection ended: " + e);
            } finally {
                sessions.remove(this);
                open.closeAll();
                profiles.closeAll();
            }
        }

        /** Sends a packet; answers and events from other threads go out one at a time. */
        private synchronized void send(OutputStream out, int opcode, int tag, byte[] payload) throws IOException {
            ByteBuffer h = le(HEADER_SIZE);
            h.putInt(0, payload.length);
            h.putInt(4, opcode);
            h.putInt(8, tag);
            out.write(h.array());
            out.write(payload);
            out.flush();
        }

        /**
         * An event (both high opcode bits, tag 0): type at 0x00, the system object at 0x04, the
         * length of the data at 0x08, the data from 0x10. Only logged-in clients get events.
         */
        public void event(int type, int objectId, byte[] data) {
            if (!loggedIn) {
                return;
            }
            ByteBuffer b = le(0x10 + data.length);
            b.putInt(0x00, type);
            b.putInt(0x04, objectId);
            b.putInt(0x08, data.length);
            b.position(0x10);
            b.put(data);
            try {
                send(out, EVENT_FLAGS | OP_EVENT, 0, b.array());
            } catch (IOException e) {
                System.err.println("Event not sent: " + e);
            }
        }

        private byte[] handle(int opcode, ByteBuffer p) throws AgentError, IOException {
            if (opcode == OP_LOGIN) {
                return login(p);
            }
            if (!loggedIn) {
                throw new AgentError(ERR_NOT_CONNECTED, "The client has not logged in");
            }
            switch (opcode) {
                case OP_HOST:
                    return hostInfo();
                case OP_DISCOVERY:
                    return discovery(p);
                case OP_HWIOCTL:
                    return ioctl(p, "hw");
                case OP_VDAIOCTL:
                    return ioctl(p, "vda");
                case OP_MPIOCTL:
                    if (windows && p.getInt(0) == adapters(false).size() + 1) {
                        return ioctl(p, multipathAdapter(), "mp");
                    }
                    return ioctl(p, "mp");
                case OP_NVRAM:
                    return nvram(p);
                case OP_GETFLASHVER:
                    return flashVersion(p);
                case OP_FLASH:
                    return flash(p);
                case OP_NPIV_IOCTL:
                    return ioctl(p, new File(adapter(p.getInt(0)).dir, "host0/npiv").exists() ? "npiv" : "hw");
                case OP_SCSI_PASSTHRU:
                    return scsiPassthru(p);
                case OP_FILEOPEN:
                    return files.open(open, p);
                case OP_FILECLOSE:
                    return files.close(open, p);
                case OP_FILEIO:
                    return files.io(open, p);
                case OP_FILEGETID:
                    return files.getId(open, p);
                case OP_FILEDELETE:
                    return files.delete(open, p);
                case OP_FILESTAT:
                    return files.stat(p);
                case OP_FILESYSINFO:
                    return files.sysInfo(p);
                case OP_CREATEOSLOG:
                    return files.created(open, files.systemLog());
                case OP_DIAGINFO:
                    return files.diagnostics(open, AgentStandIn.this, p);
                case OP_NOTIFY:
                    return service.notify(p);
                case OP_SNMP_GET:
                case OP_SNMP_SET:
                case OP_SNMP_TEST:
                case OP_SNMP_STATUS:
                case OP_SNMP_GET_DFLT:
                    return service.snmp(opcode, p);
                case OP_SNMP_GET_MIBS:
                    return files.created(open, files.temporary(".mibs.zip", service.customMibs()));
                case AgentDriverParameters.OP_SYSCFG_GET:
                case AgentDriverParameters.OP_SYSCFG_SET:
                case AgentDriverParameters.OP_SYSCFG_GET_DFLT:
                    return parameters.handle(opcode, p);
                case OP_HEALTH_OPEN:
                case OP_HEALTH_CLOSE:
                case OP_HEALTH_PROBE:
                case OP_HEALTH_READ:
                    return service.health(opcode, profiles, p);
                default:
                    throw new AgentError(ERR_BAD_OPCODE, "The command is not supported by this agent");
            }
        }

        /** Login commands: opcode at 0, flags at 2, length at 4, the payload from 0x10. */
        private byte[] login(ByteBuffer p) throws AgentError {
            byte[] reply = p.array().clone();
            ByteBuffer r = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
            short op = p.getShort(0);
            if (op == 1 && reply.length >= 0x10 + 0x30) {
                ByteBuffer big = ByteBuffer.wrap(reply);
                big.putLong(0x10, uuid.getMostSignificantBits());
                big.putLong(0x18, uuid.getLeastSignificantBits());
                r.putShort(0x20, (short) 3);
                r.putShort(0x22, PROTOCOL_VERSION);
                r.putInt(0x24, AGENT_VERSION);
                r.putInt(0x28, OPTIONAL_COMMANDS);
                big.putLong(0x30, instance.getMostSignificantBits());
                big.putLong(0x38, instance.getLeastSignificantBits());
                return reply;
            }
            if (op == 2 && reply.length >= 0x10 + 0x90) {
                short auth = p.getShort(0x10);
                if (auth == 2 && string(p, 0x20, 0x40).isEmpty()) {
                    throw new AgentError(ERR_LOGIN_CRED, "A user name is required");
                }
                if (auth != 1 && auth != 2) {
                    throw new AgentError(ERR_LOGIN_CRED, "Unknown authentication type " + auth);
                }
                for (int i = 0x60; i < 0xA0; i++) {
                    reply[i] = 0;
                }
                loggedIn = true;
                return reply;
            }
            throw new AgentError(ERR_BAD_PARAMS, "Unknown login operation " + op);
        }

        /** Discovery: open counts the objects, next returns the next one after the header. */
        private byte[] discovery(ByteBuffer p) throws IOException, AgentError {
            short op = p.getShort(0);
            ByteBuffer r;
            switch (op) {
                case 1:
                    discovered = discover();
                    cursor = 0;
                    r = le(0x10);
                    r.putShort(0, op);
                    r.putInt(4, discovered.size());
                    return r.array();
                case 2:
                    if (cursor >= discovered.size()) {
                        throw new AgentError(ERR_BAD_PARAMS, "No more objects");
                    }
                    byte[] obj = discovered.get(cursor++);
                    r = le(0x10 + obj.length);
                    r.putShort(0, op);
                    r.putInt(4, discovered.size() - cursor);
                    r.position(0x10);
                    r.put(obj);
                    return r.array();
                case 3:
                    discovered = new ArrayList<byte[]>();
                    r = le(0x10);
                    r.putShort(0, op);
                    return r.array();
                default:
                    throw new AgentError(ERR_BAD_PARAMS, "Unknown discovery operation " + op);
            }
        }

        /** Ioctl: object id at 0, length at 4, the ioctl from 0x10, passed through the node. */
        private byte[] ioctl(ByteBuffer p, String nodeName) throws IOException, AgentError {
            return ioctl(p, adapter(p.getInt(0)), nodeName);
        }

        private byte[] ioctl(ByteBuffer p, Adapter a, String nodeName) throws IOException, AgentError {
            int length = Math.min(p.getInt(4), p.capacity() - 0x10);
            File node = new File(a.dir, "host0/" + nodeName);
            if (!node.exists()) {
                throw new AgentError(ERR_IOCTL, "The adapter has no " + nodeName + " interface");
            }
            byte[] request = new byte[length];
            System.arraycopy(p.array(), 0x10, request, 0, length);
            byte[] answer = transact(node, request);
            byte[] reply = p.array().clone();
            System.arraycopy(answer, 0, reply, 0x10, length);
            return reply;
        }

        /**
         * NVRAM: object id at 0, operation at 4 (1 read, 2 default, 3 write), type at 8,
         * length at 0x0A, flags at 0x0C, the image from 0x10.
         */
        private byte[] nvram(ByteBuffer p) throws IOException, AgentError {
            Adapter a = adapter(p.getInt(0));
            short op = p.getShort(4);
            int length = Math.min(p.getShort(0x0A) & 0xFFFF, p.capacity() - 0x10);
            byte[] reply = p.array().clone();
            ByteBuffer r = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
            File live = new File(a.dir, "host0/live_nvram");
            if (op == 1 || op == 2) {
                File image = op == 1 ? live : new File(a.dir, "host0/default_nvram");
                byte[] data = Files.readAllBytes(image.toPath());
                System.arraycopy(data, 0, reply, 0x10, Math.min(length, data.length));
                r.putShort(0x0C, (short) (op == 2 ? 4 : 0));
                return reply;
            }
            if (op == 3) {
                try (RandomAccessFile f = new RandomAccessFile(live, "rw")) {
                    f.write(reply, 0x10, length);
                }
                r.putShort(0x0C, (short) 3);
                return reply;
            }
            throw new AgentError(ERR_BAD_PARAMS, "Unknown NVRAM operation " + op);
        }

        /**
         * Flash version: object id at 4; the version (major, minor, two more bytes) of the
         * firmware's first component goes to 8, as the fw node reports it.
         */
        private byte[] flashVersion(ByteBuffer p) throws IOException, AgentError {
            Adapter a = adapter(p.getInt(4));
            File fw = new File(a.dir, "host0/fw");
            if (!fw.exists()) {
                throw new AgentError(ERR_FLASH_ERROR, "The adapter has no flash interface");
            }
            ByteBuffer query = le(32 + 6 * 16);
            query.put(0, (byte) 1);
            query.put(3, (byte) 2);
            ByteBuffer answer = ByteBuffer.wrap(transact(fw, query.array())).order(ByteOrder.LITTLE_ENDIAN);
            if (answer.get(1) != 0) {
                throw new AgentError(ERR_FLASH_ERROR, "The flash interface reported status " + answer.get(1));
            }
            byte[] reply = p.array().clone();
            ByteBuffer r = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
            r.putInt(0, 0);
            r.putInt(8, answer.getInt(32 + 4));
            return reply;
        }

        /**
         * Flash update: the adapter at 0x00, the name of a flash bundle in the temporary files at
         * 0x10. The bundle's image for the adapter (its compatible ID pciSSVID,SSID and this
         * host's operating system, as FlashBundleFile picks it) is written as the library's sysfs
         * flash providers write it: a script, if the image has one, to host0/fs, then the FMAPI
         * image as a download to host0/fw.
         */
        private byte[] flash(ByteBuffer p) throws IOException, AgentError {
            Adapter a = adapter(p.getInt(0));
            File fw = new File(a.dir, "host0/fw");
            if (!fw.exists()) {
                throw new AgentError(ERR_FLASH_NOADAP, "The adapter has no flash interface");
            }
            File bundle = files.file(0, string(p, 0x10, 0x100));
            if (!bundle.isFile()) {
                throw new AgentError(AgentFiles.ERR_NO_SUCH_FILE, "No file " + bundle.getName());
            }
            com.pelravex.hba.flash.FlashData data;
            com.pelravex.hba.flash.FlashBundleFile file = null;
            try {
                file = new com.pelravex.hba.flash.FlashBundleFile(bundle);
                data = file.getData(operatingSystem(), String.format("pci%04x,%x", a.ssvid, a.ssid));
            } catch (java.util.zip.ZipException e) {
                throw new AgentError(ERR_FLASH_ERROR, "The firmware is not compatible with this adapter");
            } catch (IOException e) {
                throw new AgentError(ERR_FLASH_ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                if (file != null) {
                    file.close();
                }
            }
            if (data.getType() == com.pelravex.hba.flash.FlashData.Type.RAW) {
                throw new AgentError(ERR_FLASH_ERROR, "Raw flash images are not supported by this agent");
            }
            if (data.getScript() != null) {
                byte[] answer = transact(new File(a.dir, "host0/fs"), data.getScript());
                if (answer.length > 2 && (answer[1] != 0 || answer[2] != 0)) {
                    throw new AgentError(ERR_FLASH_ERROR, "The flash script failed with status " + answer[1]
                        + ", driver error " + answer[2]);
                }
            }
            byte[] image = data.getFlash().clone();
            if (image.length < 32) {
                throw new AgentError(ERR_FLASH_ERROR, "The flash image is too short");
            }
            image[3] = 0;
            byte[] answer = transact(fw, image);
            // 0 success, 2 success that needs a reboot
            if (answer[1] != 0 && answer[1] != 2) {
                throw new AgentError(ERR_FLASH_ERROR, "The flash interface reported status " + answer[1]);
            }
            return p.array().clone();
        }

        /**
         * SCSI pass-through (CfgdScsiPassthruCmd): the device at 0x00, data phase at 0x04 (0
         * none, 1 in, 2 out), CDB length at 0x05, service response (TASK COMPLETE when the
         * device answered) and SCSI status at 0x06 and 0x07 (answer), transfer length at 0x0C,
         * CDB at 0x10, sense data at 0x20, data from 0x40. A RAID partition answers INQUIRY, TEST UNIT READY and READ CAPACITY(10) from
         * its record; other commands get CHECK CONDITION, ILLEGAL REQUEST.
         */
        private byte[] scsiPassthru(ByteBuffer p) throws IOException, AgentError {
            Disk d = disk(p.getInt(0));
            if (d == null) {
                throw new AgentError(ERR_NO_SUCH_OBJID, "No SCSI device with object id " + p.getInt(0));
            }
            if (d.node != null) {
                return scsiNode(d, p);
            }
            byte[] reply = p.array().clone();
            ByteBuffer r = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
            int room = Math.min(p.getInt(0x0C), reply.length - 0x40);
            byte[] data;
            switch (p.get(0x10) & 0xFF) {
                case 0x00:
                    data = new byte[0];
                    break;
                case 0x12: {
                    if ((p.get(0x11) & 1) != 0) {
                        data = null;
                        break;
                    }
                    ByteBuffer inq = ByteBuffer.allocate(36);
                    inq.put(0, (byte) 0x00);
                    inq.put(2, (byte) 0x05);
                    inq.put(3, (byte) 0x02);
                    inq.put(4, (byte) 31);
                    putPadded(inq, 8, d.vendor, 8);
                    putPadded(inq, 16, d.product, 16);
                    putPadded(inq, 32, d.revision, 4);
                    data = inq.array();
                    break;
                }
                case 0x25: {
                    ByteBuffer cap = ByteBuffer.allocate(8);
                    cap.putInt(0, (int) Math.min(d.blocks - 1, 0xFFFFFFFFL));
                    cap.putInt(4, d.blockSize);
                    data = cap.array();
                    break;
                }
                default:
                    data = null;
                    break;
            }
            r.put(0x06, (byte) TASK_COMPLETE);
            if (data == null) {
                r.put(0x07, (byte) 0x02);
                r.putInt(0x0C, 0);
                reply[0x20] = 0x70;
                reply[0x22] = 0x05;
                reply[0x27] = 10;
                reply[0x2C] = 0x24;
                return reply;
            }
            r.put(0x07, (byte) 0);
            int n = Math.max(0, Math.min(room, data.length));
            System.arraycopy(data, 0, reply, 0x40, n);
            r.putInt(0x0C, n);
            return reply;
        }
    }

    /**
     * SCSI pass-through to a device of scsi_devices through its adapter's host0/scsi node:
     * request header (bus, target, LUN, direction, CDB length, data length, CDB) and data out;
     * the reply has the SCSI status at 10, the data length at 12, sense data at 32, data in from
     * 64.
     */
    private static byte[] scsiNode(Disk d, ByteBuffer p) throws IOException, AgentError {
        if (!d.node.exists()) {
            throw new AgentError(ERR_NO_DEVICE, "The adapter has no SCSI pass-through interface");
        }
        int phase = p.get(0x04);
        int length = Math.max(0, Math.min(p.getInt(0x0C), p.capacity() - 0x40));
        ByteBuffer req = le(32 + (phase == 2 ? length : 0));
        req.putShort(0, (short) d.bus);
        req.putShort(2, (short) d.target);
        req.putInt(4, d.lun);
        req.put(8, (byte) phase);
        req.put(9, p.get(0x05));
        req.putInt(12, length);
        for (int i = 0; i < 16; i++) {
            req.put(16 + i, p.get(0x10 + i));
        }
        if (phase == 2) {
            req.put(32, p.array(), 0x40, length);
        }
        byte[] answer = new byte[64 + length];
        try (RandomAccessFile f = new RandomAccessFile(d.node, "rw")) {
            f.write(req.array());
            f.seek(0);
            int n = 0;
            while (n < answer.length) {
                int r = f.read(answer, n, answer.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
        }
        ByteBuffer a = ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN);
        byte[] reply = p.array().clone();
        ByteBuffer r = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
        int n = Math.max(0, Math.min(a.getInt(12), length));
        r.put(0x06, (byte) TASK_COMPLETE);
        r.put(0x07, answer[10]);
        r.putInt(0x0C, n);
        System.arraycopy(answer, 32, reply, 0x20, 0x20);
        if (phase == 1) {
            System.arraycopy(answer, 64, reply, 0x40, n);
        }
        return reply;
    }

    /** The operating system the host info reports, as the GUI builds it from that answer. */
    com.pelravex.system.OperatingSystem operatingSystem() {
        String[] v = osVersion().split("[^0-9]+");
        int major = v.length > 0 && !v[0].isEmpty() ? Integer.parseInt(v[0]) : 0;
        int minor = v.length > 1 ? Integer.parseInt(v[1]) : 0;
        int update = v.length > 2 ? Integer.parseInt(v[2]) : 0;
        com.pelravex.system.OperatingSystem.Type type = windows ? com.pelravex.system.OperatingSystem.Type.WIN_7
            : major == 2 && minor == 6 ? com.pelravex.system.OperatingSystem.Type.LINUX_26
            : major == 3 && minor == 0 ? com.pelravex.system.OperatingSystem.Type.LINUX_30
            : com.pelravex.system.OperatingSystem.Type.LINUX_UNKNOWN;
        com.pelravex.system.Architecture[] archs = { com.pelravex.system.Architecture.UNKNOWN,
            com.pelravex.system.Architecture.X86, com.pelravex.system.Architecture.X64 };
        return new com.pelravex.system.OperatingSystem(osName(), "", osVersion(), type, archs[archCode()],
            ByteOrder.LITTLE_ENDIAN, major, minor, update);
    }

    /** Writes an ASCII field padded with blanks, as SCSI INQUIRY data has them. */
    private static void putPadded(ByteBuffer b, int offset, String s, int length) {
        byte[] data = s == null ? new byte[0] : s.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < length; i++) {
            b.put(offset + i, i < data.length ? data[i] : (byte) ' ');
        }
    }

    // ------------------------------------------------------------------------------- helpers

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Writes a fixed-size field: the string, cut to the field, then NULs. */
    static void putString(ByteBuffer b, int offset, String s, int length) {
        byte[] data = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < length; i++) {
            b.put(offset + i, i < data.length ? data[i] : 0);
        }
    }

    static String string(ByteBuffer b, int offset, int length) {
        int end = offset;
        while (end < offset + length && end < b.capacity() && b.get(end) != 0) {
            end++;
        }
        byte[] data = new byte[end - offset];
        for (int i = 0; i < data.length; i++) {
            data[i] = b.get(offset + i);
        }
        return new String(data, StandardCharsets.UTF_8).trim();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
