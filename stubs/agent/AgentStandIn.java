/*
 * Stand-in for the configuration agent (cfgd), the separate program that runs on each managed
 * host and that the configuration GUI reaches through the protocol in com.pelravex.system.remote.
 * The agent is not part of this code base. This plain Java program speaks that protocol on the
 * loopback interface (SSL, port 7373 unless --port says otherwise) for the adapters of the device
 * stand-in (stubs/devices/standin.py), whose sysfs-like tree it reads:
 *
 *   login       login-init (agent UUID, versions, authentication types: none and OS account)
 *               and login; a null login is accepted, and an OS login with any non-empty user name
 *   host info   this machine's name and operating system (os.name, os.version, os.arch)
 *   discovery   each PCI device under bus/pci/devices with its IDs from config and its driver
 *               (bus/pci/drivers, info/file_version, /sbin/modinfo), and, for an adapter with a
 *               RAID node, each mapped RAID partition as a SCSI disk of that adapter (read from the
 *               RAID firmware through the node)
 *   ioctls      hardware, RAID (VDA) and multipath ioctls are written to the adapter's
 *               host0/{hw,vda,mp} node and answered with what the node gives back, the same
 *               write-then-read transaction the library's sysfs providers use
 *   NVRAM       read from host0/live_nvram or host0/default_nvram, written to host0/live_nvram
 *   flash       the firmware version from the host0/fw node
 *
 * Every other request is answered with the protocol's "unsupported command" error. It reports
 * protocol version 3, so the GUI offers no diagnostics, SNMP or NPIV for this host.
 *
 * SSL: the key comes from the usual JSSE settings (javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword), and SSLv3, which the GUI asks for, must be enabled for the run
 * (a java.security override that removes it from jdk.tls.disabledAlgorithms).
 *
 * Usage: java -Djavax.net.ssl.keyStore=K -Djavax.net.ssl.keyStorePassword=P
 *             -Djava.security.properties=F -cp target/classes agent.AgentStandIn
 *             [--port N] [--sysfs DIR]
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
    static final int OP_HOST = 4;
    static final int OP_HWIOCTL = 5;
    static final int OP_VDAIOCTL = 6;
    static final int OP_NVRAM = 19;
    static final int OP_GETFLASHVER = 21;
    static final int OP_MPIOCTL = 31;
    static final int RESPONSE_FLAG = 0x80000000;
    static final int ERROR_OPCODE = -1;
    static final int HEADER_SIZE = 0x20;

    // Protocol errors (CfgdException)
    static final int ERR_NOT_CONNECTED = 3;
    static final int ERR_LOGIN_CRED = 4;
    static final int ERR_BAD_OPCODE = 7;
    static final int ERR_NO_SUCH_OBJID = 8;
    static final int ERR_IOCTL = 10;
    static final int ERR_BAD_PARAMS = 14;
    static final int ERR_FLASH_ERROR = 51;

    static final short PROTOCOL_VERSION = 3;
    static final int AGENT_VERSION = 1;

    // System object types (CfgdSysObj)
    static final short TYPE_PCI = 1;
    static final short TYPE_SCSI = 2;

    private final File sysfs;
    private final int port;
    private final UUID uuid;
    private final UUID instance = UUID.randomUUID();

    AgentStandIn(File sysfs, int port) {
        this.sysfs = sysfs;
        this.port = port;
        this.uuid = UUID.nameUUIDFromBytes(("agent-standin:" + hostName() + ':' + sysfs.getAbsolutePath())
            .getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = 7373;
        String tree = "/tmp/sys";
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--sysfs".equals(args[i]) && i + 1 < args.length) {
                tree = args[++i];
            } else {
                System.err.println("Usage: AgentStandIn [--port N] [--sysfs DIR]");
                System.exit(2);
            }
        }
        new AgentStandIn(new File(tree), port).serve();
    }

    /** Accepts connections until the process ends; each connection gets its own thread. */
    void serve() throws IOException {
        SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        SSLServerSocket server = (SSLServerSocket) factory.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[] { "SSLv3" });
        System.out.println("Agent stand-in listening on 127.0.0.1:" + server.getLocalPort()
            + " for the devices in " + sysfs);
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

        AgentError(int code, String message) {
            super(message);
            this.code = code;
        }

        /** The error payload: error, class, OS error, flags, then the messages at 0x20. */
        byte[] payload() {
            ByteBuffer b = le(0x1A0);
            b.putInt(0, code);
            b.putInt(4, 0);
            putString(b, 0x20, getMessage(), 0x80);
            return b.array();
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
        int target, lun, blockSize;
        long blocks;
    }

    /** Reads the tree: the PCI devices in address order, then the disks of each. */
    List<byte[]> discover() throws IOException {
        List<byte[]> records = new ArrayList<byte[]>();
        File[] links = new File(sysfs, "bus/pci/devices").listFiles();
        if (links == null) {
            throw new IOException("No devices in " + sysfs);
        }
        java.util.Arrays.sort(links);
        Map<String, String> drivers = driverBindings();
        int id = 1;
        List<Adapter> adapters = new ArrayList<Adapter>();
        for (File link : links) {
            Adapter a = readAdapter(link, drivers.get(link.getName()));
            a.id = id++;
            adapters.add(a);
            records.add(pciRecord(a));
        }
        for (Adapter a : adapters) {
            for (Disk d : raidDisks(a)) {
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
            a.driver = driver;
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
        b.putShort(0x4C, (short) 0);
        b.putShort(0x4E, (short) 0);
        b.putLong(0x50, d.lun);
        b.putInt(0x58, d.target);
        b.putInt(0x5C, d.blockSize);
        b.putLong(0x60, d.blocks);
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
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String[] v = osVersion.split("[^0-9]+");
        int major = v.length > 0 && !v[0].isEmpty() ? Integer.parseInt(v[0]) : 0;
        int minor = v.length > 1 ? Integer.parseInt(v[1]) : 0;
        int update = v.length > 2 ? Integer.parseInt(v[2]) : 0;
        String arch = System.getProperty("os.arch");
        int archCode = arch.contains("64") ? 2 : arch.matches("(x|i[3-6])86") ? 1 : 0;
        int type = osName.startsWith("Windows") ? 0x00 : osName.startsWith("Mac") ? 0x20 : 0x41;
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

    // ------------------------------------------------------------------------------- sessions

    /** One client connection: requests are answered in the order they arrive. */
    final class Session implements Runnable {
        private final Socket socket;
        private boolean loggedIn;
        private List<byte[]> discovered = new ArrayList<byte[]>();
        private int cursor;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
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
                    }
                }
            } catch (IOException e) {
                System.err.println("Connection ended: " + e);
            }
        }

        private void send(OutputStream out, int opcode, int tag, byte[] payload) throws IOException {
            ByteBuffer h = le(HEADER_SIZE);
            h.putInt(0, payload.length);
            h.putInt(4, opcode);
            h.putInt(8, tag);
            out.write(h.array());
            out.write(payload);
            out.flush();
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
                    return ioctl(p, "mp");
                case OP_NVRAM:
                    return nvram(p);
                case OP_GETFLASHVER:
                    return flashVersion(p);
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
                r.put(0x28, (byte) 0);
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
            Adapter a = adapter(p.getInt(0));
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
