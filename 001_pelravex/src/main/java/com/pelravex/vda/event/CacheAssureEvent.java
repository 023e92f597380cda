package com.pelravex.vda.event;

import com.pelravex.vda.sensor.CacheAssure;
import com.pelravex.vda.sensor.CacheAssureData;

import java.util.EventObject;

/**
 * A CacheAssureEvent informs listeners when the data associated with a
 * {@link CacheAssure} device has changed.  Note that although references
 * to the old and new property settings are kept, the actual CacheAssure
 * instance is only the unified current state.
 */
public final class CacheAssureEvent extends EventObject {
  private static final long serialVersionUID = -2363670142700868515L;
  
  protected final CacheAssureData previous;
  protected final CacheAssureData current;
  
  public CacheAssureEvent(CacheAssure device, CacheAssureData oldData) {
    super(device);
    previous = oldData;
    // Current data is read from the device at construction, so build the event after the device
    // holds the new data.
    current = device.getCacheAssureData();
  }
  
  public CacheAssure getCacheAssure() {
    // The cast holds because the only constructor takes a CacheAssure as source.
    return (CacheAssure) source;
  }
  
  public CacheAssureData getPreviousData() {
    return previous;
  }
  
  public CacheAssureData getCurrentData() {
    return current;
  }
  
}
