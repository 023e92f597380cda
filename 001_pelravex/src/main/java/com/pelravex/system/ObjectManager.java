package com.pelravex.system;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base object used by all monitor types. It tracks the objects of the
 * monitor and maintains a list of associated listeners. It is the duty of
 * the subclass to populate the maps.
 */
public abstract class ObjectManager
{
	/**
	 * Map used to store associated objects, indexed by cookie.
	 */
	protected final Map<Object, SystemObject> objects
	= new HashMap<Object, SystemObject>();
	
	/** 
	 * The key used to store listeners interested in all object events.
	 */
	protected static final SystemObject ALL_OBJECT_INTEREST = null;
	
	/**
	 * Map used to store specific listener types. Edit this from the dispatch
	 * thread.
	 */
	protected final Map<SystemObject, Collection<EventListener>> listeners
	= new HashMap<SystemObject, Collection<EventListener>>();
	
	/** Map of each object manager, indexed by the cookies of its objects. */
	private static final Map<Object, ObjectManager> MANAGER_MAP
	= new HashMap<Object, ObjectManager>();
	
	protected ObjectManager()
	{}
	
	/**
	 * Asserts that we are currently in the dispatch thread; or that the
	 * thread is simply not alive.
	 */
	private static void assertDispatchThread()
	{
		EventDispatcherThread dispatch = EventDispatcherThread.getInstance();
		// Any thread may pass while the dispatcher is not alive, for example before it starts.
		if (Thread.currentThread() != dispatch && dispatch.isAlive())
		{
			throw new IllegalThreadStateException(
				"This method must be called by the dispatch thread for consistency."
			);
		}
	}
	
	/**
	 * Queues a module that changes listeners on the dispatch thread.
	 */
	protected final void addListenerChangeModule(Runnable r)
	{
		// use the dispatch thread to asynchronously modify listeners
		EventDispatcherThread.getInstance().addListenerChangeModule(r);
	}
	
	/**
	 * Adds the listener for the given key unless it is already registered
	 * or the object is dead.
	 */
	protected static void addListener(Map<SystemObject, Collection<EventListener>> allListeners,
														   EventListener l,
														   SystemObject key)
	{
		assertDispatchThread();
		// The null key means interest in all objects and is never checked for death.
		if (key != ALL_OBJECT_INTEREST && key.isDead())
		{
			System.err.println("Error adding listener (object is dead): " + key.identifier);
			return;
		}
		
		Collection<EventListener> c = allListeners.get(key);
		if (c == null)
		{
			c = new ArrayList<EventListener>();
			allListeners.put(key, c);
		}
		else if (c.contains(l))
		{
			// listener has already been added, don't add it a second time
			return;
		}
	
		c.add(l);
	}
	
	/**
	 * Removes the listener for the given key, dropping the key when no
	 * listeners remain.
	 */
	protected static void removeListener(Map<SystemObject, Collection<EventListener>> allListeners,
														 EventListener l,
														 SystemObject key)
	{
		assertDispatchThread();
		Collection<EventListener> c = allListeners.get(key);
		if (c != null)
		{
			c.remove(l);
			// Dropping empty collections keeps the count of specific objects in toString accurate.
			if (c.isEmpty())
			{
				allListeners.remove(key);
			}
		}
	}
	
	/**
	 * Registers the object under the given cookie and links it to its parent.
	 */
	protected void addObject(SystemObject parent, SystemObject object, Object cookie)
	{
		if (parent == null)
		{
			throw new NullPointerException("Parent object not specified!");
		}
		else if (object == null)
		{
			throw new NullPointerException("No object specified!");
		}
		else if (cookie == null)
		{	
			throw new NullPointerException("No cookie specified!");
		}
		
		// Cookies are shared by all managers through MANAGER_MAP; reusing a cookie replaces the
		// earlier object and owner.
		objects.put(cookie, object);
		
		parent.children.add(cookie);
		object.parents.add(parent);
		
		// remember which manager owns the cookie
		MANAGER_MAP.put(cookie, this);
	}
	
	protected SystemObject removeObject(Object cookie)
	{
		SystemObject so = objects.remove(cookie);
		if (so != null)
		{
			// Now we need to prune the given cookie and all connected children.  
			so.markDead();

			// The object is marked dead first so no listener can be added during pruning. Children
			// are taken from the end of the list, and each is removed from MANAGER_MAP before
			// recursing, so the recursive call skips unlinking it from parents again.
			while (so.children.size() > 0)
			{
				Object childCookie = so.children.remove(so.children.size() - 1);
				ObjectManager manager = MANAGER_MAP.remove(childCookie);
				if (manager != null)
				{
					SystemObject child = manager.removeObject(childCookie);
					if (child != null)
					{
						child.closehandle();
						child.parents = null; // To hint that the object is now unused.
					}
					else
					{
						System.err.println("Error: Unable to locate object terminated for " + childCookie);
					}
				}
				else {
					System.err.println("Error: Unable to locate manager for terminated object " + childCookie);
				}
			}
			
			// unlink this object from the manager map and from its parents
			Object man = MANAGER_MAP.remove(cookie);
			// Only a cookie still present in MANAGER_MAP is unlinked from its parents; children
			// pruned above were already taken out of this object's list.
			if (man != null)
			{
				for (Iterator<SystemObject> i = so.parents.iterator(); i.hasNext();)
				{
					SystemObject parent = i.next();
					parent.children.remove(cookie);
				}
			}
		}
		
		return so;
	}
	
	public String toString()
	{
		Collection<EventListener> c = listeners.get(ALL_OBJECT_INTEREST); 
		int generalCount = c != null ? c.size() : 0;
		// specificCount starts at minus the general count so the loop cancels it out. With 2
		// general listeners and 3 on one object, it ends at 3 with 1 specific object.
		int specificObjs = c != null ? listeners.size() - 1 : listeners.size(),
		specificCount = 0 - generalCount; 
		
		// loop to count 
		for (Iterator<Collection<EventListener>> i = listeners.values().iterator(); i.hasNext();)
		{
			// all objects with listeners
			specificCount += i.next().size();
		}
		
		StringBuilder buf = new StringBuilder(1024);
		String cname = getClass().getName();
		int index = cname.lastIndexOf('.');
		buf.append('[').append(index != -1 ? cname.substring(index + 1) : cname);
		buf.append(": tracking ").append(objects.size()).append(" objects.");
		buf.append("  There are ").append(generalCount);
		buf.append(" general interest listeners, and ").append(specificCount);
		buf.append(" listeners interested in ").append(specificObjs).append(" specific objects.]");
		return buf.toString();
	}
	
	/**
	 * Closes the handles of all tracked objects.
	 */
	final void cleanup()
	{
		// Handles are closed, but the objects stay in the map.
		for (Iterator<SystemObject> i = objects.values().iterator(); i.hasNext();)
		{
			i.next().closehandle();
		}
	}
	
	static ObjectManager getManager(Object cookie)
	{
		return MANAGER_MAP.get(cookie);
	}
}
