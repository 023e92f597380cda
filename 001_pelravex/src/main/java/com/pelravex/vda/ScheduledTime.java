/*
 * Holds a time, a frequency and a non-negative recurrence count for scheduling a task, compared by
 * value.
 */
package com.pelravex.vda;

import java.util.Calendar;

public class ScheduledTime {
  public enum Frequency {
    UNKNOWN("Unknown"),
    ONCE("Once"),
    DAILY("Daily"),
    WEEKLY("Weekly"),
    ;
    
    private final String description;
    
    private Frequency(String desc) {
      description = desc; 
    }
    
    public String toString() { return description; }
  }
  
  private final Calendar time;
  private final Frequency frequency;
  private final int recurrences;
  
  public ScheduledTime(Calendar time, Frequency frequency) {
    // The recurrence count defaults to 0.
    this(time, frequency, 0);
  }
  
  public ScheduledTime(Calendar time, Frequency frequency, int recurrences) {
    if (time == null) throw new IllegalArgumentException("missing time");
    if (frequency == null) throw new IllegalArgumentException("missing frequency");
    if (recurrences < 0) throw new IllegalArgumentException("bad recurrence: " + recurrences);
    
    // Cloned so later changes to the caller's Calendar do not move this time. getTime returns this
    // clone itself, not a further copy.
    this.time = (Calendar)time.clone();
    this.frequency = frequency;
    this.recurrences = recurrences;
  }
  
  public Calendar getTime() { return time; }
  
  public Frequency getFrequency() { return frequency; }
  
  public int getRecurrences() { return recurrences; }
  
  public boolean equals(Object o) {
    if (o instanceof ScheduledTime) {
      ScheduledTime st = (ScheduledTime)o;
      
      // compareTo compares instants, so the same moment expressed in two time zones counts as
      // equal.
      return frequency == st.frequency
          && recurrences == st.recurrences
          && time.compareTo(st.time) == 0;
    }
    
    return false;
  }
  
  public int hashCode() {
    // Uses the frequency and the instant's milliseconds, both of which equals compares. Leaving
    // recurrences out keeps it consistent with equals.
    return frequency.hashCode() + Long.valueOf(time.getTimeInMillis()).hashCode();
  }
  
  public String toString() {
    return frequency + ", next at: " + time + ", recurrences: " + recurrences;
  }
}
