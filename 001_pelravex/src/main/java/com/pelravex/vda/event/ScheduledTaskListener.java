/*
 * Creation gets the plain task event. Updates and deletions both get the changed event with the
 * previous handle and time.
 */
package com.pelravex.vda.event;

import java.util.EventListener;

public interface ScheduledTaskListener extends EventListener {

  void scheduledTaskCreated(ScheduledTaskEvent ste);
  void scheduledTaskUpdated(ScheduledTaskChangedEvent stce);
  void scheduledTaskDeleted(ScheduledTaskChangedEvent stce);
  
}
