package com.pelravex.service.host;

import com.pelravex.management.server.rmi.NotificationSetup;

/**
 * The notification settings of a host (log files, e-mail, visual and audible alerts, system log),
 * as the host's management service keeps them. They are read, changed and tested as through the
 * service's {@link NotificationSetup}: a setting the service refuses throws
 * IllegalArgumentException with the service's message, and a failure to reach the service throws
 * RemoteException.
 */
public interface NotifyService extends NotificationSetup {
}
