/*
 * Drives the notification service singleton through a client life cycle. A listener on the service
 * plays the client: it answers the state request with a RUNNING state, so the shared
 * NotificationServiceState reports the service alive, and it queues the visual and audible alerts
 * that a popup handler and a beep handler raise for one SEVERE record. A STOPPED state must then
 * clear the alive flag. The second test passes only if testing settings with no visual level
 * returns without throwing. Both tests share the singletons, and await() has no deadline of its
 * own, so each @Timeout bounds the polling.
 */
package com.pelravex.attomgtd.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelravex.attomgtd.state.NotificationServiceState;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.service.notification.AudibleAlertEvent;
import com.pelravex.service.notification.NotificationEvent;
import com.pelravex.service.notification.NotificationService;
import com.pelravex.service.notification.StateEvent;
import com.pelravex.service.notification.StateRequestEvent;
import com.pelravex.service.notification.VisualAlertEvent;

/**
 * The notification service as the management service uses it: a client that answers the state
 * request marks the service alive, and while it runs the popup and beep handlers send their
 * alerts to it; its STOPPED state marks the service dead again.
 */
class NotificationServiceTest {

    @Test
    @Timeout(30)
    void alertsGoToTheNotificationServiceWhileItsClientRuns() throws Exception {
        NotificationService service = NotificationService.getInstance();
        NotificationServiceState state = NotificationServiceState.getInstance();
        // The property is set before listen() is called; a port of 0 given to a Java socket bind
        // takes any free port.
        System.setProperty(NotificationService.class.getName() + ".port", "0");
        service.listen();
        BlockingQueue<NotificationEvent> alerts = new LinkedBlockingQueue<>();
        service.addNotificationEventListener(event -> {
            try {
                if (event instanceof StateRequestEvent) {
                    // Reports the move from STARTED to RUNNING, which is what the alive wait below
                    // polls for.
                    service.sendNotificationEvent(new StateEvent(StateEvent.State.STARTED, StateEvent.State.RUNNING));
                } else if (event instanceof VisualAlertEvent || event instanceof AudibleAlertEvent) {
                    alerts.add(event);
                }
            } catch (IOException e) {
                // A failed send is rethrown unchecked from inside the listener lambda.
                throw new UncheckedIOException(e);
            }
        });
        // Starts the exchange: only after the listener has answered this request can the wait
        // below end.
        service.sendNotificationEvent(new StateRequestEvent());
        await(state::isNotificationServiceAlive);

        NotificationConfig config = new NotificationConfig();
        config.setVisualLevel(Level.SEVERE);
        config.setAudibleLevel(Level.SEVERE);
        PopupHandler popup = new PopupHandler("ExpressSAS", service);
        popup.setConfiguration(config);
        OsBeepHandler beep = new OsBeepHandler(service);
        beep.setConfiguration(config);
        LogRecord record = new LogRecord(Level.SEVERE, "RAID Group \"RG0\" status changed: Degraded -> Offline.");
        record.setLoggerName("com.pelravex.management.server.ManagementServer.5001086000a1b000");
        try {
            popup.publish(record);
            beep.publish(record);

            // The popup published first, so its event is expected first. Each poll waits up to 10
            // seconds, and the null it returns on a timeout fails assertInstanceOf.
            VisualAlertEvent visual = assertInstanceOf(VisualAlertEvent.class, alerts.poll(10, TimeUnit.SECONDS));
            assertEquals("ATTO ConfigTool Service", visual.getTitle());
            assertEquals(VisualAlertEvent.VisualAlertLevel.ERROR, visual.getLevel());
            // The message must carry the last segment of the logger name followed by a colon, as
            // well as the record's own text.
            assertTrue(visual.getMessage().contains("5001086000a1b000:")
                    && visual.getMessage().contains("Degraded -> Offline."), visual.getMessage());
            AudibleAlertEvent audible = assertInstanceOf(AudibleAlertEvent.class, alerts.poll(10, TimeUnit.SECONDS));
            assertEquals(1, audible.getCount());
        } finally {
            // Closed in finally, so the handler is released even when an assertion fails.
            beep.close();
        }

        service.sendNotificationEvent(new StateEvent(StateEvent.State.RUNNING, StateEvent.State.STOPPED));
        await(() -> !state.isNotificationServiceAlive());
    }

    @Test
    @Timeout(30)
    void aTestOfSettingsWithoutAVisualLevelShowsNoPopup() {
        PopupHandler popup = new PopupHandler("ExpressSAS", NotificationService.getInstance());
        LogRecord record = new LogRecord(Level.SEVERE, "This is a notification test message.");
        // the settings panel leaves the visual level unset when its box is disabled
        popup.testConfiguration(new NotificationConfig(), record);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            // Checks every 50 ms with no deadline; the test's @Timeout ends a wait that never
            // succeeds.
            Thread.sleep(50);
        }
    }
}
