package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * Resume drive erase class.
 */
public class RgResumeErase extends Command  implements RaidGroupCommand{
	
	   private final String string;
	    protected final String group;
	    
	    /**
	     * Constructor to create a new instance of this RGResumeErase command
	     * that can be used to resume erasing of the interleave state with the
	     * specified name.
	     * @param group Name of the interleave state.
	     */
	    protected RgResumeErase(String group)
	    {
	        // Rejecting null keeps the command text from carrying the word null as a group name.
	        if(group == null)
	            throw new IllegalArgumentException("No group name specified");
	        
	        StringBuilder str = new StringBuilder(100);
	        // For a group named g this gives RGResumeErase "g". The text is fixed here and
	        // returned by toString.
	        str.append("RGResumeErase \"").append(group).append('"');
	        this.group = group;
	        string = str.toString();
	    }

	    /**
	     * Issues this command for execution on the connected host device and waits
	     * for a response.
	     * @return Response from host device execution.
	     */
	    public Response execute(CLI cli) throws IOException, ExternalModificationException
	    {
	        // Passes this instance to the session, which can read the group name from it.
	        return cli.rgResumeErase(this);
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
	    public String toString()
	    {
	        return string;
	    }

}
