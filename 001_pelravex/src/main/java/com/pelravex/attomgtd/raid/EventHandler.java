/*
 * Turns events from the RAID manager, the device manager, the health manager and an optional task
 * scheduler into log records on a logger specific to one controller. The constructor works out the
 * logger name from the driver and registers this one object as a listener on each source. After
 * that, each callback builds a message and picks a level. Many callbacks use a fixed level and
 * check isLoggable first, so no text is built when it would be dropped. RAID group, operation and
 * SMART callbacks ask RaidExaminer or HealthExaminer for the level and for the text of the
 * differences, and log nothing when that text is empty.
 */
package com.pelravex.attomgtd.raid;

import com.pelravex.attomgtd.health.DeviceHealthEvent;
import com.pelravex.attomgtd.health.DeviceHealthListener;
import com.pelravex.attomgtd.health.HealthManager;
import com.pelravex.attomgtd.health.ScsiHealthChangedEvent;
import com.pelravex.attomgtd.health.SmartHealthChangedEvent;
import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.hba.vda.MediaScanTask;
import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.management.server.ManagementServer;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.EnclosureDevice;
import com.pelravex.vda.Lun;
import com.pelravex.vda.Partition;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.Task;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.vda.event.DeviceEvent;
import com.pelravex.vda.event.DeviceListener;
import com.pelravex.vda.event.DevicePropertyEvent;
import com.pelravex.vda.event.DeviceStatusChangeEvent;
import com.pelravex.vda.event.EnclosureSlotEvent;
import com.pelravex.vda.event.EnclosureSlotListener;
import com.pelravex.vda.event.PartitionEvent;
import com.pelravex.vda.event.PartitionListener;
import com.pelravex.vda.event.PartitionMapEvent;
import com.pelravex.vda.event.PartitionResizeEvent;
import com.pelravex.vda.event.RaidGroupEvent;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidGroupPropertyEvent;
import com.pelravex.vda.event.RaidGroupStatusEvent;
import com.pelravex.vda.event.RaidMemberEvent;
import com.pelravex.vda.event.RaidMemberListener;
import com.pelravex.vda.event.RaidMemberRebuildEvent;
import com.pelravex.vda.event.RaidMemberStatusEvent;
import com.pelravex.vda.event.ScheduledTaskChangedEvent;
import com.pelravex.vda.event.ScheduledTaskEvent;
import com.pelravex.vda.event.ScheduledTaskListener;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class registers for events from the VDADevice API, interprets those
 * events, and logs them around the framework.
 */
class EventHandler implements DeviceHealthListener, DeviceListener, EnclosureSlotListener, RaidGroupListener,
        RaidMemberListener, PartitionListener, ScheduledTaskListener
{
    /** Utility formatter for Calendar dates that uses default format strings. */
    private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat();

    /** Application-wide debug logger. */
    private static final Logger DEBUG_LOGGER = Logger.getLogger(ManagementServer.class.getName());

    /**
     * Used for the null value in log messages, instead of letting it accidentally slip out as Java's own literal
     * <em>null</em> string.
     */
    static final String NULL_VALUE_TEXT = "null";

    /** Logging utility. */
    private final Logger logger;

    /**
     * Registers for device events on the specified driver.  Events will be
     * captured and written to a logger tagged with the device's ID.
     *
     * @param   driver  the {@link ExpressSasRaid} driver object being managed
     */
    public EventHandler(final ExpressSasRaid driver) throws IOException {
        // The logger is assigned before any listener is registered, so callbacks that arrive once
        // registration starts already have it. Its name comes from the controller's SAS address or
        // device name; see getLoggerName.
        logger = Logger.getLogger(getLoggerName(driver));

        // Partition, group and member events come from the RAID manager, while enclosure-slot and
        // device events come from its device manager; this one object receives all of them.
        RaidManager raidManager = driver.getRaidManager();
        DeviceManager deviceManager = raidManager.getDeviceManager();

        // Main event listening.
        raidManager.addPartitionListener(this);
        raidManager.addRaidGroupListener(this);
        raidManager.addRaidMemberListener(this);
        deviceManager.addEnclosureSlotListener(this);
        deviceManager.addDeviceListener(this);

        // Separate device health listener.
        HealthManager.getInstance().addListener(this);

        // Task scheduler events.  The scheduler may be absent.
        TaskScheduler scheduler = raidManager.getScheduler();
        // Without a scheduler, the three scheduledTask callbacks are never registered with one
        // here.
        if (scheduler != null) {
            scheduler.addScheduledTaskListener(this);
        }

    }

    @Override
    public void scheduledTaskCreated(ScheduledTaskEvent se) {
        // Task and time are read only after the isLoggable check, so no formatting work is done
        // when INFO is filtered out.
        ScheduledTask st = se.getTask();
        Level level = Level.INFO;

        if (logger.isLoggable(level)) {
            Task theTask = st.getTask();

            ScheduledTime time = st.getTime();

            String msg = "";
            // Media-scan tasks carry a group name, so they get the same message plus a trailing
            // Target field; any other task type leaves it out. Recurrences is printed with %d, so
            // getRecurrences must give an integral value.
            if (theTask instanceof MediaScanTask) {
                msg =
                        String.format("Scheduled Task discovered: "
                                + "(Operation=%s, Frequency=%s, Recurrences=%d, Next Execution=%s, Target=%s).",
                                theTask.getDescription(),
                                time.getFrequency().toString(),
                                time.getRecurrences(),
                                DEFAULT_DATE_FORMAT.format(time.getTime().getTime()),
                                ((MediaScanTask) theTask).getGroupName());
            } else {
                msg =
                        String.format("Scheduled Task discovered: "
                                + "(Operation=%s, Frequency=%s, Recurrences=%d, Next Execution=%s).",
                                theTask.getDescription(),
                                time.getFrequency().toString(),
                                time.getRecurrences(),
                                DEFAULT_DATE_FORMAT.format(time.getTime().getTime()));
            }

            logger.log(level, msg);
        }
    }

    @Override
    public void scheduledTaskUpdated(ScheduledTaskChangedEvent stce) {
        Level level = Level.INFO;

        if (logger.isLoggable(level)) {
            // The changes text compares the schedule before the update, taken from the event, with
            // the task's current time. See getScheduledTaskChanges for its format and for the null
            // it returns when frequency, recurrences and next execution all match.
            String changes = getScheduledTaskChanges(stce.getPreviousTime(), stce.getTask().getTime());
            String msg = "";

            Task theTask = stce.getTask().getTask();

            // As in scheduledTaskCreated, media-scan tasks add their group name as Target.
            if (theTask instanceof MediaScanTask) {
                msg =
                        String.format(
                                "Scheduled Task changed: "
                                        + "(Operation=%s, Target=%s, Changes=[%s]).",
                                theTask.getDescription(),
                                ((MediaScanTask) theTask).getGroupName(),
                                changes);
            } else {
                msg =
                        String.format("Scheduled Task changed: " + "(Operation=%s, Changes=[%s]).",
                                theTask.getDescription(), changes);
            }
            
            logger.log(level, msg);
        }
    }

    @Override
    public void scheduledTaskDeleted(ScheduledTaskChangedEvent stce) {
        Level level = Level.INFO;

        if (logger.isLoggable(level)) {
            Task theTask = stce.getTask().getTask();

            // The schedule comes from getPreviousTime(), so the message shows frequency,
            // recurrences and next execution as they stood before the deletion.
            ScheduledTime time = stce.getPreviousTime();
            String msg = "";

            if (theTask instanceof MediaScanTask) {
                msg =
                        String.format(
                                "Scheduled Task deleted: "
                                        + "(Operation=%s, Frequency=%s, Recurrences=%d, Next Execution=%s, Target=%s).",
                                theTask.getDescription(),
                                time.getFrequency().toString(),
                                time.getRecurrences(),
                                DEFAULT_DATE_FORMAT.format(time.getTime().getTime()),
                                ((MediaScanTask) theTask).getGroupName());
            } else {
                msg =
                        String.format("Scheduled Task deleted: "
                                + "(Operation=%s, Frequency=%s, Recurrences=%d, Next Execution=%s).",
                                theTask.getDescription(),
                                time.getFrequency().toString(),
                                time.getRecurrences(),
                                DEFAULT_DATE_FORMAT.format(time.getTime().getTime()));
            }
            
            logger.log(level, msg);
        }
    }

    @Override
    public void deviceAdded(DeviceEvent event) {
        Level level = Level.INFO;
        if (logger.isLoggable(level)) {
            // The basic description comes from DeviceExaminer and follows the address, giving
            // "Device <address> added- <description>."
            Device dev = event.getDevice();
            
            logger.log(level, String.format("Device %s added- %s.",
                    dev.getAddress(),
                    DeviceExaminer.getBasicDescription(dev)));
        }
    }

    @Override
    public void deviceHealthChanged(DeviceHealthEvent event) {
        // Dispatches on the concrete event class: SMART and SCSI events each get their own
        // difference text. Any other DeviceHealthEvent subclass only produces a warning on the
        // application debug logger, not on this controller's logger.
        if (event instanceof SmartHealthChangedEvent) {
            SmartHealthChangedEvent evt = (SmartHealthChangedEvent) event;
            SmartData oldData = evt.getOldData();
            SmartData newData = evt.getNewData();
            String diffs = HealthExaminer.getSmartDifferences(oldData, newData);

            // An empty difference string means nothing worth reporting changed, so nothing is
            // logged. Here the level comes from HealthExaminer using old and new SMART data,
            // unlike the SCSI branch.
            if (!"".equals(diffs)) {
                Level level = HealthExaminer.getLevel(oldData, newData);

                logger.log(level, String.format("Device %s health changed: %s.", event.getDevice().getAddress(), diffs));
            }
        } else if (event instanceof ScsiHealthChangedEvent) {
            ScsiHealthChangedEvent evt = (ScsiHealthChangedEvent) event;
            ScsiHealthData oldData = evt.getOldData();
            ScsiHealthData newData = evt.getNewData();
            String diffs = HealthExaminer.getScsiDifferences(oldData, newData);

            if (!"".equals(diffs)) {
                // SCSI-reported health changes are always logged at INFO.
                logger.info(String.format("Device %s health changed: %s.", event.getDevice().getAddress(), diffs));
            }
        } else {
            DEBUG_LOGGER.warning("Unsupported health changed event encountered: "
                    + event.getClass().getSimpleName());
        }
    }

    @Override
    public void devicePropertiesChanged(DevicePropertyEvent event) {
        Level level = Level.INFO;
        
        if (logger.isLoggable(level)) {
            Device device = event.getDevice();
            String diffs = "";
            
            // Block devices used as RAID members are compared with the member flag set.
            if (device instanceof BlockDevice) {
                // The flag passed to getDifferences is true only for a BlockDevice whose current
                // usage is a RaidMember; every other device, block or not, is compared with false.
                if (((BlockDevice) device).getUsage() instanceof RaidMember) {
                    diffs = DeviceExaminer.getDifferences(event.getPreviousState(), event.getNewState(), device, true);
                } else {
                    diffs =
                            DeviceExaminer.getDifferences(event.getPreviousState(), event.getNewState(), device, false);
                }
            } else {
                diffs = DeviceExaminer.getDifferences(event.getPreviousState(), event.getNewState(), device, false);
            }

            // Nothing is logged when the examiner reports no differences.
            if (!"".equals(diffs)) {
                logger.log(level, String.format("Device %s properties changed (%s).",
                        event.getDevice().getAddress(), diffs));
            }
        }
    }

    @Override
    public void deviceRemoved(DeviceEvent event) {
        Level level = Level.INFO;
        
        if (logger.isLoggable(level)) {
            logger.log(level, String.format("Device %s removed.", event.getDevice().getAddress()));
        }
    }

    @Override
    public void deviceStatusChanged(DeviceStatusChangeEvent event) {
        // Example: OK to any other status logs at SEVERE, while a return from a non-OK status back
        // to OK is logged at WARNING.
        Level level = Level.SEVERE;
        Device.Status oldStatus = event.getOldStatus();

        // Leaving the OK status is logged as severe; any other status change is logged as a warning.
        if (oldStatus != Device.Status.OK) {
            level = Level.WARNING;
        }

        if (logger.isLoggable(level)) {
            logger.log(level, String.format("Device %s status changed from %s to %s.",
                    event.getDevice().getAddress(),
                    oldStatus,
                    event.getNewStatus()));
        }
    }

    @Override
    public void enclosureSlotCleared(EnclosureSlotEvent event) {
        Level level = Level.INFO;

        if (logger.isLoggable(level)) {
            // The slot number is printed with %d, so getValue must be integral; the enclosure is
            // named by its name rather than by an address.
            EnclosureDevice.Slot slot = event.getSlot();

            logger.log(level, String.format("Enclosure \"%s\" slot %d cleared.", slot.getEnclosure().getName(), slot
                    .getValue()));
        }
    }

    @Override
    public void enclosureSlotFilled(EnclosureSlotEvent event) {
        Level level = Level.INFO;

        if (logger.isLoggable(level)) {
            EnclosureDevice.Slot slot = event.getSlot();

            logger.log(level, String.format("Enclosure \"%s\" slot %d filled.", slot.getEnclosure().getName(), slot
                    .getValue()));
        }
    }

    @Override
    public void groupCreated(RaidGroupEvent rge) {
        RaidGroup raidGroup = rge.getGroup();
        // The level follows the group's current status as mapped by RaidExaminer, so a group
        // discovered in a status that maps above INFO is logged at that higher level.
        Level level = RaidExaminer.getLoggingLevel(raidGroup.getAttributes().getStatus());

        if (logger.isLoggable(level)) {
            logger.log(level, String.format("RAID Group \"%s\" discovered- Attributes=(%s).", raidGroup.getName(),
                    RaidExaminer.getRaidGroupAttributes(raidGroup)));
        }
    }

    @Override
    public void groupDeleted(RaidGroupEvent rge) {
        // Deleting a group is always logged at WARNING, whatever its state.
        Level level = Level.WARNING;

        if (logger.isLoggable(level)) {
            logger.log(level, String.format("RAID Group \"%s\" deleted.", rge.getGroup().getName()));
        }
    }

    @Override
    public void groupReconfigured(RaidGroupPropertyEvent rgpe) {
        Level level = Level.INFO;
        RaidGroup.Attributes oldAttributes = rgpe.getPreviousState();
        RaidGroup.Attributes newAttributes = rgpe.getNewState();
        RaidGroup raidGroup = rgpe.getGroup();

        // The attribute text is logged only at INFO and only when non-empty, but the operation
        // check below runs whether or not INFO is enabled.
        String differences = RaidExaminer.getRaidAttributeChanges(oldAttributes, newAttributes);

        if (logger.isLoggable(level)) {
            if (!"".equals(differences)) {
                logger.log(level, String.format("RAID Group \"%s\" reconfigured- (%s).", raidGroup.getName(),
                        differences));
            }
        }

        // Check for and log changes in the RAID group's operation specifically, at the operation's own level.
        RaidOperation oldOperation = oldAttributes.getOperation();
        RaidOperation newOperation = newAttributes.getOperation();
        // Operations are compared by reference, so any new RaidOperation object counts as a
        // change; getRaidOperationChanges then decides whether there is text to log. The level
        // comes from the new operation, or from the old one when the new value is null.
        if (oldOperation != newOperation) {
            RaidOperation op = (newOperation == null) ? oldOperation : newOperation;
            Level l = RaidExaminer.getLoggingLevel(op);

            String opChanges = RaidExaminer.getRaidOperationChanges(oldOperation, newOperation);
            if (!"".equals(opChanges)) {
                logger.log(l, String.format("RAID Group \"%s\" operation changed- (%s).",
                        raidGroup.getName(), opChanges));
            }
        }
    }

    @Override
    public void groupStatusChanged(RaidGroupStatusEvent rgse) {
        RaidGroup.Status oldStatus = rgse.getOldStatus();
        RaidGroup.Status newStatus = rgse.getNewStatus();
        RaidOperation operation = rgse.getGroup().getAttributes().getOperation();
        // With no current operation, operationType stays null and opStateOk stays false, so the
        // special case below applies only while an operation is running in state OK.
        RaidOperation.Type operationType = null;
        boolean opStateOk = false;
        if (operation != null) {
            operationType = operation.getType();
            opStateOk = operation.getState() == RaidOperation.State.OK;
        }

        Level level = RaidExaminer.getLoggingLevel(operation);
        // Example: a group running ERASE in state OK that goes OFFLINE logs at the operation's
        // level with a note that this is normal. The same change with no operation, an operation
        // not in state OK, or any other type goes to the else branch. operationType is non-null in
        // this branch because opStateOk is true only when operation was non-null.
        if (opStateOk
                && RaidGroup.Status.OFFLINE == newStatus
                && (RaidOperation.Type.ERASE == operationType
                        || RaidOperation.Type.INIT_ADVANCED == operationType || RaidOperation.Type.WRITE_PATTERN == operationType)) {
            if (logger.isLoggable(level)) {
                logger.log(level, String.format(
                        "RAID Group \"%s\" status changed: %s -> %s."
                                + "  This is normal for operation %s.",
                        rgse.getGroup().getName(),
                        oldStatus.toString(),
                        newStatus.toString(),
                        operationType.toString()));
            }
        } else {
            // The level computed from the operation above is replaced by the one RaidExaminer
            // gives for the new status.
            level = RaidExaminer.getLoggingLevel(newStatus);
            if (logger.isLoggable(level)) {
                logger.log(level, String.format("RAID Group \"%s\" status changed: %s -> %s.",
                        rgse.getGroup().getName(),
                        oldStatus.toString(),
                        newStatus.toString()));
            }
        }

    }

    @Override
    public void memberAdded(RaidMemberEvent rme) {
        Level level = Level.INFO;

        if (logger.isLoggable(level)) {
            RaidMember rm = rme.getMember();

            // Members are named by their group's name and their index in the group, not by device
            // address.
            logger.log(level, String.format("RAID Group \"%s\" member %d added.", rm.getGroup().getName(), rm
                    .getIndex()));
        }
    }

    @Override
    public void memberRebuildStateChanged(RaidMemberRebuildEvent rmre) {
        RaidMember raidMember = rmre.getMember();
        RaidOperation oldOp = rmre.getOldState();
        RaidOperation newOp = rmre.getNewState();
        // The newer operation state decides the level; when the new state is null, the old state
        // is used instead.
        RaidOperation op = (newOp == null) ? oldOp : newOp;

        Level level = RaidExaminer.getLoggingLevel(op);

        if (logger.isLoggable(level)) {
            // A member with no device is reported as FAULTED with the operation's type, and the
            // method returns early without the difference check. So this message appears even when
            // old and new states match.
            if (rmre.getMember().getDevice() == null) {
                logger.log(level, String.format("RAID Group \"%s\" member %d operation changed- (%s).",
                        raidMember.getGroup().getName(),
                        raidMember.getIndex(),
                        "Type: " + op.getType() + ", Status: FAULTED"));
                return;
            }

            // Only log rebuild information when there have been
            // differences since the last reported change.
            String opChanges = RaidExaminer.getRaidOperationChanges(oldOp, newOp);
            if (!"".equals(opChanges)) {
                logger.log(level, String.format("RAID Group \"%s\" member %d operation changed- (%s).",
                        raidMember.getGroup().getName(),
                        raidMember.getIndex(),
                        opChanges));
            }
        }
    }

    @Override
    public void memberRemoved(RaidMemberEvent rme) {
        Level level = Level.INFO;

        if (logger.isLoggable(level)) {
            RaidMember rm = rme.getMember();

            logger.log(level, String.format("RAID Group \"%s\" member %d removed.", rm.getGroup().getName(), rm
                    .getIndex()));
        }
    }

    @Override
    public void memberStatusChanged(RaidMemberStatusEvent rmse) {
        // Status changes to anything other than ONLINE are logged as warnings.
        RaidMember.Status newStatus = rmse.getNewStatus();
        Level level = RaidMember.Status.ONLINE != newStatus ? Level.WARNING : Level.INFO;

        if (logger.isLoggable(level)) {
            RaidMember rm = rmse.getMember();

            logger.log(level, String.format("RAID Group \"%s\" member %d status changed: %s -> %s.", rm.getGroup()
                    .getName(), rm.getIndex(), rmse.getOldStatus(), rmse.getNewStatus()));
        }
    }

    @Override
    public void partitionCreated(PartitionEvent pe) {
        Level level = Level.INFO;

        if (logger.isLoggable(level)) {
            Partition p = pe.getPartition();

            // Partitions are named by their owning group's name and their index.
            logger.log(level, String.format("RAID Group \"%s\" partition %d discovered.", p.getGroup().getName(), p
                    .getIndex()));
        }
    }

    @Override
    public void partitionDeleted(PartitionEvent pe) {
        Level level = Level.INFO;

        if (logger.isLoggable(level)) {
            Partition p = pe.getPartition();

            logger.log(level, String.format("RAID Group \"%s\" partition %d deleted.", p.getGroup().getName(), p
                    .getIndex()));
        }

    }

    @Override
    public void partitionMapped(PartitionMapEvent pme) {
        Level level = Level.INFO;

        if (logger.isLoggable(level)) {
            Lun lun = pme.getLun();
            Partition p = pme.getPartition();

            
            // The mapping is printed as the LUN's target and then its value, separated by a colon.
            logger.log(level, String.format("RAID Group \"%s\" partition %d mapped to %d:%d.", p.getGroup().getName(), p
                    .getIndex(), lun.getTarget(), lun.getValue()));
        }
    }

    @Override
    public void partitionResized(PartitionResizeEvent pre) {
        Level level = Level.INFO;

        if (logger.isLoggable(level)) {
            Partition p = pre.getPartition();
            long delta = pre.getDelta();

            // Example: a delta of -1048576 gives "reduced by 1,048,576 bytes" in an English
            // locale, as NumberFormat uses the default locale's grouping. A delta of 0 has signum
            // 0 and reads "enlarged by 0".
            String deltaString = NumberFormat.getInstance().format(java.lang.Math.abs(delta));
            String change = (java.lang.Long.signum(delta) < 0) ? "reduced by" : "enlarged by";

            logger.log(level, String.format("RAID Group \"%s\" partition %d %s %s bytes.", p.getGroup().getName(),
                    p.getIndex(), change, deltaString));
        }
    }

    @Override
    public void partitionUnmapped(PartitionMapEvent pme) {
        Level level = Level.INFO;

        if (logger.isLoggable(level)) {
            Lun lun = pme.getLun();
            Partition p = pme.getPartition();

            
            logger.log(level, String.format("RAID Group \"%s\" partition %d unmapped from %d:%d.", p.getGroup()
                    .getName(), p.getIndex(), lun.getTarget(), lun.getValue()));
        }
    }

    /**
     * Returns a text description of a SMART status value.
     *
     * @param   status  the SMART status value whose text description will be returned
     *
     * @return  a text description of the SMART status value
     */
    private String getSmartStatusText(Boolean status) {
        // Mapping: null gives NULL_VALUE_TEXT, true gives "normal" and false gives "threshold
        // exceeded"; the Boolean is unboxed only after the null check.
        if (status == null) {
            return EventHandler.NULL_VALUE_TEXT;
        }

        if (status) {
            return "normal";
        }

        return "threshold exceeded";
    }

    /**
     * Returns the name of the logger specific to the ExpressSasRaid driver's controller instance.
     * 
     * @param   driver  the driver whose logger name needs to be retrieved
     * 
     * @return  the name of the logger for the driver specified
     */
    private static String getLoggerName(ExpressSasRaid driver) {
        // Use the SAS address as the unique token, falling back to the device name when it can't be read.
        String deviceName = driver.getControlledDevice().getName();
        try {
            // The SAS address is read from NVRAM with its colons stripped, so "a1:b2" becomes
            // "a1b2". If the read throws NvRamException, a warning goes to the debug logger and
            // the device name read above stays as the token.
            deviceName = ((SasNvRam) driver.getNvRam()).getSasAddress().toString().replace(":", "");
        } catch (NvRamException exception) {
            DEBUG_LOGGER.warning("No unique token for RAID log: " + exception);
        }

        // The device-specific logger is a child of the management server's logger.
        String loggerName = ManagementServer.class.getName() + "." + deviceName;

        // Example: with token "abc" the result is the ManagementServer class name followed by
        // ".abc".
        return loggerName;
    }

    private static String getScheduledTaskChanges(ScheduledTime oldTime, ScheduledTime newTime) {
        // Builds a comma-separated list of only the changed fields, in the fixed order frequency,
        // recurrences, next execution; appended tracks whether a separator is needed before the
        // next entry.
        StringBuilder changes = new StringBuilder();
        String comma = ", ";
        boolean appended = false;

        // Frequencies are compared by reference with !=.
        if (oldTime.getFrequency() != newTime.getFrequency()) {
            changes.append(String.format("Frequency: %s -> %s", oldTime.getFrequency().toString(), newTime
                    .getFrequency().toString()));
            appended = true;
        }

        if (oldTime.getRecurrences() != newTime.getRecurrences()) {
            if (appended) {
                changes.append(comma);
            }

            changes.append(String.format("Recurrences: %s -> %s", oldTime.getRecurrences(), newTime.getRecurrences()));
            appended = true;
        }

        // Next execution is compared with compareTo, so equal times held in different objects
        // count as unchanged. Example: if only recurrences go from 3 to 5, the result is
        // "Recurrences: 3 -> 5".
        if (oldTime.getTime().compareTo(newTime.getTime()) != 0) {
            if (appended) {
                changes.append(comma);
            }

            changes.append(String.format("Next Execution: %s -> %s", DEFAULT_DATE_FORMAT.format(oldTime.getTime()
                    .getTime()), DEFAULT_DATE_FORMAT.format(newTime.getTime().getTime())));
            appended = true;
        }

        if (appended) {
            return changes.toString();
        }

        // When no field differs, the result is null rather than an empty string.
        return null;
    }

    /**
     * Returns the name of the logger that this class uses.
     * 
     * @return the name of the logger that this class uses
     */
    public String getLoggerName() {
        // Returns the full dotted name that getLoggerName(driver) built in the constructor.
        return logger.getName();
    }
}
