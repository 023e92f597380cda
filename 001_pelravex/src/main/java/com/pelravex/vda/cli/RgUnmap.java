package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * This command class is used for requesting that interleave states be
 * unmapped, either a single named state or all of them.
 */
public class RgUnmap extends Command
  implements RaidGroupCommand
{
    private final String string;
    protected final String group;
    
    /**
     * Constructor that creates a new instance of this command. An interleave
     * state name can be specified to unmap a single state else a value of
     * null can be specified to unmap all interleave states.
     * @param group Name of interleave state to be unmapped. A null value
     *        will cause the host to unmap all available interleave states.
     */
    protected RgUnmap(String group)
    {
        // Unlike the other group commands, null is accepted here and stands for every interleave
        // state. getGroupName then returns null.
        this.group = group;
        
        StringBuilder str = new StringBuilder(100);
        str.append("RGUnmap ");
        // A null group becomes the unquoted keyword ALL, and any other name is quoted. Example:
        // null gives RGUnmap ALL, and "g" gives RGUnmap "g".
        if(group == null)
        {
            str.append("ALL");
        }else{
            str.append('"').append(group).append('"');
        }
        string = str.toString();
    }

    /**
     * Issues the configuration command to the host device for processing and
     * then waits for a response to be returned.
     * @param cli CLI session to host device.
     * @return Response from the host device.
     * @throws IOException Thrown if an I/O error occurs during the configuration
     *         changing operation.
     * @throws ExternalModificationException Thrown if the configuration on the
     *         host device was changed before this call was issued.
     */
    @Override
    public Response execute(CLI cli) throws IOException, ExternalModificationException
    {
        // The session gets this instance, so its handling must allow a null group name.
        return cli.rgUnmap(this);
    }

    /**
     * Returns the name of the target interleave state that this command can
     * unmap.
     * @return Name of targeted interleave state, or null for all states.
     */
    public String getGroupName()
    {
        return group;
    }
    
    /**
     * Converts this command to it's corresponding CLI text representation for
     * calling this command from the CLI session.
     * @return CLI text representation of this command.
     */
    @Override
    public String toString()
    {
        return string;
    }
}
