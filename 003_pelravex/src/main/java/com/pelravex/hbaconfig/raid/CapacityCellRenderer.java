/*
 * Renders byte counts in the capacity notation of the RAID screens.
 */
package com.pelravex.hbaconfig.raid;

import java.text.Format;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a number of bytes in capacity notation, right aligned.
 */
public class CapacityCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    private final Format format = CapacityFormat.getInstance();

    public CapacityCellRenderer() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    protected void setValue(Object value) {
        // A non-number falls back to its text and null to an empty cell, so the renderer also
        // serves cells that hold no count.
        setText(value instanceof Number ? format.format(value) : value == null ? "" : value.toString());
    }
}
