package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * This command class is used to request the status of an interleave state and
 * possibly it's member drives.
 */
public class RmStatus extends Command
  implements RaidGroupCommand
{
    protected final String group;
    /**
     * The member is kept so that getMember can report it. -1 means no particular drive was
     * requested.
     */
    protected final int member;
    protected final String string;

    /**
     * Constructor to create a new instance of this command that is used to
     * request the status of an arbitrary-named interleave state. The status
     * of a member drive can be retrieved if a member index is provided.
     * @param group Name of the interleave state to retrieve the status of.
     * @param member Index of the individual drive to get the status of in the
     *        interleave state. A member index of -1 adds no member to the
     *        command.
     * @throws IllegalArgumentException Thrown if the interleave state name is
     *         null or if the member index is invalid.
     */
  protected RmStatus(String group, int member) throws IllegalArgumentException
  {
    if (group == null) throw new IllegalArgumentException("No group specified");
    // Only values below -1 are rejected, because -1 is the no-member value and adds nothing to the
    // text.
    if (member < -1) {
      throw new IllegalArgumentException("Bad member \"" + group + "\" index: " + member);
    }
    
    this.group = group;
    this.member = member;
    
    StringBuilder str = new StringBuilder(100);
    str.append("RMStatus \"").append(group).append('"');
    // Example: ("g", 2) gives RMStatus "g" 2, while ("g", -1) gives RMStatus "g".
    if(member != -1)
        str.append(' ').append(member);
    // Group and member are final, so the text is built once and returned as is by toString.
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
    // The session receives this instance and can read both the group name and the member index.
    return cli.rmStatus(this);
  }

    /**
     * Returns the name of the target interleave state that this command can
     * retrieve the status of.
     * @return Name of targeted interleave state.
     */
  public String getGroupName()
  {
    return group;
  }
  
    /**
     * Returns the member index of the interleave state that status is
     * requested for. A return value of -1 indicates that there is no
     * particular drive that the status is requested for.
     * @return Index of drive in interleave state or -1 if none was given.
     */
  public int getMember()
  {
    return member;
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
