/*
 * Declares metrics collection and drive-test operations on top of DeviceManager, each applied to a
 * set of MetricsDevice values, with drive tests started in a chosen TestMode.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.DeviceManager;

import java.io.IOException;
import java.util.Set;

public
interface VdaMetricsManager
extends DeviceManager
{
  /**
   * Each mode carries its drive-test start action byte from VdaMetricsInfo; there is no stop mode
   * because stopping is the separate stopDriveTest call.
   */
  enum TestMode 
  {
    INIT(VdaMetricsInfo.VDAMET_TSTACT_STRT_INIT), 
    READ(VdaMetricsInfo.VDAMET_TSTACT_STRT_READ),
    VERIFY(VdaMetricsInfo.VDAMET_TSTACT_STRT_VERIFY),
    INIT_VERIFY(VdaMetricsInfo.VDAMET_TSTACT_STRT_INIT_VERIFY);
    
    private final byte action;
    
    private TestMode(byte testAction)
    {
      this.action = testAction;
    }
    
    byte getAction()
    {
      return this.action;
    }
  };
  
  void startMetrics(Set <MetricsDevice> metricDevices) throws IOException;

  void stopMetrics(Set <MetricsDevice> metricDevices) throws IOException;
  
  void startDriveTest(Set <MetricsDevice> metricDevices, TestMode testMode)
      throws IOException;
  
  void stopDriveTest(Set <MetricsDevice> metricDevice) throws IOException;

  void updateMetrics(Set <MetricsDevice> metricDevices) throws IOException;
  
  void resetMetrics(Set <MetricsDevice> metricDevices) throws IOException;
}
