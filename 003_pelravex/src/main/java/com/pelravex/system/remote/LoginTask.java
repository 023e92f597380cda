package com.pelravex.system.remote;

/**
 * A login request: the login-init exchange that tells the agent's identity, versions and
 * authentication types, or the authentication itself.
 *
 * @param <C> the login command
 */
final class LoginTask<C extends CfgdLoginCmd<C>> extends DefaultTask<C> {

    private LoginTask(C command) {
        super(CfgdHeader.CFGD_OPCODE_LOGIN, command);
    }

    static LoginTask<CfgdLoginInitCmd> init() {
        return new LoginTask<CfgdLoginInitCmd>(CfgdLoginInitCmd.newInstance(ProtocolProvider.PROTOCOL_VERSION));
    }

    /** Logs in without credentials. */
    static LoginTask<CfgdLoginOsCmd> nullAuth() {
        return new LoginTask<CfgdLoginOsCmd>(CfgdLoginOsCmd.newInstance());
    }

    /** Logs in with an operating system account. */
    static LoginTask<CfgdLoginOsCmd> auth(String username, char[] password) {
        return new LoginTask<CfgdLoginOsCmd>(CfgdLoginOsCmd.newInstance(username, password));
    }
}
