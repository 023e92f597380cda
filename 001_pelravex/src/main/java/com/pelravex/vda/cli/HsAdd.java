/*
 * Builds the text of an HSAdd command from device indexes once, when constructed, and checks them
 * on the way; execute passes the command to the CLI's hsAdd and toString returns the stored text.
 */
package com.pelravex.vda.cli;

import java.io.IOException;

public class HsAdd extends Command {

    private final String string;

    /**
     * The command text is built once here: {3, 7} gives "HSAdd 3 7". At least one and at most 10
     * devices must be given.
     */
    protected HsAdd(int... blkdevs) {
        StringBuilder str = new StringBuilder(100);
        str.append("HSAdd");
        // Null is checked before the loop, which would otherwise fail on it.
        if (blkdevs == null || blkdevs.length == 0) {
            throw new IllegalArgumentException("No devices specified");
        }
        else if (blkdevs.length > 10) {
            throw new IllegalArgumentException(
                    "At most, 10 devices may be specified");
        }
        else {
            for (int blkdev : blkdevs) {
                // Any negative index fails the whole construction, so a partly built text is never
                // kept; zero is accepted.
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
        return cli.hsAdd(this);
    }

    @Override
    public String toString() {
        return string;
    }
}
