package com.pelravex.vda.event;

import com.pelravex.vda.Lun;
import com.pelravex.vda.Mappable;

import java.util.EventObject;

/**
 * The MapEvent provides information about where storage is attached: the
 * Lun and the Mappable associated with it.
 */
public final class MapEvent extends EventObject {
  private static final long serialVersionUID = 9159509875152275400L;
  
  private final Lun lun;
  private final Mappable mapped;
  
  public MapEvent(Object source, Lun lun) {
    // This dereferences lun, so a null lun throws NullPointerException here before the argument
    // check below runs.
    this(source, lun.getMappedEntity(), lun);
  }
  
  public MapEvent(Object source, Mappable mapped, Lun lun) {
    super(source);
    
    // Only the mapped object is required. In this constructor the Lun may be null.
    if (mapped == null) {
      throw new IllegalArgumentException("mapped object missing");
    }
    
    this.lun = lun;
    this.mapped = mapped;
  }
  
  /**
   * Returns the Mappable associated with the LUN when this event was created.
   */
  public Mappable getMappedObject() {
    return mapped;
  }
  
  public Lun getLun() {
    return lun;
  }
  
}
