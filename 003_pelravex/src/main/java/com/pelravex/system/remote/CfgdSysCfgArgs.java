package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * System configuration command arguments, the same both ways: flags at 0x00 (0), the
 * configuration generation at 0x04, the length of the XML document at 0x08 and the UTF-8 XML
 * document from 0x10. The document is a {@code SystemConfiguration} element (attribute
 * {@code generation}) with {@code Section} elements (attributes {@code name}, {@code status}),
 * each with {@code Setting} elements (attributes {@code key}, {@code status}; the value is the
 * element's text, none for a query or a default). A status is the name of a
 * {@link com.pelravex.service.syscfg.SysCfgStatus} constant.
 */
public class CfgdSysCfgArgs extends Struct<CfgdSysCfgArgs> {

    static final int DATA_OFFSET = 0x10;

    private static final int GENERATION_OFFSET = 0x04;
    private static final int LENGTH_OFFSET     = 0x08;

    CfgdSysCfgArgs(ByteBuffer data) {
        super(data);
    }

    static CfgdSysCfgArgs newInstance(int generation, String xml) {
        byte[] doc = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
        CfgdSysCfgArgs args = new CfgdSysCfgArgs(Struct.allocate(DATA_OFFSET + doc.length));
        args.putInt(GENERATION_OFFSET, generation);
        args.putInt(LENGTH_OFFSET, doc.length);
        args.slice(DATA_OFFSET).put(doc);
        return args;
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
