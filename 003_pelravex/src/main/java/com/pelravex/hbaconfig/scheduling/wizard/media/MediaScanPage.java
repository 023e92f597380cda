package com.pelravex.hbaconfig.scheduling.wizard.media;

import com.pelravex.hba.vda.MediaScanTask;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.scheduling.wizard.SchedulingContext;
import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Selection page of the Media Scan Wizard.  Provides a selection to allow
 * the user to select a media scan type.
 */
public class MediaScanPage extends DynamicWizardPage<SchedulingContext> {

    private static final String TITLE = "Schedule A Task";
    private static final String MESSAGE = "Select a Type of Media Scan";
    private static final ImageIcon ICON = ImageCache.getWandClockImage();
    private static final Logger STATUS =
            Logger.getLogger("com.pelravex.hbaconfig.status");

    /**
     * Button that provides a way for the user to select the media scan type.
     */
    private final JRadioButton scanOnlyButton = new JRadioButton("Scan Only");

    /**
     * Button that provides a way for the user to select the media scan type.
     */
    private final JRadioButton scanWithVerifyButton =
                            new JRadioButton("Parity Verify");

    /**
     * Button that provides a way for the user to select the media scan type.
     */
    private final JRadioButton scanWithVerifyFixButton =
            new JRadioButton(MediaScanTask.Type.PARITY_FIX.getDescription());

    /**
     * Provides a way to group the buttons together.
     */
    private final ButtonGroup buttonGroup;

    /**
     * Constructs and initializes this page.
     *
     * @param wizard owner of this page.
     */
    public MediaScanPage(Wizard<SchedulingContext> wizard) {
        //Manually setup the panel.
        super(wizard, new BasicWizardPanel(TITLE, ICON, MESSAGE));

        //Add listener to the button's state...we want to enable/disable the
        //forward button
        ButtonSelectionListener listener = new ButtonSelectionListener();
        // The same listener goes on all three buttons, so the Forward button follows any selection
        // change, including the ones enter() makes when restoring a choice.
        scanOnlyButton.addChangeListener(listener);
        scanWithVerifyButton.addChangeListener(listener);
        scanWithVerifyFixButton.addChangeListener(listener);

        //create the button group
        buttonGroup = new ButtonGroup();
        // Grouping makes the choice exclusive: at most one button is selected at a time, and once
        // one is chosen clicking cannot return to "none selected".
        buttonGroup.add(scanOnlyButton);
        buttonGroup.add(scanWithVerifyButton);
        buttonGroup.add(scanWithVerifyFixButton);

        // This cast holds because the constructor always hands a BasicWizardPanel to the
        // superclass.
        JPanel thePanel = ((BasicWizardPanel) getPanel()).getCenterPanel();
        thePanel.setLayout(new GridBagLayout());
        thePanel.add(scanOnlyButton,
                    new GridBagConstraints(0,0,1,1,0.0,0.0,
                                        GridBagConstraints.FIRST_LINE_START,
                                        GridBagConstraints.NONE,
                                        new Insets(0,0,0,0), 0,0));
        thePanel.add(scanWithVerifyButton,
                    new GridBagConstraints(0,1,1,1,0.0,0.0,
                                        GridBagConstraints.FIRST_LINE_START,
                                        GridBagConstraints.NONE,
                                        new Insets(0,0,0,0), 0,0));
        thePanel.add(scanWithVerifyFixButton,
                    new GridBagConstraints(0,2,1,1,0.0,0.0,
                                        GridBagConstraints.FIRST_LINE_START,
                                        GridBagConstraints.NONE,
                                        new Insets(0,0,0,0), 0,0));
    }

    /**
     * Invoked when the wizard leaves this page.
     *
     * @param cause the button type that initiated the action.
     * @return a reference to the current wizard context.
     */
    @Override
    protected SchedulingContext leave(final Wizard.ButtonType cause) {
        // The wizard context for this page is expected to be a MediaScanContext; any other context
        // type fails here with a ClassCastException.
        MediaScanContext theContext =
                (MediaScanContext) super.leave(cause);

        // Only FORWARD records the choice; BACKWARD and EXIT leave the scan type already in the
        // context unchanged.
        switch(cause) {
            case FORWARD:
                //If we are going forward then we want to cache which
                //button is selected.  Capture the selected scan type
                //and save that in the context.
                theContext.setScanType(getSelectedScanType());
                break;
            default:
                break;
        }

        return theContext;
    }

    /**
     * Gets the scan type selected by the user.
     *
     * @return the scan type, or null if none is selected.
     */
    private MediaScanTask.Type getSelectedScanType() {
        // Stays null until the user picks a button, for example on the first visit to the page.
        MediaScanTask.Type theType = null;
        if(scanOnlyButton.isSelected())
            theType = MediaScanTask.Type.NO_PARITY;
        else if(scanWithVerifyButton.isSelected())
            theType = MediaScanTask.Type.PARITY_SCAN;
        else if(scanWithVerifyFixButton.isSelected())
            theType = MediaScanTask.Type.PARITY_FIX;

        return theType;
    }

    /**
     * Called by the wizard when this page is entered.
     *
     * @param context a reference to the current wizard context.
     * @param cause  the button type that initiated the action.
     * @return a map of button to enabled setting.
     */
    @Override
    protected Map<Wizard.ButtonType, Boolean> enter(final SchedulingContext context,
                                                    final Wizard.ButtonType cause) {
        super.enter(context, cause);
        MediaScanContext theContext = (MediaScanContext) context;
        // EXIT is always enabled; FORWARD is put into the map only when a saved choice is
        // restored, so on a first entry it is absent.
        Map<Wizard.ButtonType, Boolean> buttons =
                new EnumMap<Wizard.ButtonType, Boolean>(Wizard.ButtonType.class);
        buttons.put(Wizard.ButtonType.EXIT, true);

        // Only a BACKWARD entry restores the selection, using the scan type that leave() saved
        // when the user went FORWARD.
        switch(cause) {
            case BACKWARD:
                //If we are coming back then we want to set the radio button
                //selected.
                switch(theContext.getScanType()) {
                    case NO_PARITY:
                        scanOnlyButton.setSelected(true);
                        buttons.put(Wizard.ButtonType.FORWARD, true);
                        break;
                    case PARITY_SCAN:
                        scanWithVerifyButton.setSelected(true);
                        buttons.put(Wizard.ButtonType.FORWARD, true);
                        break;
                    case PARITY_FIX:
                        scanWithVerifyFixButton.setSelected(true);
                        buttons.put(Wizard.ButtonType.FORWARD, true);
                        break;
                }
                break;
            default:
                break;
        }

        return buttons;
    }

    /**
     * Provides the next page that the wizard should display.
     *
     * @return a reference to the next page.
     */
    @Override
    protected DynamicWizardPage<SchedulingContext> getNextPage() {
        // A new next page is built on every call, so it does not carry state over from an earlier
        // visit.
        return new MediaFrequencyPage(this.getOwner());
    }

    /**
     * Provides a description of this page.
     *
     * @return a description of the page.
     */
    @Override
    public String getDescription() {
        return MESSAGE;
    }

    /**
     * Called when a button is pressed.
     *
     * @param button the button that was pressed.
     * @param parent a reference to the parent component (for using as a
     *               modal dialog.)
     * @return true if the operation is allowed.
     */
    @Override
    protected boolean clicked(Wizard.ButtonType button, JComponent parent) {
        // Any button not named below leaves this false, so the wizard refuses the action.
        boolean theFlag = false;

        //Going forward requires that an option is selected.
        //Otherwise we error.
        switch(button) {
            case FORWARD:
                MediaScanTask.Type theSelection = getSelectedScanType();
                // With no selection, Forward is refused and a SEVERE message goes to the status
                // logger instead of a dialog.
                if(theSelection == null) {
                    STATUS.severe("No scan type selected.  " +
                            "Please select a scan type.");
                }
                else if(theSelection == MediaScanTask.Type.PARITY_FIX) {
                    // The fix option needs an extra confirmation. "No" (options[1]) is the default
                    // choice.
                    Object[] options = {"Yes", "No"};
                    int option = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(),
                            "<html>Are you certain you would like to<br>" +
                                    "schedule a media scan with the 'verify<br>" +
                                    "fix' option?",
                            "Confirm Selection",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null,
                            options,
                            options[1]);
                    // showOptionDialog returns the index of the chosen option. "Yes" is index 0,
                    // which equals YES_OPTION. "No", or closing the dialog (CLOSED_OPTION, -1),
                    // refuses Forward.
                    if(option == JOptionPane.YES_OPTION)
                        theFlag = true;
                }
                else
                    theFlag = true;
                break;
            // Backward and Exit are always allowed and never ask for confirmation.
            case BACKWARD:
            case EXIT:
                theFlag = true;
                break;

        }

        return theFlag;
    }

    /**
     * Enables or disables the forward button depending on whether one of the
     * radio buttons is selected.
     */
    private final class ButtonSelectionListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            // Forward is enabled exactly when at least one of the three buttons is selected.
            if (!scanOnlyButton.isSelected() && !scanWithVerifyButton.isSelected() &&
                        !scanWithVerifyFixButton.isSelected())
                setEnabled(Wizard.ButtonType.FORWARD, false);
            else
                setEnabled(Wizard.ButtonType.FORWARD, true);
        }
    }

}
