package com.pelravex.hbaconfig.npiv;

import com.pelravex.hba.WWNImpl;
import com.pelravex.system.device.WWN;

import java.text.ParseException;

/**
 * The value of a WWN text field. The field's formatter shows it with {@link #toString()}
 * ("hh:hh:hh:hh:hh:hh:hh:hh") and makes a new one from the edited text with the String
 * constructor.
 */
public class WwnProxy
{
    private final WWN wwn;

    public WwnProxy(WWN wwn)
    {
        this.wwn = wwn;
    }

    /**
     * Parses eight hex bytes separated by colons.
     *
     * @throws ParseException if the text is not a WWN
     */
    public WwnProxy(String text) throws ParseException
    {
        if (text == null || !text.matches("\\p{XDigit}{2}(:\\p{XDigit}{2}){7}"))
        {
            throw new ParseException("Invalid WWN: " + text, 0);
        }
        this.wwn = new WWNImpl(text.toLowerCase());
    }

    public WWN getWwn()
    {
        return wwn;
    }

    @Override
    public String toString()
    {
        return new WWNImpl(wwn.toBytes(), 0).toString();
    }
}
