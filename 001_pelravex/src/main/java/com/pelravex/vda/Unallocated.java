/*
 * Marks a block device usage as unallocated and declares no members of its own.
 */
package com.pelravex.vda;

public interface Unallocated extends BlockDevice.Usage {
}
