package com.pelravex.hba.vda;

import com.pelravex.vda.sensor.Buzzer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The adapter's buzzer, sounded through the VDA buzzer command.
 */
public final class BuzzerImpl
    implements
        Buzzer
{
    private final BinaryCLIImpl cli;

    private BuzzerImpl(BinaryCLIImpl cli)
    {
        this.cli = cli;
    }

    /**
     * The buzzer is wrapped in a proxy that runs activate on the executor.
     */
    public static Buzzer newInstance(BinaryCLIImpl cli, VdaTaskExecutor executor)
    {
        SynchronizedDelegateHandler h = new SynchronizedDelegateHandler(new BuzzerImpl(cli), executor);
        return (Buzzer) Proxy.newProxyInstance(h.getClass().getClassLoader(), new Class<?>[] { Buzzer.class }, h);
    }

    /**
     * Sounds the buzzer for the given duration; VdaBuzzerInfo.VDABUZZI_DURATION_INDEFINITE (-1)
     * means no time limit. A failure is only logged, since this method reports none.
     */
    @Override
    public void activate(int level)
    {
        try
        {
            cli.activateBuzzer(level);
        }
        catch (IOException ioe)
        {
            Logger.global.log(Level.WARNING, "Unable to activate the buzzer", ioe);
        }
    }
}
