/*
 * Extends a task event, which holds the new task. It adds the task's previous handle and scheduled
 * time. ScheduledTaskListener uses it for both updates and deletions.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.TaskScheduler;

/**
 * The ScheduledTaskChangedEvent describes a change to an existing
 * ScheduledTask, keeping its previous handle and scheduled time.
 */
public class ScheduledTaskChangedEvent extends ScheduledTaskEvent {
  private static final long serialVersionUID = -7589005282737495831L;
  
  private final Object oldHandle;
  private final ScheduledTime oldTime;
  
  public ScheduledTaskChangedEvent(TaskScheduler source, Object handle,
                                   ScheduledTime time,
                                    ScheduledTask newTask) {
    // The superclass constructor must run first. The null checks below therefore throw only after
    // the base event is built.
    super(source, newTask);
    
    // Both values are required; a null handle or time throws IllegalArgumentException.
    if (handle == null) {
      throw new IllegalArgumentException("null handle value");
    }
    
    if (time == null) {
      throw new IllegalArgumentException("null time value");
    }
    
    oldHandle = handle;
    oldTime = time;
  }

  public Object getPreviousHandle() {
    return oldHandle;
  }
  
  public ScheduledTime getPreviousTime() {
    return oldTime;
  }
  
}
