/*
 * Wraps one multipath path set, addressed by a virtual target and, for dynamic child sets, a
 * virtual LUN, and mirrors it as Java snapshots. Each operation builds a MultipathIoctl and fills
 * in the set or path identity with a format helper. It then runs the request through the shared
 * provider and throws MultipathException on a nonzero status. refresh rereads the set record and
 * then each path record under the provider lock, diffs the result against the previous path
 * snapshot and fires listener events. Public operations synchronize on the provider, and a
 * DataPathImpl routes its own operations back to its owning set.
 */
package com.pelravex.hba.mp;

import com.pelravex.hba.IoctlProvider;
import com.pelravex.hba.event.DataPathEvent;
import com.pelravex.hba.event.DataPathListener;
import com.pelravex.hba.event.DataPathPropertyEvent;
import com.pelravex.hba.event.DataPathSetEvent;
import com.pelravex.hba.event.DataPathSetListener;
import com.pelravex.system.device.WWN;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

final class DataPathSetImpl implements DataPathSet
{
    private final MpIoctlSupport support;
    private final IoctlProvider provider;
    /**
     * Reused for every set query; set reads this request's results, so refresh and the accessors
     * see the latest reply.
     */
    private final MultipathIoctl setIoctl;
    /**
     * Reused for every per-path query with a new path index each time, so path results must be
     * copied out before the next index is run.
     */
    private final MultipathIoctl pathIoctl;
    private EventListenerList listeners = new EventListenerList();
    /**
     * Replaced wholesale by refresh with an unmodifiable set, so callers of getPaths keep a stable
     * snapshot; it starts empty so the first refresh reports every path as added.
     */
    private Set<DataPath> paths = Collections.emptySet();
    private int vTarget;
    /**
     * -1 means the set is not tied to a LUN; getLun and processPathInfo then report -1.
     */
    private final int vLun;
    /**
     * Shared by all path sets in the process and keyed by controller port name, so identifying a
     * controller through one path shows on every path of every set using that controller.
     */
    private static final Set<WWN> IDENTIFYING =
        Collections.synchronizedSet(new HashSet<WWN>());
    /**
     * Dynamic sets created with this one as parent; save, reset and delete cascade to them.
     */
    private final Set<DataPathSetImpl> children =
        Collections.synchronizedSet(new HashSet<DataPathSetImpl>());
    private Attributes attrs;
    final MpIoctlPathSet set;
    private final Profile profile;
    /**
     * Persistent sets and paths are recorded here during refresh when configuration updates are
     * requested, and written out by save and delete.
     */
    private final Configuration configuration = Configuration.getInstance();
    /**
     * Registered with the support object only between attachSystemListener and
     * detachSystemListener.
     */
    private final MpIoctlSupport.EventListener eventHandler = new EventHandler(this);

    DataPathSetImpl(MpIoctlSupport support, int vTarget) throws IOException
    { this(support, vTarget, -1); }

    /**
     * The child joins the parent's children only after its own initial refresh succeeds, so a
     * throwing constructor leaves the parent unchanged.
     */
    DataPathSetImpl(
        DataPathSetImpl parent, int vTarget, int vLun) throws IOException
    {
        this(parent.support, vTarget, vLun);
        parent.children.add(this);
    }

    /**
     * The initial refresh records a child set (vLun other than -1) and its persistent paths in the
     * configuration; the profile is read only afterwards, because set carries query results only
     * once setIoctl has run.
     */
    private DataPathSetImpl(MpIoctlSupport support, int vTarget, int vLun)
        throws IOException
    {
        this.support = support;
        this.provider = support.getMpProvider();
        this.setIoctl = new MultipathIoctl(
            (byte) 1, MpIoctlPathSet.class, vTarget, vLun);
        this.pathIoctl = new MultipathIoctl(
            (byte) 4, MpIoctlPath.class, vTarget, vLun);
        this.vTarget = vTarget;
        this.vLun = vLun;
        this.set = setIoctl.asPathSet();
        this.refresh(vLun != -1, true);
        this.profile = set.getProfile();
    }

    /**
     * Refreshes without touching the configuration; locking provider serializes it against every
     * other operation on any set sharing that provider.
     */
    public void refresh() throws IOException
    { synchronized (provider) { refresh(false, true); } }

    /**
     * Queries the set, then paths 0 to getNumPaths()-1, into newPaths, reusing existing
     * DataPathImpl objects so known paths keep their identity. Example: old snapshot {A, B}, reply
     * {B, C}: B is updated in place, A fires pathRemoved and C fires pathAdded.
     */
    private void refresh(boolean updateConfiguration, boolean refreshPaths)
        throws IOException
    {
        Set<DataPath> newPaths = new LinkedHashSet<DataPath>();
        // Sized for the larger of the two requests because both run while the lock is held.
        provider.lock(Math.max(
            pathIoctl.getCapacity(), setIoctl.getCapacity()));

        try
        {
        // Status 5 means the query has to be repeated.
        byte status = 5;
        // Only a per-path query returning 5 leaves the inner loop with status still 5, restarting
        // the whole query with a cleared list; a 5 from the set query is thrown by the check
        // below.
        for (; status == 5; )
        {
            newPaths.clear();
            status = execute(setIoctl);

            if (status != 0)
                throw new MultipathException(status);

            update(set);

            if (updateConfiguration && set.isPersistent())
                configuration.setPathSet(new MultipathIoctl(
                    setIoctl, (byte) 2));

            // Returning here still unlocks through finally but skips swapping the snapshot, so no
            // path events fire.
            if (!refreshPaths) return;

            for (int i = 0; i < set.getNumPaths(); i++)
            {
                // Any nonzero status ends the path scan; 5 restarts the outer loop, other values
                // leave it and are thrown below.
                if ((status = execute(pathIoctl.setPathIndex(i))) != 0)
                    break;

                if (updateConfiguration && pathIoctl.asPath().isPersistent())
                    configuration.setPath(new MultipathIoctl(
                        pathIoctl, (byte) 5));

                newPaths.add(processPathInfo(pathIoctl));
            }
        }
        if (status != 0 &&
            status != 5)
            throw new MultipathException(status);
        }
        finally
        { provider.unlock(); }

        // The swap happens after the provider lock is released, so listeners run outside that
        // lock.
        Set<DataPath> oldPaths = paths;
        paths = Collections.unmodifiableSet(newPaths);

        // Membership uses reference identity, since DataPathImpl does not override equals; this is
        // why getExistingPath hands back the old object for a path seen before.
        for (DataPath path : oldPaths)
            if (!paths.contains(path))
                firePathRemoved(path);

        for (DataPath path : paths)
            if (!oldPaths.contains(path))
                firePathAdded(path);
    }

    public Attributes getAttributes() { return attrs; }

    public Set<DataPath> getPaths() { return paths; }

    /**
     * The LUN comes from the latest set reply, and only for LUN-specific sets.
     */
    public int getLun() { return vLun != -1 ? set.getLun() : -1; }

    public Profile getProfile() { return profile; }

    public void reset() throws IOException
    { synchronized (provider) { resetImpl(); } }

    /**
     * Resets the whole set, which itself refreshes this set, then refreshes each dynamic child;
     * the first child failure is logged and skips the remaining children.
     */
    private void resetImpl() throws IOException
    {
        this.reset(null);

        try
        {
            for (DataPathSetImpl dynamicSet : children)
                dynamicSet.refresh(false, true);
        }
        catch (IOException ioe)
        {
            Logger.global.log(Level.WARNING,
                "Unable to refresh paths after a reset.", ioe);
        }
    }

    public void setLoadBalance(LoadBalanceMode read, LoadBalanceMode write)
        throws IOException
    { synchronized (provider) { setLoadBalanceImpl(read, write); } }

    /**
     * Builds a fresh request rather than reusing setIoctl, so the cached set changes only when
     * update applies the reply.
     */
    private void setLoadBalanceImpl(
        LoadBalanceMode read, LoadBalanceMode write) throws IOException
    {
        MultipathIoctl ioctl = new MultipathIoctl(
            (byte) 2, MpIoctlPathSet.class, vTarget, vLun);

        this.format(ioctl, this).
            setReadLoadBalanceMode(read).setWriteLoadBalanceMode(write);

        byte status;

        if ((status = this.execute(ioctl)) != 0)
            throw new MultipathException(status);

        update(ioctl.asPathSet());
    }

    public boolean isConfigurable() { return set.isConfigurable(); }

    public void save() throws IOException
    { synchronized (provider) { saveImpl(); } }

    /**
     * With dynamic children, each child records its persistent entries in the configuration and
     * this set refreshes without doing so; without children, this set records itself. The
     * configuration is saved only if every refresh succeeds.
     */
    private void saveImpl() throws IOException
    {
        MultipathIoctl ioctl = new MultipathIoctl(
            (byte) 14, MpIoctlPathSet.class, vTarget, vLun);
        this.format(ioctl, this);
        byte status;

        if ((status = this.execute(ioctl)) != 0)
            throw new MultipathException(status);

        // Including children, if any. (Dynamic paths)
        if (children.size() != 0)
            for (DataPathSetImpl dynamicSet : children)
                dynamicSet.refresh(true, true);

        refresh(children.size() == 0, true);

        configuration.save();
    }

    public void delete() throws IOException
    { synchronized (provider) { deleteImpl(); } }

    /**
     * Configuration entries are removed for each child's set request when children exist,
     * otherwise for this set's own request; the path snapshot is not refreshed here.
     */
    private void deleteImpl() throws IOException
    {
        MultipathIoctl ioctl = new MultipathIoctl(
            (byte) 3, MpIoctlPathSet.class, vTarget, vLun);
        this.format(ioctl, this);
        byte status;

        if ((status = this.execute(ioctl)) != 0)
            throw new MultipathException(status);

        if (children.size() != 0)
            for (DataPathSetImpl dynamicSet : children)
                configuration.removePathSet(dynamicSet.setIoctl);
        else
            configuration.removePathSet(ioctl);

        configuration.save();
    }

    /**
     * Null listeners are ignored rather than stored.
     */
    public void addPathListener(DataPathListener l)
    { if (l != null) listeners.add(DataPathListener.class, l); }

    public void addPathSetListener(DataPathSetListener l)
    { if (l != null) listeners.add(DataPathSetListener.class, l); }

    public void removePathListener(DataPathListener l)
    { if (l != null) listeners.remove(DataPathListener.class, l); }

    public void removePathSetListener(DataPathSetListener l)
    { if (l != null) listeners.remove(DataPathSetListener.class, l); }

    @Override
    public String toString()
    { return set.getProductID(); }

    void attachSystemListener()
    { support.addMpEventListener(eventHandler); }

    void detachSystemListener()
    { support.removeMpEventListener(eventHandler); }

    /**
     * The snapshot is replaced and listeners notified only when the new attributes differ; on the
     * first call old is null, which by the equals contract never matches, so the change is
     * reported.
     */
    private void update(MpIoctlPathSet set)
    {
        Attributes old = this.attrs;
        Attributes attrs = AttrHandler.newPathSetAttrs(set);
        if (!attrs.equals(old))
        {
            this.attrs = attrs;
            firePathSetChanged(old);
        }
    }

    /**
     * A non-null path resets only that path and updates it from the reply; null resets the whole
     * set and then refreshes, logging a refresh failure instead of throwing because the reset
     * already succeeded.
     */
    private void reset(DataPathImpl path) throws IOException
    {
        MultipathIoctl ioctl;

        if (path != null)
        {
            ioctl = new MultipathIoctl(
                (byte) 11, MpIoctlPath.class, vTarget, vLun);
            this.format(ioctl, path);
        }
        else
        {
            ioctl = new MultipathIoctl(
                (byte) 10, MpIoctlPathSet.class, vTarget, vLun);
            this.format(ioctl, this);
        }

        byte status;

        if ((status = this.execute(ioctl)) != 0)
            throw new MultipathException(status);

        if (path != null)
            path.update(ioctl.asPath());
        else
            try { refresh(); }
            catch (IOException ioe)
            {
                Logger.global.log(Level.WARNING,
                    "Unable to refresh paths after a reset.", ioe);
            }
    }

    /**
     * Both modes go out in one request; the path's attributes are rebuilt from the reply, firing
     * pathChanged if they differ.
     */
    private void setModes(DataPathImpl path, DataPath.Mode read, DataPath.Mode write)
        throws IOException
    {
        MultipathIoctl ioctl = new MultipathIoctl(
            (byte) 5, MpIoctlPath.class, vTarget, vLun);

        this.format(ioctl, path).setReadMode(read).setWriteMode(write);

        byte status;

        if ((status = this.execute(ioctl)) != 0)
            throw new MultipathException(status);

        path.update(ioctl.asPath());
    }

    /**
     * The shared IDENTIFYING set follows the flag reported in the reply, not the requested value.
     */
    private void identify(DataPath path, boolean on) throws IOException
    {
        byte func = on ? (byte) 8 : (byte) 9;
        MultipathIoctl ioctl = new MultipathIoctl(
            func, MpIoctlCtrlInfo.class, vTarget, vLun);

        MpIoctlCtrlInfo ci = this.format(ioctl, path.getControllerInfo());
        byte status;

        if ((status = this.execute(ioctl)) != 0)
            throw new MultipathException(status);

        if (ci.isIdentifying())
            IDENTIFYING.add(ci.getPortName());
        else
            IDENTIFYING.remove(ci.getPortName());
    }

    /**
     * Sends the path identifier, controller port name and LUN; the long LUN is narrowed to int, so
     * -1 stays -1.
     */
    private MpIoctlPath format(MultipathIoctl ioctl, DataPathImpl path)
    {
        MpIoctlPath p = ioctl.asPath();
        WWN port = path.getControllerInfo().getPortName();

        p.setIdentifier(path.identifier).getCtrlInfo().setPortName(port);
        return p.setLun((int) path.getLun());
    }

    /**
     * Identifies the set by its LUN and the identifier from the last set query.
     */
    private MpIoctlPathSet format(MultipathIoctl ioctl, DataPathSetImpl set)
    {
        MpIoctlPathSet s = ioctl.asPathSet().setLun(set.getLun());
        s.setIdentifier(set.set.getIdentifier());
        return s;
    }

    private MpIoctlCtrlInfo format(MultipathIoctl ioctl, ControllerInfo ctrl)
    {
        MpIoctlCtrlInfo ci = ioctl.asCtrlInfo();
        ci.setPortName(ctrl.getPortName());
        return ci;
    }

    private boolean isIdentifying(DataPath path)
    { return IDENTIFYING.contains(path.getControllerInfo().getPortName()); }

    /**
     * The returned status is the ioctl's multipath status, separate from any IOException the
     * provider throws.
     */
    private byte execute(MultipathIoctl ioctl) throws IOException
    {
        provider.execute(ioctl);
        return ioctl.getMpStatus();
    }

    /**
     * One event object is created lazily and shared by all listeners, so nothing is allocated when
     * none is registered.
     */
    private void firePathAdded(DataPath path)
    {
        DataPathEvent pe = null;

        for (DataPathListener l : listeners.getListeners(DataPathListener.class))
        {
            if (pe == null) pe = new DataPathEvent(this, path);
            l.pathAdded(pe);
        }
    }

    private void firePathRemoved(DataPath path)
    {
        DataPathEvent pe = null;

        for (DataPathListener l : listeners.getListeners(DataPathListener.class))
        {
            if (pe == null) pe = new DataPathEvent(this, path);
            l.pathRemoved(pe);
        }
    }

    private void firePathChanged(DataPath path, DataPath.Attributes old)
    {
        DataPathPropertyEvent pe = null;

        for (DataPathListener l : listeners.getListeners(DataPathListener.class))
        {
            if (pe == null)
                pe = new DataPathPropertyEvent(this, path, old);

            l.pathChanged(pe);
        }
    }

    /**
     * The event carries only the old controller attributes; its old path attributes slot is null.
     */
    private void firePathCtrlerChanged(
        DataPath path, ControllerInfo.Attributes old)
    {
        DataPathPropertyEvent pe = null;

        for (DataPathListener l : listeners.getListeners(DataPathListener.class))
        {
            if (pe == null)
                pe = new DataPathPropertyEvent(this, path, null, old);

            l.pathChanged(pe);
        }
    }

    private void firePathSetChanged(DataPathSet.Attributes old)
    {
        DataPathSetEvent e = null;

        for (DataPathSetListener l : listeners.getListeners(DataPathSetListener.class))
        {
            if (e == null) e = new DataPathSetEvent(this, old);
            l.pathSetChanged(e);
        }
    }

    /**
     * A new path copies everything out of the reused pathIoctl buffer, while a known one is
     * updated in place and may fire change events.
     */
    private DataPathImpl processPathInfo(MultipathIoctl ioctl)
    {
        MpIoctlPath p = pathIoctl.asPath();
        MpIoctlCtrlInfo ci = p.getCtrlInfo();
        DataPathImpl path = getExistingPath(p);

        if (path == null)
        {
            DataPath.Attributes pattrs = AttrHandler.newPathAttrs(p);
            // The LUN is kept only for LUN-specific sets; ControllerInfoImpl copies the controller
            // fields because ci reads the buffer that the next path query overwrites.
            path = new DataPathImpl(
                this, p.getTargetID(),
                ioctl.getVirtualLun() != -1 ? p.getLun() : -1L,
                p.getPortName(), p.getNodeName(),
                new ControllerInfoImpl(ci, ci.canIdentify()),
                pattrs, p.isConfigurable(), p.getIdentifier());

            if (ci.isIdentifying())
                IDENTIFYING.add(ci.getPortName());
            else
                IDENTIFYING.remove(ci.getPortName());
        }
        else
        {
            path.update(p);
        }

        return path;
    }

    /**
     * Linear search matching both the path port name and the controller port name, so a path that
     * reappears on another controller counts as removed and added.
     */
    private DataPathImpl getExistingPath(MpIoctlPath result)
    {
        for (DataPath sp : paths)
        {
            WWN rcpn = result.getCtrlInfo().getPortName();
            if (sp.getPortName().equals(result.getPortName()) &&
                sp.getControllerInfo().getPortName().equals(rcpn))
                return (DataPathImpl) sp;
        }

        return null;
    }

    /**
     * Immutable identity fields plus a replaceable attribute snapshot; operations lock the owning
     * set's provider and delegate to its private methods.
     */
    private static final class DataPathImpl implements DataPath
    {
        private final DataPathSetImpl pathSet;
        private final int target;
        private final long lun;
        private final WWN wwpn;
        private final WWN wwnn;
        private final ControllerInfoImpl ctrler;
        private Attributes attrs;
        private final boolean configurable;
        /**
         * Sent back in every per-path request built by format.
         */
        final byte[] identifier;

        private DataPathImpl(
            DataPathSetImpl pathSet, int target, long lun,
            WWN wwpn, WWN wwnn, ControllerInfoImpl ctrler, Attributes attrs,
            boolean configurable, byte[] identifier)
        {
            this.pathSet = pathSet;
            this.target = target;
            this.lun = lun;
            this.wwpn = wwpn;
            this.wwnn = wwnn;
            this.ctrler = ctrler;
            this.attrs = attrs;
            this.identifier = identifier;
            this.configurable = configurable;
        }

        public DataPath.Attributes getAttributes()
        { return attrs; }

        public int getTarget()
        { return target; }

        public long getLun()
        { return lun; }

        public WWN getPortName()
        { return wwpn; }

        public WWN getNodeName()
        { return wwnn; }

        public ControllerInfo getControllerInfo()
        { return ctrler; }

        public DataPathSet getMemberSet()
        { return pathSet; }

        public void reset() throws IOException
        { synchronized (pathSet.provider) { pathSet.reset(this); } }

        public void setModes(Mode read, Mode write) throws IOException
        {
            synchronized (pathSet.provider)
            { pathSet.setModes(this, read, write); }
        }

        public boolean isConfigurable()
        { return configurable; }

        public void identify(boolean on) throws IOException
        { synchronized (pathSet.provider) { pathSet.identify(this, on); } }

        /**
         * Reads the shared IDENTIFYING set, so it reflects the last reply seen for this controller
         * from any path.
         */
        public boolean isIdentifying()
        { return pathSet.isIdentifying(this); }

        public boolean canIdentify()
        { return ctrler.canIdentify; }

        /**
         * Updates path attributes, then the shared identifying state, then controller attributes,
         * firing pathChanged separately for a path change and for a controller change.
         */
        private void update(MpIoctlPath updated)
        {
            Attributes attrs = AttrHandler.newPathAttrs(updated);

            if (!this.attrs.equals(attrs))
            {
                Attributes old = this.attrs;
                this.attrs = attrs;
                this.pathSet.firePathChanged(this, old);
            }

            MpIoctlCtrlInfo ci = updated.getCtrlInfo();

            if (ci.isIdentifying())
                DataPathSetImpl.IDENTIFYING.add(ci.getPortName());
            else
                DataPathSetImpl.IDENTIFYING.remove(ci.getPortName());

            ControllerInfo.Attributes cattrs = AttrHandler.newCtrlerAttrs(ci);

            if (!ctrler.attrs.equals(cattrs))
            {
                ControllerInfo.Attributes old = ctrler.attrs;
                ctrler.attrs = cattrs;
                this.pathSet.firePathCtrlerChanged(this, old);
            }
        }

        @Override
        public String toString()
        { return getPortName().toString(); }
    }

    /**
     * Values are copied when the path is first seen; only attrs is replaced later, by
     * DataPathImpl.update.
     */
    private static final class ControllerInfoImpl implements ControllerInfo
    {
        private final WWN wwpn;
        private final WWN wwnn;
        private final int bus;
        private final byte dev;
        private final byte fnc;
        private final int domID;
        private ControllerInfo.Attributes attrs;
        private final boolean canIdentify;

        ControllerInfoImpl(ControllerInfo copy, boolean canIdentify)
        {
            this.wwpn = copy.getPortName();
            this.wwnn = copy.getNodeName();
            this.bus = copy.getPciBus();
            this.dev = copy.getPciDevice();
            this.fnc = copy.getPciFunction();
            this.domID = copy.getDomainID();
            // Copied because an MpIoctlCtrlInfo returns itself as its attributes and would change
            // with the next query.
            this.attrs = AttrHandler.newCtrlerAttrs(copy.getAttributes());
            this.canIdentify = canIdentify;
        }

        public WWN getPortName()
        { return wwpn; }

        public WWN getNodeName()
        { return wwnn; }

        public int getPciBus()
        { return bus; }

        public byte getPciDevice()
        { return dev; }

        public byte getPciFunction()
        { return fnc; }

        public int getDomainID()
        { return domID; }

        public ControllerInfo.Attributes getAttributes()
        { return attrs; }
    }

    private static class EventHandler implements MpIoctlSupport.EventListener
    {
        private final DataPathSetImpl set;

        EventHandler(DataPathSetImpl set)
        { this.set = set; }

        /**
         * Type 0 triggers a full refresh; any other type is only logged, and refresh failures are
         * logged rather than passed back to the event source.
         */
        public void eventReceived(MpIoctlSupport source, int type, Object arg)
        {
            try
            {
                switch (type)
                {
                    case 0:
                        set.refresh();
                    break;
                    default:
                        Logger.global.warning(
                            "Unknown multipath event received from " +
                            source.getName());
                }
            }
            catch (IOException ioe)
            {
                Logger.global.log(Level.WARNING,
                    "Unable to handle multipath event from " +
                        source.getName(), ioe);
            }
        }
    }
}
