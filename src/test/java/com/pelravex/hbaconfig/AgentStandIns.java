package com.pelravex.hbaconfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Runs, once per JVM, the device stand-in (stubs/devices/standin.py) on a temporary FUSE mount and
 * the agent stand-in (agent.AgentStandIn) for it on a free loopback port, with a key made by
 * keytool. This JVM then trusts that key and allows SSLv3, as bin/hbaconfig does with
 * 003_pelravex/conf/sslv3.java.security; that must happen before the first SSL connection of the
 * JVM. Both processes end, and the mount is removed, when the JVM exits.
 */
final class AgentStandIns {

    /**
     * Set only inside the synchronized start(), so concurrent tests share one instance.
     */
    private static AgentStandIns instance;

    final File root;
    final int agentPort;
    /**
     * The RMI registry port the agent hands notification, SNMP and health requests to (--service);
     * a test starts the management service there (ServiceProcess(servicePort)).
     */
    final int servicePort;
    private final File dir;
    private final Process devices;
    /**
     * Not final and checked for null in stop(), because the shutdown hook is registered before the
     * agent starts, so the constructor can fail while this is still null.
     */
    private Process agentProcess;

    private AgentStandIns() throws Exception {
        File script = find("stubs/devices/standin.py");
        File security = find("003_pelravex/conf/sslv3.java.security");
        dir = Files.createTempDirectory("pelravex-agent").toFile();
        root = new File(dir, "sys");
        if (!root.mkdir()) {
            throw new IOException("cannot create " + root);
        }
        int eventsPort;
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            eventsPort = s.getLocalPort();
        }
        devices = new ProcessBuilder("/usr/bin/python3", script.getPath(), "mount", root.getPath(),
                "--events-port", Integer.toString(eventsPort))
                .redirectErrorStream(true).redirectOutput(new File(dir, "standin.log")).start();
        // Registered right after the device process starts, so the mount is removed even if a
        // later step of the constructor throws.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "agent stand-in stop"));
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!new File(root, "bus/pci/devices").isDirectory()) {
            if (!devices.isAlive() || System.nanoTime() > end) {
                throw new IOException("the device stand-in did not mount: " + log("standin.log"));
            }
            Thread.sleep(100);
        }

        File key = new File(dir, "agent.p12");
        File cert = new File(dir, "agent.pem");
        File trust = new File(dir, "trust.p12");
        // Makes an RSA key for CN=localhost valid for two days, exports its certificate as PEM
        // (-rfc) and imports it into a separate trust store, so this JVM trusts exactly the
        // agent's key.
        keytool("-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-keystore", key.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-noprompt");
        keytool("-exportcert", "-alias", "agent", "-keystore", key.getPath(), "-storepass", "changeit",
                "-rfc", "-file", cert.getPath());
        keytool("-importcert", "-alias", "agent", "-file", cert.getPath(), "-keystore", trust.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-noprompt");

        // The classpath entry (directory or jar) that AgentStandIn was loaded from becomes the
        // child JVM's classpath.
        String classes = new File(agent.AgentStandIn.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getPath();
        try (ServerSocket s = new ServerSocket(0)) {
            servicePort = s.getLocalPort();
        }
        // "--port 0" lets the agent pick its own port, which it reports in its first output line.
        agentProcess = new ProcessBuilder(java(), "-cp", classes,
                "-Djava.security.properties=" + security.getPath(),
                "-Djavax.net.ssl.keyStore=" + key.getPath(), "-Djavax.net.ssl.keyStorePassword=changeit",
                "agent.AgentStandIn", "--port", "0", "--sysfs", root.getPath(),
                "--service", "127.0.0.1:" + servicePort, "--events-port", Integer.toString(eventsPort))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(agentProcess.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("Agent stand-in listening on 127.0.0.1:")) {
            throw new IOException("the agent stand-in did not start: " + line);
        }
        agentPort = Integer.parseInt(line.substring("Agent stand-in listening on 127.0.0.1:".length()).split(" ")[0]);
        // Keeps reading the agent's merged output so its pipe never fills and blocks it; as a
        // daemon thread it does not hold the JVM open.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // the agent's log is not needed
                }
            } catch (IOException e) {
                // ended
            }
        }, "agent stand-in output");
        drain.setDaemon(true);
        drain.start();

        // Copies every entry of the SSLv3 security file into this JVM's Security properties, the
        // in-process counterpart of -Djava.security.properties.
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(security)) {
            props.load(in);
        }
        for (String name : props.stringPropertyNames()) {
            Security.setProperty(name, props.getProperty(name));
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * If the constructor throws, instance stays null and the next call tries again from scratch.
     */
    static synchronized AgentStandIns start() throws Exception {
        if (instance == null) {
            instance = new AgentStandIns();
        }
        return instance;
    }

    private static String java() {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    /**
     * Runs the JDK's keytool from the running JVM's java.home. Output is read to the end before
     * waiting, so the process cannot block on a full pipe. A run longer than 60 seconds or a
     * nonzero exit throws with that output.
     */
    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    /**
     * Returns the exception text instead of throwing, because its result only goes into an error
     * message.
     */
    private String log(String name) {
        try {
            return Files.readString(new File(dir, name).toPath());
        } catch (IOException e) {
            return e.toString();
        }
    }

    /**
     * Stops the agent, unmounts the FUSE tree with fusermount3, then gives the device process 10
     * seconds to exit before killing it; an I/O or interrupt failure also kills it.
     */
    private void stop() {
        if (agentProcess != null) {
            agentProcess.destroy();
        }
        try {
            new ProcessBuilder("fusermount3", "-u", root.getPath()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(10, TimeUnit.SECONDS);
            if (!devices.waitFor(10, TimeUnit.SECONDS)) {
                devices.destroyForcibly();
            }
        } catch (IOException | InterruptedException e) {
            devices.destroyForcibly();
        }
    }

    private Process windowsAgent;
    private int windowsAgentPort;

    /**
     * A second agent stand-in for the same device stand-in whose host info says Windows
     * (--os windows), started once, on a free port; it ends when the JVM exits.
     */
    synchronized int windowsAgentPort() throws Exception {
        // Unlike the first agent, this one gets no events port and reports Windows; it reuses the
        // constructor's key, mount and service port.
        if (windowsAgent == null) {
            String classes = new File(agent.AgentStandIn.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).getPath();
            Process p = new ProcessBuilder(java(), "-cp", classes,
                    "-Djava.security.properties=" + find("003_pelravex/conf/sslv3.java.security").getPath(),
                    "-Djavax.net.ssl.keyStore=" + new File(dir, "agent.p12").getPath(),
                    "-Djavax.net.ssl.keyStorePassword=changeit",
                    "agent.AgentStandIn", "--port", "0", "--sysfs", root.getPath(),
                    "--service", "127.0.0.1:" + servicePort, "--os", "windows")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy, "windows agent stand-in stop"));
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            String line = out.readLine();
            if (line == null || !line.startsWith("Agent stand-in listening on 127.0.0.1:")) {
                // A missing or unexpected banner destroys the process before throwing, leaving
                // windowsAgent null so a later call starts afresh.
                p.destroy();
                throw new IOException("the Windows agent stand-in did not start: " + line);
            }
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                        // the agent's log is not needed
                    }
                } catch (IOException e) {
                    // ended
                }
            }, "windows agent stand-in output");
            drain.setDaemon(true);
            drain.start();
            windowsAgentPort = Integer.parseInt(line.substring("Agent stand-in listening on 127.0.0.1:".length()).split(" ")[0]);
            windowsAgent = p;
        }
        return windowsAgentPort;
    }

    private static File find(String path) throws IOException {
        // Walks from the working directory up to the file system root and returns the first
        // regular file at that relative path, so tests can run from any subdirectory.
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, path);
            if (f.isFile()) {
                return f;
            }
        }
        throw new IOException(path + " not found above " + System.getProperty("user.dir"));
    }
}
