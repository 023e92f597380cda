/*
 * Builds the wizard that schedules a media scan on a RAID group. One MediaScanContext is shared by
 * the wizard and its completion, so the values set by the pages are what the completion reads when
 * it creates the task. The first page, a GroupPage, is made through a page factory that the wizard
 * calls with itself.
 */
package com.pelravex.hbaconfig.scheduling.wizard;

import com.pelravex.hbaconfig.scheduling.wizard.media.GroupPage;
import com.pelravex.hbaconfig.scheduling.wizard.media.MediaScanCompletion;
import com.pelravex.hbaconfig.scheduling.wizard.media.MediaScanContext;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.CompletionCallback;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class WizardFactory {

    public static Wizard<SchedulingContext> createMediaScanWizard(final RaidManager manager, final CompletionCallback callback, final ExecutorService executor, final TaskScheduler scheduler) {
        final MediaScanContext context = new MediaScanContext();
        final MediaScanCompletion completion = new MediaScanCompletion(context, callback, executor, scheduler);
        // All four navigation buttons are registered with a null value; Wizard decides what a null
        // label means.
        final Map<Wizard.ButtonType, String> buttons = new EnumMap<Wizard.ButtonType, String>(Wizard.ButtonType.class);

        buttons.put(Wizard.ButtonType.BACKWARD, null);
        buttons.put(Wizard.ButtonType.EXIT, null);
        buttons.put(Wizard.ButtonType.FINISH, null);
        buttons.put(Wizard.ButtonType.FORWARD, null);

        return new Wizard<SchedulingContext>(buttons, context,
                new Wizard.DynamicPageFactory<SchedulingContext>() {
                    @Override
                    public DynamicWizardPage<SchedulingContext> create(Wizard<SchedulingContext> wizard) {
                        return new GroupPage(wizard, manager, executor);
                    }
                }, completion);
    }

}
