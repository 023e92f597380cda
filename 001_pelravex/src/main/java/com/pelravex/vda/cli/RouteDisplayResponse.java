package com.pelravex.vda.cli;

/**
 * Presents information on SCSI routes to interleave partitions.
 */
public interface RouteDisplayResponse extends Response
{
    /**
     * Retrieves the number of routes that were reported by the host device.
     * Used to create iteration loop to retrieve routing information on the
     * various routes.
     * @return Number of known routes that were reported.
     */
	public int getRouteCount();
	
	/**
	 * Retrieves the ID of the peripheral device that is associated with the
	 * indicated route. The LUN ID specifies the specific LUN for the
	 * associated target.
	 * @param index Indicated route index.
	 * @return Target ID of associated SCSI target.
	 */
	public int getTargetID(int index);
	
	/**
	 * Retrieves the number of the LUN id that would be connected to the
	 * specified route.
	 * @param index Indicated route index.
	 * @return Specified LUN number.
	 */
	public int getLun(int index);
	
	/**
	 * Retrieves the name of the interleave state that is associated with the
	 * desired route.
	 * @param index Indicated route index.
	 * @return Associated interleave state name.
	 */
	public String getGroupName(int index);
	
	/**
	 * Retrieves the interleave partition index that is associated with the
	 * desired route.
	 * @param index Indicated route index.
	 * @return Associated interleave partition index belonging to the associated
	 *         interleave state.
	 */
	public int getPartitionIndex(int index);
}
