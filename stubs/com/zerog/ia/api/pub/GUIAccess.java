// Stand-in for the installer host's custom-code API (InstallAnywhere, com.zerog.ia.api.pub),
// not the real one. Written from the callers in 002_pelravex so that they compile and can be run
// by a plain host (an example or a test); the real class comes only with the installer product.
package com.zerog.ia.api.pub;

import java.awt.Frame;

/**
 * The installer's GUI service, obtained through {@link CustomCodePanelProxy#getService}.
 */
public interface GUIAccess {

    /** The installer's window, used as the parent of the panels' dialogs. */
    Frame getFrame();
}
