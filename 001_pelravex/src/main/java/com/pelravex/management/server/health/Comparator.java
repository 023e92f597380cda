/*
 * Declares one comparison of two objects, returning their differences as an untyped Object or
 * throwing IllegalArgumentException.
 */
package com.pelravex.management.server.health;

public interface Comparator {
    Object differences(Object left,
                       Object right)
      throws IllegalArgumentException;
}
