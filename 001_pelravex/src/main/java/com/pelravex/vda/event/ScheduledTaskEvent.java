package com.pelravex.vda.event;

import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.TaskScheduler;

import java.util.EventObject;

/**
 * The ScheduledTaskEvent describes an event regarding a ScheduledTask
 * issued by a {@link TaskScheduler}.
 */
public class ScheduledTaskEvent extends EventObject {
  private static final long serialVersionUID = -7589005282737495801L;

  private final ScheduledTask task;
  
  public ScheduledTaskEvent(TaskScheduler source, ScheduledTask task) {
    super(source);
    this.task = task;
  }
  
  @Override
  public TaskScheduler getSource() {
    // Reads the inherited source field directly. The cast holds because the constructor only
    // accepts a TaskScheduler.
    return (TaskScheduler) source;
  }
  
  public ScheduledTask getTask() {
    return task;
  }
  
}
