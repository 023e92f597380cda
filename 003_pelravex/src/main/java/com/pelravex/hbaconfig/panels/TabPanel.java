package com.pelravex.hbaconfig.panels;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;

/**
 * One tab of a tree node's information. The tab shows {@link #getComponent()}, by default the
 * scroll pane {@link #jScrollPane} around {@link #mainPanel}, which subclasses fill. A subclass
 * that changes the component it returns calls {@link #invalidate()} so that the tab shows the new
 * one.
 */
public abstract class TabPanel
{
    /** The status logger of the application; its messages show in the frame's status area. */
    protected static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

    private final String title;
    private final String toolTip;

    /** The content of the tab. It takes the width of the tab and scrolls vertically. */
    protected final JPanel mainPanel = new WidthTrackingPanel();

    /** The scroll pane around {@link #mainPanel}. */
    protected final JScrollPane jScrollPane = new JScrollPane(mainPanel);

    /** The tabbed pane that shows this tab, while it does. */
    TabbedPane owner;

    protected TabPanel(String title, String toolTip)
    {
        this.title = title;
        this.toolTip = toolTip;
        jScrollPane.setBorder(null);
    }

    public String getTitle()
    {
        return title;
    }

    public String getToolTip()
    {
        return toolTip;
    }

    /** The component the tab shows. */
    public Component getComponent()
    {
        return jScrollPane;
    }

    /** The menus added to the menu bar while this tab is selected, or null for none. */
    public JMenu[] getMenus()
    {
        return null;
    }

    /** Called when the tab becomes the selected one. */
    void tabSelected()
    {
    }

    /** Makes the tabbed pane show the tab's component again, after it changed. */
    public void invalidate()
    {
        TabbedPane pane = owner;
        if (pane != null)
        {
            pane.panelChanged(this);
        }
    }

    /**
     * Checks that the running Java can load the Java 5.0 classes some tabs are built on.
     *
     * @throws ClassNotFoundException if it cannot.
     */
    static void verifyJava5ClassVersionSupport() throws ClassNotFoundException
    {
        Class.forName("java.util.concurrent.Future");
        Class.forName("java.lang.Enum");
    }

    /** Makes a text field show a value only. */
    protected static void setReadOnly(JTextField field)
    {
        field.setEditable(false);
    }

    /** Makes a text field show a value only, at the given preferred width. */
    protected static void setReadOnly(JTextField field, int width)
    {
        setReadOnly(field);
        field.setPreferredSize(new Dimension(width, field.getPreferredSize().height));
    }

    /** A panel that takes the viewport's width and scrolls only vertically. */
    private static final class WidthTrackingPanel extends JPanel implements Scrollable
    {
        public Dimension getPreferredScrollableViewportSize()
        {
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            return 16;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            return visibleRect.height;
        }

        public boolean getScrollableTracksViewportWidth()
        {
            return true;
        }

        public boolean getScrollableTracksViewportHeight()
        {
            return getParent() != null && getParent().getHeight() > getPreferredSize().height;
        }
    }
}
