/*
 * Pairs a Task with its ScheduledTime and a non-null handle. Its protected setters and invalidate
 * let a scheduler update it, and its identity rests on the handle alone.
 */
package com.pelravex.vda;

public class ScheduledTask {
  private ScheduledTime time;
  private final Task task;
  private Object handle;
  
  protected ScheduledTask(ScheduledTime time, Task task, Object handle) {
    if (time == null) throw new IllegalArgumentException("missing time");
    if (task == null) throw new IllegalArgumentException("missing task");
    if (handle == null) throw new IllegalArgumentException("missing handle");
    
    this.time = time;
    this.task = task;
    this.handle = handle;
  }

  public ScheduledTime getTime() { return time; }  
  protected void setTime(ScheduledTime time) {
    if (time == null) throw new IllegalArgumentException("null time");
    this.time = time; 
  }

  public Task getTask() { return task; }
  
  /**
   * True only after invalidate, since setTime rejects null; getTime then returns null.
   */
  public boolean isDone() { return time == null; }
  
  public Object getHandle() { return handle; }
  protected void setHandle(Object handle) {
    if (handle == null) throw new IllegalArgumentException("null handle");
    this.handle = handle; 
  }
  
  protected void invalidate() {
    time = null;
  }

  /**
   * Equality and hash use only the handle, so a task whose handle is changed must not sit in a
   * hash set while that happens.
   */
  public boolean equals(Object o) {
    if (o instanceof ScheduledTask) return handle.equals(((ScheduledTask)o).handle);
    
    return false;  
  }
  
  public int hashCode() {
    return handle.hashCode();
  }
}
