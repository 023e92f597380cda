/*
 * Mirrors one multipath path set, addressed by a virtual target and optionally a virtual LUN, by
 * sending multipath ioctls through the provider and caching the attributes and paths they return.
 * Each public mutating call locks on the provider, then runs a private method that builds an ioctl
 * with a function code, fills in the identifier and LUN through a format helper, executes it, and
 * throws MultipathException on any nonzero status. refreshImpl rebuilds the path snapshot and
 * fires added and removed events by comparing it with the previous one. The update methods fire
 * change events only when newly built attributes differ from the cached ones. A static set records
 * which controller ports last reported identify mode, and sets built from a parent are refreshed
 * whenever that parent is reset or saved.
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

final class DataPathSetImpl implements DataPathSet {
    /**
     * Holds both DataPathListener and DataPathSetListener entries keyed by class; each fire method
     * fetches only its own type.
     */
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Replaced as a whole by refreshImpl and never changed in place, so callers of getPaths keep a
     * stable snapshot; it starts empty, so the first refresh treats every path as added.
     */
    private volatile Set<DataPath> paths = Collections.emptySet();
    private final MpIoctlSupport support;
    private final IoctlProvider provider;
    /**
     * A vLun of -1 addresses the set by target alone; child sets pass a real LUN.
     */
    private final int vTarget;
    private final int vLun;
    /**
     * Shared by every instance: controller port names whose last reply showed identify on;
     * isIdentifying reads this instead of querying the device.
     */
    private static final Set<WWN> IDENTIFYING = Collections.synchronizedSet(new HashSet<WWN>());
    /**
     * Sets registered by the parent constructor; resetImpl and saveImpl refresh them after acting
     * on this set.
     */
    private final Set<DataPathSetImpl> children = Collections.synchronizedSet(new HashSet<DataPathSetImpl>());
    /**
     * Null until the constructor's refreshImpl calls update; after that it is replaced only when
     * new attributes differ.
     */
    private volatile Attributes attrs;
    private final Profile profile;
    private final byte[] identifier;
    private final String productID;
    private final int lun;
    private final boolean isConfigurable;
    /**
     * Created once so that attachSystemListener and detachSystemListener register and remove the
     * same instance.
     */
    private final MpIoctlSupport.EventListener eventHandler = new EventHandler(this);

    /**
     * Fetches the set for the whole target (LUN -1) with function code 1 and returns the filled
     * ioctl, which the two-argument constructor can reuse without fetching again; a nonzero status
     * is thrown.
     */
    static MultipathIoctl getPathSet(MpIoctlSupport support, int vTarget) throws IOException {
        MultipathIoctl setIoctl = new MultipathIoctl(
                (byte) 1, MpIoctlPathSet.class, vTarget, -1);
        IoctlProvider provider = support.getMpProvider();
        provider.execute(setIoctl);
        byte status = setIoctl.getMpStatus();
        if (status != 0) {
            throw new MultipathException(status);
        }
        return setIoctl;
    }

    /**
     * Top-level set: the target comes from the fetched ioctl and the LUN is -1, so getLun returns
     * -1.
     */
    DataPathSetImpl(MpIoctlSupport support, MultipathIoctl pathSetIoctl) throws IOException {
        this(support, pathSetIoctl, pathSetIoctl.getVirtualTarget(), -1);
    }

    /**
     * The child fetches its own data first and is added to the parent's children only if
     * construction succeeds, so a failed fetch leaves no child entry.
     */
    DataPathSetImpl(DataPathSetImpl parent, int vTarget, int vLun) throws IOException {
        this(parent.support, null, vTarget, vLun);
        parent.children.add(this);
    }

    /**
     * refreshImpl runs before any listener can register, so the first added and changed events
     * reach nobody; profile, identifier, product ID and configurability are taken from this first
     * fetch and are never read again.
     */
    private DataPathSetImpl(MpIoctlSupport support, MultipathIoctl pathSetIoctl, int vTarget, int vLun) throws IOException {
        this.support = support;
        this.provider = support.getMpProvider();
        this.vTarget = vTarget;
        this.vLun = vLun;
        MpIoctlPathSet set = refreshImpl(pathSetIoctl);
        this.profile = set.getProfile();
        this.identifier = set.getIdentifier();
        this.productID = set.getProductID();
        // lun stays -1 whenever vLun is -1, whatever value the device reports.
        this.lun = vLun != -1 ? set.getLun() : -1;
        this.isConfigurable = set.isConfigurable();
    }

    public void refresh() throws IOException {
        // Locks on the provider so that this multi-ioctl sequence does not interleave with other
        // calls on the same provider object.
        synchronized (provider) {
            refreshImpl(null);
        }
    }

    /**
     * A non-null pathSetIoctl skips the first set fetch. Returns the set view taken on the first
     * pass; later passes reuse that object.
     */
    private MpIoctlPathSet refreshImpl(MultipathIoctl pathSetIoctl) throws IOException {
        Set<DataPath> paths = new LinkedHashSet<DataPath>();
        // One path ioctl is reused for every index, and each pass stamps it with the set's
        // generation before scanning.
        final MultipathIoctl pathIoctl =
                new MultipathIoctl((byte) 4, MpIoctlPath.class, vTarget, vLun);
        byte status = 0;
        MpIoctlPathSet result = null;
        // A status of 5 (generation mismatch) means the set changed while the paths were
        // being read; fetch the set again and rescan its paths.
        do {
            // Discards paths collected on an aborted pass, so a retry starts from index 0 with an
            // empty set.
            paths.clear();
            // The set is fetched when no ioctl was supplied, or again after a mismatch. For
            // example, with 3 paths, if index 1 returns 5, the set is refetched and indexes 0 to 2
            // are scanned again.
            if (pathSetIoctl == null || status == 5) {
                if(pathSetIoctl == null) {
                    pathSetIoctl = new MultipathIoctl((byte) 1, MpIoctlPathSet.class, vTarget, vLun);
                }
                status = execute(pathSetIoctl);
                if (status != 0) {
                    throw new MultipathException(status);
                }
            }
            if (result == null) {
                result = pathSetIoctl.asPathSet();
            }
            // Runs on every pass, so a set-changed event can fire before the path scan completes,
            // or even if it later fails.
            update(result);
            pathIoctl.setGeneration(pathSetIoctl.getGeneration());
            for (int i = 0; i < result.getNumPaths(); i++) {
                status = execute(pathIoctl.setPathIndex(i));
                if (status != 0) {
                    // Any nonzero status stops the scan; 5 causes a retry, and other values are
                    // thrown below with the paths snapshot left unchanged.
                    break;
                }
                paths.add(processPathInfo(pathIoctl));
            }
        } while (status == 5);
        if (status != 0 && status != 5) {
            throw new MultipathException(status);
        }
        // DataPathImpl keeps identity equality, and processPathInfo reuses matching instances, so
        // a surviving path fires no event. Events fire after the new snapshot is published,
        // removals before additions.
        Set<DataPath> oldPaths = this.paths;
        this.paths = Collections.unmodifiableSet(paths);
        for (DataPath sp : oldPaths) {
            if (!this.paths.contains(sp)) {
                firePathRemoved(sp);
            }
        }
        for (DataPath sp : this.paths) {
            if (!oldPaths.contains(sp)) {
                firePathAdded(sp);
            }
        }
        return result;
    }

    public Attributes getAttributes() {
        return attrs;
    }

    public Set<DataPath> getPaths() {
        return paths;
    }

    public int getLun() {
        return lun;
    }

    public Profile getProfile() {
        return profile;
    }

    public void reset() throws IOException {
        synchronized (provider) {
            resetImpl();
        }
    }

    byte[] getIdentifier() {
        return identifier;
    }

    /**
     * reset(null) resets the set and refreshes it, re-entering the provider lock the caller
     * already holds. The first child that fails to refresh is logged, and any remaining children
     * are skipped.
     */
    private void resetImpl() throws IOException {
        reset((DataPathImpl) null);
        try {
            for (DataPathSetImpl path : children) {
                path.refreshImpl(null);
            }
        } catch (IOException ioe) {
            Logger.global.log(Level.WARNING, "Unable to refresh paths after a reset.", ioe);
        }
    }

    public void setLoadBalance(LoadBalanceMode read, LoadBalanceMode write) throws IOException {
        synchronized (provider) {
            setLoadBalanceImpl(read, write);
        }
    }

    /**
     * Sends code 2 with this set's identifier, LUN and both modes; on success only the set
     * attributes are refreshed from the reply, and the paths are not rescanned.
     */
    private void setLoadBalanceImpl(LoadBalanceMode read, LoadBalanceMode write) throws IOException {
        MultipathIoctl ioctl = new MultipathIoctl((byte) 2, MpIoctlPathSet.class, vTarget, vLun);
        format(ioctl, this).setReadLoadBalanceMode(read).setWriteLoadBalanceMode(write);
        byte status = execute(ioctl);
        if (status != 0) {
            throw new MultipathException(status);
        }
        update(ioctl.asPathSet());
    }

    public boolean isConfigurable() {
        return isConfigurable;
    }

    public void save() throws IOException {
        synchronized (provider) {
            saveImpl();
        }
    }

    /**
     * Sends code 14; after success the children are refreshed first, then this set, and a child
     * failure throws before this set's own refresh.
     */
    private void saveImpl() throws IOException {
        MultipathIoctl ioctl = new MultipathIoctl((byte) 14, MpIoctlPathSet.class, vTarget, vLun);
        format(ioctl, this);
        byte status = execute(ioctl);
        if (status != 0) {
            throw new MultipathException(status);
        }
        if (children.size() != 0) {
            for (DataPathSetImpl path : children) {
                path.refreshImpl(null);
            }
        }
        refreshImpl(null);
    }

    public void delete() throws IOException {
        synchronized (provider) {
            deleteImpl();
        }
    }

    /**
     * Sends code 3 only: the cached paths, attributes and children stay as they were, and no
     * events fire.
     */
    private void deleteImpl() throws IOException {
        MultipathIoctl ioctl = new MultipathIoctl((byte) 3, MpIoctlPathSet.class, vTarget, vLun);
        format(ioctl, this);
        byte status = execute(ioctl);
        if (status != 0) {
            throw new MultipathException(status);
        }
    }

    /**
     * Null listeners are ignored here and in the other add and remove methods.
     */
    public void addPathListener(DataPathListener l) {
        if (l != null) {
            listeners.add(DataPathListener.class, l);
        }
    }

    public void addPathSetListener(DataPathSetListener l) {
        if (l != null) {
            listeners.add(DataPathSetListener.class, l);
        }
    }

    public void removePathListener(DataPathListener l) {
        if (l != null) {
            listeners.remove(DataPathListener.class, l);
        }
    }

    public void removePathSetListener(DataPathSetListener l) {
        if (l != null) {
            listeners.remove(DataPathSetListener.class, l);
        }
    }

    @Override
    public String toString() {
        return productID;
    }

    /**
     * Registers with the support so that driver events of type 0 trigger refresh;
     * detachSystemListener undoes it.
     */
    void attachSystemListener() {
        support.addMpEventListener(eventHandler);
    }

    void detachSystemListener() {
        support.removeMpEventListener(eventHandler);
    }

    /**
     * On the first call old is null, so by the equals contract the event fires with a null old
     * value.
     */
    private void update(MpIoctlPathSet set) {
        Attributes old = this.attrs;
        Attributes attrs = AttrHandler.newPathSetAttrs(set);
        if (!attrs.equals(old)) {
            this.attrs = attrs;
            firePathSetChanged(old);
        }
    }

    /**
     * A null path resets the whole set (code 10) and then refreshes it, logging rather than
     * throwing if that refresh fails; a non-null path sends code 11 and updates only that path
     * from the reply.
     */
    private void reset(DataPathImpl path) throws IOException {
        MultipathIoctl ioctl;
        if (path != null) {
            ioctl = new MultipathIoctl((byte) 11, MpIoctlPath.class, vTarget, vLun);
            format(ioctl, path);
        } else {
            ioctl = new MultipathIoctl((byte) 10, MpIoctlPathSet.class, vTarget, vLun);
            format(ioctl, this);
        }
        byte status = execute(ioctl);
        if (status != 0) {
            throw new MultipathException(status);
        }
        if (path == null) {
            try {
                refresh();
            } catch (IOException ioe) {
                Logger.global.log(Level.WARNING, "Unable to refresh paths after a reset.", ioe);
            }
        } else {
            path.update(ioctl.asPath());
        }
    }

    /**
     * Sends code 5 with the path's identifier, controller port and LUN, then updates the path from
     * the reply, which may fire change events.
     */
    private void setModes(DataPathImpl path, DataPath.Mode read, DataPath.Mode write) throws IOException {
        MultipathIoctl ioctl = new MultipathIoctl((byte) 5, MpIoctlPath.class, vTarget, vLun);
        format(ioctl, path).setReadMode(read).setWriteMode(write);
        byte status = execute(ioctl);
        if (status != 0) {
            throw new MultipathException(status);
        }
        path.update(ioctl.asPath());
    }

    /**
     * Code 8 turns identify on and 9 turns it off; the recorded state is the one the reply
     * reports, which need not match what was requested.
     */
    private void identify(DataPath path, boolean on) throws IOException {
        byte func = on ? (byte) 8 : (byte) 9;
        MultipathIoctl ioctl = new MultipathIoctl(func, MpIoctlCtrlInfo.class, vTarget, vLun);
        final MpIoctlCtrlInfo ci = format(ioctl, path.getControllerInfo());
        byte status = execute(ioctl);
        if (status != 0) {
            throw new MultipathException(status);
        }
        if (ci.isIdentifying()) {
            IDENTIFYING.add(ci.getPortName());
        } else {
            IDENTIFYING.remove(ci.getPortName());
        }
    }

    /**
     * Fills in the path identifier, controller port name and LUN; the long LUN is cast to int, so
     * -1L becomes -1.
     */
    private MpIoctlPath format(MultipathIoctl ioctl, DataPathImpl path) {
        MpIoctlPath p = ioctl.asPath();
        WWN port = path.getControllerInfo().getPortName();
        p.setIdentifier(path.identifier)
                .getCtrlInfo()
                .setPortName(port);
        return p.setLun((int) path.getLun());
    }

    /**
     * Fills in the set's LUN and identifier; used by every set-level ioctl.
     */
    private MpIoctlPathSet format(MultipathIoctl ioctl, DataPathSetImpl set) {
        MpIoctlPathSet s = ioctl.asPathSet()
                .setLun(set.getLun());
        s.setIdentifier(set.identifier);
        return s;
    }

    private MpIoctlCtrlInfo format(MultipathIoctl ioctl, ControllerInfo ctrl) {
        MpIoctlCtrlInfo ci = ioctl.asCtrlInfo();
        ci.setPortName(ctrl.getPortName());
        return ci;
    }

    /**
     * Reflects only the last state recorded by any instance for that controller port, not a live
     * query.
     */
    private boolean isIdentifying(DataPath path) {
        return IDENTIFYING.contains(path.getControllerInfo().getPortName());
    }

    /**
     * IOExceptions from the provider propagate; the device status is returned for the caller to
     * check.
     */
    private byte execute(MultipathIoctl ioctl) throws IOException {
        provider.execute(ioctl);
        return ioctl.getMpStatus();
    }

    /**
     * The event is built lazily, only when at least one listener exists, and is shared by all
     * listeners; the other fire methods follow the same pattern.
     */
    private void firePathAdded(DataPath path) {
        DataPathEvent pe = null;
        for (DataPathListener l : this.listeners.getListeners(DataPathListener.class)) {
            if (pe == null) {
                pe = new DataPathEvent(this, path);
            }
            l.pathAdded(pe);
        }
    }

    private void firePathRemoved(DataPath path) {
        DataPathEvent pe = null;
        for (DataPathListener l : this.listeners.getListeners(DataPathListener.class)) {
            if (pe == null) {
                pe = new DataPathEvent(this, path);
            }
            l.pathRemoved(pe);
        }
    }

    private void firePathChanged(DataPath path, DataPath.Attributes old) {
        DataPathPropertyEvent pe = null;
        for (DataPathListener l : this.listeners.getListeners(DataPathListener.class)) {
            if (pe == null) {
                pe = new DataPathPropertyEvent(this, path, old);
            }
            l.pathChanged(pe);
        }
    }

    /**
     * Passes null for the old path attributes and the controller's old attributes, so listeners
     * can tell a controller change from a path change.
     */
    private void firePathCtrlerChanged(DataPath path, ControllerInfo.Attributes old) {
        DataPathPropertyEvent pe = null;
        for (DataPathListener l : this.listeners.getListeners(DataPathListener.class)) {
            if (pe == null) {
                pe = new DataPathPropertyEvent(this, path, null, old);
            }
            l.pathChanged(pe);
        }
    }

    private void firePathSetChanged(Attributes old) {
        DataPathSetEvent e = null;
        for (DataPathSetListener l : this.listeners.getListeners(DataPathSetListener.class)) {
            if (e == null) {
                e = new DataPathSetEvent(this, old);
            }
            l.pathSetChanged(e);
        }
    }

    /**
     * Matches an existing path by port name and controller port name. An unmatched path is created
     * with LUN -1 when the set has no virtual LUN, and its identify state is recorded; a matched
     * path is updated in place and may fire change events.
     */
    private DataPathImpl processPathInfo(MultipathIoctl ioctl) {
        MpIoctlPath p = ioctl.asPath();
        MpIoctlCtrlInfo ci = p.getCtrlInfo();
        DataPathImpl path = getExistingPath(p);
        if (path == null) {
            DataPath.Attributes pattrs = AttrHandler.newPathAttrs(p);
            path = new DataPathImpl(
                    this,
                    p.getTargetID(),
                    ioctl.getVirtualLun() != -1 ? p.getLun() : -1L,
                    p.getPortName(),
                    p.getNodeName(),
                    new ControllerInfoImpl(ci, ci.canIdentify()),
                    pattrs,
                    p.isConfigurable(),
                    p.getIdentifier());
            if (ci.isIdentifying()) {
                IDENTIFYING.add(ci.getPortName());
            } else {
                IDENTIFYING.remove(ci.getPortName());
            }
        } else {
            path.update(p);
        }

        return path;
    }

    /**
     * Scans the previous snapshot linearly; both port names must be equal by WWN equality.
     */
    private DataPathImpl getExistingPath(MpIoctlPath result) {
        for (DataPath sp : paths) {
            WWN rcpn = result.getCtrlInfo().getPortName();
            if (sp.getPortName().equals(result.getPortName()) &&
                    sp.getControllerInfo().getPortName().equals(rcpn)) {
                return (DataPathImpl) sp;
            }
        }
        return null;
    }

    /**
     * Target, LUN, names and configurability are fixed at creation, while path and controller
     * attributes change through update; operations delegate to the owning set under the provider
     * lock.
     */
    private static final class DataPathImpl implements DataPath {
        private final DataPathSetImpl pathSet;
        private final int target;
        private final long lun;
        private final WWN wwpn;
        private final WWN wwnn;
        private final ControllerInfoImpl ctrler;
        private volatile Attributes attrs;
        private final boolean configurable;
        /**
         * Package-visible so that the set's format helper can copy it into outgoing ioctls.
         */
        final byte[] identifier;

        private DataPathImpl(DataPathSetImpl pathSet, int target, long lun, WWN wwpn, WWN wwnn,
                             ControllerInfoImpl ctrler, Attributes attrs, boolean configurable,
                             byte[] identifier) {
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

        public Attributes getAttributes() {
            return attrs;
        }

        public int getTarget() {
            return target;
        }

        public long getLun() {
            return lun;
        }

        public WWN getPortName() {
            return wwpn;
        }

        public WWN getNodeName() {
            return wwnn;
        }

        public ControllerInfo getControllerInfo() {
            return ctrler;
        }

        public DataPathSet getMemberSet() {
            return pathSet;
        }

        public void reset() throws IOException {
            synchronized (pathSet.provider) {
                pathSet.reset(this);
            }
        }

        public void setModes(Mode read, Mode write) throws IOException {
            synchronized (pathSet.provider) {
                pathSet.setModes(this, read, write);
            }
        }

        public boolean isConfigurable() {
            return configurable;
        }

        public void identify(boolean on) throws IOException {
            synchronized (pathSet.provider) {
                pathSet.identify(this, on);
            }
        }

        /**
         * Reads the static shared set, so the result can come from a reply that another instance
         * processed.
         */
        public boolean isIdentifying() {
            return pathSet.isIdentifying(this);
        }

        public boolean canIdentify() {
            return ctrler.canIdentify;
        }

        /**
         * Path and controller attributes are compared separately, and each fires its own event;
         * the identify state is recorded on every update, changed or not.
         */
        private void update(MpIoctlPath updated) {
            Attributes attrs = AttrHandler.newPathAttrs(updated);
            if (!this.attrs.equals(attrs)) {
                Attributes old = this.attrs;
                this.attrs = attrs;
                pathSet.firePathChanged(this, old);
            }
            MpIoctlCtrlInfo ci = updated.getCtrlInfo();
            if (ci.isIdentifying()) {
                IDENTIFYING.add(ci.getPortName());
            } else {
                IDENTIFYING.remove(ci.getPortName());
            }
            ControllerInfo.Attributes cattrs = AttrHandler.newCtrlerAttrs(ci);
            if (!ctrler.attrs.equals(cattrs)) {
                ControllerInfo.Attributes old = ctrler.attrs;
                ctrler.attrs = cattrs;
                pathSet.firePathCtrlerChanged(this, old);
            }
        }

        @Override
        public String toString() {
            return this.getPortName().toString();
        }
    }

    /**
     * A copy of the controller info taken when the path is created; only attrs changes later,
     * written directly by DataPathImpl.update.
     */
    private static final class ControllerInfoImpl implements ControllerInfo {
        private final WWN wwpn;
        private final WWN wwnn;
        private final int bus;
        private final byte dev;
        private final byte fnc;
        private final int domID;
        private volatile Attributes attrs;
        private final boolean canIdentify;

        ControllerInfoImpl(ControllerInfo copy, boolean canIdentify) {
            wwpn = copy.getPortName();
            wwnn = copy.getNodeName();
            bus = copy.getPciBus();
            dev = copy.getPciDevice();
            fnc = copy.getPciFunction();
            domID = copy.getDomainID();
            attrs = AttrHandler.newCtrlerAttrs(copy.getAttributes());
            this.canIdentify = canIdentify;
        }

        public WWN getPortName() {
            return wwpn;
        }

        public WWN getNodeName() {
            return wwnn;
        }

        public int getPciBus() {
            return bus;
        }

        public byte getPciDevice() {
            return dev;
        }

        public byte getPciFunction() {
            return fnc;
        }

        public int getDomainID() {
            return domID;
        }

        public Attributes getAttributes() {
            return attrs;
        }
    }

    /**
     * Type 0 triggers refresh, which takes the provider lock; IOExceptions are logged, not
     * rethrown, so the support's event dispatch never sees them.
     */
    private static class EventHandler implements MpIoctlSupport.EventListener {
        private final DataPathSetImpl set;

        EventHandler(DataPathSetImpl set) {
            this.set = set;
        }

        public void eventReceived(MpIoctlSupport source, int type, Object arg) {
            try {
                switch (type) {
                    case 0:
                        set.refresh();
                        break;
                    default:
                        Logger.global.warning("Unknown multipath event received from " + source.getName());
                }
            } catch (IOException ioe) {
                Logger.global.log(Level.WARNING, "Unable to handle multipath event from " + source.getName(), ioe);
            }
        }
    }
}
