/*
 * Holds Win32 SetupAPI device registry property codes as int constants in a class that is never
 * instantiated.
 */
package com.pelravex.system.api.win32;

/**
 * Device registry property codes of the Win32 SetupAPI (SetupDiGetDeviceRegistryProperty).
 */
public final class SetupAPI {
    /**
     * The codes are not contiguous, so they cannot serve as dense array indexes without a gap
     * check.
     */
    public static final int SPDRP_DEVICEDESC = 0x00000000;
    public static final int SPDRP_HARDWAREID = 0x00000001;
    public static final int SPDRP_COMPATIBLEIDS = 0x00000002;
    public static final int SPDRP_SERVICE = 0x00000004;
    public static final int SPDRP_MFG = 0x0000000B;
    public static final int SPDRP_LOCATION_INFORMATION = 0x0000000D;
    public static final int SPDRP_UI_NUMBER = 0x00000010;
    public static final int SPDRP_BUSNUMBER = 0x00000015;
    public static final int SPDRP_DEVTYPE = 0x00000019;
    public static final int SPDRP_ADDRESS = 0x0000001C;

    /**
     * Private so the class serves only as a holder for its constants.
     */
    private SetupAPI() {
    }
}
