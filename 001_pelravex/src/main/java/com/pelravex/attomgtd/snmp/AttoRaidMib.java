/*
 * Publishes RAID adapter state as SNMP tables through SNMP4J: one table each for units, RAID
 * groups, partitions, group members, disks and pass-through devices, plus the RAID group
 * notifications. The factory constructor builds all six tables, registerMOs exposes them, and
 * callers then feed hardware changes through the add and remove methods, which build each row
 * index from a unit index plus a group name, a member or partition index, or a per-table counter
 * value. Rows keep a driver, group, partition, member or device as their user object and compute
 * every column from it on each read, mostly through the static getValue helpers of the nested
 * convention classes. A static map from each disk or device to its row index lets member rows
 * report disk numbers, and the static factory field is shared by every instance and by the
 * convention classes. The notification methods check each binding's column OID and index before
 * sending, and the binding helpers build bindings in the form those checks accept.
 */
package com.pelravex.attomgtd.snmp;

import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.hba.vda.CLI;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.HotSpare;
import com.pelravex.vda.Lun;
import com.pelravex.vda.Partition;
import com.pelravex.vda.PassthruDevice;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.SasDevice;
import com.pelravex.vda.ScsiDevice;
import com.pelravex.vda.Unallocated;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOAccess;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.NotificationOriginator;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOMutableColumn;
import org.snmp4j.agent.mo.MOMutableTableModel;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableModel;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.mo.MOTableRowFilter;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.agent.mo.snmp.smi.Constraint;
import org.snmp4j.agent.mo.snmp.smi.ConstraintsImpl;
import org.snmp4j.agent.mo.snmp.smi.EnumerationConstraint;
import org.snmp4j.agent.mo.snmp.smi.ValueConstraint;
import org.snmp4j.agent.mo.snmp.smi.ValueConstraintValidator;
import org.snmp4j.agent.mo.snmp.tc.TextualConvention;
import org.snmp4j.agent.mo.snmp.tc.TruthValueTC;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

class AttoRaidMib implements MOGroup {

    /**
     * Used by UnitEntryRow to log NVRAM and CLI failures, and by addDisk and addDevice to report a
     * device that already had an entry in deviceIndexes.
     */
    private static final LogAdapter LOGGER = LogFactory.getLogger(AttoRaidMib.class);
    
    /**
     * Initial values for every row built around a user object; such rows store no cell values of
     * their own, because each row class overrides getValue and computes every column from the user
     * object when it is read.
     */
    private static final Variable[] EMPTY_VARS = new Variable[0];

    // Factory
    private static MOFactory moFactory;

    /**
     * The notification OIDs below share one prefix and differ only in their last arc, 1 through
     * 10; each rgNotify method sends exactly one of them after checking its bindings.
     */
    public static final OID OID_RG_NOTIFY_CREATED = new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,2,2,0,1});
    
    /**
     * Holds the same arcs as OID_UNIT_NUMBER, column 1 of the unit table; getUnitNumberBinding
     * appends the unit index to it, and the notification checks strip the column prefix again to
     * validate what remains as a unit index.
     */
    public static final OID OID_TRAP_VAR_UNIT_NUMBER = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,3,1,1});
    /**
     * Column 5 of the unit table, the address column, which sits at array position 4;
     * getUnitAddressBinding appends the unit index to this OID.
     */
    public static final OID OID_TRAP_VAR_UNIT_ADDRESS = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,3,1,5});
    /**
     * Holds the same arcs as OID_RG_NAME, column 2 of the RAID group table; a binding under it
     * must end in a full group index, the unit number followed by the length-prefixed group name.
     */
    public static final OID OID_TRAP_VAR_RG_NAME = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,4,1,2});

    public static final OID OID_RG_NOTIFY_DELETED = new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,2,2,0,2});
    
    /**
     * The online, offline and degraded notifications each carry a fourth binding under
     * OID_TRAP_VAR_RG_STATUS in addition to unit number, unit address and group name.
     */
    public static final OID OID_RG_NOTIFY_GROUP_ONLINE = new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,2,2,0,3});
    /**
     * Column 3 of the RAID group table; getStatusBinding pairs it with a group index and the
     * status text from RaidStatusTC.
     */
    public static final OID OID_TRAP_VAR_RG_STATUS = 
            new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,4,1,3});

    public static final OID OID_RG_NOTIFY_GROUP_OFFLINE = new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,2,2,0,4});

    public static final OID OID_RG_NOTIFY_GROUP_DEGRADED = new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,2,2,0,5});

    /**
     * The started, stopped, done, restarted and faulted notifications carry their fourth binding
     * under OID_TRAP_VAR_RG_OPERATION instead of the status OID.
     */
    public static final OID OID_RG_NOTIFY_OP_STARTED = new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,2,2,0,6});
    /**
     * Column 19 of the RAID group table, the operation type; getOperationBinding fills its value
     * from RaidOperationTC, which gives None when no operation is running.
     */
    public static final OID OID_TRAP_VAR_RG_OPERATION = 
            new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,4,1,19});

    public static final OID OID_RG_NOTIFY_OP_STOPPED = new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,2,2,0,7});

    public static final OID OID_RG_NOTIFY_OP_DONE = new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,2,2,0,8});

    public static final OID OID_RG_NOTIFY_OP_RESTARTED = new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,2,2,0,9});

    public static final OID OID_RG_NOTIFY_OP_FAULTED = new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,2,2,0,10});

    /**
     * Module and convention names passed to the factory when columns are built; a column names a
     * convention by module string plus name, so each pair must match what one convention class
     * returns from getModuleName and getName for the lookup to find it.
     */
    private static final String TC_MODULE_ATTO_RAID_MIB = "ATTO-RAID-MIB";
    /**
     * Standard conventions such as DisplayString and TruthValue are looked up under this module
     * name rather than the local module constant above.
     */
    private static final String TC_MODULE_SNMPV2_TC = "SNMPv2-TC";
    private static final String TC_SERIAL_NUMBER = "SerialNumber";
    private static final String TC_DISPLAY_STRING = "DisplayString";
    private static final String TC_RAID_STATUS = "RaidStatus";
    private static final String TC_CAPACITY = "Capacity";
    private static final String TC_DEVICE_LINK_SPEED = "DeviceLinkSpeed";
    private static final String TC_DEVICE_ADDRESS = "DeviceAddress";
    private static final String TC_RAID_GROUP_LEVEL = "RaidGroupLevel";
    private static final String TC_DEVICE_PROTOCOL = "DeviceProtocol";
    private static final String TC_RAID_OP_STATUS = "RaidOpStatus";
    private static final String TC_RAID_GROUP_OP_PRIORITY = "RaidGroupOpPriority";
    private static final String TC_RAID_OPERATION = "RaidOperation";
    private static final String TC_RAID_GROUP_SPEED_READ = "RaidGroupSpeedRead";
    private static final String TC_UNIT_I_D = "UnitID";
    private static final String TC_RAID_GROUP_NAME = "RaidGroupName";
    private static final String TC_TRUTH_VALUE = "TruthValue";
    private static final String TC_DEVICE_USAGE = "DeviceUsage";
    private static final String TC_RAID_OP_PROGRESS = "RaidOpProgress";

    // OID Definitions
    public static final OID OID_UNIT_ENTRY = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,3,1});

    /**
     * Column 1 of the unit table; its OID is also given to the unit-number sub-index that begins
     * the index of every table built in this class.
     */
    public static final OID OID_UNIT_NUMBER = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,3,1,1});
    /**
     * COL_ constants are the column sub-identifiers under each entry OID and start at 1.
     */
    public static final int COL_UNIT_NUMBER = 1;
    public static final int COL_UNIT_NAME = 2;
    public static final int COL_UNIT_MODEL = 3;
    public static final int COL_UNIT_SERIAL_NUM = 4;
    public static final int COL_UNIT_ADDRESS = 5;
    public static final int COL_UNIT_FW_VERSION = 6;

    /**
     * IDX_ constants are zero-based positions in the column array and in the row's getValue
     * switch; for the unit table each is its COL_ value minus one.
     */
    public static final int IDX_UNIT_NUMBER = 0;
    public static final int IDX_UNIT_NAME = 1;
    public static final int IDX_UNIT_MODEL = 2;
    public static final int IDX_UNIT_SERIAL_NUM = 3;
    public static final int IDX_UNIT_ADDRESS = 4;
    public static final int IDX_UNIT_FW_VERSION = 5;

    /**
     * Index parts, index, table and model of the unit table, all filled by createUnitEntry;
     * addUnit and the notification checks read the index, and addUnit, removeUnit and
     * getUnitAddressBinding go through the table.
     */
    private MOTableSubIndex[] unitEntryIndexes;
    private MOTableIndex unitEntryIndex;
    private MOTable unitEntry;
    private MOTableModel unitEntryModel;

    /**
     * Entry OID of the RAID group table; a column OID is this plus the column number, which is how
     * OID_RG_NAME below is its column 2.
     */
    public static final OID OID_RAID_GROUP_ENTRY = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,4,1});

    public static final OID OID_RG_NAME = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,4,1,2});
    /**
     * RAID group columns 1 to 21 in MIB order; column 1 repeats the unit number that also begins
     * the row index.
     */
    public static final int COL_RG_UNIT_NUMBER = 1;
    public static final int COL_RG_NAME = 2;
    public static final int COL_RG_STATUS = 3;
    public static final int COL_RG_LEVEL = 4;
    public static final int COL_RG_PARTITIONS = 5;
    public static final int COL_RG_INTERLEAVE = 6;
    public static final int COL_RG_CAPACITY = 7;
    public static final int COL_RG_MEMBERS = 8;
    public static final int COL_RG_SECTOR_SIZE = 9;
    public static final int COL_RG_SPAN_DEPTH = 10;
    public static final int COL_RG_MIRROR_WIDTH = 11;
    public static final int COL_RG_STRIPE_WIDTH = 12;
    public static final int COL_RG_AUTO_REBUILD = 13;
    public static final int COL_RG_AUTO_RESUME_REBUILD = 14;
    public static final int COL_RG_DISK_WRITE_CACHE = 15;
    public static final int COL_RG_PREFETCH = 16;
    public static final int COL_RG_SPEED_READ = 17;
    public static final int COL_RG_OP_PRIORITY = 18;
    public static final int COL_RG_OPERATION = 19;
    public static final int COL_RG_OP_STATUS = 20;
    public static final int COL_RG_OP_PROGRESS = 21;

    /**
     * Zero-based positions for RaidGroupEntryRow.getValue, each one less than the matching COL_RG_
     * value.
     */
    public static final int IDX_RG_UNIT_NUMBER = 0;
    public static final int IDX_RG_NAME = 1;
    public static final int IDX_RG_STATUS = 2;
    public static final int IDX_RG_LEVEL = 3;
    public static final int IDX_RG_PARTITIONS = 4;
    public static final int IDX_RG_INTERLEAVE = 5;
    public static final int IDX_RG_CAPACITY = 6;
    public static final int IDX_RG_MEMBERS = 7;
    public static final int IDX_RG_SECTOR_SIZE = 8;
    public static final int IDX_RG_SPAN_DEPTH = 9;
    public static final int IDX_RG_MIRROR_WIDTH = 10;
    public static final int IDX_RG_STRIPE_WIDTH = 11;
    public static final int IDX_RG_AUTO_REBUILD = 12;
    public static final int IDX_RG_AUTO_RESUME_REBUILD = 13;
    public static final int IDX_RG_DISK_WRITE_CACHE = 14;
    public static final int IDX_RG_PREFETCH = 15;
    public static final int IDX_RG_SPEED_READ = 16;
    public static final int IDX_RG_OP_PRIORITY = 17;
    public static final int IDX_RG_OPERATION = 18;
    public static final int IDX_RG_OP_STATUS = 19;
    public static final int IDX_RG_OP_PROGRESS = 20;

    /**
     * RAID group table parts; its index is unit number then group name, and
     * newRaidGroupEntryIndex, the notification checks and removeUnit's clear all work against
     * these fields.
     */
    private MOTableSubIndex[] raidGroupEntryIndexes;
    private MOTableIndex raidGroupEntryIndex;
    private MOTable raidGroupEntry;
    private MOTableModel raidGroupEntryModel;

    /**
     * Entry OID of the partition table, whose index extends the group index with the partition's
     * own index.
     */
    public static final OID OID_RAID_PARTITION_ENTRY = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,5,1});

    /**
     * Column 3 of the partition table, also used as the third sub-index after unit number and
     * group name.
     */
    public static final OID OID_RP_I_D = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,5,1,3});
    public static final int COL_RP_UNIT_NUMBER = 1;
    public static final int COL_RP_GROUP_NAME = 2;
    public static final int COL_RP_I_D = 3;
    public static final int COL_RP_HOST_ADDR = 4;
    public static final int COL_RP_SERIAL_NUMBER = 5;
    public static final int COL_RP_CAPACITY = 6;
    public static final int COL_RP_SECTOR_SIZE = 7;
    public static final int COL_RP_WRITE_CACHE = 8;

    /**
     * Positions in RaidPartitionEntryRow.getValue; each is the COL_RP_ value minus one.
     */
    public static final int IDX_RP_UNIT_NUMBER = 0;
    public static final int IDX_RP_GROUP_NAME = 1;
    public static final int IDX_RP_I_D = 2;
    public static final int IDX_RP_HOST_ADDR = 3;
    public static final int IDX_RP_SERIAL_NUMBER = 4;
    public static final int IDX_RP_CAPACITY = 5;
    public static final int IDX_RP_SECTOR_SIZE = 6;
    public static final int IDX_RP_WRITE_CACHE = 7;

    /**
     * Partition table parts; addPartition and removePartition reach rows through the table using
     * indexes from newPartitionEntryIndex.
     */
    private MOTableSubIndex[] raidPartitionEntryIndexes;
    private MOTableIndex raidPartitionEntryIndex;
    private MOTable raidPartitionEntry;
    private MOTableModel raidPartitionEntryModel;

    public static final OID OID_RAID_MEMBER_ENTRY = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,6,1});

    /**
     * Column 3 of the member table and the third sub-index; the index holds the member's own
     * index, while getRmMemberNumber reports that index plus one.
     */
    public static final OID OID_RM_MEMBER_NUMBER = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,6,1,3});
    public static final int COL_RM_UNIT_NUMBER = 1;
    public static final int COL_RM_GROUP_NAME = 2;
    public static final int COL_RM_MEMBER_NUMBER = 3;
    public static final int COL_RM_STATE = 4;
    public static final int COL_RM_OPERATION = 5;
    public static final int COL_RM_OP_STATUS = 6;
    public static final int COL_RM_OP_PROGRESS = 7;
    public static final int COL_RM_DISK_NUMBER = 8;

    /**
     * Positions in RaidMemberEntryRow.getValue; each is the COL_RM_ value minus one.
     */
    public static final int IDX_RM_UNIT_NUMBER = 0;
    public static final int IDX_RM_GROUP_NAME = 1;
    public static final int IDX_RM_MEMBER_NUMBER = 2;
    public static final int IDX_RM_STATE = 3;
    public static final int IDX_RM_OPERATION = 4;
    public static final int IDX_RM_OP_STATUS = 5;
    public static final int IDX_RM_OP_PROGRESS = 6;
    public static final int IDX_RM_DISK_NUMBER = 7;

    /**
     * Member table parts; rows are added by addMember, directly or through addGroup, and removed
     * by removeMember, removeGroup or removeUnit.
     */
    private MOTableSubIndex[] raidMemberEntryIndexes;
    private MOTableIndex raidMemberEntryIndex;
    private MOTable raidMemberEntry;
    private MOTableModel raidMemberEntryModel;

    public static final OID OID_DISK_ENTRY = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,7,1});

    /**
     * Column 1 of the disk table and its second sub-index; addDisk fills it from diskEntryCounter,
     * so a disk row index is the unit number followed by a counter value.
     */
    public static final OID OID_DSK_NUMBER = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,7,1,1});
    public static final int COL_DSK_NUMBER = 1;
    public static final int COL_DSK_UNIT_NUMBER = 2;
    public static final int COL_DSK_HOST_ADDR = 3;
    public static final int COL_DSK_DEV_ADDR = 4;
    public static final int COL_DSK_USED_BY = 5;
    public static final int COL_DSK_RG_NAME = 6;
    public static final int COL_DSK_VENDOR = 7;
    public static final int COL_DSK_PRODUCT = 8;
    public static final int COL_DSK_REVISION = 9;
    public static final int COL_DSK_SERIAL_NUMBER = 10;
    public static final int COL_DSK_CAPACITY = 11;
    public static final int COL_DSK_SECTOR_SIZE = 12;
    public static final int COL_DSK_LINK_SPEED = 13;
    public static final int COL_DSK_DEVICE_PROTOCOL = 14;

    /**
     * Positions in DiskEntryRow.getValue; each is the COL_DSK_ value minus one.
     */
    public static final int IDX_DSK_NUMBER = 0;
    public static final int IDX_DSK_UNIT_NUMBER = 1;
    public static final int IDX_DSK_HOST_ADDR = 2;
    public static final int IDX_DSK_DEV_ADDR = 3;
    public static final int IDX_DSK_USED_BY = 4;
    public static final int IDX_DSK_RG_NAME = 5;
    public static final int IDX_DSK_VENDOR = 6;
    public static final int IDX_DSK_PRODUCT = 7;
    public static final int IDX_DSK_REVISION = 8;
    public static final int IDX_DSK_SERIAL_NUMBER = 9;
    public static final int IDX_DSK_CAPACITY = 10;
    public static final int IDX_DSK_SECTOR_SIZE = 11;
    public static final int IDX_DSK_LINK_SPEED = 12;
    public static final int IDX_DSK_DEVICE_PROTOCOL = 13;

    /**
     * Disk table parts; rows are found again through deviceIndexes, since their counter-based
     * index cannot be rebuilt from the disk.
     */
    private MOTableSubIndex[] diskEntryIndexes;
    private MOTableIndex diskEntryIndex;
    private MOTable diskEntry;
    private MOTableModel diskEntryModel;

    public static final OID OID_DEVICE_ENTRY = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,8,1});

    /**
     * Column 1 of the device table serves only as its second sub-index and has no entry in the
     * column array, which is why the COL_DEV_ constants below start at 2.
     */
    public static final OID OID_DEV_NUMBER = 
        new OID(new int[]{1,3,6,1,4,1,4547,2,1,1,8,1,1});
    /**
     * Device column sub-identifiers start at 2, so the matching IDX_DEV_ position is two less:
     * COL_DEV_TYPE 5 sits at position 3.
     */
    public static final int COL_DEV_UNIT_NUMBER = 2;
    public static final int COL_DEV_HOST_ADDR = 3;
    public static final int COL_DEV_DEV_ADDR = 4;
    public static final int COL_DEV_TYPE = 5;
    public static final int COL_DEV_VENDOR = 6;
    public static final int COL_DEV_PRODUCT = 7;
    public static final int COL_DEV_REVISION = 8;
    public static final int COL_DEV_SERIAL_NUMBER = 9;
    public static final int COL_DEV_LINK_SPEED = 10;
    public static final int COL_DEV_DEVICE_PROTOCOL = 11;

    /**
     * Positions in DeviceEntryRow.getValue, running 0 to 9 for columns 2 to 11.
     */
    public static final int IDX_DEV_UNIT_NUMBER = 0;
    public static final int IDX_DEV_HOST_ADDR = 1;
    public static final int IDX_DEV_DEV_ADDR = 2;
    public static final int IDX_DEV_TYPE = 3;
    public static final int IDX_DEV_VENDOR = 4;
    public static final int IDX_DEV_PRODUCT = 5;
    public static final int IDX_DEV_REVISION = 6;
    public static final int IDX_DEV_SERIAL_NUMBER = 7;
    public static final int IDX_DEV_LINK_SPEED = 8;
    public static final int IDX_DEV_DEVICE_PROTOCOL = 9;

    /**
     * Device table parts, filled by createDeviceEntry and used by addDevice, removeDevice and
     * removeUnit.
     */
    private MOTableSubIndex[] deviceEntryIndexes;
    private MOTableIndex deviceEntryIndex;
    private MOTable deviceEntry;
    private MOTableModel deviceEntryModel;
    
    /**
     * Maps each disk or pass-through device to the row index it was given, so member rows can look
     * up a disk number and removeDisk and removeDevice can find the row to drop. Being static, the
     * one map is shared by every instance of this class; keys compare by the device objects' own
     * equality.
     */
    private static final Map<Device,OID> deviceIndexes = new HashMap<Device,OID>();

    /**
     * Each counter hands out the next index value starting at 0; units, disks and devices are
     * numbered independently, and a removed row's value is not handed out again until the counter
     * wraps.
     */
    private final UnsignedInteger32Counter unitEntryCounter = new UnsignedInteger32Counter();
    private final UnsignedInteger32Counter diskEntryCounter = new UnsignedInteger32Counter();
    private final UnsignedInteger32Counter deviceEntryCounter = new UnsignedInteger32Counter();

    /**
     * Sets the shared factory without building any tables, so the table fields stay null until
     * createMO runs; registerMOs and the add methods need createMO to have been called first.
     */
    protected AttoRaidMib() {
        moFactory = DefaultMOFactory.getInstance();
    }

    /**
     * Stores the factory in the static field before building, because the convention classes
     * create their scalars and columns through that same static field; the latest instance built
     * sets it for all of them.
     */
    public AttoRaidMib(MOFactory moFactory) {
        AttoRaidMib.moFactory = moFactory;
        createMO(moFactory);
    }

    /**
     * Conventions are added before any table so that a column naming one by module and name can
     * find it in the factory; each create method then fills its own index, model and table fields,
     * and none depends on another's output.
     */
    protected void createMO(MOFactory moFactory) {
        addTCsToFactory(moFactory);
        createUnitEntry(moFactory);
        createRaidGroupEntry(moFactory);
        createRaidPartitionEntry(moFactory);
        createRaidMemberEntry(moFactory);
        createDiskEntry(moFactory);
        createDeviceEntry(moFactory);
    }

    private void createUnitEntry(MOFactory moFactory) {
        // One sub-index: the unit number as an unsigned 32-bit value exactly one sub-identifier
        // long, since its minimum and maximum length are both 1.
        this.unitEntryIndexes = new MOTableSubIndex[] {
          moFactory.createSubIndex(OID_UNIT_NUMBER, SMIConstants.SYNTAX_UNSIGNED_INTEGER32, 1, 1)
        };
        // Built non-implied, like every index in this class; for a lone number this makes no
        // difference to the encoding.
        this.unitEntryIndex = moFactory.createIndex(this.unitEntryIndexes,
                                                 false);
        // Six columns, matching UnitEntryRow.size() and the IDX_UNIT_ constants; every column is
        // read-only, so requests can read but not set them.
        MOColumn[] unitEntryColumns = new MOColumn[6];
        unitEntryColumns[0] = moFactory.createColumn(1, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        // The name, model and serial columns all name the UnitID convention, while the address
        // column names DeviceAddress and the firmware column the standard DisplayString.
        unitEntryColumns[1] = moFactory.createColumn(2, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_UNIT_I_D);
        unitEntryColumns[2] = moFactory.createColumn(3, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_UNIT_I_D);
        unitEntryColumns[3] = moFactory.createColumn(4, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_UNIT_I_D);
        unitEntryColumns[4] = moFactory.createColumn(5, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_DEVICE_ADDRESS);
        unitEntryColumns[5] = moFactory.createColumn(6, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_DISPLAY_STRING);

        // The model holds the rows and the table answers requests from it; addUnit adds rows
        // through the table and removeUnit removes the unit row the same way.
        this.unitEntryModel = moFactory.createTableModel(OID_UNIT_ENTRY, this.unitEntryIndex,
                                                            unitEntryColumns);
        this.unitEntry = moFactory.createTable(OID_UNIT_ENTRY, this.unitEntryIndex, unitEntryColumns,
                                              this.unitEntryModel);

    }
    private void createRaidGroupEntry(MOFactory moFactory) {
        // Two sub-indexes: the unit number and the group name as an OCTET STRING of 1 to 14 bytes,
        // the same bounds RaidGroupNameTC checks.
        this.raidGroupEntryIndexes = new MOTableSubIndex[] {
          moFactory.createSubIndex(OID_UNIT_NUMBER, SMIConstants.SYNTAX_UNSIGNED_INTEGER32, 1, 1),
          moFactory.createSubIndex(OID_RG_NAME, SMIConstants.SYNTAX_OCTET_STRING, 1, 14)
        };
        // Non-implied, so the name is encoded as its length followed by one sub-identifier per
        // byte: unit 0 with name R5 gives index 0.2.82.53.
        this.raidGroupEntryIndex = moFactory.createIndex(this.raidGroupEntryIndexes,
                                                 false);
        // 21 columns, matching RaidGroupEntryRow.size() and the IDX_RG_ positions 0 to 20.
        MOColumn[] raidGroupEntryColumns = new MOColumn[21];
        raidGroupEntryColumns[0] = moFactory.createColumn(1, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        raidGroupEntryColumns[1] = moFactory.createColumn(2, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_GROUP_NAME);
        // Status is exposed as text under the RaidStatus convention, filled from the status enum's
        // toString.
        raidGroupEntryColumns[2] = moFactory.createColumn(3, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_STATUS);
        // Level is an INTEGER built through RaidGroupLevelTC, whose getValue reports -1 for any
        // type it does not list.
        raidGroupEntryColumns[3] = moFactory.createColumn(4, SMIConstants.SYNTAX_INTEGER,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_GROUP_LEVEL);
        raidGroupEntryColumns[4] = moFactory.createColumn(5, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        raidGroupEntryColumns[5] = moFactory.createColumn(6, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        raidGroupEntryColumns[6] = moFactory.createColumn(7, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_CAPACITY);
        raidGroupEntryColumns[7] = moFactory.createColumn(8, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        raidGroupEntryColumns[8] = moFactory.createColumn(9, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        raidGroupEntryColumns[9] = moFactory.createColumn(10, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        raidGroupEntryColumns[10] = moFactory.createColumn(11, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        raidGroupEntryColumns[11] = moFactory.createColumn(12, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        // Columns 13 to 15 are SNMPv2 TruthValue flags, each derived from one feature in the
        // group's enabled feature set.
        raidGroupEntryColumns[12] = moFactory.createColumn(13, SMIConstants.SYNTAX_INTEGER,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_TRUTH_VALUE);
        raidGroupEntryColumns[13] = moFactory.createColumn(14, SMIConstants.SYNTAX_INTEGER,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_TRUTH_VALUE);
        raidGroupEntryColumns[14] = moFactory.createColumn(15, SMIConstants.SYNTAX_INTEGER,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_TRUTH_VALUE);
        raidGroupEntryColumns[15] = moFactory.createColumn(16, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        // Speed-read and operation priority are INTEGER enumerations computed from the same
        // feature set as the flags above.
        raidGroupEntryColumns[16] = moFactory.createColumn(17, SMIConstants.SYNTAX_INTEGER,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_GROUP_SPEED_READ);
        raidGroupEntryColumns[17] = moFactory.createColumn(18, SMIConstants.SYNTAX_INTEGER,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_GROUP_OP_PRIORITY);
        // The operation, operation status and progress columns all come from the group's current
        // RaidOperation, reporting None, None and 0 when there is none.
        raidGroupEntryColumns[18] = moFactory.createColumn(19, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_OPERATION);
        raidGroupEntryColumns[19] = moFactory.createColumn(20, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_OP_STATUS);
        raidGroupEntryColumns[20] = moFactory.createColumn(21, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_OP_PROGRESS);

        // The group model also receives member rows' neighbours only indirectly; removeUnit clears
        // it by index prefix, and removeGroup removes single rows through the table.
        this.raidGroupEntryModel = moFactory.createTableModel(OID_RAID_GROUP_ENTRY, this.raidGroupEntryIndex,
                                                            raidGroupEntryColumns);
        this.raidGroupEntry = moFactory.createTable(OID_RAID_GROUP_ENTRY, this.raidGroupEntryIndex, raidGroupEntryColumns,
                                              this.raidGroupEntryModel);

    }
    private void createRaidPartitionEntry(MOFactory moFactory) {
        // Partition index: unit number, group name, then the partition's own index as a single
        // unsigned sub-identifier.
        this.raidPartitionEntryIndexes = new MOTableSubIndex[] {
          moFactory.createSubIndex(OID_UNIT_NUMBER, SMIConstants.SYNTAX_UNSIGNED_INTEGER32, 1, 1),
          moFactory.createSubIndex(OID_RG_NAME, SMIConstants.SYNTAX_OCTET_STRING, 1, 14),
          moFactory.createSubIndex(OID_RP_I_D, SMIConstants.SYNTAX_UNSIGNED_INTEGER32, 1, 1)
        };
        this.raidPartitionEntryIndex = moFactory.createIndex(this.raidPartitionEntryIndexes,
                                                 false);
        // Eight columns, matching RaidPartitionEntryRow.size().
        MOColumn[] raidPartitionEntryColumns = new MOColumn[8];
        raidPartitionEntryColumns[0] = moFactory.createColumn(1, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        raidPartitionEntryColumns[1] = moFactory.createColumn(2, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_GROUP_NAME);
        raidPartitionEntryColumns[2] = moFactory.createColumn(3, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        raidPartitionEntryColumns[3] = moFactory.createColumn(4, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_DEVICE_ADDRESS);
        raidPartitionEntryColumns[4] = moFactory.createColumn(5, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_SERIAL_NUMBER);
        raidPartitionEntryColumns[5] = moFactory.createColumn(6, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_CAPACITY);
        raidPartitionEntryColumns[6] = moFactory.createColumn(7, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        // Write-cache flag as a TruthValue, converted from the partition's own setting.
        raidPartitionEntryColumns[7] = moFactory.createColumn(8, SMIConstants.SYNTAX_INTEGER,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_TRUTH_VALUE);

        this.raidPartitionEntryModel = moFactory.createTableModel(OID_RAID_PARTITION_ENTRY, this.raidPartitionEntryIndex,
                                                            raidPartitionEntryColumns);
        this.raidPartitionEntry = moFactory.createTable(OID_RAID_PARTITION_ENTRY, this.raidPartitionEntryIndex, raidPartitionEntryColumns,
                                              this.raidPartitionEntryModel);

    }
    private void createRaidMemberEntry(MOFactory moFactory) {
        // Member index: unit number, group name, then the member's own index as a single unsigned
        // sub-identifier.
        this.raidMemberEntryIndexes = new MOTableSubIndex[] {
          moFactory.createSubIndex(OID_UNIT_NUMBER, SMIConstants.SYNTAX_UNSIGNED_INTEGER32, 1, 1),
          moFactory.createSubIndex(OID_RG_NAME, SMIConstants.SYNTAX_OCTET_STRING, 1, 14),
          moFactory.createSubIndex(OID_RM_MEMBER_NUMBER, SMIConstants.SYNTAX_UNSIGNED_INTEGER32, 1, 1)
        };
        this.raidMemberEntryIndex = moFactory.createIndex(this.raidMemberEntryIndexes,
                                                 false);
        // Eight columns, matching RaidMemberEntryRow.size().
        MOColumn[] raidMemberEntryColumns = new MOColumn[8];
        raidMemberEntryColumns[0] = moFactory.createColumn(1, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        raidMemberEntryColumns[1] = moFactory.createColumn(2, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_GROUP_NAME);
        raidMemberEntryColumns[2] = moFactory.createColumn(3, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        raidMemberEntryColumns[3] = moFactory.createColumn(4, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_STATUS);
        raidMemberEntryColumns[4] = moFactory.createColumn(5, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_OPERATION);
        raidMemberEntryColumns[5] = moFactory.createColumn(6, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_OP_STATUS);
        raidMemberEntryColumns[6] = moFactory.createColumn(7, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_OP_PROGRESS);
        // The disk number column is a signed INTEGER with no convention, which lets
        // RaidMemberEntryRow report -1 for a member whose disk has no row.
        raidMemberEntryColumns[7] = moFactory.createColumn(8, SMIConstants.SYNTAX_INTEGER,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));

        this.raidMemberEntryModel = moFactory.createTableModel(OID_RAID_MEMBER_ENTRY, this.raidMemberEntryIndex,
                                                            raidMemberEntryColumns);
        this.raidMemberEntry = moFactory.createTable(OID_RAID_MEMBER_ENTRY, this.raidMemberEntryIndex, raidMemberEntryColumns,
                                              this.raidMemberEntryModel);

    }
    private void createDiskEntry(MOFactory moFactory) {
        // Disk index: unit number then a value from diskEntryCounter, not any property of the disk
        // itself.
        this.diskEntryIndexes = new MOTableSubIndex[] {
          moFactory.createSubIndex(OID_UNIT_NUMBER, SMIConstants.SYNTAX_UNSIGNED_INTEGER32, 1, 1),
          moFactory.createSubIndex(OID_DSK_NUMBER, SMIConstants.SYNTAX_UNSIGNED_INTEGER32, 1, 1)
        };
        this.diskEntryIndex = moFactory.createIndex(this.diskEntryIndexes,
                                                 false);
        // 14 columns, matching DiskEntryRow.size().
        MOColumn[] diskEntryColumns = new MOColumn[14];
        diskEntryColumns[0] = moFactory.createColumn(1, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        diskEntryColumns[1] = moFactory.createColumn(2, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        diskEntryColumns[2] = moFactory.createColumn(3, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_DEVICE_ADDRESS);
        diskEntryColumns[3] = moFactory.createColumn(4, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_DEVICE_ADDRESS);
        // Usage is an INTEGER from DeviceUsageTC; the group-name column beside it carries a real
        // name only for RAID members.
        diskEntryColumns[4] = moFactory.createColumn(5, SMIConstants.SYNTAX_INTEGER,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_DEVICE_USAGE);
        diskEntryColumns[5] = moFactory.createColumn(6, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_RAID_GROUP_NAME);
        diskEntryColumns[6] = moFactory.createColumn(7, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_DISPLAY_STRING);
        diskEntryColumns[7] = moFactory.createColumn(8, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_DISPLAY_STRING);
        diskEntryColumns[8] = moFactory.createColumn(9, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_DISPLAY_STRING);
        diskEntryColumns[9] = moFactory.createColumn(10, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_DISPLAY_STRING);
        diskEntryColumns[10] = moFactory.createColumn(11, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_CAPACITY);
        diskEntryColumns[11] = moFactory.createColumn(12, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        // Link speed and protocol are enumerated INTEGERs whose allowed values are fixed in
        // DeviceLinkSpeedTC and DeviceProtocolTC.
        diskEntryColumns[12] = moFactory.createColumn(13, SMIConstants.SYNTAX_INTEGER,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_DEVICE_LINK_SPEED);
        diskEntryColumns[13] = moFactory.createColumn(14, SMIConstants.SYNTAX_INTEGER,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_DEVICE_PROTOCOL);

        this.diskEntryModel = moFactory.createTableModel(OID_DISK_ENTRY, this.diskEntryIndex,
                                                            diskEntryColumns);
        this.diskEntry = moFactory.createTable(OID_DISK_ENTRY, this.diskEntryIndex, diskEntryColumns,
                                              this.diskEntryModel);

    }
    private void createDeviceEntry(MOFactory moFactory) {
        // Device index: unit number then a deviceEntryCounter value, numbered separately from
        // disks.
        this.deviceEntryIndexes = new MOTableSubIndex[] {
          moFactory.createSubIndex(OID_UNIT_NUMBER, SMIConstants.SYNTAX_UNSIGNED_INTEGER32, 1, 1),
          moFactory.createSubIndex(OID_DEV_NUMBER, SMIConstants.SYNTAX_UNSIGNED_INTEGER32, 1, 1)
        };
        this.deviceEntryIndex = moFactory.createIndex(this.deviceEntryIndexes,
                                                 false);
        // Ten columns for column IDs 2 to 11; array position 0 is column 2, which is why the
        // IDX_DEV_ positions trail the COL_DEV_ values by two.
        MOColumn[] deviceEntryColumns = new MOColumn[10];
        deviceEntryColumns[0] = moFactory.createColumn(2, SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY));
        deviceEntryColumns[1] = moFactory.createColumn(3, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_DEVICE_ADDRESS);
        deviceEntryColumns[2] = moFactory.createColumn(4, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_DEVICE_ADDRESS);
        // Device type is text rather than a number; DeviceEntryRow.getDevType turns the numeric
        // type code into a name.
        deviceEntryColumns[3] = moFactory.createColumn(5, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_DISPLAY_STRING);
        deviceEntryColumns[4] = moFactory.createColumn(6, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_DISPLAY_STRING);
        deviceEntryColumns[5] = moFactory.createColumn(7, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_DISPLAY_STRING);
        deviceEntryColumns[6] = moFactory.createColumn(8, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_DISPLAY_STRING);
        deviceEntryColumns[7] = moFactory.createColumn(9, SMIConstants.SYNTAX_OCTET_STRING,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_SNMPV2_TC, TC_DISPLAY_STRING);
        deviceEntryColumns[8] = moFactory.createColumn(10, SMIConstants.SYNTAX_INTEGER,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_DEVICE_LINK_SPEED);
        deviceEntryColumns[9] = moFactory.createColumn(11, SMIConstants.SYNTAX_INTEGER,
                                                  moFactory.createAccess(MOAccessImpl.
                                                      ACCESSIBLE_FOR_READ_ONLY), TC_MODULE_ATTO_RAID_MIB, TC_DEVICE_PROTOCOL);

        this.deviceEntryModel = moFactory.createTableModel(OID_DEVICE_ENTRY, this.deviceEntryIndex,
                                                            deviceEntryColumns);
        this.deviceEntry = moFactory.createTable(OID_DEVICE_ENTRY, this.deviceEntryIndex, deviceEntryColumns,
                                              this.deviceEntryModel);

    }

    /**
     * Registers the six tables under one context; a table already registered there makes the
     * server throw DuplicateRegistrationException, and the tables registered by earlier calls in
     * this method stay registered.
     */
    public void registerMOs(MOServer server, OctetString context) throws
            DuplicateRegistrationException {
        // Table Objects
        server.register(this.unitEntry, context);
        server.register(this.raidGroupEntry, context);
        server.register(this.raidPartitionEntry, context);
        server.register(this.raidMemberEntry, context);
        server.register(this.diskEntry, context);
        server.register(this.deviceEntry, context);
    }

    /**
     * Mirror of registerMOs for the same context; the tables keep their rows and can be registered
     * again later.
     */
    public void unregisterMOs(MOServer server, OctetString context) {
        // Table Objects
        server.unregister(this.unitEntry, context);
        server.unregister(this.raidGroupEntry, context);
        server.unregister(this.raidPartitionEntry, context);
        server.unregister(this.raidMemberEntry, context);
        server.unregister(this.diskEntry, context);
        server.unregister(this.deviceEntry, context);
    }

    /**
     * Sends the group-created notification after checking the first three bindings: unit number,
     * unit address and group name, each under its column OID followed by a valid index. Bindings
     * beyond the third are sent unchecked. Any failed check throws IllegalArgumentException before
     * anything is sent. Bindings from getUnitNumberBinding, getUnitAddressBinding and
     * getNameBinding pass these checks.
     */
    public void rgNotifyCreated(NotificationOriginator notificationOriginator,
                                              OctetString context,
                                              VariableBinding[] vbs) {
        // Checked first so the indexed reads below cannot run past the array; a null array fails
        // here with NullPointerException instead.
        if (vbs.length < 3) {
            throw new IllegalArgumentException("Too few notification objects: "+
                                               vbs.length+"<3");
        }
        // startsWith compares whole sub-identifiers, so the binding OID must contain every arc of
        // the column OID in order.
        if (!vbs[0].getOid().startsWith(OID_TRAP_VAR_UNIT_NUMBER)) {
              throw new IllegalArgumentException("Variable 0 has wrong OID: "+
                                                 vbs[0].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_NUMBER);
        }
        // getIndexPart drops the table's entry OID and the column arc, leaving the row index; a
        // binding from getUnitNumberBinding for unit 0 leaves 0, a valid one-sub-identifier unit
        // index.
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[0].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 0 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[0].getOid()));
        }
        if (!vbs[1].getOid().startsWith(OID_TRAP_VAR_UNIT_ADDRESS)) {
              throw new IllegalArgumentException("Variable 1 has wrong OID: "+
                                                 vbs[1].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_ADDRESS);
        }
        // The address binding is also validated as a unit index, matching getUnitAddressBinding,
        // which appends the unit index to the address column OID.
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[1].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 1 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[1].getOid()));
        }
        if (!vbs[2].getOid().startsWith(OID_TRAP_VAR_RG_NAME)) {
              throw new IllegalArgumentException("Variable 2 has wrong OID: "+
                                                 vbs[2].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_NAME);
        }
        // A group binding must end in a full group index, unit number plus length-prefixed name; a
        // bare unit index fails here.
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[2].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 2 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[2].getOid()));
        }

        // Reached only when every check passed; the bindings are handed over in the caller's order
        // and unchanged.
        notificationOriginator.notify(context, OID_RG_NOTIFY_CREATED, vbs);
    }

    /**
     * Same checks as rgNotifyCreated on the same three bindings; only the notification OID sent
     * differs.
     */
    public void rgNotifyDeleted(NotificationOriginator notificationOriginator,
                                              OctetString context,
                                              VariableBinding[] vbs) {
        if (vbs.length < 3) {
            throw new IllegalArgumentException("Too few notification objects: "+
                                               vbs.length+"<3");
        }
        if (!vbs[0].getOid().startsWith(OID_TRAP_VAR_UNIT_NUMBER)) {
              throw new IllegalArgumentException("Variable 0 has wrong OID: "+
                                                 vbs[0].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_NUMBER);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[0].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 0 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[0].getOid()));
        }
        if (!vbs[1].getOid().startsWith(OID_TRAP_VAR_UNIT_ADDRESS)) {
              throw new IllegalArgumentException("Variable 1 has wrong OID: "+
                                                 vbs[1].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_ADDRESS);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[1].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 1 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[1].getOid()));
        }
        if (!vbs[2].getOid().startsWith(OID_TRAP_VAR_RG_NAME)) {
              throw new IllegalArgumentException("Variable 2 has wrong OID: "+
                                                 vbs[2].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_NAME);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[2].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 2 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[2].getOid()));
        }

        notificationOriginator.notify(context, OID_RG_NOTIFY_DELETED, vbs);
    }

    /**
     * Needs four bindings: the three checked by rgNotifyCreated plus a status binding whose suffix
     * is a group index, as getStatusBinding builds it. Any failed check throws
     * IllegalArgumentException and nothing is sent.
     */
    public void rgNotifyGroupOnline(NotificationOriginator notificationOriginator,
                                              OctetString context,
                                              VariableBinding[] vbs) {
        if (vbs.length < 4) {
            throw new IllegalArgumentException("Too few notification objects: "+
                                               vbs.length+"<4");
        }
        if (!vbs[0].getOid().startsWith(OID_TRAP_VAR_UNIT_NUMBER)) {
              throw new IllegalArgumentException("Variable 0 has wrong OID: "+
                                                 vbs[0].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_NUMBER);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[0].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 0 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[0].getOid()));
        }
        if (!vbs[1].getOid().startsWith(OID_TRAP_VAR_UNIT_ADDRESS)) {
              throw new IllegalArgumentException("Variable 1 has wrong OID: "+
                                                 vbs[1].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_ADDRESS);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[1].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 1 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[1].getOid()));
        }
        if (!vbs[2].getOid().startsWith(OID_TRAP_VAR_RG_NAME)) {
              throw new IllegalArgumentException("Variable 2 has wrong OID: "+
                                                 vbs[2].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_NAME);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[2].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 2 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[2].getOid()));
        }
        // Only the fourth binding's OID and index are checked; its status value is passed along as
        // given.
        if (!vbs[3].getOid().startsWith(OID_TRAP_VAR_RG_STATUS)) {
              throw new IllegalArgumentException("Variable 3 has wrong OID: "+
                                                 vbs[3].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_STATUS);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[3].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 3 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[3].getOid()));
        }

        notificationOriginator.notify(context, OID_RG_NOTIFY_GROUP_ONLINE, vbs);
    }

    /**
     * Same four checks as rgNotifyGroupOnline; only the notification OID sent differs.
     */
    public void rgNotifyGroupOffline(NotificationOriginator notificationOriginator,
                                              OctetString context,
                                              VariableBinding[] vbs) {
        if (vbs.length < 4) {
            throw new IllegalArgumentException("Too few notification objects: "+
                                               vbs.length+"<4");
        }
        if (!vbs[0].getOid().startsWith(OID_TRAP_VAR_UNIT_NUMBER)) {
              throw new IllegalArgumentException("Variable 0 has wrong OID: "+
                                                 vbs[0].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_NUMBER);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[0].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 0 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[0].getOid()));
        }
        if (!vbs[1].getOid().startsWith(OID_TRAP_VAR_UNIT_ADDRESS)) {
              throw new IllegalArgumentException("Variable 1 has wrong OID: "+
                                                 vbs[1].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_ADDRESS);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[1].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 1 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[1].getOid()));
        }
        if (!vbs[2].getOid().startsWith(OID_TRAP_VAR_RG_NAME)) {
              throw new IllegalArgumentException("Variable 2 has wrong OID: "+
                                                 vbs[2].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_NAME);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[2].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 2 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[2].getOid()));
        }
        if (!vbs[3].getOid().startsWith(OID_TRAP_VAR_RG_STATUS)) {
              throw new IllegalArgumentException("Variable 3 has wrong OID: "+
                                                 vbs[3].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_STATUS);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[3].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 3 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[3].getOid()));
        }

        notificationOriginator.notify(context, OID_RG_NOTIFY_GROUP_OFFLINE, vbs);
    }

    /**
     * Same four checks as rgNotifyGroupOnline, sending the degraded notification OID.
     */
    public void rgNotifyGroupDegraded(NotificationOriginator notificationOriginator,
                                              OctetString context,
                                              VariableBinding[] vbs) {
        if (vbs.length < 4) {
            throw new IllegalArgumentException("Too few notification objects: "+
                                               vbs.length+"<4");
        }
        if (!vbs[0].getOid().startsWith(OID_TRAP_VAR_UNIT_NUMBER)) {
              throw new IllegalArgumentException("Variable 0 has wrong OID: "+
                                                 vbs[0].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_NUMBER);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[0].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 0 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[0].getOid()));
        }
        if (!vbs[1].getOid().startsWith(OID_TRAP_VAR_UNIT_ADDRESS)) {
              throw new IllegalArgumentException("Variable 1 has wrong OID: "+
                                                 vbs[1].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_ADDRESS);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[1].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 1 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[1].getOid()));
        }
        if (!vbs[2].getOid().startsWith(OID_TRAP_VAR_RG_NAME)) {
              throw new IllegalArgumentException("Variable 2 has wrong OID: "+
                                                 vbs[2].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_NAME);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[2].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 2 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[2].getOid()));
        }
        if (!vbs[3].getOid().startsWith(OID_TRAP_VAR_RG_STATUS)) {
              throw new IllegalArgumentException("Variable 3 has wrong OID: "+
                                                 vbs[3].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_STATUS);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[3].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 3 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[3].getOid()));
        }

        notificationOriginator.notify(context, OID_RG_NOTIFY_GROUP_DEGRADED, vbs);
    }

    /**
     * Four bindings like the status notifications, but the fourth must be under the group
     * operation column with a group index, as getOperationBinding builds it.
     */
    public void rgNotifyOpStarted(NotificationOriginator notificationOriginator,
                                              OctetString context,
                                              VariableBinding[] vbs) {
        if (vbs.length < 4) {
            throw new IllegalArgumentException("Too few notification objects: "+
                                               vbs.length+"<4");
        }
        if (!vbs[0].getOid().startsWith(OID_TRAP_VAR_UNIT_NUMBER)) {
              throw new IllegalArgumentException("Variable 0 has wrong OID: "+
                                                 vbs[0].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_NUMBER);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[0].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 0 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[0].getOid()));
        }
        if (!vbs[1].getOid().startsWith(OID_TRAP_VAR_UNIT_ADDRESS)) {
              throw new IllegalArgumentException("Variable 1 has wrong OID: "+
                                                 vbs[1].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_ADDRESS);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[1].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 1 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[1].getOid()));
        }
        if (!vbs[2].getOid().startsWith(OID_TRAP_VAR_RG_NAME)) {
              throw new IllegalArgumentException("Variable 2 has wrong OID: "+
                                                 vbs[2].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_NAME);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[2].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 2 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[2].getOid()));
        }
        // The operation binding's value, such as None when there is no operation, is not checked,
        // only its OID and index.
        if (!vbs[3].getOid().startsWith(OID_TRAP_VAR_RG_OPERATION)) {
              throw new IllegalArgumentException("Variable 3 has wrong OID: "+
                                                 vbs[3].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_OPERATION);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[3].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 3 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[3].getOid()));
        }

        notificationOriginator.notify(context, OID_RG_NOTIFY_OP_STARTED, vbs);
    }

    /**
     * Same four checks as rgNotifyOpStarted; sends the stopped notification OID.
     */
    public void rgNotifyOpStopped(NotificationOriginator notificationOriginator,
                                              OctetString context,
                                              VariableBinding[] vbs) {
        if (vbs.length < 4) {
            throw new IllegalArgumentException("Too few notification objects: "+
                                               vbs.length+"<4");
        }
        if (!vbs[0].getOid().startsWith(OID_TRAP_VAR_UNIT_NUMBER)) {
              throw new IllegalArgumentException("Variable 0 has wrong OID: "+
                                                 vbs[0].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_NUMBER);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[0].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 0 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[0].getOid()));
        }
        if (!vbs[1].getOid().startsWith(OID_TRAP_VAR_UNIT_ADDRESS)) {
              throw new IllegalArgumentException("Variable 1 has wrong OID: "+
                                                 vbs[1].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_ADDRESS);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[1].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 1 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[1].getOid()));
        }
        if (!vbs[2].getOid().startsWith(OID_TRAP_VAR_RG_NAME)) {
              throw new IllegalArgumentException("Variable 2 has wrong OID: "+
                                                 vbs[2].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_NAME);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[2].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 2 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[2].getOid()));
        }
        if (!vbs[3].getOid().startsWith(OID_TRAP_VAR_RG_OPERATION)) {
              throw new IllegalArgumentException("Variable 3 has wrong OID: "+
                                                 vbs[3].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_OPERATION);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[3].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 3 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[3].getOid()));
        }

        notificationOriginator.notify(context, OID_RG_NOTIFY_OP_STOPPED, vbs);
    }

    /**
     * Same four checks as rgNotifyOpStarted; sends the done notification OID.
     */
    public void rgNotifyOpDone(NotificationOriginator notificationOriginator,
                                              OctetString context,
                                              VariableBinding[] vbs) {
        if (vbs.length < 4) {
            throw new IllegalArgumentException("Too few notification objects: "+
                                               vbs.length+"<4");
        }
        if (!vbs[0].getOid().startsWith(OID_TRAP_VAR_UNIT_NUMBER)) {
              throw new IllegalArgumentException("Variable 0 has wrong OID: "+
                                                 vbs[0].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_NUMBER);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[0].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 0 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[0].getOid()));
        }
        if (!vbs[1].getOid().startsWith(OID_TRAP_VAR_UNIT_ADDRESS)) {
              throw new IllegalArgumentException("Variable 1 has wrong OID: "+
                                                 vbs[1].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_ADDRESS);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[1].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 1 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[1].getOid()));
        }
        if (!vbs[2].getOid().startsWith(OID_TRAP_VAR_RG_NAME)) {
              throw new IllegalArgumentException("Variable 2 has wrong OID: "+
                                                 vbs[2].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_NAME);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[2].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 2 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[2].getOid()));
        }
        if (!vbs[3].getOid().startsWith(OID_TRAP_VAR_RG_OPERATION)) {
              throw new IllegalArgumentException("Variable 3 has wrong OID: "+
                                                 vbs[3].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_OPERATION);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[3].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 3 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[3].getOid()));
        }

        notificationOriginator.notify(context, OID_RG_NOTIFY_OP_DONE, vbs);
    }

    /**
     * Same four checks as rgNotifyOpStarted; sends the restarted notification OID.
     */
    public void rgNotifyOpRestarted(NotificationOriginator notificationOriginator,
                                              OctetString context,
                                              VariableBinding[] vbs) {
        if (vbs.length < 4) {
            throw new IllegalArgumentException("Too few notification objects: "+
                                               vbs.length+"<4");
        }
        if (!vbs[0].getOid().startsWith(OID_TRAP_VAR_UNIT_NUMBER)) {
              throw new IllegalArgumentException("Variable 0 has wrong OID: "+
                                                 vbs[0].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_NUMBER);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[0].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 0 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[0].getOid()));
        }
        if (!vbs[1].getOid().startsWith(OID_TRAP_VAR_UNIT_ADDRESS)) {
              throw new IllegalArgumentException("Variable 1 has wrong OID: "+
                                                 vbs[1].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_ADDRESS);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[1].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 1 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[1].getOid()));
        }
        if (!vbs[2].getOid().startsWith(OID_TRAP_VAR_RG_NAME)) {
              throw new IllegalArgumentException("Variable 2 has wrong OID: "+
                                                 vbs[2].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_NAME);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[2].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 2 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[2].getOid()));
        }
        if (!vbs[3].getOid().startsWith(OID_TRAP_VAR_RG_OPERATION)) {
              throw new IllegalArgumentException("Variable 3 has wrong OID: "+
                                                 vbs[3].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_OPERATION);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[3].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 3 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[3].getOid()));
        }

        notificationOriginator.notify(context, OID_RG_NOTIFY_OP_RESTARTED, vbs);
    }

    /**
     * Same four checks as rgNotifyOpStarted; sends the faulted notification OID.
     */
    public void rgNotifyOpFaulted(NotificationOriginator notificationOriginator,
                                              OctetString context,
                                              VariableBinding[] vbs) {
        if (vbs.length < 4) {
            throw new IllegalArgumentException("Too few notification objects: "+
                                               vbs.length+"<4");
        }
        if (!vbs[0].getOid().startsWith(OID_TRAP_VAR_UNIT_NUMBER)) {
              throw new IllegalArgumentException("Variable 0 has wrong OID: "+
                                                 vbs[0].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_NUMBER);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[0].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 0 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[0].getOid()));
        }
        if (!vbs[1].getOid().startsWith(OID_TRAP_VAR_UNIT_ADDRESS)) {
              throw new IllegalArgumentException("Variable 1 has wrong OID: "+
                                                 vbs[1].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_UNIT_ADDRESS);
        }
        if (!this.unitEntryIndex.isValidIndex(this.unitEntry.getIndexPart(vbs[1].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 1 specified: "+
                                                 this.unitEntry.getIndexPart(vbs[1].getOid()));
        }
        if (!vbs[2].getOid().startsWith(OID_TRAP_VAR_RG_NAME)) {
              throw new IllegalArgumentException("Variable 2 has wrong OID: "+
                                                 vbs[2].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_NAME);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[2].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 2 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[2].getOid()));
        }
        if (!vbs[3].getOid().startsWith(OID_TRAP_VAR_RG_OPERATION)) {
              throw new IllegalArgumentException("Variable 3 has wrong OID: "+
                                                 vbs[3].getOid()+" does not "+
                                                 "start with "+
                                                 OID_TRAP_VAR_RG_OPERATION);
        }
        if (!this.raidGroupEntryIndex.isValidIndex(this.raidGroupEntry.getIndexPart(vbs[3].getOid()))) {
              throw new IllegalArgumentException("Illegal index for variable 3 specified: "+
                                                 this.raidGroupEntry.getIndexPart(vbs[3].getOid()));
        }

        notificationOriginator.notify(context, OID_RG_NOTIFY_OP_FAULTED, vbs);
    }   


    /**
     * Unit table row built around an adapter driver; the SAS address is read from NVRAM once when
     * the row is built, while the model column asks the driver on every read.
     */
    public static final class UnitEntryRow extends DefaultMOMutableRow2PC {
        
        /**
         * Fixed at construction; keeps the placeholder text when the NVRAM read failed.
         */
        private final String address;
        private final String serial;
        private final String fwVersion = "Not Available";

        /**
         * The driver becomes the user object that getUnitModel reads; passing EMPTY_VARS leaves
         * the base row with no stored cell values.
         */
        public UnitEntryRow(OID index, ExpressSasRaid driver) {
            super(index, EMPTY_VARS);
            setUserObject(driver);
            
            String address = "Not Available";
            try {
                // Assumes the driver's NVRAM object is a SasNvRam; any other type makes this cast
                // throw ClassCastException, which the catch below does not handle.
                SasNvRam nvram = (SasNvRam)driver.getNvRam();
                address = nvram.getSasAddress().toString();
            } catch (NvRamException ne) {
                LOGGER.error("Unable to access NVRAM", ne);
            }
            this.address = address;
            this.serial = "Not Available";
        }
        
        /**
         * Runs the serial-number CLI command and returns the text before the first line break of
         * its reply: a reply of ABC123 followed by CR LF and more lines gives ABC123. A null CLI
         * or an IOException gives the placeholder; a reply made only of line breaks makes
         * nextToken throw NoSuchElementException, which is not caught.
         */
        private static String getSerialNumber(ExpressSasRaid driver, CLI cli) {
            if (cli != null) {
                try {
                    String s = cli.execute("get serialnumber");
                    return new StringTokenizer(s, "\r\n", false).nextToken();
                } catch (IOException ioe) {
                    LOGGER.error("Unable to access the serial number on the adapter at "+
                                 driver.getControlledDevice().getLocation(), ioe);
                    return "Not Available";
                }
            }
            return "Not Available";
        }
        
        /**
         * Builds a row from explicit values and sets no user object and reads no NVRAM; both
         * address and serial keep the placeholder.
         */
        public UnitEntryRow(OID index, Variable[] values) {
            super(index, values);
            this.address = "Not Available";
            this.serial = "Not Available";
        }


        /**
         * The unit number is read from the first sub-identifier of the row index, not stored, so
         * it always matches the index addUnit assigned.
         */
        public UnsignedInteger32 getUnitNumber(Object user) {
            return getUnitNumberFromIndex(super.index);
        }

        public OctetString getUnitName(Object user) {
            return new OctetString("Not Available");
        }

        public OctetString getUnitModel(Object user) {
            // Needs the driver as user object, as the driver constructor sets it.
            ExpressSasRaid driver = (ExpressSasRaid)user;
            return new OctetString(driver.getControlledDevice().getName());
        }

        public OctetString getUnitSerialNum(Object user) {
            return new OctetString(serial);
        }

        public OctetString getUnitAddress(Object user) {
            return new OctetString(address);
        }

        public OctetString getUnitFwVersion(Object user) {
            return new OctetString("Not Available");
        }



        /**
         * column is a zero-based position, not a column sub-identifier; positions 0 to 5 match the
         * IDX_UNIT_ constants and any other gives null.
         */
        public Variable getValue(final int column) {
            switch (column) {
            case IDX_UNIT_NUMBER: 
                return getUnitNumber(getUserObject());
            case IDX_UNIT_NAME: 
                return getUnitName(getUserObject());
            case IDX_UNIT_MODEL: 
                return getUnitModel(getUserObject());
            case IDX_UNIT_SERIAL_NUM: 
                return getUnitSerialNum(getUserObject());
            case IDX_UNIT_ADDRESS: 
                return getUnitAddress(getUserObject());
            case IDX_UNIT_FW_VERSION: 
                return getUnitFwVersion(getUserObject());
            default : 
                return null;
            }
        }

        /**
         * Must equal the six columns built in createUnitEntry and the cases handled in getValue.
         */
        public int size() {
            return 6;
        }

        /**
         * Reads every column through getValue, so printing a row calls into the driver just as a
         * get request does.
         */
        protected String toStringMembers() {
            StringBuilder str = new StringBuilder(1024);
            str.append("Index=").append(super.index);
            for (int i = 0; i < size(); i++) {
                str.append(", ").append(getValue(i));
            }
            return str.toString();
        }

    }
    /**
     * RAID group row that recomputes all 21 columns from a live RaidGroup on every read, mostly
     * from its Attributes and enabled feature set.
     */
    public static final class RaidGroupEntryRow extends DefaultMOMutableRow2PC {


        public RaidGroupEntryRow(OID index, RaidGroup group) {
            super(index, EMPTY_VARS);
            setUserObject(group);
        }

        public RaidGroupEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public UnsignedInteger32 getRgUnitNumber(Object user) {
            // Unit number comes from the row index, as for every table here.
            return getUnitNumberFromIndex(super.index);
        }

        public OctetString getRgName(Object user) {
            // Name comes from the group object at read time, not from the row index.
            return RaidGroupNameTC.getValue((RaidGroup)user);
        }

        public OctetString getRgStatus(Object user) {
            // Text of the status enum's toString, the same text RaidStatusTC produces for status
            // notification bindings.
            return new OctetString(getAttributes(user).getStatus().
                                                                      toString());
        }

        public Integer32 getRgLevel(Object user) {
            return RaidGroupLevelTC.getValue(getAttributes(user).getType());
        }

        public UnsignedInteger32 getRgPartitions(Object user) {
            return new UnsignedInteger32(((RaidGroup)user).getPartitions().
                                                                      size());
        }

        public UnsignedInteger32 getRgInterleave(Object user) {
            // Integer division by 1024: an interleave of 65536 reports 64, and any value below
            // 1024 reports 0.
            return new UnsignedInteger32(getAttributes(user).getInterleave() /
                                                                     1024);
        }

        public OctetString getRgCapacity(Object user) {
            return CapacityTC.getValue(getAttributes(user).getCapacity());
        }

        public UnsignedInteger32 getRgMembers(Object user) {
            // Counts the group's current members, so it can differ from the number of member rows
            // if members change without addMember or removeMember calls.
            return new UnsignedInteger32(((RaidGroup)user).getMembers().size());
        }

        public UnsignedInteger32 getRgSectorSize(Object user) {
            return new UnsignedInteger32(getAttributes(user).getBlockSize());
        }

        public UnsignedInteger32 getRgSpanDepth(Object user) {
            return new UnsignedInteger32(getAttributes(user).getSpanDepth());
        }

        public UnsignedInteger32 getRgMirrorWidth(Object user) {
            return new UnsignedInteger32(getAttributes(user).getMirrorWidth());
        }

        public UnsignedInteger32 getRgStripeWidth(Object user) {
            return new UnsignedInteger32(getAttributes(user).getStripeWidth());
        }

        public Integer32 getRgAutoRebuild(Object user) {
            Set<?> f = getAttributes(user).getEnabledFeatures();
            // TruthValueTC reports true as 1 and false as 2.
            return TruthValueTC.getValue(f.contains(RaidGroup.Feature.
                    AUTO_REBUILD));
        }

        public Integer32 getRgAutoResumeRebuild(Object user) {
            Set<?> f = getAttributes(user).getEnabledFeatures();
            boolean val = f.contains(RaidGroup.Feature.AUTO_RESUME_REBUILD);
            return TruthValueTC.getValue(val);
        }

        public Integer32 getRgDiskWriteCache(Object user) {
            Set<?> features = getAttributes(user).getEnabledFeatures();
            boolean val = features.contains(RaidGroup.Feature.WRITE_CACHE);
            return TruthValueTC.getValue(val);
        }

        public UnsignedInteger32 getRgPrefetch(Object user) {
            return new UnsignedInteger32(getAttributes(user).getPrefetchValue());
        }

        public Integer32 getRgSpeedRead(Object user) {
            Set<?> features = getAttributes(user).getEnabledFeatures();
            // If both SPEED_READ and SPEED_READ_AUTO are set, RaidGroupSpeedReadTC reports
            // enabled, since it tests SPEED_READ first.
            return RaidGroupSpeedReadTC.getValue(features);
        }

        public Integer32 getRgOpPriority(Object user) {
            Set<?> features = getAttributes(user).getEnabledFeatures();
            // Priority is derived from the rebuild priority features rather than a separate
            // attribute.
            return RaidGroupOpPriorityTC.getValue(features);
        }

        public OctetString getRgOperation(Object user) {
            // Operation, status and progress each read getOperation separately, so one read of the
            // row can see an operation change between columns.
            return RaidOperationTC.getValue(getAttributes(user).getOperation());
        }

        public OctetString getRgOpStatus(Object user) {
            return RaidOpStatusTC.getValue(getAttributes(user).getOperation());
        }

        public UnsignedInteger32 getRgOpProgress(Object user) {
            return RaidOpProgressTC.getValue(getAttributes(user).getOperation());
        }


        /**
         * Zero-based positions 0 to 20 map to the IDX_RG_ constants; any other position gives
         * null.
         */
        public Variable getValue(final int column) {
            switch (column) {
            case IDX_RG_UNIT_NUMBER: 
                return getRgUnitNumber(getUserObject());
            case IDX_RG_NAME: 
                return getRgName(getUserObject());
            case IDX_RG_STATUS: 
                return getRgStatus(getUserObject());
            case IDX_RG_LEVEL: 
                return getRgLevel(getUserObject());
            case IDX_RG_PARTITIONS: 
                return getRgPartitions(getUserObject());
            case IDX_RG_INTERLEAVE: 
                return getRgInterleave(getUserObject());
            case IDX_RG_CAPACITY: 
                return getRgCapacity(getUserObject());
            case IDX_RG_MEMBERS: 
                return getRgMembers(getUserObject());
            case IDX_RG_SECTOR_SIZE: 
                return getRgSectorSize(getUserObject());
            case IDX_RG_SPAN_DEPTH: 
                return getRgSpanDepth(getUserObject());
            case IDX_RG_MIRROR_WIDTH: 
                return getRgMirrorWidth(getUserObject());
            case IDX_RG_STRIPE_WIDTH: 
                return getRgStripeWidth(getUserObject());
            case IDX_RG_AUTO_REBUILD: 
                return getRgAutoRebuild(getUserObject());
            case IDX_RG_AUTO_RESUME_REBUILD: 
                return getRgAutoResumeRebuild(getUserObject());
            case IDX_RG_DISK_WRITE_CACHE: 
                return getRgDiskWriteCache(getUserObject());
            case IDX_RG_PREFETCH: 
                return getRgPrefetch(getUserObject());
            case IDX_RG_SPEED_READ: 
                return getRgSpeedRead(getUserObject());
            case IDX_RG_OP_PRIORITY: 
                return getRgOpPriority(getUserObject());
            case IDX_RG_OPERATION: 
                return getRgOperation(getUserObject());
            case IDX_RG_OP_STATUS: 
                return getRgOpStatus(getUserObject());
            case IDX_RG_OP_PROGRESS: 
                return getRgOpProgress(getUserObject());
            default : 
                return null;
            }
        }

        /**
         * Must equal the 21 columns built in createRaidGroupEntry.
         */
        public int size() {
            return 21;
        }

        protected String toStringMembers() {
            StringBuilder str = new StringBuilder(1024);
            str.append("Index=").append(super.index);
            for (int i = 0; i < size(); i++) {
                str.append(", ").append(getValue(i));
            }
            return str.toString();
        }

        /**
         * Every attribute-based column goes through this cast, so these columns need a RaidGroup
         * user object.
         */
        private static RaidGroup.Attributes getAttributes(Object group) {
            return ((RaidGroup)group).getAttributes();
        }

    }
    /**
     * Partition row computing its columns from a Partition user object at read time.
     */
    public static final class RaidPartitionEntryRow extends DefaultMOMutableRow2PC {


        public RaidPartitionEntryRow(OID index, Partition partition) {
            super(index, EMPTY_VARS);
            setUserObject(partition);
        }

        public RaidPartitionEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public UnsignedInteger32 getRpUnitNumber(Object user) {
            return getUnitNumberFromIndex(super.index);
        }

        public OctetString getRpGroupName(Object user) {
            // Group name comes through the partition's group, the same name newPartitionEntryIndex
            // places in the row index.
            return RaidGroupNameTC.getValue(((Partition)user).getGroup());
        }

        public UnsignedInteger32 getRpID(Object user) {
            // The same partition index value that newPartitionEntryIndex uses as the third
            // sub-index.
            return new UnsignedInteger32(((Partition)user).getIndex());
        }

        public OctetString getRpHostAddr(Object user) {
            // Host address is the partition's LUN mapping; an unmapped partition with a null LUN
            // shows Not Mapped.
            return DeviceAddressTC.getHostValue(((Partition)user).getLun());
        }

        public OctetString getRpSerialNumber(Object user) {
            // Null or empty serial numbers are shown as Not Available.
            return SerialNumberTC.getValue(((Partition)user).getSerialNumber());
        }

        public OctetString getRpCapacity(Object user) {
            return CapacityTC.getValue(((Partition)user).getCapacity());
        }

        public UnsignedInteger32 getRpSectorSize(Object user) {
            // The block size arrives as a Number and is converted with longValue.
            return new UnsignedInteger32(((Partition)user).getBlockSize().longValue());
        }

        public Integer32 getRpWriteCache(Object user) {
            return TruthValueTC.getValue(((Partition)user).getWriteCache());
        }


        /**
         * Zero-based positions 0 to 7 map to the IDX_RP_ constants; any other gives null.
         */
        public Variable getValue(final int column) {
            switch (column) {
            case IDX_RP_UNIT_NUMBER: 
                return getRpUnitNumber(getUserObject());
            case IDX_RP_GROUP_NAME: 
                return getRpGroupName(getUserObject());
            case IDX_RP_I_D: 
                return getRpID(getUserObject());
            case IDX_RP_HOST_ADDR: 
                return getRpHostAddr(getUserObject());
            case IDX_RP_SERIAL_NUMBER: 
                return getRpSerialNumber(getUserObject());
            case IDX_RP_CAPACITY: 
                return getRpCapacity(getUserObject());
            case IDX_RP_SECTOR_SIZE: 
                return getRpSectorSize(getUserObject());
            case IDX_RP_WRITE_CACHE: 
                return getRpWriteCache(getUserObject());
            default : 
                return null;
            }
        }

        public int size() {
            return 8;
        }

        protected String toStringMembers() {
            StringBuilder str = new StringBuilder(1024);
            str.append("Index=").append(super.index);
            for (int i = 0; i < size(); i++) {
                str.append(", ").append(getValue(i));
            }
            return str.toString();
        }

    }
    /**
     * Member row over a RaidMember user object; its disk number column links into the disk and
     * device tables through the shared deviceIndexes map.
     */
    public static final class RaidMemberEntryRow extends DefaultMOMutableRow2PC {


        public RaidMemberEntryRow(OID index, RaidMember member) {
            super(index, EMPTY_VARS);
            setUserObject(member);
        }

        public RaidMemberEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public UnsignedInteger32 getRmUnitNumber(Object user) {
            return getUnitNumberFromIndex(super.index);
        }

        public OctetString getRmGroupName(Object user) {
            return RaidGroupNameTC.getValue(((RaidMember)user).getGroup());
        }

        public UnsignedInteger32 getRmMemberNumber(Object user) {
            // Reports the member's index plus one: a member with index 0 shows 1, while
            // newRaidMemberEntryIndex puts 0 in the row index.
            return new UnsignedInteger32(((RaidMember)user).getIndex() + 1);
        }

        public OctetString getRmState(Object user) {
            // Member state as the text of its status's toString.
            return new OctetString(((RaidMember)user).getStatus().toString());
        }

        public OctetString getRmOperation(Object user) {
            return RaidOperationTC.getValue(((RaidMember)user).getOperation());
        }

        public OctetString getRmOpStatus(Object user) {
            return RaidOpStatusTC.getValue(((RaidMember)user).getOperation());
        }

        public UnsignedInteger32 getRmOpProgress(Object user) {
            return RaidOpProgressTC.getValue(((RaidMember)user).getOperation());
        }

        /**
         * Looks up the member's block device in deviceIndexes and returns the last sub-identifier
         * of that row index, the counter value: a disk added with index 0.3 gives 3. A member
         * without a device, or whose device was never added through addDisk or addDevice, gives
         * -1.
         */
        public Integer32 getRmDiskNumber(Object user) {
            BlockDevice device = ((RaidMember)user).getDevice();
            if (device != null) {
                OID index = deviceIndexes.get(device);
                if (index != null) {
                    return new Integer32(index.last());
                }
            }
            return new Integer32(-1);
        }


        public Variable getValue(final int column) {
            switch (column) {
            case IDX_RM_UNIT_NUMBER: 
                return getRmUnitNumber(getUserObject());
            case IDX_RM_GROUP_NAME: 
                return getRmGroupName(getUserObject());
            case IDX_RM_MEMBER_NUMBER: 
                return getRmMemberNumber(getUserObject());
            case IDX_RM_STATE: 
                return getRmState(getUserObject());
            case IDX_RM_OPERATION: 
                return getRmOperation(getUserObject());
            case IDX_RM_OP_STATUS: 
                return getRmOpStatus(getUserObject());
            case IDX_RM_OP_PROGRESS: 
                return getRmOpProgress(getUserObject());
            case IDX_RM_DISK_NUMBER: 
                return getRmDiskNumber(getUserObject());
            default : 
                return null;
            }
        }

        public int size() {
            return 8;
        }

        protected String toStringMembers() {
            StringBuilder str = new StringBuilder(1024);
            str.append("Index=").append(super.index);
            for (int i = 0; i < size(); i++) {
                str.append(", ").append(getValue(i));
            }
            return str.toString();
        }

    }
    /**
     * Disk row over a BlockDevice; the address columns also cast it to SasDevice and the text
     * columns to Device, so a disk passed to addDisk must be an instance of each.
     */
    public static final class DiskEntryRow extends DefaultMOMutableRow2PC {
        public DiskEntryRow(OID index, BlockDevice device) {
            super(index, EMPTY_VARS);
            setUserObject(device);
        }

        public DiskEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public UnsignedInteger32 getDskNumber(Object user) {
            // Last sub-identifier of the row index, the diskEntryCounter value addDisk assigned.
            return new UnsignedInteger32(index.lastUnsigned());
        }

        public UnsignedInteger32 getDskUnitNumber(Object user) {
            return getUnitNumberFromIndex(super.index);
        }

        public OctetString getDskHostAddr(Object user) {
            // Host side of the address: the HBA port of the disk's SAS address.
            return DeviceAddressTC.getHostValue(((SasDevice)user).getAddress());
        }

        public OctetString getDskDevAddr(Object user) {
            // Device side of the address: the device port and LUN of the same SAS address.
            return DeviceAddressTC.getDeviceValue(((SasDevice)user).getAddress());
        }

        public Integer32 getDskUsedBy(Object user) {
            return DeviceUsageTC.getValue(((BlockDevice)user).getUsage());
        }

        public OctetString getDskRgName(Object user) {
            // Only a RaidMember usage carries a group; every other usage, including null, gives
            // N/A.
            BlockDevice.Usage usage = ((BlockDevice)user).getUsage();
            if (usage instanceof RaidMember) {
                return new OctetString(((RaidMember)usage).getGroup().getName());
            }
            return new OctetString("N/A");
        }

        public OctetString getDskVendor(Object user) {
            // An empty vendor string is shown as Not Available instead of an empty value.
            String v = ((Device)user).getVendor();
            return new OctetString((v.length() == 0)?"Not Available":v);
        }

        public OctetString getDskProduct(Object user) {
            return new OctetString(((Device)user).getName());
        }

        public OctetString getDskRevision(Object user) {
            return new OctetString(((Device)user).getRevision());
        }

        public OctetString getDskSerialNumber(Object user) {
            return SerialNumberTC.getValue(((Device)user).getSerialNumber());
        }

        public OctetString getDskCapacity(Object user) {
            // Formatted text through CapacityTC, the same formatting used for group and partition
            // capacities.
            return CapacityTC.getValue(((BlockDevice)user).getCapacity());
        }

        public UnsignedInteger32 getDskSectorSize(Object user) {
            return new UnsignedInteger32(((BlockDevice)user).getBlockSize());
        }

        public Integer32 getDskLinkSpeed(Object user) {
            return DeviceLinkSpeedTC.getValue(((Device)user).getAttributes().
                                                                      getLinkSpeed());
        }

        public Integer32 getDskDeviceProtocol(Object user) {
            // Protocol depends only on the device object's class, not on its attributes.
            return DeviceProtocolTC.getValue(((Device)user));
        }


        /**
         * Zero-based positions 0 to 13 map to the IDX_DSK_ constants; any other gives null.
         */
        public Variable getValue(final int column) {
            switch (column) {
            case IDX_DSK_NUMBER: 
                return getDskNumber(getUserObject());
            case IDX_DSK_UNIT_NUMBER: 
                return getDskUnitNumber(getUserObject());
            case IDX_DSK_HOST_ADDR: 
                return getDskHostAddr(getUserObject());
            case IDX_DSK_DEV_ADDR: 
                return getDskDevAddr(getUserObject());
            case IDX_DSK_USED_BY: 
                return getDskUsedBy(getUserObject());
            case IDX_DSK_RG_NAME: 
                return getDskRgName(getUserObject());
            case IDX_DSK_VENDOR: 
                return getDskVendor(getUserObject());
            case IDX_DSK_PRODUCT: 
                return getDskProduct(getUserObject());
            case IDX_DSK_REVISION: 
                return getDskRevision(getUserObject());
            case IDX_DSK_SERIAL_NUMBER: 
                return getDskSerialNumber(getUserObject());
            case IDX_DSK_CAPACITY: 
                return getDskCapacity(getUserObject());
            case IDX_DSK_SECTOR_SIZE: 
                return getDskSectorSize(getUserObject());
            case IDX_DSK_LINK_SPEED: 
                return getDskLinkSpeed(getUserObject());
            case IDX_DSK_DEVICE_PROTOCOL: 
                return getDskDeviceProtocol(getUserObject());
            default : 
                return null;
            }
        }

        /**
         * Must equal the 14 columns built in createDiskEntry.
         */
        public int size() {
            return 14;
        }

        protected String toStringMembers() {
            StringBuilder str = new StringBuilder(1024);
            str.append("Index=").append(super.index);
            for (int i = 0; i < size(); i++) {
                str.append(", ").append(getValue(i));
            }
            return str.toString();
        }

    }
    /**
     * Pass-through device row; the host address casts the user object to PassthruDevice and the
     * device address to SasDevice, so a device given to addDevice must be both.
     */
    public static final class DeviceEntryRow extends DefaultMOMutableRow2PC {


        public DeviceEntryRow(OID index, Device device) {
            super(index, EMPTY_VARS);
            setUserObject(device);
        }

        public DeviceEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public UnsignedInteger32 getDevUnitNumber(Object user) {
            return getUnitNumberFromIndex(super.index);
        }

        public OctetString getDevHostAddr(Object user) {
            return DeviceAddressTC.getHostValue(((PassthruDevice)user).getLun());
        }

        public OctetString getDevDevAddr(Object user) {
            return DeviceAddressTC.getDeviceValue(((SasDevice)user).getAddress());
        }

        // Maps the SCSI peripheral device type code to a display name
        public OctetString getDevType(Object user) {
            // Codes 10 and 11, negative codes and anything above 18 fall through to Unknown.
            switch (((Device)user).getType()) {
                case 0: return new OctetString("DirectAccess");
                case 1: return new OctetString("SequentialAccess");
                case 2: return new OctetString("Printer");
                case 3: return new OctetString("Processor");
                case 4: return new OctetString("Worm");
                case 5: return new OctetString("CDROM");
                case 6: return new OctetString("Scanner");
                case 7: return new OctetString("OpticalMemory");
                case 8: return new OctetString("MediumChanger");
                case 9: return new OctetString("Communications");
                case 12: return new OctetString("StorageArray");
                case 13: return new OctetString("EnclosureServices");
                case 14: return new OctetString("SimplifiedDirectAccess");
                case 15: return new OctetString("OpticalCard");
                case 16: return new OctetString("Bridge");
                case 17: return new OctetString("Object");
                case 18: return new OctetString("Automation");
                default: return new OctetString("Unknown");
            }
        }

        public OctetString getDevVendor(Object user) {
            String v = ((Device)user).getVendor();
            // An empty vendor string is shown as Not Available, as in the disk row.
            return new OctetString((v.length() == 0)?"Not Available":v);
        }

        public OctetString getDevProduct(Object user) {
            return new OctetString(((Device)user).getName());
        }

        public OctetString getDevRevision(Object user) {
            return new OctetString(((Device)user).getRevision());
        }

        public OctetString getDevSerialNumber(Object user) {
            return SerialNumberTC.getValue(((Device)user).getSerialNumber());
        }

        public Integer32 getDevLinkSpeed(Object user) {
            return DeviceLinkSpeedTC.getValue(((Device)user).getAttributes().
                                                                      getLinkSpeed());
        }

        public Integer32 getDevDeviceProtocol(Object user) {
            return DeviceProtocolTC.getValue(((Device)user));
        }


        /**
         * Positions 0 to 9 stand for column IDs 2 to 11; any other position gives null.
         */
        public Variable getValue(final int column) {
            switch (column) {
            case IDX_DEV_UNIT_NUMBER: 
                return getDevUnitNumber(getUserObject());
            case IDX_DEV_HOST_ADDR: 
                return getDevHostAddr(getUserObject());
            case IDX_DEV_DEV_ADDR: 
                return getDevDevAddr(getUserObject());
            case IDX_DEV_TYPE: 
                return getDevType(getUserObject());
            case IDX_DEV_VENDOR: 
                return getDevVendor(getUserObject());
            case IDX_DEV_PRODUCT: 
                return getDevProduct(getUserObject());
            case IDX_DEV_REVISION: 
                return getDevRevision(getUserObject());
            case IDX_DEV_SERIAL_NUMBER: 
                return getDevSerialNumber(getUserObject());
            case IDX_DEV_LINK_SPEED: 
                return getDevLinkSpeed(getUserObject());
            case IDX_DEV_DEVICE_PROTOCOL: 
                return getDevDeviceProtocol(getUserObject());
            default : 
                return null;
            }
        }

        /**
         * Must equal the ten columns built in createDeviceEntry.
         */
        public int size() {
            return 10;
        }

        protected String toStringMembers() {
            StringBuilder str = new StringBuilder(1024);
            str.append("Index=").append(super.index);
            for (int i = 0; i < size(); i++) {
                str.append(", ").append(getValue(i));
            }
            return str.toString();
        }

    }

    /**
     * Takes the next unit counter value, turns it into a one-sub-identifier index and adds a row
     * for the driver; the first unit gets index 0 and the next 1. The returned index is the
     * unitTabix that every other add, remove and binding method expects for that unit.
     */
    public OID addUnit(ExpressSasRaid driver) {
        Variable[] vars = { this.unitEntryCounter.getNext() };
        OID tabix = this.unitEntryIndex.getIndexOID(vars);
        this.unitEntry.addRow(new UnitEntryRow(tabix, driver));
        return tabix;
    };

    public void removeUnit(final OID unitTabix) {
        // The filter passes rows outside this unit; each clear below removes the rows that fail
        // it, those whose index begins with unitTabix. Prefix matching is per sub-identifier, so
        // unit 1 does not match the rows of unit 10.
        MOTableRowFilter filter = new MOTableRowFilter() {
            public boolean passesFilter(MOTableRow row) {
                return !row.getIndex().startsWith(unitTabix);
            }
        };
        ((MOMutableTableModel)this.deviceEntryModel).clear(filter);
        ((MOMutableTableModel)this.diskEntryModel).clear(filter);
        ((MOMutableTableModel)this.raidMemberEntryModel).clear(filter);
        ((MOMutableTableModel)this.raidPartitionEntryModel).clear(filter);
        ((MOMutableTableModel)this.raidGroupEntryModel).clear(filter);
        // The unit row goes last, after the rows that carry its unit number in their index have
        // been cleared.
        this.unitEntry.removeRow(unitTabix);
    }

    /**
     * Gives the disk the next disk counter value under this unit and records the resulting index
     * in deviceIndexes before adding the row.
     */
    public void addDisk(OID unitTabix, BlockDevice disk) {
        OID diskTabix = newSubTableIndex(this.diskEntryIndex, unitTabix, this.diskEntryCounter.getNext());
        // A previous entry for the same device is replaced and logged; any earlier row stays in
        // the table, and removeDisk then finds only the newer index.
        if (deviceIndexes.put(disk, diskTabix) != null) {
            LOGGER.error("Duplicate device "+disk.getAddress()+" detected at "+diskTabix);
        }
        this.diskEntry.addRow(new DiskEntryRow(diskTabix, disk));
    }

    /**
     * Finds the row through deviceIndexes rather than rebuilding the index, because the counter
     * value cannot be derived from the disk; the entry is removed from the map at the same time.
     */
    public void removeDisk(OID unitTabix, BlockDevice disk) {
        this.diskEntry.removeRow(deviceIndexes.remove(disk));
    }

    /**
     * Like addDisk but for the device table and its own counter; disks and devices share
     * deviceIndexes, so one object added both ways is logged as a duplicate.
     */
    public void addDevice(OID unitTabix, PassthruDevice device) {
        OID devTabix = newSubTableIndex(this.deviceEntryIndex, unitTabix, this.deviceEntryCounter.getNext());
        if (deviceIndexes.put(device, devTabix) != null) {
            LOGGER.error("Duplicate device "+device.getAddress()+" detected at "+devTabix);
        }
        this.deviceEntry.addRow(new DeviceEntryRow(devTabix, device));
    }

    /**
     * Removes the row recorded in deviceIndexes and its map entry, as removeDisk does for disks.
     */
    public void removeDevice(OID unitTabix, Device device) {
        this.deviceEntry.removeRow(deviceIndexes.remove(device));
    }

    /**
     * The group index is derived from the unit number and group name, so no counter is involved
     * and the same group always maps to the same index.
     */
    public OID addGroup(OID unitTabix, RaidGroup group) {
        OID grpTabix = newRaidGroupEntryIndex(unitTabix, group);
        this.raidGroupEntry.addRow(new RaidGroupEntryRow(grpTabix, group));
        // A group arrives with its members and no memberAdded event for them, so their rows are
        // added here, as removeGroup removes them.
        for (RaidMember m : group.getMembers()) {
            addMember(unitTabix, m);
        }
        return grpTabix;
    }

    /**
     * Recomputes the index from the group's current name, so the name must be the one it had when
     * addGroup ran; member rows go first, each found the same way from group name and member
     * index, then the group row.
     */
    public OID removeGroup(OID unitTabix, RaidGroup group) {
        for (RaidMember m : group.getMembers()) {
            removeMember(unitTabix, m);
        }
        OID grpTabix = newRaidGroupEntryIndex(unitTabix, group);
        this.raidGroupEntry.removeRow(grpTabix);
        return grpTabix;
    }

    /**
     * Member index is unit number, group name and the member's own index; removeMember recomputes
     * the same value, so none of those may change between add and remove.
     */
    public void addMember(OID unitTabix, RaidMember member) {
        OID memberTabix = newRaidMemberEntryIndex(unitTabix, member);
        this.raidMemberEntry.addRow(new RaidMemberEntryRow(memberTabix, member));
    }
    
    public void removeMember(OID unitTabix, RaidMember member) {
        OID memberTabix = newRaidMemberEntryIndex(unitTabix, member);
        this.raidMemberEntry.removeRow(memberTabix);
    }

    /**
     * Partition rows are added one by one, not by addGroup; the index uses the partition's group
     * name and own index.
     */
    public void addPartition(OID unitTabix, Partition partition) {
        OID parTabix = newPartitionEntryIndex(unitTabix, partition);
        this.raidPartitionEntry.addRow(new RaidPartitionEntryRow(parTabix, partition));
    }

    /**
     * Recomputes the index from the partition's group name and index, which must match the values
     * used by addPartition.
     */
    public void removePartition(OID unitTabix, Partition partition) {
        OID parTabix = newPartitionEntryIndex(unitTabix, partition);
        this.raidPartitionEntry.removeRow(parTabix);
    }

    /**
     * OID is the unit number column plus the unit index, and the value is the index's last
     * sub-identifier: unit index 2 gives OID_TRAP_VAR_UNIT_NUMBER.2 with value 2, which the
     * unit-number check in the notifications accepts.
     */
    public VariableBinding getUnitNumberBinding(OID unitTabix) {
        return new VariableBinding(concat(OID_TRAP_VAR_UNIT_NUMBER, unitTabix), new UnsignedInteger32(unitTabix.lastUnsigned()));
    }
    
    /**
     * Reads the address through the unit table at position 4, which runs UnitEntryRow.getValue on
     * the unit's existing row; the OID uses column 5 plus the unit index.
     */
    public VariableBinding getUnitAddressBinding(OID unitTabix) {
        int column = 4; // IDX_UNIT_ADDRESS
        return new VariableBinding(concat(OID_TRAP_VAR_UNIT_ADDRESS, unitTabix), this.unitEntry.getValue(unitTabix, column));
    }
    
    /**
     * Needs the group index from addGroup or newRaidGroupEntryIndex, because the group
     * notifications validate this suffix as a full group index.
     */
    public VariableBinding getNameBinding(OID grpTabix, RaidGroup group) {
        return new VariableBinding(concat(OID_TRAP_VAR_RG_NAME, grpTabix), RaidGroupNameTC.getValue(group));
    }
    
    /**
     * Value text comes from RaidStatusTC, the same toString text the group table's status column
     * shows.
     */
    public VariableBinding getStatusBinding(OID grpTabix, RaidGroup.Status status) {
        return new VariableBinding(concat(OID_TRAP_VAR_RG_STATUS, grpTabix), RaidStatusTC.getValue(status));
    }
    
    /**
     * A null operation gives the value None, as in the group table's operation column.
     */
    public VariableBinding getOperationBinding(OID grpTabix, RaidOperation op) {
        return new VariableBinding(concat(OID_TRAP_VAR_RG_OPERATION, grpTabix), RaidOperationTC.getValue(op));
    }
    
    /**
     * Public so callers can rebuild a group's index for the binding helpers without keeping the
     * value addGroup returned.
     */
    public OID newRaidGroupEntryIndex(OID unitTabix, RaidGroup g) {
        return newSubTableIndex(this.raidGroupEntryIndex, unitTabix, new OctetString(g.getName()));
    }

    private OID newRaidMemberEntryIndex(OID unitTabix, RaidMember m) {
        return newSubTableIndex(this.raidMemberEntryIndex, unitTabix, new OctetString(m.getGroup().getName()),
                new UnsignedInteger32(m.getIndex()));
    }

    private OID newPartitionEntryIndex(OID unitTabix, Partition p) {
        return newSubTableIndex(this.raidPartitionEntryIndex, unitTabix, new OctetString(p.getGroup().getName()),
                new UnsignedInteger32(p.getIndex()));
    }

    /**
     * Puts the unit number first, taken from the last sub-identifier of unitTabix, then the given
     * values, and lets the table index encode them: unit 0 with counter value 3 gives 0.3, and
     * unit 0 with group R5 and member 1 gives 0.2.82.53.1.
     */
    private static OID newSubTableIndex(MOTableIndex tabix, OID unitTabix, Variable... subidx) {
        Variable[] vars = new Variable[subidx.length + 1];
        // A unit index is a single sub-identifier, so its last sub-identifier is the unit number
        // itself.
        vars[0] = new UnsignedInteger32(unitTabix.lastUnsigned());
        System.arraycopy(subidx, 0, vars, 1, subidx.length);
        return tabix.getIndexOID(vars);
    }

    /**
     * Every table's index begins with the unit number, so sub-identifier 0 of any row index names
     * its unit.
     */
    private static UnsignedInteger32 getUnitNumberFromIndex(final OID anyTabix) {
        return new UnsignedInteger32(anyTabix.getUnsigned(0));
    }

    /**
     * Appends to a new OID built from first, so the static column OIDs passed in stay as they are.
     */
    private static OID concat(OID first, OID second) {
        OID oid = new OID(first);
        oid.append(second);
        return oid;
    }

// TextualConventions

  protected static void addTCsToFactory(MOFactory moFactory) {
  }

  /**
   * Registers one instance of each local convention class with the factory, so columns naming them
   * by module and name get built through their createColumn methods.
   */
  protected static void addImportedTCsToFactory(MOFactory moFactory) {
        moFactory.addTextualConvention(new SerialNumberTC());
        moFactory.addTextualConvention(new RaidStatusTC());
        moFactory.addTextualConvention(new CapacityTC());
        moFactory.addTextualConvention(new DeviceLinkSpeedTC());
        moFactory.addTextualConvention(new DeviceAddressTC());
        moFactory.addTextualConvention(new RaidGroupLevelTC());
        moFactory.addTextualConvention(new DeviceProtocolTC());
        moFactory.addTextualConvention(new RaidOpStatusTC());
        moFactory.addTextualConvention(new RaidGroupOpPriorityTC());
        moFactory.addTextualConvention(new RaidOperationTC());
        moFactory.addTextualConvention(new RaidGroupSpeedReadTC());
        moFactory.addTextualConvention(new UnitIDTC());
        moFactory.addTextualConvention(new RaidGroupNameTC());
        moFactory.addTextualConvention(new DeviceUsageTC());
        moFactory.addTextualConvention(new RaidOpProgressTC());
  }

  /**
   * Each convention class below pairs a module and name with creators that attach a
   * ValueConstraintValidator to new scalars and mutable columns, and most add a static getValue
   * converting model data into the SNMP value the rows report. The serial-number convention bounds
   * values to 1 through 64.
   */
  public static class SerialNumberTC implements TextualConvention {

      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_SERIAL_NUMBER;
      }

      /**
       * The 1 to 64 bounds are checked by the validator when a value is set on the scalar.
       */
      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new ConstraintsImpl();
        ((ConstraintsImpl) vc).add(new Constraint(1, 64));
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        // Only a column the factory returns as MOMutableColumn can take a validation listener, so
        // other columns come back without one.
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new ConstraintsImpl();
            ((ConstraintsImpl) vc).add(new Constraint(1, 64));
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    /**
     * Null and empty both become Not Available, so the serial columns never report an empty
     * string.
     */
    static OctetString getValue(String serial) {
        if (serial == null || serial.length() == 0) {
            serial = "Not Available";
        }
        return new OctetString(serial);
    }
  }
  /**
   * Status text convention bounded 1 to 16; its getValue matches the group status column.
   */
  public static class RaidStatusTC implements TextualConvention {

      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_RAID_STATUS;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new ConstraintsImpl();
        ((ConstraintsImpl) vc).add(new Constraint(1, 16));
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new ConstraintsImpl();
            ((ConstraintsImpl) vc).add(new Constraint(1, 16));
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    /**
     * Same toString text as getRgStatus, used here for the status notification binding.
     */
    static OctetString getValue(RaidGroup.Status status) {
        return new OctetString(status.toString());
    }
  }
  /**
   * Capacity text convention bounded 1 to 16, formatting numbers through one shared formatter.
   */
  public static class CapacityTC implements TextualConvention {

      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_CAPACITY;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new ConstraintsImpl();
        ((ConstraintsImpl) vc).add(new Constraint(1, 16));
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new ConstraintsImpl();
            ((ConstraintsImpl) vc).add(new Constraint(1, 16));
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    /**
     * One formatter instance serves every capacity value in every table.
     */
    private static final CapacityFormat CAPACITY_FORMAT = CapacityFormat.getInstance();
    
    static OctetString getValue(Number capacity) {
        return new OctetString(CAPACITY_FORMAT.format(capacity));
    }
  }
  /**
   * Link speed constants 1 to 9; the enumeration constraint accepts exactly these values, and
   * getValue returns 2 to 8 for the listed speeds and 1 otherwise.
   */
  public static class DeviceLinkSpeedTC implements TextualConvention {
    public static final int UNKNOWN = 1;
    public static final int ONE = 2;
    public static final int ONE_PT_FIVE = 3;
    public static final int TWO = 4;
    public static final int THREE = 5;
    public static final int FOUR = 6;
    public static final int SIX = 7;
    public static final int EIGHT = 8;
    public static final int TEN = 9;
      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_DEVICE_LINK_SPEED;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new EnumerationConstraint(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 });
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new EnumerationConstraint(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 });
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    /**
     * A speed without a case gives 1, the UNKNOWN value; a null speed throws NullPointerException
     * from the enum switch.
     */
    static Integer32 getValue(Device.Speed speed) {
        switch (speed) {
            case _1GB: return new Integer32(2);
            case _1_5GB: return new Integer32(3);
            case _2GB: return new Integer32(4);
            case _3GB: return new Integer32(5);
            case _4GB: return new Integer32(6);
            case _6GB: return new Integer32(7);
            case _8GB: return new Integer32(8);
        }
        return new Integer32(1);
    }
  }
  /**
   * Address text convention allowing 0 to 79, with helpers for LUN mappings and SAS addresses.
   */
  public static class DeviceAddressTC implements TextualConvention {

      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_DEVICE_ADDRESS;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new ConstraintsImpl();
        ((ConstraintsImpl) vc).add(new Constraint(0, 79));
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new ConstraintsImpl();
            ((ConstraintsImpl) vc).add(new Constraint(0, 79));
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    /**
     * Target and LUN as text: target 2, LUN 0 gives Target 2, LUN 0; a null LUN gives Not Mapped.
     */
    static OctetString getHostValue(Lun lun) {
        if (lun != null) {
            return new OctetString(String.format("Target %d, LUN %d", lun.getTarget(), lun.getValue()));
        } else {
            return new OctetString("Not Mapped");
        }
    } 

    /**
     * Host side only: SAS = followed by the address's HBA port in its string form.
     */
    static OctetString getHostValue(SasDevice.Address addr) {
        return new OctetString("SAS = "+addr.getHbaPort());
    } 

    /**
     * Device side: with port text p and LUN 1 this gives SAS = p, LUN = 1.
     */
    static OctetString getDeviceValue(SasDevice.Address addr){
        return new OctetString(String.format("SAS = %s, LUN = %d", addr.getDevPort(), addr.getLun()));
    } 
  }
  /**
   * Level constants; the enumeration below accepts exactly the values getValue can return.
   */
  public static class RaidGroupLevelTC implements TextualConvention {
    public static final int UNKNOWN = -1;
    public static final int RAID0 = 0;
    public static final int RAID1 = 1;
    public static final int RAID4 = 4;
    public static final int RAID5 = 5;
    public static final int RAID6 = 6;
    public static final int RAID10 = 10;
    public static final int RAID40 = 40;
    public static final int RAID50 = 50;
    public static final int RAID60 = 60;
    public static final int DVRAID = 253;
    public static final int JBOD = 254;
      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_RAID_GROUP_LEVEL;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new EnumerationConstraint(new int[] { -1, 0, 1, 4, 5, 6, 10, 40, 50, 60, 253, 254 });
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new EnumerationConstraint(new int[] { -1, 0, 1, 4, 5, 6, 10, 40, 50, 60, 253, 254 });
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    /**
     * Any type without a case, including any enum value not listed, maps to -1, the UNKNOWN value.
     */
    public static Integer32 getValue(RaidGroup.Type type) {
        switch (type) {
            case DVRAID: return new Integer32(253);
            case JBOD: return new Integer32(254);
            case RAID0: return new Integer32(0);
            case RAID1: return new Integer32(1);
            case RAID4: return new Integer32(4);
            case RAID5: return new Integer32(5);
            case RAID6: return new Integer32(6);
            case RAID10: return new Integer32(10);
            case RAID40: return new Integer32(40);
            case RAID50: return new Integer32(50);
            case RAID60: return new Integer32(60);
            default: return new Integer32(-1);
        }
    }
  }
  /**
   * Protocol constants 1 to 6; getValue only ever returns 1, 2 or 5.
   */
  public static class DeviceProtocolTC implements TextualConvention {
    public static final int UNKNOWN = 1;
    public static final int SAS = 2;
    public static final int SATA = 3;
    public static final int FIBRE_CHANNEL = 4;
    public static final int SCSI = 5;
    public static final int ISCSI = 6;
      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_DEVICE_PROTOCOL;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new EnumerationConstraint(new int[] { 1, 2, 3, 4, 5, 6 });
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new EnumerationConstraint(new int[] { 1, 2, 3, 4, 5, 6 });
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    /**
     * SasDevice is tested first, so a device that is both reports 2; null or any other class gives
     * 1.
     */
    static Integer32 getValue(Device device) {
        if (device instanceof SasDevice) return new Integer32(2);
        if (device instanceof ScsiDevice) return new Integer32(5);
        return new Integer32(1);
    }
  }
  /**
   * Status text bounded 1 to 16, taken from the operation's state.
   */
  public static class RaidOpStatusTC implements TextualConvention {

      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_RAID_OP_STATUS;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new ConstraintsImpl();
        ((ConstraintsImpl) vc).add(new Constraint(1, 16));
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new ConstraintsImpl();
            ((ConstraintsImpl) vc).add(new Constraint(1, 16));
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    /**
     * Text of the operation's state, or None when there is no operation; RaidOperationTC reports
     * the type instead.
     */
    static OctetString getValue(RaidOperation op) {
        return new OctetString((op != null)?op.getState().toString():"None");
    }
  }
  /**
   * Priority constants 1 to 3, derived from the rebuild priority features.
   */
  public static class RaidGroupOpPriorityTC implements TextualConvention {
      public static final int LOWER = 1;
      public static final int EQUAL = 2;
      public static final int HIGHER = 3;

      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_RAID_GROUP_OP_PRIORITY;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new EnumerationConstraint(new int[] { 1, 2, 3 });
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new EnumerationConstraint(new int[] { 1, 2, 3 });
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    /**
     * REBUILD_PRI_HIGH is tested first, so with both priority features set the result is 3; with
     * neither it is 1, LOWER.
     */
    static Integer32 getValue(Set<?> features) {
        if (features.contains(RaidGroup.Feature.REBUILD_PRI_HIGH))
            return new Integer32(3);
        if (features.contains(RaidGroup.Feature.REBUILD_PRI_SAME))
            return new Integer32(2);
        return new Integer32(1);
    }
  }
  /**
   * Operation text bounded 1 to 16, taken from the operation's type.
   */
  public static class RaidOperationTC implements TextualConvention {

      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_RAID_OPERATION;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new ConstraintsImpl();
        ((ConstraintsImpl) vc).add(new Constraint(1, 16));
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new ConstraintsImpl();
            ((ConstraintsImpl) vc).add(new Constraint(1, 16));
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    static OctetString getValue(RaidOperation op) {
        // Text of the operation's type, or None when there is no operation.
        return new OctetString((op != null)?op.getType().toString():"None");
    }
  }
  /**
   * Speed-read constants 1 to 3, derived from the speed-read features.
   */
  public static class RaidGroupSpeedReadTC implements TextualConvention {
    public static final int DISABLED = 1;
    public static final int ENABLED = 2;
    public static final int AUTO = 3;
      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_RAID_GROUP_SPEED_READ;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new EnumerationConstraint(new int[] { 1, 2, 3 });
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new EnumerationConstraint(new int[] { 1, 2, 3 });
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    /**
     * SPEED_READ is tested before SPEED_READ_AUTO, so having both gives 2; having neither gives 1,
     * DISABLED.
     */
    static Integer32 getValue(Set<?> features) {
        if (features.contains(RaidGroup.Feature.SPEED_READ))
            return new Integer32(2);
        if (features.contains(RaidGroup.Feature.SPEED_READ_AUTO))
            return new Integer32(3);
        return new Integer32(1);
    }
  }
  /**
   * Unit identity text bounded 1 to 32; it has no getValue helper, so the unit row builds its
   * strings directly.
   */
  public static class UnitIDTC implements TextualConvention {

      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_UNIT_I_D;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new ConstraintsImpl();
        ((ConstraintsImpl) vc).add(new Constraint(1, 32));
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new ConstraintsImpl();
            ((ConstraintsImpl) vc).add(new Constraint(1, 32));
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
  }
  /**
   * Bounds 1 to 14, the same range as the group-name sub-index in the group, partition and member
   * indexes.
   */
  public static class RaidGroupNameTC implements TextualConvention {

      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_RAID_GROUP_NAME;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new ConstraintsImpl();
        ((ConstraintsImpl) vc).add(new Constraint(1, 14));
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new ConstraintsImpl();
            ((ConstraintsImpl) vc).add(new Constraint(1, 14));
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    /**
     * The raw group name, used for the name columns and the name notification binding.
     */
    static OctetString getValue(RaidGroup group) {
        return new OctetString(group.getName());
    }
  }
  /**
   * Usage constants 1 to 4, derived from the class of a block device's usage object.
   */
  public static class DeviceUsageTC implements TextualConvention {
    public static final int RAID_MEMBER = 1;
    public static final int RAID_HOT_SPARE = 2;
    public static final int FREE_DISK = 3;
    public static final int OTHER = 4;

      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_DEVICE_USAGE;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new EnumerationConstraint(new int[] { 1, 2, 3, 4 });
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new EnumerationConstraint(new int[] { 1, 2, 3, 4 });
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    /**
     * HotSpare is tested before RaidMember and Unallocated, so a usage matching more than one
     * reports the first; null and any other usage give 4, OTHER.
     */
    static Integer32 getValue(BlockDevice.Usage usage) {
        if (usage instanceof HotSpare) return new Integer32(2);
        if (usage instanceof RaidMember) return new Integer32(1);
        if (usage instanceof Unallocated) return new Integer32(3);
        return new Integer32(4);
    }
  }
  /**
   * Progress bounded 0 to 100; getValue gives 0 when there is no operation.
   */
  public static class RaidOpProgressTC implements TextualConvention {

      public String getModuleName() {
        return TC_MODULE_ATTO_RAID_MIB;
      }

      public String getName() {
        return TC_RAID_OP_PROGRESS;
      }

      public MOScalar createScalar(OID oid, MOAccess access, Variable value) {
        MOScalar scalar = moFactory.createScalar(oid, access, value);
        ValueConstraint vc = new ConstraintsImpl();
        ((ConstraintsImpl) vc).add(new Constraint(0, 100));
        scalar.addMOValueValidationListener(new
            ValueConstraintValidator(vc));
        return scalar;
    }

    public MOColumn createColumn(int columnID, int syntax, MOAccess access, Variable defaultValue,
                                 boolean mutableInService) {
        MOColumn col =  moFactory.createColumn(columnID, syntax, access, defaultValue, mutableInService);
        if (col instanceof MOMutableColumn) {
            MOMutableColumn mcol = (MOMutableColumn)col;
            ValueConstraint vc = new ConstraintsImpl();
            ((ConstraintsImpl) vc).add(new Constraint(0, 100));
            mcol.addMOValueValidationListener(new
                                              ValueConstraintValidator(vc));
        }
        return col;
    }
    
    static UnsignedInteger32 getValue(RaidOperation op) {
        return new UnsignedInteger32((op != null)?op.getProgress():0);
    }
  }


    /**
     * Atomic counter handing out index values 0, 1, 2 and onward as unsigned 32-bit values for
     * addUnit, addDisk and addDevice.
     */
    private static final class UnsignedInteger32Counter {
        private final AtomicInteger value = new AtomicInteger(0);
        
        public UnsignedInteger32Counter()
        {
        }
        
        /**
         * getAndIncrement returns the value before incrementing, so the first call gives 0 and
         * concurrent callers each get a distinct value.
         */
        public UnsignedInteger32 getNext() {
            long value = this.value.getAndIncrement();
            // Reinterpret a wrapped negative int as its unsigned 32-bit value
            if (value < 0) {
                // After Integer.MAX_VALUE the int wraps to -2147483648, which masks to 2147483648;
                // -1 masks to 4294967295, and the next call returns 0 again.
                value = value & 0xFFFFFFFFL;
            }
            return new UnsignedInteger32(value);
        }
    }
}
