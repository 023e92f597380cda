/*
 * Declares a schedulable job by its description and string form.
 */
package com.pelravex.vda;

public interface Task {
  public String getDescription();
  
  public String toString();
}
