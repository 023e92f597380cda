package com.pelravex.system.device;

import com.pelravex.system.ObjectManager;
import com.pelravex.system.SystemObject;
import com.pelravex.system.event.DeviceAdapter;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;

/**
 * This class manages DeviceDriver objects.
 * Every driver the system monitor creates is added here, under its controlled device, and
 * listeners are told when drivers are loaded and unloaded. The source of each event is the
 * controlled device, so a listener registered for a device hears only about its drivers.
 */
public final class DeviceDriverManager extends ObjectManager
{
  /**
   * Gets the singleton instance.
   * @return an instance of this class.
   */
  public static DeviceDriverManager getInstance()
  {
    return MANAGER;
  }

  /** Drops the listeners of a device once it is disconnected. */
  private final DeviceListener listener = new DeviceAdapter(){
    public void deviceDisconnected(DeviceEvent e)
    {
      listeners.remove(e.getDevice());
    }
  };

  private DeviceDriverManager()
  {
    DeviceManager.getInstance().addDeviceListener(listener);
  }

  /**
   * Overridden.
   * Does the same thing that the ObjectManager does, binds the driver to its device and fires
   * 'loaded' events in addition.
   */
  protected void addObject(SystemObject parent, SystemObject so, Object cookie) throws ClassCastException
  {
    DeviceDriver driver = (DeviceDriver)so;
    super.addObject(parent, driver, cookie);
    Device device = driver.getControlledDevice();
    DeviceDriverEvent event = new DeviceDriverEvent(driver, DeviceDriverEvent.Type.LOADED);
    if (device != null)
    {
      device.driver = driver;
      // the device hears of its driver first, as it does in a host's device tree
      device.processDriverEvent(event);
    }
    fireDriverLoaded(event);
  }

  /**
   * Overridden.
   * Does the same thing that the ObjectManager does, unbinds the driver from its device and fires
   * 'unloaded' events in addition.
   */
  protected SystemObject removeObject(Object cookie)
  {
    SystemObject so = super.removeObject(cookie);
    if (so instanceof DeviceDriver)
    {
      DeviceDriver driver = (DeviceDriver)so;
      Device device = driver.getControlledDevice();
      DeviceDriverEvent event = new DeviceDriverEvent(driver, DeviceDriverEvent.Type.UNLOADED);
      if (device != null)
      {
        if (device.driver == driver)
          device.driver = null;
        device.processDriverEvent(event);
      }
      fireDriverUnloaded(event);
    }
    return so;
  }

  /**
   * Registers a listener for all drivers.
   * @param l
   */
  public void addDriverListener(final DeviceDriverListener l)
  {
    addListenerChangeModule(new Runnable() {
      public void run()
      {
        DeviceDriverManager.addListener(listeners, l, ALL_OBJECT_INTEREST);
      }
    });
  }

  /**
   * Removes a listener for all drivers.
   * @param l
   */
  public void removeDriverListener(DeviceDriverListener l)
  {
    removeDriverListener((Device)ALL_OBJECT_INTEREST, l);
  }

  /**
   * Adds a listener to receive events for the drivers of the specified device only.
   * @param device
   * @param l
   */
  public void addDriverListener(final Device device, final DeviceDriverListener l)
  {
    addListenerChangeModule(new Runnable() {
      public void run()
      {
        DeviceDriverManager.addListener(listeners, l, device);
      }
    });
  }

  /**
   * Removes a listener that has been receiving events for the drivers of the specified device only.
   * @param device
   * @param l
   */
  public void removeDriverListener(final Device device, final DeviceDriverListener l)
  {
    addListenerChangeModule(new Runnable() {
      public void run()
      {
        DeviceDriverManager.removeListener(listeners, l, device);
      }
    });
  }

  /**
   * Fires an event to listeners of the controlled device, and listeners of all drivers.
   */
  private void fireDriverLoaded(DeviceDriverEvent e)
  {
    fire(e, listeners.get(e.getSource()), true);
    fire(e, listeners.get(ALL_OBJECT_INTEREST), true);
  }

  private void fireDriverUnloaded(DeviceDriverEvent e)
  {
    fire(e, listeners.get(e.getSource()), false);
    fire(e, listeners.get(ALL_OBJECT_INTEREST), false);
  }

  /**
   * Fires this event to the specified listeners.
   */
  private static void fire(DeviceDriverEvent e, Collection<EventListener> listeners, boolean loaded)
  {
    if (listeners != null)
    {
      // A copy, so a listener may add or remove listeners during its callback.
      for (EventListener l : new ArrayList<EventListener>(listeners))
      {
        try
        {
          if (loaded)
            ((DeviceDriverListener)l).driverLoaded(e);
          else
            ((DeviceDriverListener)l).driverUnloaded(e);
        }
        catch (Throwable th)
        {
          // A failing listener is logged and skipped so the others still get the event.
          th.printStackTrace();
        }
      }
    }
  }

  private static final DeviceDriverManager MANAGER = new DeviceDriverManager();
}
