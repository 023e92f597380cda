package com.pelravex.management.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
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
final class ServiceProcess implements AutoCloseable {

    final File home;
    final File logDir;
    final int registryPort;
    final Process process;

    ServiceProcess(String... options) throws Exception {
        this.home = Files.createTempDirectory("pelravex-home").toFile();
        this.logDir = new File(home, "logs");
        // Java keeps system Preferences in java.home unless <systemRoot>/.systemPrefs exists.
        new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs").mkdirs();
        Preferences.systemRoot().node("/com/pelravex/attomgtd/configuration/NotificationConfig")
                .put("File_Directory", logDir.getPath());
        Preferences.systemRoot().flush();
        try (ServerSocket s = new ServerSocket(0)) {
            this.registryPort = s.getLocalPort();
        }
        List<String> cmd = new ArrayList<>(List.of("bin/management-server",
                "-Dcom.pelravex.management.registry.port=" + registryPort,
                "-Djava.util.prefs.systemRoot=" + System.getProperty("java.util.prefs.systemRoot"),
                "-Dos.version=2.6.32",
                "-Dcom.pelravex.linux.sysfs.mount=" + new File(home, "sys")));
        cmd.addAll(Arrays.asList(options));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(home, "console.txt"));
        pb.environment().put("PELRAVEX_HOME", home.getPath());
        this.process = pb.start();
    }

    /** The service's remote object, once the registry has it bound. */
    Object lookup() throws Exception {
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

    String console() throws IOException {
        return Files.readString(new File(home, "console.txt").toPath());
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
