/*
 * Tracks whether the notification service is alive by listening to its state events. The lazily
 * created singleton registers a private listener with NotificationService when it is first
 * constructed. From then on, each StateEvent logs the transition and updates a boolean flag that
 * other code reads through isNotificationServiceAlive.
 */
package com.pelravex.attomgtd.state;

import com.pelravex.management.server.ManagementServer;
import com.pelravex.service.notification.NotificationEvent;
import com.pelravex.service.notification.NotificationEventListener;
import com.pelravex.service.notification.NotificationService;
import com.pelravex.service.notification.StateEvent;

import java.util.logging.Logger;

public class NotificationServiceState
{

   private static NotificationServiceState INSTANCE = null;
   /**
    * Starts false and stays false until a STARTED or RUNNING event arrives after the listener is
    * registered.
    */
   private volatile boolean isNotificationServiceAlive = false;

   private NotificationServiceState()
   {
      NotificationService service = NotificationService.getInstance();
      service.addNotificationEventListener(new StateEventListener());
   }

   static synchronized public NotificationServiceState getInstance()
   {
      if ( INSTANCE == null )
      {
         INSTANCE = new NotificationServiceState();
      }

      return INSTANCE;
   }

   synchronized public boolean isNotificationServiceAlive()
   {
      return isNotificationServiceAlive;
   }

   synchronized private void setIsNotificationServiceAlive(boolean isAlive)
   {
      isNotificationServiceAlive = isAlive;
   }

   private class StateEventListener implements NotificationEventListener
   {

      @Override
      public void eventReceived(NotificationEvent event)
      {

         // A null event is rejected with an exception instead of being ignored.
         if ( event == null )
         {
            throw new IllegalArgumentException(
                    "The NotificationEvent instance cannot be null.");
         }

         // Log any significant changes in the service state.
         //
         Logger logger = Logger.getLogger(ManagementServer.class.getName());

         if ( event instanceof StateEvent )
         {
            StateEvent evt = (StateEvent) event;
            // Only STARTED and RUNNING set the flag, and only STOPPING and STOPPED clear it. Any
            // other state is logged but leaves the flag unchanged. Non-StateEvent events are
            // ignored entirely.
            StateEvent.State currentState = evt.getCurrentState();
            StateEvent.State previousState = evt.getPreviousState();
            String msg = String.format(
                    "NotificationService state event received: %s -> %s.",
                    previousState, currentState);
            logger.info(msg);

            // Disable anything that uses the notification service if it dies.
            //
            if ( currentState == StateEvent.State.STARTED ||
                 currentState == StateEvent.State.RUNNING )
               {
                  setIsNotificationServiceAlive(true);
               }
               else if ( currentState == StateEvent.State.STOPPING ||
                       currentState == StateEvent.State.STOPPED )
                  {
                     setIsNotificationServiceAlive(false);
                  }
         }

      }

   }

}
