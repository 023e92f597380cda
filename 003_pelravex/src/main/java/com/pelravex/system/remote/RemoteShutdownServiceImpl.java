package com.pelravex.system.remote;

import com.pelravex.service.host.ShutdownService;

/**
 * Restarts a host over the agent protocol.
 */
class RemoteShutdownServiceImpl implements ShutdownService {

    private final ProtocolProvider provider;

    RemoteShutdownServiceImpl(ProtocolProvider provider) {
        this.provider = provider;
    }
}
