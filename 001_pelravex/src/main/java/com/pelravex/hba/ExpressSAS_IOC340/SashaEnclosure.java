/*
 * Represents an enclosure services device behind these adapters and lets its firmware be updated
 * over SCSI. A Factory registered for the enclosure device type claims a device only when its
 * vendor and product strings match. getFlash returns a new FlashImpl bound to this enclosure on
 * each call. FlashImpl.write loads the whole image, sends TEST UNIT READY, then WRITE BUFFER with
 * the image, then reads a diagnostic status page; one status code counts as success and fires the
 * flash-updated event to the registered listeners.
 */
package com.pelravex.hba.ExpressSAS_IOC340;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.Flashable;
import com.pelravex.system.device.scsi.ScsiCommandResult;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiEnclosureServicesDevice;
import com.pelravex.system.device.scsi.SenseData;
import com.pelravex.system.event.FlashEventSupport;
import com.pelravex.system.event.FlashListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public final class SashaEnclosure extends ScsiEnclosureServicesDevice
								  implements Flashable
{
	private final FlashEventSupport	flashEvents = new FlashEventSupport(this);
	
	static
	{
		// 13 = enclosure services device type
		ScsiDevice.Factory.register(new Factory(), 13);
	}
	
	private SashaEnclosure(
		Device					parent,
		SystemObject.Handle		handle,
		ScsiDevice.Properties	properties
	)
	{
		super(parent, handle, properties);
	}
	
	public Flash getFlash() throws FlashException
	{
		return new FlashImpl();
	}
	
	public void addFlashListener(FlashListener l)
	{
		flashEvents.addFlashListener(l);
	}
	
	public synchronized void removeFlashListener(FlashListener l)
	{
		flashEvents.removeFlashListener(l);
	}
	
	private class FlashImpl implements Flash
	{
		public boolean isAccessible()
		{
			return !getDevice().isDead();
		}
		
		public void read(Object annotations, OutputStream out) throws IOException
		{
			throw new FlashNotSupportedException("Reading is not supported");
		}
		
		public void write(URL url) throws IOException
		{
			if(!isAccessible())
				throw new FlashException("The flash is no longer accessible");
			
			final BufferedInputStream bis = new BufferedInputStream(url.openStream());
			
			ByteBuffer data = ByteBuffer.allocate(16384);
			
			final ReadableByteChannel source = Channels.newChannel(bis);
			
			try
			{
			while(source.read(data) != -1)
			{
				// When the buffer fills, its contents move into one of twice the capacity. For
				// example, a 20000-byte image fills 16384 bytes, moves to a 32768-byte buffer, and
				// the last 3616 bytes follow before end of stream.
				if(!data.hasRemaining())
				{
					data.flip();
					data = ByteBuffer.allocate(data.capacity() * 2).put(data);
				}
			}
			
			}
			finally
			{
				source.close();
			}
			data.flip();
			
			//Toss a TEST UNIT READY to make sure nothing is wrong with the device
			ByteBuffer cdb = ByteBuffer.allocate(10);
			// A fresh buffer is all zeros, so limiting it to six bytes gives the all-zero TEST
			// UNIT READY CDB; its result is only logged and never stops the update.
			cdb.limit(6);
			ScsiCommandResult result = sendCommand(cdb, null, null, 5000);
			// Service response 2 = command response, status 2 = CHECK CONDITION
			if((result.getServiceResponse() == 2) && (result.getStatus() == 2))
			{
				final SenseData turSense = result.getSenseData();
				System.err.println("TEST UNIT READY on \""+getDevice().getName()+"\" incurred a CHECK CONDITION: "+(turSense == null ? "no sense data" : toHex(turSense.getData())));
			}
			
			// The relative putInt zeroes bytes 2 to 5. The absolute putInt at index 5 then writes
			// the image length big-endian into bytes 5 to 8, so 20000 gives 00 00 4E 20.
			cdb.clear().limit(10);
			cdb.put(SCSI_WRITE_BUF_CMD).put(WRITE_BUF_MODE_DWLD_SAVE);
			cdb.putInt(0x00000000);
			cdb.putInt(0x00000005, data.limit());
			cdb.put(9, (byte)0x00);
			cdb.position(10).flip();
			result = sendCommand(cdb, data, Boolean.TRUE, 20000);
			
			final int		response = result.getServiceResponse();
			byte			status = result.getStatus();
			
			switch(response)
			{
				case 1:
					throw new IOException("Service delivery or target failure");
				case 2:
				{
					if(status == 0)
					{
						// The image buffer is reused as a five-byte receive area, which is enough
						// because only byte 4 of the returned page is read.
						data.clear().limit(5);
						cdb.clear();
						// The CDB holds the opcode, the PCV flag, the page code, a two-byte
						// allocation length of 5 and a zero control byte; flip leaves six bytes.
						cdb.put(SCSI_RCV_DIAG_CMD).put(RCV_DIAG_FLAG_PCV);
						cdb.put(DIAG_PAGE_STRING_IO).putShort((short)data.limit());
						cdb.put((byte)0x00);
						cdb.flip();
						result = sendCommand(cdb, data, Boolean.FALSE, 10000);
						
						final int response2 = result.getServiceResponse();
						
						switch(response2)
						{
							case 1:
								throw new IOException("Service delivery or target failure");
							case 2:
								break;
							default:
								throw new IOException("Unknown service response: "+Integer.toHexString(response2));
						}
						
						// status now holds the diagnostic read's status, so the CHECK CONDITION
						// handling below applies to that command once the write itself has
						// returned status 0.
						status = result.getStatus();
						
						if(status == 0)
						{
							// Only code 0x07 counts as success; every other code, including the
							// ready state, ends in an IOException.
							switch(data.get(4))
							{
								case 0x00:
									throw new IOException("The firmware is in the ready state");
								case 0x01:
									throw new IOException("The firmware update is in progress");
								case 0x02:
									throw new IOException("The firmware header is invalid");
								case 0x03:
									throw new IOException("The firmware offset is invalid");
								case 0x04:
									throw new IOException("The firmware CRC check failed");
								case 0x05:
									throw new IOException("The firmware length is invalid");
								case 0x06:
									throw new IOException("A hardware error occurred");
								case 0x07:
									flashEvents.fireFlashUpdated();
									return;
								default:
									throw new IOException("The firmware reported an unknown status: "+data.get(4));
							}
						}
					}
					
					break;
				}
				default:
					throw new IOException("Unknown service response: "+Integer.toHexString(response));
			}
			
			// Status 2 = CHECK CONDITION
			if(status == 2)
			{
				// With valid sense data, two key and ASC pairs get specific messages and all
				// others report key, ASC and ASCQ. Invalid sense data falls through to the generic
				// CHECK CONDITION message.
				final SenseData sense = result.getSenseData();
				
				if(sense != null)
				{
					StringBuffer buf = new StringBuffer(500);
					buf.append("CDB: ")
					   .append(toHex(cdb.array()))
					   .append(", sense data: ");
					
					buf.append(toHex(sense.getData()));
					
					System.err.println(buf.toString());
					
					if(sense.isValid())
					{
						// Sense key 0x0B = ABORTED COMMAND
						if(sense.getSenseKey() == 0x0B)
						{
							if(sense.getASC() == 0x44)
								throw new IOException("Command aborted: internal firmware error");
							
							throw new IOException("Command aborted (ASC: 0x"+Integer.toHexString(sense.getASC())+")");
						}
						// Sense key 0x05 = ILLEGAL REQUEST
						else if((sense.getSenseKey() == 0x05)
							&& (sense.getASC() == 0x26))
							throw new IOException("The firmware file is corrupt");
						
						throw new IOException("A CHECK condition occurred (KEY: 0x"+
									Integer.toHexString(sense.getSenseKey())+
									" ASC: 0x"+
									Integer.toHexString(sense.getASC())+
									" ASCQ: 0x"+
									Integer.toHexString(sense.getASCQ())+")");
					}
				}
				else
					throw new IOException("A CHECK condition occurred (no sense data)");
				
				throw new IOException("A CHECK condition occurred");
			}
			else
				throw new IOException("Unknown status code: "+Integer.toHexString(status));
		}
		
		public String getVersion() throws FlashException
		{
			// Takes the revision from the SCSI properties the enclosure was probed with, and falls
			// back to "Unknown" when it is absent.
			String ver = properties.getRevision();
			
			return ver == null ? "Unknown" : ver;
		}
		
		public String check(URL url) throws IOException
		{
			// Accepts an image by returning its revision, or returns null when getVersion(URL)
			// rejects it.
			return getVersion(url);
		}
		
		public String getVersion(URL url) throws IOException
		{
			final BufferedInputStream bis = new BufferedInputStream(url.openStream());
			
			// Only the first 8704 bytes are read, so an image whose declared length exceeds 8676
			// bytes fails the length check below.
			final ByteBuffer data = ByteBuffer.allocate(8704);
			
			final ReadableByteChannel source = Channels.newChannel(bis);
			
			try
			{
				while(source.read(data) != -1 && data.hasRemaining())
				;
			}
			finally
			{
				source.close();
			}
			data.flip();
			
			// Fewer than 64 bytes cannot hold the header fields read below, which reach offset 62.
			if(data.limit() < 64)
				return null;
			
			// Both fields are read big-endian, ByteBuffer's default, and the CRC is masked to an
			// unsigned 32-bit value so it compares correctly with the long checksum.
			final int		length = data.getInt(16);
			final long		crc = data.getInt(20) & 0x00000000FFFFFFFFL;
			
			data.position(28);
			
			// The checksum covers length bytes starting at offset 28, so a length of 1000 needs at
			// least 1028 bytes in the buffer.
			if(data.limit() < (length + data.position()))
				return null;
			
			final PmcChecksum	checksum = new PmcChecksum();
			
			for(int i = 0;i < length;i++)
				checksum.update(data.get());
			
			if(checksum.getValue() != crc)
			{
				System.err.println("Invalid checksum.  Expected "+Long.toHexString(checksum.getValue() & 0x00000000FFFFFFFFL)+", got "+Long.toHexString(crc));
				return null;
			}
			
			// The four bytes at offsets 59 to 62 become a String in the platform default charset.
			final byte[] rev = new byte[4];
			for(int i = 0;i < rev.length;i++)
				rev[i] = data.get(59 + i);
			
			return new String(rev);
		}
		
		@Override
		public boolean equals(Object o)
		{
			// Two flash objects are equal when they belong to the same enclosure, and hashCode
			// depends only on that enclosure, so every getFlash result matches the others.
			if(o instanceof FlashImpl)
				return ((FlashImpl)o).getDevice().equals(getDevice());
			
			return false;
		}
		
		@Override
		public int hashCode()
		{
			return SashaEnclosure.this.hashCode() ^ 0x172340;
		}
		
		private SashaEnclosure getDevice()
		{
			return SashaEnclosure.this;
		}
		
		private StringBuffer toHex(ByteBuffer data)
		{
			byte[] array = new byte[data.remaining()];
			data.asReadOnlyBuffer().get(array);
			
			return toHex(array);
		}
		
		private StringBuffer toHex(byte[] data)
		{
			StringBuffer buf = new StringBuffer(data.length * 3);
			for(int i = 0;i < data.length;i++)
			{
				// Bytes below 0x10 get a leading zero, so 0x0B prints as "0b" and every byte takes
				// two digits.
				if((data[i] & 0xF0) == 0x00)
					buf.append('0');
				
				buf.append(Integer.toHexString(data[i] & 0x000000FF)).append(' ');
			}
			
			//Eat the last ' '
			
			return (data.length == 0) ? buf : buf.deleteCharAt(buf.length() - 1);
		}
	}
	
	private static final byte	SCSI_RCV_DIAG_CMD = (byte)0x1C;
	private static final byte	SCSI_WRITE_BUF_CMD = (byte)0x3B;
	private static final byte	WRITE_BUF_MODE_DWLD_SAVE = (byte)0x05;
	private static final byte	RCV_DIAG_FLAG_PCV = (byte)0x01;
	private static final byte	DIAG_PAGE_STRING_IO = (byte)0x04;
	
	private static final class Factory extends ScsiDevice.Factory
	{
		protected Probe probe(
			Device					parent,
			SystemObject.Handle		handle,
			ScsiDevice.Properties	scsiProps
		)
		{
			// 13 = enclosure services device type
			if(scsiProps.getDeviceType() != 13)
				return null;
			
			// A matching device scores 2400 for its type, 1200 more for the vendor and 600 more
			// for the product, so every returned Probe carries 4200; any failed check returns null
			// instead.
			int score = 2400;
			
			if(!"ATTO".equals(scsiProps.getVendorId()))
				return null;
			
			score += 1200;
			
			final String product = scsiProps.getProductId().replace('_', ' ');
			
			if(!"ESAS 3Gb x24 SEP".equalsIgnoreCase(product))
			{
				if(!"ESAS 6GB X24 SEP".equalsIgnoreCase(product))
					return null;
			}
			
			score += 600;
			
			return new Probe(new SashaEnclosure(parent, handle, scsiProps), score);
		}
	}
}
