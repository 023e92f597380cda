package com.pelravex.hbaconfig.raid;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows an icon value centered and without text; other values are shown as text.
 */
public class IconTableCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    public IconTableCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    protected void setValue(Object value) {
        if (value instanceof Icon || value == null) {
            setIcon((Icon)value);
            setText("");
        }
        else {
            setIcon(null);
            setText(value.toString());
        }
    }
}
