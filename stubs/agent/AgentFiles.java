/*
 * Part of the stand-in for the configuration agent (see AgentStandIn.java): the agent's own file
 * folder and the protocol's file commands on it, as the GUI's RemoteFileService, FileTask and
 * CfgdFile*Cmd use them (transfer of a flash bundle, the diagnostics archive, the custom MIBs).
 * The folder (--files DIR, default a new temporary directory) has one subfolder per location:
 * temp (location 0, the temporary files) and support (location 1, the support archives). File
 * names are plain names within a location; a name with a path in it is refused.
 *
 * It also makes the files that other requests answer with: the diagnostics archive (a zip of the
 * stand-in's content: host information, the device tree's PCI devices with their drivers, and
 * each adapter's NVRAM images and firmware version read through its nodes), the system log copy
 * and the custom MIB archive.
 */
package agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class AgentFiles {

    // Protocol errors (CfgdException)
    static final int ERR_NO_SUCH_FILE = 11;
    static final int ERR_FILE_IS_OPEN = 12;
    static final int ERR_FILEOPEN = 13;
    static final int ERR_FILEIO = 16;
    static final int ERR_BUILD_LOG = 19;
    static final int ERR_DIR = 38;
    static final int ERR_FILE_OPEN_LIMIT = 48;
    static final int ERR_DIAG_PACKAGE = 58;

    /** The most bytes one read or write packet carries. */
    static final int TRANSFER_SIZE = 0x8000;
    /** The most files one connection may hold open. */
    static final int MAX_OPEN = 64;

    static final String[] LOCATIONS = { "temp", "support" };

    private final File root;

    AgentFiles(File root) throws IOException {
        this.root = root;
        for (String l : LOCATIONS) {
            File dir = new File(root, l);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
        }
    }

    File getRoot() {
        return root;
    }

    /** The file of a name in a location; only a plain name is taken. */
    File file(int location, String name) throws AgentStandIn.AgentError {
        if (location < 0 || location >= LOCATIONS.length) {
            throw new AgentStandIn.AgentError(ERR_DIR, "Unknown file location " + location);
        }
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) {
            throw new AgentStandIn.AgentError(AgentStandIn.ERR_BAD_PARAMS, "Invalid file name \"" + name + "\"");
        }
        return new File(new File(root, LOCATIONS[location]), name);
    }

    /** The files one connection has open, by file id; closed ones are remembered for a delete. */
    final class Open {
        private final Map<Short, RandomAccessFile> files = new HashMap<Short, RandomAccessFile>();
        private final Map<Short, File> paths = new HashMap<Short, File>();
        private short next = 1;

        /** Opens a file: mode 1 reads an existing file, 2 creates or empties it for writing. */
        short open(File f, short mode) throws AgentStandIn.AgentError {
            if (mode != 1 && mode != 2) {
                throw new AgentStandIn.AgentError(AgentStandIn.ERR_BAD_PARAMS, "Unknown file mode " + mode);
            }
            if (files.size() >= MAX_OPEN) {
                throw new AgentStandIn.AgentError(ERR_FILE_OPEN_LIMIT, "Too many open files");
            }
            for (Map.Entry<Short, RandomAccessFile> e : files.entrySet()) {
                if (paths.get(e.getKey()).equals(f) && mode == 2) {
                    throw new AgentStandIn.AgentError(ERR_FILE_IS_OPEN, "The file " + f.getName() + " is open");
                }
            }
            if (mode == 1 && !f.isFile()) {
                throw new AgentStandIn.AgentError(ERR_NO_SUCH_FILE, "No file " + f.getName());
            }
            RandomAccessFile raf;
            try {
                raf = new RandomAccessFile(f, mode == 1 ? "r" : "rw");
                if (mode == 2) {
                    raf.setLength(0);
                }
            } catch (IOException e) {
                throw new AgentStandIn.AgentError(ERR_FILEOPEN, "Cannot open " + f.getName() + ": " + e.getMessage());
            }
            short id = next++;
            files.put(id, raf);
            paths.put(id, f);
            return id;
        }

        RandomAccessFile get(short id) throws AgentStandIn.AgentError {
            RandomAccessFile f = files.get(id);
            if (f == null) {
                throw new AgentStandIn.AgentError(AgentStandIn.ERR_BAD_PARAMS, "No open file with id " + id);
            }
            return f;
        }

        long size(short id) throws AgentStandIn.AgentError {
            try {
                return get(id).length();
            } catch (IOException e) {
                throw new AgentStandIn.AgentError(ERR_FILEIO, e.getMessage());
            }
        }

        void close(short id) throws AgentStandIn.AgentError {
            RandomAccessFile f = get(id);
            files.remove(id);
            try {
                f.close();
            } catch (IOException e) {
                throw new AgentStandIn.AgentError(ERR_FILEIO, e.getMessage());
            }
        }

        /** Deletes the file of an id, open or closed. */
        void delete(short id) throws AgentStandIn.AgentError {
            File f = paths.get(id);
            if (f == null) {
                throw new AgentStandIn.AgentError(AgentStandIn.ERR_BAD_PARAMS, "No file with id " + id);
            }
            if (files.containsKey(id)) {
                close(id);
            }
            paths.remove(id);
            if (f.exists() && !f.delete()) {
                throw new AgentStandIn.AgentError(ERR_FILEIO, "Cannot delete " + f.getName());
            }
        }

        /** The id of an open file, or -1. */
        short idOf(File f) {
            for (Short id : files.keySet()) {
                if (paths.get(id).equals(f)) {
                    return id;
                }
            }
            return -1;
        }

        /** Closes every file the connection left open. */
        void closeAll() {
            for (RandomAccessFile f : files.values()) {
                try {
                    f.close();
                } catch (IOException e) {
                    // ends anyway
                }
            }
            files.clear();
        }
    }

    // ------------------------------------------------------------------------------- commands

    /**
     * Open: file id at 0x00 (answer), mode at 0x02, location at 0x04, file size at 0x08 and
     * transfer size at 0x10 (answer), the name (256 bytes) at 0x20.
     */
    byte[] open(Open open, ByteBuffer p) throws AgentStandIn.AgentError {
        File f = file(p.getInt(0x04), AgentStandIn.string(p, 0x20, 0x100));
        short id = open.open(f, p.getShort(0x02));
        ByteBuffer r = copy(p, 0x120);
        r.putShort(0x00, id);
        r.putLong(0x08, open.size(id));
        r.putInt(0x10, TRANSFER_SIZE);
        return r.array();
    }

    /** Close: the file id at 0x00. */
    byte[] close(Open open, ByteBuffer p) throws AgentStandIn.AgentError {
        open.close(p.getShort(0x00));
        return copy(p, 0x10).array();
    }

    /**
     * Read or write at the file's position: file id at 0x00, operation at 0x02 (1 read, 2 write),
     * amount at 0x04 (asked, then done), the data from 0x10.
     */
    byte[] io(Open open, ByteBuffer p) throws AgentStandIn.AgentError {
        RandomAccessFile f = open.get(p.getShort(0x00));
        short op = p.getShort(0x02);
        int amount = Math.max(0, Math.min(p.getInt(0x04), TRANSFER_SIZE));
        try {
            if (op == 1) {
                byte[] data = new byte[amount];
                int n = 0;
                while (n < amount) {
                    int r = f.read(data, n, amount - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
                ByteBuffer r = AgentStandIn.le(0x10 + n);
                r.putShort(0x00, p.getShort(0x00));
                r.putShort(0x02, op);
                r.putInt(0x04, n);
                r.position(0x10);
                r.put(data, 0, n);
                return r.array();
            }
            if (op == 2) {
                amount = Math.min(amount, p.capacity() - 0x10);
                f.write(p.array(), 0x10, amount);
                ByteBuffer r = copy(p, 0x10);
                r.putInt(0x04, amount);
                return r.array();
            }
        } catch (IOException e) {
            throw new AgentStandIn.AgentError(ERR_FILEIO, e.getMessage());
        }
        throw new AgentStandIn.AgentError(AgentStandIn.ERR_BAD_PARAMS, "Unknown file operation " + op);
    }

    /**
     * Delete: the id of an open (or closed) file at 0x00, or -1 and the location at 0x04 and the
     * name (256 bytes) at 0x10.
     */
    byte[] delete(Open open, ByteBuffer p) throws AgentStandIn.AgentError {
        short id = p.getShort(0x00);
        if (id != -1) {
            open.delete(id);
        } else {
            File f = file(p.getInt(0x04), AgentStandIn.string(p, 0x10, 0x100));
            if (open.idOf(f) != -1) {
                throw new AgentStandIn.AgentError(ERR_FILE_IS_OPEN, "The file " + f.getName() + " is open");
            }
            if (!f.isFile()) {
                throw new AgentStandIn.AgentError(ERR_NO_SUCH_FILE, "No file " + f.getName());
            }
            if (!f.delete()) {
                throw new AgentStandIn.AgentError(ERR_FILEIO, "Cannot delete " + f.getName());
            }
        }
        return copy(p, 0x110).array();
    }

    /**
     * Get id (the GUI's classes send none; the delete command's layout): the location at 0x04
     * and the name at 0x10; the id of the open file of that name at 0x00 in the answer.
     */
    byte[] getId(Open open, ByteBuffer p) throws AgentStandIn.AgentError {
        File f = file(p.getInt(0x04), AgentStandIn.string(p, 0x10, 0x100));
        short id = open.idOf(f);
        if (id == -1) {
            throw new AgentStandIn.AgentError(ERR_NO_SUCH_FILE, "The file " + f.getName() + " is not open");
        }
        ByteBuffer r = copy(p, 0x110);
        r.putShort(0x00, id);
        return r.array();
    }

    /**
     * Stat (the GUI's classes send none; the delete command's layout): the location at 0x04 and
     * the name at 0x10; the file's size at 0x08 in the answer.
     */
    byte[] stat(ByteBuffer p) throws AgentStandIn.AgentError {
        File f = file(p.getInt(0x04), AgentStandIn.string(p, 0x10, 0x100));
        if (!f.isFile()) {
            throw new AgentStandIn.AgentError(ERR_NO_SUCH_FILE, "No file " + f.getName());
        }
        ByteBuffer r = copy(p, 0x110);
        r.putLong(0x08, f.length());
        return r.array();
    }

    /**
     * File system information (the GUI's classes send none): the location at 0x04; the free and
     * the total bytes of its file system at 0x08 and 0x10, the transfer size at 0x18.
     */
    byte[] sysInfo(ByteBuffer p) throws AgentStandIn.AgentError {
        File dir = file(p.getInt(0x04), "x").getParentFile();
        ByteBuffer r = copy(p, 0x20);
        r.putLong(0x08, dir.getUsableSpace());
        r.putLong(0x10, dir.getTotalSpace());
        r.putInt(0x18, TRANSFER_SIZE);
        return r.array();
    }

    /**
     * The answer for a file the agent made and opened for reading: file id at 0x00, transfer size
     * at 0x04, file size at 0x08 (CfgdCreateFileArgs).
     */
    byte[] created(Open open, File f) throws AgentStandIn.AgentError {
        short id = open.open(f, (short) 1);
        ByteBuffer r = AgentStandIn.le(0x10);
        r.putShort(0x00, id);
        r.putInt(0x04, TRANSFER_SIZE);
        r.putLong(0x08, f.length());
        return r.array();
    }

    /** Copies the system log (syslog or messages) into the temporary files. */
    File systemLog() throws AgentStandIn.AgentError {
        for (String name : new String[] { "/var/log/syslog", "/var/log/messages" }) {
            File log = new File(name);
            if (log.isFile() && log.canRead()) {
                File copy = file(0, "syslog.txt");
                try {
                    Files.copy(log.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new AgentStandIn.AgentError(ERR_BUILD_LOG, "Cannot copy " + name + ": " + e.getMessage());
                }
                return copy;
            }
        }
        throw new AgentStandIn.AgentError(ERR_BUILD_LOG, "This host has no readable system log");
    }

    /** Writes data into a temporary file of the given name. */
    File temporary(String name, byte[] data) throws AgentStandIn.AgentError {
        File f = file(0, name);
        try {
            Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new AgentStandIn.AgentError(ERR_FILEIO, "Cannot write " + name + ": " + e.getMessage());
        }
        return f;
    }

    /**
     * Diagnostics: flags at 0x00; the answer has the archive's file id (open for reading) at 0x02,
     * the transfer size at 0x04, the file size at 0x08 and the archive's name at 0x10. The
     * archive, in the support archives, is a gzip'd tar (a zip when the host says Windows, as the
     * GUI names the file it saves).
     */
    byte[] diagnostics(Open open, AgentStandIn agent, ByteBuffer p) throws AgentStandIn.AgentError {
        String name = "diag-" + AgentStandIn.hostName() + "-"
            + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + (agent.windows ? ".zip" : ".tgz");
        File archive = file(1, name);
        try {
            Map<String, byte[]> entries = new java.util.LinkedHashMap<String, byte[]>();
            entries.put("host.txt", text(out -> agent.describeHost(out)));
            entries.put("devices.txt", text(out -> agent.describeDevices(out)));
            for (AgentStandIn.Adapter a : agent.adapters()) {
                File host = new File(a.dir, "host0");
                for (String node : new String[] { "live_nvram", "default_nvram" }) {
                    File f = new File(host, node);
                    if (f.isFile()) {
                        entries.put(a.address + "/" + node + ".bin", Files.readAllBytes(f.toPath()));
                    }
                }
                if (new File(host, "fw").exists()) {
                    entries.put(a.address + "/firmware.txt", text(out -> out.println("firmware version "
                        + AgentStandIn.firmwareVersion(a))));
                }
            }
            if (agent.windows) {
                writeZip(archive, entries);
            } else {
                writeTgz(archive, entries);
            }
        } catch (IOException e) {
            archive.delete();
            throw new AgentStandIn.AgentError(ERR_DIAG_PACKAGE, "The diagnostics archive failed: " + e.getMessage());
        }
        short id = open.open(archive, (short) 1);
        ByteBuffer r = copy(p, 0x110);
        r.putShort(0x02, id);
        r.putInt(0x04, TRANSFER_SIZE);
        r.putLong(0x08, archive.length());
        AgentStandIn.putString(r, 0x10, name, 0x100);
        return r.array();
    }

    interface Text {
        void write(PrintStream out) throws IOException;
    }

    private static byte[] text(Text t) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, "UTF-8");
        t.write(out);
        out.flush();
        return bytes.toByteArray();
    }

    private static void writeZip(File archive, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
    }

    /** A ustar archive, gzip'd: a 512-byte header per file, its data in 512-byte blocks, two zero blocks. */
    private static void writeTgz(File archive, Map<String, byte[]> entries) throws IOException {
        try (java.util.zip.GZIPOutputStream tar = new java.util.zip.GZIPOutputStream(new FileOutputStream(archive))) {
            long now = System.currentTimeMillis() / 1000;
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                byte[] h = new byte[512];
                field(h, 0, e.getKey(), 100);
                field(h, 100, "0000644", 8);
                field(h, 108, "0000000", 8);
                field(h, 116, "0000000", 8);
                field(h, 124, String.format("%011o", e.getValue().length), 12);
                field(h, 136, String.format("%011o", now), 12);
                for (int i = 148; i < 156; i++) {
                    h[i] = ' ';
                }
                h[156] = '0';
                field(h, 257, "ustar", 6);
                field(h, 263, "00", 2);
                int sum = 0;
                for (byte b : h) {
                    sum += b & 0xFF;
                }
                field(h, 148, String.format("%06o", sum), 6);
                h[154] = 0;
                tar.write(h);
                tar.write(e.getValue());
                tar.write(new byte[(512 - e.getValue().length % 512) % 512]);
            }
            tar.write(new byte[1024]);
        }
    }

    private static void field(byte[] h, int offset, String s, int length) {
        byte[] data = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(data, 0, h, offset, Math.min(data.length, length));
    }

    /** The request copied into a buffer of at least the given size. */
    static ByteBuffer copy(ByteBuffer p, int size) {
        ByteBuffer r = AgentStandIn.le(Math.max(size, p.capacity()));
        r.put(0, p.array(), 0, p.capacity());
        return r;
    }
}
