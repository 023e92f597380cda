/*
 * Holds a 128-bit identifier as one 32-bit value, two 16-bit values and eight bytes, and compares
 * identifiers by all four parts. Each constructor stores the parts and then builds the display
 * text once, with an optional description prefix; toString returns that stored text. Hashing uses
 * only the 32-bit part, which equal identifiers always share.
 */
package com.pelravex.math;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A Globally Unique Identifier [GUID], a 128-bit identifier made of a 32-bit
 * part (data1), two 16-bit parts (data2, data3) and eight 8-bit parts (data4).
 * <P>
 * The string form is
 * </P>
 * <PRE>
 * description:  {xxxxxxxx-xxxxxxxx-xxxx-xxxxxxxxxxxx}
 * </PRE>
 * where the description and its separator are only present if a description was given.
 */
public final
class Guid
{
    public
    Guid(int data1, short data2, short data3, byte data4_0, byte data4_1, byte data4_2, byte data4_3, byte data4_4,
         byte data4_5, byte data4_6, byte data4_7)
    {
        this(null,data1,data2,data3,data4_0,data4_1,data4_2,data4_3,data4_4,data4_5,data4_6,data4_7);
    }

    public
    Guid(String string, int data1, short data2, short data3, byte data4_0, byte data4_1, byte data4_2, byte data4_3,
         byte data4_4, byte data4_5, byte data4_6, byte data4_7)
    {
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
        data4[0] = data4_0;
        data4[1] = data4_1;
        data4[2] = data4_2;
        data4[3] = data4_3;
        data4[4] = data4_4;
        data4[5] = data4_5;
        data4[6] = data4_6;
        data4[7] = data4_7;
        // The parts must be assigned before this call, because makeString reads them to build the
        // hex text.
        this.string = makeString(string);
    }

    public
    Guid(int data1, short data2, short data3, long data4)
    {
        this(null,data1,data2,data3,data4);
    }

    public
    Guid(String string, int data1, short data2, short data3, long data4L)
    {
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
        // ByteBuffer writes big-endian, so the most significant byte lands in data4[0]; for
        // example 0x0102030405060708L gives data4 = {01, 02, 03, 04, 05, 06, 07, 08}.
        ByteBuffer.wrap(this.data4).putLong(data4L);
        this.string = makeString(string);
    }

    // [ members ]

    public final int data1;
    public final short data2;
    public final short data3;
    /**
     * The array itself can still be changed in place, but the text in toString is fixed at
     * construction.
     */
    public final byte[] data4 = new byte[8];

    // [ overrides ]

    public
    int hashCode()
    {
        return data1;
    }

    public
    boolean equals(Object o)
    {
        if(o instanceof Guid) return equals((Guid)o);
        else return false;
    }

    public
    boolean equals(Guid guid)
    {
        // A null argument throws NullPointerException here, while equals(Object) returns false for
        // null because instanceof fails.
        return data1==guid.data1&&data2==guid.data2&&data3==guid.data3&&Arrays.equals(data4,guid.data4);
    }

    public
    String toString()
    {
        return string;
    }

    // [ private ]

    private
    String makeString(String string)
    {
        // The constant is only an initial capacity, and StringBuffer grows as needed when the text
        // is longer.
        final int length = (string!=null ? string.length() : 0)+GUID_STRING_LENGTH;
        StringBuffer buf = new StringBuffer(length);
        if(string!=null)
        {
            // Text before the braces takes the form "description:  ", with a colon and two spaces.
            buf.append(string).append(":  ");
        }
        buf.append('{');
        buf.append(padValue(data1)).append('-').append(padValue(data2));
        buf.append(padValue(data3)).append('-').append(padValue(data4[0]));
        buf.append(padValue(data4[1])).append('-').append(padValue(data4[2]));
        buf.append(padValue(data4[3])).append(padValue(data4[4]));
        buf.append(padValue(data4[5])).append(padValue(data4[6]));
        buf.append(padValue(data4[7]));
        buf.append('}');
        return buf.toString();
    }

    String padValue(final byte b)
    {
        final int i = (int)b&0xff;
        final String str =  Integer.toHexString(i);
        // Masking with 0xff turns negative bytes into 0..255, so the hex is one or two digits; for
        // example b=10 gives "a", which becomes "0a", and b=-1 gives "ff".
        return (str.length()==1 ? '0'+str : str);
    }

    String padValue(final short s)
    {
        final int i = (int)s&0xffff;
        final String str =  Integer.toHexString(i);
        // Because of the mask the hex has 1 to 4 digits, so the exception below cannot be reached;
        // for example 0x00ab pads to "00ab".
        switch(str.length())
        {
            case 1:
                return "000"+str;
            case 2:
                return "00"+str;
            case 3:
                return '0'+str;
            case 4:
                return str;
        }
        throw new IllegalStateException();
    }

    String padValue(final int i)
    {
        // Widening to long with the mask makes negative ints print as their 8-digit unsigned form;
        // for example -1 gives "ffffffff".
        final long l = (long)i&0xffffffffL;
        final String str =  Long.toHexString(l);
        switch(str.length())
        {
            case 1:
                return "0000000"+str;
            case 2:
                return "000000"+str;
            case 3:
                return "00000"+str;
            case 4:
                return "0000"+str;
            case 5:
                return "000"+str;
            case 6:
                return "00"+str;
            case 7:
                return '0'+str;
            case 8:
                return str;
        }
        throw new IllegalStateException();
    }

    // [ member data ]

    private final String string;

    // [ constants ]

    private static final int GUID_STRING_LENGTH = 30; // initial buffer capacity added to the description length
}
