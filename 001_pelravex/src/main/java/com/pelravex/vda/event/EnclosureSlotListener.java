/*
 * Callbacks for a slot being filled or cleared, both given an EnclosureSlotEvent.
 */
package com.pelravex.vda.event;

import java.util.EventListener;

public interface EnclosureSlotListener extends EventListener {
  
  void enclosureSlotFilled(EnclosureSlotEvent ese);
  void enclosureSlotCleared(EnclosureSlotEvent ese);
  
}
