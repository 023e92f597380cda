package com.pelravex.system.device.storage;

import com.pelravex.system.ObjectManager;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceManager;
import com.pelravex.system.event.DeviceAdapter;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;
import com.pelravex.system.event.StorageMediaEvent;
import com.pelravex.system.event.StorageMediaListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class manages StorageMedia objects.
 * This keeps track of changes to storage media obtained from storage devices, and rebroadcasts
 * appropriate messages to its listeners.
 */
public final class StorageMediaManager extends ObjectManager
{
  /**
   * Gets the singleton instance.
   * @return an instance of this class.
   */
  public static StorageMediaManager getInstance()
  {
    return MANAGER;
  }

  /** A hook to the device manager. */
  private final DeviceListener listener = new DeviceAdapter(){
    public void deviceDisconnected(DeviceEvent e)
    {
      // Only the entry keyed by the disconnected device is dropped. Listeners registered for all
      // objects remain.
      Device d = e.getDevice();
      if (d instanceof StorageDevice)
        listeners.remove(d);
    }
  };
  private StorageMediaManager()
  {
    DeviceManager.getInstance().addDeviceListener(listener);
  }
  
  /**
   * Overridden.
   * Does the same thing that the ObjectManager does, but fires 'available' events in addition.
   */
  protected void addObject(SystemObject parent, SystemObject so, Object cookie) throws ClassCastException
  {
    StorageMedia sm = (StorageMedia)so;
    // The parent argument is ignored. The media's own storage device is recorded as parent. The
    // event fires only after the object is added.
    super.addObject(sm.getStorageDevice(), sm, cookie);
    //Fire.
    fireMediaAvailable(new StorageMediaEvent(sm));
  }
  
  /**
   * Overridden.
   * Does the same thing that the ObjectManager does, but fires 'unavailable' events in addition.
   */
  protected SystemObject removeObject(Object cookie)
  {
    StorageMedia sm = (StorageMedia)super.removeObject(cookie);
    // No event fires when nothing was registered under the cookie.
    if (sm != null)
      fireMediaUnavailable(new StorageMediaEvent(sm));
    return sm;
  }
  
  /**
   * Registers a listener for all StorageMedia.
   * @param l
   * @see #addStorageMediaListener(StorageMediaListener, boolean)
   */
  public void addStorageMediaListener(StorageMediaListener l)
  {
    addStorageMediaListener(l, false);
  }

  /**
   * Registers a listener for all StorageMedia.  If the current storage media is to be added
   * to the listener.  If this value is false and there are multiple <code>StorageMedia</code>
   * objects, consider whether or not to add listeners for the <code>StorageDevice</code>s that
   * control the <code>StorageMedia</code>.
   * @param l
   * @param bFireExisting true if the full list of existing storage media should be sent to this listener through
   * <code>mediaAvailable(StorageMediaEvent)</code> calls.
   * @see #addStorageMediaListener(StorageDevice, StorageMediaListener)
   */
  public void addStorageMediaListener(final StorageMediaListener l, final boolean bFireExisting)
  {
    addListenerChangeModule(new Runnable() {
      public void run()
      {
        // ALL_OBJECT_INTEREST is the key shared by listeners for every media.
        StorageMediaManager.addListener(listeners, l, (SystemObject)ALL_OBJECT_INTEREST);
        //Fire
        if (bFireExisting)
        {
	        // Existing media are replayed in the same change module right after registration, to
	        // this listener only.
	        for (Iterator i = objects.values().iterator(); i.hasNext();)
	        {
	          StorageMedia sm = (StorageMedia)i.next();
	          l.mediaAvailable(new StorageMediaEvent(sm));
	        }
        }
      }
    });
  }

  /**
   * Removes a listener for all StorageMedia.
   * @param l
   * @see #removeStorageMediaListener(StorageDevice, StorageMediaListener)
   */
  public void removeStorageMediaListener(StorageMediaListener l)
  {
    // The cast selects the device overload, so this removes the listener from the all-objects key.
    removeStorageMediaListener((StorageDevice)ALL_OBJECT_INTEREST, l);
  }

  /**
   * Adds a listener to receive events for StorageMedia obtained from the specified device only.
   * @param device
   * @param l
   * @see #addStorageMediaListener(StorageMediaListener, boolean)
   */
  public void addStorageMediaListener(final StorageDevice device, final StorageMediaListener l)
  {
    super.addListenerChangeModule(new Runnable(){
      public void run()
      {
        StorageMediaManager.addListener(listeners, l, (SystemObject)device);
      }
    });
  }
  
  /**
   * Removes a listener that has been receiving events for StorageMedia obtained from the specified device only.
   * @param device
   * @param l
   */
  public void removeStorageMediaListener(final StorageDevice device, final StorageMediaListener l)
  {
    super.addListenerChangeModule(new Runnable(){
      public void run()
      {
        StorageMediaManager.removeListener(listeners, l, (SystemObject)device);
      }
    });
  }

  /**
   * Fires an event to listeners of the same source, and listeners of all events.
   * @param e
   */
  private void fireMediaAvailable(StorageMediaEvent e)
  {
    // Listeners keyed by the event source run first, then those for all objects. A listener
    // registered under both keys is called twice.
    fireMediaAvailable(e, (Collection)listeners.get(e.getSource()));
    fireMediaAvailable(e, (Collection)listeners.get(ALL_OBJECT_INTEREST));
  }
  
  /**
   * Fires an event to listeners of the same source, and listeners of all events.
   * @param e
   */
  private void fireMediaUnavailable(StorageMediaEvent e)
  {
    fireMediaUnavailable(e, (Collection)listeners.get(e.getSource()));
    fireMediaUnavailable(e, (Collection)listeners.get(ALL_OBJECT_INTEREST));
  }
  
  /**
   * Fires this event to the specified listeners.
   * @param e
   * @param listeners
   */
  private void fireMediaAvailable(StorageMediaEvent e, Collection listeners)
  {
    if (listeners != null)
    {
      // Iterating over a copy lets a listener change the listener collection during its callback
      // without breaking this loop.
      listeners = new ArrayList(listeners);
      for (Iterator i = listeners.iterator(); i.hasNext();)
      {
        try
        {
          ((StorageMediaListener)i.next()).mediaAvailable(e);
        }
        catch(Throwable th)
        {
          // A failing listener is logged and skipped so the remaining listeners still receive the
          // event.
          th.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Fires this event to the specified listeners.
   * @param e
   * @param listeners
   */
  private void fireMediaUnavailable(StorageMediaEvent e, Collection listeners)
  {
    if (listeners != null)
    {
      // This uses a copy for the same reason as in fireMediaAvailable.
      listeners = new ArrayList(listeners);
      for (Iterator i = listeners.iterator(); i.hasNext();)
      {
        try
        {
          ((StorageMediaListener)i.next()).mediaUnavailable(e);
        }
        catch(Throwable th)
        {
          // The failure is logged and delivery continues to the other listeners.
          th.printStackTrace();
        }
      }
    }
  }
  
  /**
   * This is created during class initialization. The constructor registers with DeviceManager, so
   * loading this class hooks device events.
   */
  private static final StorageMediaManager MANAGER = new StorageMediaManager();
}
