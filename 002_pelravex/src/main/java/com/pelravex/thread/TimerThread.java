package com.pelravex.thread;

// A thread that extends this class
// will cause TimerThread.timesUp() to be
// called after the given amount of time.
// The timesUp() method can do whatever it wants.
public abstract class TimerThread extends Thread
{
  // The amount of time to sleep in milliseconds.
  protected long sleepTime;

  // The constructor takes in the number of milli-
  // seconds to sleep.
  public TimerThread(long sleepTimeInMilliSecs)
  {
    sleepTime = sleepTimeInMilliSecs;
  }

  // The "timesUp" method should be implemented
  // by the subclass of this thread.
  public abstract void timesUp();

  // Sleep for the given time, then call "timesUp()" once.
  public void run()
  {
    try
    {
      // A negative sleepTime throws IllegalArgumentException, which is not caught.
      Thread.sleep(sleepTime);
      timesUp();
    }
    catch(InterruptedException ie)
    {
      // An interrupt during the sleep ends the thread here, so timesUp() is skipped.
      System.err.println(ie.getMessage());
    }
  }
}
