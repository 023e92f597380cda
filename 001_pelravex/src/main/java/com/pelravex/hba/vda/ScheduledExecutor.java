/*
 * Runs periodic work for a VdaTaskExecutor from one process-wide scheduler thread.
 * scheduleWithFixedDelay wraps the Callable in JoiningTimerTask. On each run it hands a fresh
 * FutureTask to the executor and blocks the scheduler thread until that task finishes. The fixed
 * delay therefore counts from the end of the work on the executor, and runs of one task never
 * overlap. With a single scheduler thread, a slow run also holds back every other task scheduled
 * here.
 */
package com.pelravex.hba.vda;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class ScheduledExecutor
{
    private static final ScheduledExecutor INSTANCE = new ScheduledExecutor();
    
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    
    private ScheduledExecutor()
    { /* singleton */ }
    
    static ScheduledExecutor getInstance()
    {
        return INSTANCE;
    }

    
    ScheduledFuture<?> scheduleWithFixedDelay(VdaTaskExecutor executor, Callable<Void> task, 
                                                        long initialDelay, long delay, TimeUnit unit, 
                                                        Thread.UncaughtExceptionHandler eh)
    {
        JoiningTimerTask periodic = new JoiningTimerTask(executor, task, eh);
        return scheduler.scheduleWithFixedDelay(periodic, initialDelay, delay, unit);
    }

    
    private static class JoiningTimerTask
        implements
            Runnable
    {
        private final VdaTaskExecutor executor;
        private final Callable<Void> command;
        private final Thread.UncaughtExceptionHandler handler;
        
        JoiningTimerTask(VdaTaskExecutor executor, Callable<Void> command, Thread.UncaughtExceptionHandler eh)
        {
            this.executor = executor;
            this.command = command;
            this.handler = eh;
        }

        @Override
        public void run()
        {
            FutureTask<?> task = new FutureTask<Void>(command);
            this.executor.execute(task);
            // Interrupts do not end the wait; the loop retries get until the task completes.
            try{
                while(true)
                {
                    try{
                        task.get();
                        break;
                    }catch(InterruptedException ie)
                    {
                        Thread.interrupted(); // reset flag
                    }
                }
            }catch(ExecutionException ee)
            {
                if(handler != null){
                    handler.uncaughtException(Thread.currentThread(), ee.getCause());
                }
                // Rethrowing makes the ScheduledExecutorService suppress every later run of this
                // task, so one failure stops the periodic schedule once the handler, if any, has
                // been told.
                throw new RuntimeException(ee.getCause());
            }
        }
    }
}
