/*
 * Fixed set of three expansion modes built as a class with a private constructor and public
 * constants; values and valueOf mirror enum lookups, and the mode string serves as both display
 * text and CLI text.
 */
package com.pelravex.vda.cli;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;

/**
 * Strongly typed enum representing a RAID expansion mode value
 */
public class ExpansionMode implements CLIEnum {

    public static final ExpansionMode SPAN = new ExpansionMode("SPAN");

    public static final ExpansionMode STRIPE = new ExpansionMode("STRIPE");

    public static final ExpansionMode MIRROR = new ExpansionMode("MIRROR");

    /**
     * Returns a fresh array on each call, so callers may change it without affecting the
     * constants; valueOf searches in this order.
     */
    public static ExpansionMode[] values() {
        return new ExpansionMode[] { SPAN, STRIPE, MIRROR };
    }

    /**
     * Matching ignores case, so "stripe" returns STRIPE; an unmatched name, including null, throws
     * IllegalArgumentException.
     */
    public static ExpansionMode valueOf(String name) {
        for (ExpansionMode m : values()) {
            if (m.mode.equalsIgnoreCase(name)) {
                return m;
            }
        }
        throw new IllegalArgumentException("No such constant: " + name);
    }

    private final String mode;

    private ExpansionMode(String mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return mode;
    }

    @Override
    public String toCliValue() {
        return mode;
    }

    private Object readResolve() throws ObjectStreamException {
        try {
            return valueOf(mode);
        }
        catch (IllegalArgumentException iae) {
            throw new InvalidObjectException("No constant for " + mode);
        }
    }

}
