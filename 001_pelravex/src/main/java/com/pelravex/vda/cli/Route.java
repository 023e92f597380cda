package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * Used to route an interleave partition to a LUN or host target, or to
 * delete such a route.
 */
public class Route extends Command
{
    private final String string;
    protected final String group;
    protected final int target;
    protected final int partIdx;
    protected final int lun;
    
    /**
     * Constructor that accepts LUN and interleave partition information to
     * perform routing on.
     * @param lun LUN number that the routing should take place on.
     * @param group Name of interleave state that the partition is located on.
     * @param partIdx Partition index in the interleave state that is being routed.
     */
    protected Route(int lun, String group, int partIdx)
    {
      // The group name is quoted in this LUN form. Example: (2, "g", 1) gives Route LUN 2 RAID "g"
      // 1.
      string = ("Route LUN " + lun + ' ' + "RAID \"" + group + "\" " + partIdx);
      
        this.partIdx = partIdx;
        this.group = group;
      
      // Target -1 marks a LUN route rather than a host target route.
      this.target = -1;
      this.lun = lun;
    }
    
    /**
     * Constructor that accepts LUN number to perform the command on. This is
     * used to delete a LUN route.
     * @param lun LUN whose route will be deleted. Must not be negative.
     */
    protected Route(int lun)
    {
      // A LUN delete needs a real LUN, so negative numbers are rejected.
      if(lun < 0)
        throw new IllegalArgumentException("Invalid lun: " + lun);
      
      // Example: lun 4 gives Route LUN 4 DELETE. partIdx -1 and a null group mean no partition is
      // involved.
      string = "Route LUN " + lun + ' ' + "DELETE";
      
      this.partIdx = -1;
        this.group = (null);
        
      this.target = -1;
      this.lun = lun;
    }
    
    /**
     * Constructor to create a new instance of this command that deletes the
     * route of the specified host target.
     * @param target Host target whose route will be deleted.
     * @param lun LUN of the target. Only 0 is accepted.
     */
    protected Route(int target, int lun)
    {
      if(target < 0)
        throw new IllegalArgumentException("Invalid target: " + target);
      // Host target routes accept only LUN 0, so any other value is rejected.
      if(lun != 0)
        throw new IllegalArgumentException("Invalid lun: " + lun);
      
      // Example: target 3 gives Route HOST 3 DELETE. The LUN does not appear in the text.
      string = "Route HOST " + target + ' ' + "DELETE";
      
      this.partIdx = -1;
        this.group = (null);
        
      this.target = target;
      this.lun = lun;
    }
    
    /**
     * Constructor that accepts host target and interleave partition information.
     * @param target Host target to apply the command to.
     * @param lun LUN of the target. Only 0 is accepted.
     * @param group Name of interleave state that the partition is located on.
     * @param partIdx Partition index in the interleave state that is being routed.
     */
    protected Route(int target, int lun, String group, int partIdx)
    {
        if(target < 0)
            throw new IllegalArgumentException("Invalid target: " + target);
        if(lun != 0)
            throw new IllegalArgumentException("Invalid lun: " + lun);
        
        StringBuilder str = new StringBuilder(100);
        // In this host form the group name is quoted as well. Example: (3, 0, "g", 1)
        // gives Route HOST 3 RAID "g" 1.
        str.append("Route HOST ").append(target).append(" RAID \"").append(group).append('"');
        str.append(" ").append(partIdx);
        string = str.toString();
        
        this.partIdx = partIdx;
        this.group = group;
        
        this.target = target;
        this.lun = lun;
    }
    
    /**
     * Issues this route command to the host device and waits for a response.
     * @return Response from host device operation.
     */
    @Override
    public Response execute(CLI cli) throws IOException, ExternalModificationException
    {
        return cli.route(this);
    }
    
    /**
     * Returns the text representation of this command.
     * @return Command text representation.
     */
    @Override
    public String toString()
    {
        return string;
    }
}
