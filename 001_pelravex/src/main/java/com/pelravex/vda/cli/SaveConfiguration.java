package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * Used to request that any configuration changes made in this session be
 * saved to the host device.
 */
public class SaveConfiguration extends Command
{
    protected final boolean restart;
    private final String string;
    
    /**
     * Constructor that issues the save without a restart option.
     */
    protected SaveConfiguration()
    {
        // The no-argument form sends no restart keyword at all, which is different text from the
        // NORESTART of the boolean form.
        string = ("SaveConfiguration");
        restart = false;
    }
    
    /**
     * Constructor that accepts a flag for configuring the save operation.
     * @param restart Set to indicate that the host device should restart
     *        after saving.
     */
    protected SaveConfiguration(boolean restart)
    {
        this.restart = restart;
        // Example: true gives SaveConfiguration RESTART, and false gives SaveConfiguration
        // NORESTART.
        this.string = "SaveConfiguration " + (restart ? "RESTART" : "NORESTART");
    }
    
    /**
     * Issues this command to the host device and waits for a response to be
     * received.
     */
    @Override
    public Response execute(CLI cli) throws IOException, ExternalModificationException
    {
        return cli.saveConfiguration(this);
    }
    
    /**
     * Returns the string representation of this command.
     * @return Command text command.
     */
    @Override
    public String toString()
    {
        return string;
    }
}
