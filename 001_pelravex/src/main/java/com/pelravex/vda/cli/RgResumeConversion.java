package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * This command class can be used to resume the conversion of an interleave
 * state that was previously suspended.
 */
public class RgResumeConversion extends Command implements RaidGroupCommand
{
    private final String string;
    protected final String group;
    
    /**
     * Constructor to create a new instance of this RGResumeConversion command
     * that can be used to resume conversion of the interleave state with the
     * specified name.
     * @param group Name of the interleave state.
     */
    protected RgResumeConversion(String group)
    {
        // Without this check a null name would be appended as the text null and sent as a group
        // named "null".
        if(group == null)
            throw new IllegalArgumentException("No group name specified");
        
        StringBuilder str = new StringBuilder(100);
        // The name is written as given between double quotes. Example: group g gives
        // RGResumeConversion "g".
        str.append("RGResumeConversion \"").append(group).append('"');
        
        this.group = group;
        string = str.toString();
    }

    /**
     * Issues this command for execution on the connected host device and waits
     * for a response.
     * @return Response from host device execution.
     */
    @Override
    public Response execute(CLI cli) throws IOException, ExternalModificationException
    {
        // The session receives this instance and can read the group name from it.
        return cli.rgResumeConversion(this);
    }

    /**
     * Retrieves the name of the interleave state affected by this command.
     * @return Name of affected interleave state.
     */
    public String getGroupName()
    {
        return group;
    }
    
    /**
     * Creates a CLI text command to be sent to the host device based on the
     * data provided during the creation of this instance.
     * @return CLI text command.
     */
    @Override
    public String toString()
    {
        return string;
    }
}
