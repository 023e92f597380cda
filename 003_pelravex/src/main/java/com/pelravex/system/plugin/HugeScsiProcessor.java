package com.pelravex.system.plugin;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.AttoDevice;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.Flashable;
import com.pelravex.system.device.scsi.ScsiCommandResult;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiProcessorDevice;
import com.pelravex.system.device.scsi.SenseData;
import com.pelravex.system.event.FlashEventSupport;
import com.pelravex.system.event.FlashListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;

// Firmware update support for a HUGE scsi_processor behind an ATTO adapter.
public final class HugeScsiProcessor extends ScsiProcessorDevice implements Flashable
{	
	/**
	 * Registration happens only here, when the class is first loaded, so this factory can be
	 * probed only after that.
	 */
	static
	{
		ScsiDevice.Factory.register(new Factory(), 3);
	}
	
	// Notifies listeners when the flash has been updated.
	private final FlashEventSupport flashEvents = new FlashEventSupport(this);
	
	
	HugeScsiProcessor(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties)
	{
		super(parent, handle, properties);
	}	

	/**
	 * Each call returns a new FlashImpl; instances bound to the same device compare equal. Without
	 * an ATTO physical parent this always throws FlashNotSupportedException.
	 */
	public Flash getFlash() throws FlashException
	{
		// Flashing is only supported when the physical parent is an ATTO adapter.
		if (getPhysicalParent() instanceof AttoDevice) {
			return new FlashImpl();
		}
		throw new FlashNotSupportedException("Firmware updating requires an ATTO adapter");
	}

	public void addFlashListener(FlashListener l)
	{
		this.flashEvents.addFlashListener(l);
	}

	public void removeFlashListener(FlashListener l)
	{
		this.flashEvents.removeFlashListener(l);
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
			if (!isAccessible()) {
				throw new FlashException("The flash is no longer accessible");
			}

			// The whole firmware image is read into memory before it is
			// sent to the device in a single command.
			BufferedInputStream bis = new BufferedInputStream(url.openStream());
			ByteArrayOutputStream bos = new ByteArrayOutputStream(256*1024);
			
			int total = 0;
			byte[] data = new byte[256*1024];
			try {
			while (true)
			{
				int ret = bis.read(data);
				if (ret == -1) {
					break;
				}
				
				// Otherwise, read into memory.
				bos.write(data, 0, ret);
				total += ret;
			}
			
			} finally {
			// Close the stream.
			try {
				// Close failures are ignored because the whole image is already in memory at this
				// point.
				bis.close();
			} catch (IOException ioe) { }
			}
			data = bos.toByteArray();

			
			// Send a TEST UNIT READY first and log any CHECK CONDITION it reports.
			ScsiCommandResult result = sendCommand(new byte[6], null, null, 5000);
			// Status 2 is the SCSI CHECK CONDITION status. The outcome is only logged and the
			// write below proceeds either way.
			if (result.getServiceResponse() == 2 &&
			    result.getStatus() == 2)
			{
				System.err.println("TEST UNIT READY on \"" + getDevice().getName() + 
						"\" incurred a CHECK CONDITION: " + (result.getSenseData() == null ? "no sense data" : toHex(result.getSenseData().getData())));
			}
			

			
			// The WRITE BUFFER CDB carrying the image.
			ByteBuffer cdb = ByteBuffer.wrap(new byte[10]);
			// Byte 0 is the WRITE BUFFER opcode 0x3B and byte 1 the mode; mode 5 downloads
			// microcode and saves it. Byte 2 is the buffer ID.
			cdb.put(0, (byte) 0x3b);
			cdb.put(1, (byte) 0x05);
			cdb.put(2, (byte) 0x01);
			// ByteBuffer writes big-endian into bytes 5 to 8. The mask keeps byte 5 zero, so the
			// 24-bit parameter list length sits in bytes 6 to 8. For example, 300000 bytes
			// (0x0493E0) is written as 04 93 E0.
			cdb.putInt(5, (data.length & 0x00FFFFFF));
			
			
			// Now execute the send.
			result = sendCommand(cdb.array(), data, Boolean.TRUE, 20000);
			
			int response = result.getServiceResponse();
			byte status = result.getStatus();
						
			// Only service response 2 with status 0 succeeds and fires the flash-updated event.
			// Every other outcome throws an IOException.
			switch (response) 
			{
			case 1:
				throw new IOException("Service delivery or target failure");
					
			case 2:
				if (status == 0) {
					HugeScsiProcessor.this.flashEvents.fireFlashUpdated();
					return;
				}
				else if (status == 2)
				{
					SenseData sense = result.getSenseData();
					
					if (sense != null)
					{
						StringBuffer buf = new StringBuffer(500);
						// The CDB and raw sense bytes are logged before any exception is thrown,
						// including when the sense data is not valid.
						buf.append("CDB: ").append(toHex(cdb.array())).append(", sense data: ");
						buf.append(toHex(sense.getData()));
						System.err.println(buf.toString());
						
						if (sense.isValid())
						{
							// Sense key 11 (0x0B) is ABORTED COMMAND.
							if (sense.getSenseKey() == 11)
							{
								// An aborted command with ASC 0 is taken to mean
								// the image was truncated or corrupt.
								if (sense.getASC() == 0) {
									throw new IOException("Command aborted: the firmware file is corrupt");
								} else {
									throw new IOException("Command aborted");
								}
							}
							
							throw new IOException("A CHECK condition occurred (KEY: 0x" +
									Integer.toHexString(sense.getSenseKey()) + " ASC: 0x" +
									Integer.toHexString(sense.getASC()) + " ASCQ: 0x" +
									Integer.toHexString(sense.getASCQ()));  
						}
						
						throw new IOException("A CHECK condition occurred");
					}
					else {
						throw new IOException("A CHECK condition occurred (no sense data)");
					}
				}
				else {
					throw new IOException("Unknown status code: " + Integer.toHexString(status));
				}
				
			default:
				throw new IOException("Unknown service response: " + Integer.toHexString(response));
			}
		}

		public String getVersion() throws FlashException {
			String ver = properties.getRevision(); 
			// When the device reports no revision, "Unknown" is returned rather than null.
			return ver == null ? "Unknown" : ver;
		}

		public String check(URL url) throws IOException {
			return null;
		}

		public String getVersion(URL url) {
			return null;
		}
		
		public boolean equals(Object o)
		{
			if (o instanceof FlashImpl) {
				return ((FlashImpl) o).getDevice().equals(getDevice());
			}
			
			return false;
		}
		
		public int hashCode()
		{
			// Equal instances share the same outer device, so deriving the hash from the device
			// keeps it consistent with equals.
			return HugeScsiProcessor.this.hashCode() ^ 0x172340;
		}
		
		private HugeScsiProcessor getDevice() {
			return HugeScsiProcessor.this;
		}
		
		/** Convert the remaining bytes of a ByteBuffer into space-separated
		 * two-digit lowercase hexadecimal values.
		 * 
		 * @param data The data to convert
		 * @return The resulting hexadecimal text.
		 */
		private StringBuffer toHex(ByteBuffer data)
		{
			byte[] array = new byte[data.remaining()];
			// A read-only view is read, so the caller's buffer position does not move.
			data.asReadOnlyBuffer().get(array);
			
			return toHex(array);
		}
		
		/** Convert a byte array into space-separated two-digit lowercase
		 * hexadecimal values.
		 * 
		 * @param data The data to convert
		 * @return The resulting hexadecimal text.
		 */
		private StringBuffer toHex(byte[] data)
		{
			StringBuffer buf = new StringBuffer(data.length * 3);  // two digits and a space per byte
			for (int i = 0; i < data.length; i++)
			{
				// Pads bytes below 0x10, so 0x0A prints as "0a" and not "a".
				if ((data[i] & 0xF0) == 0) {
					buf.append('0');
				}
				buf.append(Integer.toHexString(0xFF & data[i])).append(' ');
			}
			
			// Drops the trailing space. Empty input returns the empty buffer, since
			// deleteCharAt(-1) would throw.
			return (data.length == 0 ? buf : buf.deleteCharAt(buf.length()-1)); 
		}
	}
	
	
	
	private final static class Factory extends ScsiDevice.Factory
	{
		protected Probe probe(Device parent, SystemObject.Handle handle, ScsiDevice.Properties scsiProps) 
		{
			// Peripheral device type 3 is the SCSI processor type.
			if (scsiProps.getDeviceType() != 3) {
				return null;
			}
			
			// Only processor devices reporting the HUGE_CIP vendor id are accepted.
			int score = 2400;
			if (!"HUGE_CIP".equals(scsiProps.getVendorId())) {
				return null;
			}
			score += 1200;
			
			return new Probe(new HugeScsiProcessor(parent, handle, scsiProps), score);
		}
	}
}
