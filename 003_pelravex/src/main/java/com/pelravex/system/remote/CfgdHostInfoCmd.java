/*
 * Decodes a host-information record from a byte buffer through the accessors inherited from
 * `Struct`. The four text fields are stored as 16-bit offsets to strings elsewhere in the buffer,
 * and the numeric fields sit at fixed offsets in the header. Each getter decodes the bytes again
 * on every call, and nothing is cached. `getOsType` combines the type code with the major and
 * minor version numbers when the code falls in the Linux range, and `toString` calls every getter
 * to build a readable dump.
 */
package com.pelravex.system.remote;

import com.pelravex.system.Architecture;
import com.pelravex.system.OperatingSystem;

import java.nio.ByteBuffer;
import java.util.EnumSet;

public class CfgdHostInfoCmd extends Struct<CfgdHostInfoCmd> {

    /**
     * Field offsets in the fixed header; the hostname, OS name, extra and version slots hold a
     * short offset to the text rather than the text itself, and an offset of zero means the string
     * is absent.
     */
    private static final int OFF_HOSTNAME = 0x00;
    private static final int OFF_OSNAME = 0x02;
    private static final int OFF_OSNAME_EXTRA = 0x04;
    private static final int OFF_OSVERSION = 0x06;
    private static final int OFF_OSTYPE = 0x08;
    private static final int OFF_OSMAJOR = 0x0a;
    private static final int OFF_OSMINOR = 0x0e;
    private static final int OFF_OSUPDATE = 0x12;
    private static final int OFF_OSARCH = 0x16;
    private static final int OFF_FLAGS = 0x18;

    // Windows OS Types
    private static final int OS_TYPE_WIN_UNKNWN     = 0x00;
    private static final int OS_TYPE_WIN2K          = 0x01;     // Windows 2000
    private static final int OS_TYPE_WINXP          = 0x02;      // XP x86
    private static final int OS_TYPE_WINXP_X64      = 0x03;       // XP x64
    private static final int OS_TYPE_WIN2K3         = 0x04;        // Windows 2003
    private static final int OS_TYPE_WIN2K3_R2      = 0x05;        // Windows 2003 R2
    private static final int OS_TYPE_WIN_VISTA      = 0x06;        // Windows Vista
    private static final int OS_TYPE_WIN2K8         = 0x07;           // Windows 2008
    private static final int OS_TYPE_WIN2K8_R2      = 0x08;        // Windows 2008 R2
    private static final int OS_TYPE_WIN7           = 0x09;              // Windows 7
    private static final int OS_TYPE_WIN_2012       = 0x0A;          // Windows 2012
    private static final int OS_TYPE_WIN8           = 0x0B;              // Windows 8
    /**
     * Each OS family owns a block of 32 codes, and OR-ing 0x1F into the family base gives the
     * block's last code: Windows is 0x00–0x1F, Mac 0x20–0x3F and Linux 0x40–0x5F, so that unlisted
     * codes still resolve to their family.
     */
    private static final int OS_TYPE_WIN_LAST       = OS_TYPE_WIN_UNKNWN | 0x1F;

    // Mac OSX Types
    private static final int OS_TYPE_MAC_UNKNWN         = 0x20;        // Unknown Mac OSX
    private static final int OS_TYPE_TIGER              = 0x21;                 // OSX 4.x
    private static final int OS_TYPE_LEOPARD            = 0x22;               // OSX 5.x
    private static final int OS_TYPE_SNOW_LEOPARD       = 0x23;        // OSX 6.x
    private static final int OS_TYPE_LION               = 0x24;                 // OSX 7.x
    private static final int OS_TYPE_MOUNTAIN_LION      = 0x25;        // OSX 8.x
    private static final int OS_TYPE_MAC_LAST           = OS_TYPE_MAC_UNKNWN | 0x1F;  

    // Linux Types
    private static final int OS_TYPE_LNX_UNKNWN         = 0x40;     // Unknown Linux
    private static final int OS_TYPE_LINUX              = 0x41;      // Generic Linux value
    private static final int OS_TYPE_LNX_LAST           = OS_TYPE_LNX_UNKNWN | 0x1F;

    /**
     * Bits of the flags word; `getFlags` uses each constant's ordinal as its bit number, so
     * REBOOT_NEEDED is bit 0 (value 1), REBOOT_PENDING bit 1 (2) and BIG_ENDIAN bit 2 (4), and
     * reordering or inserting constants changes how stored flags decode.
     */
    public enum Flag {
        REBOOT_NEEDED ("Reboot needed"),
        REBOOT_PENDING ("Reboot pending"),
        BIG_ENDIAN ("Big endian")
        ;

        /**
         * Display text returned by toString, so printed flag sets read as phrases rather than
         * constant names.
         */
        private final String name;

        private Flag(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    CfgdHostInfoCmd(ByteBuffer buffer) {
        super(buffer);
    }

    /**
     * A zero offset yields null rather than reading from the start of the buffer; otherwise the
     * string is read at that offset, passing 0 as the second argument to `getString`, and the next
     * three getters follow the same pattern.
     */
    public String getHostname() {
        int offset = super.getShort(OFF_HOSTNAME);

        return offset != 0 ? super.getString(offset, 0) : null;
    }

    public String getOsName() {
        int offset = super.getShort(OFF_OSNAME);

        return offset != 0 ? super.getString(offset, 0) : null;
   }

    public String getOsNameExtra() {
        int offset = super.getShort(OFF_OSNAME_EXTRA);

        return offset != 0 ? super.getString(offset, 0) : null;
    }

    public String getOsVersion() {
        int offset = super.getShort(OFF_OSVERSION);

        return offset != 0 ? super.getString(offset, 0) : null;
    }

    /**
     * Exact codes are matched first, and unmatched values then fall to the range checks below; for
     * example, 0x0C is not listed but lies within 0x00–0x1F, so it returns WIN_UNKNOWN.
     */
    public OperatingSystem.Type getOsType() {

        int val = super.getShort(OFF_OSTYPE);

        switch (val) {
            case OS_TYPE_WIN_UNKNWN:
                return OperatingSystem.Type.WIN_UNKNOWN;
            case OS_TYPE_WIN2K:
                return OperatingSystem.Type.WIN_2K;
            case OS_TYPE_WINXP:
                return OperatingSystem.Type.WIN_XP;
            case OS_TYPE_WINXP_X64:
                return OperatingSystem.Type.WIN_XP_X64;
            case OS_TYPE_WIN2K3:
                return OperatingSystem.Type.WIN_2K3;
            case OS_TYPE_WIN2K3_R2:
                return OperatingSystem.Type.WIN_2K3_R2;
            case OS_TYPE_WIN_VISTA:
                return OperatingSystem.Type.WIN_VISTA;
            case OS_TYPE_WIN2K8:
                return OperatingSystem.Type.WIN_2K8;
            case OS_TYPE_WIN2K8_R2:
                return OperatingSystem.Type.WIN_2K8_R2;
            case OS_TYPE_WIN7:
                return OperatingSystem.Type.WIN_7;
            case OS_TYPE_WIN_2012:
                return OperatingSystem.Type.WIN_2012;
            case OS_TYPE_WIN8:
                return OperatingSystem.Type.WIN_8;
            case OS_TYPE_MAC_UNKNWN:
                return OperatingSystem.Type.MAC_OSX_UNKNOWN;
            case OS_TYPE_TIGER:
                return OperatingSystem.Type.MAC_OSX_4;
            case OS_TYPE_LEOPARD:
                return OperatingSystem.Type.MAC_OSX_5;
            case OS_TYPE_SNOW_LEOPARD:
                return OperatingSystem.Type.MAC_OSX_6;
            case OS_TYPE_LION:
                return OperatingSystem.Type.MAC_OSX_7;
            case OS_TYPE_MOUNTAIN_LION:
                return OperatingSystem.Type.MAC_OSX_8; 
            default:
                break;

        }


        // The short is sign-extended, so a stored value with its high bit set is negative, matches
        // no range and returns UNKNOWN, as does anything above 0x5F.
        if (val >= OS_TYPE_WIN_UNKNWN && val <= OS_TYPE_WIN_LAST) {
            return OperatingSystem.Type.WIN_UNKNOWN;
        }
        else if (val >= OS_TYPE_MAC_UNKNWN && val <= OS_TYPE_MAC_LAST) {
            return OperatingSystem.Type.MAC_OSX_UNKNOWN;
        }
        else if (val >= OS_TYPE_LNX_UNKNWN && val <= OS_TYPE_LNX_LAST) {
            // Linux codes, including 0x41, reach here only through the range check; the type is
            // chosen from the version numbers, so 2.6 gives LINUX_26, 3.0 gives LINUX_30 and 3.2
            // gives LINUX_UNKNOWN.
            int major = getOsMajor();
            int minor = getOsMinor();

            if ((major == 2) && (minor == 6)) {
                return OperatingSystem.Type.LINUX_26;
            }
            else if ((major == 3) && (minor == 0)) {
                return OperatingSystem.Type.LINUX_30;
            }
            else {
                return OperatingSystem.Type.LINUX_UNKNOWN;
            }
        }

        return OperatingSystem.Type.UNKNOWN;
    }

    /**
     * Major, minor and update are 32-bit values laid out four bytes apart, at 0x0a, 0x0e and 0x12.
     */
    public int getOsMajor() {
        return super.getInt(OFF_OSMAJOR);
    }

    public int getOsMinor() {
        return super.getInt(OFF_OSMINOR);
    }

    public int getOsUpdate() {
        return super.getInt(OFF_OSUPDATE);
    }

    /**
     * Only architecture codes 1, 2 and 3 are mapped; zero or any other value returns UNKNOWN.
     */
    public Architecture getArch() {
        switch (super.getShort(OFF_OSARCH)) {

            case 1: return Architecture.X86;
            case 2: return Architecture.X64;
            case 3: return Architecture.IA64;
            default: return Architecture.UNKNOWN;
        }
    }

    /**
     * Tests one bit per Flag constant; a stored value of 5 (binary 101) yields REBOOT_NEEDED and
     * BIG_ENDIAN, and bits above bit 2 are ignored.
     */
    public EnumSet <Flag> getFlags() {
        short val = super.getShort(OFF_FLAGS);
        EnumSet<Flag>flags = EnumSet.noneOf(Flag.class);

        for (Flag flag : Flag.values()) {
            if ((val & (1 << flag.ordinal())) != 0) {
               flags.add(flag);
            }
        }

        return flags;
    }

    @Override
    public String toString() {
        // Major and minor are printed in hex, so a version of 10 shows as "a", while update is
        // decimal; absent strings print as "null" inside the quotes.
        return String.format("CfgdHostInfoCmd:%n" +
                " host -> \"%s\"%n" +
                " OS name -> \"%s\"%n" +
                " OS extra -> \"%s\"%n" +
                " OS version -> \"%s\"%n" +
                " OS type %s%n" +
                " OS major -> %x%n" +
                " OS minor -> %x%n" +
                " OS update -> %d%n" +
                " OS arch -> %s%n" +
                " Flags -> %s%n",
                getHostname(),
                getOsName(),
                getOsNameExtra(),
                getOsVersion(),
                getOsType(),
                getOsMajor(),
                getOsMinor(),
                getOsUpdate(),
                getArch(),
                getFlags());
    }
}
