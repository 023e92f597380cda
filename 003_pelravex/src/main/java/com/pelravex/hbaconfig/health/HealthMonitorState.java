package com.pelravex.hbaconfig.health;

import javax.swing.event.ChangeListener;

/**
 * Whether drive health monitoring is on, and a way to turn it on or off. A change may take a
 * while; listeners are told when it starts and when it ends.
 */
public interface HealthMonitorState {
    boolean getMonitoringEnabled();

    void setMonitoringEnabled(boolean enabled);

    /** True while a change is under way. */
    boolean isChanging();

    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);
}
