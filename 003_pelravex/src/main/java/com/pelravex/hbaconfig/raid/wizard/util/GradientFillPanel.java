package com.pelravex.hbaconfig.raid.wizard.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel whose background runs from one color to another, from top to bottom or from left to
 * right. A null color stands for the panel's own background color.
 */
public class GradientFillPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public enum FillOrientation { FILL_VERTICAL, FILL_HORIZONTAL }

	private final FillOrientation orientation;
	private final Color start;
	private final Color end;

	public GradientFillPanel(FillOrientation orientation, Color start, Color end, LayoutManager layout) {
		super(layout);
		this.orientation = orientation;
		this.start = start;
		this.end = end;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Color from = start != null ? start : getBackground();
		Color to = end != null ? end : getBackground();
		int w = getWidth(), h = getHeight();
		GradientPaint paint = orientation == FillOrientation.FILL_VERTICAL ?
			new GradientPaint(0, 0, from, 0, h, to) : new GradientPaint(0, 0, from, w, 0, to);
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setPaint(paint);
		g2.fillRect(0, 0, w, h);
		g2.dispose();
	}
}
