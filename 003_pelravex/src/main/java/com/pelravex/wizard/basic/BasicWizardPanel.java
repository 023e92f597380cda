/*
 * Builds a wizard page in a BorderLayout, with a header showing the bold title, message and icon
 * at the top and a padded center panel below that callers fill through addToCenter,
 * setCenterLayout and setCenterBorder. The constructor enables hierarchy events, so
 * processHierarchyEvent runs whenever the panel's showing state changes. At that point the
 * component stored by setInitialFocus, if there is one, asks for focus. The focus target is read
 * at each event rather than at construction, so it can be set or replaced at any time.
 */
package com.pelravex.wizard.basic;

import com.pelravex.hbaconfig.raid.wizard.util.GradientFillPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.HierarchyEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.Border;

/**
 * Panel promoting consistent layout and behavior for the various wizard panels: a header with
 * title, message and icon above a center panel that holds the page's controls.
 */
public class BasicWizardPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * A gap of 10 on the left and right and 5 on top keeps the two labels off the header's edges;
     * the icon and the separator use no insets, so they sit flush.
     */
    private static final Insets LABEL_INSETS = new Insets(5, 10, 0, 10);
    private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

    /**
     * Title and message stack in column 0, the icon spans both rows on the right, and a separator
     * spans both columns below.
     */
    private static final class HeaderPanel extends GradientFillPanel
    {
        private static final long serialVersionUID = 1L;

        HeaderPanel(final String title, final Icon icon, final String text)
        {
            super(GradientFillPanel.FillOrientation.FILL_VERTICAL, Color.WHITE, null,
                  new GridBagLayout());
            final JLabel titleField = new JLabel(title);
            // deriveFont keeps the label's font family and only changes the style to bold and the
            // size to 14 points.
            titleField.setFont(titleField.getFont().deriveFont(Font.BOLD, 14.0f));

            // A weight y of 0.5 on each label splits spare height equally between title and
            // message, and a weight x of 1.0 gives all spare width to column 0, so the icon keeps
            // its preferred size at the right.
            add(titleField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.5,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, LABEL_INSETS, 0, 0));
            add(new JLabel(text), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.5,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, LABEL_INSETS, 0, 0));
            add(new JLabel(icon), new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, EMPTY_INSETS, 0, 0));
            add(new JSeparator(), new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, EMPTY_INSETS,
                0, 0));
        }
    }

    /**
     * Uses JPanel's default FlowLayout until setCenterLayout is called.
     */
    private final JPanel m_centerPanel = new JPanel();
    private JComponent m_initialFocus;

    public BasicWizardPanel(final String title, final Icon icon, final String message)
    {
        super(new BorderLayout());
        // setCenterBorder replaces this 10 pixel padding instead of adding to it.
        m_centerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(new HeaderPanel(title, icon, message), BorderLayout.PAGE_START);
        add(m_centerPanel, BorderLayout.CENTER);
        // Without this mask AWT calls processHierarchyEvent only when a HierarchyListener is
        // registered, and the initial focus would then never be requested.
        enableEvents(AWTEvent.HIERARCHY_EVENT_MASK);
    }

    public final void addToCenter(final Component component)
    {
        m_centerPanel.add(component);
    }

    public final void addToCenter(final Component component, final Object constraints)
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
     * Takes effect each time the panel becomes shown.
     */
    public final void setInitialFocus(final JComponent initialFocus)
    {
        m_initialFocus = initialFocus;
    }

    @Override
    protected final void processHierarchyEvent(final HierarchyEvent e)
    {
        super.processHierarchyEvent(e);
        // SHOWING_CHANGED is reported both when the panel appears and when it disappears;
        // isShowing keeps only the appearing case.
        if (((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) && isShowing() &&
            (m_initialFocus != null))
        {
            m_initialFocus.requestFocusInWindow();
        }
    }
}
