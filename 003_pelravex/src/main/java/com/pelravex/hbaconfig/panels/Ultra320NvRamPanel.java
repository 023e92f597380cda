package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.nvram.U320NvRam;

/**
 * Editor for the NVRAM settings of the Ultra320 adapters. Their NVRAM offers the settings of the
 * other parallel SCSI adapters, so the panel is theirs; what it shows follows what the nvram
 * offers.
 */
public class Ultra320NvRamPanel extends UltraScsiNvRamPanel
{
    Ultra320NvRamPanel( U320NvRam nvram )
    {
        super( nvram );
    }
}
