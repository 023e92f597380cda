package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Notification settings command arguments: the function at 0x00 (1 get, 2 set, 3 test), the
 * length of the XML document at 0x08 and the UTF-8 XML document from 0x10. A get is answered with
 * the settings' document, a set or a test with no document.
 */
public class CfgdNotifyArgs extends Struct<CfgdNotifyArgs> {

    static final int DATA_OFFSET = 0x10;

    static final short FUNCTION_GET  = 1;
    static final short FUNCTION_SET  = 2;
    static final short FUNCTION_TEST = 3;

    private static final int FUNCTION_OFFSET = 0x00;
    private static final int LENGTH_OFFSET   = 0x08;

    CfgdNotifyArgs(ByteBuffer data) {
        super(data);
    }

    static CfgdNotifyArgs newInstance(short function, String xml) {
        byte[] doc = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
        CfgdNotifyArgs args = new CfgdNotifyArgs(Struct.allocate(DATA_OFFSET + doc.length));
        args.putShort(FUNCTION_OFFSET, function);
        args.putInt(LENGTH_OFFSET, doc.length);
        args.slice(DATA_OFFSET).put(doc);
        return args;
    }

    public short getFunction() {
        return super.getShort(FUNCTION_OFFSET);
    }

    public String getXmlData() {
        ByteBuffer data = super.slice(DATA_OFFSET);
        int length = Math.min(super.getInt(LENGTH_OFFSET), data.remaining());
        byte[] doc = new byte[length];
        data.get(doc);
        return new String(doc, StandardCharsets.UTF_8);
    }
}
