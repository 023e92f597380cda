/*
 * Marks a block device usage of unknown kind and redeclares only toString.
 */
package com.pelravex.vda;

public interface UnknownUsage extends BlockDevice.Usage {
  public String toString();
}
