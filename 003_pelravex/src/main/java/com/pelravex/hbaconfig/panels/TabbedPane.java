package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.tree.CustomNode;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the tabs of the selected tree node. The selected tab's menus go into the menu bar, before
 * its last menu, while the tab is selected; the node remembers which tab was selected.
 */
public class TabbedPane
{
    private final JMenuBar menuBar;
    private final JTabbedPane tabs = new JTabbedPane();
    private CustomNode node;
    private List<TabPanel> panels = Collections.emptyList();
    private JMenu[] menus;
    private boolean updating;

    public TabbedPane(JMenuBar menuBar)
    {
        this.menuBar = menuBar;
        tabs.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                selectionChanged();
            }
        });
    }

    /** The component that shows the tabs. */
    public JComponent getComponent()
    {
        return tabs;
    }

    /** Shows the tabs of the node, or none for null. */
    public void setActiveNode(CustomNode node)
    {
        updating = true;
        try
        {
            for (TabPanel p : panels)
            {
                p.owner = null;
            }
            tabs.removeAll();
            this.node = node;
            panels = node != null ? node.getPanels() : Collections.<TabPanel>emptyList();
            for (TabPanel p : panels)
            {
                p.owner = this;
                tabs.addTab(p.getTitle(), null, p.getComponent(), p.getToolTip());
            }
            if (node != null && node.getSelectedTab() < tabs.getTabCount())
            {
                tabs.setSelectedIndex(node.getSelectedTab());
            }
        }
        finally
        {
            updating = false;
        }
        selectionChanged();
    }

    /** Shows the panel's current component in its tab, and its menus if it is the selected tab. */
    void panelChanged(TabPanel panel)
    {
        int index = panels.indexOf(panel);
        if (index >= 0 && index < tabs.getTabCount())
        {
            tabs.setComponentAt(index, panel.getComponent());
            if (index == tabs.getSelectedIndex())
            {
                installMenus(panel.getMenus());
            }
        }
    }

    private void selectionChanged()
    {
        if (updating)
        {
            return;
        }
        int index = tabs.getSelectedIndex();
        TabPanel panel = index >= 0 && index < panels.size() ? panels.get(index) : null;
        if (node != null && index >= 0)
        {
            node.setSelectedTab(index);
        }
        installMenus(panel != null ? panel.getMenus() : null);
        if (panel != null)
        {
            panel.tabSelected();
        }
    }

    private void installMenus(JMenu[] newMenus)
    {
        if (menus != null)
        {
            for (JMenu m : menus)
            {
                menuBar.remove(m);
            }
        }
        menus = newMenus;
        if (menus != null)
        {
            int index = Math.max(0, menuBar.getMenuCount() - 1);
            for (JMenu m : menus)
            {
                menuBar.add(m, index++);
            }
        }
        menuBar.revalidate();
        menuBar.repaint();
    }
}
