/*
 * Builds the tree node for a virtual bus. It discards the panels the superclass created and
 * replaces them with a single device tab carrying a Multipath menu. That menu's Rescan action
 * calls rescan. When the bus driver implements MpIoctlSupport, rescan asks MpDirector to rescan,
 * and it reports the outcome on the status logger.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.mp.MpDirector;
import com.pelravex.hba.mp.MpIoctlSupport;
import com.pelravex.hba.vbus.AttoVirtualBus;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.DeviceTabPanel;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

class AttoVBusNode extends DeviceNode<AttoVBusNode> {
    //--------------------------------------------------------------------
    static final ImageIcon ICON = ImageCache.getAttoVirtualBusIcon();

    //--------------------------------------------------------------------
    /**
    * Create a new Tree Node for ATTO virtual busses.
    */
    public AttoVBusNode(final AttoVirtualBus bus, final NodeHandler handler) {
        // The superclass has already filled panels, so they are cleared here before the single
        // custom tab is added.
        super(bus, ICON, handler);

        //  Remove the basic panels.
        panels.clear();

        //  Create Actions.
        AbstractAction rescanAction = new AbstractAction("Rescan") {
            @Override
            public void actionPerformed(ActionEvent e) {
                rescan(e);
            }
        };

        final JMenu menu = new JMenu("Multipath");
        menu.add(new JMenuItem(rescanAction));

        // An anonymous DeviceTabPanel subclass supplies the menu, and every call to getMenus
        // returns the same menu instance built above.
        panels.add(new DeviceTabPanel(this) {
            @Override
            public JMenu[] getMenus() {
                return new JMenu[] { menu };
            }
        });

    } //  <init>().


    //--------------------------------------------------------------------
    // Virtual busses are all considered equal in ordering.
    @ Override
    public int compareTo(final AttoVBusNode node) {
        return 0;
    }


    //--------------------------------------------------------------------
    private void rescan(final ActionEvent e) {
        // Results go to the named status logger rather than a dialog; an IOException is logged at
        // SEVERE with the exception attached.
        final Logger status = Logger.getLogger("com.pelravex.hbaconfig.status");

        final Object driver = getDevice().getDriver();
        if (driver instanceof MpIoctlSupport) {
            try {
                MpDirector.rescan((MpIoctlSupport) driver);

                status.info("The Multipath Director has been rescanned.");

            } catch (final IOException ioe) {
                status.log(Level.SEVERE, ioe.getMessage(), ioe);
            }
        } else {
            // A driver without MpIoctlSupport, including a null driver since instanceof is false
            // for null, is reported as disabled instead of raising an error.
            status.severe("The Multipath Director driver is disabled.");
        }

    } //  rescan().


} //  class AttoVBusNode.
