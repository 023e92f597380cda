package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * Identifies CLI commands which execute against a RAID group specified by
 * the command's implementor.
 */
public interface RaidGroupCommand {

  /**
   * Executes this command by calling the corresponding command against the
   * specified CLI.
   * @param cli The CLI instance against which the command will execute.
   * @return A response object for the command.
   * @throws IOException If an I/O error occurs during command execution.
   */
  Response execute(CLI cli) throws IOException, ExternalModificationException;

  /**
   * Returns the name of the RAID group against which this command operates.
   */
  String getGroupName();
}
