/*
 * Callback receiving a CacheAssureEvent when a CacheAssure's data changes.
 */
package com.pelravex.vda.event;

import java.util.EventListener;

public interface CacheAssureListener extends EventListener {
  
  void cacheAssureDataChanged(CacheAssureEvent cae);
  
}
