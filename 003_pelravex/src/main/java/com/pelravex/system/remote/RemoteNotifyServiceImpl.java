package com.pelravex.system.remote;

import com.pelravex.service.host.NotifyService;

/**
 * The notification settings of a host, over the agent protocol.
 */
class RemoteNotifyServiceImpl implements NotifyService {

    private final ProtocolProvider provider;

    RemoteNotifyServiceImpl(ProtocolProvider provider) {
        this.provider = provider;
    }
}
