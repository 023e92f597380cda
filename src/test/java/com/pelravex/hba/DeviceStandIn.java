package com.pelravex.hba;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.pelravex.system.SystemMonitor;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.DeviceDriverManager;
import com.pelravex.system.event.DeviceDriverAdapter;
import com.pelravex.system.event.DeviceDriverEvent;

/**
 * Runs the adapter stand-in (stubs/devices/standin.py) on a temporary FUSE mount and starts the
 * library's SystemMonitor on it, once per JVM: the monitor is a singleton, so every test shares
 * the same stand-in. The mount is removed when the JVM exits. {@link #mount(int)} mounts one more
 * without starting the library in this JVM, e.g. for the service in a process of its own.
 */
public final class DeviceStandIn implements AutoCloseable {

    private static DeviceStandIn instance;

    public final File root;
    final int eventsPort;
    private final File log;
    private final Process process;
    private final Thread unmountHook = new Thread(this::unmount, "stand-in unmount");
    private final Map<String, DeviceDriver> drivers = new ConcurrentHashMap<>();

    private DeviceStandIn() throws Exception {
        this(freeEventsPort());
    }

    private DeviceStandIn(int eventsPort) throws Exception {
        File script = find("stubs/devices/standin.py");
        File dir = Files.createTempDirectory("pelravex-standin").toFile();
        root = new File(dir, "sys");
        log = new File(dir, "standin.log");
        if (!root.mkdir()) {
            throw new IOException("cannot create " + root);
        }
        this.eventsPort = eventsPort;
        process = new ProcessBuilder("/usr/bin/python3", script.getPath(), "mount", root.getPath(),
                "--events-port", Integer.toString(eventsPort))
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(unmountHook);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!new File(root, "bus/pci/devices").isDirectory()) {
            if (!process.isAlive() || System.nanoTime() > end) {
                throw new IOException("the stand-in did not mount (see readme-devices.md): " + log());
            }
            Thread.sleep(100);
        }
    }

    private static int freeEventsPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * Mounts a stand-in of its own that sends the driver's events to the given port, without
     * starting the library in this JVM; {@link #close()} unmounts it.
     */
    public static DeviceStandIn mount(int eventsPort) throws Exception {
        return new DeviceStandIn(eventsPort);
    }

    /**
     * Starts the stand-in and the SystemMonitor on the first call. The properties that select the
     * sysfs code path are set before the monitor's classes initialize; os.version is put back
     * afterwards, since the library has read it by then.
     */
    static synchronized DeviceStandIn start() throws Exception {
        if (instance == null) {
            DeviceStandIn standIn = new DeviceStandIn();
            String osVersion = System.getProperty("os.version");
            System.setProperty("os.version", "2.6.32");
            System.setProperty("com.pelravex.linux.sysfs.mount", standIn.root.getPath());
            System.setProperty("com.pelravex.system.linux.events.port", Integer.toString(standIn.eventsPort));
            try {
                // The adapter classes register their factories when loaded, as the service does
                // for the first two; the third brings in the FastFrame CNA.
                Class.forName(AttoMassStorageController.class.getName());
                Class.forName(AttoSerialBusController.class.getName());
                Class.forName(AttoNetworkController.class.getName());
                // Registered before the monitor starts, so no startup driver is missed.
                DeviceDriverManager.getInstance().addDriverListener(new DeviceDriverAdapter() {
                    @Override
                    public void driverLoaded(DeviceDriverEvent e) {
                        standIn.drivers.put(e.getDriver().getName(), e.getDriver());
                    }
                });
                SystemMonitor.getInstance();
            } finally {
                System.setProperty("os.version", osVersion);
            }
            instance = standIn;
        }
        return instance;
    }

    /** The driver bound under the given Linux driver name, once the monitor has loaded it. */
    <T extends DeviceDriver> T driver(String name, Class<T> type) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!drivers.containsKey(name)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("no driver " + name + " was loaded; loaded: " + drivers.keySet()
                        + "; stand-in log: " + log());
            }
            Thread.sleep(100);
        }
        return type.cast(drivers.get(name));
    }

    /** The first bytes of a node of the stand-in, e.g. "devices/pci0000:00/0000:04:00.0/host0/live_nvram". */
    byte[] read(String node, int length) throws IOException {
        byte[] data = new byte[length];
        try (RandomAccessFile f = new RandomAccessFile(new File(root, node), "r")) {
            f.readFully(data);
        }
        return data;
    }

    /** Sends a command ("fail-disk 1", or "" for the state) to the stand-in's control node. */
    public String control(String command) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(new File(root, "control"), "rw")) {
            f.write((command.isEmpty() ? " " : command).getBytes(StandardCharsets.US_ASCII));
            f.seek(0);
            byte[] buffer = new byte[65536];
            int n = f.read(buffer);
            return n <= 0 ? "" : new String(buffer, 0, n, StandardCharsets.US_ASCII);
        }
    }

    private String log() {
        try {
            return Files.readString(log.toPath());
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** Unmounts a stand-in mounted by {@link #mount(int)}. */
    @Override
    public void close() {
        Runtime.getRuntime().removeShutdownHook(unmountHook);
        unmount();
    }

    private void unmount() {
        try {
            new ProcessBuilder("fusermount3", "-u", root.getPath()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(10, TimeUnit.SECONDS);
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (IOException | InterruptedException e) {
            process.destroyForcibly();
        }
        // left behind if the mount is still there
        if (root.delete() && log.delete()) {
            log.getParentFile().delete();
        }
    }

    private static File find(String path) throws IOException {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null;
                dir = dir.getParentFile()) {
            File f = new File(dir, path);
            if (f.isFile()) {
                return f;
            }
        }
        throw new IOException(path + " not found above " + System.getProperty("user.dir"));
    }
}
