package com.pelravex.wizard;

import javax.swing.JPanel;

/**
 * A page of a wizard whose pages are not known in advance: each page makes the page that
 * follows it.
 *
 * @param <T> the wizard's context
 */
public abstract class DynamicWizardPage<T> extends WizardPage<T> {

    protected DynamicWizardPage(Wizard<T> owner, JPanel panel) {
        super(owner, panel);
    }

    /**
     * The page the FORWARD button leads to.
     */
    protected abstract DynamicWizardPage<T> getNextPage();
}
