package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.swing.NonScrollingPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JEditorPane;
import javax.swing.UIManager;

/**
 * Shows a message in the middle of the space it gets, centred and wrapped to its width. The
 * message may be HTML ("&lt;html&gt;...&lt;/html&gt;") or plain text.
 */
public class MessagePanel extends NonScrollingPanel
{
    public MessagePanel(String message)
    {
        super(new GridBagLayout());
        String text = message == null ? "" : message;
        if (text.regionMatches(true, 0, "<html>", 0, 6))
        {
            text = text.substring(6);
            if (text.regionMatches(true, text.length() - 7, "</html>", 0, 7))
            {
                text = text.substring(0, text.length() - 7);
            }
        }
        else
        {
            text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        // An editor pane, unlike a label, wraps its text to the width it is given.
        JEditorPane pane = new JEditorPane("text/html", "<html><body><center>" + text + "</center></body></html>");
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setFont(UIManager.getFont("Label.font"));
        pane.setEditable(false);
        pane.setFocusable(false);
        pane.setOpaque(false);
        pane.setBorder(null);
        add(pane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                         GridBagConstraints.HORIZONTAL,
                                         new Insets(20, 20, 20, 20), 0, 0));
    }
}
