/*
 * Builds the command that restores either the saved configuration, giving "RestoreConfiguration
 * SAVED" when rollback is true, or the defaults, giving "RestoreConfiguration DEFAULT". execute
 * passes it to the CLI's restoreConfiguration handler.
 */
package com.pelravex.vda.cli;

import java.io.IOException;

public class RestoreConfiguration extends Command {
  protected final boolean rollback;
  private final String string;

  protected RestoreConfiguration(boolean rollback) {
    this.rollback = rollback;
    string = "RestoreConfiguration " + (rollback ? "SAVED" : "DEFAULT");
  }

  @Override
  public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.restoreConfiguration(this);
  }

  @Override public String toString() {
    return string;
  }

  /**
   * returns true to restore SAVED configurations and false to restore
   * DEFAULT configurations
   */
  protected boolean getRollback() {
    return rollback;
  }
}
