/*
 * Forwards invocations to a replaceable target action and mirrors its name, tip, icon and enabled
 * state through a listener on the current target. The values given at construction come back
 * whenever no target is set.
 */
package com.pelravex.hbaconfig.raid;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action that passes its invocations to another action and takes that action's name, tip,
 * icon and enabled state, following their changes. Without a target it keeps the values it was
 * made with and is disabled.
 */
public class DelegatingAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private static final String[] KEYS = { NAME, SHORT_DESCRIPTION, SMALL_ICON };

    /**
     * Construction-time values of KEYS, index for index, restored when the target is cleared or
     * has no icon.
     */
    private final Object[] defaults = new Object[KEYS.length];
    private Action target;
    private final PropertyChangeListener follower = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            // Enabled is re-read from the target rather than taken from the event; changes to keys
            // outside KEYS are ignored.
            if ("enabled".equals(e.getPropertyName()))
                setEnabled(target.isEnabled());
            else {
                for (String key : KEYS) {
                    if (key.equals(e.getPropertyName()))
                        putValue(key, e.getNewValue());
                }
            }
        }
    };

    public DelegatingAction(String name, String tip, Icon icon) {
        super(name, icon);
        putValue(SHORT_DESCRIPTION, tip);
        for (int i = 0; i < KEYS.length; i++)
            defaults[i] = getValue(KEYS[i]);
        setEnabled(false);
    }

    public Action getAction() {
        return target;
    }

    public void setAction(Action action) {
        // Detaching first keeps a former target's later changes from reaching this action.
        if (target != null)
            target.removePropertyChangeListener(follower);
        target = action;
        if (target != null) {
            for (int i = 0; i < KEYS.length; i++) {
                Object value = target.getValue(KEYS[i]);
                // A null name or tip is copied as null; only a missing icon falls back to the
                // default.
                if (value != null || !SMALL_ICON.equals(KEYS[i]))
                    putValue(KEYS[i], value);
                else
                    putValue(KEYS[i], defaults[i]);
            }
            target.addPropertyChangeListener(follower);
            setEnabled(target.isEnabled());
        }
        else {
            for (int i = 0; i < KEYS.length; i++)
                putValue(KEYS[i], defaults[i]);
            setEnabled(false);
        }
    }

    public void actionPerformed(ActionEvent e) {
        // Also checks the target's own enabled state, so a disabled target is never run through
        // this action.
        if (target != null && target.isEnabled())
            target.actionPerformed(e);
    }
}
