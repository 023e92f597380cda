/*
 * Parameterless command whose execution hands itself to the CLI's autoMap method; its text form
 * never changes.
 */
package com.pelravex.vda.cli;

import java.io.IOException;

public class AutoMap extends Command {

    AutoMap() {
    }

    @Override
    public Response execute(CLI cli) throws IOException, ExternalModificationException {
        return cli.autoMap(this);
    }

    @Override
    public String toString() {
        return "AutoMap";
    }
}
