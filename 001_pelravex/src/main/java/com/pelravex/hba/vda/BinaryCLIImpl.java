/*
 * Drives a RAID adapter's management firmware. Each operation builds an IoctlMgtCmd, an ASCII CLI
 * command, a config command or a flash command, runs it through the VdaProvider, and turns a
 * nonzero status byte into a VdaException or an ExternalModificationException. The scanGen field
 * is shared state across all of them: every management command carries it, status -123 makes the
 * helpers store the generation the firmware returned, and -124 or a group reporting new members
 * resets it to -1 so the next enumeration rescans. The firmware version is read lazily once; it
 * gates features and picks the device-info record format. Multi-step enumerations hold spi.lock,
 * sized for their buffer, and release it in finally.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.Partition;
import com.pelravex.vda.PassthruDevice;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.ScheduledTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Implementation of VDA commands using binary IOCTLs, with ASCII CLI commands
 * used for some operations.
 */
public class BinaryCLIImpl implements CLI
{
   /**
    * Firmware release values as they come back from the config record plus versionSkew. Only their
    * numeric order matters, in the getVersion() comparisons that gate features.
    */
   static final int VERSION_2_00 = 0x322E3030;
   static final int VERSION_2_10 = 0x322E3130;
   static final int VERSION_3_00 = 0x332E3030;
   static final int VERSION_3_20 = 0x332E3230;

   /**
    * Function codes of the management IOCTL, grouped by high nibble: device commands below 0x10,
    * groups at 0x1x, config at 0x2x, partitions at 0x3x, spares at 0x4x, schedule at 0x5x, NV
    * cache at 0x6x and buzzer at 0x7x.
    */
   private static final byte VDAMGT_DEV_SCAN = 0;
   private static final byte VDAMGT_DEV_INFO = 1;
   private static final byte VDAMGT_DEV_CLEAN 	     = 2;
   private static final byte VDAMGT_DEV_IDENTIFY 	 = 3;
   private static final byte VDAMGT_DEV_IDENTSTOP 	 = 4;
   private static final byte VDAMGT_DEV_PT_INFO      = 5;
   private static final byte VDAMGT_DEV_FEATURES	 = 6;
   private static final byte VDAMGT_DEV_PT_FEATURES	 = 7;
   private static final byte VDAMGT_DEV_HEALTH_REQ   = 8;
   private static final byte VDAMGT_DEV_METRICS	     = 9;
   private static final byte VDAMGT_DEV_INFO2        = 10;
   private static final byte VDAMGT_DEV_OPERATION    = 11;
   
   private static final byte VDAMGT_GRP_INFO          = 0x10;
   private static final byte VDAMGT_GRP_CREATE 	      = 0x11;
   private static final byte VDAMGT_GRP_DELETE 	      = 0x12;
   private static final byte VDAMGT_ADD_STORAGE       = 0x13; 
   private static final byte VDAMGT_MEMBER_ADD 	      = 0x14;
   private static final byte VDAMGT_GRP_COMMIT 	      = 0x15;
   private static final byte VDAMGT_GRP_REBUILD 	 = 0x16;
   private static final byte VDAMGT_GRP_COMMIT_INIT  = 0x17;
   private static final byte VDAMGT_QUICK_RAID       = 0x18; 
   private static final byte VDAMGT_GRP_FEATURES     = 0x19;
   private static final byte VDAMGT_GRP_COMMIT_INIT_AUTOMAP = 0x1a; 
   private static final byte VDAMGT_QUICK_RAID_INIT_AUTOMAP = 0x1b; 
   private static final byte VDAMGT_GRP_OPERATION    = 0x1c;

   // Config management
   private static final byte VDAMGT_CFG_SAVE      = 0x20;
   private static final byte VDAMGT_LAST_ERR      = 0x21; 

   private static final byte VDAMGT_PART_INFO	  = 0x30;
   private static final byte VDAMGT_PART_MAP      = 0x31;
   private static final byte VDAMGT_PART_UNMAP    = 0x32; 
   private static final byte VDAMGT_PART_AUTOMAP  = 0x33; 
   private static final byte VDAMGT_PART_SPLIT    = 0x34;  
   private static final byte VDAMGT_PART_MERGE    = 0x35; 

   private static final byte VDAMGT_SPARE_LIST       = 0x40;
   private static final byte VDAMGT_SPARE_ADD	     = 0x41; 
   private static final byte VDAMGT_SPARE_REMOVE     = 0x42;

   private static final byte VDAMGT_SCHEDULE_EVENT   = 0x50;
   private static final byte VDAMGT_SCHEDULE_INFO    = 0x51;

   private static final byte VDAMGT_NVCACHE_INFO     = 0x60;
   private static final byte VDAMGT_NVCACHE_SET      = 0x61;

   private static final byte VDAMGT_BUZZER_INFO      = 0x70;
   private static final byte VDAMGT_BUZZER_SET       = 0x71;

   /** The adapter information of the firmware that has it (Capability.ADAPTER_INFO). */
   private static final byte VDAMGT_ADAP_INFO        = (byte)0x80;

   /**
    * Upper bound on read attempts in getNvRamDefaults before it gives up on a file whose reported
    * length keeps exceeding the buffer.
    */
   private static final int NVRAM_FILE_FETCH_RETRY_LIMIT = 5;

   /**
    * Transport for every command; it also owns the buffer lock that the enumerations take and
    * release.
    */
   private final VdaProvider spi;
   /**
    * Scan generation sent with every management command. -1 means no generation is known, so
    * enumDevInfo runs deviceScan before listing devices.
    */
   private int scanGen = -1;
   /**
    * Device count from the last getAllDevInfo; getMetricsData uses it to size the reply buffer
    * when more than 32 devices are requested.
    */
   private int devCount = 0;
   /**
    * Cached firmware version. 0 means it has not been read yet, and getVersion replaces it on the
    * first call.
    */
   private int version = 0;
   /**
    * Added to the release version the firmware reports, so it shifts every version gate in this
    * class by the same amount.
    */
   private final int versionSkew;

   /**
    * Registered with spi in the constructor, so the provider's VDA events reach this CLI through
    * it.
    */
   private final VdaEventDispatcher eventDispatcher;

   /**
    * The functions of the adapter's RAID firmware; made when first asked for when the adapter does
    * not tell them.
    */
   private Capabilities capabilities;
   
   /**
    * Delegates with a version skew of 0, so the firmware's reported version is used as is.
    */
   public BinaryCLIImpl(VdaProvider spi) {
      this(spi, 0);
   }
   
   public BinaryCLIImpl(VdaProvider spi, int versionSkew)
   {
      this.spi = spi;

      this.versionSkew = versionSkew;
      
      // The dispatcher is named after the last dot-separated segment of the provider logger's
      // parent name. For a parent named a.b.c it gets c; a name with no dot is passed whole,
      // because lastIndexOf returns -1 and substring(0) keeps everything.
      String l = spi.logger.getParent().getName();
      eventDispatcher = new VdaEventDispatcher(this, l.substring(l.lastIndexOf('.') +1));
      this.spi.addVdaEventListener(eventDispatcher);
   }
   
   /**
    * Creates the CLI of an adapter that tells the functions of its RAID firmware.
    */
   public BinaryCLIImpl(VdaProvider spi, int versionSkew, RaidSupport raid)
   {
      this(spi, versionSkew);
      // Overwrites the null field with the capabilities the RAID support builds for this provider,
      // so getCapabilities never needs to fall back to the empty set.
      capabilities = raid.newCapabilities(spi);
   }

   /**
    * Returns the functions of the adapter's RAID firmware. An adapter that does not tell them is
    * taken to have none of the optional ones.
    */
   public synchronized Capabilities getCapabilities()
   {
      // Built lazily with an empty map, which means none of the optional capabilities. The method
      // is synchronized so concurrent first calls share one instance.
      if (capabilities == null) {
         capabilities = new Capabilities(spi, Collections.<Capability, Integer>emptyMap());
      }
      return capabilities;
   }

   VdaEventDispatcher getEventDispatcher() {
      return eventDispatcher;
   }

   /**
    * Queries the release version once through config command 1 and caches it with versionSkew
    * added. This method is not synchronized, so two threads may both run the query on the first
    * call.
    */
   public int getVersion()
   {
      if (version == 0) 
      {
			// Stored before the query so that a bad status or an IOException leaves 2.00 cached.
			// Without it the field would stay 0 and every later call would query the firmware
			// again.
			version = BinaryCLIImpl.VERSION_2_00;
			try { 
				IoctlCfgCmd request = new IoctlCfgCmd((byte)1);
				byte status = spi.execute(request);
				if (status == 0) {
					version = request.asVdaCfgInit().getReleaseVersion()+ versionSkew;						
				} else {
					Logger.global.warning("Unable to fetch version info: " + status);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
      }
		return version;
	}

	/**
	 * Passes a raw ASCII command through. Truncated output (status 6) is returned with a marker
	 * instead of throwing; only other nonzero statuses throw.
	 */
	public String execute(String command) throws IOException
	{
		return sendAsciiCommand(spi, command);
	}

	/**
	 * Reads the firmware clock through the same config command as getVersion. It logs a warning,
	 * without failing, when that clock differs from the host's by more than 300 seconds either
	 * way. For example, a firmware time 400 seconds behind gives diff = 400000 ms and logs 400
	 * seconds.
	 */
	protected Calendar getCurrentTime() throws IOException
	{ 
      IoctlCfgCmd request = new IoctlCfgCmd((byte)1);
		byte status = spi.execute(request);
      if (status == 0) {
		   Calendar time  = request.asVdaCfgInit().getDate(); 		  
		   long now = System.currentTimeMillis();
		   long diff = (now - time.getTimeInMillis());
		   if (Math.abs(diff) > TimeUnit.SECONDS.toMillis(300)) {
			   Logger.global.warning("Firmware time skewed by: " + TimeUnit.MILLISECONDS.toSeconds(diff) +
			   " seconds");
		   }
		   return time;
	   } else {
			throw new VdaException("Unable to obtain current time", status);
		}
	}

   /**
    * Asks the firmware to rescan devices, sending generation -1, and stores the new scan
    * generation that later commands carry. Failures go through raisedException2, so status -4 can
    * surface the firmware's last error text.
    */
   protected void deviceScan() throws IOException
   {
      IoctlMgtCmd request = new IoctlMgtCmd(VDAMGT_DEV_SCAN, (VdaStruct)null, -1);
		byte status = spi.execute(request);
      if (status != 0) {
		   throw raisedException2(status);
      }

      scanGen = request.getScanGen();
   }
   
   /**
    * Lists every device using the newest info record format the firmware supports, and remembers
    * the count for getMetricsData's large requests.
    */
   protected VdaDevInfo[] getAllDevInfo() throws IOException, ExternalModificationException {
	  int diVersion = getLatestDevInfoVersion();
      byte func = diVersion == 0 ? VDAMGT_DEV_INFO : VDAMGT_DEV_INFO2;
	  VdaDevInfo[] devs = enumDevInfo(func, diVersion);
	  devCount = devs.length;
	  return devs;
   }

   /**
    * Reads nvram.xml in two phases: flash command 8 reports its length, then command 6 reads it
    * into a buffer of that length. If a read reports more bytes than the buffer held, the read is
    * repeated with the reported length; for example, size 4096 followed by a reported 5000 reads
    * again with 5000. After five reads that never fit it throws an IOException.
    */
   protected RaidNvRamDefaults getNvRamDefaults() throws IOException
   {
	   IoctlFlashCmd cmd = new IoctlFlashCmd((byte)8, "nvram.xml");
	   byte status = spi.execute(cmd);
	   if (status != 0) {
		   throw new VdaException(status);
	   }
	   int fileSize = cmd.getOutputLength();
	   IoctlFlashCmd cmd2 = null;
	   // Retry with the size returned by the read until the buffer is large enough.
	   for (int i = 0; i < NVRAM_FILE_FETCH_RETRY_LIMIT; i++) {
		   cmd2 = new IoctlFlashCmd((byte)6, "nvram.xml", fileSize);
		   status = spi.execute(cmd2);
		   if (status != 0) {
			   throw new VdaException(status);
		   }
		   int returnedFileSize = cmd2.getOutputLength();
		   if (fileSize >= returnedFileSize) {
			   return cmd2.getDefaults();
		   }
		   fileSize = returnedFileSize;
	   }
	   throw new IOException("The NVRAM file size could not be resolved.");
   }

   /**
    * Reads one device's record: passthru devices use the passthru info function, others the newest
    * info format. On -123 it stores the new generation and on -124 it clears it; raisedException
    * then turns both into an ExternalModificationException. -127 means the index no longer exists.
    */
   protected VdaDevInfo getDeviceInfo(Device device) throws IOException, ExternalModificationException
   {
      short devIndex = (short)device.getDeviceID();
      boolean pt = device instanceof PassthruDevice;
      IoctlMgtCmd cmd = pt? new IoctlMgtCmd(VDAMGT_DEV_PT_INFO, VdaDevInfo.class, scanGen) :
    	  createDevInfoCmd(getLatestDevInfoVersion());
      cmd.setDevIndex(devIndex);
      byte status = spi.execute(cmd);
      switch (status)
      {
         case 0:
            // The firmware echoes the index, and it is compared with devIndex masked to 16 bits,
            // so the echo is expected in unsigned form. A mismatch is reported as status -127.
            if (cmd.getDevIndex() != (devIndex & 0xffff)) {
               throw new VdaException((byte)-127);
            }
			return cmd.asDevInfo();
            
         case -123: // scan generation changed
            scanGen = cmd.getScanGen();
            break;

         case -124: // device lost
            scanGen = -1;
            break;

         case -127: // invalid device index
            throw new ExternalModificationException("Invalid device index: " + devIndex);

         default:
            break;
      }
      throw raisedException(status);
   }

   protected VdaDevInfo[] getAllPassthruDevInfo() throws IOException, ExternalModificationException
   {
      return enumDevInfo(VDAMGT_DEV_PT_INFO);
   }

   /**
    * Switches a device's identify state through the features function and needs firmware 2.10. The
    * request flag is set in the command's own record, and the reply is checked: if the firmware's
    * identifying flag differs from the request, the failure names the device's product.
    */
   protected VdaDevInfo identify(Device device, boolean identify) throws IOException, ExternalModificationException
   {
      if (getVersion() < VERSION_2_10) {
         throw new VdaException("This functionality requires at least firmware version 2.10");
      }
      byte func = device instanceof PassthruDevice ? VDAMGT_DEV_PT_FEATURES : VDAMGT_DEV_FEATURES;
      IoctlMgtCmd cmd = new IoctlMgtCmd(func, VdaDevInfo.class, scanGen);
      cmd.setDevIndex((short)device.getDeviceID());
	  VdaDevInfo di =  cmd.asDevInfo();
      di.setIdentifying(identify);
	  di = sendCommand(cmd).asDevInfo();
      if (identify != di.isIdentifying()) {
         throw new VdaException("The command could not be performed on "+ di.getProduct());
      }
      return di;
   }

   /**
    * Request type 4 reads the global health flag into dhInfo, which is the command's own record.
    * sendStatelessCommand with 5 repeats while the generation keeps changing, up to six
    * executions.
    */
   protected boolean getDeviceHealthEnabled() throws IOException 
   {
      if (getVersion() < VERSION_3_00) {
         throw new VdaException("Firmware version 3.0 or later is required");
      }
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_DEV_HEALTH_REQ, VdaDhInfo.class, scanGen);
      byte request = (byte)4;
      VdaDhInfo dhInfo = cmd.asDhInfo().setRequestType(request); 
	  sendStatelessCommand(cmd, 5); 
	  return dhInfo.getHealthEnabled(); 
   }
   
   /**
    * Request type 3 writes the global health flag, with the same firmware 3.0 gate and retry
    * behaviour as the read above.
    */
   protected void setDeviceHealthEnabled(boolean enabled) throws IOException
   { 
      if (getVersion() < VERSION_3_00) {
         throw new VdaException("Firmware version 3.0 or later is required");
      }
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_DEV_HEALTH_REQ, VdaDhInfo.class, scanGen);
      byte request = (byte)3;
      cmd.asDhInfo().setRequestType(request).setHealthEnabled(enabled); 
	  sendStatelessCommand(cmd, 5); 
   }
   
   /**
    * Reads one device's health record, using request type 1 for the cached value and 2 otherwise,
    * with a fixed 480-byte payload. It goes through sendCommand, so a generation change raises
    * ExternalModificationException instead of being retried.
    */
   protected VdaDhInfo getDeviceHealth(Device device, boolean cached) throws IOException, ExternalModificationException
   {
      if (getVersion() < VERSION_3_00) {
         throw new VdaException("Firmware version 3.0 or later is required");
      }
      if (device instanceof PassthruDevice) {
          throw new IOException("Health is not reported on passthru devices");
      }
      byte request = cached? (byte)1 : (byte)2;
      final int CONSTANT_SIZE = 480;
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_DEV_HEALTH_REQ, VdaDhInfo.class, CONSTANT_SIZE, scanGen);
      cmd.setDevIndex((short)device.getDeviceID());
      VdaDhInfo dhInfo = cmd.asDhInfo().setRequestType(request); 
	  sendCommand(cmd);
	  return dhInfo;
   }
   
   /**
    * For up to 32 devices, the buffer is 144 bytes per device and their indices are sent; 3
    * devices give 432 bytes. For more, no index list is sent and the buffer is sized for devCount
    * devices from the last getAllDevInfo.
    */
   protected VdaMetricsData[] getMetricsData(Set<MetricsDevice> devs) throws IOException, ExternalModificationException 
   {
	  int size = 144;
      short[] indices = null;
      if (devs.size() <= 32) {
         size *= devs.size();
		 indices = getDeviceList(devs);
      } else {
         size *= devCount; // allocate room for everything.
      }
      
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_DEV_METRICS, VdaMetricsInfo.class, size, scanGen);
	  VdaMetricsInfo mi = cmd.asMetricsInfo().setMetricsDataVersion((byte)0);
      // Metrics action 3 with drive test action 0 is what this read sends; sendMetricsCommand lets
      // the caller choose both values.
      mi.setMetricsAction((byte)3);
      mi.setDriveTestAction((byte)0);
      mi.setDeviceIndexes(indices);
	  sendCommand(cmd);
	  VdaMetricsData[] data = mi.getMetricsData();
      // Filters the full reply by matching each record's device index against each requested
      // device's block ID. The inner break stops at the first match, so each record is kept at
      // most once and the firmware's order is preserved.
      if (devs.size() > 32 && data.length != devs.size()) {
       
         // Strip out the devices we were not interested in.
         List<VdaMetricsData> limited = new ArrayList<>(devs.size());
		 for (VdaMetricsData vmd : data) {
			for (Iterator devIter = devs.iterator(); devIter.hasNext();) {
				BlockDevice dev = (MetricsDevice)devIter.next();
				if (dev.getBlockDevID() == vmd.getDeviceIndex()) {
					limited.add(vmd);
					break;
				}
			}
		}
		data = limited.toArray(new VdaMetricsData[limited.size()]);
      }
      return data;
   }
   
   /**
    * Same request shape as getMetricsData but no reply is read. Above 32 devices no index list is
    * sent.
    */
   protected void sendMetricsCommand(Set<MetricsDevice> devs, byte metricsAction, byte testAction) throws IOException, ExternalModificationException
   {
      short[] indices = devs.size() <= 32? getDeviceList(devs) : null;     
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_DEV_METRICS, VdaMetricsInfo.class, scanGen);
      VdaMetricsInfo mi = cmd.asMetricsInfo().setMetricsDataVersion((byte)0);
      mi.setMetricsAction(metricsAction).setDriveTestAction(testAction);
      mi.setDeviceIndexes(indices);
	  sendCommand(cmd);
   }

   /**
    * Control byte 1 starts a device operation and 4 cancels it; both go through operation, which
    * needs firmware 3.20.
    */
   protected VdaDevInfo start(Device device, DeviceManager.Operation type) throws IOException, ExternalModificationException
   {
	   return operation(device, type, (byte)1);
   }

   protected VdaDevInfo cancel(Device device, DeviceManager.Operation type) throws IOException, ExternalModificationException
   {
	   return operation(device, type, (byte)4);
   }

   /**
    * Sends the operation type and control byte for a non-passthru device. The returned record is
    * the one the request was built in, so it holds whatever the executed command left there.
    */
   private VdaDevInfo operation(Device device, DeviceManager.Operation type, byte ctrl) throws IOException, ExternalModificationException
   {
      if (getVersion() < VERSION_3_20) {
         throw new VdaException("Firmware version 3.20 or later is required");
      }
      if (device instanceof PassthruDevice) {
          throw new VdaException("No operations are supported on passthru devices");
      }
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_DEV_OPERATION, VdaDevInfo.class, scanGen);
      cmd.setDevIndex((short)device.getDeviceID());
	  VdaDevInfo di =  cmd.asDevInfo().setOperation(type).setOpCtrl(ctrl); 
	  sendCommand(cmd);	 
	  return di;
   }

   /**
    * Widens the group's short member indices to int and reads each one through getDevInfo. Member
    * entries of -1 or -2 come back as unavailable records in their slots.
    */
   protected VdaDevInfo[] getAllMemberInfo(VdaGrpInfo grpInfo) throws IOException, ExternalModificationException
   {
      short[] members = grpInfo.getMembers();
      int[] indices = new int[members.length];
      for (int i = 0; i<members.length; i++)
         indices[i] = members[i];
      return getDevInfo(indices);
   }
   
   /**
    * Walks groups by index from 0 under one lock. After each success it builds a fresh command,
    * because the returned record is the one kept in the list. The walk stops at the first nonzero
    * status, and only -120 counts as a normal end. A group reporting new members aborts the walk
    * through checkNewMembers.
    */
   protected VdaGrpInfo[] getAllGroupInfo() throws IOException, ExternalModificationException
   {
      List<VdaGrpInfo> gis = new ArrayList<>();
      IoctlMgtCmd request = new IoctlMgtCmd(VDAMGT_GRP_INFO, VdaGrpInfo.class, scanGen);
      spi.lock(request.getCapacity());
      try {
         byte status = 0;
         byte grpIdx = 0;
         while (status == 0)
         {
            VdaGrpInfo grpInfo = request.asGrpInfo();
            grpInfo.setIndex(grpIdx);
            status = spi.execute(request);
            if (status == 0) {
               checkNewMembers(grpInfo);
               gis.add(grpInfo);

               request = new IoctlMgtCmd(VDAMGT_GRP_INFO, VdaGrpInfo.class, scanGen);
            }
            grpIdx++;
         }

         // -120 marks the end of the group list
         if (status != -120) {
            // On -123 the firmware's generation is stored before raisedException turns the status
            // into an ExternalModificationException.
            if  (status == -123) {
               scanGen = request.getScanGen();
               throw raisedException(status);
            }
			throw raisedException(status);
         }
         return gis.toArray(new VdaGrpInfo[gis.size()]);
      } finally {
         spi.unlock();
      }
   }

   /**
    * Looks a group up by name and, like getAllGroupInfo, rejects it if it reports new members.
    */
   protected VdaGrpInfo getGroupInfo(String group) throws IOException, ExternalModificationException
   {
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_GRP_INFO, VdaGrpInfo.class, scanGen);
	  VdaGrpInfo grp = cmd.asGrpInfo();
      grp.setName(group);
	  sendCommand(cmd);
      checkNewMembers(grp);
      return grp;
   }
   
   /**
    * Sends the caller's group record as the create payload and returns the command's record, which
    * is where the reply lands.
    */
   protected VdaGrpInfo rgCreate(VdaGrpInfo group) throws IOException, ExternalModificationException
   {
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_GRP_CREATE, group, scanGen);
	  sendCommand(cmd);
	  return cmd.asGrpInfo();
   }

   protected void rgDelete(RaidGroup group) throws IOException
   {  
      // Groups are deleted through the ASCII command with FORCE.
      String cmd = String.format("RGDelete \"%s\" FORCE", group.getName());
	  sendCheckedAsciiCommand(cmd);
   } 

   /**
    * Expands a group's storage to the given type. With 3 retries it repeats while the generation
    * keeps changing, up to four executions.
    */
   protected void rgAddStorage(RaidGroup group, RaidGroup.Type expansion) throws IOException
   {
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_ADD_STORAGE, VdaGrpInfo.class, scanGen);
	  VdaGrpInfo grp = cmd.asGrpInfo();
      grp.setName(group.getName());
      grp.setType(expansion);
	  sendStatelessCommand(cmd, 3);
   }

   /**
    * Sends the devices' indices as the group's new members; getDeviceList drops any device whose
    * ID is -1.
    */
   protected VdaGrpInfo rgAddMembers(RaidGroup group, Set<BlockDevice> devs) throws IOException, ExternalModificationException
   {
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_MEMBER_ADD, VdaGrpInfo.class, scanGen);
	  VdaGrpInfo grp = cmd.asGrpInfo();
      grp.setName(group.getName());
	  packMembers(grp, devs);
	  return sendCommand(cmd).asGrpInfo();
   }

   /**
    * With an initialization choice, this uses the commit-with-init-and-automap function and passes
    * the init kind as the rebuild type. With null it does a plain commit, and toOpType gives null.
    */
   protected VdaGrpInfo rgCommit(RaidGroup group, RaidGroup.Initialization init) throws IOException, ExternalModificationException
   {
	  byte func = init != null? VDAMGT_GRP_COMMIT_INIT_AUTOMAP : VDAMGT_GRP_COMMIT;
      IoctlMgtCmd cmd = new IoctlMgtCmd(func, VdaGrpInfo.class, scanGen);
	  VdaGrpInfo grp = cmd.asGrpInfo();
      grp.setName(group.getName());
	  grp.setRebuildType(toOpType(init));
	  return sendCommand(cmd).asGrpInfo();
   }

   /**
    * Sends device index -1, where the member overload below sends the member's own index.
    */
   protected VdaGrpInfo rebuild(RaidGroup group) throws IOException, ExternalModificationException
   {
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_GRP_REBUILD, VdaGrpInfo.class, scanGen);
	  VdaGrpInfo grp = cmd.asGrpInfo();
      grp.setName(group.getName());
      cmd.setDevIndex((short)-1);
	  return sendCommand(cmd).asGrpInfo();
   }

   /**
    * Rebuilds one member. A non-null replacement's block ID goes as the sole member entry, and the
    * member's index goes as the device index. With a null replacement no member list is set.
    */
   protected VdaGrpInfo rebuild(RaidMember member, BlockDevice replacement) throws IOException, ExternalModificationException
   {
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_GRP_REBUILD, VdaGrpInfo.class, scanGen);
	  VdaGrpInfo grp = cmd.asGrpInfo();
      grp.setName(member.getGroup().getName());
      if (replacement != null) {
         grp.setMembers(new short[] { (short)replacement.getBlockDevID() });
      }
      cmd.setDevIndex((short)member.getIndex());
	  return sendCommand(cmd).asGrpInfo();
   }
   
   /**
    * Asks for a quick RAID of the given type, with the same generation-retry behaviour as
    * rgAddStorage.
    */
   protected void createQuickRaid(RaidGroup.Type type) throws IOException
   {
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_QUICK_RAID, VdaGrpInfo.class, scanGen);
	  VdaGrpInfo grpInfo = cmd.asGrpInfo();
      grpInfo.setType(type);
	  sendStatelessCommand(cmd, 3);
   }

   /**
    * Overload that leaves the identify flag unset, so only features and arguments are sent.
    */
   protected VdaGrpInfo setFeatures(RaidGroup group, Set<RaidGroup.Feature> features, Map<RaidManager.Argument, ?> args)
   throws IOException, ExternalModificationException
   {
	  return setFeatures(group, features, null, args);
   }

   /**
    * Identify on a group goes through setFeatures with the group's currently enabled features, so
    * only the identify flag changes. It needs firmware 2.10 and fails if the reply's flag does not
    * match the request.
    */
   protected VdaGrpInfo identify(RaidGroup group, boolean identify) throws IOException, ExternalModificationException 
   {
      if (getVersion() < VERSION_2_10) {
         throw new VdaException("This functionality requires at least firmware version 2.10");
      }
	  VdaGrpInfo grpInfo = setFeatures(group, null, Boolean.valueOf(identify), null);
      if (identify != grpInfo.isIdentifying()) {
         throw new VdaException("The command could not be performed on " + group.getName());
      }
      return grpInfo;
   }
   
   /**
    * Builds one features command. An explicit feature set goes through setFeatures, while null
    * sends the group's enabled features without a mask. A null identifying flag is left unset.
    * PREFETCH is sent only when its argument is a Number, truncated to a byte, so 300 becomes 44.
    */
   private VdaGrpInfo setFeatures(RaidGroup group, Set<RaidGroup.Feature> features, 
		   Boolean identifying, Map<RaidManager.Argument, ?> args) 
   	throws IOException, ExternalModificationException
   {
	  IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_GRP_FEATURES, VdaGrpInfo.class, scanGen);
	  VdaGrpInfo grpInfo = cmd.asGrpInfo();
      grpInfo.setName(group.getName());
	  if (features != null) {
	     grpInfo.setFeatures(features);
	  } else {
	     grpInfo.setFeaturesWithoutMask(group.getAttributes().getEnabledFeatures());
	  }
	  if (identifying != null) {
	     grpInfo.setIdentifying(identifying);
	  }
	  if (args != null) {
		 Object val = args.get(RaidManager.Argument.PREFETCH);
		 if (val instanceof Number) {
	        grpInfo.setPrefetch(((Number)val).byteValue()); 
		 }
	  }
	  return sendCommand(cmd).asGrpInfo();
   }

   /**
    * Control bytes for group operations: 1 starts, 2 pauses, 3 resumes and 4 cancels. All four go
    * through operation below.
    */
   protected VdaGrpInfo start(RaidGroup group, RaidOperation.Type operation) throws IOException, ExternalModificationException
   {
	   return operation(group, operation, (byte)1);
   }

   protected VdaGrpInfo pause(RaidGroup group, RaidOperation.Type operation) throws IOException, ExternalModificationException
   {
	   return operation(group, operation, (byte)2);
   }

   protected VdaGrpInfo resume(RaidGroup group, RaidOperation.Type operation) throws IOException, ExternalModificationException
   {
	   return operation(group, operation, (byte)3);
   }

   protected VdaGrpInfo cancel(RaidGroup group, RaidOperation.Type operation) throws IOException, ExternalModificationException
   {
	   return operation(group, operation, (byte)4);
   }

   /**
    * Needs firmware 3.20. The operation type travels in the rebuild-type field, next to the
    * control byte.
    */
   private VdaGrpInfo operation(RaidGroup group, RaidOperation.Type operation, byte ctrl) throws IOException, ExternalModificationException
   {
      if (getVersion() < VERSION_3_20) {
         throw new VdaException("Firmware version 3.20 or later is required");
      }
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_GRP_OPERATION, VdaGrpInfo.class, scanGen);
	  VdaGrpInfo grpInfo = cmd.asGrpInfo();
      grpInfo.setName(group.getName());
	  grpInfo.setRebuildType(operation);
	  grpInfo.setOpCtrl(ctrl);
	  return sendCommand(cmd).asGrpInfo();
   }

   /**
    * Halting and resuming rebuild, conversion, erase, write pattern and initialization all use
    * ASCII commands with the group name in double quotes. An ERROR reply becomes an IOException
    * carrying the firmware's text.
    */
   protected void rgHaltRebuild(RaidGroup group) throws IOException
   {
      sendCheckedAsciiCommand("RGHaltRebuild \"" + group.getName() + '"');
   }
   
   protected void rgResumeRebuild(RaidGroup group) throws IOException
   {
      sendCheckedAsciiCommand("RGResumeRebuild \"" + group.getName() + '"');
   }
   protected void rgHaltConversion(RaidGroup group) throws IOException
   {
      sendCheckedAsciiCommand("RGHaltConversion \"" + group.getName() + '"');
   }

   protected void rgResumeConversion(RaidGroup group) throws IOException
   {
      sendCheckedAsciiCommand("RGResumeConversion \"" + group.getName() + '"');
   }

   protected void rgErase(RaidGroup group) throws IOException
   {
      sendCheckedAsciiCommand("RGErase \"" + group.getName() + '"');
   }

   protected void rgHaltErase(RaidGroup group) throws IOException
   {
      sendCheckedAsciiCommand("RGHaltErase \"" + group.getName() + '"');
   }

   protected void rgResumeErase(RaidGroup group) throws IOException
   {
      sendCheckedAsciiCommand("RGResumeErase \"" + group.getName() + '"');
   }

   protected void rgHaltWritePattern(RaidGroup group) throws IOException
   {
      sendCheckedAsciiCommand("RGHaltWritePattern \"" + group.getName() + '"');
   }
   
   protected void rgResumeWritePattern(RaidGroup group) throws IOException
   {
      sendCheckedAsciiCommand("RGResumeWritePattern \"" + group.getName() + '"');
   }

   protected void rgHaltInitialization(RaidGroup group) throws IOException 
   { 
      sendCheckedAsciiCommand("RGHaltInitialization \"" + group.getName() + '"');
   }
   
   protected void rgResumeIntialization(RaidGroup group) throws IOException
   {
      sendCheckedAsciiCommand("RGResumeInitialization \"" + group.getName() + '"');
   }

   /**
    * Stores the devices' indices as the record's member list and returns the same record, for
    * chaining.
    */
   private VdaGrpInfo packMembers(VdaGrpInfo grp, Set<BlockDevice> devs)
   {
      grp.setMembers(getDeviceList(devs));
      return grp;
   }

   /**
    * Collects device IDs into a short array in the set's iteration order, skipping -1; IDs 3, -1
    * and 7 give {3, 7}. Each ID is cast to short.
    */
   private static short[] getDeviceList(Set<? extends Device> devs) {
      List<Short> devlist = new ArrayList<>(devs.size());
      for (Device dev : devs) {
         int id = dev.getDeviceID();
         if (id != -1) {
		    devlist.add(new Short((short)id));
         }
      }
      short[] devices = new short[devlist.size()];
      int index = 0;
      for (short id : devlist) {
	     devices[index++] = id;
	  }
	  return devices;
   }

   private void checkNewMembers(VdaGrpInfo grpInfo) throws ExternalModificationException
   {
      if (grpInfo.hasNewMembers()) {
         // The generation is reset before throwing so that the next device enumeration starts with
         // a rescan.
         scanGen = -1; // force rescan next time.
         String msg = "New disks have been detected that belong to \"" + grpInfo.getName() + '"';
         throw new ExternalModificationException(msg);
      }
   }
   
   // maintenance
   protected void saveConfiguration() throws IOException
   {
	  // Saves the adapter configuration with no payload, repeating while the generation keeps
	  // changing, up to four executions.
	  IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_CFG_SAVE, (Class)null, scanGen);
	  sendStatelessCommand(cmd, 3);
   }

   /**
    * Walks a group's partitions by incrementing the part number in the same command record until
    * getPartitionInfo returns null at -104. Each list entry is what copyPartInfo returned, taken
    * before the next query reuses the buffer.
    */
   protected VdaPartInfo[] getAllPartitionInfo(RaidGroup group) throws IOException
   {
      List<VdaPartInfo> pis = new ArrayList<>(); 
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_PART_INFO, new VdaPartInfo(group.getName()), scanGen);
      spi.lock(cmd.getCapacity());
      try {
         VdaPartInfo partInfo = cmd.asPartInfo();
         VdaPartInfo pi = getPartitionInfo(cmd); 
         while (pi != null) {
            pis.add(pi);
            partInfo.setPartNo(partInfo.getPartNo() +1);
            pi = getPartitionInfo(cmd);
         }
         return pis.toArray(new VdaPartInfo[pis.size()]);
      } finally {
         spi.unlock();
      }
   }

   /**
    * Reads one partition by group name and index under the lock that getPartitionInfo(cmd) asserts
    * is held.
    */
   protected VdaPartInfo getPartitionInfo(Partition partition) throws IOException
   {
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_PART_INFO, VdaPartInfo.class, scanGen);
      VdaPartInfo pi = cmd.asPartInfo();
      pi.setGroupName(partition.getGroup().getName());
      pi.setPartNo(partition.getIndex());
      spi.lock(cmd.getCapacity());
      try {
          return getPartitionInfo(cmd);
      } finally {
         spi.unlock();
      }
   }

   /**
    * Maps a partition to the given target ID and LUN, repeating while the generation keeps
    * changing.
    */
   protected void map(Partition partition, int target, int lun) throws IOException
   {
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_PART_MAP, VdaPartInfo.class, scanGen);
	  VdaPartInfo pi = cmd.asPartInfo();
      pi.setGroupName(partition.getGroup().getName());
      pi.setPartNo(partition.getIndex());
      pi.setTargetId(target);
      pi.setLun(lun);
	  sendStatelessCommand(cmd, 3);
   }
   
   protected void unmap(Partition partition) throws IOException
   {
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_PART_UNMAP, VdaPartInfo.class, scanGen);
	  VdaPartInfo pi = cmd.asPartInfo();
      pi.setGroupName(partition.getGroup().getName());
      pi.setPartNo(partition.getIndex());
	  sendStatelessCommand(cmd, 3);
   }

   /**
    * Sends the automap function with no payload.
    */
   protected void autoMap() throws IOException
   {
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_PART_AUTOMAP, (Class)null, scanGen);
	  sendStatelessCommand(cmd, 3);
   }

  // Split by size in bytes
  protected void splitPartition(Partition partition, long size) throws IOException
  {
     IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_PART_SPLIT, VdaPartInfo.class, scanGen);
	 VdaPartInfo pi = cmd.asPartInfo();
     pi.setGroupName(partition.getGroup().getName());
     pi.setPartNo(partition.getIndex());
	 // The byte size is converted to blocks by integer division, so any remainder is dropped:
	 // 1,000,000 bytes at 512-byte blocks sends 1953 blocks.
	 pi.setPartSize(size / partition.getBlockSize().longValue());
	 sendStatelessCommand(cmd, 3);
  }
  
  // PartitionSplit (int count)
  protected void splitPartition(Partition partition, int count) throws IOException
  {
	 // Accepts 2 to 128 pieces. The split itself is the ASCII PartitionSplit command with the
	 // quoted group name, the partition index and the count, for example PartitionSplit "g" 0 4.
	 if (count < 2 || count > 128) {
		throw new IllegalArgumentException("Unsupported partition count: " + count);
	 }
     String group = partition.getGroup().getName();
     int partIdx = partition.getIndex();

     StringBuilder sb = new StringBuilder(100);
     sb.append("PartitionSplit")
       .append(" \"").append(group).append('"')
       .append(' ').append(partIdx);
     sb.append(' ').append(count);
     sendCheckedAsciiCommand(sb.toString());
  }

  /**
   * Merges a partition and returns the command's own record, which holds the state the executed
   * command left in it.
   */
  protected VdaPartInfo mergePartition(Partition partition) throws IOException
  {
	  IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_PART_MERGE, VdaPartInfo.class, scanGen);
	  VdaPartInfo pi = cmd.asPartInfo();
	  pi.setGroupName(partition.getGroup().getName());
	  pi.setPartNo(partition.getIndex());
	  sendStatelessCommand(cmd, 3);
	  return pi;
  }
  
  protected void removeAllHotSpares() throws IOException
  {
	 // Removes every hot spare through the ASCII command; an ERROR reply becomes an IOException.
	 sendCheckedAsciiCommand("HSRemove All");
  }

  protected void addHotSpares(Set<BlockDevice> devs) throws IOException, ExternalModificationException
  {
	  // A null group name leaves the record's name unset, which the javadoc below describes as
	  // global spares.
	  addHotSpares(null, devs);
  }

  /**
   * Adds the devices to the hot spare pool: local spares of the named group, or global spares
   * when the name is null.
   */
  protected void addHotSpares(String group, Set<BlockDevice> devs) throws IOException, ExternalModificationException
  {
	  IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_SPARE_ADD, VdaGrpInfo.class, scanGen);
	 VdaGrpInfo grp = cmd.asGrpInfo();
	 if (group != null) {
		 grp.setName(group);
	 }
	 packMembers(grp, devs);
	 sendCommand(cmd);
  }

  /**
   * Reads the adapter information (Capability.ADAPTER_INFO).
   */
  protected VdaAdapterInfo getAdapterInfo() throws IOException, ExternalModificationException
  {
	  // Uses sendCommand, so a generation change raises ExternalModificationException and
	  // refreshes scanGen.
	  IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_ADAP_INFO, VdaAdapterInfo.class, scanGen);
	  sendCommand(cmd);
	  return cmd.asAdapterInfo();
  }

  /**
   * Reads the devices of the given indices, in that order. The indices -1 and -2 (no device) are
   * not sent to the firmware: they give records marked unavailable, so the result stays the same
   * length as the list. The lock is held across every query and released in finally, even when a
   * query throws.
   */
  protected VdaDevInfo[] getDevInfo(int[] indices) throws IOException, ExternalModificationException
  {
	  // The lock is sized 272 plus the info record size for this format, the same sizing that
	  // enumDevInfo uses.
	  int diVersion = getLatestDevInfoVersion();
	  // Format-1 records go into a VdaDevInfo2 array, so every element can be treated as the
	  // subtype.
	  VdaDevInfo[] devices = diVersion >= 1? new VdaDevInfo2[indices.length] : new VdaDevInfo[indices.length];
	  spi.lock(272 + VdaDevInfo2.getSize(diVersion));
	  try
	  {
		  for (int i = 0; i < indices.length; i++)
		  {
			  IoctlMgtCmd cmd = createDevInfoCmd(diVersion);
			  cmd.setDevIndex((short)indices[i]);
			  if (indices[i] == -1 || indices[i] == -2) {
				  cmd.asDevInfo().setUnavailable();
			  } else {
				  sendCommand(cmd);
			  }
			  devices[i] = cmd.asDevInfo();
		  }
	  } finally {
		  spi.unlock();
	  }
	  return devices;
  }

  protected void removeHotSpares(Set<BlockDevice> devs) throws IOException, ExternalModificationException
  {
	  // Removes the given devices from the spare pool by index; devices with ID -1 are left out.
	  IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_SPARE_REMOVE, VdaGrpInfo.class, scanGen);
	 packMembers(cmd.asGrpInfo(), devs);
	 sendCommand(cmd);
  }
  
  // Schedule Task
  protected VdaScheduleInfo[] getScheduledTasks() throws IOException, ExternalModificationException
  {
     // Reads the task with the default ID first, then asks for each returned task's ID plus one
     // until the firmware answers with ID 0. Each query gets a fresh command, because the previous
     // record is kept in the list.
     List<VdaScheduleInfo> sis = new ArrayList<>();
     IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_SCHEDULE_INFO, VdaScheduleInfo.class, scanGen);
     spi.lock(cmd.getCapacity());
     try {
         VdaScheduleInfo schedInfo = sendCommand(cmd).asScheduleInfo();
         while (schedInfo.getID() != 0) {
            sis.add(schedInfo);
            cmd = new IoctlMgtCmd(VDAMGT_SCHEDULE_INFO, VdaScheduleInfo.class, scanGen);
            schedInfo = cmd.asScheduleInfo().setID(schedInfo.getID() +1);
            sendCommand(cmd);
         }
         return sis.toArray(new VdaScheduleInfo[sis.size()]);
      } finally {
         spi.unlock();
      }
  }
  
  /**
   * Rejects any nonzero recurrence count, then limits how far ahead the first run may be: one day
   * for daily tasks and seven days otherwise. The limit is counted from now in the task's time
   * zone, so a daily task set 30 hours ahead fails.
   */
  protected void verifyScheduleDate(ScheduledTime time) throws VdaException
  { 
      Calendar cal = time.getTime();
      Calendar localCal = new GregorianCalendar(cal.getTimeZone());
	  ScheduledTime.Frequency freq = time.getFrequency();
	  int recurrences = time.getRecurrences();
	  if (recurrences != 0) {
	     throw new VdaException("Specifying the recurrence count is not supported by this " +
	     "version of firmware");
	  }
	  if (freq == ScheduledTime.Frequency.DAILY) {
		  // daily tasks cannot be scheduled more than a day in advance
		  localCal.add(Calendar.DATE, 1);
		  if (cal.after(localCal)) {
		     throw new VdaException("Daily tasks cannot be scheduled more than a"
		     	+ " day in advance");
		  }
	  } else {
		  localCal.add(Calendar.DATE, 7);
		  if (cal.after(localCal)) {
		     String msg;
			 if (freq == ScheduledTime.Frequency.ONCE) {
			    msg = "One time tasks cannot be scheduled more than a week in advance";
			 }
			 else if (freq == ScheduledTime.Frequency.WEEKLY) {
			    msg = "Weekly tasks cannot be scheduled more than a week in advance";
			 } else {
			    msg = "This task cannot be scheduled more than a week in advance";
			 }
			 throw new VdaException(msg);
		  } 
	  }
   }

  /**
   * Builds an add-task request from the time, fills in the media scan event, sends it, and returns
   * the record the firmware filled.
   */
  protected VdaScheduleInfo schedule(ScheduledTime time, MediaScanTask task) throws IOException, ExternalModificationException
  {
	 IoctlMgtCmd cmd = createScheduleTaskCmd(time);
	 scheduleMediaScan(cmd, task);
     return cmd.asScheduleInfo();
  }
  
  protected void cancelScheduledTask(int id) throws IOException, ExternalModificationException
  { 
	  IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_SCHEDULE_EVENT, VdaScheduleInfo.class, scanGen);
	  VdaScheduleInfo si = cmd.asScheduleInfo();
	  // Operation 2 removes the task with the given ID; createScheduleTaskCmd uses 1 for add.
	  si.setOperation((byte)2).setID(id); // remove
	  sendCommand(cmd);
  }
  
  /**
   * Validates the date, then fills an add request. Hour and minute come from the time. The day is
   * Calendar's day of week, 1 for Sunday to 7, except for daily tasks, which send 0. ID 0 is sent,
   * and schedule only accepts the reply if the firmware replaced it.
   */
  private IoctlMgtCmd createScheduleTaskCmd(ScheduledTime time) throws VdaException
  {
     verifyScheduleDate(time);
     Calendar cal = time.getTime();
     ScheduledTime.Frequency freq = time.getFrequency();
	  
      IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_SCHEDULE_EVENT, VdaScheduleInfo.class, scanGen);
      VdaScheduleInfo si = cmd.asScheduleInfo();
      si.setScheduleType(freq);
	  si.setOperation((byte)1); // add
	  si.setHour((byte)cal.get(Calendar.HOUR_OF_DAY));
	  si.setMinute((byte)cal.get(Calendar.MINUTE));
      if (freq == ScheduledTime.Frequency.DAILY) {
         si.setDay((byte)0);
      } else {
	     si.setDay((byte)cal.get(Calendar.DAY_OF_WEEK));
      }
      si.setRecurrences((byte)time.getRecurrences());
      si.setID(0);
      return cmd;
  }

  /**
   * Maps status -118 to a scheduling-limit message that keeps the code. A reply that still carries
   * ID 0 is treated as a failure.
   */
  private VdaScheduleInfo schedule(IoctlMgtCmd cmd) throws IOException, ExternalModificationException
  {
     try {
        sendCommand(cmd);
     } catch (VdaException e) {
         if (e.getCode() == -118) {
            throw new VdaException("The scheduling limit for this group has been exceeded",
               e.getCode());
         }
         throw e;
     }
	 VdaScheduleInfo si = cmd.asScheduleInfo();
   	 if (si.getID() == 0) {
		throw new VdaException("Internal scheduling error");
     }
     return si;
  }
  
  /**
   * Maps the scan type to event type 1, 2 or 3, and rejects any other type before anything is
   * sent.
   */
  private void scheduleMediaScan(IoctlMgtCmd cmd, MediaScanTask task) throws IOException, ExternalModificationException
  {
     VdaScheduleInfo si = cmd.asScheduleInfo();
   	MediaScanTask.Type type = task.getScanType();
   	if (type == MediaScanTask.Type.NO_PARITY) {
   	   si.setEventType((byte)1);
   	} else if (type == MediaScanTask.Type.PARITY_SCAN) {
   	   si.setEventType((byte)2);
   	} else if (type == MediaScanTask.Type.PARITY_FIX) {
   	   si.setEventType((byte)3);
   	} else {
   	   throw new VdaException("Unrecognized scan type: " + type);
   	}
     si.setGroupName(task.getGroupName());
   	schedule(cmd);
  }
  
  protected VdaNvCacheInfo getNvCacheInfo() throws IOException 
  {
	  // Reads the NV cache state, repeating while the generation keeps changing, up to six
	  // executions.
	  IoctlMgtCmd request = new IoctlMgtCmd(VDAMGT_NVCACHE_INFO, VdaNvCacheInfo.class, scanGen);
	  return sendStatelessCommand(request, 5).asNvCacheInfo();
  }

  protected void activateBuzzer(int duration) throws IOException
  {
	  // Turns the buzzer on for the given duration, with the same retry limit as getNvCacheInfo.
	  IoctlMgtCmd request = new IoctlMgtCmd(VDAMGT_BUZZER_SET, VdaBuzzerInfo.class, scanGen);
	  VdaBuzzerInfo buzzer = request.asBuzzerInfo();
	  buzzer.setActivated(true).setDuration(duration);
	  sendStatelessCommand(request, 5);
  }

   ////////////////////////////////////////////////////////////////////////
   // Private Section
   ////////////////////////////////////////////////////////////////////////

   // Returns null once the partition index runs past the last partition (-104).
   private VdaPartInfo getPartitionInfo(IoctlMgtCmd cmd) throws IOException
   {
      // Callers must hold the provider lock. It retries up to five times on -123 or -124 without
      // touching scanGen. -104 ends the list with null, 0 returns a copy of the record, and any
      // other status, or five changes in a row, throws.
      assert spi.isLocked();
      byte status = 0;
      for (int err=0; err<5; err++) {
          status = spi.execute(cmd);
   		 if (isExternalModError(status)) {
            continue;
   		 }
         if (status == -104) {
            return null;
         } else if (status == 0) {
             return cmd.copyPartInfo();
         }
         break;
      }
      throw new VdaException(status);
   }

   private IoctlMgtCmd sendCommand(IoctlMgtCmd request) throws IOException, ExternalModificationException
   {
      // Single attempt. On -123 it stores the firmware's generation so the caller's next command
      // uses it, then throws; raisedException makes -123 and -124 ExternalModificationExceptions.
      byte status = spi.execute(request);
      if (status != 0) {
         if  (status == -123) {
			// scan generation changed.
            scanGen = request.getScanGen();  
         }
			throw raisedException(status);
      }
      return request;
   }

   private IoctlMgtCmd sendStatelessCommand(IoctlMgtCmd request, int retries)
	throws IOException
   {
      // Starts at -123 so the loop runs at least once, and repeats only while the status stays
      // -123, for at most retries+1 executions (4 for retries of 3). scanGen is never updated
      // here. A final failure goes to raisedException2, so only VdaException is thrown.
      byte status = -123;
      int errCount = 0;
      // Repeat while the scan generation keeps changing, up to the retry limit.
      while (status == -123 && errCount <= retries) 
      {
         status = spi.execute(request);
         errCount++;
      }
      if (status != 0) {
			throw raisedException2(status);				
      }
	  return request;
   }
      
   private static String sendAsciiCommand(VdaProvider spi, String cmd) throws IOException 
   {
      IoctlCliCmd ioctl = new IoctlCliCmd(cmd);
      byte status = spi.execute(ioctl);
      // For status 6 it returns the partial text plus a truncation notice that ends in Ready., the
      // same ending as a normal reply, so callers parsing for Ready. still find it.
      if (status == 6) {
         // response was too long; mark the output as truncated.
         String result = ioctl.getResult();
         StringBuilder sb = new StringBuilder(result.length() + 100);
         sb.append(result);  
	     sb.append("\r\n\r\n");
  	     sb.append("  *** Output truncated ***");
  	     sb.append("\r\n\r\n");
	     sb.append("Ready.");
	     return sb.toString();
	  }
	  if (status != 0) { 
		 throw new VdaException(status); 
	  }
	  return ioctl.getResult();
   }

   /**
    * A reply starting with ERROR becomes an IOException whose message is the text between ERROR
    * and the last Ready., trimmed. For example, "ERROR No such group\r\nReady." gives "No such
    * group".
    */
   String sendCheckedAsciiCommand(String cmd) throws IOException
   {
      String response = sendAsciiCommand(spi, cmd);
      if (response.startsWith ("ERROR"))
      {
            int end = response.lastIndexOf("Ready.");
            String text = end != -1 ? response.substring("ERROR".length(), end)
                                      .trim() : response.substring("ERROR".length()).trim();
            throw new IOException(text);
      }
      return response;
   }

   private VdaDevInfo[] enumDevInfo(byte func) throws IOException, ExternalModificationException
   {
     return enumDevInfo(func, 0);
   }
   
   private VdaDevInfo[] enumDevInfo(byte func, int diVersion) throws IOException, ExternalModificationException
   {
      // Runs deviceScan first when no generation is known, so the listing uses a fresh one.
      if (scanGen == -1) {
		 deviceScan();
      }
      byte status = 0;
      IoctlMgtCmd request;
      List<VdaDevInfo> devices = new ArrayList<>(32);
      spi.lock(272 + VdaDevInfo2.getSize(diVersion));
      try {
         short devIdx = 0;
         while (status == 0)
         {
            // The next index is the echoed index plus one, so the firmware may skip unused
            // indices. -124 and -123 update scanGen and also end the loop, since any nonzero
            // status stops it.
            request = IoctlMgtCmd.newDevInfoCmd(func, diVersion, scanGen);
            request.setDevIndex(devIdx);
		    status = spi.execute(request);
        
            if (status == 0) {
		       devices.add(request.asDevInfo());
		       devIdx = (short)(request.getDevIndex()+1);
            } 
			else if (status == -124) {
               System.err.println("-->> device lost during scan..");
               scanGen = -1;
            }
			else if (status == -123) {
               System.err.println("**** scan generation difference..");
               scanGen = request.getScanGen();
               System.err.printf("-->> Setting scan gen to %d\n", scanGen);
            }
         }
      } finally {
         spi.unlock();
      }
      // -127 marks the end of the device list
      if (status == -127) {
		 VdaDevInfo[] dis = diVersion >= 1? new VdaDevInfo2[devices.size()] : new VdaDevInfo[devices.size()];
		 return devices.toArray(dis);
      }
      throw raisedException(status);
   }

   // Throws an ExternalModificationException if the device was lost or the scan generation
   // changed; otherwise returns the exception to throw for the status.
   private VdaException raisedException(byte status) throws ExternalModificationException {
      if (isExternalModError(status)) {
         throw new ExternalModificationException(VdaException.getMessage(status));
      }
	  return raisedException2(status);
   }

   private static boolean isExternalModError(byte status) {
      return (status == -124) || (status == -123);
   }

   /**
    * Only status -4 triggers the extra last-error query. If that query fails or returns empty
    * text, the plain status exception is returned instead.
    */
   private VdaException raisedException2(byte status)
   {
      // Fetch the firmware's last error text where available.
      if (status == -4) {
         IoctlMgtCmd cmd = new IoctlMgtCmd(VDAMGT_LAST_ERR, VdaErrInfo.class, scanGen);
         try {
			byte tmp = spi.execute(cmd);
			if (tmp != 0)
			    new VdaException(tmp).printStackTrace();
			else {
			    String msg = cmd.asErrInfo().getString();
			    if (msg.length() != 0) {
				   return new VdaException(msg);
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
      }
      return new VdaException(status);
   }

   /**
    * Format 1 or above uses the second device info function; format 0 uses VDAMGT_DEV_INFO with no
    * format number.
    */
   private IoctlMgtCmd createDevInfoCmd(int diVersion) {
      if (diVersion >= 1) {
         return IoctlMgtCmd.newDevInfoCmd(VDAMGT_DEV_INFO2, diVersion, scanGen);
      }
	  return IoctlMgtCmd.newDevInfoCmd(VDAMGT_DEV_INFO, 0, scanGen);
   }

   private IoctlMgtCmd createVdaDevInfo2Cmd(byte func) {
      int diVersion = Math.max(1, getLatestDevInfoVersion());
	  return IoctlMgtCmd.newDevInfoCmd(func, diVersion, scanGen);
   }

   /**
    * Record format 1 from firmware 3.20 on, 0 below. Calling this runs the version query if it has
    * not run yet.
    */
   private int getLatestDevInfoVersion() {
      int version = getVersion();
      if (version < BinaryCLIImpl.VERSION_3_20) {
			return 0;
      }
      return 1;
   }

   /**
    * Null passes through for a plain commit; any initialization other than ADVANCED or EXPRESS is
    * rejected with IllegalArgumentException.
    */
   private static RaidOperation.Type toOpType(RaidGroup.Initialization init) {
	  if (init == null) {
	     return null;
	  }
   	  if (init == RaidGroup.Initialization.ADVANCED) {
   		   return RaidOperation.Type.INIT_ADVANCED;
   	  }
   	  if (init == RaidGroup.Initialization.EXPRESS) {
   		   return RaidOperation.Type.INIT_EXPRESS;
   	  }
   	  throw new IllegalArgumentException();
   }
}
