/*
 * Stand-in for com.borland.jbcl.layout.VerticalFlowLayout from Borland's JBuilder class library
 * (JBCL), which no package registry serves. It is a small working replacement with the same
 * constructor and constants, written for this project: the components are placed one below the
 * other at their preferred heights, separated by vgap, inside a margin of hgap/vgap; hfill widens
 * them to the container, vfill lets the last one take the height that is left, and TOP, MIDDLE or
 * BOTTOM places the column when it does not fill the height.
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final int TOP = 0;
    public static final int MIDDLE = 1;
    public static final int BOTTOM = 2;

    private final int align;
    private final int hgap;
    private final int vgap;
    private final boolean hfill;
    private final boolean vfill;

    public VerticalFlowLayout() {
        this(TOP, 5, 5, true, false);
    }

    public VerticalFlowLayout(int align) {
        this(align, 5, 5, true, false);
    }

    public VerticalFlowLayout(int align, int hgap, int vgap, boolean hfill, boolean vfill) {
        this.align = align;
        this.hgap = hgap;
        this.vgap = vgap;
        this.hfill = hfill;
        this.vfill = vfill;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container target) {
        return size(target, true);
    }

    public Dimension minimumLayoutSize(Container target) {
        return size(target, false);
    }

    private Dimension size(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            int width = 0;
            int height = 0;
            int visible = 0;
            for (Component c : target.getComponents()) {
                if (c.isVisible()) {
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    width = Math.max(width, d.width);
                    height += d.height;
                    visible++;
                }
            }
            if (visible > 1) {
                height += (visible - 1) * vgap;
            }
            Insets in = target.getInsets();
            return new Dimension(width + in.left + in.right + 2 * hgap,
                                 height + in.top + in.bottom + 2 * vgap);
        }
    }

    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets in = target.getInsets();
            int width = target.getWidth() - in.left - in.right - 2 * hgap;
            int height = target.getHeight() - in.top - in.bottom - 2 * vgap;
            Component[] comps = target.getComponents();
            int last = -1;
            int used = 0;
            for (int i = 0; i < comps.length; i++) {
                if (comps[i].isVisible()) {
                    if (last >= 0) {
                        used += vgap;
                    }
                    used += comps[i].getPreferredSize().height;
                    last = i;
                }
            }
            int y = in.top + vgap;
            if (!vfill) {
                if (align == MIDDLE) {
                    y += Math.max(0, (height - used) / 2);
                }
                else if (align == BOTTOM) {
                    y += Math.max(0, height - used);
                }
            }
            for (int i = 0; i < comps.length; i++) {
                Component c = comps[i];
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                int w = hfill ? width : Math.min(d.width, width);
                int h = d.height;
                if (vfill && i == last) {
                    h = Math.max(h, in.top + vgap + height - y);
                }
                c.setBounds(in.left + hgap, y, w, h);
                y += h + vgap;
            }
        }
    }
}
