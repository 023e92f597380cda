package com.pelravex.service.host;

/**
 * Restarts a host.
 */
public interface ShutdownService {
}
