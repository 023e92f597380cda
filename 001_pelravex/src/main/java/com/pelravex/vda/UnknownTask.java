/*
 * A Task whose description is always "Unknown task".
 */
package com.pelravex.vda;

public class UnknownTask implements Task {
  public String getDescription() { return "Unknown task"; }
}
