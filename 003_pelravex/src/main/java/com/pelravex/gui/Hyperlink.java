package com.pelravex.gui;

import com.pelravex.os.OperatingSystem;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A label showing a web address as a link; a click opens the address with the system's browser.
 * When that fails, the label gives the look and feel's error feedback and the failure is logged.
 */
public class Hyperlink extends JLabel
{
    private static final Logger LOG = Logger.getLogger(Hyperlink.class.getName());

    private final String url;

    public Hyperlink(String url)
    {
        super("<html><u>" + url + "</u></html>");
        this.url = url;
        setForeground(Color.BLUE);
        setToolTipText(url);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter()
        {
            @Override public void mouseClicked(MouseEvent e)
            {
                open();
            }
        });
    }

    public String getUrl()
    {
        return url;
    }

    private void open()
    {
        try
        {
            OperatingSystem.openWebPage(url);
        }
        catch (Exception | LinkageError e)
        {
            // The desktop helper knows only some systems; elsewhere its class cannot be set up.
            LOG.log(Level.WARNING, "Unable to open " + url, e);
            UIManager.getLookAndFeel().provideErrorFeedback(this);
        }
    }
}
