package com.pelravex.service.host;

/**
 * The notification settings of a host (e-mail, visual and audible alerts).
 */
public interface NotifyService {
}
