/*
 * Marker interface adding no members to the PartitionTableExtent contract.
 */
package com.pelravex.system.device.storage.partitionscheme;

public interface AlignmentExtent extends PartitionTableExtent
{
}
