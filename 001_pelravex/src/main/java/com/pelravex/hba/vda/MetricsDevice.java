/*
 * A block device that can also report a snapshot of its current metrics.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.BlockDevice;

public interface MetricsDevice
    extends BlockDevice
{
    VdaMetrics getCurrentMetrics();
}
