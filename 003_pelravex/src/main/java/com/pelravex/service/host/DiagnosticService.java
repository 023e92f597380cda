package com.pelravex.service.host;

import com.pelravex.system.Host;
import com.pelravex.system.remote.CfgdException;

import java.io.File;
import java.io.IOException;

/**
 * Collects a host's diagnostics into a support archive.
 */
public interface DiagnosticService {

    Host getHost();

    /** Collects the diagnostics on the host and copies the archive into the file. */
    void runDiagnostics(File dst) throws IOException, CfgdException;

    /** Runs a diagnostics script on this machine, writing its output into the file. */
    void runLocalScript(File script, File dst) throws IOException;
}
