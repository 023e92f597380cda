package com.pelravex.system;

import com.pelravex.system.device.Device;
import com.pelravex.system.event.SystemEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The base of every object reported by the operating system: devices, drivers and media. An
 * object is created by the factory registered for its base class. Objects found by the
 * {@link SystemMonitor} of this process are then tracked by an {@link ObjectManager}, which links
 * them to their parents and children; objects of a {@link Host} get their parent when they are
 * created and are kept in the host's device tree.
 */
public abstract class SystemObject implements Serializable {
    /**
     * The native handle of this object, or 0 when there is none. Platform monitors may swap it.
     */
    public long handle;
    /**
     * A secondary, platform-specific identifier, such as the link path of a sysfs node.
     */
    public String auxiliaryID;
    /**
     * The unique identifier of this object, such as the canonical path of a sysfs node.
     */
    public final String identifier;
    public final Properties properties;
    /**
     * Cookies of the children, maintained by the object managers.
     */
    protected transient List<Object> children = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * The parents, maintained by the object managers; set to null once the object is pruned.
     */
    protected transient Collection<SystemObject> parents = Collections.synchronizedList(new LinkedList<SystemObject>());

    private final String name;
    private volatile boolean dead = false;
    /**
     * The parent given when the object was created, or null when a monitor links it later.
     */
    private final transient SystemObject parent;

    protected SystemObject(Properties properties, long handle, String name, String auxiliaryID, String identifier) {
        this(null, new Handle(handle, auxiliaryID, identifier), name, properties);
    }

    protected SystemObject(SystemObject parent, Handle handle, String name, Properties properties) {
        this.parent = parent;
        this.properties = properties;
        this.handle = handle.handle;
        this.name = name;
        this.auxiliaryID = handle.auxiliaryID;
        this.identifier = handle.identifier;
    }

    public String getName() {
        return name;
    }

    /**
     * True once the object has been removed from its manager.
     */
    public final boolean isDead() {
        return dead;
    }

    final void markDead() {
        dead = true;
    }

    /**
     * Returns the native handle of this object, or 0 once it has been closed.
     */
    public final long getHandle() {
        return handle;
    }

    /**
     * Returns the parent this object was created under or, for an object linked by a monitor,
     * its first parent device. Null for a root.
     */
    public SystemObject getPhysicalParent() {
        SystemObject p = parent;
        return p != null ? p : getParent();
    }

    /**
     * Returns the host this object belongs to: the host of its root device. Objects found by the
     * SystemMonitor of this process belong to the local host.
     */
    public Host getHost() {
        return getHostImpl();
    }

    /**
     * The root device of a host's tree overrides this to return its host.
     */
    Host getHostImpl() {
        SystemObject p = getPhysicalParent();
        return p != null ? p.getHostImpl() : Host.getLocalHost();
    }

    /**
     * Returns the operating system of the host of this object.
     */
    public OperatingSystem getOperatingSystem() {
        Host host = getHost();
        OperatingSystem os = host != null ? host.getOperatingSystem() : null;
        return os != null ? os : OperatingSystem.getLocalInstance();
    }

    /**
     * Hands an event raised on this object to the object itself, then to the listeners of its
     * host's device tree.
     */
    void dispatchEvent(SystemEvent e) {
        processEvent(e);
        Host host = getHost();
        if (host != null) {
            host.getDeviceTree().dispatchEvent(e);
        }
    }

    /**
     * Processes an event raised on this object; subclasses dispatch it further.
     */
    protected void processEvent(SystemEvent e) {
    }

    /**
     * Returns the first parent device of this object, or null for the root or a pruned object.
     */
    public Device getParent() {
        Collection<SystemObject> p = parents;
        if (p == null) {
            return null;
        }
        synchronized (p) {
            for (Iterator<SystemObject> i = p.iterator(); i.hasNext();) {
                SystemObject so = i.next();
                if (so instanceof Device) {
                    return (Device) so;
                }
            }
        }
        return null;
    }

    /**
     * Releases the native handle of this object. A zero handle is never closed.
     */
    protected void closehandle() {
        long h;
        synchronized (this) {
            h = handle;
            handle = 0;
        }
        if (h != 0) {
            CloseHandle(h);
        }
    }

    public String toString() {
        return getClass().getName() + " {SystemObject= name: " + name + ", identifier: " + identifier
                + ", auxiliaryID: " + auxiliaryID + ", handle: 0x" + Long.toHexString(handle) + "}";
    }

    /**
     * Releases a native handle given by the platform monitor's library.
     */
    static native void CloseHandle(long handle);

    /**
     * The factories registered for the base classes, shared by the SystemMonitor of this process
     * and by every {@link Host}.
     */
    static final Map<Class<? extends SystemObject>, Factory> BASE_CLASS_FACTORIES =
            new HashMap<Class<? extends SystemObject>, Factory>();

    /**
     * Registers the factory used to create all objects of the given base class. It is the factory
     * the monitors and hosts look up with the class of a new object. Each class may be registered
     * once.
     */
    protected static void registerBaseClassFactory(Class<? extends SystemObject> baseClass, Factory factory) {
        synchronized (BASE_CLASS_FACTORIES) {
            if (BASE_CLASS_FACTORIES.get(baseClass) != null) {
                throw new IllegalStateException("A java class factory is already registered for "
                        + baseClass.getName());
            }
            BASE_CLASS_FACTORIES.put(baseClass, factory);
        }
    }

    /**
     * The native handle of an object, with its secondary and unique identifiers.
     */
    public static final class Handle implements Serializable {
        private final long handle;
        private final String auxiliaryID;
        private final String identifier;

        public Handle(long handle, String auxiliaryID, String identifier) {
            this.handle = handle;
            this.auxiliaryID = auxiliaryID;
            this.identifier = identifier;
        }

        public long getHandle() {
            return handle;
        }

        public String getAuxiliaryID() {
            return auxiliaryID;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String toString() {
            return "{handle: 0x" + Long.toHexString(handle) + ", auxiliaryID: " + auxiliaryID + ", identifier: "
                    + identifier + "}";
        }
    }

    /**
     * The raw property set reported by the operating system for an object.
     */
    public interface Properties {
        Map<?, ?> getRawProperties();
    }

    /**
     * Creates system objects from their properties.
     */
    public abstract static class Factory {
        protected Factory() {
        }

        /**
         * Creates the object for the given properties under its parent, or returns null when this
         * factory does not handle it. The parent is null when a monitor links the object later.
         * By default the handle is unpacked for the older probe methods.
         */
        protected SystemObject probe(SystemObject parent, Handle handle, Properties properties) {
            return probe(parent, properties, handle.handle, handle.auxiliaryID, handle.identifier);
        }

        /**
         * Creates the object for the given properties, or returns null when this factory does not
         * handle it.
         */
        protected SystemObject probe(Properties properties, long handle, String auxiliaryID, String identifier) {
            return null;
        }

        /**
         * Creates the object for the given properties under a known parent. By default the parent
         * is ignored.
         */
        protected SystemObject probe(SystemObject parent, Properties properties, long handle, String auxiliaryID,
                String identifier) {
            return probe(properties, handle, auxiliaryID, identifier);
        }

        /**
         * Joins two collections. Null is returned when both are null, and the other one when one
         * of them is null; otherwise a new collection holds the first then the second.
         */
        protected static <T> Collection<T> merge(Collection<T> c1, Collection<T> c2) {
            if (c1 == null) {
                return c2;
            } else if (c2 == null) {
                return c1;
            }
            Collection<T> c = new ArrayList<T>(c1.size() + c2.size());
            c.addAll(c1);
            c.addAll(c2);
            return c;
        }

        /**
         * Prints a trace of a probe decision.
         *
         * @param winner the probe kept
         * @param loser the probe not kept
         * @param replaced true when the winner replaced the earlier best probe
         */
        protected static void probeMessage(Probe winner, Probe loser, boolean replaced) {
            StringBuilder buf = new StringBuilder(256);
            buf.append(replaced ? "Probe replaced: " : "Probe kept: ");
            buf.append(describe(winner)).append(" over ").append(describe(loser));
            System.err.println(buf.toString());
        }

        private static String describe(Probe p) {
            if (p == null) {
                return "<none>";
            }
            SystemObject so = p.getSystemObject();
            return (so != null ? so.getClass().getName() + " (" + so.identifier + ")" : "<no object>")
                    + " score " + p.getScore();
        }

        /**
         * A candidate object with the score of its match. The highest score wins, and only the
         * winner is started.
         */
        public static class Probe implements Comparable<Probe> {
            private final SystemObject so;
            private final int score;

            public Probe(SystemObject so, int score) {
                this.so = so;
                this.score = score;
            }

            public final int getScore() {
                return score;
            }

            public final SystemObject getSystemObject() {
                return so;
            }

            /**
             * Called once on the winning probe, before its object is registered. Subclasses hook
             * listeners here.
             */
            public void start() {
            }

            public int compareTo(Probe p) {
                return Integer.compare(score, p.score);
            }
        }
    }
}
