package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * This RGRebuild command class can be used to initiate the rebuild of an
 * interleave state or of individual member drives within it.
 */
public class RgRebuild extends Command implements RaidGroupCommand
{
    protected final String group;
    private final String string;
    
    /**
     * Constructor that accepts the name of an interleave state, a drive group
     * member within that state, and the replacement drive that should be used for
     * that drive member.
     * @param group Name of interleave state to be rebuilt.
     * @param member Number of drive member to be rebuilt, or -1 for all members.
     * @param blkdev Block device index of the replacement drive, or -1 for none.
     *        Only used when a member is given.
     */
    protected RgRebuild(String group, int member, int blkdev)
    {
        if(group == null)
            throw new IllegalArgumentException("No group name specified");
        // -1 means all members, so only values below it are rejected; 0 and above pass through
        // unchanged.
        if(member < -1)
        {
            throw new IllegalArgumentException(
                "Illegal \"" + group + "\" member index: " + member
            );
        }
        if(blkdev < -1)
            throw new IllegalArgumentException("Invalid block device: " + blkdev);
        
        this.group = group;
        
        StringBuilder str = new StringBuilder(100);
        str.append("RGRebuild \"").append(group).append('"');
        // The block device is written only after a member, so a block device given with member -1
        // is dropped. Example: ("g", 2, 5) gives RGRebuild "g" 2 5, while ("g", -1, 5) gives
        // RGRebuild "g".
        if(member != -1)
        {
            str.append(' ').append(member);
            if(blkdev != -1)
                str.append(' ').append(blkdev);
        }
        // All inputs are final, so the text is built once here and toString simply returns it.
        string = str.toString();
    }

    /**
     * Sends the RGRebuild command to the connected host device over the CLI and
     * waits for a response.
     * @return Response data from host device response.
     */
    @Override
    public Response execute(CLI cli) throws IOException, ExternalModificationException
    {
        return cli.rgRebuild(this);
    }

    /**
     * Retrieves the name of the interleave state that this instance of the
     * rebuild command can be used against.
     * @return Name of interleave state.
     */
    public String getGroupName()
    {
        return group;
    }

    /**
     * Converts this RGRebuild command to it's corresponding CLI string.
     * @return RGRebuild command CLI string command.
     */
    @Override
    public String toString()
    {
        return string;
    }
}
