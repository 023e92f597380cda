package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * This command class can be used to resume a paused rebuild operation.
 */
public class RgResumeRebuild extends Command implements RaidGroupCommand
{
    private final String string;
    protected final String group;
    
    /**
     * Constructor that accepts the name of the interleave state in which the
     * member drive is a part of and the member ID of the individual drive
     * within that state. If a value of -1 is used in place of the member ID,
     * then no member is added to the command.
     * @param group Name of interleave state affected.
     * @param member Drive member ID of individual drive affected in the
     *               interleave state. Value of -1 targets all member drives.
     */
    protected RgResumeRebuild(String group, int member)
    {
        // A null name would otherwise be appended as the text null inside the quotes.
        if(group == null)
            throw new IllegalArgumentException("No group name specified");
        // -1 is the only value below zero that is allowed. It targets all members and adds nothing
        // to the text.
        if(member < -1)
            throw new IllegalArgumentException("Invalid member on \"" + group + "\": " + member);
        
        StringBuilder str = new StringBuilder(100);
        str.append("RGResumeRebuild \"").append(group).append('"');
        // Example: ("g", 3) gives RGResumeRebuild "g" 3, while ("g", -1) gives RGResumeRebuild
        // "g".
        if(member != -1)
            str.append(' ').append(member);
        
        this.group = group;
        string = str.toString();
    }

    /**
     * Issues this command to the connected host device for execution and waits
     * for a response to be returned.
     * @param cli CLI session.
     * @return Response from host device.
     * @throws IOException Thrown if an I/O error occurs on the CLI session.
     * @throws ExternalModificationException Thrown if device configuration changed
     *         since the last time it was loaded.
     */
    @Override
    public Response execute(CLI cli) throws IOException, ExternalModificationException
    {
        // The session receives this instance and can read its group name.
        return cli.rgResumeRebuild(this);
    }

    /**
     * Returns the name of the interleave state affected by this command.
     * @return Name of affected interleave state.
     */
    public String getGroupName()
    {
        return group;
    }
    
    /**
     * Converts this command and it's parameters to CLI text for use with the
     * CLI session.
     * @return CLI text representation of this command.
     */
    @Override
    public String toString()
    {
        return string;
    }
}
