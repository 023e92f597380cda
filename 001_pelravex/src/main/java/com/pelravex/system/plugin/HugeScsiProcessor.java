/*
 * Represents a SCSI processor device whose firmware can be replaced over SCSI. A factory
 * registered when the class loads offers an instance only for processor-type devices with the
 * accepted vendor id. getFlash hands out an inner Flash whose write buffers the whole image from a
 * URL, sends TEST UNIT READY and then WRITE BUFFER, and either queues a flash-updated event or
 * throws an IOException describing the failure. Listener registration goes through a
 * FlashEventSupport shared with that inner class.
 */
package com.pelravex.system.plugin;

import com.pelravex.system.device.AttoDevice;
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

public final class HugeScsiProcessor extends ScsiProcessorDevice implements Flashable{
	static{
		// Runs once when this class is loaded, so the factory exists only after something loads
		// the class.
		ScsiDevice.Factory.register(new Factory(), 3);
	}


	private static final class Factory extends ScsiDevice.Factory{
		@Override
		protected Probe probe(Properties scsiProps, long handle, String auxiliaryID, String identifier){
			switch(scsiProps.getDeviceType()){
				case 3: // Processor device
					break;

				default:
					return null;
			}

			int score = 2400;

			{ // Filter out unsupported models
				boolean acceptable = "HUGE_CIP".equals(scsiProps.getVendorId());

				if(!acceptable)
					return null;

				score += 1200;
			}

			return new Probe(new HugeScsiProcessor(scsiProps, handle, auxiliaryID, identifier), score);
		}
	}


	/**
	 * Shared by the outer listener methods and FlashImpl.write, so listeners added on the device
	 * hear updates made through any Flash from getFlash.
	 */
	private final FlashEventSupport flashEvents = new FlashEventSupport(this);


	HugeScsiProcessor(Properties properties, long handle, String auxiliaryID, String identifier){
		super(properties, handle, auxiliaryID, identifier);
	}


	/**
	 * Each call builds a new FlashImpl bound to this device; without an AttoDevice parent it
	 * throws before any command is sent.
	 */
	public Flash getFlash()
			throws FlashException{
		if(!(getParent() instanceof AttoDevice))
			throw new FlashNotSupportedException("Firmware updating requires an ATTO adapter");

		return new FlashImpl();
	}


	public void addFlashListener(FlashListener l){
		flashEvents.addFlashListener(l);
	}


	public void removeFlashListener(FlashListener l){
		flashEvents.removeFlashListener(l);
	}


	private class FlashImpl implements Flash{
		public boolean isAccessible(){
			return getDevice().isDead() == false;
		}


		public void read(Object annotations, OutputStream out)
				throws IOException{
			throw new FlashNotSupportedException("Reading is not supported");
		}


		public void write(URL url)
				throws IOException{

			if(!isAccessible())
				throw new FlashException("The flash is no longer accessible");

			// The whole image is held in memory because WRITE BUFFER sends it as one transfer
			// whose length goes into the CDB.
			BufferedInputStream bis = new BufferedInputStream(url.openStream());
			ByteArrayOutputStream bos = new ByteArrayOutputStream(256 * 1024);
			int total = 0;

			byte data[] = new byte[256 * 1024];

			try{
			while(true){
				int ret = bis.read(data);

				if(ret == -1)
					break;

				bos.write(data, 0, ret);
				total += ret;
			}
			}finally{
			try{
				// A close failure is ignored.
				bis.close();
			}catch(IOException ioe){
				/* ignore */
			}
			}

			data = bos.toByteArray();

			{ // TEST UNIT READY before the update; a CHECK CONDITION here is only reported
				byte cdb[] = new byte[6];

				// Sent with no data and a timeout of 5000; a CHECK CONDITION is only logged, and
				// any other outcome is ignored, so the update goes ahead either way.
				ScsiCommandResult result = sendCommand(cdb, null, null, 5000);

				if(result.getServiceResponse() == 2 &&
				   result.getStatus() == 2){
					System.err.println("TEST UNIT READY on \"" + getDevice().getName() + "\" incurred a CHECK CONDITION: " +
									   (result.getSenseData() == null ? "(no sense data)" : toHex(result.getSenseData().getData())));
				}
			}

			final ByteBuffer cdb = ByteBuffer.wrap(new byte[10]);

			cdb.put(0, (byte)0x3B); // WRITE BUFFER
			cdb.put(1, (byte)0x05); // Mode
			cdb.put(2, (byte)0x01); // Buffer ID
			// putInt writes offsets 5 to 8; the 24-bit mask leaves byte 5 zero, so 300000
			// (0x0493E0) becomes 00 04 93 E0.
			cdb.putInt(5, data.length & 0xFFFFFF); // Length

			ScsiCommandResult result = sendCommand(cdb.array(), data, Boolean.TRUE, 20000);

			int response = result.getServiceResponse();
			byte status = result.getStatus();

			// Only response 2 with status 0 counts as success; response 2 with status 2 falls
			// through to sense decoding, and every other combination throws.
			switch(response){
				case 2:
					if(status == 0){
						HugeScsiProcessor.this.flashEvents.fireFlashUpdated();
						return;
					}

					if(status == 2) // CHECK CONDITION, examined below
						break;

					throw new IOException("Unknown status code: " + Integer.toHexString(status));

				case 1:
					throw new IOException("Service delivery or target failure");

				default:
					throw new IOException("Unknown service response: " + Integer.toHexString(response));
			}

			// Reached only after a CHECK CONDITION; each path below ends in an IOException, with
			// the CDB and sense bytes logged first when sense data exists.
			SenseData sense = result.getSenseData();

			if(sense == null)
				throw new IOException("A CHECK condition occurred (no sense data)");

			{
				StringBuffer buf = new StringBuffer(500);

				buf.append("CDB: ").append(toHex(cdb.array())).append(", sense data: ");
				buf.append(toHex(sense.getData()));

				System.err.println(buf.toString());
			}

			if(!sense.isValid())
				throw new IOException("A CHECK condition occurred");

			// Key 0xb is reported as an aborted command, and ASC 0 as a corrupt firmware file;
			// other keys get the generic message with key, ASC and ASCQ.
			if(sense.getSenseKey() == 0xb){
				switch(sense.getASC()){
					case 0x00:
						throw new IOException("Command aborted: the firmware file is corrupt");

					default:
						throw new IOException("Command aborted");
				}
			}

			throw new IOException("A CHECK condition occurred (KEY: 0x" + Integer.toHexString(sense.getSenseKey()) +
								  " ASC: 0x" + Integer.toHexString(sense.getASC()) +
								  " ASCQ: 0x" + Integer.toHexString(sense.getASCQ()));
		}


		public String getVersion()
				throws IOException{
			String ver = properties.getRevision();
			return ver == null ? "Unknown" : ver;
		}


		public String getVersion(URL url){
			return null;
		}


		public String check(URL url)
				throws IOException{
			return null;
		}


		@Override
		public boolean equals(Object o){
			// Equality goes by owning device, so FlashImpl objects from separate getFlash calls on
			// one device compare equal.
			return o instanceof FlashImpl ? (((FlashImpl)o).getDevice().equals(getDevice())) : false;
		}


		@Override
		public int hashCode(){
			return HugeScsiProcessor.this.hashCode() ^ 0x172340;
		}


		private HugeScsiProcessor getDevice(){
			return HugeScsiProcessor.this;
		}


		private StringBuffer toHex(ByteBuffer data){
			byte array[] = new byte[data.remaining()];

			// Copies the remaining bytes through a read-only view, leaving the caller's buffer
			// position unchanged.
			data.asReadOnlyBuffer().get(array);

			return toHex(array);
		}


		private StringBuffer toHex(byte data[]){
			StringBuffer buf = new StringBuffer(data.length * 3);

			for(int i = 0; i < data.length; i++){
				// Integer.toHexString drops leading zeros, so a '0' is prepended when the high
				// nibble is zero: {0x3B, 0x05} becomes "3b 05".
				if((data[i] & 0xF0) == 0)
					buf.append('0');

				buf.append(Integer.toHexString(0xFF & data[i])).append(' ');
			}

			// Drops the space after the last byte; with no bytes there is nothing to delete.
			return (data.length == 0) ? buf : buf.deleteCharAt(buf.length() - 1);
		}
	}
}
