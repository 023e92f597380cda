package com.pelravex.system;

import com.pelravex.system.device.Device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The base of every object reported by the operating system: devices, drivers and media. An
 * object is created by the factory registered for its base class and is then tracked by an
 * {@link ObjectManager}, which links it to its parents and children.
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

    protected SystemObject(Properties properties, long handle, String name, String auxiliaryID, String identifier) {
        this.properties = properties;
        this.handle = handle;
        this.name = name;
        this.auxiliaryID = auxiliaryID;
        this.identifier = identifier;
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
     * Registers the factory used to create all objects of the given base class. It is the factory
     * the monitors look up with the class returned by their family class mapping.
     */
    protected static void registerBaseClassFactory(Class<? extends SystemObject> baseClass, Factory factory) {
        SystemMonitor.OsObjectFactory.addJavaBaseClassFactory(baseClass, factory);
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
