/*
 * Stores an 8-byte world wide name, parsed from colon-style hex text or copied from a byte array.
 * Equality compares all 8 bytes. The hash uses only the last four.
 */
package com.pelravex.hba;

import com.pelravex.system.device.WWN;

import java.text.ParseException;
import java.util.Arrays;

public class WWNImpl
    implements WWN
{
    private final byte[] wwn = new byte[8];
    private transient String str = null;

    /**
     * Reads byte i from the two characters at i*3 and skips one character after each pair. So
     * "20:00:..." takes byte 0 from "20" and byte 1 from "00". A bad hex pair throws
     * ParseException with that offset.
     */
    public WWNImpl(String str)
        throws ParseException
    {
        this.str = str;
        for (int i=0; i<wwn.length; ++i) {
            final int idx = (i*3);
            String s = str.substring(idx, idx+2);
            try {
                wwn[i] = (byte) Integer.parseInt(s, 16);
            } catch (NumberFormatException nfe) {
                ParseException pe = new ParseException("Invalid WWN: " +
                                                       str, idx);
                pe.initCause(nfe);
                throw pe;
            }
        }
    }

    /**
     * Copies exactly 8 bytes starting at offset.
     */
    public WWNImpl(byte[] wwn, int offset)
    {
        System.arraycopy(wwn, offset, this.wwn, 0, this.wwn.length);
    }

    public byte[] toBytes()
    {
        byte[] copy = new byte[wwn.length];
        System.arraycopy(wwn, 0, copy, 0, copy.length);
        return copy;
    }

    public boolean equals(Object o)
    {
        if (o instanceof WWNImpl) {
            return Arrays.equals(wwn, ((WWNImpl)o).wwn);
        }
        return false;
    }

    /**
     * Packs bytes 4 to 7 big-endian, so names that differ only in bytes 0 to 3 collide.
     */
    public int hashCode()
    {
        return (((wwn[4] & 0xFF) << 24) |
                ((wwn[5] & 0xFF) << 16) |
                ((wwn[6] & 0xFF) <<  8) |
                ((wwn[7] & 0xFF)));
    }

    /**
     * Builds the text only when no string was kept. Names parsed from text return that text
     * unchanged. Otherwise each byte becomes two-digit lowercase hex joined by ':'.
     */
    public String toString()
    {
        if (str == null) {
            StringBuffer sb = new StringBuffer(32);
            for (int i=0; i<wwn.length; ++i) {
                String s = Integer.toHexString(wwn[i] & 0xFF);
                if (s.length() == 1) sb.append('0');
                sb.append(s);
                if (i < (wwn.length-1)) sb.append(':');
            }
            str = sb.toString();
        }
        return str;
    }
}
