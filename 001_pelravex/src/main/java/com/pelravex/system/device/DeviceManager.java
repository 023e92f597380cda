package com.pelravex.system.device;

import com.pelravex.system.ObjectManager;
import com.pelravex.system.SystemObject;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.Iterator;

/**
 * This class manages Device objects.
 * Every device reported by the system monitor is added here, and listeners are told when devices
 * connect and disconnect. The source of each event is the parent of the affected device, so a
 * listener registered for a device hears about the devices connected below it.
 */
public final class DeviceManager extends ObjectManager
{
  /**
   * Gets the singleton instance.
   * @return an instance of this class.
   */
  public static DeviceManager getInstance()
  {
    return MANAGER;
  }

  private DeviceManager()
  {
  }

  /**
   * Overridden.
   * Does the same thing that the ObjectManager does, but fires 'connected' events in addition.
   */
  protected void addObject(SystemObject parent, SystemObject so, Object cookie) throws ClassCastException
  {
    Device device = (Device)so;
    super.addObject(parent, device, cookie);
    DeviceEvent event = new DeviceEvent((Device)parent, device, DeviceEvent.Type.ADDED);
    // the parent hears of its new device first, as it does in a host's device tree
    ((Device)parent).processDeviceEvent(event);
    fireDeviceConnected(event);
  }

  /**
   * Overridden.
   * Does the same thing that the ObjectManager does, but fires 'disconnected' events in addition.
   * The children of the device are removed, and their events fired, before the device's own event.
   */
  protected SystemObject removeObject(Object cookie)
  {
    SystemObject so = super.removeObject(cookie);
    if (so instanceof Device)
    {
      Device device = (Device)so;
      Device parent = device.getParent();
      DeviceEvent event = new DeviceEvent(parent != null ? parent : device, device, DeviceEvent.Type.REMOVED);
      if (parent != null)
        parent.processDeviceEvent(event);
      fireDeviceDisconnected(event);
      // Nothing more can happen below a dead device.
      listeners.remove(device);
    }
    return so;
  }

  /**
   * Registers a listener for all devices.
   * @param l
   * @see #addDeviceListener(DeviceListener, boolean)
   */
  public void addDeviceListener(DeviceListener l)
  {
    addDeviceListener(l, false);
  }

  /**
   * Registers a listener for all devices.
   * @param l
   * @param bFireExisting true if the devices already connected should be sent to this listener
   * through <code>deviceConnected(DeviceEvent)</code> calls.
   */
  public void addDeviceListener(final DeviceListener l, final boolean bFireExisting)
  {
    addListenerChangeModule(new Runnable() {
      public void run()
      {
        DeviceManager.addListener(listeners, l, ALL_OBJECT_INTEREST);
        if (bFireExisting)
        {
          // Existing devices are replayed right after registration, to this listener only.
          for (Iterator<SystemObject> i = new ArrayList<SystemObject>(objects.values()).iterator(); i.hasNext();)
          {
            Device d = (Device)i.next();
            Device parent = d.getParent();
            try
            {
              l.deviceConnected(new DeviceEvent(parent != null ? parent : d, d, DeviceEvent.Type.ADDED));
            }
            catch (Throwable th)
            {
              th.printStackTrace();
            }
          }
        }
      }
    });
  }

  /**
   * Removes a listener for all devices.
   * @param l
   */
  public void removeDeviceListener(DeviceListener l)
  {
    removeDeviceListener((Device)ALL_OBJECT_INTEREST, l);
  }

  /**
   * Adds a listener to receive events for the devices connected to the specified device only.
   * @param device
   * @param l
   */
  public void addDeviceListener(final Device device, final DeviceListener l)
  {
    addListenerChangeModule(new Runnable() {
      public void run()
      {
        DeviceManager.addListener(listeners, l, device);
      }
    });
  }

  /**
   * Removes a listener that has been receiving events for the devices connected to the specified
   * device only.
   * @param device
   * @param l
   */
  public void removeDeviceListener(final Device device, final DeviceListener l)
  {
    addListenerChangeModule(new Runnable() {
      public void run()
      {
        DeviceManager.removeListener(listeners, l, device);
      }
    });
  }

  /**
   * Fires an event to listeners of the same source, and listeners of all events.
   */
  private void fireDeviceConnected(DeviceEvent e)
  {
    fire(e, listeners.get(e.getSource()), true);
    fire(e, listeners.get(ALL_OBJECT_INTEREST), true);
  }

  private void fireDeviceDisconnected(DeviceEvent e)
  {
    fire(e, listeners.get(e.getSource()), false);
    fire(e, listeners.get(ALL_OBJECT_INTEREST), false);
  }

  /**
   * Fires this event to the specified listeners.
   */
  private static void fire(DeviceEvent e, Collection<EventListener> listeners, boolean connected)
  {
    if (listeners != null)
    {
      // A copy, so a listener may add or remove listeners during its callback.
      for (EventListener l : new ArrayList<EventListener>(listeners))
      {
        try
        {
          if (connected)
            ((DeviceListener)l).deviceConnected(e);
          else
            ((DeviceListener)l).deviceDisconnected(e);
        }
        catch (Throwable th)
        {
          // A failing listener is logged and skipped so the others still get the event.
          th.printStackTrace();
        }
      }
    }
  }

  private static final DeviceManager MANAGER = new DeviceManager();
}
