/*
 * Provides a JPanel that, when placed in a scroll pane, is always stretched or shrunk to the
 * viewport's size, so no scroll bars are needed. The Scrollable methods are final, so subclasses
 * cannot turn scrolling back on.
 */
package com.pelravex.hbaconfig.swing;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * A simple wrapper around JPanel that always tracks the width and height of
 * its viewport, so an enclosing scroll pane never scrolls it.
 */
@SuppressWarnings("serial")
public class NonScrollingPanel extends JPanel implements Scrollable {

	public NonScrollingPanel() {
	}

	public NonScrollingPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	public NonScrollingPanel(LayoutManager layout) {
		super(layout);
	}

	public NonScrollingPanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	@Override
	public final Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	@Override
	public final boolean getScrollableTracksViewportHeight() {
		return true;
	}

	@Override
	public final boolean getScrollableTracksViewportWidth() {
		return true;
	}

	/**
	 * The fixed 100-pixel step applies to both orientations and directions, and only matters if
	 * the panel is ever scrolled.
	 */
	@Override
	public final int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 100;
	}

	@Override
	public final int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 100;
	}

}
