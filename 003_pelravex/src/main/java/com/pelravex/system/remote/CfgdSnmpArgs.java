package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * SNMP command arguments: flags at 0x00 (in a status answer, the agent state in bits 0-1 and the
 * TRAP receiver state in bits 2-3), the configuration generation at 0x04, the length of the XML
 * document at 0x08 and the UTF-8 XML document from 0x10.
 */
public class CfgdSnmpArgs extends Struct<CfgdSnmpArgs> {

    static final int DATA_OFFSET = 0x10;

    private static final int FLAGS_OFFSET      = 0x00;
    private static final int GENERATION_OFFSET = 0x04;
    private static final int LENGTH_OFFSET     = 0x08;

    CfgdSnmpArgs(ByteBuffer data) {
        super(data);
    }

    static CfgdSnmpArgs newInstance(int generation, String xml) {
        byte[] doc = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
        CfgdSnmpArgs args = new CfgdSnmpArgs(Struct.allocate(DATA_OFFSET + doc.length));
        args.putInt(GENERATION_OFFSET, generation);
        args.putInt(LENGTH_OFFSET, doc.length);
        args.slice(DATA_OFFSET).put(doc);
        return args;
    }

    public short getFlags() {
        return super.getShort(FLAGS_OFFSET);
    }

    public int getGeneration() {
        return super.getInt(GENERATION_OFFSET);
    }

    public String getXmlData() {
        ByteBuffer data = super.slice(DATA_OFFSET);
        int length = Math.min(super.getInt(LENGTH_OFFSET), data.remaining());
        byte[] doc = new byte[length];
        data.get(doc);
        return new String(doc, StandardCharsets.UTF_8);
    }
}
