package com.pelravex.wizard;

import java.util.EnumMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * One page of a {@link Wizard}. The wizard enters a page when it shows it, asks it through
 * clicked whether a button press may proceed, and leaves it before showing another page. The
 * buttons the page enables are kept with the page, so a page may change them at any time; the
 * wizard shows them while the page is current.
 *
 * @param <T> the wizard's context
 */
public abstract class WizardPage<T> {
    private final Wizard<T> owner;
    private final Map<Wizard.ButtonType, Boolean> buttons =
        new EnumMap<Wizard.ButtonType, Boolean>(Wizard.ButtonType.class);

    /** The page's component, shown by the wizard while the page is current. */
    protected final JPanel panel;

    /** The context handed to the page when it was last entered. */
    protected T context;

    protected WizardPage(Wizard<T> owner, JPanel panel) {
        this.owner = owner;
        this.panel = panel;
    }

    public Wizard<T> getOwner() {
        return owner;
    }

    public JPanel getPanel() {
        return panel;
    }

    /**
     * A line that describes the page; null when there is none.
     */
    public String getDescription() {
        return null;
    }

    /**
     * Called when the wizard shows the page, with the button that led to it (FORWARD for the
     * first page). Returns the buttons to enable; a button not in the map is disabled.
     */
    protected Map<Wizard.ButtonType, Boolean> enter(T context, Wizard.ButtonType cause) {
        this.context = context;
        return buttons;
    }

    /**
     * Called when the wizard leaves the page by the given button; returns the context the next
     * page or the completion gets.
     */
    protected T leave(Wizard.ButtonType cause) {
        return context;
    }

    /**
     * Called when a button is pressed while the page is current; false keeps the wizard on the
     * page.
     */
    protected boolean clicked(Wizard.ButtonType button, JComponent parent) {
        return true;
    }

    /**
     * Enables or disables a wizard button for this page.
     */
    protected void setEnabled(Wizard.ButtonType button, boolean enabled) {
        buttons.put(button, enabled);
        owner.pageButtonsChanged(this);
    }

    Map<Wizard.ButtonType, Boolean> getButtons() {
        return buttons;
    }
}
