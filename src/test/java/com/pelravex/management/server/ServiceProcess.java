package com.pelravex.management.server;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

/**
 * Starts the management service through bin/management-server in a process of its own, with an
 * application home, a log directory and system Preferences of the test's own.
 */
public final class ServiceProcess implements AutoCloseable {

    /** The UDP port on which the service receives the driver's events (set by ManagementServer.main). */
    public static final int EVENTS_PORT = 54415;

    public final File home;
    public final File logDir;
    final int registryPort;
    /** Where the service takes its notification clients. */
    public final int notificationPort;
    final Process process;

    public ServiceProcess(String... options) throws Exception {
        this(Files.createTempDirectory("pelravex-home").toFile(), options);
    }

    /** Starts the service on the given application home, e.g. again on the home of one that was closed. */
    public ServiceProcess(File home, String... options) throws Exception {
        this(home, 0, options);
    }

    /** Starts the service with its RMI registry on the given port, e.g. the one an agent is told. */
    public ServiceProcess(int registryPort, String... options) throws Exception {
        this(Files.createTempDirectory("pelravex-home").toFile(), registryPort, options);
    }

    /** The registry port 0 takes a free one. */
    private ServiceProcess(File home, int registryPort, String... options) throws Exception {
        this.home = home;
        this.logDir = new File(home, "logs");
        // Java keeps system Preferences in java.home unless <systemRoot>/.systemPrefs exists.
        new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs").mkdirs();
        Preferences settings = Preferences.systemRoot().node("/com/pelravex/attomgtd/configuration/NotificationConfig");
        // A flush writes this JVM's whole copy of the node, which a service may have changed since:
        // on a restart the log directory is there already and nothing is written.
        if (!logDir.getPath().equals(settings.get("File_Directory", null))) {
            settings.put("File_Directory", logDir.getPath());
        }
        Preferences.systemRoot().flush();
        try (ServerSocket s = new ServerSocket(registryPort)) {
            this.registryPort = s.getLocalPort();
        }
        try (ServerSocket s = new ServerSocket(0)) {
            this.notificationPort = s.getLocalPort();
        }
        List<String> cmd = new ArrayList<>(List.of("bin/management-server",
                "-Dcom.pelravex.management.registry.port=" + this.registryPort,
                "-Dcom.pelravex.service.notification.NotificationService.port=" + this.notificationPort,
                "-Djava.util.prefs.systemRoot=" + System.getProperty("java.util.prefs.systemRoot"),
                "-Dos.version=2.6.32",
                "-Dcom.pelravex.linux.sysfs.mount=" + new File(home, "sys")));
        cmd.addAll(Arrays.asList(options));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(home, "console.txt"));
        pb.environment().put("PELRAVEX_HOME", home.getPath());
        this.process = pb.start();
    }

    /**
     * Waits until no other process holds the events port: only the one service that binds it
     * receives the driver's events.
     */
    public static void awaitEventsPort() throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            try (DatagramSocket s = new DatagramSocket(EVENTS_PORT, InetAddress.getLoopbackAddress())) {
                return;
            } catch (SocketException e) {
                if (System.nanoTime() > end) {
                    throw new IOException("another process holds the events port " + EVENTS_PORT, e);
                }
                Thread.sleep(500);
            }
        }
    }

    /** The service's remote object, once the registry has it bound. */
    public Object lookup() throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            try {
                Registry registry = LocateRegistry.getRegistry("127.0.0.1", registryPort);
                return registry.lookup("com.pelravex.management.server");
            } catch (Exception e) {
                if (!process.isAlive()) {
                    throw new IOException("the service ended: " + console(), e);
                }
                if (System.nanoTime() > end) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
    }

    public String console() throws IOException {
        return Files.readString(new File(home, "console.txt").toPath());
    }

    /** The first line of the log with the level and text, waiting for it up to the given seconds. */
    public String awaitLine(File log, String level, String text, int seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (true) {
            if (log.isFile()) {
                for (String line : Files.readAllLines(log.toPath())) {
                    if (line.startsWith(level + " ") && line.contains(text)) {
                        return line;
                    }
                }
            }
            if (System.nanoTime() > end) {
                String console = console();
                throw new AssertionError("no " + level + " \"" + text + "\" in " + log + ": "
                        + (log.isFile() ? Files.readString(log.toPath()) : "(none)") + "\nconsole: "
                        + console.substring(Math.max(0, console.length() - 4000)));
            }
            Thread.sleep(250);
        }
    }

    /**
     * Removes the notification settings that a service stored in the shared system Preferences,
     * so that the next service starts with the defaults.
     */
    public static void clearSettings() throws Exception {
        // Removing the node deletes its file at once; clearing it would merge with what a service
        // wrote since this JVM read the file, and keep that.
        Preferences.systemRoot().node("/com/pelravex/attomgtd/configuration/NotificationConfig").removeNode();
        Preferences.systemRoot().flush();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
