package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

// Struct for the get-flash-version command and its reply.
class CfgdGetFlashVerCmd extends Struct<CfgdGetFlashVerCmd>
{	
	/**
	 * Layout: flags at 0, object id at 4, version at 8, FMAPI byte at 12, and 16 bytes of extra
	 * info at 16 to 31, filling all 32 bytes.
	 */
	private static final int SIZE = 32;
	private static final int UNKNOWN_VERSION = -1;
	private static final int FLAGS_DATE = 0x00000001;
	private static final byte FMAPI_NO_MAX = (byte) 0xFF;
	
	// Field offsets.
	private static final int FLAGS_OFFSET = 0; 
	
	private static final int OBJID_OFFSET = 4;
	
	private static final int VERSION_OFFSET = 8;
	
	private static final int FMAPI_VER_OFFSET = 12;
	
	private static final int EXTRA_INFO_OFFSET = 16;
	
	
	
	private CfgdGetFlashVerCmd(ByteBuffer struct) {
		super(struct);
	}
	

	/** Create a new command struct for the specified adapter.
	 * 
	 * @param adapter The adapter whose flash version is queried.
	 * @param maxFmapi The maximum FMAPI version to use.
	 * @return The new struct
	 */
	static CfgdGetFlashVerCmd newInstance(int adapter, byte maxFmapi)
	{
		ByteBuffer buffer = Struct.allocate(SIZE);
		return (new CfgdGetFlashVerCmd(buffer)).setAdapter(adapter).setMaxFmapi(maxFmapi);
	}
	
	
	//-----------------------------------------------------------------
	// Getters. 
	//-----------------------------------------------------------------
	
	/** The formatted version string, which can be null (meanin do not show to
	 * end users). 
	 * 
	 * @return The formatted version string, which can be null (meanin do not show to
	 * end users). 
	 */
	public String getVersion()
	{
		int flags   = getFlags();
		int ver = getVersionField();
		// -1 (all bits set) means no version; null tells callers not to show it to end users.
		if (UNKNOWN_VERSION == ver) {
			return null;
		} 
		
		if ((flags & FLAGS_DATE) != 0)
		{
			// The version holds month, day and a 16-bit year;
			// it is displayed as a long date.
			int year =ver & 0xFFFF;
			ver >>>= 16;
			int day = (ver) & 0xFF;
			int month = (ver >>> 8) & 0xFF;
			// Calendar months are 0-based.
			--month; // adjust for 0-index
			
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, day);
			
			String date = DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime());
			
			String extra = getExtraInfoField();
			if (extra.length() > 0) {
				date = date + "  (" + extra + ")";
			}
			return date;
		} 
		else 
		{
			// Version string is in the format M.DD[a|b]Y (where Y is an optional trailing byte)
			StringBuffer buffer = new StringBuffer(25);
			DecimalFormat df = new DecimalFormat("00");
			
			// 0x010A6102 gives "1.10a2". 0x02050000 gives "2.05", because byte value 0 is neither
			// 'a' nor 'b' and the last byte is dropped.
			buffer.append((ver >>> 24) & 0xFF).append('.');  // (major ver)
			buffer.append(df.format((ver >>> 16) & 0xFF));   // (minor ver)
			
			char ch = (char)((ver >> 8) & 0xFF);  // potential alpha modifier
			if (ch == 'a' || ch == 'b') {
				buffer.append(ch).append(ver & 0xFF);
			}
			return buffer.toString();
		}
	}
	
	
	/** Set the adapter whose flash version is queried.
	 *
	 * @param adapter the adapter number.
	 */
	private CfgdGetFlashVerCmd setAdapter(int adapter)
	{
		super.putInt(OBJID_OFFSET, adapter);
		return this;
	}

	
	/** Set the maximum FMAPI version that we support.
	 * 
	 * @param version The maximum version to use.
	 * @return The calling object.
	 */
	private CfgdGetFlashVerCmd setMaxFmapi(byte version)
	{
		super.putByte(FMAPI_VER_OFFSET, version);
		return this;
	}

	
	//-----------------------------------------------------------------
	// Getters. 
	//-----------------------------------------------------------------
	
	/** Get the <code>flags</code> field, which may contain
	 * <code>FLAGS_DATE</code>.
	 *
	 * @return the <code>flags</code> field.
	 */
	private int getFlags() {
		return super.getInt(FLAGS_OFFSET);
	}
	
	/** Get the encoded version field, which is <code>UNKNOWN_VERSION</code>
	 * when no version is available.
	 *
	 * @return the encoded version field.
	 */
	private int getVersionField() {
		return super.getInt(VERSION_OFFSET);
	}
	
	/** Get the extra info field, shown alongside a date version.
	 * 
	 * @return the extra info field.
	 */
	private String getExtraInfoField() {
		return super.getString(EXTRA_INFO_OFFSET, 16); 	
	}
}
