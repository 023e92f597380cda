package com.pelravex.hbaconfig.raid.wizard.hotspare;

import com.pelravex.hbaconfig.raid.wizard.RaidGroupContext;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The context data of the hot spare wizard: the drives chosen, and the RAID Group they become
 * local spares of (null for global spares). It has no geometry builder.
 */
public final class Context extends RaidGroupContext
{
    private final RaidGroup raidGroup;
    private final List<BlockDevice> selected = new ArrayList<BlockDevice>();

    public Context(RaidManager raidManager, RaidGroup raidGroup)
    {
        super(raidManager, null);
        this.raidGroup = raidGroup;
    }

    public RaidGroup getRaidGroup()
    {
        return raidGroup;
    }

    public List<BlockDevice> getSelectedDevices()
    {
        return Collections.unmodifiableList(new ArrayList<BlockDevice>(selected));
    }

    /**
     * Returns false when the drive is chosen already.
     */
    public boolean addSelectedDevice(BlockDevice device)
    {
        if (selected.contains(device))
            return false;
        return selected.add(device);
    }

    public void removeSelectedDevice(BlockDevice device)
    {
        selected.remove(device);
    }
}
