package com.pelravex.vda.cli;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;

/**
 * Units for size operations.
 */
public class SizeUnit implements CLIEnum
{
    /**
     * Value indicating that a size is to be given in megabytes.
     */
    public static final SizeUnit MEGABYTES = new SizeUnit("MB");
    
    /**
     * Value indicating that a size is to be given in gigabytes.
     */
    public static final SizeUnit GIGABYTES = new SizeUnit("GB");
    
    /**
     * Value indicating that a size is to be given in blocks.
     */
    public static final SizeUnit BLOCKS = new SizeUnit("blocks");
    
    /**
     * Prevents other code from creating further instances of
     * this class by setting all constructors to private.
     * @param name Name of enum.
     */
    private SizeUnit(String name)
    {
        this.name = name;
    }
    
    /**
     * Retrieves an array containing all values defined by this class.
     * @return Array containing all defined values.
     */
    public static SizeUnit[] values()
    {
        // Each call returns a new array, so callers can change it without affecting the constants.
        // The order is BLOCKS, MEGABYTES, GIGABYTES.
        return new SizeUnit[] { BLOCKS, MEGABYTES, GIGABYTES };
    }
    
    /**
     * Attempts to convert a constant name to its value, ignoring case.
     * @param name Name of the size unit to retrieve.
     * @return Corresponding constant.
     * @throws IllegalArgumentException Thrown if the name does not correspond
     *         to any defined constant.
     */
    public static SizeUnit valueOf(String name)
    {
        // Matching uses the CLI text rather than the field names and ignores case. "mb" gives
        // MEGABYTES, while "MEGABYTES" throws. A null name matches nothing and ends in the
        // exception.
        for(SizeUnit s : values())
            if(s.name.equalsIgnoreCase(name))
                return s;
        throw new IllegalArgumentException("No such constant: " + name);
    }
    
    private final String name;
    
    /**
     * Retrieves the CLI text of this value.
     * @return CLI data for this value.
     */
    public String toCliValue()
    {
        return name;
    }
    
    /**
     * Retrieves the readable string of this value.
     * @return String data for this value.
     */
    @Override
    public String toString()
    {
        return name;
    }
    
    /**
     * Maps a deserialized instance back to the matching constant.
     * @return Singleton value converted from known constant data.
     * @throws java.io.ObjectStreamException Thrown if the name in this
     *         object does not match any known {@code SizeUnit} constant.
     */
    private Object readResolve() throws ObjectStreamException
    {
        try{
            // Deserialization would otherwise create a second instance. Returning the constant
            // keeps == comparisons valid.
            return valueOf(name);
        }catch(IllegalArgumentException iae){
            // readResolve may only throw ObjectStreamException, so the lookup failure is converted
            // here.
            throw new InvalidObjectException("No constant for " + name);
        }
    }
}
