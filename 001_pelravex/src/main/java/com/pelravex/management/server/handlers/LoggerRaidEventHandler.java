/*
 * Turns RAID group, member and partition events from one driver into localized log records. Each
 * event method picks a severity from the event's status or operation state, and checks it against
 * the static LOGGER. It then passes a message key and parameters to log, which builds a LogRecord
 * with the handler resources and sends it to the logger given at construction. Operation changes
 * go through examiner subclasses, which sort an old/new operation pair into started, in progress,
 * complete or stopped, and which demote small progress steps to FINE. Reconfiguration uses
 * AttributesComparator so that only changed attributes are logged.
 */
package com.pelravex.management.server.handlers;

import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.management.server.ManagementServer;
import com.pelravex.management.server.util.MathUtil;
import com.pelravex.vda.Lun;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.event.PartitionEvent;
import com.pelravex.vda.event.PartitionMapEvent;
import com.pelravex.vda.event.PartitionResizeEvent;
import com.pelravex.vda.event.RaidGroupEvent;
import com.pelravex.vda.event.RaidGroupPropertyEvent;
import com.pelravex.vda.event.RaidGroupStatusEvent;
import com.pelravex.vda.event.RaidMemberEvent;
import com.pelravex.vda.event.RaidMemberRebuildEvent;
import com.pelravex.vda.event.RaidMemberStatusEvent;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Keeps no state beyond what the constructor sets; each event call builds its own examiner or
 * comparator, so calls do not depend on one another's order.
 */
public final class LoggerRaidEventHandler implements RaidEventHandler
{
	/**
	 * Collects "name=value" texts of the attributes whose old and new values differ.
	 */
    private static final class AttributesComparator
    {
    	/**
    	 * Grows in step with m_oldValuesText, because compare appends to both builders or to
    	 * neither.
    	 */
    	private final StringBuilder m_newValuesText = new StringBuilder(40);

    	private final StringBuilder m_oldValuesText = new StringBuilder(40);

    	/**
    	 * Equality is decided by compareTo when both values share a class and are Comparable, and
    	 * by reference identity otherwise. For example, two distinct Integer objects both holding
    	 * 512 compare as equal. Returns true and records "name=value" in both texts only when the
    	 * values differ.
    	 */
    	public boolean compare(final String name, final Object oldValue, final Object newValue)
        {
        	final boolean valuesDifferent;

            // isInstance is false for a null oldValue, so a null on either side falls through to
            // the reference check: null against null counts as equal, and null against a value
            // counts as different.
            if ((null != newValue) && (newValue.getClass().isInstance(oldValue))) {
            	if ((oldValue instanceof Comparable) && (newValue instanceof Comparable)) {
            		valuesDifferent = (0 != ((Comparable)newValue).compareTo(oldValue));
            	} else {
            		// A shared class without Comparable is compared by identity, so two equal but
            		// distinct objects are reported as different.
            		valuesDifferent = (oldValue != newValue);
            	}
            } else {
            	valuesDifferent = (oldValue != newValue);
            }
        	if (valuesDifferent) {
        		appendValue(m_oldValuesText, name, oldValue);
        		appendValue(m_newValuesText, name, newValue);
        	}
        	return (valuesDifferent);
        }

        public String getNewValuesText()
        {
        	return (m_newValuesText.toString());
        }

        public String getOldValuesText()
        {
        	return (m_oldValuesText.toString());
        }

        /**
         * Becomes true after the first compare call that found a difference, and stays true for
         * the life of this comparator.
         */
        public boolean valuesDifferent()
        {
        	return ((m_oldValuesText.length() > 0) || (m_newValuesText.length() > 0));
        }

        /**
         * Entries are comma separated in call order; for example, two changes give
         * "blockSize=512,interleave=128", and a null value is written as "null".
         */
        private void appendValue(final StringBuilder output, final String name, final Object value)
        {
        	if (output.length() > 0) {
        		output.append(',');
        	}
        	output.append(name)
        		.append('=')
        		.append((null != value) ? value.toString() : "null");
        }
    }

    /**
     * The group variant counts an operation as complete only once no member of the group still has
     * an operation of its own.
     */
    private static final class RaidGroupOperationExaminer extends RaidOperationExaminer
    {
        private RaidGroup m_raidGroup;
        
	    /** Only conversions report a meaningful progress value. */
	    protected final boolean m_progressValid;
    	
        public RaidGroupOperationExaminer(final RaidGroup raidGroup, final RaidOperation oldRaidOperation, final RaidOperation newRaidOperation)
        {
        	super(oldRaidOperation, newRaidOperation);
        	// Only CONVERT operations have their progress reported; this reads m_raidOperation,
        	// which the super constructor has already set.
        	m_progressValid = (RaidOperation.Type.CONVERT == m_raidOperation.getType());
            m_raidGroup = raidGroup;
        }

        @Override
        public RaidOperationStatus getStatus()
        {
        	final RaidOperationStatus status;
        	
        	// Both operations present with state OK gives IN_PROGRESS; only the new one with OK
        	// gives STARTED; only the old one with OK and all members idle gives COMPLETE.
        	// Anything else is STOPPED, including any non-OK state and an ended operation while a
        	// member is still busy.
        	if ((null != m_oldRaidOperation) && (null != m_newRaidOperation) && (RaidOperation.State.OK == m_raidOperation.getState())) {
        		status = RaidOperationStatus.IN_PROGRESS;
        	} else if ((null == m_oldRaidOperation) && (null != m_newRaidOperation) && (RaidOperation.State.OK == m_raidOperation.getState())) {
        		status = RaidOperationStatus.STARTED;
        	} else if ((null != m_oldRaidOperation) && (null == m_newRaidOperation) && (RaidOperation.State.OK == m_raidOperation.getState()) && raidMembersComplete()) {
        		status = RaidOperationStatus.COMPLETE;
        	} else {
        		status = RaidOperationStatus.STOPPED;
        	}
        	return (status);
        }
        
        public boolean isProgressValid()
        {
        	return (m_progressValid);
        }
        
        /**
         * Returns false as soon as one member still has an operation; a group with no members
         * counts as complete.
         */
        private boolean raidMembersComplete()
        {
        	for (RaidMember raidMember : m_raidGroup.getMembers()) {
        		if (null != raidMember.getOperation()) {
        			return false;
        		}
        	}
        	return true;
        }
    }

    /**
     * Uses the same table as the group examiner, except that an ended OK operation counts as
     * COMPLETE without checking other members.
     */
    private static final class RaidMemberOperationExaminer extends RaidOperationExaminer
    {
        public RaidMemberOperationExaminer(final RaidOperation oldRaidOperation, final RaidOperation newRaidOperation)
        {
        	super(oldRaidOperation, newRaidOperation);
        }

        @Override
        public RaidOperationStatus getStatus()
        {
        	final RaidOperationStatus status;
        	
        	if ((null != m_oldRaidOperation) && (null != m_newRaidOperation) && (RaidOperation.State.OK == m_raidOperation.getState())) {
        		status = RaidOperationStatus.IN_PROGRESS;
        	} else if ((null == m_oldRaidOperation) && (null != m_newRaidOperation) && (RaidOperation.State.OK == m_raidOperation.getState())) {
        		status = RaidOperationStatus.STARTED;
        	} else if ((null != m_oldRaidOperation) && (null == m_newRaidOperation) && (RaidOperation.State.OK == m_raidOperation.getState())) {
        		status = RaidOperationStatus.COMPLETE;
        	} else {
        		status = RaidOperationStatus.STOPPED;
        	}
        	return (status);
        }
    }

    /**
     * Holds an old/new operation pair and derives the log level; subclasses decide only how the
     * pair maps to a status.
     */
    abstract static class RaidOperationExaminer
    {
    	public enum RaidOperationStatus
    	{
    		COMPLETE,

    		IN_PROGRESS,

    		STARTED,

    		STOPPED
    	}

	    /** Progress percentage step that is logged at the default level. */
	    private static final int SIGNIFICANT_PROGRESS_INTERVAL = 10;

	    protected final RaidOperation m_newRaidOperation;

	    protected final RaidOperation m_oldRaidOperation;

	    /** The new operation if present, otherwise the old one. */
	    protected final RaidOperation m_raidOperation;

    	/**
    	 * At least one operation must be given; m_raidOperation prefers the new one, so a pair of
    	 * (X, null) reports the state and type of X.
    	 */
    	protected RaidOperationExaminer(final RaidOperation oldRaidOperation, final RaidOperation newRaidOperation)
    	{
    		if ((null != oldRaidOperation) || (null != newRaidOperation)) {
    			m_oldRaidOperation = oldRaidOperation;
    			m_newRaidOperation = newRaidOperation;
    			m_raidOperation = ((null != m_newRaidOperation) ? m_newRaidOperation : m_oldRaidOperation);
    		} else {
    			throw (new IllegalArgumentException("Both Raid operation arguments are null."));
    		}
    	}

    	/**
    	 * FAULTED or UNKNOWN gives SEVERE and INTERRUPTED gives WARNING, whatever the progress.
    	 * Other states get defaultLevel only when progress is significant, and FINE otherwise, so
    	 * routine progress ticks are hidden unless FINE is enabled.
    	 */
    	public Level getLogLevel(final Level defaultLevel)
    	{
      		final Level level = ((RaidOperation.State.FAULTED == m_raidOperation.getState()) || (RaidOperation.State.UNKNOWN == m_raidOperation.getState())
      			? Level.SEVERE
      			: (RaidOperation.State.INTERRUPTED == m_raidOperation.getState())
      				? Level.WARNING
      				: isProgressSignificant()
      					? defaultLevel
      					: Level.FINE);
    	 	return (level);
    	}
    	
    	/**
    	 * Boxed so it can be passed straight in as a log message parameter.
    	 */
    	public Number getProgress()
    	{
    		return (Integer.valueOf(m_raidOperation.getProgress()));
    	}

    	public RaidOperation getRaidOperation()
    	{
    		return (m_raidOperation);
    	}

    	public RaidOperation.State getState()
    	{
    		return (m_raidOperation.getState());
    	}

    	public abstract RaidOperationStatus getStatus();

        public RaidOperation.Type getType()
    	{
    		return (m_raidOperation.getType());
    	}

        /**
         * Progress is significant when it has crossed the next interval boundary,
         * or when there is no previous operation to compare with.
         */
        private boolean isProgressSignificant()
        {
        	// The caller's level choice depends on this, so it decides which progress messages
        	// appear at the default level.
        	final boolean significant;

        	if ((null != m_oldRaidOperation) && (null != m_newRaidOperation)) {
        		// Old progress plus one interval is passed through MathUtil.roundDown with the
        		// interval as the step. New progress at or above that value counts as significant.
        		final int nextSignificantValue = MathUtil.roundDown(m_oldRaidOperation.getProgress() + SIGNIFICANT_PROGRESS_INTERVAL, SIGNIFICANT_PROGRESS_INTERVAL);
        		significant = (nextSignificantValue <= m_newRaidOperation.getProgress());
        	} else {
        		// A start, or an end, has no pair to compare, so it always keeps the default
        		// level.
        		significant = true;
        	}
    		return (significant);
        }
    }

    /**
     * Recorded as the source class of every record built by log.
     */
    private static final String CLASS_NAME = LoggerRaidEventHandler.class.getName();

    /**
     * Used for every isLoggable check and as each record's logger name; the records themselves are
     * sent to m_logger.
     */
    private static final Logger LOGGER = Logger.getLogger(ManagementServer.class.getName());

    /**
     * Set on each record alongside the bundle object, so formatters can find the bundle either by
     * object or by name.
     */
    private static final String RESOURCE_BUNBLE_NAME = Resources.class.getName();

    /**
     * First parameter of every message, so each line identifies the controller it came from.
     */
    private final String m_deviceName;

    private final ExpressSasRaid m_driver;

    /**
     * Receives every record that passes the LOGGER level check; it applies its own level and
     * handlers on top of that.
     */
    private final Logger m_logger;

    /**
     * Not used by the event methods; it is only handed back through getOwner.
     */
    private final DriverEventHandler m_owner;

    /**
     * The device name is built once here. When the NVRAM read throws NvRamException, the plain
     * device name is used instead.
     */
    public LoggerRaidEventHandler(final DriverEventHandler owner, final ExpressSasRaid driver, final Logger logger)
    {
        String deviceName = driver.getControlledDevice().getName();
        try {
        	final SasNvRam nvRam = (SasNvRam)driver.getNvRam();
        	// Produces the form "name[sasAddress]".
        	deviceName += "[" + nvRam.getSasAddress().toString() + "]";
        } catch (final NvRamException exception) {
        	// the device name is used without the SAS address
        }
        m_deviceName = deviceName;
        m_driver = driver;
        m_logger = logger;
        m_owner = owner;
    }

    public ExpressSasRaid getDriver()
    {
    	return (m_driver);
    }

    public DriverEventHandler getOwner()
    {
    	return (m_owner);
    }

    public void groupCreated(final RaidGroupEvent rge) 
	{
    	final RaidGroup raidGroup = rge.getGroup();
        final RaidGroup.Attributes raidGroupAttributes = raidGroup.getAttributes();
        final RaidGroup.Status raidGroupStatus = raidGroupAttributes.getStatus();
        // OFFLINE gives SEVERE; DEGRADED or NEW gives WARNING; every other status, including
        // UNKNOWN here, gives INFO.
        final Level level = ((RaidGroup.Status.OFFLINE == raidGroupStatus)
        	? Level.SEVERE
        	: ((RaidGroup.Status.DEGRADED == raidGroupStatus) || (RaidGroup.Status.NEW == raidGroupStatus))
        		? Level.WARNING
        		: Level.INFO);
        // The check skips building parameters and the record when the level would be dropped
        // anyway.
        if (LOGGER.isLoggable(level)) {
        	log(level, "LOGGER_RAID_EVENT_HANDLER__GROUP_DISCOVERED__MESSAGE_KEY", m_deviceName, raidGroup.getName(), raidGroupAttributes.getType(), raidGroupStatus);
        }
	}

    public void groupDeleted(final RaidGroupEvent rge) 
	{
        // Removal is always logged at WARNING, whatever the group's last status was.
        final Level level = Level.WARNING;
        if (LOGGER.isLoggable(level)) {
        	log(level, "LOGGER_RAID_EVENT_HANDLER__GROUP_REMOVED__MESSAGE_KEY", m_deviceName, rge.getGroup().getName());
        }
    }

	/**
	 * Called directly and from groupReconfigured. The level is worked out before the status, so an
	 * insignificant progress step at FINE is dropped here unless LOGGER allows FINE.
	 */
	public void groupOperationChanged(final RaidGroup raidGroup, final RaidOperation oldOperation, final RaidOperation newOperation)
	{
		final RaidGroupOperationExaminer examiner = new RaidGroupOperationExaminer(raidGroup, oldOperation, newOperation);
		final Level level = examiner.getLogLevel(Level.INFO);
		if (LOGGER.isLoggable(level)) {
			switch (examiner.getStatus()) {
				case COMPLETE: {
		        	log(level, "LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_COMPLETE__MESSAGE_KEY", m_deviceName, raidGroup.getName(), examiner.getType());
					break;
				}
				// Progress of non-conversion group operations produces no message at all, even
				// when the level check passes.
				case IN_PROGRESS: {
					if (examiner.isProgressValid()) {
			        	log(level, "LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_PROGRESS__MESSAGE_KEY", m_deviceName, raidGroup.getName(), examiner.getType(), examiner.getState(), examiner.getProgress());
					}
					break;
				}
				case STARTED: {
					// Conversions include their starting progress; other types log only the
					// operation type.
					if (examiner.isProgressValid()) {
			        	log(level, "LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STARTED_2__MESSAGE_KEY", m_deviceName, raidGroup.getName(), examiner.getType(), examiner.getProgress());
					} else {
			        	log(level, "LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STARTED_1__MESSAGE_KEY", m_deviceName, raidGroup.getName(), examiner.getType());
					}
					break;
				}
				case STOPPED: {
					// STOPPED carries the state, because it covers faulted, interrupted and
					// unknown endings as well as an ended operation whose members are still busy.
					if (examiner.isProgressValid()) {
						log(level, "LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STOPPED_2__MESSAGE_KEY", m_deviceName, raidGroup.getName(), examiner.getType(), examiner.getState(), examiner.getProgress());
					} else {
						log(level, "LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STOPPED_1__MESSAGE_KEY", m_deviceName, raidGroup.getName(), examiner.getType(), examiner.getState());
					}
					break;
				}
			}
		}
	}

    /**
     * The operation check below runs even when INFO is not loggable, since groupOperationChanged
     * works out its own level.
     */
    public void groupReconfigured(final RaidGroupPropertyEvent rgpe)
	{
        final RaidGroup.Attributes oldAttributes = rgpe.getPreviousState();
        final RaidGroup.Attributes newAttributes = rgpe.getNewState();
        final Level level = Level.INFO;
        if (LOGGER.isLoggable(level)) {
        	final AttributesComparator comparator = new AttributesComparator();
        	// Primitive values are boxed so that AttributesComparator compares them with compareTo
        	// rather than by identity.
        	comparator.compare("blockSize", Integer.valueOf(oldAttributes.getBlockSize()), Integer.valueOf(newAttributes.getBlockSize()));
        	comparator.compare("capacity", oldAttributes.getCapacity(), newAttributes.getCapacity());
        	comparator.compare("interleave", Integer.valueOf(oldAttributes.getInterleave()), Integer.valueOf(newAttributes.getInterleave()));
        	comparator.compare("type", oldAttributes.getType(), newAttributes.getType());
        	// The extra geometry attributes are compared only at FINE, but any differences still
        	// go into the same INFO message.
        	if (LOGGER.isLoggable(Level.FINE)) {
            	comparator.compare("mirrorWidth", Integer.valueOf(oldAttributes.getMirrorWidth()), Integer.valueOf(newAttributes.getMirrorWidth()));
            	comparator.compare("spanDepth", Integer.valueOf(oldAttributes.getSpanDepth()), Integer.valueOf(newAttributes.getSpanDepth()));
            	comparator.compare("stripeWidth", Integer.valueOf(oldAttributes.getStripeWidth()), Integer.valueOf(newAttributes.getStripeWidth()));
        	}
        	if (comparator.valuesDifferent()) {
                log(level, "LOGGER_RAID_EVENT_HANDLER__GROUP_RECONFIGURED__MESSAGE_KEY", m_deviceName, rgpe.getGroup().getName(), comparator.getOldValuesText(), comparator.getNewValuesText());
        	}
        }
        // This is a reference comparison, so two distinct operation objects with equal contents
        // still trigger an examination. Two nulls never reach the examiner constructor, which
        // would throw on them.
        if (oldAttributes.getOperation() != newAttributes.getOperation()) {
	        groupOperationChanged(rgpe.getGroup(), oldAttributes.getOperation(), newAttributes.getOperation());
        }
    }

    public void groupStatusChanged(final RaidGroupStatusEvent rgse) 
	{
    	final RaidGroup.Status newStatus = rgse.getNewStatus();
        // Unlike groupCreated, UNKNOWN is treated like OFFLINE and logged as SEVERE.
        final Level level = ((RaidGroup.Status.OFFLINE == newStatus) || (RaidGroup.Status.UNKNOWN == newStatus))
        	? Level.SEVERE
        	: ((RaidGroup.Status.DEGRADED == newStatus) || (RaidGroup.Status.NEW == newStatus))
        		? Level.WARNING
        		: Level.INFO;
        if (LOGGER.isLoggable(level)) {
        	log(level, "LOGGER_RAID_EVENT_HANDLER__GROUP_STATUS_CHANGED__MESSAGE_KEY", m_deviceName, rgse.getGroup().getName(), rgse.getOldStatus(), newStatus);
        }
    }

    public void memberAdded(final RaidMemberEvent rme)
	{
        final Level level = Level.INFO;
        if (LOGGER.isLoggable(level)) {
        	log(level, "LOGGER_RAID_EVENT_HANDLER__MEMBER_ADDED__MESSAGE_KEY", m_deviceName, rme.getMember().getGroup().getName(), Integer.valueOf(rme.getMember().getIndex()));
        }
    }

    public void memberRebuildStateChanged(final RaidMemberRebuildEvent rmre)
	{
    	final RaidMember raidMember = rmre.getMember();
    	// Old and new rebuild states are operations here. If both are null, the examiner
    	// constructor throws IllegalArgumentException out of this listener.
    	final RaidOperationExaminer examiner = new RaidMemberOperationExaminer(rmre.getOldState(), rmre.getNewState());
    	final Level level = examiner.getLogLevel(Level.INFO);
    	if (LOGGER.isLoggable(level)) {
    		switch (examiner.getStatus()) {
	    		case COMPLETE: {
    	        	log(level, "LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_COMPLETE__MESSAGE_KEY", m_deviceName, raidMember.getGroup().getName(), Integer.valueOf(raidMember.getIndex()), examiner.getType());
	    			break;
	    		}
	    		// Member progress is logged for every operation type, not only for conversions as
	    		// at group level.
	    		case IN_PROGRESS: {
    	        	log(level, "LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_PROGRESS__MESSAGE_KEY", m_deviceName, raidMember.getGroup().getName(), Integer.valueOf(raidMember.getIndex()), examiner.getType(), examiner.getState(), examiner.getProgress());
	    			break;
	    		}
	    		case STARTED: {
    	        	log(level, "LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_STARTED__MESSAGE_KEY", m_deviceName, raidMember.getGroup().getName(), Integer.valueOf(raidMember.getIndex()), examiner.getType(), examiner.getProgress());
	    			break;
	    		}
	    		case STOPPED: {
    	        	log(level, "LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_STOPPED__MESSAGE_KEY", m_deviceName, raidMember.getGroup().getName(), Integer.valueOf(raidMember.getIndex()), examiner.getType(), examiner.getState(), examiner.getProgress());
	    			break;
	    		}
    		}
    	}
    }

    public void memberRemoved(final RaidMemberEvent rme)
	{
        final Level level = Level.INFO;
        if (LOGGER.isLoggable(level)) {
        	log(level, "LOGGER_RAID_EVENT_HANDLER__MEMBER_REMOVED__MESSAGE_KEY", m_deviceName, rme.getMember().getGroup().getName(), Integer.valueOf(rme.getMember().getIndex()));
        }
    }

    public void memberStatusChanged(final RaidMemberStatusEvent rmse)
	{
    	final RaidMember.Status newStatus = rmse.getNewStatus();
        // Six problem statuses give WARNING; every other member status, including recovery to a
        // healthy one, gives INFO.
        final Level level = ((RaidMember.Status.CANT_READ == newStatus)
        	|| (RaidMember.Status.DEGRADED == newStatus)
        	|| (RaidMember.Status.FAULTED == newStatus)
        	|| (RaidMember.Status.INCOMPATIBLE == newStatus)
        	|| (RaidMember.Status.UNAVAILABLE == newStatus)
        	|| (RaidMember.Status.UNKNOWN == newStatus))
        		? Level.WARNING
        		: Level.INFO;
        if (LOGGER.isLoggable(level)) {
	        log(level, "LOGGER_RAID_EVENT_HANDLER__MEMBER_STATUS_CHANGED__MESSAGE_KEY", m_deviceName, rmse.getMember().getGroup().getName(), Integer.valueOf(rmse.getMember().getIndex()), rmse.getOldStatus(), rmse.getNewStatus());
        }
    }

    public void partitionCreated(final PartitionEvent pe)
	{
        final Level level = Level.INFO;
        if (LOGGER.isLoggable(level)) {
        	log(level, "LOGGER_RAID_EVENT_HANDLER__PARTITION_DISCOVERED__MESSAGE_KEY", m_deviceName, pe.getPartition().getGroup().getName(), Integer.valueOf(pe.getPartition().getIndex()));
        }
    }

    public void partitionDeleted(final PartitionEvent pe)
	{
        final Level level = Level.INFO;
        if (LOGGER.isLoggable(level)) {
        	log(level, "LOGGER_RAID_EVENT_HANDLER__PARTITION_REMOVED__MESSAGE_KEY", m_deviceName, pe.getPartition().getGroup().getName(), Integer.valueOf(pe.getPartition().getIndex()));
        }
    }

	public void partitionMapped(final PartitionMapEvent pme)
	{
        final Level level = Level.INFO;
        if (LOGGER.isLoggable(level)) {
        	final Lun lun = pme.getLun();
        	// The LUN is reported as its target number plus its value, boxed as Integer and Long
        	// for the message.
        	log(level, "LOGGER_RAID_EVENT_HANDLER__PARTITION_MAPPED__MESSAGE_KEY", m_deviceName, pme.getPartition().getGroup().getName(), Integer.valueOf(pme.getPartition().getIndex()), Integer.valueOf(lun.getTarget()), Long.valueOf(lun.getValue()));
        }
	}

    public void partitionResized(final PartitionResizeEvent pre)
	{
        final Level level = Level.INFO;
        if (LOGGER.isLoggable(level)) {
        	// The delta is split into sign and magnitude; for example, a delta of -2048 gives the
        	// parameters -1 and 2048, and a delta of 0 gives 0 and 0.
        	log(level, "LOGGER_RAID_EVENT_HANDLER__PARTITION_RESIZED__MESSAGE_KEY", m_deviceName, pre.getPartition().getGroup().getName(), Integer.valueOf(pre.getPartition().getIndex()), Integer.valueOf(Long.signum(pre.getDelta())), Long.valueOf(Math.abs(pre.getDelta())));
        }
    }

    public void partitionUnmapped(final PartitionMapEvent pme) 
	{
        final Level level = Level.INFO;
        if (LOGGER.isLoggable(level)) {
        	final Lun lun = pme.getLun();
        	log(level, "LOGGER_RAID_EVENT_HANDLER__PARTITION_UNMAPPED__MESSAGE_KEY", m_deviceName, pme.getPartition().getGroup().getName(), Integer.valueOf(pme.getPartition().getIndex()), Integer.valueOf(lun.getTarget()), Long.valueOf(lun.getValue()));
        }
    }

    /**
     * Logs a localized message; the message is a key into the handler resources.
     */
    private void log(final Level level, final String message, final Object ... parameters)
    {
		// The record is built by hand so that the resource bundle and the source fields can be
		// set; the key is localized and its placeholders filled only when a formatter runs.
		final LogRecord record = new LogRecord(level, message);
		record.setLoggerName(LOGGER.getName());
		record.setSourceClassName(CLASS_NAME);
		// Every record reports "log" as its source method, not the event method that triggered it.
		record.setSourceMethodName("log");
		record.setParameters(parameters);
		record.setResourceBundle(ResourceAccessor.RESOURCES);
		record.setResourceBundleName(RESOURCE_BUNBLE_NAME);
		// The level was checked against LOGGER by the caller, but delivery goes to m_logger, which
		// filters again by its own level.
		m_logger.log(record);
    }
}
