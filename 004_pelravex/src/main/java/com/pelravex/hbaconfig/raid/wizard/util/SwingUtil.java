/*
 * Static helpers that position components, set names, tooltips and accessibility text, build
 * labels bound to a component, load classpath icons and make text components selectable or
 * read-only. Each method acts directly on the component passed in, and the class keeps no state.
 */
package com.pelravex.hbaconfig.raid.wizard.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 *
 * Static helper methods used for common GUI utility functions.
 *
 *
 */
public class SwingUtil {
    /**
     * Aligns the component's centre with the centre of the parent's bounds. A parent at (100, 50)
     * sized 400x300 and a 200x100 component give (200, 150). Size the component first, since at
     * size zero its top-left corner lands on the centre; a component larger than the parent is
     * placed left of or above it.
     */
    public static void centerOnComponent(Component parentComponent, Component component) {
        Rectangle bounds = parentComponent.getBounds();
        Dimension componentSize = component.getSize();

        int x = bounds.x + (bounds.width - componentSize.width) / 2;
        int y = bounds.y + (bounds.height - componentSize.height) / 2;

        component.setLocation(x, y);
    }

    /**
     * Same integer arithmetic against the default toolkit's screen size; a 1920x1080 screen and a
     * 400x300 window give (760, 390).
     */
    public static void centerOnScreen(Component component) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        Dimension componentSize = component.getSize();

        int x = (screenSize.width - componentSize.width) / 2;
        int y = (screenSize.height - componentSize.height) / 2;

        component.setLocation(x, y);
    }

    /**
     * Mind the order: text becomes the tooltip and description the accessible description, while
     * name doubles as the accessible name, so the arguments are reordered for the five-argument
     * form.
     */
    public static void configure(Accessible component, String name, String text, String description) {
        configure(component, name, description, text, name);
    }

    /**
     * Accessible objects that are not JComponents only receive the accessible name and
     * description; the null check covers components that return no accessible context.
     */
    public static void configure(Accessible component, String name, String description, String text,
            String accessibleName) {
        if (component instanceof JComponent) {
            configure((JComponent) component, name, text);
        }

        AccessibleContext accContext = component.getAccessibleContext();

        if (null != accContext) {
            accContext.setAccessibleName(accessibleName);
            accContext.setAccessibleDescription(description);
        }
    }

    public static void configure(JComponent component, String name, String text) {
        component.setName(name);
        component.setToolTipText(text);
    }

    public static Icon createImageIcon(String path) {
        // Class.getResource resolves relative paths against this class's package, so the path should
        // start with '/' to be found from the classpath root.
        return new ImageIcon(SwingUtil.class.getResource(path));
    }

    public static JLabel createJLabel(Component component, String labelText) {
        return createJLabel(component, labelText, null, null);
    }

    public static JLabel createJLabel(Component component, String labelText, String labelFieldSeparator) {
        return createJLabel(component, labelText, labelFieldSeparator, null);
    }

    /**
     * A non-null separator such as ":" is appended to the text. setLabelFor links the label to the
     * component for accessibility and mnemonics. The label's name is built from the component's
     * name and reads "Label for null" if the component has none.
     */
    public static JLabel createJLabel(Component component, String labelText, String labelFieldSeparator, Icon icon) {
        String componentName = component.getName();

        JLabel jLabel = new JLabel(null != labelFieldSeparator ? labelText + labelFieldSeparator : labelText);
        jLabel.setLabelFor(component);
        jLabel.setName("Label for " + componentName); //$NON-NLS-1$
        if (null != icon) {
            jLabel.setIcon(icon);
        }

        return jLabel;
    }

    public static void selectText(JTextComponent textComponent) {
        // make sure the text field has focus so text can be selected
        textComponent.requestFocusInWindow();
        textComponent.selectAll();
    }

    /**
     * The parent's background shows through, so the text looks like a label but can still be
     * selected and copied.
     */
    public static void setReadOnly(JTextComponent textComponent) {
        textComponent.setEditable(false);
        textComponent.setOpaque(false);
    }

    /**
     * Prevent the instantiation of this class.
     */
    private SwingUtil() {
    }
}
