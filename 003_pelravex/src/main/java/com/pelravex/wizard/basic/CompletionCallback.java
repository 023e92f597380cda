package com.pelravex.wizard.basic;

import com.pelravex.wizard.Wizard;

/**
 * Told when a wizard is done: finished (the work was handed on) or cancelled.
 */
public interface CompletionCallback {
    void complete(Wizard<?> wizard, boolean finished);
}
