package com.pelravex.hba.vda;

import java.io.IOException;

/**
 * Command line access to the RAID subsystem of an adapter.
 */
public interface CLI
{
    /**
     * Returns the firmware release as packed ASCII, e.g. 0x332E3230 for "3.20".
     *
     * @return the firmware release
     */
    int getVersion();

    /**
     * Executes an ASCII CLI command and returns its output, which ends with "Ready.".
     *
     * @param command the command text
     * @return the command output
     * @throws IOException if the command could not be sent
     */
    String execute(String command) throws IOException;
}
