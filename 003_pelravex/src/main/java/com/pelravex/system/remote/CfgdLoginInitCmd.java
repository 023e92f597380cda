/*
 * Builds the login init command. `newInstance` allocates the header plus a 48-byte body, and the
 * base constructor fills in the opcode and length. The private constructor then wraps the payload
 * in the nested `CfgdLoginInit` view, and every outer accessor delegates to that view. Only the
 * authentication type and protocol version can be set from outside; the UUIDs, agent version and
 * optional commands are read-only.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class CfgdLoginInitCmd extends CfgdLoginCmd<CfgdLoginInitCmd> {
            
    /**
     * Values for the authentication type field, passed to setAuthType.
     */
    public static final short CFGD_LOGIN_AUTH_NONE = (short)1; // Do not authenticate this connection
    public static final short CFGD_LOGIN_AUTH_OS = (short)2; // Use the operating system user credentials to authenticate.

    /**
     * Value to compare with the result of getOptionalCmds.
     */
    public static final int CFGD_LOGIN_OPTCMDS_NPIV = 1;
    
    /**
     * Payload view created once in the constructor; every accessor on this command reads or writes
     * through it.
     */
    private final CfgdLoginInit init;
    
    private CfgdLoginInitCmd(ByteBuffer data) {
        super(data, CfgdLoginCmd.CFGD_LOGIN_OP_INIT);
        init = new CfgdLoginInit(super.getPayload());
    }

    static CfgdLoginInitCmd newInstance(short protVersion) {
        // The buffer is 16 header bytes plus 48 payload bytes, 64 in total, so the base
        // constructor records a payload length of 48.
        int size = FIXED_AREA_SIZE + CfgdLoginInit.SIZE;
        ByteBuffer buffer = Struct.allocate(size);
        
        CfgdLoginInitCmd init = new CfgdLoginInitCmd(buffer);
        
        // The protocol version is written only after construction, because the payload view exists
        // only once the constructor has returned.
        init.setProtVersion(protVersion);
        
        return init;
    }

    public UUID getUuid() {
        return init.getUuid();
    }

    public short getAuthType() {
        return init.getAuthType();
    }

    public CfgdLoginInitCmd setAuthType(short authType) {
        init.setAuthType(authType);
        return this;
    }

    public short getProtVersion() {
        return init.getProtVersion();
    }

    public CfgdLoginInitCmd setProtVersion(short version) {
        init.setProtVersion(version);
        return this;
    }

    public int getAgentVersion() {
        return init.getAgentVersion();
    }

    public int getOptionalCmds() {
        return init.getOptionalCmds();
    }

    public UUID getInstanceId() {
        return init.getInstanceId();
    }

    /**
     * Layout of the 48-byte init payload: a 16-byte UUID, the auth type and version as shorts, a
     * 4-byte agent version, the optional-commands byte at 0x18 and a second 16-byte UUID at 0x20.
     */
    private static class CfgdLoginInit extends Struct<CfgdLoginInit> {
        public static final short SIZE = 48;

        public static final int CFGD_LOGIN_NONE = 0; // None
        public static final int CFGD_LOGIN_OS = 1; // Operating system User
        
        public static final int CFGD_LOGIN_VER_CUR = 0; // Use the default for the connected device

        private static final int OFF_UUID           = 0x00;    // UUID of the agent service
        private static final int OFF_AUTH_TYPE      = 0x10;   // authentication method to use
        private static final int OFF_VERSION        = 0x12;   // version of the login protocol
        private static final int OFF_AGENT_VER      = 0x14;   // version of the agent
        private static final int OFF_OPT_CMDS       = 0x18;   // optional commands supported
        private static final int OFF_INSTANCE       = 0x20;   // instance GUID
    
        CfgdLoginInit(ByteBuffer struct) {
            super(struct, SIZE);
        }

        @Override
        public int getStructSize() {
            return SIZE;
        }

        public UUID getUuid() {
            return getUuid(OFF_UUID);
        }

        /**
         * Reads two longs in big-endian order from the buffer returned by getBuffer: bytes
         * offset..offset+7 form the high half of the UUID and offset+8..offset+15 the low half.
         */
        private UUID getUuid(int offset) {
            ByteBuffer tmp = super.getBuffer().order(ByteOrder.BIG_ENDIAN);

            long msb = tmp.getLong(offset);
            long lsb = tmp.getLong(offset + 8);

            return new UUID(msb, lsb);
        }

        public short getAuthType() {
            return super.getShort(OFF_AUTH_TYPE);
        }

        public CfgdLoginInit setAuthType(short authType) {
            super.putShort(OFF_AUTH_TYPE, authType);
            return this;
        }

        public short getProtVersion() {
            return super.getShort(OFF_VERSION);
        }

        public CfgdLoginInit setProtVersion(short version) {
            super.putShort(OFF_VERSION, version);
            return this;
        }

        public int getAgentVersion() {
            return super.getInt(OFF_AGENT_VER);
        }

        /**
         * Reads a single byte and sign-extends it, so a stored 0x80 returns -128; mask it before
         * comparing with CFGD_LOGIN_OPTCMDS_NPIV.
         */
        public int getOptionalCmds() {
            return super.getByte(OFF_OPT_CMDS);
        }
        
        public UUID getInstanceId() {
            return getUuid(OFF_INSTANCE);
        }
    }
}
