package com.pelravex.hbaconfig.tree;

import com.pelravex.hbaconfig.panels.TabPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the device tree: it has an icon, the tabs shown when it is selected, and the handler
 * of the host it belongs to.
 */
public abstract class CustomNode extends DefaultMutableTreeNode {

	/** The node's tabs, in the order they are shown. */
	protected final List<TabPanel> panels = new ArrayList<TabPanel>();

	private final ImageIcon icon;
	private int selectedTab = 0;

	protected CustomNode(Object userObject, ImageIcon icon) {
		super(userObject);
		this.icon = icon;
	}

	/** The icon shown in the tree, or null. */
	public ImageIcon getIconImage() {
		return icon;
	}

	/** The handler of the node's host, or null for a node of no host. */
	public abstract NodeHandler getHandler();

	public List<TabPanel> getPanels() {
		return panels;
	}

	/** The index of the tab to select when the node is shown. */
	public int getSelectedTab() {
		return selectedTab;
	}

	public void setSelectedTab(int index) {
		selectedTab = index;
	}
}
