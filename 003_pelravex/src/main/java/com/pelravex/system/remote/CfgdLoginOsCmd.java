package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Login authentication command: the 16-byte login header followed by a 144-byte payload with the
 * authentication type at 0x00 (CFGD_LOGIN_AUTH_NONE or CFGD_LOGIN_AUTH_OS), the user name (64
 * bytes) at 0x10 and the password (64 bytes) at 0x50.
 */
public class CfgdLoginOsCmd extends CfgdLoginCmd<CfgdLoginOsCmd> {

    private static final int SIZE = 0x90;

    private static final int OFF_AUTH_TYPE = 0x00;
    private static final int OFF_USERNAME  = 0x10;
    private static final int OFF_PASSWORD  = 0x50;
    private static final int NAME_LENGTH   = 0x40;

    private CfgdLoginOsCmd(ByteBuffer data) {
        super(data, CfgdLoginCmd.CFGD_LOGIN_OP_AUTH_OS);
    }

    /**
     * A login without credentials, for an agent that offers null authentication.
     */
    static CfgdLoginOsCmd newInstance() {
        CfgdLoginOsCmd cmd = new CfgdLoginOsCmd(Struct.allocate(FIXED_AREA_SIZE + SIZE));
        cmd.setFlags(CFGD_LOGIN_FLG_ASYNC_EVTS);
        cmd.putShort(FIXED_AREA_SIZE + OFF_AUTH_TYPE, CfgdLoginInitCmd.CFGD_LOGIN_AUTH_NONE);
        return cmd;
    }

    /**
     * A login with the credentials of an operating system account. The password is copied into
     * the command; the caller keeps and clears its own array.
     */
    static CfgdLoginOsCmd newInstance(String username, char[] password) {
        CfgdLoginOsCmd cmd = new CfgdLoginOsCmd(Struct.allocate(FIXED_AREA_SIZE + SIZE));
        cmd.setFlags(CFGD_LOGIN_FLG_ASYNC_EVTS);
        cmd.putShort(FIXED_AREA_SIZE + OFF_AUTH_TYPE, CfgdLoginInitCmd.CFGD_LOGIN_AUTH_OS);
        cmd.putString(FIXED_AREA_SIZE + OFF_USERNAME, username, NAME_LENGTH);
        // Encoded straight from the array, so no String holds the password.
        ByteBuffer pwd = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        for (int i = 0; i < NAME_LENGTH - 1 && pwd.hasRemaining(); i++) {
            cmd.putByte(FIXED_AREA_SIZE + OFF_PASSWORD + i, pwd.get());
        }
        pwd.clear();
        while (pwd.hasRemaining()) {
            pwd.put((byte) 0);
        }
        return cmd;
    }

    public short getAuthType() {
        return super.getShort(FIXED_AREA_SIZE + OFF_AUTH_TYPE);
    }

    public String getUsername() {
        return super.getString(FIXED_AREA_SIZE + OFF_USERNAME, NAME_LENGTH);
    }
}
