package com.pelravex.system;

/**
 * The thread group of all system monitor threads. Probes and events coming from a thread of this
 * group are handed straight to the event dispatcher.
 */
public final class SystemThreadGroup extends ThreadGroup {
    private static final SystemThreadGroup INSTANCE = new SystemThreadGroup();

    private SystemThreadGroup() {
        super("System Monitor");
    }

    public static SystemThreadGroup getInstance() {
        return INSTANCE;
    }
}
