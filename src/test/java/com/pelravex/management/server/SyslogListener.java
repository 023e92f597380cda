package com.pelravex.management.server;

import java.io.IOException;
import java.net.ConnectException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;

/**
 * Takes the place of a syslog daemon on /dev/log for a test, where none runs: syslog(3) falls back
 * to a stream connection when the socket is not a datagram one, and ends each message with a NUL.
 * The socket file is removed on close.
 */
final class SyslogListener implements AutoCloseable {

    private static final Path DEV_LOG = Path.of("/dev/log");

    private final ServerSocketChannel server;
    private final StringBuffer received = new StringBuffer();

    SyslogListener() throws IOException {
        if (Files.exists(DEV_LOG)) {
            try (SocketChannel c = SocketChannel.open(StandardProtocolFamily.UNIX)) {
                c.connect(UnixDomainSocketAddress.of(DEV_LOG));
                Assumptions.abort("a syslog daemon holds " + DEV_LOG);
            } catch (ConnectException stale) {
                Files.delete(DEV_LOG);
            } catch (IOException other) {
                Assumptions.abort("a syslog daemon holds " + DEV_LOG + ": " + other);
            }
        }
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(DEV_LOG));
        DEV_LOG.toFile().setWritable(true, false);
        Thread acceptor = new Thread(this::accept, "syslog listener");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        try {
            while (true) {
                SocketChannel client = server.accept();
                Thread reader = new Thread(() -> read(client), "syslog reader");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // the listener was closed
        }
    }

    private void read(SocketChannel client) {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        try (client) {
            while (client.read(buffer) >= 0) {
                buffer.flip();
                received.append(StandardCharsets.UTF_8.decode(buffer).toString().replace('\0', '\n'));
                buffer.clear();
            }
        } catch (IOException closed) {
            // the service or the listener went away
        }
    }

    /** The first message received that contains the text, waiting for it up to 30 seconds. */
    String await(String text) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            for (String message : received.toString().split("\n")) {
                if (message.contains(text)) {
                    return message;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no syslog message with \"" + text + "\" in: " + received);
    }

    @Override
    public void close() throws IOException {
        server.close();
        Files.deleteIfExists(DEV_LOG);
    }
}
