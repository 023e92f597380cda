/*
 * Answers whether a firmware feature is available by comparing the firmware's release version,
 * fetched from the device on first need, against a per-capability minimum version map copied at
 * construction. A capability absent from the map is never supported. checkSupported turns a
 * negative answer into a VdaException whose message names the required version when one exists.
 */
package com.pelravex.hba.vda;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class Capabilities {

    protected static final int VERSION_1_00 = 0x312E3030;
    protected static final int VERSION_2_00 = 0x322E3030;
    protected static final int VERSION_3_00 = 0x332E3030;

    private final VdaProvider spi;
    private final Map<Capability,Integer> caps;
    private Integer version = 0;


    protected Capabilities(VdaProvider spi, Map<Capability,Integer> caps) {
        this.spi = spi;
        this.caps = new HashMap<Capability,Integer>(caps);
    }


    public boolean isSupported(Capability cap) {
        Integer n = getMinVersion(cap);
        return n != null && getCliVersion().compareTo(n) >= 0;
    }

    public void checkSupported(Capability cap) throws VdaException {
        if (isSupported(cap)) return;

        String msg;

        Integer n = getMinVersion(cap);
        if (n != null) {
            msg = "Firmware version " + stringify(n) + " or later is required";
        } else {
            msg = "The firmware does not support this functionality";
        }

        throw new VdaException(msg);
    }

    public int getLatestDevInfoVersion() {
        return 3;
    }


    private Integer getMinVersion(Capability key) {
        return caps.get(key);
    }


    protected final Integer getCliVersion() {
        // Zero marks the version as not yet fetched; the default is stored first, so a failed
        // request or non-zero status leaves the default in place and stops further queries.
        if (version == 0) {
            version = getDefaultCliVersion();

            try {
                IoctlCfgCmd request = new IoctlCfgCmd((byte)1);
                byte status = spi.execute(request);
                if (status == 0) {
                    version = request.asVdaCfgInit().getReleaseVersion();
                } else {
                    Logger.global.warning("Unable to fetch version info: " + status);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return version;
    }


    protected int getDefaultCliVersion() {
        return VERSION_1_00;
    }


    /**
     * Renders a packed version: each of the three high bytes becomes one character, and the low
     * byte is appended only when it is not the character '0'.
     */
    private static StringBuilder stringify(int i) {
        StringBuilder sb = new StringBuilder(4);

        sb.append((char)((i >> 24) & 0xFF));
        sb.append((char)((i >> 16) & 0xFF));
        sb.append((char)((i >>  8) & 0xFF));

        char submn = (char)(i & 0xFF);
        if (submn != '0') sb.append(submn);

        return sb;
    }

}
