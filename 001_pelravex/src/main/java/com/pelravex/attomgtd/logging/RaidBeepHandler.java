package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.raid.RaidSystemMonitor;
import com.pelravex.management.server.ManagementServer;
import com.pelravex.management.server.rmi.NotificationConfig;

import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;

/**
 * A specialized handler that communicates with the attached RAID controller
 * (if possible) to make it beep when the RAID controller publishes events.
 */
class RaidBeepHandler extends AbstractBeepHandler {
    /**
     * The number of test beeps, one per second, produced for each buzzer.
     */
    private static final long TEST_BEEP_DURATION;

    /**
     * The length of time in milliseconds that the beep will continue.  (In
     * other words, it will be the number of milliseconds before silence after
     * each buzzer trigger.)
     */
    private static final long BEEP_LENGTH;

    static {
        // Defaults of 5 beeps and 300 ms apply unless overridden by the matching system
        // properties; the beep count also serves as the number of seconds between successive
        // buzzer tests.
        TEST_BEEP_DURATION = Long.getLong(RaidBeepHandler.class.getName() +
                ".TestBeepDuration", 5L);
        BEEP_LENGTH = Long.getLong(RaidBeepHandler.class.getName() +
                ".BeepLength", 300L);
    }

    /**
     * The currently scheduled beep task, or null when not beeping.
     */
    private volatile ScheduledFuture beepTask;

    /**
     * Constructs an instance of this class.
     */
    public RaidBeepHandler() {
        super();
    }

    /**
     * Starts activating the RAID buzzer once per second until beeping is
     * stopped.
     *
     * @param record The record published to the handler.  The level associated
     * with the handler controls what event types trigger beeping.  This
     * parameter may not be null.
     */
    public synchronized void publish(final LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }

        // Only one beep task runs at a time; records published while beeping are ignored until
        // stopBeeping clears beepTask.
        if (beepTask == null) {
            //Check if the record warrants beeping.
            final ManagementServer server = ManagementServer.getInstance();
            // Until the service runs there is no RAID monitor, and so no buzzer.
            final RaidSystemMonitor raidMonitor = (server == null) ? null : server
                    .getRaidSystemMonitor();
            // Only records whose logger name the RAID monitor says would beep start a beep task.
            if (raidMonitor != null && raidMonitor.willProduceBeep(record.getLoggerName())) {
                final Runnable beeper = new Runnable() {
                    public void run() {
                        // Every tick repeats the buzzer of the record that started beeping.
                        produceBeep(record);
                    }
                };
                // The task fires at once and then every second until it is cancelled.
                beepTask = EXECUTOR.scheduleAtFixedRate(beeper, 0, 1,
                        TimeUnit.SECONDS);
            }
        }
        //It looks like we are already beeping.
    }

    /**
     * Closes this handler when it is no longer needed.
     */
    public void close() {
        stopBeeping();
    }

    /**
     * Flushing the handler has no effect because there is no buffered data when
     * we beep the buzzer.
     */
    public void flush() {
        //Don't need to do anything.
    }

    /**
     * Activates the buzzer attached directly to the host machine when an event
     * occurs that the ATTO RAID controller made beep.
     *
     * @param record The record to which the beep represents.
     */
    protected void produceBeep(final LogRecord record) {
        final ManagementServer server = ManagementServer.getInstance();
        final RaidSystemMonitor monitor = server.getRaidSystemMonitor();
        // With the defaults, each one-second tick sounds for 300 ms and is then silent for about
        // 700 ms.
        monitor.activateBuzzer(record.getLoggerName(), BEEP_LENGTH);
    }

    /**
     * Cancels a beep task if one is active.
     */
    protected synchronized void stopBeeping() {
        if (beepTask != null) {
            // Cancelling with interruption may cut off an activation in progress; resetting to
            // null lets the next qualifying publish start a new task, and synchronization with
            // publish keeps this check-and-set atomic.
            beepTask.cancel(true);
            beepTask = null;
        }
    }

    /**
     * Generates a notification based on the supplied test message.
     *
     * @param config The configuration to be tested.  This parameter may not be
     * null.
     * @param message The test message that triggers the test beeps.  This
     * parameter may not be null.
     *
     * @exception IllegalArgumentException Thrown if either the config parameter
     * or the message parameter is null.
     */
    public void testConfiguration(final NotificationConfig config, final
    LogRecord message) {
        if (config == null) {
            throw new IllegalArgumentException("The NotificationConfig instance"
                    + " cannot be null.");
        } else if (message == null) {
            throw new IllegalArgumentException("The LogRecord instance cannot "
                    + "be null.");
        }

        final ManagementServer server = ManagementServer.getInstance();
        final RaidSystemMonitor monitor = (server == null) ? null : server.getRaidSystemMonitor();
        // Until the service runs there is no RAID monitor, and so no buzzer to test.
        if (monitor == null) {
            return;
        }
        final Set<String> buzzerDrivers = monitor.getBuzzerDrivers();
        // The buzzer set is copied once, so the test covers the buzzers known at this moment.
        final String[] buzzers = buzzerDrivers.toArray(new String[0]);

        for (int i = 0; i < buzzers.length; i++) {
            final TestBeepTask testBeepTask = new TestBeepTask(buzzers[i],
                    message, TEST_BEEP_DURATION);
            // Buzzer i starts at i times TEST_BEEP_DURATION seconds; with 5 beeps, buzzer 0 beeps
            // at 0 to 4 s and cancels itself at 5 s, just as buzzer 1 begins, so the buzzers sound
            // one after another.
            final ScheduledFuture beeper = EXECUTOR.scheduleAtFixedRate
                    (testBeepTask, i * TEST_BEEP_DURATION, 1, TimeUnit
                            .SECONDS);
            // The future exists only after scheduling, so it is handed to the task afterwards so
            // that the task can cancel itself.
            testBeepTask.setBeepTask(beeper);
        }
    }

    /**
     * An inner class that beeps an attached buzzer for a set number of beeps
     * to test that the audible alert is working.  Each task works on its own
     * copy of the test record whose logger name identifies the buzzer, so
     * that each attached buzzer is tested separately.
     */
    private class TestBeepTask implements Runnable {
        /**
         * The task that will beeper the buzzer.  It is set once it has been
         * submitted to the EXECUTOR.
         */
        private ScheduledFuture beepTask;

        /**
         * The number of beeps remaining in this test.
         */
        private long numBeeps;

        /**
         * The record that will be sent to the buzzer-beeping code as a part of
         * the test.
         */
        private final LogRecord testMessage;

        /**
         * Constructs an instance of this beeping test task.
         *
         * @param buzzer The driver associated with the buzzer that generated
         * this event.  This parameter may not be null or the empty String.
         * @param testMessage The message that triggers the test.  This
         * parameter may not be null.
         * @param numBeeps The number of beeps this test task will generate.
         */
        public TestBeepTask(final String buzzer, final LogRecord testMessage,
                final long numBeeps) {
            super();
            this.numBeeps = numBeeps;
            // Only the level and message are copied into a new record, so setting the logger name
            // leaves the caller's record untouched.
            this.testMessage = new LogRecord(testMessage.getLevel(),
                    testMessage.getMessage());
            this.testMessage.setLoggerName(buzzer);
        }

        /**
         * Beeps the buzzer generating the event in this task.
         */
        public void run() {
            // A task runs numBeeps plus one times; the extra run cancels the schedule.
            if (numBeeps <= 0) {
                if (beepTask != null) {
                    beepTask.cancel(true);
                }
                return;
            }

            produceBeep(testMessage);
            numBeeps--;
        }

        /**
         * Stores the scheduled task so that it can cancel itself.
         *
         * @param beeper The task that will do the buzzing to test the
         * configuration.  This parameter may not be null.
         */
        public synchronized void setBeepTask(final ScheduledFuture beeper) {
            beepTask = beeper;
        }
    }
}
