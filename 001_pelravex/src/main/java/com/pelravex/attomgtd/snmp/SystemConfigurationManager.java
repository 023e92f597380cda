/*
 * Builds default SNMP agent settings, reports service states and pushes agent settings into the
 * system proxy configuration, all by querying or updating the shared ConfigurationManager
 * singleton. getDefaultConfiguration picks subagent or standalone settings depending on whether
 * the system SNMP service is running. reconfigureSystemAgent turns an SnmpConfiguration into a
 * ProxyConfiguration and refreshes the system service only when needed. getSnmpServiceStates
 * combines the SNMP and TRAP service probes, each of which turns an IOException into
 * ServiceState.UNKNOWN rather than failing. The class is a singleton with no mutable state of its
 * own.
 */
package com.pelravex.attomgtd.snmp;

import com.pelravex.platform.snmp.configuration.ConfigurationManager;
import com.pelravex.platform.snmp.configuration.ProxyConfiguration;
import com.pelravex.service.snmp.AgentMode;
import com.pelravex.service.snmp.Community;
import com.pelravex.service.snmp.ServiceState;
import com.pelravex.service.snmp.ServiceStates;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpException;

import java.io.IOException;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SystemConfigurationManager implements ServiceUpdater
{
   private final static Logger LOGGER = Logger.getLogger("com.pelravex.management.server.ManagementServer.snmp");
   /**
    * Created eagerly at class load; with the private constructor this is the only instance.
    */
   private final static SystemConfigurationManager INSTANCE = new SystemConfigurationManager();
   private static final ConfigurationManager CONFIGURATION_MANAGER = ConfigurationManager.getInstance();
   
   public static SystemConfigurationManager getInstance()
   {
      return INSTANCE;
   }
   
   private SystemConfigurationManager() 
   {
   }
   
   /**
    * When the system SNMP service is running, the agent must act as a subagent behind it, so it
    * uses community "private" on port 61161 and leaves port 161 to the system service. Otherwise
    * it runs standalone on the standard SNMP port 161 with community "public". The DISABLED/0
    * values set at construction are always overwritten by one of the three branches.
    */
   SnmpConfiguration getDefaultConfiguration()
   {
      SnmpConfiguration cfg = new SnmpConfiguration(AgentMode.DISABLED, 0);
      
      try
      {

         if ( CONFIGURATION_MANAGER.isSnmpServiceRunning() )
         {
            cfg.setAgentMode(AgentMode.SUBAGENT);
            cfg.setCommunities(Collections.singletonList(new Community("private")));
            cfg.setListenPort(61161);
         }
         else
         {
            cfg.setAgentMode(AgentMode.ENABLED);
            cfg.setCommunities(Collections.singletonList(new Community("public")));
            cfg.setListenPort(161);
         }
         
      }
      catch (IOException ioe)
      {
         // If the probe fails, the default falls back to the same standalone settings as the
         // not-running branch, so callers always get a usable configuration.
         LOGGER.log(Level.WARNING, "The current system configuration cannot be determined.  The default " +
                    "configuration assumes no system service is running.", ioe);
         
         cfg.setAgentMode(AgentMode.ENABLED);
         cfg.setCommunities(Collections.singletonList(new Community("public")));
         cfg.setListenPort(161);
      }
      
      return cfg;
   }
   
   public ServiceStates getSnmpServiceStates() 
   {
      return new ServiceStates(getSnmpServiceState(), getTrapServiceState());
   }
   
   public void reconfigureSystemAgent(SnmpConfiguration cfg) throws SnmpException
   {
      
      // Only SUBAGENT mode enables the proxy; ENABLED and DISABLED both map to a disabled proxy,
      // and the community stays empty for them.
      ProxyConfiguration.Mode m = AgentMode.SUBAGENT == cfg.getAgentMode() ? ProxyConfiguration.Mode.ENABLED
                                                                             : ProxyConfiguration.Mode.DISABLED;
      String community = "";
      
      if (m == ProxyConfiguration.Mode.ENABLED)
      {
         // The proxy carries exactly one community, so zero or several communities are rejected
         // before anything is written. For example, a list of "public" and "private" throws here.
         if (cfg.getCommunities().size() != 1)
         {
            throw new SnmpException("A single community must be specified for the subagent");
         }
         
         community = cfg.getCommunities().get(0).toString();
      }
      
      ProxyConfiguration proxyCfg = new ProxyConfiguration(false, m, community, cfg.getListenPort());

      try
      {

         // The refresh runs only when setConfiguration returns true and the system service is
         // currently running; a stopped service is left alone. IOExceptions from either step are
         // wrapped in SnmpException, keeping the cause.
         if (CONFIGURATION_MANAGER.setConfiguration(proxyCfg))
         {
            if (CONFIGURATION_MANAGER.isSnmpServiceRunning())
            {
               // If the service is running then refresh system configuration changes.
               //
               LOGGER.info("Refreshing system SNMP service configuration");
               CONFIGURATION_MANAGER.refreshSnmpService();
            }
         }
         
      }
      catch (IOException ioe)
      {
         throw new SnmpException("The system service could not be reconfigured: " + ioe.getMessage(), ioe);
      }
      
   }
      
   private ServiceState getSnmpServiceState()
   {
      try
      {
         
         // Running is checked first, so an installed and running service reports RUNNING; only a
         // non-running one is then told apart as NOT_RUNNING or NOT_INSTALLED.
         if (CONFIGURATION_MANAGER.isSnmpServiceRunning())
         {
            return ServiceState.RUNNING;
         }
         
         return CONFIGURATION_MANAGER.isSnmpServiceInstalled() ? ServiceState.NOT_RUNNING :
                                                               ServiceState.NOT_INSTALLED;         
      }
      catch (IOException ioe)
      {
         LOGGER.log(Level.WARNING, "The current state of the SNMP service could not be determined", ioe);
         
         return ServiceState.UNKNOWN;
      }
      
   }
   
   private ServiceState getTrapServiceState()
   {
      
      try
      {
         
         if (CONFIGURATION_MANAGER.isTrapServiceRunning())
         {
            return ServiceState.RUNNING;
         }
         
         return CONFIGURATION_MANAGER.isTrapServiceInstalled() ? ServiceState.NOT_RUNNING :
                                                               ServiceState.NOT_INSTALLED;
      }
      catch (IOException ioe)
      {
         LOGGER.log(Level.WARNING, "The current state of the TRAP service could not be determined", ioe);
         
         return ServiceState.UNKNOWN;
      }
      
   }
}
