package com.pelravex.hba.vda;

/**
 * The VDA task executor interface.
 */
public
interface   VdaTaskExecutor
{
  /**
   * Executes the specified task.
   * 
   * @param task the task to execute
   */
  void execute(Runnable task);
  
  /**
   * Returns <I>true</I> if the current thread is the task executor.
   * 
   * @return <I>true</I> if the current thread is the task executor.
   */
  boolean isExecutorThread();
}
