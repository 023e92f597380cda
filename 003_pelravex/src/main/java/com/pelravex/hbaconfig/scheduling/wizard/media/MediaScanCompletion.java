/*
 * Final step of the media scan wizard. It shows a confirmation summary built from the shared
 * MediaScanContext and then creates the scheduled task. performFinish pairs the context's time and
 * frequency into a ScheduledTime, pairs the group name and scan type into a MediaScanTask, and
 * hands both to the TaskScheduler. The callback and executor go to the base class, and only the
 * scheduler is kept here.
 */
package com.pelravex.hbaconfig.scheduling.wizard.media;

import com.pelravex.hba.vda.MediaScanTask;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.scheduling.wizard.SchedulingContext;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.wizard.basic.BasicWizardCompletion;
import com.pelravex.wizard.basic.CompletionCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class MediaScanCompletion extends BasicWizardCompletion<SchedulingContext> {
    private static final String TITLE = "Create Scheduled Task";
    private static final ImageIcon ICON = ImageCache.getWandClockImage();
    /**
     * The same context object that the wizard pages fill in, read here only when the summary is
     * built and when the task is created.
     */
    private final MediaScanContext context;
    private final TaskScheduler scheduler;

    public MediaScanCompletion(MediaScanContext context, CompletionCallback callback, ExecutorService executor, TaskScheduler scheduler) {
        super(context, TITLE, ICON, callback, executor);
        this.context = context;
        this.scheduler = scheduler;
    }

    @Override
    protected String getConfirmationMessage() {
        // Twelve-hour clock with an AM/PM marker, so a time of 14:05 shows as 02:05 PM.
        final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
        // Four or more pattern letters give the full day name, such as Tuesday, taken from the
        // same Calendar.
        final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEEEEEEE");
        final MediaScanTask.Type scanType = context.getScanType();
        String scanTypeDesc;

        // Scan types other than the two listed get a placeholder label instead of failing.
        switch (scanType) {
            case NO_PARITY:
                scanTypeDesc = "Scan Only";
                break;
            case PARITY_SCAN:
                scanTypeDesc = "Parity Verify";
                break;
            default:
                scanTypeDesc = "Unknown Scan Type";
                break;
        }

        // HTML markup lets the dialog show a bold heading and a two-column table of the chosen
        // group, scan type, frequency, time and day.
        return "<html><body>" + "<p align=\"center\">"
                + "<font size=\"3\"><u><b>Would you like to schedule this task?</b></u></font></p>"
                + "<table align=\"center\">" + "<tr><td><b>Group:</td></b><td>"
                + context.getRaidGroup().getName() + "</td></tr>"
                + "<tr><td><b>Media Scan Type:</td></b><td>" + scanTypeDesc + "</td></tr>"
                + "<tr><td><b>Frequency:</td></b><td>" + context.getFrequency().toString() + "</td></tr>"
                + "<tr><td><b>Time:</td></b><td>" + sdf.format(context.getTime().getTime())
                + "</td></tr>" + "<tr><td><b>Day:</td></b><td>"
                + dayFormat.format(context.getTime().getTime()) + "</td></tr>" + "</table>"
                + "</html>";
    }

    @Override
    protected Object getProgressMessage() {
        return "Creating New Scheduled Media Scan";
    }

    @Override
    protected void performFinish() throws IOException {
        final RaidGroup group = context.getRaidGroup();
        final MediaScanTask.Type scanType = context.getScanType();
        final ScheduledTime.Frequency freq = context.getFrequency();
        final Calendar time = context.getTime();
        // Time and frequency come straight from the context and are not checked here.
        final ScheduledTime st = new ScheduledTime(time, freq);
        // The task identifies the group by its name only.
        final MediaScanTask mst = new MediaScanTask(group.getName(), scanType);

        try {
            scheduler.scheduleTask(st, mst);
        } catch (IOException ioe) {
            // The error is shown to the user and then rethrown, so the caller still sees the
            // failure.
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                    "Error: " + ioe.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

            throw ioe;
        }
    }
}
