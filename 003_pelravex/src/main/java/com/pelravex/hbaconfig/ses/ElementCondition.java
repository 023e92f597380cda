package com.pelravex.hbaconfig.ses;

/**
 * The SES element status codes, in rising rank: {@link #rank(ElementCondition)} keeps the
 * higher of two, so ranking all elements of a kind gives the kind's overall condition.
 */
public enum ElementCondition
{
    UNSUPPORTED(0x0, "Unsupported", false),
    NOT_INSTALLED(0x5, "Not Installed", false),
    NO_ACCESS(0x8, "No Access", false),
    NOT_AVAILABLE(0x7, "Not Available", true),
    OK(0x1, "OK", true),
    UNKNOWN(0x6, "Unknown", true),
    NONCRITICAL(0x3, "Noncritical", true),
    CRITICAL(0x2, "Critical", true),
    UNRECOVERABLE(0x4, "Unrecoverable", true);

    private final int code;
    private final String text;
    private final boolean validAttrs;

    private ElementCondition(int code, String text, boolean validAttrs)
    {
        this.code = code;
        this.text = text;
        this.validAttrs = validAttrs;
    }

    /** The condition of an element status code (the low four bits of its first byte). */
    public static ElementCondition valueOf(int code)
    {
        for (ElementCondition c : values())
        {
            if (c.code == (code & 0x0F))
                return c;
        }
        // Codes 9 to 15 are reserved.
        return UNKNOWN;
    }

    /** The higher ranking of this condition and the other. */
    public ElementCondition rank(ElementCondition other)
    {
        return other != null && other.ordinal() > ordinal() ? other : this;
    }

    /** Whether the element's other status fields mean anything with this condition. */
    public boolean hasValidAttrs()
    {
        return validAttrs;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
