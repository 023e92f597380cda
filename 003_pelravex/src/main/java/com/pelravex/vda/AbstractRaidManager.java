/*
 * Provides the shared base for RAID managers. Groups are kept in an unmodifiable name-keyed map
 * that is replaced whole on each change, and one EventListenerList holds partition, group and
 * member listeners. The nested AbstractRaidGroup owns its members, its partitions keyed by index,
 * and the LUNs those partitions map. Its mutators publish new unmodifiable collections first and
 * then call the manager's fire methods, so listeners read the new state. Members and partitions
 * change their own fields and report through the same fire methods, and members hand devices back
 * through markUnallocated. Attributes are immutable values, and a group fires a reconfiguration
 * event only when a new value differs by equals. Deleting a group cascades: partitions unmap their
 * LUNs and fire partition deletions, members release their devices without events, and the group
 * deletion event comes last.
 */
package com.pelravex.vda;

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

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * Abstract implementation of RaidManager which collects event listeners and
 * provides a set of convenience methods to it's subclasses to fire status
 * events to all event listeners
 */
public abstract class AbstractRaidManager implements RaidManager
{
  /**
   * Listeners are stored per listener class, and each fire method iterates only the array returned
   * by getListeners for its own class, so a listener registered under one type never receives
   * another type's events.
   */
  protected transient EventListenerList listenerList = new EventListenerList();

  protected final Logger logger = Logger.global;
  protected final DeviceManager deviceManager;

  protected AbstractRaidManager(DeviceManager deviceManager) {
    this.deviceManager = deviceManager;
  }

  public DeviceManager getDeviceManager() { return deviceManager; }

  /**
   * Geometry builder for creating a new RAID group
   */
  public NewGeometryBuilder newGeometryBuilder(boolean ssd) {
    // Builder for a brand-new group, seeded with this manager's Parameters limits and defaults
    // plus the caller's SSD choice.
    return new NewGeometryBuilder(getParameters(), ssd);
  }

  /**
   * Geometry builder for modifying an existing RAID group
   */
  public ModifiedGeometryBuilder newGeometryBuilder(RaidGroup group) {
    // Builder seeded from an existing group, for changing its geometry.
    return new ModifiedGeometryBuilder(group);
  }

  /**
   * Readers take one volatile read and get a snapshot that is never mutated afterwards; addGroup
   * and removeGroup copy it, change the copy and publish a new unmodifiable map.
   */
  protected volatile Map<String, RaidGroup> groups = Collections.emptyMap();

  public RaidGroup getRaidGroup(String name) { return groups.get(name); }

  public Collection<RaidGroup> getRaidGroups() {
    // Because the published map is never modified, the returned values view stays a fixed snapshot
    // even if groups are added or removed later.
    return groups.values();
  }

  public Collection<RaidGroup> getRaidGroups(RaidGroup.Type type) {
    // A null type means no filter, and the caller gets a mutable copy of every current group.
    if (type == null)
      return new HashSet<RaidGroup>(this.groups.values());

    Set<RaidGroup> groups = new HashSet<RaidGroup>();

    for (RaidGroup group : this.groups.values()) {
      // Matching uses the type in the group's current attributes, and only groups still present in
      // the map are considered.
      if (type.equals(group.getAttributes().getType())) {
        groups.add(group);
      }
    }

    return groups;
  }

  protected void checkGroup(RaidGroup group)
                                            throws IllegalArgumentException
  {
    // Ownership is checked by identity against this manager instance; a group belonging to another
    // manager is rejected, and a null group fails with a NullPointerException.
    if (group.getManager() != this) {
      throw new IllegalArgumentException("The RAID group is not controlled by this manager");
    }
  }

  protected void checkPartition(Partition partition)
                                            throws IllegalArgumentException
  {
    // A partition belongs to this manager when its group does, so the check goes through the
    // partition's parent group.
    if (partition.getGroup().getManager() != this) {
      throw new IllegalArgumentException("The partition is not controlled by this manager");
    }
  }

  public void addPartitionListener(PartitionListener l)
  {
    // Null listeners are silently ignored, both when adding and when removing.
    if (l != null) {
      listenerList.add(PartitionListener.class, l);
    }
  }

  public void removePartitionListener(PartitionListener l)
  {
    if (l != null) {
      listenerList.remove(PartitionListener.class, l);
    }
  }

  public void addRaidGroupListener(RaidGroupListener l)
  {
    if (l != null) {
      listenerList.add(RaidGroupListener.class, l);
    }
  }

  public void removeRaidGroupListener(RaidGroupListener l)
  {
    if (l != null) {
      listenerList.remove(RaidGroupListener.class, l);
    }
  }

  public void addRaidMemberListener(RaidMemberListener l)
  {
    if (l != null) {
      listenerList.add(RaidMemberListener.class, l);
    }
  }

  public void removeRaidMemberListener(RaidMemberListener l)
  {
    if (l != null) {
      listenerList.remove(RaidMemberListener.class, l);
    }
  }

  protected void addGroup(RaidGroup newGroup)
  {
    // Add the new group and fire notifications
    Map<String, RaidGroup> groups = new HashMap<String, RaidGroup>(this.groups);
    // An existing entry with the same name is overwritten in the copy, and no deletion event is
    // fired here for the replaced group.
    groups.put(newGroup.getName(), newGroup);
    this.groups = Collections.unmodifiableMap(groups);
    // The group event goes out before any partition event, so partition listeners can already find
    // the group through getRaidGroup.
    fireGroupCreated(newGroup);

    // Fire partition create and map notifications for the group's partitions
    List<? extends Partition> parts = newGroup.getPartitions();
    for (int i = 0; i < parts.size(); i++) {
      Partition p = parts.get(i);

      firePartitionCreated(p);
      RaidLun lun = p.getLun();
      // Only partitions that already carry a LUN produce a mapped event; unmapped partitions get
      // just the created event.
      if (lun != null)
        firePartitionMapped(lun);
    }
  }

  protected void removeGroup(String groupName)
  {
    Map<String, RaidGroup> groups = new HashMap<String, RaidGroup>(this.groups);
    // An unknown name leaves the map unchanged and fires nothing.
    RaidGroup group = groups.remove(groupName);
    if (group != null) {
      // The map is republished before any event, so listeners handling the deletion no longer find
      // the group by name. An AbstractRaidGroup goes through invalidate, which fires partition,
      // LUN and group deletion events itself; any other implementation gets only the group-deleted
      // event.
      this.groups = Collections.unmodifiableMap(groups);

      // Fire appropriate event
      if (group instanceof AbstractRaidGroup) {
        ((AbstractRaidGroup)group).invalidate();
      }
      else {
        fireGroupDeleted(group);
      }
    }
  }

  /**
   * Called by members whenever a device leaves a member, either because it is replaced, claimed by
   * another member, or the member is invalidated; the subclass returns the device to the
   * unallocated state.
   */
  protected abstract void markUnallocated(BlockDevice device);

  /**
   * Like every fire method here, the event is built lazily on the first listener and shared by all
   * of them, so no event is allocated without listeners; its source is the partition's group
   * manager.
   */
  protected void firePartitionCreated(Partition partition)
  {
    PartitionEvent pe = null;
    for (PartitionListener l : listenerList.getListeners(PartitionListener.class)) {
      if (pe == null)
        pe = new PartitionEvent(partition.getGroup().getManager(), partition);
      l.partitionCreated(pe);
    }
  }

  protected void firePartitionDeleted(Partition partition)
  {
    PartitionEvent pe = null;
    for (PartitionListener l : listenerList.getListeners(PartitionListener.class)) {
      if (pe == null)
        pe = new PartitionEvent(partition.getGroup().getManager(), partition);
      l.partitionDeleted(pe);
    }
  }

  protected void firePartitionResized(Partition partition, long delta)
  {
    PartitionResizeEvent re = null;
    for (PartitionListener l : listenerList.getListeners(PartitionListener.class)) {
      if (re == null)
        re = new PartitionResizeEvent(partition.getGroup().getManager(), partition, delta);
      // The delta is the signed capacity change computed by DefaultPartition.update, for example
      // 200 when capacity grows from 1000 to 1200.
      l.partitionResized(re);
    }
  }

  protected void firePartitionMapped(RaidLun lun)
  {
    // The LUN must already be bound to a partition; with assertions off, a null partition fails
    // with a NullPointerException only if a listener is registered.
    assert lun.getPartition() != null;

    PartitionMapEvent me = null;
    for (PartitionListener l : listenerList.getListeners(PartitionListener.class)) {
      if (me == null)
        me = new PartitionMapEvent(lun.getPartition().getGroup().getManager(),
                                         lun.getPartition(),
                                         lun);
      l.partitionMapped(me);
    }
  }

  protected void firePartitionUnmapped(RaidLun lun)
  {
    // DefaultRaidLun.invalidate fires this while the LUN still references its partition, after the
    // partition has cleared its own LUN field.
    Partition partition = lun.getPartition();
    assert partition != null;

    PartitionMapEvent me = null;
    for (PartitionListener l : listenerList.getListeners(PartitionListener.class)) {
      if (me == null)
        me = new PartitionMapEvent(lun.getPartition().getGroup().getManager(),
                                         partition,
                                         lun);
      l.partitionUnmapped(me);
    }
  }

  protected void fireGroupCreated(RaidGroup group)
  {
    RaidGroupEvent ge = null;
    for (RaidGroupListener l : listenerList.getListeners(RaidGroupListener.class)) {
      if (ge == null)
        ge = new RaidGroupEvent(group.getManager(), group);
      l.groupCreated(ge);
    }
  }

  protected void fireGroupDeleted(RaidGroup group)
  {
    RaidGroupEvent ge = null;
    for (RaidGroupListener l : listenerList.getListeners(RaidGroupListener.class)) {
      if (ge == null)
        ge = new RaidGroupEvent(group.getManager(), group);
      l.groupDeleted(ge);
    }
  }

  /**
   * The new status is read from the group's current attributes when the event is built, so callers
   * must publish the new attributes before firing.
   */
  protected void fireGroupStatusChanged(RaidGroup group,
                                        RaidGroup.Status oldStatus)
  {
    RaidGroupStatusEvent se = null;
    for (RaidGroupListener l : listenerList.getListeners(RaidGroupListener.class)) {
      if (se == null)
        se = new RaidGroupStatusEvent(group.getManager(),
                                            group,
                                            oldStatus,
                                            group.getAttributes().getStatus());
      l.groupStatusChanged(se);
    }
  }

  protected void fireGroupReconfigured(RaidGroup group,
                                       RaidGroup.Attributes old)
  {
    // After the reconfiguration event, a separate status event follows only when the status in the
    // new attributes differs from the old one, so listeners interested only in status still see
    // the change.
    RaidGroupPropertyEvent pe = null;
    for (RaidGroupListener l : listenerList.getListeners(RaidGroupListener.class)) {
      if (pe == null)
        pe = new RaidGroupPropertyEvent(group.getManager(), group, old);
      l.groupReconfigured(pe);
    }

    // Post a status event if needed
    if (group.getAttributes().getStatus() != old.getStatus())
      fireGroupStatusChanged(group, old.getStatus());
 }

  /**
   * Fired by addMembers once the new member list has been published, so the member's isValid
   * already returns true.
   */
  protected void fireMemberAdded(RaidMember member)
  {
    RaidMemberEvent me = null;
    for (RaidMemberListener l : listenerList.getListeners(RaidMemberListener.class)) {
      if (me == null)
        me = new RaidMemberEvent(member.getGroup().getManager(), member);
      l.memberAdded(me);
    }
  }

  /**
   * Fired by AbstractRaidMember.invalidate when notify is set, after the member has left the
   * group's list.
   */
  protected void fireMemberRemoved(RaidMember member)
  {
    RaidMemberEvent me = null;
    for (RaidMemberListener l : listenerList.getListeners(RaidMemberListener.class)) {
      if (me == null)
        me = new RaidMemberEvent(member.getGroup().getManager(), member);
      l.memberRemoved(me);
    }
  }

  /**
   * The old and new status are passed in by AbstractRaidMember.update rather than read from the
   * member.
   */
  protected void fireMemberStatusChanged(RaidMember member,
                                         RaidMember.Status old,
                                         RaidMember.Status current)
  {
    RaidMemberStatusEvent rmse = null;
    for (RaidMemberListener l : listenerList.getListeners(RaidMemberListener.class)) {
      if (rmse == null)
        rmse = new RaidMemberStatusEvent(member.getGroup().getManager(),
                                         member,
                                         old,
                                         current);
      l.memberStatusChanged(rmse);
    }
  }

  /**
   * Either value may be null, meaning no operation before or after.
   */
  protected void fireMemberRebuildStateChanged(RaidMember member, RaidOperation old, RaidOperation current)
  {
    RaidMemberRebuildEvent rmre = null;
    for (RaidMemberListener l : listenerList.getListeners(RaidMemberListener.class)) {
      if (rmre == null)
        rmre = new RaidMemberRebuildEvent(member.getGroup().getManager(), member, old, current);
      l.memberRebuildStateChanged(rmre);
    }
  }

  /**
   * Abstract implementation of the Parameters interface
   */
  protected static abstract class AbstractParameters
                                                implements RaidManager.Parameters
  {
    /**
     * These limits and defaults are fixed at construction and exposed unchanged through the
     * getters.
     */
    protected final Number reservedSpace;
    protected final Number defaultInterleave;
    protected final int maxGroupCount, maxPartitionCount;

    protected AbstractParameters(int maxGroupCount,
                                 int maxPartitionCount,
                                 Number defaultInterleave,
                                 Number reservedSpace)
    {
      this.maxGroupCount = maxGroupCount;
      this.maxPartitionCount = maxPartitionCount;
      this.defaultInterleave = defaultInterleave;
      this.reservedSpace = reservedSpace;
    }

    public Number getReservedDiskSpace() { return reservedSpace; }
    public Number getDefaultInterleave() { return defaultInterleave; }
    public int getMaxGroupCount() { return maxGroupCount; }
    public int getMaxPartitionCount() { return maxPartitionCount; }

    /**
     * Default implementation checks support with isSupportedBlockSize and uses
     * the largest block size as the RaidGroup's block size.
     */
    public Number getDefaultBlockSize(RaidGroup.Type type,
                                      Collection<BlockDevice> members)
    {
      // Starts at zero so an empty member collection ends as null rather than a block size.
      int size = 0;

      // Any unsupported device block size makes the whole collection unusable and returns null at
      // once. Example: devices of 512 and 512 give 512; with the default check, a 4096-byte device
      // gives null.
      for (BlockDevice dev : members) {
        int bs = dev.getBlockSize();
        if (isSupportedBlockSize(type, bs)) {
          size = Math.max(size, bs);
        }
        else {
          return null;
        }
      }

      return size != 0? Integer.valueOf(size) : null;
    }

    /**
     * Default implementation supports 512-byte blocks only. Subclasses should
     * override as necessary if they want to use alternate block sizes
     */
    protected boolean isSupportedBlockSize(RaidGroup.Type type, int size) {
      // Only exactly 512 passes this default check, for every group type.
      return size == 512;
    }
  }

  /**
   * Abstract implementation of the RaidGroup interface
   */
  protected static abstract class AbstractRaidGroup implements RaidGroup
  {
    protected final String name;
    /**
     * Cleared only by invalidate and never set again, so a deleted group stays invalid.
     */
    private boolean valid = true;
    private volatile Attributes attrs;
    /**
     * Replaced as a whole on each change; member validity depends on the member still occupying
     * its index slot in the current list.
     */
    protected volatile List<? extends AbstractRaidMember> members;
    /**
     * Keyed by partition index; after updatePartitions it is a LinkedHashMap, so iteration follows
     * ascending start offset.
     */
    protected volatile Map<Integer, ? extends DefaultPartition> partitions;
    private volatile List<? extends DefaultRaidLun> luns = Collections.emptyList();

    protected final AbstractRaidManager manager;

    /**
     * Create a new RaidGroup
     */
    protected AbstractRaidGroup(AbstractRaidManager manager,
                                String name,
                                Attributes attrs,
                                int memberCount)
    {
      // createMember and createDefaultPartition are called from this constructor, so subclass
      // overrides run before the subclass's own constructor body and field initializers.
      this.manager = manager;
      this.name = name;
      this.attrs = attrs;

      // Setup members
      List<AbstractRaidMember> members = new ArrayList<AbstractRaidMember>(memberCount);
      // Member indexes run from 0 to memberCount-1 and match list positions, which isValid relies
      // on; no member-added events are fired during construction.
      for (int i = 0; i < memberCount; i++) {
        members.add(i, createMember(i));
      }
      this.members = Collections.unmodifiableList(members);

      // Create a default partition (if subclass supports it)
      // NOTE: Subclasses must add a LUN if they want a 1:1 partition LUN mapping
      DefaultPartition p = createDefaultPartition();
      // The group starts with one index-0 partition spanning the whole group; its created event is
      // fired later by addGroup, not here.
      partitions = Collections.singletonMap(0, p);
    }

    public RaidManager getManager() { return manager; }

    public boolean isValid() { return valid; }

    public String getName() { return name; }

    public Attributes getAttributes() { return attrs; }

    public List<? extends RaidMember> getMembers() {
      return members;
    }

    public List<? extends Partition> getPartitions() {
      // A copy is returned so the caller's list is unaffected when updatePartitions or invalidate
      // swaps the map.
      List<DefaultPartition> l = new ArrayList<DefaultPartition>(partitions.values());
      return Collections.unmodifiableList(l);
    }

    public List<? extends RaidLun> getLuns() {
      // Rebuilt from the partitions on every call, holding one entry for each partition that
      // currently has a LUN.
      List<RaidLun> l = new ArrayList<RaidLun>();
      for (DefaultPartition p : partitions.values()) {
        RaidLun lun = p.getLun();
        if (lun != null) l.add(lun);
      }
      return Collections.unmodifiableList(l);
    }

    /**
     * New members are appended after the existing ones and device i goes to member first+i; for
     * example, with 4 members and 2 devices they land at indexes 4 and 5, each with UNKNOWN status
     * and no operation.
     */
    @SuppressWarnings("unchecked")
    protected void addMembers(BlockDevice [] devices)
    {
      // Add new members to the group first
      int first = members.size();
      // Member-added events fire inside this call, before the devices are assigned, so listeners
      // first see the new members without a device.
      addMembers(devices.length);

      // Assign the devices to the new members
      List<? extends AbstractRaidMember> members = this.members;
      for (int i = 0; i < devices.length; i++) {
        members.get(i + first).update(devices[i],
                                     RaidMember.Status.UNKNOWN,
                                     null);
      }
    }

    protected void addMembers(int additional)
    {
      // The count must be positive, and each new member takes the next list index, keeping indexes
      // equal to positions.
      assert additional > 0;

      List<AbstractRaidMember> members = new ArrayList<AbstractRaidMember>(this.members);

      int firstNew = members.size();
      for (int i = 0; i < additional; i++) {
        members.add(createMember(members.size()));
      }
      // The list is published before the events so each new member already reports isValid to the
      // listeners.
      this.members = Collections.unmodifiableList(members);

      // Fire appropriate notification
      for (int i = firstNew; i < members.size(); i++) {
        manager.fireMemberAdded(members.get(i));
      }
    }

    /**
     * Change the member count. An increase adds the members via addMembers;
     * a decrease drops the trailing members and invalidates them.
     */
    protected void updateMemberCount(int count) {
      // The previous list is kept so the dropped members can be invalidated after the shorter list
      // is published.
      List<? extends AbstractRaidMember> previous = this.members;

      int oSize = previous.size();
      int nSize = count;

      if (nSize == oSize)
        return;

      // Example: shrinking from 6 to 4 keeps members 0–3, publishes them, then invalidates 4 and 5
      // with a removal event each; the order matters because invalidate asserts the member is no
      // longer in the list.
      if (nSize < oSize) {
        // Keep only the members that are still part of the group
        int range = Math.min(oSize, nSize);
        List<AbstractRaidMember> members = new ArrayList<AbstractRaidMember>(this.members.subList(0, range));
        this.members = Collections.unmodifiableList(members);
        // Invalidate removed members
        for (int i = nSize; i < oSize; i++) {
          previous.get(i).invalidate(true);
        }
      }
      else {
        // Growth adds members without devices; the caller assigns devices separately.
        addMembers(nSize - oSize);
      }
    }

    /**
     * Attributes must be non-null; equal attributes change nothing and fire nothing, otherwise the
     * new value is published before the reconfiguration and possible status events.
     */
    protected void setAttributes(Attributes attrs) {
      assert attrs != null;
      Attributes old = this.attrs;
      if (!old.equals(attrs)) {
        this.attrs = attrs;
        manager.fireGroupReconfigured(this, old);
      }
    }

    protected DefaultPartition getPartitionAt(int index) {
      return partitions.get(index);
    }

    /**
     * Start offsets are compared through raw Comparable, so all offsets involved must share one
     * comparable class; mixing for example BigInteger and Long throws ClassCastException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void updatePartitions(DefaultPartition []  partitions)
    {
      // Sort the partitions we're given so that we give our listeners
      // consistent create order
      DefaultPartition [] clone = partitions.clone();
      Arrays.sort(clone, new Comparator<DefaultPartition>() {
        public int compare(DefaultPartition p1, DefaultPartition p2) {
          return ((Comparable)p1.startOffset).compareTo(p2.startOffset);
        }
      });

      // Analyze response and build the state for the group
      Map<Integer, ? extends DefaultPartition> old = this.partitions;
      Map<Integer, DefaultPartition> update = new LinkedHashMap<Integer, DefaultPartition>(clone.length);
      // Begins as every old partition; each incoming index removes its entry, and whatever remains
      // has disappeared from the group.
      Map<Integer, DefaultPartition> deleted = new LinkedHashMap<Integer, DefaultPartition>(old);

      // Walk the incoming partitions in offset order
      for (DefaultPartition p : clone) {
        // An old partition is kept only when both index and start offset match; a changed offset
        // at the same index yields the new instance instead.
        DefaultPartition op = old.get(p.getIndex());
        // Use the existing partition instance unless its offset changed
        if (op != null && op.startOffset.equals(p.startOffset))
          p = op;
        update.put(p.index, p);
        deleted.remove(p.index);
      }

      // Switch to new partition collection
      this.partitions = Collections.unmodifiableMap(update);

      // Invalidate deleted partitions
      for (DefaultPartition p : deleted.values()) {
        // Each removed partition unmaps its LUN and fires its own deletion event.
        p.invalidate();
      }

      // Mark new partitions and fire notifications
      for (DefaultPartition p : clone) {
        // Example: old index 1 at offset 100 and new index 1 at offset 200 means the stored
        // instance is no longer the old one, so the old one is invalidated (unmap and delete
        // events) and a created event follows; the same offset keeps the old instance and only
        // updates its size, block size and cache flag.
        DefaultPartition op = old.get(p.index);
        if (op != null) {
          /*
           * If the the old and new partition instances aren't the same, an
           * offset change took place. We have to treat this as delete/create
           * since all partition data algrebraically changes and atomic update
           * makes little sense
           */

          if (this.partitions.get(p.index) != op) {
            op.invalidate();
            manager.firePartitionCreated(p);    // New start offset
          }
          else {
            // The values come from the incoming instance and are copied into the retained one,
            // which fires a resize event only when its capacity changed.
            op.update(p.capacity, p.blockSize, p.writeCache);    // maybe resized
          }
        }
        else {
          manager.firePartitionCreated(p);  // New partition
        }
      }

      // Update the partition objects in the caller's partitions list to match the state
      for (int i = 0; i < partitions.length; ++i) {
        // Afterwards each slot of the caller's array holds the instance the group now stores for
        // that index, not necessarily the one passed in.
        partitions[i] = this.partitions.get(partitions[i].index);
      }
    }

    /**
     * The group's attributes become a deleted state without a reconfiguration event, and the
     * collections are emptied before any event so listeners find nothing left in the group.
     */
    protected void invalidate() {
      valid = false;
      attrs = DefaultGroupAttributes.invalidate(attrs);

      Map<Integer, ? extends DefaultPartition> partitions = this.partitions;
      this.partitions = Collections.emptyMap();
      this.luns = Collections.emptyList();

      for (DefaultPartition p : partitions.values())
        p.invalidate();
      for (AbstractRaidMember member : members)
        member.invalidate(false);

      manager.fireGroupDeleted(this);
    }

    /**
     * Must return a member whose index equals the given position, since isValid compares list
     * slots by that index.
     */
    protected abstract AbstractRaidMember createMember(int index);

    protected DefaultPartition createDefaultPartition() {
      return new DefaultPartition(this);
    }

    /**
     * Base implementation of a RAID group member.
     */
    protected static abstract class AbstractRaidMember implements RaidMember
    {
      /**
       * The member reaches the manager through this parent to release devices and fire events.
       */
      protected final AbstractRaidGroup parent;
      protected final int index;
      private volatile BlockDevice blkdev = null;
      private volatile Status status = RaidMember.Status.UNKNOWN;
      private volatile RaidOperation op = null;

      /**
       * Built lazily from the group name and a one-based index, so index 0 of group "data" prints
       * as "data (1)".
       */
      private transient String string;

      protected AbstractRaidMember(AbstractRaidGroup parent, int index)
      {
        this.parent = parent;
        this.index = index;
      }

      public AbstractRaidGroup getGroup() { return parent; }

      public int getIndex() { return index; }

      /**
       * A member stays valid only while its group is valid and the current list still holds this
       * very instance at its index; shrinking or replacing the list makes it invalid.
       */
      public boolean isValid() {
        List<?> members = parent.members;
        return parent.isValid() &&
          members.size() > index &&
          members.get(index) == this;
      }

      public BlockDevice getDevice() { return blkdev; }

      public Status getStatus() { return status; }

      public RaidOperation getOperation() { return op; }

      @Override
      public String toString() {
        if (string == null) {
          StringBuilder str = new StringBuilder(100)
                .append(getGroup().getName());
          str.append(" (").append(index+1).append(')');
          string = str.toString();
        }
        return string;
      }

      /**
       * Called by update whenever a device is attached, after status and operation are stored; it
       * must leave the device's usage pointing at this member, as the following assertion checks.
       */
      protected abstract void linkDevice();

      protected void clearDevice() {
        // Detaching the device sets the member UNAVAILABLE with no operation, firing the usual
        // change events.
        update(null, RaidMember.Status.UNAVAILABLE, null);
      }

      protected void update(BlockDevice blkdev,
                            RaidMember.Status status,
                            RaidOperation op)
      {
        // The device passed in must be the one its own usage refers to.
        assert blkdev == null || blkdev == blkdev.getUsage().getDevice();

        if (status == null)
          throw new IllegalArgumentException("null member state");

        // Update device
        if (this.blkdev != blkdev) {
          // If the incoming device is currently used by a member, possibly of another group, it is
          // released first; then the outgoing device is released if it still belongs to this
          // member.
          BlockDevice.Usage previous = blkdev != null? blkdev.getUsage() : null;
          if (previous instanceof AbstractRaidMember) {
            parent.manager.markUnallocated(blkdev);
          }

          if (this.blkdev != null &&
              this.blkdev.getUsage() == this) {
            parent.manager.markUnallocated(this.blkdev);
          }

          assert this.blkdev == null || this.blkdev.getUsage() != this;

          this.blkdev = blkdev;
        }

        // Update operation
        RaidOperation oldOp = this.op;
        RaidMember.Status oldStatus = this.status;

        // Operations are compared with equals, so an equal but distinct operation object keeps the
        // old instance and later produces no rebuild event.
        if (this.op == null? op != null : !this.op.equals(op)) {
          this.op = op;
        }

        // Update status
        if (this.status != status) {
          this.status = status;
        }

        // Post the updates to the device
        if (this.blkdev != null) {
          linkDevice();
        }

        // Events fire only after every field is stored, so listeners read the new device, status
        // and operation; the rebuild check compares the operation reference with the one held
        // before.
        assert this.blkdev == null || this.blkdev.getUsage() == this;

        // Have they changed?
        boolean rebuild = oldOp != this.op;

        // For degraded members the rebuild notification follows the status change
        if (this.status != RaidMember.Status.DEGRADED && rebuild)
          parent.manager.fireMemberRebuildStateChanged(this, oldOp, op);
        // The status event carries the caller's status, which equals the stored one at this point.
        if (oldStatus != this.status)
          parent.manager.fireMemberStatusChanged(this, oldStatus, status);
        if (this.status == RaidMember.Status.DEGRADED && rebuild)
          parent.manager.fireMemberRebuildStateChanged(this, oldOp, op);
      }

      /**
       * Clears device, status and operation without status or rebuild events; notify must be false
       * while the member is still in its group's list, because the removal event asserts it is
       * gone.
       */
      protected void invalidate(boolean notify)
      {
        // Update device
        BlockDevice blkdev = this.blkdev;

        this.blkdev = null;
        status = RaidMember.Status.UNAVAILABLE;
        op = null;

        // The device is released only after the member's own reference is cleared.
        if (blkdev != null)
           parent.manager.markUnallocated(blkdev);

        if (notify) {
          assert !parent.members.contains(this);

          parent.manager.fireMemberRemoved(this);
        }
      }
    }

    /**
     * Concrete partition implementation
     */
    protected static class DefaultPartition implements Partition
    {
      protected final AbstractRaidGroup parent;
      protected final int index;
      /**
       * Final, so a partition whose start offset changes is replaced by a new instance rather than
       * updated.
       */
      protected final Number startOffset;
      /**
       * Null means the value follows the group's attributes, which is how the whole-group
       * partition tracks group changes.
       */
      private volatile Number blockSize, capacity;
      private volatile boolean valid = true;
      private volatile DefaultRaidLun lun = null;
      private volatile boolean writeCache;

      /**
       * Create a partition instance
       */
      protected DefaultPartition(AbstractRaidGroup parent,
                                 int index,
                                 Number blockSize,
                                 Number startOffset,
                                 Number capacity,
                                 boolean writeCache)
      {
        // Every argument except writeCache is checked, and null values are rejected so this form
        // never follows the group's attributes.
        if (parent == null)
          throw new IllegalArgumentException("No group specified for partition");
        if (index < 0)
          throw new IllegalArgumentException("Illegal partition index: " + index);
        if (blockSize == null)
          throw new IllegalArgumentException("Unspecified partiton block size");
        if (startOffset == null)
          throw new IllegalArgumentException("Unspecified partition offset");
        if (capacity == null)
          throw new IllegalArgumentException("Unspecified partition capacity");

        this.parent = parent;
        this.index = index;
        this.blockSize = blockSize;
        this.startOffset = startOffset;
        this.capacity = capacity;
        this.writeCache = writeCache;
      }

      /**
       * Create a partition instance that spans the entire RAID group
       */
      protected DefaultPartition(AbstractRaidGroup parent)
      {
        // The whole-group partition has index 0, offset zero, null size fields read through from
        // the group, and write cache off.
        if (parent == null)
          throw new IllegalArgumentException("No group specified for partition");
        this.parent = parent;
        this.index = 0;
        this.blockSize = null;
        this.startOffset = BigInteger.ZERO;
        this.capacity = null;
      }

      public boolean isValid() { return valid; }

      public int getIndex() { return index; }

      public Number getBlockSize() {
        // Read from the group's current attributes on each call when no own value is set.
        return blockSize == null?
          Integer.valueOf(parent.getAttributes().getBlockSize()) :
          blockSize;
      }

      public Number getCapacity() {
        // Same fallback as the block size: with no own value, the group's current capacity is
        // returned.
        return capacity == null?
          parent.getAttributes().getCapacity() :
          capacity;
      }

      public Number getStartOffset() {
        return startOffset;
      }

      public RaidLun getLun() { return lun; }

      public final AbstractRaidGroup getGroup() { return parent; }

      public String getSerialNumber() { return null; }

      public boolean getWriteCache() { return writeCache; }

      @Override
      public String toString() {
        return String.format("Partition %s:%d, %s @ offset %s",
                             parent.getName(),
                             index,
                             getCapacity(),
                             startOffset);
      }

      /**
       * Update the partition's state
       */
      protected void update(Number capacity, Number blockSize, boolean writeCache)
      {
        // Read through getCapacity, so for a whole-group partition the old value is the group's
        // capacity; after this update the partition keeps its own values and stops following the
        // group.
        Number old = getCapacity();

        // Don't check if capacity or interleave changed; it may simply scale
        // caused by an updated group size or interleave change
        this.blockSize = blockSize;
        this.capacity = capacity;
        this.writeCache = writeCache;

        // Example: old capacity 1000 and new 1200 gives a delta of 200 and one resize event; equal
        // capacities fire nothing.
        long delta = this.capacity.longValue() - old.longValue();
        if (delta != 0L)
          parent.manager.firePartitionResized(this, delta);
      }

      protected RaidLun map(int target, int lun)
      {
        // An existing LUN is unmapped first, so listeners see its unmapped event before the new
        // mapping.
        unmap();

        this.lun = createLun(target, lun);

        parent.manager.firePartitionMapped(this.lun);

        return this.lun;
      }

      protected void unmap()
      {
        if (lun != null) {
          DefaultRaidLun old = lun;
          // The field is cleared before invalidating the LUN because DefaultRaidLun.invalidate
          // asserts that the partition no longer holds it.
          lun = null;
          old.invalidate();
        }
      }

      /**
       * The unmap event for any LUN comes before the partition-deleted event.
       */
      protected void invalidate()
      {
        valid = false;
        if (this.lun != null) {
          DefaultRaidLun lun = this.lun;
          this.lun = null;
          lun.invalidate();
        }
        parent.manager.firePartitionDeleted(this);
      }

      /**
       * The group name and partition index are copied into the LUN so toString can still name them
       * without the partition.
       */
      protected DefaultRaidLun createLun(int target, int lun) {
        return new DefaultRaidLun(parent.manager,
                                  this,
                                  getGroup().getName(),
                                  index,
                                  target,
                                  lun);
      }
    }

    /**
     * Default RAID LUN implementation
     */
    protected static class DefaultRaidLun implements RaidLun
    {
      protected final AbstractRaidManager manager;
      private final int target;
      private final long lun;
      private volatile Partition partition;
      private final String group;
      private final int partIdx;
      private volatile boolean valid = true;

      protected DefaultRaidLun(AbstractRaidManager manager,
                               Partition partition,
                               String group,
                               int partIdx,
                               int target,
                               long lun)
      {
        // Negative LUN values are rejected; the target is not checked.
        if (lun < 0)
          throw new IllegalArgumentException();
        this.manager = manager;
        this.partition = partition;
        this.group = group;
        this.partIdx = partIdx;
        this.target = target;
        this.lun = lun;
      }

      public boolean isValid() { return valid; }

      public int getTarget() { return target; }

      public long getValue() { return lun; }

      public Partition getPartition() { return partition; }

      public Partition getMappedEntity() { return partition; }

      public String getRaidGroupName() { return group; }

      @Override
      public String toString() {
        // With no partition it falls back to the stored group name and partition index.
        if (partition == null)
          return String.format("Raid LUN %d:%d -> Partition %s:%d",
                               target,
                               lun,
                               group,
                               partIdx);
        else
          return String.format("Raid LUN %d:%d -> %s", target, lun, partition);
      }

      /**
       * Invalidates this LUN, notifying listeners of the unmap
       */
      void invalidate()
      {
        // The partition must already have dropped this LUN before invalidation.
        assert partition == null || partition.getLun() == null;

        // Only invalidate on the first call
        if (valid) {
          if (this.partition != null)
            manager.firePartitionUnmapped(this);
          this.valid = false;
        }
      }
    }
  }

  /**
   * Default implementation of a RaidGroup Attributes interface
   */
  protected static class DefaultGroupAttributes implements RaidGroup.Attributes
  {
    protected final Number capacity;
    protected final int blksz;
    protected final int interleave;
    protected final RaidGroup.Type type;
    protected final RaidGroup.Status status;
    protected final RaidOperation op;
    /**
     * Mirror width, stripe width and span depth, in the order the constructor takes them.
     */
    protected final int mw, sw, sd;
    protected final Set<RaidGroup.Feature> features;
    protected final boolean identifying;
    protected final int prefetch;
    /**
     * identMirrors is a bit mask with bit n set when mirror n is identifying; presentMirrors is
     * compared against it.
     */
    protected final int identMirrors, presentMirrors;

    protected final boolean ssd;
    protected final int overProvision;

    /**
     * Built once by toString from the final fields.
     */
    private transient String string = null;

    public DefaultGroupAttributes(Number capacity,
                                  int blksz,
                                  int interleave,
                                  RaidGroup.Type type,
                                  RaidGroup.Status status,
                                  RaidOperation op,
                                  int mirrorWidth,
                                  int stripeWidth,
                                  int spanDepth,
                                  Set<RaidGroup.Feature> features,
                                  int identMirrors,
                                  int presentMirrors,
                                  int prefetch,
                                  boolean ssd,
                                  int overProvision)
    {
      if (capacity == null)
        throw new IllegalArgumentException("null capacity");
      if (type == null)
        throw new IllegalArgumentException("null type");
      if (status == null)
        throw new IllegalArgumentException("null status");
      if (features == null)
        throw new IllegalArgumentException("null features");
      // Over-provisioning must lie between 0 and 99 inclusive.
      if (overProvision < 0 || overProvision >= 100)
        throw new IllegalArgumentException("Invalid Over-Provision: " + overProvision);

      this.capacity = capacity;
      this.blksz = blksz;
      this.interleave = interleave;
      this.type = type;
      this.status = status;
      this.op = op;
      this.mw = mirrorWidth;
      this.sw = stripeWidth;
      this.sd = spanDepth;
      this.features = features;
      this.prefetch = prefetch;

      // True only when the masks are equal and non-zero; for example present 0b11 with ident 0b11
      // gives true, while ident 0b01 gives false.
      this.identifying = presentMirrors == identMirrors && presentMirrors != 0;
      this.identMirrors = identMirrors;
      this.presentMirrors = presentMirrors;

      this.overProvision = overProvision;
      this.ssd = ssd;
    }

    public static RaidGroup.Attributes newIdentState(RaidGroup.Attributes attrs,
                                                     int mirror,
                                                     boolean ident)
    {
      // Only DefaultGroupAttributes instances are accepted; any other Attributes implementation
      // fails the cast.
      DefaultGroupAttributes src = (DefaultGroupAttributes)attrs;
      int presentMirrors = src.presentMirrors;
      int identMirrors = src.identMirrors;

      int bit = 1 << mirror;
      boolean wasIdenting = (bit & identMirrors) != 0;
      // An unchanged state returns the same instance, so setAttributes finds it equal and fires
      // nothing.
      if (wasIdenting == ident)
        return src;

      // Example: identMirrors 0b01 with mirror 1 set to true becomes 0b11; clearing mirror 0
      // instead gives 0b00.
      if (ident)
        identMirrors |= bit;
      else
        identMirrors &= ~bit;

      return new DefaultGroupAttributes(
        attrs.getCapacity(),
        attrs.getBlockSize(),
        attrs.getInterleave(),
        attrs.getType(),
        attrs.getStatus(),
        attrs.getOperation(),
        attrs.getMirrorWidth(),
        attrs.getStripeWidth(),
        attrs.getSpanDepth(),
        attrs.getEnabledFeatures(),
        identMirrors,
        presentMirrors,
        attrs.getPrefetchValue(),
        attrs.isSsdMedia(),
        attrs.getOverprovision());
    }

    /**
     * Gives a deleted state with zero capacity, counts and features, keeping block size,
     * interleave, type and the SSD flag.
     */
    public static RaidGroup.Attributes invalidate(RaidGroup.Attributes attrs) {
      return new DefaultGroupAttributes(0L,
                                        attrs.getBlockSize(),
                                        attrs.getInterleave(),
                                        attrs.getType(),
                                        RaidGroup.Status.DELETED,
                                        null,
                                        0,
                                        0,
                                        0,
                                        EnumSet.<RaidGroup.Feature>noneOf(RaidGroup.Feature.class),
                                        0,
                                        0,
                                        0,
                                        attrs.isSsdMedia(),
                                        0);
    }

    public Number getCapacity() { return capacity; }

    public int getBlockSize() { return blksz; }

    public int getInterleave() { return interleave; }

    public RaidGroup.Type getType() { return type; }

    public RaidGroup.Status getStatus() { return status; }

    public RaidOperation getOperation() { return op; }

    public int getMirrorWidth() { return mw; }

    public int getStripeWidth() { return sw; }

    public int getSpanDepth() { return sd; }

    public Set<RaidGroup.Feature> getEnabledFeatures() { return features; }

    public boolean isIdentifying() {
      return identifying;
    }

    /**
     * Example: with mirror width 2 and identMirrors 0b10, mirror 1 reports true, mirror 0 false
     * and mirror 2 false; for a non-mirrored type every mirror below the width reports the
     * group-wide flag.
     */
    public boolean isIdentifying(int mirror) {
      if (mirror >= mw) {
        return false;
      }

      if (!type.isMirrored()) {
        return identifying;
      }

      return (1 << mirror & identMirrors) != 0;
    }

    public int getPrefetchValue() { return prefetch; }

    public boolean isSsdMedia() { return ssd; }

    public int getOverprovision() { return overProvision; }

    @Override
    public boolean equals(Object o) {
      if (o instanceof DefaultGroupAttributes) {
        DefaultGroupAttributes attr = (DefaultGroupAttributes)o;
        // Capacity uses Number.equals, so the same value held as a Long and as a BigInteger counts
        // as different, and setAttributes would then report a reconfiguration.
        return capacity.equals(attr.capacity) &&
               blksz == attr.blksz &&
               interleave == attr.interleave &&
               type.equals(attr.type) &&
               status.equals(attr.status) &&
               mw == attr.mw &&
               sw == attr.sw &&
               sd == attr.sd &&
               (op != null? op.equals(attr.op) : attr.op == null) &&
               identifying == attr.identifying &&
               features.equals(attr.features) &&
               prefetch == attr.prefetch &&
               identMirrors == attr.identMirrors &&
               ssd == attr.ssd &&
               overProvision == attr.overProvision;
      }
      else
        return false;
    }

    @Override
    public int hashCode() {
      // Only capacity is hashed, which stays consistent with equals because equal attributes
      // always have equal capacity.
      return capacity.hashCode();
    }

    @Override
    public String toString() {
      // Read once into a local; a concurrent first call may build the text twice, but both builds
      // give the same string from the final fields.
      String string = this.string;

      if (string == null) {
        StringBuilder str = new StringBuilder(200);
        str.append("Capacity=").append(capacity)
           .append(", block size=").append(blksz)
           .append(", interleave=").append(interleave)
           .append(", type=").append(type)
           .append(", status=").append(status)
           .append(", operation=").append(op)
           .append(", mirror width=").append(mw)
           .append(", stripe width=").append(sw)
           .append(", span depth=").append(sd)
           .append(", enabled features=").append(features)
           .append(", identifying=").append(identifying)
           .append(", prefetch=").append(prefetch)
           .append(", identMirrors=").append(Integer.toBinaryString(identMirrors))
           .append(", SSD=").append(ssd)
           .append(", Over-Provisioning=").append(overProvision);
        string = str.toString();
        this.string = string;
      }

      return string;
    }
  }
}
