package com.pelravex.wizard.basic;

/**
 * A wizard context that holds its values by key.
 */
public interface BasicWizardContext {
    Object getValue(String key);

    void setValue(String key, Object value);
}
