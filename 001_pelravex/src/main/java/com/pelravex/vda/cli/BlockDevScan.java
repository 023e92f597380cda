/*
 * Command carrying a single reindex flag; executing it passes the command to the CLI's
 * blockDevScan, which returns a typed scan response rather than parsed text.
 */
package com.pelravex.vda.cli;

import java.io.IOException;

public class BlockDevScan extends Command {

    protected final boolean forceReindex;

    protected BlockDevScan(boolean forceReindex) {
        this.forceReindex = forceReindex;
    }

    @Override
    public BlockDevScanResponse execute(CLI cli) throws IOException {
        return cli.blockDevScan(this);
    }

    @Override
    protected Response createResponse(String response) {
        // Text output cannot become a response through this path, so callers must rely on the
        // typed result from blockDevScan.
        throw new UnsupportedOperationException(
                "Only the binary form of this command is supported");
    }

    public boolean getForcedReindex() {
        return forceReindex;
    }

    @Override
    public String toString() {
        return "BlockDevScan";
    }
}
