package com.pelravex.iacustomcode;

import com.pelravex.thread.TimerThread;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

/**
 * An SUB-CLASS of TimerThread.  This class implements the timesUP()
 * method and will be used by other classes to close the running
 * installer application.
 */
public class AbortThread extends TimerThread {
  
  protected CustomCodePanelProxy ccpp = null;
  
  public AbortThread(long sleepTimeInMilliSecs, CustomCodePanelProxy ccpp) {
    super(sleepTimeInMilliSecs);
    this.ccpp = ccpp;
  }
  
  /**
   * ccpp must not be null, or this throws NullPointerException instead of ending the installer
   * with exit code 0.
   */
  public void timesUp() {
    ((CustomCodePanelProxy)this.ccpp).abortInstallation(0);
  }
  
}  // public class AbortThread
