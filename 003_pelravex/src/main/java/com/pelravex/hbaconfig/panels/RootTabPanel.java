package com.pelravex.hbaconfig.panels;

/**
 * The tab of the tree's root, the network: it tells how hosts get into the tree.
 */
public class RootTabPanel extends ContainerTabPanel
{
    private static final String MESSAGE =
        "<html>The hosts found on the network are listed below this item. To add a host, choose " +
        "<b>Find Host...</b> in the <b>Network</b> menu and give the address of the host and the " +
        "network port of its agent. Expand a host to connect to it and list its adapters.</html>";

    public RootTabPanel()
    {
        super("Network", "The hosts found on the network", new MessagePanel(MESSAGE));
    }
}
