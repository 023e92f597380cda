package com.pelravex.hbaconfig.ses;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The configuration diagnostic page (SES page 01h) of an enclosure: its generation code and the
 * type descriptor headers, which say how the elements in the enclosure status page (page 02h)
 * are laid out.
 */
public class PageOneStatus
{
    /** Page header: code, secondary subenclosure count, page length, generation code. */
    private static final int HEADER_LENGTH = 8;
    private static final int ELEMENT_LENGTH = 4;

    private final int generation;
    /** One entry per type descriptor header: the element type, its count and its text. */
    private final List<TypeDescriptor> types = new ArrayList<TypeDescriptor>();

    /**
     * Parses page 1 from the start of the buffer.
     *
     * @throws IllegalArgumentException if the buffer does not hold a whole page 1
     */
    public PageOneStatus(ByteBuffer page)
    {
        if (page.limit() < HEADER_LENGTH || page.get(0) != 0x01)
            throw new IllegalArgumentException("Not a configuration diagnostic page");
        final int end = Math.min(page.limit(), (page.getShort(2) & 0xFFFF) + 4);
        generation = page.getInt(4);

        // Each enclosure descriptor counts its type descriptor headers; the headers of all
        // enclosures follow the last descriptor.
        final int enclosures = (page.get(1) & 0xFF) + 1;
        int offset = HEADER_LENGTH;
        int headers = 0;
        for (int i = 0; i < enclosures; i++)
        {
            check(offset + 4, end);
            headers += page.get(offset + 2) & 0xFF;
            offset += (page.get(offset + 3) & 0xFF) + 4;
        }
        check(offset + headers * 4, end);
        int text = offset + headers * 4;
        for (int i = 0; i < headers; i++, offset += 4)
        {
            final int textLength = page.get(offset + 3) & 0xFF;
            final byte[] b = new byte[Math.max(0, Math.min(textLength, end - text))];
            for (int j = 0; j < b.length; j++)
                b[j] = page.get(text + j);
            text += textLength;
            types.add(new TypeDescriptor(page.get(offset), page.get(offset + 1) & 0xFF,
                new String(b, java.nio.charset.StandardCharsets.US_ASCII).trim()));
        }
    }

    private static void check(int needed, int end)
    {
        if (needed > end)
            throw new IllegalArgumentException("The configuration diagnostic page is too short");
    }

    public int getGenerationCode()
    {
        return generation;
    }

    /**
     * The elements of the given type in an enclosure status page (page 02h), in page order.
     *
     * @return the elements (empty if the enclosure has none of the type), or null when the
     *         status page belongs to another configuration (its generation code differs) or is
     *         too short for it
     */
    public List<ElementStatus> getElementStatus(ByteBuffer page2, byte type)
    {
        if (page2.limit() < HEADER_LENGTH || page2.get(0) != 0x02 || page2.getInt(4) != generation)
            return null;
        final List<ElementStatus> elements = new ArrayList<ElementStatus>();
        int offset = HEADER_LENGTH;
        for (final TypeDescriptor t : types)
        {
            // The overall status element comes before the individual ones.
            offset += ELEMENT_LENGTH;
            for (int i = 0; i < t.count; i++, offset += ELEMENT_LENGTH)
            {
                if (t.type != type)
                    continue;
                if (offset + ELEMENT_LENGTH > page2.limit())
                    return null;
                final byte[] b = new byte[ELEMENT_LENGTH];
                for (int j = 0; j < b.length; j++)
                    b[j] = page2.get(offset + j);
                elements.add(newElement(type, b, t.text, elements.size() + 1));
            }
        }
        return elements;
    }

    private static ElementStatus newElement(byte type, byte[] b, String text, int number)
    {
        switch (type)
        {
            case 0x01:
                return new Device(b, text, number);
            case 0x02:
                return new PowerSupply(b, text, number);
            case 0x03:
                return new Cooling(b, text, number);
            case 0x04:
                return new Temperature(b, text, number);
            case 0x17:
                return new ArraySlot(b, text, number);
            default:
                return new Element(b, text.length() != 0 ? text : "Element", number);
        }
    }

    private static final class TypeDescriptor
    {
        final byte type;
        final int count;
        final String text;

        TypeDescriptor(byte type, int count, String text)
        {
            this.type = type;
            this.count = count;
            this.text = text;
        }
    }

    /**
     * An element: byte 0 has PRDFAIL (bit 7), DISABLED (bit 6), SWAP (bit 5) and the status
     * code (bits 3-0); bytes 1-3 depend on the type. It shows as its type's text and number.
     */
    private static class Element implements ElementStatus
    {
        protected final byte[] b;
        private final String name;

        Element(byte[] b, String name, int number)
        {
            this.b = b;
            this.name = name + " " + number;
        }

        protected boolean bit(int index, int mask)
        {
            return (b[index] & mask) != 0;
        }

        public ElementCondition getCondition()
        {
            return ElementCondition.valueOf(b[0]);
        }

        public boolean isOn()
        {
            return true;
        }

        public boolean isEnabled()
        {
            return !bit(0, 0x40);
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    private static final class Device extends Element implements DeviceStatus
    {
        Device(byte[] b, String text, int number)
        {
            super(b, text.length() != 0 ? text : "Device Slot", number);
        }

        public Number getSlot()
        {
            return Integer.valueOf(b[1] & 0xFF);
        }

        /** DEVICE OFF is bit 4 of byte 3. */
        @Override
        public boolean isOn()
        {
            return !bit(3, 0x10);
        }
    }

    private static final class PowerSupply extends Element implements PowerSupplyStatus
    {
        PowerSupply(byte[] b, String text, int number)
        {
            super(b, text.length() != 0 ? text : "Power Supply", number);
        }

        /** Byte 2: DC over-voltage (bit 3), under-voltage (bit 2), over-current (bit 1); byte 3 bit 0 DC FAIL. */
        public RangeStatus getOutput()
        {
            if (bit(3, 0x01))
                return RangeStatus.FAILED;
            if (bit(2, 0x08) || bit(2, 0x02))
                return RangeStatus.HIGH_FAILURE;
            if (bit(2, 0x04))
                return RangeStatus.LOW_FAILURE;
            return RangeStatus.NORMAL;
        }

        /** Byte 3: OVERTMP FAIL (bit 3), TEMP WARN (bit 2). */
        public RangeStatus getThermalStatus()
        {
            if (bit(3, 0x08))
                return RangeStatus.HIGH_FAILURE;
            if (bit(3, 0x04))
                return RangeStatus.HIGH_WARNING;
            return RangeStatus.NORMAL;
        }

        /** OFF is bit 4 of byte 3. */
        @Override
        public boolean isOn()
        {
            return !bit(3, 0x10);
        }
    }

    private static final class Cooling extends Element implements CoolingStatus
    {
        private static final String[] RATES = {
            "Stopped", "Lowest", "Second lowest", "Third lowest", "Intermediate",
            "Third highest", "Second highest", "Highest"
        };

        Cooling(byte[] b, String text, int number)
        {
            super(b, text.length() != 0 ? text : "Fan", number);
        }

        /** The actual fan speed is 11 bits (byte 1 bits 2-0, byte 2) in units of 10 rpm. */
        public Number getSpeed()
        {
            return Integer.valueOf((((b[1] & 0x07) << 8) | (b[2] & 0xFF)) * 10);
        }

        /** The actual speed code is bits 2-0 of byte 3. */
        public Object getRate()
        {
            return RATES[b[3] & 0x07];
        }

        /** OFF is bit 4 of byte 3. */
        @Override
        public boolean isOn()
        {
            return !bit(3, 0x10);
        }
    }

    private static final class Temperature extends Element implements TempStatus
    {
        Temperature(byte[] b, String text, int number)
        {
            super(b, text.length() != 0 ? text : "Temperature", number);
        }

        /** Byte 2 is the temperature plus 20; 0 means none is reported. */
        public Number getValue()
        {
            final int t = b[2] & 0xFF;
            return t == 0 ? null : Integer.valueOf(t - 20);
        }

        /** Byte 3: OT FAILURE (bit 3), OT WARNING (bit 2), UT FAILURE (bit 1), UT WARNING (bit 0). */
        public RangeStatus getHealth()
        {
            if (bit(3, 0x08))
                return RangeStatus.HIGH_FAILURE;
            if (bit(3, 0x02))
                return RangeStatus.LOW_FAILURE;
            if (bit(3, 0x04))
                return RangeStatus.HIGH_WARNING;
            if (bit(3, 0x01))
                return RangeStatus.LOW_WARNING;
            return RangeStatus.NORMAL;
        }
    }

    private static final class ArraySlot extends Element implements ArrayStatus
    {
        ArraySlot(byte[] b, String text, int number)
        {
            super(b, text.length() != 0 ? text : "Array Device Slot", number);
        }

        /** Byte 1: IN FAILED ARRAY (bit 2), IN CRIT ARRAY (bit 3). */
        public RangeStatus getArrayStatus()
        {
            if (bit(1, 0x04))
                return RangeStatus.FAILED;
            if (bit(1, 0x08))
                return RangeStatus.CRITICAL;
            return RangeStatus.NORMAL;
        }

        /** Byte 1: REBUILD/REMAP (bit 1), R/R ABORT (bit 0), CONS CHK (bit 4), HOT SPARE (bit 5). */
        public String getOperation()
        {
            if (bit(1, 0x02))
                return "Rebuild/Remap";
            if (bit(1, 0x01))
                return "Rebuild/Remap Aborted";
            if (bit(1, 0x10))
                return "Consistency Check";
            if (bit(1, 0x20))
                return "Hot Spare";
            return null;
        }

        /** DEVICE OFF is bit 4 of byte 3. */
        @Override
        public boolean isOn()
        {
            return !bit(3, 0x10);
        }
    }
}
