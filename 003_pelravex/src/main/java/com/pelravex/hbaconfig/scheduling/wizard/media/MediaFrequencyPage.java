/*
 * Puts a frequency selector on a basic wizard panel and copies the selected frequency and time
 * into the wizard's SchedulingContext. enter keeps the context, shows a choice stored in it
 * earlier, and enables every button except Forward. clicked handles the buttons: Finish is refused
 * without a frequency and otherwise stores the choice into the kept context, and leave stores it
 * again into the context the superclass returns when the cause is Finish. getNextPage returns
 * null, so no page follows this one.
 */
package com.pelravex.hbaconfig.scheduling.wizard.media;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.scheduling.panels.FrequencySelectorPanel;
import com.pelravex.hbaconfig.scheduling.wizard.SchedulingContext;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Last page of the Media Scan Wizard: when the scan first runs and how often it runs again.
 */
public class MediaFrequencyPage extends DynamicWizardPage<SchedulingContext> {

    private static final String TITLE = "Schedule A Task";
    private static final String MESSAGE = "Select the Frequency and Time of the Media Scan";
    private static final ImageIcon ICON = ImageCache.getWandClockImage();
    private static final Logger STATUS =
            Logger.getLogger("com.pelravex.hbaconfig.status");

    /**
     * Holds the user's choice until store copies it into a context; enter fills it back from the
     * context.
     */
    private final FrequencySelectorPanel selector = new FrequencySelectorPanel();

    /** The context given on entry; the choice is stored in it before the wizard finishes. */
    private SchedulingContext context;

    public MediaFrequencyPage(Wizard<SchedulingContext> wizard) {
        super(wizard, new BasicWizardPanel(TITLE, ICON, MESSAGE));

        JPanel thePanel = ((BasicWizardPanel) getPanel()).getCenterPanel();
        thePanel.setLayout(new GridBagLayout());
        // With zero weights, fill NONE and a FIRST_LINE_START anchor, the selector keeps its
        // preferred size in the top-left corner of the center panel.
        thePanel.add(selector,
                    new GridBagConstraints(0,0,1,1,0.0,0.0,
                                        GridBagConstraints.FIRST_LINE_START,
                                        GridBagConstraints.NONE,
                                        new Insets(0,0,0,0), 0,0));
    }

    @Override
    protected Map<Wizard.ButtonType, Boolean> enter(final SchedulingContext context,
                                                    final Wizard.ButtonType cause) {
        super.enter(context, cause);
        // Kept because clicked is not given the context, and its Finish branch stores into this
        // one.
        this.context = context;
        // A choice made earlier is shown again.
        if (context.getFrequency() != null && context.getTime() != null) {
            // Only when both values were stored; otherwise the selector keeps what it already
            // shows.
            selector.setTime(context.getTime());
            selector.setFrequency(context.getFrequency());
        }
        Map<Wizard.ButtonType, Boolean> buttons =
                new EnumMap<Wizard.ButtonType, Boolean>(Wizard.ButtonType.class);
        buttons.put(Wizard.ButtonType.BACKWARD, true);
        buttons.put(Wizard.ButtonType.EXIT, true);
        // Forward stays off because getNextPage returns null.
        buttons.put(Wizard.ButtonType.FORWARD, false);
        buttons.put(Wizard.ButtonType.FINISH, true);
        return buttons;
    }

    @Override
    protected SchedulingContext leave(final Wizard.ButtonType cause) {
        SchedulingContext theContext = super.leave(cause);
        // Leaving by Backward or Exit stores nothing, so the context keeps its earlier frequency
        // and time.
        if (cause == Wizard.ButtonType.FINISH) {
            store(theContext);
        }
        return theContext;
    }

    /** The last page: the wizard finishes here. */
    @Override
    protected DynamicWizardPage<SchedulingContext> getNextPage() {
        return null;
    }

    @Override
    public String getDescription() {
        return MESSAGE;
    }

    @Override
    protected boolean clicked(Wizard.ButtonType button, JComponent parent) {
        switch (button) {
            case FINISH:
                // Finishing requires a frequency; the choice is stored before the summary shows.
                if (selector.getFrequency() == null) {
                    // The text goes to the status logger at SEVERE, and Finish returns false.
                    STATUS.severe("No frequency selected.  Please select a frequency.");
                    return false;
                }
                store(context);
                return true;
            case BACKWARD:
            case EXIT:
                return true;
            // Forward and any other button return false.
            default:
                return false;
        }
    }

    /**
     * Sets nothing when the context is null or no frequency is selected. Otherwise the time is
     * copied along with the frequency, so both come from the same selector state.
     */
    private void store(SchedulingContext theContext) {
        final ScheduledTime.Frequency freq = selector.getFrequency();
        if (theContext != null && freq != null) {
            theContext.setFrequency(freq);
            theContext.setTime(selector.getTime());
        }
    }
}
