// Stand-in for the installer host's custom-code API (InstallAnywhere, com.zerog.ia.api.pub),
// not the real one. Written from the callers in 002_pelravex so that they compile and can be run
// by a plain host (an example or a test); the real class comes only with the installer product.
package com.zerog.ia.api.pub;

import javax.swing.JPanel;

/**
 * A panel the installer shows in its wizard. The host creates it with the no-argument
 * constructor, fills {@link #customCodePanelProxy}, calls {@link #setupUI} (false skips the
 * panel), calls {@link #panelIsDisplayed} once it is shown and {@link #okToContinue} when Next
 * is pressed (false keeps the user on the panel).
 */
public class CustomCodePanel extends JPanel {

    /** The proxy of the running installer, shared by all panels. */
    protected static CustomCodePanelProxy customCodePanelProxy;

    /**
     * What the host does before {@link #setupUI}: hands the panels its proxy.
     */
    public static void setCustomCodePanelProxy(CustomCodePanelProxy proxy) {
        customCodePanelProxy = proxy;
    }

    /** Builds the panel's content; false skips the panel. */
    public boolean setupUI(CustomCodePanelProxy ccpp) {
        return true;
    }

    /** Called by the host once the panel is shown. */
    public void panelIsDisplayed() {
    }

    /** Called by the host when Next is pressed; false keeps the user on the panel. */
    public boolean okToContinue() {
        return true;
    }
}
