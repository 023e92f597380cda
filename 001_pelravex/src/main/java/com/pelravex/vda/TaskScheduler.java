/*
 * Declares a scheduler that lists, schedules, reschedules and cancels tasks, naming an existing
 * task by its handle object and notifying ScheduledTaskListeners.
 */
package com.pelravex.vda;

import com.pelravex.vda.event.ScheduledTaskListener;

import java.io.IOException;
import java.util.List;

public interface TaskScheduler {
  public List<ScheduledTask> refreshSchedule() throws IOException;
  
  public List<ScheduledTask> getScheduledTasks();
  
  public void addScheduledTaskListener(ScheduledTaskListener listener);
  
  public void removeScheduledTaskListener(ScheduledTaskListener listener);
  
  public List<Class<?>> getSupportedTasks();
  
  /**
   * Returns the ScheduledTask whose getHandle value is what editTask and cancelTask take.
   */
  public ScheduledTask scheduleTask(ScheduledTime time, Task task) throws IOException;
  
  public ScheduledTask editTask(ScheduledTime time, Object taskHandle) throws IOException;
  
  public void cancelTask(Object taskHandle) throws IOException;
}
