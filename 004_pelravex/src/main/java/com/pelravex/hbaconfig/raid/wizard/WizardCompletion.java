/*
 * Narrows numbers between primitive types, but only when the value fits the target range;
 * otherwise it throws OverflowException instead of letting Java's cast wrap or saturate silently.
 */
package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.hbaconfig.raid.wizard.gui.windows.ConfirmationDialog;
import com.pelravex.hbaconfig.raid.wizard.util.ResourceMap;
import com.pelravex.wizard.Wizard;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Wizard completion action that performs the wizard finish task.
 * 
 * @param <T>
 *            the type of the context associated with the wizard.
 */
public abstract class WizardCompletion<T> implements Wizard.Completion<T>
{
    /**
     * Wraps performFinish in a WizardTask so it can be queued on the executor; the title and wait
     * message go to WizardTask unchanged.
     */
    protected class FinishTask extends WizardTask
    {
        public FinishTask(final String title, final Object waitMessage)
        {
            super(title, waitMessage);
        }

        @Override
        protected void performTask() throws Exception
        {
            performFinish();
        }
    }

    private static final Logger APPLICATION_STATUS_LOGGER =
         Logger.getLogger("com.pelravex.hbaconfig.status");
    private static final String[] CONFIRMATION_OPTIONS;
    private static final com.pelravex.hbaconfig.raid.wizard.util.ResourceMap
         RESOURCES = new ResourceMap(WizardCompletion.class);

    static
    {
        // Read once when the class is initialised and shared by every instance. complete passes
        // entry 1 as the dialog's default choice, so the resource must list at least two options.
        CONFIRMATION_OPTIONS = RESOURCES.getStringArray("confirmationOptions");
    }

    protected final T m_context;
    private final ExecutorService m_executorService;
    private final Icon m_icon;
    private final WizardFactory.Completion m_parentComplete;
    private final String m_title;

    public WizardCompletion(final T context, final String title,
                            final Icon icon,
                            final WizardFactory.Completion parentComplete,
                            final ExecutorService executorService)
    {
        m_context = context;
        m_executorService = executorService;
        m_icon = icon;
        m_parentComplete = parentComplete;
        m_title = title;
    }

    public final void complete(final Wizard<T> wizard,
                               final Wizard.ButtonType buttonType,
                               final T context)
    {
        // Buttons other than FINISH and EXIT fall to default and are ignored.
        switch (buttonType)
        {
            case FINISH:
                final ConfirmationDialog confirmationDialog =
                     new ConfirmationDialog(m_title, m_icon, "",
                                            getConfirmationMessage(),
                                            CONFIRMATION_OPTIONS,
                                            CONFIRMATION_OPTIONS[1]);

                // If the user declines, neither the task nor the parent completion runs, so this
                // press reports nothing.
                if (confirmationDialog.getConfirmation(
                     JOptionPane.getRootFrame(),
                     RESOURCES.getString("confirmation.title")))
                {
                    // execute only hands the task over, so performFinish may still be running, or
                    // not yet started, when the next line tells the parent of success.
                    m_executorService.execute(getFinishTask());
                    m_parentComplete.complete(wizard, true);
                }
                break;
            case EXIT:
                APPLICATION_STATUS_LOGGER.log(Level.INFO,
                                              RESOURCES.getString(
                                                 "cancel.message", m_title));
                m_parentComplete.complete(wizard, false);
                break;
            default:
                break;
        }
    }

    public Icon getIcon()
    {
        return m_icon;
    }

    public WizardFactory.Completion getParentComplete()
    {
        return m_parentComplete;
    }

    public String getTitle()
    {
        return m_title;
    }

    protected abstract String getConfirmationMessage();

    /**
     * Overridable hook; getProgressMessage is called again on each confirmed finish.
     */
    protected WizardTask getFinishTask()
    {
        return new FinishTask(m_title, getProgressMessage());
    }

    protected abstract Object getProgressMessage();

    protected abstract void performFinish() throws IOException;
}
