/*
 * Lays out a wizard page as a gradient header above a content area. The header shows a bold title,
 * a message line and an icon. Below it sits a center panel that callers fill through addToCenter
 * and reshape through setCenterLayout and setCenterBorder. The panel also keeps an optional
 * component to focus. Because the constructor enables hierarchy events, each time the panel
 * becomes visible it asks that component for focus.
 */
package com.pelravex.hbaconfig.raid.wizard.gui.panels;

import com.pelravex.hbaconfig.raid.wizard.WizardFactory;
import com.pelravex.hbaconfig.raid.wizard.util.GradientFillPanel;
import com.pelravex.hbaconfig.raid.wizard.util.ResourceMap;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.event.HierarchyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.Border;

/**
 * Panel promoting consistent layout and behavior for the various wizard
 * panels.
 */
public class WizardPanel extends JPanel
{
    private final class HeaderPanel extends GradientFillPanel
    {
        private static final long serialVersionUID = 1L;

        public HeaderPanel(final String title, final Icon icon,
                           final String text)
        {
            super(GradientFillPanel.FillOrientation.FILL_VERTICAL, Color.WHITE,
                  null, new GridBagLayout());
            final JLabel titleField = new JLabel(title);
            titleField.setFont(titleField.getFont().deriveFont(Font.BOLD,
                                                               14.0f));

            // Column 0 holds the title (row 0) and the message (row 1). Each has weightx 1.0 and
            // weighty 0.5, so together they take all extra width and split extra height equally.
            // Column 1 holds the icon across both rows with zero weight, so it keeps its size at
            // the top right. Row 2 is a separator spanning both columns, stretched only
            // horizontally.
            add(titleField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.5,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
                RESOURCES.getInsets("label.insets"), 0, 0));
            add(new JLabel(text), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.5,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
                RESOURCES.getInsets("label.insets"), 0, 0));
            add(new JLabel(icon), new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE,
                RESOURCES.getInsets("empty.insets"), 0, 0));
            add(new JSeparator(), new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL,
                RESOURCES.getInsets("empty.insets"), 0, 0));
        }
    }

    private static final ResourceMap RESOURCES = WizardFactory.RESOURCES;
    private static final long serialVersionUID = 1L;

    /**
     * Starts with JPanel's default FlowLayout until setCenterLayout replaces it; the constructor
     * gives it the panel.border resource.
     */
    private final JPanel m_centerPanel = new JPanel();
    private final JPanel m_headerPanel;
    private JComponent m_initialFocus;

    public WizardPanel(final String title, final Icon icon,
                       final String message)
    {
        super(new BorderLayout());
        m_headerPanel = new HeaderPanel(title, icon, message);

        m_centerPanel.setBorder(RESOURCES.getBorder("panel.border"));

        add(m_headerPanel, BorderLayout.PAGE_START);
        add(m_centerPanel, BorderLayout.CENTER);

        // Without this mask, and with no hierarchy listener added, AWT would not call
        // processHierarchyEvent, so the initial focus would never be applied.
        enableEvents(AWTEvent.HIERARCHY_EVENT_MASK);
    }

    public final void addToCenter(final Component component)
    {
        m_centerPanel.add(component);
    }

    public final void addToCenter(final Component component,
                                  final Object constraints)
    {
        m_centerPanel.add(component, constraints);
    }

    public final JPanel getCenterPanel()
    {
        return m_centerPanel;
    }

    public final JComponent getInitialFocus()
    {
        return m_initialFocus;
    }

    public final void setCenterBorder(final Border border)
    {
        m_centerPanel.setBorder(border);
    }

    public final void setCenterLayout(final LayoutManager layoutManager)
    {
        m_centerPanel.setLayout(layoutManager);
    }

    /**
     * Takes effect the next time the panel becomes showing; setting it while the panel is already
     * visible does not move focus by itself.
     */
    public final void setInitialFocus(final JComponent initialFocus)
    {
        m_initialFocus = initialFocus;
    }

    @Override
    protected final void processHierarchyEvent(final HierarchyEvent e)
    {
        // Called first so any registered hierarchy listeners still receive the event.
        super.processHierarchyEvent(e);

        // SHOWING_CHANGED is set both when the panel appears and when it disappears, so the
        // isShowing test limits the request to appearing. A null initial focus means no request is
        // made.
        if (((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) &&
             isShowing() && (m_initialFocus != null))
        {
            m_initialFocus.requestFocusInWindow();
        }
    }
}
