package com.pelravex.wizard;

import java.util.EventObject;

/**
 * Tells page listeners which page a wizard shows after a page change.
 */
public class PageEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final WizardPage<?> currentPage;

    public PageEvent(Wizard<?> source, WizardPage<?> currentPage) {
        super(source);
        this.currentPage = currentPage;
    }

    public WizardPage<?> getCurrentPage() {
        return currentPage;
    }
}
