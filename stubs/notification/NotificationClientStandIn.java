/*
 * Stand-in for the notification client: the desktop program that shows the management service's
 * alerts in the user's session and lets the user acknowledge a beep. That program is not part of
 * this code base. This plain Java program connects to the service's NotificationService on the
 * loopback interface (port 54417, or --port N), announces itself STARTED -> RUNNING (and answers
 * each StateRequestEvent so), prints each alert it gets, sends a CancelAudibleAlertEvent when the
 * user types "ack", and STOPPING and STOPPED when it ends (Ctrl-C or a signal).
 */
package notification;

import com.pelravex.service.notification.CancelAudibleAlertEvent;
import com.pelravex.service.notification.NotificationEvent;
import com.pelravex.service.notification.StateEvent;
import com.pelravex.service.notification.StateEvent.State;
import com.pelravex.service.notification.StateRequestEvent;
import com.pelravex.service.notification.VisualAlertEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public final class NotificationClientStandIn {

    private static ObjectOutputStream out;

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 54417;
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        out = new ObjectOutputStream(socket.getOutputStream());
        send(new StateEvent(State.STARTED, State.RUNNING));
        System.out.println("connected to the notification service at port " + port + "; type ack to stop a beep");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                send(new StateEvent(State.RUNNING, State.STOPPING));
                send(new StateEvent(State.STOPPING, State.STOPPED));
            } catch (IOException e) {
                // the service is gone
            }
        }));
        Thread reader = new Thread(() -> {
            try (ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
                while (true) {
                    NotificationEvent event = (NotificationEvent) in.readObject();
                    if (event instanceof StateRequestEvent) {
                        send(new StateEvent(State.STARTED, State.RUNNING));
                    } else if (event instanceof VisualAlertEvent) {
                        System.out.println(event + ": " + ((VisualAlertEvent) event).getMessage());
                    } else {
                        System.out.println(event);
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                System.out.println("the notification service closed the connection");
                System.exit(0);
            }
        });
        reader.start();
        BufferedReader user = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = user.readLine()) != null; ) {
            if (line.trim().equals("ack")) {
                send(new CancelAudibleAlertEvent());
            }
        }
        // Without input (e.g. started in the background) it runs until the connection ends.
        reader.join();
    }

    private static synchronized void send(NotificationEvent event) throws IOException {
        out.writeObject(event);
        out.reset();
        out.flush();
    }
}
