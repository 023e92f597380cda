package com.pelravex.vda.cli;

import java.io.IOException;

public abstract class Command {

    /**
     * Package-private, so commands can only be defined in this package.
     */
    Command() {
    }

    /**
     * Creates a {@code Response} for the given executed {@code Command} with the specified output.
     * 
     * @param response The {@code String} representing the output of the {@code Command}.
     * 
     * @return The {@code Response} generated from the {@code Command} and output.
     */
    protected Response createResponse(String response) {
        // The default wraps the raw output. Subclasses override it to parse the text or, like
        // BlockDevScan, to refuse it.
        return new ResponseImpl(response);
    }

    /**
     * Executes the given Command against the specified CLI.
     * 
     * @param cli The CLI to execute against.
     * 
     * @return The response from the command.
     * 
     * @throws IOException If there was an error from <tt>pico</tt> to execute the command.
     * @throws ExternalModificationException If there was an external modification from another subsystem.
     */
    public abstract Response execute(CLI cli) throws IOException,
            ExternalModificationException;

    @Override
    public abstract String toString();
}
