/*
 * Sends SNMPv2c TRAP notifications to every trap destination in the current SnmpConfiguration
 * through the given snmp4j Session. A notify call first checks the configuration's gates: agent
 * mode, the global traps switch and the authentication-failure switch. It then builds one PDU per
 * destination, resolving each destination's host name at send time. Per-destination failures are
 * logged and skipped, so one bad host does not stop the others. The configuration can be swapped
 * at runtime with setConfiguration; the session, uptime source and optional transport are fixed at
 * construction.
 */
package com.pelravex.attomgtd.snmp;

import com.pelravex.service.snmp.AgentMode;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.TrapDestination;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Session;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.agent.NotificationOriginator;
import org.snmp4j.agent.mo.snmp.SysUpTime;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

public class UserNotificationOriginator implements NotificationOriginator
{
    
   private final static Logger LOGGER = Logger.getLogger("com.pelravex.management.server.ManagementServer.snmp");
   private final Session session;
   private final SysUpTime sysUpTime;
   /**
    * Not final because setConfiguration replaces it; each notify call reads it once into a local
    * variable.
    */
   private SnmpConfiguration configuration;
   private final TransportMapping transport;
    
   /**
    * The transport may be null; the public constructor passes null. A null configuration is
    * rejected through setConfiguration, just like the other required arguments.
    */
   UserNotificationOriginator(Session session, SysUpTime sysUpTime, SnmpConfiguration configuration,
                              final TransportMapping transport)
   {
        
      if ( sysUpTime == null )
      {
         throw new IllegalArgumentException("missing system time");
      }

      if ( session == null )
      {
         throw new IllegalArgumentException("missing snmp session");
      }

      this.sysUpTime = sysUpTime;
      this.session = session;
      this.transport = transport;
      setConfiguration(configuration);      
   }
    
   public UserNotificationOriginator(Session session, SysUpTime sysUpTime, SnmpConfiguration configuration)
   {
      this(session, sysUpTime, configuration, null);
   }

   public void setConfiguration(SnmpConfiguration configuration) throws IllegalArgumentException
   {
      if ( configuration == null )
      {
         throw new IllegalArgumentException("missing configuration");
      }
      
      this.configuration = configuration;
   }
    

   /**
    * {@inheritDoc}
    */
   public Object notify(OctetString context, OID notification,
                        VariableBinding[] vars)
   {
       return notify(context, notification, null, vars);
   }


   public Object notify(OctetString context, OID notificationID, TimeTicks sysUpTime,
                        VariableBinding[] vars)
   {
      // Taking one snapshot keeps all the checks and the destination loop on the same
      // configuration even if setConfiguration swaps it during the call.
      SnmpConfiguration configuration = this.configuration;
      List<TrapDestination> destinations = configuration.getTrapDestinations();
      // Sized by the destination count. The early returns hand back this array with every entry
      // null, meaning nothing was sent.
      ResponseEvent[] retVal = new ResponseEvent[destinations.size()];

      if ( configuration.getAgentMode() == AgentMode.DISABLED )
      {
         LOGGER.fine("No TRAPs are sent while the agent is disabled");
         return retVal;
      }

      if (!configuration.getTrapsEnabled())
      {
         LOGGER.fine("All TRAPs have been disabled");
         return retVal;
      }

      // Only the authenticationFailure notification is filtered here; all other notification IDs
      // pass when traps are enabled.
      if (!configuration.getSendAuthenticationTrap() && 
          notificationID.equals(SnmpConstants.authenticationFailure))
      {
         LOGGER.info("User has disabled authentication failure TRAPs");
         return retVal;
      }

      if ( LOGGER.isLoggable(Level.INFO) )
      {
         LOGGER.info("Notification " + notificationID + " issued with " + Arrays.asList(vars));
      }

      List<ResponseEvent> responses = new ArrayList<ResponseEvent>();

      // A caller that passes no uptime gets the agent's current sysUpTime, read once and shared by
      // every destination's PDU.
      if (sysUpTime == null)
      {
         sysUpTime = this.sysUpTime.get();
      }

      for (TrapDestination dest : configuration.getTrapDestinations())
      {
         Target target;

         try
         {
            // The host name is resolved again on every call, so a destination whose address
            // changes is followed. An unresolvable host is logged and skipped rather than aborting
            // the loop.
            target = new CommunityTarget(getUdpAddress(dest.getAddress()), new OctetString(dest.getCommunity()));
         }
         catch (UnknownHostException uhe)
         {
            LOGGER.log(Level.SEVERE, "Unable to send notification to unresolved host \"" + 
                    dest.getAddress().getHostName() + 
                    "\"",
                    uhe);

            continue;
         }

         PDU pdu = new PDU();

         target.setVersion(SnmpConstants.version2c);

         // An SNMPv2 trap PDU must begin with sysUpTime and then snmpTrapOID, so these two
         // bindings are added before the caller's variables.
         pdu.add(new VariableBinding(SnmpConstants.sysUpTime, sysUpTime));
         pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, notificationID));
         pdu.setType(PDU.TRAP);
         pdu.addAll(vars);
         
         try
         {
            ResponseEvent response = session.send(pdu, target, transport);
            
            if ( LOGGER.isLoggable(Level.INFO) )
            {
               LOGGER.info("Sent notification " + pdu + " to " + target);
            }

            responses.add(response);
         }
         catch (IOException ioe)
         {
            LOGGER.severe("Failed to send notification to " + dest.getAddress().getHostName() + ": " +
                          ioe.getMessage());
         }
      }
      
      try
      {
         // The supplied transport is closed after the send loop, so it serves one notify call. The
         // early returns above leave it open, and an error on close is ignored.
         if (transport != null)
         {
            transport.close();
         }
      }
      catch (IOException ioe)
      {
         // hey, we tried
      }
      
       // responses may be shorter than retVal when destinations were skipped or failed. toArray
       // then copies the results to the front and leaves the rest null. For example, 3
       // destinations with one unresolved host give 2 events followed by null.
       return responses.toArray(retVal);
   }
    
   private static Address getUdpAddress(InetSocketAddress addr) throws UnknownHostException
   {
      // Only the host name and port of the stored InetSocketAddress are used, so the address is
      // looked up by name each time.
      InetAddress inet = InetAddress.getByName(addr.getHostName());
      return new UdpAddress(inet, addr.getPort());
   }
}
