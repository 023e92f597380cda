/*
 * Turns events from one RAID controller driver into log records: devices arriving, leaving or
 * changing properties and status, SMART health readings, enclosure slot changes, RAID group,
 * member and partition lifecycle, and background operation progress. The constructor registers the
 * instance with the driver's RAID and device managers and with the shared health manager. After
 * that, each callback picks a log level, builds its text from resource strings, and hands it to
 * log. Nested examiner classes compare old and new state. Difference examiners collect per-field
 * change text joined by a delimiter. Operation examiners classify an operation change as started,
 * in progress, complete or stopped and derive a level from its state and progress.
 */
package com.pelravex.management.server.services;

import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.management.server.ManagementServer;
import com.pelravex.management.server.handlers.DriverEventHandler;
import com.pelravex.management.server.handlers.RaidEventHandler;
import com.pelravex.management.server.health.DeviceHealthEvent;
import com.pelravex.management.server.health.DeviceHealthListener;
import com.pelravex.management.server.health.DeviceHealthManager;
import com.pelravex.management.server.health.SmartHealthChangedEvent;
import com.pelravex.management.server.lib.math.MathUtil;
import com.pelravex.management.server.lib.numeral.HexUtil;
import com.pelravex.management.server.lib.util.ResourceMap;
import com.pelravex.service.health.ScsiHealthChanges;
import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartAttribute;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.Lun;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.event.DeviceEvent;
import com.pelravex.vda.event.DeviceListener;
import com.pelravex.vda.event.DevicePropertyEvent;
import com.pelravex.vda.event.DeviceStatusChangeEvent;
import com.pelravex.vda.event.EnclosureSlotEvent;
import com.pelravex.vda.event.EnclosureSlotListener;
import com.pelravex.vda.event.PartitionEvent;
import com.pelravex.vda.event.PartitionMapEvent;
import com.pelravex.vda.event.PartitionResizeEvent;
import com.pelravex.vda.event.RaidGroupEvent;
import com.pelravex.vda.event.RaidGroupPropertyEvent;
import com.pelravex.vda.event.RaidGroupStatusEvent;
import com.pelravex.vda.event.RaidMemberEvent;
import com.pelravex.vda.event.RaidMemberRebuildEvent;
import com.pelravex.vda.event.RaidMemberStatusEvent;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Implements four listener interfaces, so one object receives device, enclosure slot, health and
 * RAID callbacks. Callbacks check m_logger.isLoggable before building text, so a filtered level
 * costs no resource lookups or formatting.
 */
public final class NotificationService implements
                                       DeviceHealthListener,
                                       DeviceListener,
                                       EnclosureSlotListener,
                                       RaidEventHandler {

    /**
     * Public text shown in place of an empty feature set, as groupCreated does when a newly found
     * group has no enabled features.
     */
    public static final String NONE_MESSAGE;
    
    /**
     * Source class name stamped on every record built by log.
     */
    private static final String CLASS_NAME;
    /**
     * Class-wide logger named after ManagementServer. It receives internal problems such as
     * unsupported flags, unsupported health event types and NVRAM read failures, not the
     * per-controller event stream.
     */
    private static final Logger LOGGER;
    /**
     * Placeholder printed for a missing old or new value in difference text and for an unknown
     * SMART status.
     */
    private static final String NULL_VALUE_TEXT;
    
    /**
     * Compares two device attribute snapshots field by field. getInstance always yields level
     * INFO. The difference string lists only fields whose values changed, in the order address,
     * enabled features, identifying flag, link speed, status, and it is empty when nothing
     * changed.
     */
    private static final class DevicePropertiesExaminer
                               extends DifferenceExaminer {
        
        /**
         * Display labels for the compared device fields, loaded once from resources bound to this
         * nested class when Names is first used.
         */
        private static final class Names {
            public static final String ADDRESS;
            public static final String ENABLED_FEATURES;
            public static final String IS_IDENTIFYING;
            public static final String LINK_SPEED;
            public static final String STATUS;
            
            /**
             * Keyed on Names.class, so the labels are looked up in resources tied to this nested
             * class rather than to the outer class.
             */
            private static final ResourceMap INNER_RESOURCES = 
                                                    new ResourceMap(Names.class);
            
            static {
                ADDRESS = INNER_RESOURCES.getString("ADDRESS");
                ENABLED_FEATURES = INNER_RESOURCES.getString(
                                                             "ENABLED_FEATURES");
                IS_IDENTIFYING = INNER_RESOURCES.getString(
                                                                 "IS_IDENTIFYING");
                LINK_SPEED = INNER_RESOURCES.getString("LINK_SPEED");
                STATUS = INNER_RESOURCES.getString("STATUS");
            }
        }
        
        /**
         * Both snapshots must be non-null, since every getter is called on each. Equal values
         * contribute nothing to the result.
         */
        public static DevicePropertiesExaminer getInstance(
                                    Device.Attributes oldProperties,
                                    Device.Attributes newProperties) {
            
            final Level level = Level.INFO;
            final StringBuilder buffer = new StringBuilder();
            
            // Each inspect call appends only when its pair differs, so the order of these calls
            // fixes the order of entries in the text.
            inspect(buffer,
                    Names.ADDRESS,
                    oldProperties.getAddress(),
                    newProperties.getAddress());
            inspect(buffer,
                    Names.ENABLED_FEATURES,
                    oldProperties.getEnabledFeatures(),
                    newProperties.getEnabledFeatures());
            inspect(buffer,
                    Names.IS_IDENTIFYING,
                    oldProperties.isIdentifying(),
                    newProperties.isIdentifying());
            inspect(buffer,
                    Names.LINK_SPEED,
                    oldProperties.getLinkSpeed(),
                    newProperties.getLinkSpeed());
            inspect(buffer,
                    Names.STATUS,
                    oldProperties.getStatus(),
                    newProperties.getStatus());
            
            // The examiner keeps the built text; callers read it through getDifferences and may
            // test hasDifferences.
            return new DevicePropertiesExaminer(level, buffer.toString());
        }
        
        private DevicePropertiesExaminer(final Level level,
                                         final String differences) {
            
            super(level, differences);
        }
    }
    
    /**
     * Base for examiners that report field changes as one line of text. Subclasses build the text
     * in a static getInstance using append and inspect, then pass it with a level to the
     * constructor.
     */
    private abstract static class DifferenceExaminer
                                      extends Examiner {
        
        /**
         * Separator placed between consecutive difference entries, never before the first.
         */
        private static final String DIFFERENCE_DELIMITER;
        /**
         * Pattern taking three arguments in order: field name, old value, new value.
         */
        private static final MessageFormat DIFFERENCE_FORMAT;
        
        private static final ResourceMap INNER_RESOURCES = 
                                        new ResourceMap(DifferenceExaminer.class);
        
        static {
            DIFFERENCE_DELIMITER = INNER_RESOURCES.getString(
                                                          "DIFFERENCE_DELIMITER");
            DIFFERENCE_FORMAT = INNER_RESOURCES.getMessageFormat(
                                                                 "DIFFERENCE_FORMAT");
        }
        
        /**
         * Adds one finished entry, putting the delimiter in front only when the buffer already
         * holds text, so the result never starts with a separator. Appending "a" then "b" to an
         * empty buffer gives "a", delimiter, "b".
         */
        protected static void append(
                                  final StringBuilder buffer,
                                  final String difference) {
            
            if( 0 < buffer.length() ) {
                buffer.append(DIFFERENCE_DELIMITER);
            }
            
            buffer.append(difference);
        }
        
        /**
         * Formats one field change unconditionally; callers that want it only on change use
         * inspect. A null on either side is shown as NULL_VALUE_TEXT rather than as the word null.
         */
        protected static void append(
                                  final StringBuilder buffer,
                                  final String name,
                                  final Object oldValue,
                                  final Object newValue) {
            
            append(buffer,
                   DIFFERENCE_FORMAT.format(new Object[] {
                       name,
                       null != oldValue ? oldValue : NULL_VALUE_TEXT,
                       null != newValue ? newValue : NULL_VALUE_TEXT}));
        }
        
        /**
         * Appends an entry only when the two values differ.
         */
        protected static void inspect(
                                  final StringBuilder buffer,
                                  final String name,
                                  final Object oldValue,
                                  final Object newValue) {
            
            // A non-null new value is compared with equals. A null new value counts as changed
            // only if the old value is non-null. So null to null adds nothing, while 5 to null
            // adds an entry.
            if( ( null != newValue ? !newValue.equals(oldValue) : 
                                      newValue != oldValue ) ) {
                
                append(buffer, name, oldValue, newValue);
            }
        }
        /**
         * Joined difference text; an empty string means no inspected field changed.
         */
        private final String m_differences;
        
        public DifferenceExaminer(
                               final Level level,
                               final String differences) {
            
            super(level);
            
            m_differences = differences;
        }
        
        public String getDifferences() {
            return m_differences;
        }
        
        /**
         * True for any non-empty text. groupReconfigured and deviceHealthChanged use it to skip
         * logging when nothing changed.
         */
        public boolean hasDifferences() {
            return 0 < m_differences.length();
        }
    }
    
    /**
     * Holds the log level an examiner chose for its event, fixed at construction.
     */
    private static class Examiner {
        private final Level m_level;
        
        public Examiner(final Level level) {
            m_level = level;
        }
        
        public Level getLevel() {
            return m_level;
        }
    }
    
    /**
     * Compares RAID group attribute snapshots and always yields level INFO. The includeAll flag
     * adds span depth and stripe width. groupReconfigured sets that flag only when FINE is
     * loggable, so those two fields appear only in verbose logging.
     */
    private static final class RaidGroupAttributesExaminer
                               extends DifferenceExaminer {
        
        /**
         * Display labels for the group attributes compared below, read once from this nested
         * class's resources.
         */
        private static final class Names {
            public static final String BLOCK_SIZE;
            public static final String CAPACITY;
            public static final String FEATURES;
            public static final String INTERLEAVE;
            public static final String LEVEL;
            public static final String MIRROR_COUNT;
            public static final String SPAN_DEPTH;
            public static final String STRIPE_WIDTH;
            
            private static final ResourceMap INNER_RESOURCES = 
                                                       new ResourceMap(Names.class);
            
            static {
                BLOCK_SIZE = INNER_RESOURCES.getString("BLOCK_SIZE");
                CAPACITY = INNER_RESOURCES.getString("CAPACITY");
                FEATURES = INNER_RESOURCES.getString("FEATURES");
                INTERLEAVE = INNER_RESOURCES.getString("INTERLEAVE");
                LEVEL = INNER_RESOURCES.getString("LEVEL");
                MIRROR_COUNT = INNER_RESOURCES.getString("MIRROR_COUNT");
                SPAN_DEPTH = INNER_RESOURCES.getString("SPAN_DEPTH");
                STRIPE_WIDTH = INNER_RESOURCES.getString("STRIPE_WIDTH");
            }
        }
        
        /**
         * Both snapshots must be non-null, because every attribute getter is called on each.
         */
        public static RaidGroupAttributesExaminer getInstance(
                                    final RaidGroup.Attributes oldAttributes,
                                    final RaidGroup.Attributes newAttributes,
                                    final boolean includeAll) {
            
            final Level level = Level.INFO;
            final StringBuilder buffer = new StringBuilder();
            
            // Each int is boxed in a new Integer. inspect compares with equals, so equal numbers
            // still count as unchanged even though the objects are distinct.
            inspect(buffer,
                    Names.BLOCK_SIZE,
                    new Integer(oldAttributes.getBlockSize()),
                    new Integer(newAttributes.getBlockSize()));
            inspect(buffer,
                    Names.CAPACITY,
                    oldAttributes.getCapacity(),
                    newAttributes.getCapacity());
            inspect(buffer,
                    Names.FEATURES,
                    oldAttributes.getEnabledFeatures(),
                    newAttributes.getEnabledFeatures());
            inspect(buffer,
                    Names.INTERLEAVE,
                    new Integer(oldAttributes.getInterleave()),
                    new Integer(newAttributes.getInterleave()));
            inspect(buffer,
                    Names.LEVEL,
                    oldAttributes.getType(),
                    newAttributes.getType());
            // Reported as mirror width minus one. A width of 2 in both snapshots compares 1 with
            // 1, and a change from 2 to 3 is shown as 1 to 2.
            inspect(buffer,
                    Names.MIRROR_COUNT,
                    new Integer(oldAttributes.getMirrorWidth() - 1),
                    new Integer(newAttributes.getMirrorWidth() - 1));
            // Span depth and stripe width are only compared, and so only ever reported, when the
            // caller asks for all fields.
            if( includeAll ) {
                inspect(buffer,
                        Names.SPAN_DEPTH,
                        new Integer(oldAttributes.getSpanDepth()),
                        new Integer(newAttributes.getSpanDepth()));
                inspect(buffer,
                        Names.STRIPE_WIDTH,
                        new Integer(oldAttributes.getStripeWidth()),
                        new Integer(newAttributes.getStripeWidth()));
            }
            
            return new RaidGroupAttributesExaminer(level, buffer.toString());
        }
        
        private RaidGroupAttributesExaminer(final Level level,
                                            final String differences) {
            
            super(level, differences);
        }
    }
    
    /**
     * Classifies a change of a group-level RAID operation. Unlike the member version, it reports
     * COMPLETE only when every member of the group is also free of an operation.
     */
    private static final class RaidGroupOperationExaminer
                               extends RaidOperationExaminer {
        
        /**
         * The operation used for state and type is the new one when present, otherwise the old
         * one. At least one of the two must be non-null.
         */
        public static RaidGroupOperationExaminer getInstance(
                                                    final RaidOperation oldRaidOperation,
                                                    final RaidOperation newRaidOperation,
                                                    final RaidGroup raidGroup) {
            
            final RaidOperation raidOperation = 
                                       determineRaidOperation(
                                                              oldRaidOperation,
                                                              newRaidOperation);
            
            return new RaidGroupOperationExaminer(
                                      oldRaidOperation,
                                      newRaidOperation,
                                      raidOperation,
                                      determineStatus(
                                                      oldRaidOperation,
                                                      newRaidOperation,
                                                      raidOperation,
                                                      raidGroup),
                                      raidGroup);
        }
        
        /**
         * State is taken from the chosen operation. Both present and OK gives IN_PROGRESS. Only
         * new present and OK gives STARTED. Only old present, OK, and no member still busy gives
         * COMPLETE. Anything else, including any non-OK state, gives STOPPED. For example, a group
         * operation that ends while one member still reports an operation is logged as STOPPED.
         */
        private static RaidOperationStatus determineStatus(
                                        final RaidOperation oldRaidOperation,
                                        final RaidOperation newRaidOperation,
                                        final RaidOperation raidOperation,
                                        final RaidGroup raidGroup) {
            
            final RaidOperation.State state = raidOperation.getState();
            
            final RaidOperationStatus status;
            if( ( null != oldRaidOperation ) &&
                ( null != newRaidOperation ) && 
                ( RaidOperation.State.OK == state ) ) {
                
                status = RaidOperationStatus.IN_PROGRESS;
            } else if( ( null == oldRaidOperation ) &&
                       ( null != newRaidOperation ) &&
                       ( RaidOperation.State.OK == state ) ) {
                
                status = RaidOperationStatus.STARTED;
            } else if( ( null != oldRaidOperation ) &&
                       ( null == newRaidOperation ) &&
                       ( RaidOperation.State.OK == state ) &&
                       raidMembersComplete(raidGroup) ) {
                
                status = RaidOperationStatus.COMPLETE;
            } else {
                status = RaidOperationStatus.STOPPED;
            }
            
            return status;
        }
        
        /**
         * Scans the group's members and stops at the first one still reporting an operation. An
         * empty member list counts as complete.
         */
        private static boolean raidMembersComplete(
                                                final RaidGroup raidGroup) {
            
            boolean complete = true;
            for( RaidMember raidMember : raidGroup.getMembers() ) {
                if( null != raidMember.getOperation() ) {
                    complete = false;

                    break;
                }
            }
            
            return complete;
        }
        
        private RaidGroupOperationExaminer(
                         final RaidOperation oldRaidOperation,
                         final RaidOperation newRaidOperation,
                         final RaidOperation raidOperation,
                         final RaidOperationStatus raidOperationStatus,
                         final RaidGroup raidGroup) {
            
            super(oldRaidOperation, 
                  newRaidOperation, 
                  raidOperation, 
                  raidOperationStatus);
        }
    }
    
    /**
     * Classifies a change of one member's operation and records whether its progress value is
     * printed in the resulting message.
     */
    private static final class RaidMemberOperationExaminer
                               extends RaidOperationExaminer {
        
        public static RaidMemberOperationExaminer getInstance(
                                    final RaidOperation oldRaidOperation,
                                    final RaidOperation newRaidOperation) {
            
            final RaidOperation raidOperation = 
                                   determineRaidOperation(
                                                          oldRaidOperation,
                                                          newRaidOperation);
            
            return new RaidMemberOperationExaminer(
                                      oldRaidOperation,
                                      newRaidOperation,
                                      raidOperation,
                                      determineStatus(
                                                      oldRaidOperation,
                                                      newRaidOperation,
                                                      raidOperation));
        }
        
        /**
         * Same table as the group version, except that COMPLETE needs no member check: old
         * present, new absent and state OK is enough.
         */
        private static RaidOperationStatus determineStatus(
                                        final RaidOperation oldRaidOperation,
                                        final RaidOperation newRaidOperation,
                                        final RaidOperation raidOperation) {
            
            final RaidOperation.State state = raidOperation.getState();
            
            final RaidOperationStatus status;
            if( ( null != oldRaidOperation ) &&
                ( null != newRaidOperation ) &&
                ( RaidOperation.State.OK == state ) ) {
                
                status = RaidOperationStatus.IN_PROGRESS;
            } else if( ( null == oldRaidOperation ) &&
                       ( null != newRaidOperation ) &&
                       ( RaidOperation.State.OK == state ) ) {
                
                status = RaidOperationStatus.STARTED;
            } else if( ( null != oldRaidOperation ) &&
                       ( null == newRaidOperation ) &&
                       ( RaidOperation.State.OK == state ) ) {
                
                status = RaidOperationStatus.COMPLETE;
            } else {
                status = RaidOperationStatus.STOPPED;
            }
            
            return status;
        }
        /**
         * Set once in the constructor and read by memberRebuildStateChanged to choose a message
         * variant.
         */
        private final boolean m_progressValid;
        
        private RaidMemberOperationExaminer(
                           final RaidOperation oldRaidOperation,
                           final RaidOperation newRaidOperation,
                           final RaidOperation raidOperation,
                           final RaidOperationStatus raidOperationStatus) {
            
            super(oldRaidOperation, 
                  newRaidOperation, 
                  raidOperation, 
                  raidOperationStatus);
            
            // m_raidOperation has already been set by the superclass constructor, so this is the
            // chosen operation.
            final RaidOperation.Type raidOperationType = 
                                                   m_raidOperation.getType();
            
            // True only for a known operation type whose status is not STOPPED. For example, a
            // STARTED operation of type UNKNOWN gets false and is logged without progress.
            m_progressValid = 
                ( ( RaidOperation.Type.UNKNOWN != raidOperationType ) &&
                  ( RaidOperationExaminer.RaidOperationStatus.STOPPED != getStatus() ) );
        }
        
        public boolean isProgressValid() {
            return m_progressValid;
        }
    }
    
    /**
     * Shared base for operation examiners. It keeps the old, new and chosen operations plus the
     * status the subclass computed. It derives the log level from the chosen operation's state and
     * from how far progress advanced between the two snapshots.
     */
    private static abstract class RaidOperationExaminer
                                  extends Examiner {
        
        /**
         * Step in progress units at which an in-progress update is promoted from FINE to INFO.
         */
        private static final int SIGNIFICANT_PROGRESS_INTERVAL = 10;
        
        public enum RaidOperationStatus {
            COMPLETE,
            IN_PROGRESS,
            STARTED,
            STOPPED;
        }
        
        /**
         * Prefers the newer snapshot, so a starting or ongoing operation reports its current
         * state. When the operation has ended, only the old snapshot is left.
         */
        protected static RaidOperation determineRaidOperation(
                                        final RaidOperation oldRaidOperation,
                                        final RaidOperation newRaidOperation) {
            
            return null != newRaidOperation ? newRaidOperation :
                                              oldRaidOperation;
        }
        
        /**
         * FAULTED or UNKNOWN state gives SEVERE, and HALTED or INTERRUPTED gives WARNING. Any
         * other state gives INFO for significant progress and FINE for small progress steps.
         */
        private static Level determineLevel(
                              final RaidOperation oldRaidOperation,
                              final RaidOperation newRaidOperation,
                              final RaidOperation raidOperation) {
            
            final RaidOperation.State state = raidOperation.getState();
            
            final Level level;
            if( ( RaidOperation.State.FAULTED == state ) ||
                ( RaidOperation.State.UNKNOWN == state ) ) {
                
                level = Level.SEVERE;
            } else if( ( RaidOperation.State.HALTED == state ) ||
                       ( RaidOperation.State.INTERRUPTED == state ) ) {
                
                level = Level.WARNING;
            } else {
                final boolean significantProgress = 
                                  isProgressSignificant(oldRaidOperation, 
                                                        newRaidOperation);
                
                level = significantProgress ? Level.INFO : Level.FINE;
            }
            
            return level;
        }
        
        // Progress is significant once it reaches the next multiple of the interval.
        private static boolean isProgressSignificant(
                                         final RaidOperation oldRaidOperation,
                                         final RaidOperation newRaidOperation) {
            
            // When one side is null the operation is starting or ending, and that always counts as
            // significant.
            boolean significantProgress = true;
            if( ( null != oldRaidOperation ) && ( null != newRaidOperation ) ) {
                // Example: old progress 37 plus 10 is 47, rounded down to the interval gives 40.
                final int nextSignificantValue = 
                                       MathUtil.roundDown(
                                               oldRaidOperation.getProgress() + 10,
                                               SIGNIFICANT_PROGRESS_INTERVAL);
                
                // Continuing the example, a new progress of 39 stays at FINE, while 40 or more is
                // logged at INFO.
                significantProgress = ( newRaidOperation.getProgress() >= 
                                        nextSignificantValue );
            }
            
            return significantProgress;
        }
        protected final RaidOperation m_newRaidOperation;
        protected final RaidOperation m_oldRaidOperation;
        /**
         * The operation read by getProgress, getState and getType.
         */
        protected final RaidOperation m_raidOperation;
        /**
         * Status computed by the subclass before construction; it picks the message variant in the
         * callbacks.
         */
        protected final RaidOperationStatus m_raidOperationStatus;
        
        protected RaidOperationExaminer(
                           final RaidOperation oldRaidOperation,
                           final RaidOperation newRaidOperation,
                           final RaidOperation raidOperation,
                           final RaidOperationStatus raidOperationStatus) {
            
            super(determineLevel(oldRaidOperation, 
                                 newRaidOperation, 
                                 raidOperation));
            
            // Preconditions: at least one snapshot must be non-null, and the chosen operation must
            // be non-null. A violation raises IllegalArgumentException.
            if( ( null == oldRaidOperation ) && ( null == newRaidOperation ) ) {
                throw new IllegalArgumentException(
                    "Both RAID operation arguments are null.");
            } else if( null == raidOperation ) {
                throw new IllegalArgumentException(
                    "The raidOperation argument is null.");
            }
            
            m_oldRaidOperation = oldRaidOperation;
            m_newRaidOperation = newRaidOperation;
            m_raidOperation = raidOperation;
            m_raidOperationStatus = raidOperationStatus;
        }
        
        /**
         * These values come from the chosen operation, so after an operation ends they describe
         * its last known snapshot.
         */
        public Number getProgress() {
            return m_raidOperation.getProgress();
        }
        
        public RaidOperation.State getState() {
            return m_raidOperation.getState();
        }
        
        public RaidOperationStatus getStatus() {
            return m_raidOperationStatus;
        }
        
        public RaidOperation.Type getType() {
            return m_raidOperation.getType();
        }
    }
    
    /**
     * Compares two SCSI health snapshots using change flags supplied by the caller. The level is
     * WARNING when either the informational exception count or the medium defect count grew. It is
     * INFO otherwise, including when a snapshot is missing.
     */
    private static final class ScsiHealthExaminer
                               extends DifferenceExaminer {
        
        private static final ResourceMap INNER_RESOURCES;
        
        static {
            INNER_RESOURCES = new ResourceMap(ScsiHealthExaminer.class);
        }
        
        public static ScsiHealthExaminer getInstance(
                                    final ScsiHealthData oldData,
                                    final ScsiHealthData newData,
                                    final ScsiHealthChanges changes) {
            
            // The level depends only on the counts, not on which flags were passed in.
            final Level level = determineLevel(oldData, newData);
            final StringBuilder buffer = new StringBuilder();
            // Text is produced only when both snapshots exist. With one missing, the loop runs but
            // adds nothing, leaving an empty difference string.
            for( ScsiHealthChanges.Flags flag : changes.getChanges() ) {
                if( ( null != oldData ) && ( null != newData ) ) {
                    switch( flag ) {
                        // Increase and decrease share one entry labelled with the DECREASE flag's
                        // field name, since the entry shows both old and new counts.
                        case INFO_EX_DECREASE :
                        case INFO_EX_INCREASE :
                            append(buffer,
                                   ScsiHealthChanges.Flags.INFO_EX_DECREASE.getFieldName(),
                                   null != oldData ? 
                                       new Long(oldData.getInfoExceptions()) : 
                                       null,
                                   new Long(newData.getInfoExceptions()));
                            
                            break;
                        case MEDIUM_DEFECT_DECREASE :
                        case MEDIUM_DEFECT_INCREASE :
                            append(buffer,
                                   ScsiHealthChanges.Flags.MEDIUM_DEFECT_DECREASE.getFieldName(),
                                   null != oldData ? 
                                       new Long(oldData.getMediumDefects()) : 
                                       null,
                                   new Long(newData.getMediumDefects()));
                            
                            break;
                        // Any other flag is reported on the class logger and skipped, so the
                        // difference text simply omits it.
                        default :
                            LOGGER.severe(
                                INNER_RESOURCES.getString(
                                        "unsupported.flag.message",
                                        flag));
                    }
                }
            }
            
            return new ScsiHealthExaminer(level, buffer.toString());
        }
        
        /**
         * Example: old counts 2 and 0 with new counts 2 and 1 means medium defects rose, so the
         * level is WARNING. New counts 1 and 0 would give INFO.
         */
        private static Level determineLevel(
                               final ScsiHealthData oldData,
                               final ScsiHealthData newData) {
            
            final Level level;
            if( ( null != oldData ) && ( null != newData ) ) {
                if( ( newData.getInfoExceptions() <= oldData.getInfoExceptions() ) &&
                    ( newData.getMediumDefects() <= oldData.getMediumDefects() ) ) {
                    
                    level = Level.INFO;
                } else {
                    level = Level.WARNING;
                }
            } else {
                level = Level.INFO;
            }
            
            return level;
        }
        
        private ScsiHealthExaminer(final Level level,
                                   final String differences) {
            
            super(level, differences);
        }
    }
    
    /**
     * Describes changed SMART attributes, one formatted entry per attribute id. Each entry
     * combines the attribute name with its field changes and threshold notes. The overall level is
     * the highest any attribute reached.
     */
    private static final class SmartHealthAttributesExaminer
                               extends DifferenceExaminer {
        
        /**
         * Pattern taking two arguments: the attribute name and that attribute's joined
         * differences.
         */
        private static final MessageFormat ATTRIBUTE_FORMAT;
        
        private static final ResourceMap INNER_RESOURCES;
        
        static {
            INNER_RESOURCES = 
                new ResourceMap(SmartHealthAttributesExaminer.class);
            
            ATTRIBUTE_FORMAT = INNER_RESOURCES.getMessageFormat(
                    "ATTRIBUTE_FORMAT");
        }
        
        /**
         * Iterates the ids the comparison marked as changed and looks each up in both readings'
         * attribute maps.
         */
        public static SmartHealthAttributesExaminer getInstance(
                                    final SmartData oldData,
                                    final SmartData newData,
                                    final SmartChanges changes) {
            
            final StringBuilder buffer = new StringBuilder();
            // Starts at INFO when an earlier reading exists and at FINE on the first reading. A
            // first baseline therefore logs quietly unless a threshold problem raises it.
            Level level = null != oldData ? Level.INFO : Level.FINE;
            
            SmartAttribute oldAttribute;
            SmartAttribute newAttribute;
            // Ids whose attribute is absent from the new data are skipped, so an attribute that
            // disappeared adds no entry.
            for( Integer id : changes.getChangedIDs() ) {
                oldAttribute = null != oldData ? oldData.getSmartAttrs().get(id) : 
                                                 null;
                newAttribute = null != newData ? newData.getSmartAttrs().get(id) :
                                                 null;
                
                if( null != newAttribute ) {
                    final StringBuilder attributeDifferences = 
                                                             new StringBuilder();
                    
                    // Each attribute gets its own buffer, so its entries are joined with the
                    // delimiter before the whole attribute is added to the outer list as one
                    // entry.
                    level = highestLevel(
                                         level,
                                         inspect(attributeDifferences,
                                                 changes.getChanges(id),
                                                 oldAttribute,
                                                 newAttribute));

                    // The attribute entry is added even if the inner buffer is empty, for example
                    // when only unsupported flags were set.
                    append(buffer,
                           ATTRIBUTE_FORMAT.format(new Object[] {
                               newAttribute.getName(),
                               attributeDifferences.toString()}));
                }
            }
            
            return new SmartHealthAttributesExaminer(level, buffer.toString());
        }
        
        /**
         * Concatenates HexUtil's text for each byte in array order, upper-cases it and prefixes
         * 0x. An empty array yields just 0x.
         */
        private static String formatRawData(byte[] rawData) {
            final StringBuilder buffer = new StringBuilder();
            for( byte value : rawData ) {
                buffer.append(HexUtil.toHexString(value));
            }
            
            return "0x" + buffer.toString().toUpperCase();
        }
        
        /**
         * Compares by Level.intValue, where FINE is 500, INFO 800, WARNING 900 and SEVERE 1000. On
         * a tie the first argument is kept.
         */
        private static Level highestLevel(final Level level1,
                                          final Level level2) {
            
            return level2.intValue() > level1.intValue() ? level2 : level1;
        }
        
        /**
         * Appends one entry per change flag, then threshold notes. It returns FINE unless the
         * current value is below the threshold, which raises the result to WARNING or SEVERE.
         */
        private static Level inspect(
                                  final StringBuilder buffer,
                                  final Set<SmartChanges.Flags> changeFlags,
                                  final SmartAttribute oldAttribute,
                                  final SmartAttribute newAttribute) {
            
            boolean thresholdCrossed;
            Level level = Level.FINE;
            int newValue;
            final Set<SmartAttribute.Status> statusFlags = 
                                                 newAttribute.getStatus();
            boolean thresholdExceeded;
            
            for( SmartChanges.Flags flag : changeFlags ) {
                switch( flag ) {
                    // Raw bytes are shown as hex. For a newly seen attribute the old side is null
                    // and prints as NULL_VALUE_TEXT.
                    case RAW_CHANGE :
                        append(buffer,
                               SmartChanges.Flags.RAW_CHANGE.getFieldName(),
                               null != oldAttribute ? 
                                   formatRawData(oldAttribute.getRawValue()) :
                                   null,
                               formatRawData(newAttribute.getRawValue()));
                        
                        break;
                    // Each increase and decrease pair maps to a single entry labelled by the
                    // DECREASE field name, as in the cases below.
                    case THRESHOLD_DECREASE :
                    case THRESHOLD_INCREASE :
                        append(buffer,
                               SmartChanges.Flags.THRESHOLD_DECREASE.getFieldName(),
                               null != oldAttribute ? 
                                   new Integer(oldAttribute.getThreshold()) :
                                   null,
                               new Integer(newAttribute.getThreshold()));
                        
                        break;
                    case VALUE_DECREASE :
                    case VALUE_INCREASE :
                        append(buffer,
                               SmartChanges.Flags.VALUE_DECREASE.getFieldName(),
                               null != oldAttribute ? 
                                   new Integer(oldAttribute.getCurrentValue()) :
                                   null,
                               new Integer(newAttribute.getCurrentValue()));
                        
                        break;
                    case WORST_DECREASE :
                    case WORST_INCREASE :
                        append(buffer,
                               SmartChanges.Flags.WORST_DECREASE.getFieldName(),
                               null != oldAttribute ? 
                                   new Integer(oldAttribute.getWorstValue()) :
                                   null,
                               new Integer(newAttribute.getWorstValue()));
                        
                        break;
                    // Unknown flags are logged on the class logger and otherwise ignored.
                    default :
                        LOGGER.severe(
                            INNER_RESOURCES.getString(
                                    "unsupported.flag.message",
                                    flag));
                }
            }
            
            // inspect is only called with a non-null new attribute, so the new attribute's
            // threshold is the one used.
            final int threshold = null != newAttribute ? 
                                      newAttribute.getThreshold() : 
                                      oldAttribute.getThreshold();
            // Threshold checks run only for thresholds from 1 through 254. A threshold outside
            // that range leaves the level at FINE and adds no threshold text.
            if( ( 0 < threshold ) && ( 254 >= threshold ) ) {
                newValue = newAttribute.getCurrentValue();
                
                // Only a value strictly below the threshold counts as exceeded; a value equal to
                // it does not.
                thresholdExceeded = ( newValue < threshold );
                // With no earlier attribute, a crossing is assumed. A first reading at or above
                // the threshold therefore gets the receded note.
                thresholdCrossed = null != oldAttribute ?
                            thresholdCrossed(oldAttribute.getCurrentValue(),
                                             newValue,
                                             threshold) :
                            true;
                
                // The CRITICAL status flag on the new attribute decides between the SEVERE message
                // and the WARNING message.
                if( thresholdExceeded ) {
                    if( statusFlags.contains(
                                             SmartAttribute.Status.CRITICAL) ) {
                        
                        buffer.append(
                            INNER_RESOURCES.getString("threshold.exceeded.2.message",
                                                      new Integer(threshold)));
                        
                        level = highestLevel(level, Level.SEVERE);
                    } else {
                        buffer.append(
                            INNER_RESOURCES.getString("threshold.exceeded.1.message",
                                                      new Integer(threshold)));
                        
                        level = highestLevel(level, Level.WARNING);
                    }
                } else if( thresholdCrossed ) {
                    // The value is not below the threshold but crossed it since the last reading,
                    // so a note is added and the level stays unchanged.
                    buffer.append(
                        INNER_RESOURCES.getString("threshold.receded.message",
                                                  new Integer(threshold)));
                }
            }
            
            return level;
        }
        
        /**
         * True when the value moved from at-or-above to below the threshold, or from at-or-below
         * to above it. With threshold 50: 50 to 49 is true, 49 to 51 is true, 49 to 50 is false,
         * and 51 to 52 is false.
         */
        private static boolean thresholdCrossed(final int oldValue,
                                                final int newValue,
                                                final int threshold) {
            
            return ( ( ( oldValue >= threshold ) && ( newValue < threshold ) ) |
                     ( ( oldValue <= threshold ) && ( newValue > threshold ) ) );
        }
        
        private SmartHealthAttributesExaminer(final Level level,
                                              final String differences) {
            
            super(level, differences);
        }
    }
    
    /**
     * Resource map for this class's messages and fixed texts.
     */
    private static final ResourceMap RESOURCES;
    
    static {
        // NONE_MESSAGE and NULL_VALUE_TEXT are read from RESOURCES, so RESOURCES must be assigned
        // before them in this block.
        CLASS_NAME = NotificationService.class.getName();
        
        // Uses ManagementServer's class name, the same prefix getLoggerName gives each
        // per-controller logger.
        LOGGER = Logger.getLogger(ManagementServer.class.getName());
        
        RESOURCES = new ResourceMap(NotificationService.class);
        NONE_MESSAGE = RESOURCES.getString("none.message");
        NULL_VALUE_TEXT = RESOURCES.getString("NULL_VALUE_TEXT");
    }
    
    /**
     * Builds the per-controller logger name. The controlled device's name is the fallback. If the
     * NVRAM can be read, the SAS address with colons removed replaces it, so 12:34:56 becomes
     * 123456. The result is ManagementServer's class name, a dot, then that token, which places it
     * under LOGGER's name in the java.util.logging hierarchy.
     */
    private static String getLoggerName(final ExpressSasRaid driver) {
        String deviceName = driver.getControlledDevice().getName();
        SasNvRam nvRam;
        
        try {
            // Requires the driver's NVRAM object to be a SasNvRam; the cast is outside the
            // NvRamException handler.
            nvRam = (SasNvRam)driver.getNvRam();
            deviceName = 
                nvRam.getSasAddress().toString().replace(":", "");
        } catch( NvRamException exception ) {
            LOGGER.warning("No unique token for RAID log: " + exception);
        }
        
        final String loggerName = ManagementServer.class.getName() + '.' + 
                                  deviceName;
        
        return loggerName;
    }
    private final ExpressSasRaid m_driver;
    /**
     * Per-controller logger; every callback checks its level and writes through it.
     */
    private final Logger m_logger;
    private final DriverEventHandler m_owner;
    
    /**
     * Fields are assigned before any listener is registered, so a callback that arrives right
     * after registration finds m_logger set. Registration covers the RAID manager's partition,
     * group and member listeners, its device manager's enclosure slot and device listeners, then
     * the shared health manager.
     */
    public NotificationService(final DriverEventHandler owner,
                               final ExpressSasRaid driver) 
            throws IOException {
        
        m_driver = driver;
        m_logger = Logger.getLogger(getLoggerName(driver));
        m_owner = owner;
        
        final RaidManager raidManager = driver.getRaidManager();
        final DeviceManager deviceManager = raidManager.getDeviceManager();
        raidManager.addPartitionListener(this);
        raidManager.addRaidGroupListener(this);
        raidManager.addRaidMemberListener(this);
        
        deviceManager.addEnclosureSlotListener(this);
        deviceManager.addDeviceListener(this);
        
        DeviceHealthManager.getInstance().addDeviceHealthListener(this);
    }
    
    /**
     * Logged at a fixed INFO level, keyed by the device address.
     */
    public void deviceAdded(final DeviceEvent event) {
        final Level level = Level.INFO;
        if( m_logger.isLoggable(level) ) {
            log(level,
                RESOURCES.getString("device.added.message",
                                    event.getDevice().getAddress()));
        }
    }
    
    /**
     * Only SMART health events are handled; any other kind is reported as unsupported on the class
     * logger. With new data present, a status change is logged first and then attribute
     * differences. With no new data, nothing is logged.
     */
    public void deviceHealthChanged(final DeviceHealthEvent event) {
        if( event instanceof SmartHealthChangedEvent ) {
            final SmartHealthChangedEvent healthEvent = 
                                                  (SmartHealthChangedEvent)event;
            
            final SmartData oldData = healthEvent.getOldData();
            final SmartData newData = healthEvent.getNewData();
            
            if( null != newData ) {
                // Missing old data leaves oldStatus null.
                final Boolean oldStatus = null != oldData ? 
                                              oldData.getSmartStatus() :
                                              null;
                final Boolean newStatus = newData.getSmartStatus();

                // newStatus must be non-null. Its equals returns false against a null old status,
                // so a first reading always enters this branch.
                if( !newStatus.equals(oldStatus) ) {
                    final Level level;
                    // A good status logs at INFO when it follows a known earlier status and at
                    // FINE on first discovery. A failing status is always SEVERE.
                    if( newStatus.booleanValue() ) {
                        level = null != oldStatus ? Level.INFO : Level.FINE;
                    } else {
                        level = Level.SEVERE;
                    }

                    if( m_logger.isLoggable(level) ) {
                        log(
                            level,
                            RESOURCES.getString(
                                    "device.health.status.changed.message",
                                    event.getDevice().getAddress(),
                                    getSmartStatusText(oldStatus),
                                    getSmartStatusText(newStatus)));
                    }
                }
            }

            if( null != newData ) {
                // Passes the event's own data again, the same objects as oldData and newData
                // above, plus the per-id change flags.
                final SmartHealthAttributesExaminer examiner = 
                                     SmartHealthAttributesExaminer.getInstance(
                                                healthEvent.getOldData(),
                                                healthEvent.getNewData(),
                                                healthEvent.getComparisonResults());
                
                if( examiner.hasDifferences() ) {
                    final Level level = examiner.getLevel();
                    if( m_logger.isLoggable(level) ) {
                        log(level,
                            RESOURCES.getString(
                                    "device.health.attributes.changed.message",
                                    event.getDevice().getAddress(),
                                    examiner.getDifferences()));
                    }
                }
            }
        } else {
            LOGGER.severe(RESOURCES.getString(
                              "unsupported.health.event.message",
                              event.getClass()));
        }
    }
    
    /**
     * The level is always INFO. The message is written whenever INFO is loggable, carrying
     * whatever difference text the examiner built.
     */
    public void devicePropertiesChanged(
                             final DevicePropertyEvent event) {
        
        final DevicePropertiesExaminer examiner = 
                                           DevicePropertiesExaminer.getInstance(
                                                    event.getPreviousState(),
                                                    event.getNewState());
        
        final Level level = examiner.getLevel();
        if( m_logger.isLoggable(level) ) {
            log(level,
                RESOURCES.getString("device.propertiesChanged.message",
                                    event.getDevice().getAddress(),
                                    examiner.getDifferences()));
        }
    }
    
    public void deviceRemoved(final DeviceEvent event) {
        final Level level = Level.INFO;
        if( m_logger.isLoggable(level) ) {
            log(level,
                RESOURCES.getString("device.removed.message",
                                    event.getDevice().getAddress()));
        }
    }
    
    /**
     * Logs old and new device status exactly as the event gives them, at a fixed INFO level.
     */
    public void deviceStatusChanged(
                             final DeviceStatusChangeEvent event) {
        
        final Level level = Level.INFO;
        if( m_logger.isLoggable(level) ) {
            log(level,
                RESOURCES.getString("device.statusChanged.message",
                                    event.getDevice().getAddress(),
                                    event.getOldStatus(),
                                    event.getNewStatus()));
        }
    }
    
    /**
     * Identifies the slot by enclosure name and slot number.
     */
    public void enclosureSlotCleared(
                             final EnclosureSlotEvent event) {
        
        final Level level = Level.INFO;
        if( m_logger.isLoggable(Level.INFO) ) {
            log(level,
                RESOURCES.getString(
                        "enclosure.slot.cleared.message",
                        event.getSlot().getEnclosure().getName(),
                        new Integer(event.getSlot().getValue())));
        }
    }
    
    public void enclosureSlotFilled(
                            final EnclosureSlotEvent event) {
        
        final Level level = Level.INFO;
        if( m_logger.isLoggable(level) ) {
            log(level,
                RESOURCES.getString(
                        "enclosure.slot.filled.message",
                        event.getSlot().getEnclosure().getName(),
                        new Integer(event.getSlot().getValue())));
        }
    }
    
    public ExpressSasRaid getDriver() {
        return m_driver;
    }
    
    public DriverEventHandler getOwner() {
        return m_owner;
    }
    
    /**
     * The level follows the group's status when found: OFFLINE is SEVERE, DEGRADED or NEW is
     * WARNING, and anything else is INFO.
     */
    public void groupCreated(final RaidGroupEvent rge) {
        final RaidGroup raidGroup = rge.getGroup();
        final RaidGroup.Attributes raidGroupAttributes = 
                                               raidGroup.getAttributes();
        final RaidGroup.Status raidGroupStatus = 
                                       raidGroupAttributes.getStatus();
        
        final Level level;
        if( RaidGroup.Status.OFFLINE == raidGroupStatus ) {
            level = Level.SEVERE;
        } else if( ( RaidGroup.Status.DEGRADED == raidGroupStatus ) ||
                   ( RaidGroup.Status.NEW == raidGroupStatus ) ) {
            
            level = Level.WARNING;
        } else {
            level = Level.INFO;
        }

        if( m_logger.isLoggable(level) ) {
            // An empty feature set prints NONE_MESSAGE instead of an empty collection.
            final Set<RaidGroup.Feature> features = 
                                raidGroupAttributes.getEnabledFeatures();
            
            log(level,
                RESOURCES.getString(
                        "group.discovered.message",
                        raidGroup.getName(),
                        raidGroupStatus,
                        raidGroupAttributes.getType(),
                        raidGroupAttributes.getCapacity(),
                        features.size() > 0 ? features : NONE_MESSAGE));
        }
    }
    
    /**
     * Group removal always logs at WARNING.
     */
    public void groupDeleted(final RaidGroupEvent rge) {
        final Level level = Level.WARNING;
        if( m_logger.isLoggable(level) ) {
            log(level,
                RESOURCES.getString("group.removed.message",
                                    rge.getGroup().getName()));
        }
    }
    
    /**
     * Called by the RAID event source, and also by groupReconfigured when the operation reference
     * changes. The status chooses the message. Progress messages carry type, state and progress.
     * Started messages carry type and progress. Stopped messages carry type, state and progress.
     * Complete messages carry only the type.
     */
    public void groupOperationChanged(
                                  final RaidGroup raidGroup,
                                  final RaidOperation oldOperation,
                                  final RaidOperation newOperation) {
        
        final RaidOperationExaminer examiner = 
                                        RaidGroupOperationExaminer.getInstance(
                                                   oldOperation, 
                                                   newOperation, 
                                                   raidGroup);
        
        final Level level = examiner.getLevel();
        if( m_logger.isLoggable(level) ) {
            // Every RaidOperationStatus value has a case, so each loggable change writes exactly
            // one message.
            switch( examiner.getStatus() ) {
                case IN_PROGRESS :
                    log(
                        level,
                        RESOURCES.getString(
                                "group.operation.progress.message",
                                raidGroup.getName(),
                                examiner.getType(),
                                examiner.getState(),
                                examiner.getProgress()));
                    break;
                case STARTED :
                    log(
                        level,
                        RESOURCES.getString(
                                "group.operation.started.message",
                                raidGroup.getName(),
                                examiner.getType(),
                                examiner.getProgress()));
                    break;
                case STOPPED :
                    log(
                        level,
                        RESOURCES.getString(
                                "group.operation.stopped.message",
                                raidGroup.getName(),
                                examiner.getType(),
                                examiner.getState(),
                                examiner.getProgress()));
                    break;
                case COMPLETE :
                    log(
                        level,
                        RESOURCES.getString(
                                "group.operation.complete.message",
                                raidGroup.getName(),
                                examiner.getType()));
                    break;
            }
        }
    }
    
    public void groupReconfigured(final RaidGroupPropertyEvent rgpe) {
        final RaidGroup.Attributes oldAttributes = rgpe.getPreviousState();
        final RaidGroup.Attributes newAttributes = rgpe.getNewState();
        // Stripe width and span depth are compared only when FINE is loggable.
        final RaidGroupAttributesExaminer examiner = 
                     RaidGroupAttributesExaminer.getInstance(
                                             oldAttributes,
                                             newAttributes,
                                             m_logger.isLoggable(Level.FINE));
        
        final Level level = examiner.getLevel();
        if( m_logger.isLoggable(level) &&
            examiner.hasDifferences() ) {
            
            log(level,
                RESOURCES.getString(
                        "group.reconfigured.message",
                        rgpe.getGroup().getName(),
                        examiner.getDifferences()));
        }
        
        // Compared by reference, not equals, so a new operation object with the same content still
        // counts as a change and goes through the operation examiner.
        if( oldAttributes.getOperation() != newAttributes.getOperation() ) {
            groupOperationChanged(
                rgpe.getGroup(), 
                oldAttributes.getOperation(), 
                newAttributes.getOperation());
        }
    }
    
    /**
     * Going OFFLINE during an erase, advanced or express initialization, or pattern write is
     * reported at INFO and names the operation type. Other transitions get a level from the new
     * status: OFFLINE or UNKNOWN is SEVERE, DEGRADED or NEW is WARNING, and the rest is INFO.
     */
    public void groupStatusChanged(final RaidGroupStatusEvent rgse) {
        final RaidGroup.Status oldStatus = rgse.getOldStatus();
        final RaidGroup.Status newStatus = rgse.getNewStatus();
        final RaidOperation operation = 
                                rgse.getGroup().getAttributes().getOperation();
        
        // Null when the group has no operation; null matches none of the listed types, so the
        // general branch is taken.
        final RaidOperation.Type operationType;
        if( null != operation ) {
            operationType = operation.getType();
        } else {
            operationType = null;
        }
        
        if( ( RaidGroup.Status.OFFLINE == newStatus ) &&
                    ( ( RaidOperation.Type.ERASE == operationType ) ||
                      ( RaidOperation.Type.INIT_ADVANCED == operationType ) ||
                      ( RaidOperation.Type.INIT_EXPRESS == operationType ) ||
                      ( RaidOperation.Type.WRITE_PATTERN == operationType ) ) ) {

            final Level level = Level.INFO;
            if( m_logger.isLoggable(level) ) {
                log(
                    level,
                    RESOURCES.getString("group.status.changed.2.message",
                                        rgse.getGroup().getName(),
                                        oldStatus,
                                        newStatus,
                                        operationType));
            }
        } else {
            final Level level;
            if( ( RaidGroup.Status.OFFLINE == newStatus ) || 
                ( RaidGroup.Status.UNKNOWN == newStatus ) ) {
                
                level = Level.SEVERE;
            } else if( ( RaidGroup.Status.DEGRADED == newStatus ) ||
                       ( RaidGroup.Status.NEW == newStatus ) ) {
                
                level = Level.WARNING;
            } else {
                level = Level.INFO;
            }

            if( m_logger.isLoggable(level) ) {
                log(
                    level,
                    RESOURCES.getString("group.status.changed.1.message",
                                        rgse.getGroup().getName(),
                                        oldStatus,
                                        newStatus));
            }
        }
    }
    
    /**
     * The member is identified by its group's name and its index within the group.
     */
    public void memberAdded(final RaidMemberEvent rme) {
        final Level level = Level.INFO;
        if( m_logger.isLoggable(level) ) {
            log(level,
                RESOURCES.getString("member.added.message",
                                    rme.getMember().getGroup().getName(),
                                    new Integer(rme.getMember().getIndex())));
        }
    }
    
    /**
     * Classifies the member's operation change. In-progress updates are written only when progress
     * is valid. Started picks between a message with progress and one without. Completion names
     * only the type.
     */
    public void memberRebuildStateChanged(final RaidMemberRebuildEvent rmre) {
        final RaidMember raidMember = rmre.getMember();
        final RaidMemberOperationExaminer examiner = 
                                       RaidMemberOperationExaminer.getInstance(
                                                               rmre.getOldState(),
                                                               rmre.getNewState());
        
        final Level level = examiner.getLevel();
        if( m_logger.isLoggable(level) ) {
            switch( examiner.getStatus() ) {
                case IN_PROGRESS :
                    // Progress lines for an UNKNOWN operation type are dropped entirely rather
                    // than logged without progress.
                    if( examiner.isProgressValid() ) {
                        log(
                            level,
                            RESOURCES.getString(
                                    "member.operation.progress.message",
                                    raidMember.getGroup().getName(),
                                    new Integer(raidMember.getIndex()),
                                    examiner.getType(),
                                    examiner.getState(),
                                    examiner.getProgress()));
                    }
                    break;
                case STARTED :
                    // A known operation type gets the variant that includes the starting progress;
                    // UNKNOWN gets the short variant.
                    if( examiner.isProgressValid() ) {
                        log(
                            level,
                            RESOURCES.getString(
                                    "member.operation.started.2.message",
                                    raidMember.getGroup().getName(),
                                    new Integer(raidMember.getIndex()),
                                    examiner.getType(),
                                    examiner.getProgress()));
                    } else {
                        log(
                            level,
                            RESOURCES.getString(
                                    "member.operation.started.1.message",
                                    raidMember.getGroup().getName(),
                                    new Integer(raidMember.getIndex()),
                                    examiner.getType()));
                    }
                    break;
                case STOPPED :
                    if( examiner.isProgressValid() ) {
                        log(
                            level,
                            RESOURCES.getString("member.operation.stopped.2.message",
                                                raidMember.getGroup().getName(),
                                                new Integer(raidMember.getIndex()),
                                                examiner.getType(),
                                                examiner.getState(),
                                                examiner.getProgress()));
                    } else {
                        log(
                            level,
                            RESOURCES.getString("member.operation.stopped.1.message",
                                                raidMember.getGroup().getName(),
                                                new Integer(raidMember.getIndex()),
                                                examiner.getType(),
                                                examiner.getState()));
                    }
                    break;
                case COMPLETE :
                    log(
                        level,
                        RESOURCES.getString(
                                "member.operation.complete.message",
                                raidMember.getGroup().getName(),
                                new Integer(raidMember.getIndex()),
                                examiner.getType()));
                    break;
            }
        }
    }
    
    public void memberRemoved(final RaidMemberEvent rme) {
        final Level level = Level.INFO;
        if( m_logger.isLoggable(level) ) {
            log(level,
                RESOURCES.getString("member.remove.message",
                                    rme.getMember().getGroup().getName(),
                                    new Integer(rme.getMember().getIndex())));
        }
    }
    
    /**
     * Any status other than ONLINE is logged at WARNING. ONLINE, including a return to it, is
     * logged at INFO.
     */
    public void memberStatusChanged(final RaidMemberStatusEvent rmse) {
        final RaidMember.Status newStatus = rmse.getNewStatus();
        final Level level = RaidMember.Status.ONLINE != newStatus ? 
                                Level.WARNING : 
                                Level.INFO;
        
        if( m_logger.isLoggable(level) ) {
            log(level,
                RESOURCES.getString("member.status.changed.message",
                                    rmse.getMember().getGroup().getName(),
                                    new Integer(rmse.getMember().getIndex()),
                                    rmse.getOldStatus(),
                                    rmse.getNewStatus()));
        }
    }
    
    public void partitionCreated(final PartitionEvent pe) {
        final Level level = Level.INFO;
        if( m_logger.isLoggable(level) ) {
            log(level,
                RESOURCES.getString("partition.discovered.message",
                                    pe.getPartition().getGroup().getName(),
                                    new Integer(pe.getPartition().getIndex())));
        }
    }
    
    public void partitionDeleted(final PartitionEvent pe) {
        final Level level = Level.INFO;
        if( m_logger.isLoggable(level) ) {
            log(level,
                RESOURCES.getString("partition.removed.message",
                                    pe.getPartition().getGroup().getName(),
                                    new Integer(pe.getPartition().getIndex())));
        }
    }
    
    /**
     * Includes the LUN's target and value as the mapped address alongside the partition's group
     * and index.
     */
    public void partitionMapped(final PartitionMapEvent pme) {
        final Level level = Level.INFO;
        if( m_logger.isLoggable(level) ) {
            final Lun lun = pme.getLun();
            
            log(level,
                RESOURCES.getString(
                        "partition.mapped.message",
                        pme.getPartition().getGroup().getName(),
                        new Integer(pme.getPartition().getIndex()),
                        new Integer(lun.getTarget()),
                        new Long(lun.getValue())));
        }
    }
    
    /**
     * Direction and size are passed separately. A delta of -2048 gives -1 and 2048, +512 gives 1
     * and 512, and zero gives 0 and 0. The resource text words growth and shrinkage from the sign.
     */
    public void partitionResized(final PartitionResizeEvent pre) {
        final Level level = Level.INFO;
        if( m_logger.isLoggable(level) ) {
            log(level,
                RESOURCES.getString(
                        "partition.resized.message",
                        pre.getPartition().getGroup().getName(),
                        new Integer(pre.getPartition().getIndex()),
                        new Integer(Long.signum(pre.getDelta())),
                        new Long(Math.abs(pre.getDelta()))));
        }
    }
    
    public void partitionUnmapped(final PartitionMapEvent pme) {
        final Level level = Level.INFO;
        if( m_logger.isLoggable(level) ) {
            final Lun lun = pme.getLun();
            
            log(level,
                RESOURCES.getString(
                            "partition.unmapped.message",
                            pme.getPartition().getGroup().getName(),
                            new Integer(pme.getPartition().getIndex()),
                            new Integer(lun.getTarget()),
                            new Long(lun.getValue())));
        }
    }
    
    /**
     * true maps to the normal text, false to the exceeded text, and null (no earlier reading) to
     * NULL_VALUE_TEXT.
     */
    private String getSmartStatusText(final Boolean status) {
        return null != status ?
                   ( status.booleanValue() ?
                         RESOURCES.getString("device.health.status.normal") :
                         RESOURCES.getString("device.health.status.exceeded") ) :
                   NULL_VALUE_TEXT;
    }
    
    /**
     * Builds the record by hand so it carries the per-controller logger name and this class as its
     * source, with "log" as the method name. Every caller passes only a message already formatted
     * by RESOURCES.getString, so the parameter array is empty. Standard java.util.logging
     * formatters then print the message unchanged.
     */
    private void log(
                  final Level level,
                  final String message,
                  final Object... parameters) {
        
        final LogRecord record = new LogRecord(level, message);
        record.setLoggerName(m_logger.getName());
        record.setSourceClassName(CLASS_NAME);
        record.setSourceMethodName("log");
        record.setParameters(parameters);
        
        // Goes through m_logger, so its level, filter and handlers apply. By default the record
        // also propagates to handlers of parent loggers such as LOGGER's.
        m_logger.log(record);
    }
}
