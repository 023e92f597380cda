package com.pelravex.hba.vda;

import java.io.IOException;

/**
 * Something that can identify itself to a person at the machine, such as an adapter blinking its
 * LEDs.
 */
public interface Identifiable {
    /**
     * True while the identification is on.
     */
    boolean isIdentifying();

    /**
     * Turns the identification on or off.
     */
    void identify(boolean enable) throws IOException;
}
