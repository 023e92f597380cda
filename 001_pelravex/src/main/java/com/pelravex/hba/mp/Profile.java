/*
 * Fixed set of two labelled profiles. The private constructor allows no others, so instances can
 * be compared by identity.
 */
package com.pelravex.hba.mp;

/**
 * Profile
 */
public final class Profile {
    
    public static final Profile HP_EVA = new Profile("HP EVA");
    
    public static final Profile UNKNOWN = new Profile("Unknown");
    
    private final String toString;
    
    private Profile(String toString) {
        this.toString = toString;
    }
    
    @Override
    public String toString() {
        return toString;
    }
    
}
