package com.pelravex.system;

import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.DeviceDriverManager;
import com.pelravex.system.device.ata.AtaDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class LinuxSystemMonitor extends SystemMonitor
{
	LinuxSystemMonitor()
	{
		try
		{
			Integer port = Integer.getInteger("com.pelravex.system.linux.events.port", 54414).intValue();
			// Bound to loopback only, so only processes on this host can send events; the port
			// defaults to 54414 and can be set with the system property.
			InetAddress addr = InetAddress.getByName("127.0.0.1");
			DatagramSocket so = new DatagramSocket(port, addr);
			so.setReuseAddress(true);
			so.setReceiveBufferSize(8192);
			newEventThread(so).start();
		}
		catch (IOException ioe)
		{
			// Failing to bind is not fatal: the monitor is still built, just without event
			// notifications.
			System.err.println("WARNING: No event notifications are available. " + ioe.getMessage());
			ioe.printStackTrace();
		}
	}
	
	private static Thread newEventThread(final DatagramSocket so)
	{
		Thread th = new Thread(SystemThreadGroup.getInstance(), new Runnable() {
			public void run() {
				byte[] data;
				DatagramPacket packet;
				ByteBuffer buf;
				
				while (true)
				{
					try {
						// A fresh array is needed for each packet because the wrapped buffer is
						// handed to the dispatch thread and read later; reusing one array would
						// let the next datagram overwrite it.
						data = new byte[256];
						packet = new DatagramPacket(data, data.length);
						so.receive(packet);
						
						// Dispatch the event.
						buf = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
						// Limit to the received byte count so dispatchers never read the unused
						// tail of the 256-byte array; longer datagrams arrive cut to 256 bytes.
						buf.limit(packet.getLength());
						dispatchEvent(buf);
					}
					catch (Throwable th) { 
						th.printStackTrace();
					}
				}
			}
		}, "Socket event thread");
		// Daemon, so this endlessly blocking receiver does not keep the JVM running.
		th.setDaemon(true);
		return th;
	}
	
	/**
	 * Sends the event to the dispatcher listeners so that they can be
	 * notified of the change. Currently these binary event messages are
	 * advertised specifically for linux so the listener is restricted here
	 * for linux only
	 */
	private static void dispatchEvent(final ByteBuffer data)
	{
		EventDispatcherThread.getInstance().addEventProcessingModule(new Runnable() {
			DeviceDriverManager manager = DeviceDriverManager.getInstance();
			public void run()
			{
				SystemObject so;
				DeviceDriver dd;
				Object d;
				for (Iterator<SystemObject> i = manager.objects.values().iterator(); i.hasNext();)
				{
					so = i.next();
					// Every object in this manager must be a DeviceDriver, otherwise this cast
					// throws on the dispatch thread.
					dd = (DeviceDriver) so;
					d = dd.getEventDispatcher();
					// The first binary dispatcher that returns true consumes the event; drivers
					// later in the iteration are never offered it.
					if (d instanceof BinaryEventDispatcher)
					{
						if (((BinaryEventDispatcher) d).dispatch(0, data))
						{
							/* We dispatched the event; so no additional
							 * processing is required.
							 */
							return;
						}
					}
				}
				
				/* This event has not been consumed by any of the objects
				 * from this manager.
				 */
				System.err.println("Warning: Unhandled notification dropped.");
			}
				
		});
	}
	
	protected ObjectTerminator createDeviceTerminator(Object cookie,
													  long handle,
													  String auxiliaryID,
													  String identifier)
	{
		// This monitor never creates device terminators; every call ends in an InternalError.
		throw new InternalError("Not supported");
	}
	
	/**
	 * Obtain the properties of the driver specified, as reported by modinfo.
	 */
	static Map<String, String> harvestDriverInfo(String driverName)
	throws EventDispatchException
	{
		BufferedReader br = null;
		try 
		{
			Process p = Runtime.getRuntime().exec("/sbin/modinfo " + driverName);
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			Map<String, String> properties = new HashMap<String, String>();
			int start, end;
			String s; for (s = br.readLine(); s != null; s = br.readLine())
			{
				// A quoted value takes everything between the first and last quote on the line, so
				// description: "a b" gives a b; otherwise the text after the colon is trimmed.
				start = s.indexOf('"');
				end = s.lastIndexOf('"');
				for (String key : new String[] {"filename", "description", "author", "version"})
				{
					// Only the first listed key that matches a line is stored, under its
					// upper-cased name such as FILENAME; a repeated key keeps the last line's
					// value.
					if (s.startsWith(key) && s.charAt(key.length()) == ':')
					{
						if (start != -1 && end > start)
						{
							properties.put(key.toUpperCase(), s.substring(start + 1, end));
							break;
						}
						properties.put(key.toUpperCase(), s.substring(key.length() + 1).trim());
						break;
					}
				}
			}
			
			// A non-zero exit is only logged; whatever was parsed, possibly nothing, is still
			// returned.
			if (p.waitFor() != 0)
			{
				System.err.println("Error: modinfo " + driverName + " returned " + p.exitValue());
			}
			
			return properties;
		}
		catch (IOException ioe) {
			throw new EventDispatchException(null, 0, null, driverName, ioe);
		}
		catch (InterruptedException ie) {
			throw new EventDispatchException(null, 0, null, driverName, ie);
		}
		finally
		{
			try {
				if (br != null) br.close();
			}
			catch (IOException ioe) { /* ignored */ }
		}
	}
	
	/**
	 * Used to contain a "PCI configuration record", which includes
	 * certain specific product data.
	 */
	static class PciPropertyMap
	extends HashMap<Object, Object>
	implements Serializable
	{
		public static final Object CONFIG_DATA = "Config data";
		public static final Object VENDOR_ID = "Vendor ID";
		public static final Object DEVICE_ID = "Device ID";
		public static final Object REVISION = "Revision";
		public static final Object CLASS_CODE = "Class Code";
		public static final Object SUBSYSTEM_ID = "Subsystem ID";
		public static final Object SUBSYSTEM_VID = "Subsystem VID";
		public static final Object HEADER_TYPE = "Header Type";
		
		public PciPropertyMap(byte[] config)
		{
			// The record must hold at least 0x30 bytes, since the last read covers 0x2e-0x2f;
			// shorter arrays throw IndexOutOfBoundsException.
			ByteBuffer buffer = ByteBuffer.wrap(config).order(ByteOrder.LITTLE_ENDIAN);

			super.put(CONFIG_DATA, config);
			super.put(VENDOR_ID, new Integer(buffer.getShort(0x00) & 0xFFFF));
			super.put(DEVICE_ID, new Integer(buffer.getShort(0x02) & 0xFFFF));
			super.put(REVISION, new Integer(buffer.get(0x08) & 0xFF));
			// Reads bytes 0x09-0x0c and keeps the low 24 bits, which are bytes 0x09-0x0b; bytes 00
			// 01 01 there give 0x010100.
			super.put(CLASS_CODE, new Integer(buffer.getInt(0x09) & 0xFFFFFF));
			super.put(HEADER_TYPE, new Integer(buffer.get(0x0e) & 0xFF));
			super.put(SUBSYSTEM_VID, new Integer(buffer.getShort(0x2c) & 0xFFFF));
			super.put(SUBSYSTEM_ID, new Integer(buffer.getShort(0x2e) & 0xFFFF));
		}
	}
	
	static class AtaPropertyMap
	extends HashMap<Object, Object>
	implements Serializable
	{
		private static final int WORD_SIZE = 2;
		
		public static final Object IDENTIFY_DATA = "Identify Data";
		public static final Object PROTOCOL = "Protocol";
		public static final Object SERIAL_NUM = "Serial Number";
		public static final Object FIRMWARE_REV = "Firmware Revision";
		public static final Object MODEL_NUM = "Model number";
		public static final Object EJECTABLE = "Ejectable";
		public static final Object PACKET_CMD_SET = "Packet cmd set";
		public static final Object SECTORS = "Sectors";
		
		AtaPropertyMap(byte[] ascii)
		{
			byte[] binary = fixIdentify(ascii);
			// 256 words, little endian
			ByteBuffer buffer = ByteBuffer.wrap(binary).order(ByteOrder.LITTLE_ENDIAN);

			super.put(IDENTIFY_DATA, binary);
			
			short word0 = buffer.getShort(0 * WORD_SIZE);
			// The top two bits of word 0 are kept only when bit 15 is set, so 2 or 3 survive and 0
			// or 1 become 0. For example, word0 0x85C0 gives protocol 2, packet command set 5 and
			// ejectable true.
			int protocol = ((word0 >> 14) & 0x03);
			super.put(PROTOCOL, new Integer((protocol & 0x02) != 0 ? protocol : 0));
			
			if ((protocol & 0x02) != 0)
			{
				super.put(PACKET_CMD_SET, new Integer((word0 >> 8) & 0x0f));
				super.put(EJECTABLE, (word0 & 0x80) != 0 ? Boolean.TRUE : Boolean.FALSE);
			}
			else 
			{
				// Words 60-61 are read as an unsigned 32-bit count and stored less one, so
				// 0x00100000 gives 1048575.
				super.put(SECTORS, new Long((buffer.getInt(120) & 0xFFFFFFFFL) - 1));
			}
			
			super.put(SERIAL_NUM, makeString(binary, 10 * WORD_SIZE, 20));
			super.put(FIRMWARE_REV, makeString(binary, 23 * WORD_SIZE, 8));
			super.put(MODEL_NUM, makeString(binary, 27 * WORD_SIZE, 40));
		}
		
		/**
		 * Convert a series of big-endian short values into a little endian
		 * string and extract it from the array as the field specified.
		 * 
		 * @param binary the data to parse
		 * @param offset the byte offset
		 * @param length field length in the source
		 * @return the trimmed string
		 */
		private static String makeString(byte[] binary, int offset, int length)
		{
			byte[] data = new byte[length];
			// Swaps the two bytes of each word, so stored bytes 'B','A' yield "AB"; length must be
			// even or the last pair runs past the field.
			for (int i = 0, rindex = i + offset; i < length; i += 2, rindex += 2)
			{
				data[i] = binary[rindex + 1];
				data[i + 1] = binary[rindex];
			}
			
			return new String(data).trim();
		}
		
		/**
		 * The identify data from the Linux kernel is in the form of ASCII
		 * text. This method serves to reconstruct the binary identify data
		 * so that we can deal with binary values. 
		 *  
		 * @param identifyAsciiData whitespace separated hexadecimal words
		 * @return the binary identify data
		 */
		private static byte[] fixIdentify(byte[] identifyAsciiData)
		{
			// 512 bytes hold 256 words. Fewer tokens leave the rest zero, more than 256 throw
			// BufferOverflowException, and a non-hex token throws NumberFormatException.
			byte[] data = new byte[512];
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			StringTokenizer st = new StringTokenizer(new String(identifyAsciiData).trim());
			String token;
			int i;
	
			while (st.hasMoreTokens())
			{
				token = st.nextToken();
				i = Integer.parseInt(token, 16);
				// The cast keeps only the low 16 bits of each token.
				buffer.putShort((short) i);
			}
			
			return data;
		}
	}
	
	/**
	 * Reads the driver name and version from the "driver" file in the
	 * given procfs directory.
	 * 
	 * @param device the device the driver belongs to
	 * @param path the procfs directory of the device
	 * @return the driver properties
	 * @throws EventDispatchException if the file cannot be read
	 */
	static DeviceDriverProperties getProcfsDriverProps(AtaDevice device,
													   String path)
	throws EventDispatchException
	{
		final SystemObject so = device;
	
		byte[] data = new byte[256];
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(new File(path, "driver"));
			// A single read of at most 256 bytes; unused bytes stay zero and are dropped by the
			// trim below.
			fis.read(data);
			
			String content = new String(data);
			String version = null;
			// Text before "version" is the driver name and text after it the version, so "ide-disk
			// version 1.18" gives ide-disk and 1.18.
			int index = content.indexOf("version");
			if (index != -1)
			{
				version = content.substring(index + 7).trim();
				content = content.substring(0, index);
			}
			content = content.trim();
			
			return new DeviceDriverProperties(
				Collections.EMPTY_MAP, device, content, null, null, null, version,
				DeviceDriver.Type.MAIN
			);
		}
		catch (IOException ioe) {
			throw new EventDispatchException(null, so.handle, so.auxiliaryID, so.identifier, ioe);
		}
		finally
		{
			try {
				if (fis != null) fis.close();
			}
			catch (IOException ioe) { /* ignored */ }
		}
	}
}
