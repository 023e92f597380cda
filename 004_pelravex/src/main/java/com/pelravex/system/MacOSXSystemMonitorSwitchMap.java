package com.pelravex.system;

import com.pelravex.system.event.DeviceEvent;

// Maps DeviceEvent.Type ordinals to the case labels used by MacOSXSystemMonitor's switch.
class MacOSXSystemMonitorSwitchMap {
    /**
     * Sized by values(), so every ordinal is in range; unmapped types read 0.
     */
    static final int[] TYPE_SWITCH_MAP = new int[DeviceEvent.Type.values().length];

    static {
        try {
            // If a constant is missing at runtime, the catch leaves its slot 0, a label never
            // assigned here.
            TYPE_SWITCH_MAP[DeviceEvent.Type.ADDED.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            TYPE_SWITCH_MAP[DeviceEvent.Type.REMOVED.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
    }
}
