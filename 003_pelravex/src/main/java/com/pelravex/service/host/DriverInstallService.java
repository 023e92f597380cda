package com.pelravex.service.host;

/**
 * Installs adapter drivers on a host.
 */
public interface DriverInstallService {
}
