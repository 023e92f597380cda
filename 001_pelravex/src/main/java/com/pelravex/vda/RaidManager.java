/*
 * Declares the contract for managing RAID groups. The Parameters and Defaults views report what a
 * new group may be set to. The main interface creates, changes and deletes groups, and also
 * handles hot spares, partitions and LUN mappings. A geometry builder is started for a new or an
 * existing group. A RaidGeometry with an Argument-keyed map of settings then goes to createGroup,
 * addCapacity or migrate. Listeners for partitions, groups and members are added and removed in
 * pairs, and getScheduler gives the task scheduler.
 */
package com.pelravex.vda;

import com.pelravex.vda.RaidGroup.Feature;
import com.pelravex.vda.RaidGroup.Initialization;
import com.pelravex.vda.RaidGroup.Type;
import com.pelravex.vda.event.PartitionListener;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidMemberListener;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RaidManager {
  /**
   * Read-only view of the limits and choices this manager accepts. Several queries take the
   * proposed Type or an existing group, so their answers can differ by RAID type or by group.
   */
  public interface Parameters {
    /**
     * Declared to throw IllegalArgumentException when a name is not accepted, which lets a caller
     * test a name before passing it to createGroup.
     */
    public void checkGroupName(String name) throws IllegalArgumentException;

    /**
     * The default settings of a new group.
     */
    public Defaults getDefaults();

    public Number getReservedDiskSpace();
    public Type getDefaultType();
    public Number getDefaultInterleave();
    public int getMaxGroupCount();
    public int getMaxPartitionCount();

    /**
     * True when groups of solid state drives are supported.
     */
    public boolean supportsSsd();

    /**
     * The percentage of an SSD member kept free (overprovision) of a new group: its default and
     * its limits.
     */
    public int getDefaultOverprovision();
    public int getMinOverprovision();
    public int getMaxOverprovision();

    /**
     * Per-type forms of the interleave queries; the no-argument getDefaultInterleave above takes
     * no type.
     */
    public Number[] getSupportedInterleaves(Type newtype);
    public Number getDefaultInterleave(Type newtype);

    public Set<Type> getSupportedTypes();
    public Set<Type> getSupportedExpressSetups();
    public Set<Type> getMigrationPaths(RaidGroup rg);

    public Set<Feature> getDefaultFeatures(Type newtype);
    public Set<Feature> getMutableFeatures(RaidGroup rg);
    public boolean isSupported(RaidGroup rg, Feature feature);

    public Initialization getDefaultInitialization();
    public boolean isSupported(Type newtype, Initialization init);
    public boolean isSupported(RaidGroup rg, Initialization init);

    /**
     * Block size choices depend on both the type and the devices that would become direct members,
     * so they can only be asked once those members are chosen.
     */
    public Number getDefaultBlockSize(Type newtype, Collection<BlockDevice> newdirectmemberSet);
    public Number[] getSupportedBlockSizes(Type newtype, Collection<BlockDevice> newdirectmemberSet);
  }

  /**
   * The settings a new group gets unless others are chosen.
   */
  public interface Defaults {
    public Type getDefaultType();
    public Number getDefaultInterleave();
    public Number getDefaultInterleave(Type type);
    public Set<Feature> getDefaultFeatures(Type type);
    public Number getDefaultBlockSize(Type type, Collection<BlockDevice> members);
    public Initialization getDefaultInitialization();
    public int getDefaultOverprovision();
  }
  
  /**
   * Keys of the settings maps passed to createGroup, addCapacity, migrate and setFeatures. The
   * maps are typed Map<Argument, ?>, so the value type stored under each key is not checked at
   * compile time.
   */
  public enum Argument {
    MIRROR_COUNT, FEATURE_SET, RAID_TYPE, INITIALIZATION, BLOCK_SIZE, PREFETCH
  }
  
  public Parameters getParameters();
  
  public DeviceManager getDeviceManager();
  
  public Set<BlockDevice> getHotSpares();
  
  public RaidGroup getRaidGroup(String group);
  public Collection<RaidGroup> getRaidGroups();
  public Collection<RaidGroup> getRaidGroups(Type type);
  
  public void expressSetup(Type type) throws IOException;
  
  /**
   * Starts the geometry of a new group, of hard disks or of solid state drives.
   */
  public NewGeometryBuilder newGeometryBuilder(boolean ssd);

  /**
   * Starts a change of the geometry of an existing group.
   */
  public ModifiedGeometryBuilder newGeometryBuilder(RaidGroup group);

  /**
   * Creates a group of the given geometry; the other settings are taken from the arguments map.
   */
  public RaidGroup createGroup(String groupname, RaidGeometry geometry, Map<Argument, ?> arguments) throws IOException;
  
  public void deleteGroup(RaidGroup rg) throws IOException;
  
  public void addCapacity(RaidGroup rg, RaidGeometry geometry, Map<Argument, ?> arguments) throws IOException;
  
  public void migrate(RaidGroup rg, RaidGeometry geometry, Map<Argument, ?> arguments) throws IOException;
  
  public void rebuild(RaidGroup rg) throws IOException;
  
  /**
   * Takes a single member and a device, unlike the group-wide overload above.
   */
  public void rebuild(RaidMember rm, BlockDevice bd) throws IOException;
  
  /**
   * The four operation controls each take a group and a RaidOperation.Type; RaidOperation.Action
   * lists RESTART, HALT, RESUME and CANCEL with matching names.
   */
  public void startOp(RaidGroup rg, RaidOperation.Type optype) throws IOException;
  
  public void haltOp(RaidGroup rg, RaidOperation.Type optype) throws IOException;
  
  public void resumeOp(RaidGroup rg, RaidOperation.Type optype) throws IOException;
  
  public void cancelOp(RaidGroup rg, RaidOperation.Type optype) throws IOException;
  
  public void setFeatures(RaidGroup rg, Set<Feature> features, Map<Argument, ?> arguments) throws IOException;
  
  public void identify(RaidGroup rg, boolean enable) throws IOException;
  
  public void identify(RaidGroup rg, int member, boolean enable) throws IOException;
  
  /**
   * Makes the devices hot spares of the given group, or global hot spares when the group is null.
   */
  public void addHotSpares(RaidGroup rg, Set<BlockDevice> hotspares) throws IOException;
  
  public void removeAllHotSpares() throws IOException;
  
  public void removeHotSpares(Set<BlockDevice> hotspares) throws IOException;
  
  public void mergePartition(Partition part, int newsegments) throws IOException;
  
  /**
   * The two splitPartition overloads differ only in int versus long: splitPartition(p, 4) binds
   * here and returns a list, while splitPartition(p, 4L) binds to the long overload below and
   * returns one Partition.
   */
  public List<Partition> splitPartition(Partition part, int newpartitions) throws IOException;
  
  public Partition splitPartition(Partition part, long newPartGib) throws IOException;
  
  public void autoMap() throws IOException;
  
  public RaidLun map(Partition part, int lunid, int segmentsize) throws IOException;
  
  public void unmap(RaidGroup rg) throws IOException;
  
  public void unmap(RaidLun lun) throws IOException;

  public void unmapAll() throws IOException;
  
  public void probe() throws IOException;

  public void save() throws IOException;
  
  public TaskScheduler getScheduler();

  /**
   * Each add has a matching remove below for the same listener type.
   */
  public void addPartitionListener(PartitionListener listener);
  public void addRaidGroupListener(RaidGroupListener listener);
  public void addRaidMemberListener(RaidMemberListener listener);

  public void removePartitionListener(PartitionListener listener);
  public void removeRaidGroupListener(RaidGroupListener listener);
  public void removeRaidMemberListener(RaidMemberListener listener);
}
