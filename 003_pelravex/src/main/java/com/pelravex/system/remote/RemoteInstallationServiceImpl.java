package com.pelravex.system.remote;

import com.pelravex.service.host.DriverInstallService;

/**
 * Installs drivers on a host over the agent protocol; the driver package is transferred with the
 * file service first.
 */
class RemoteInstallationServiceImpl implements DriverInstallService {

    private final ProtocolProvider provider;
    private final RemoteFileServiceImpl files;

    RemoteInstallationServiceImpl(ProtocolProvider provider, RemoteFileServiceImpl files) {
        this.provider = provider;
        this.files = files;
    }
}
