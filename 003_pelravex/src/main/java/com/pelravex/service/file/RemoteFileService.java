package com.pelravex.service.file;

import com.pelravex.system.remote.CfgdException;

import java.io.File;
import java.io.IOException;

/**
 * Reads and writes files on a host.
 */
public interface RemoteFileService {

    /** Has the host write its system log into a temporary file, open for reading. */
    RemoteFile getSystemLog() throws IOException, CfgdException;

    /** Opens a file; the mode is "r" or "w". */
    RemoteFile open(RemoteFile.Location location, String name, String mode) throws IOException, CfgdException;

    /** Creates a temporary file, open for writing. */
    RemoteFile create(String name) throws IOException, CfgdException;

    void delete(RemoteFile.Location location, String name) throws IOException, CfgdException;

    /** Copies a local file into a temporary file of the same name on the host. */
    RemoteFile transfer(File local) throws IOException, CfgdException;
}
