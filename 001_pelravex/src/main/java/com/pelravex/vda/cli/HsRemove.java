/*
 * Command whose text form is built once in the constructor and returned by toString; execution
 * hands the command to the CLI's hsRemove.
 */
package com.pelravex.vda.cli;

import java.io.IOException;

public class HsRemove extends Command {

    private final String string;

    protected HsRemove(int... blkdevs) {
        StringBuilder str = new StringBuilder(100);
        str.append("HSRemove");
        // Null or empty gives "HSRemove ALL"; otherwise up to ten non-negative indices follow, so
        // (3, 7) gives "HSRemove 3 7". An eleventh device or any negative index throws.
        if (blkdevs == null || blkdevs.length == 0) {
            str.append(" ALL");
        }
        else if (blkdevs.length > 10) {
            throw new IllegalArgumentException(
                    "At most, 10 devices may be specified");
        }
        else {
            for (int blkdev : blkdevs) {
                if (blkdev < 0) {
                    throw new IllegalArgumentException("Invalid device index: "
                            + blkdev);
                }
                str.append(' ').append(blkdev);
            }
        }
        this.string = str.toString();
    }

    @Override
    public Response execute(CLI cli) throws IOException,
            ExternalModificationException {
        return cli.hsRemove(this);
    }

    @Override
    public String toString() {
        return string;
    }
}
