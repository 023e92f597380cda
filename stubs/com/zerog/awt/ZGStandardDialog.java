// Stand-in for the installer host's dialog class (InstallAnywhere, com.zerog.awt), not the real
// one. Written from the callers in 002_pelravex so that they compile and can be run by a plain
// host (an example or a test); the real class comes only with the installer product.
package com.zerog.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A message dialog with OK, Cancel and Details buttons. OK, Cancel and closing the window all
 * close it. This stand-in is given no details, so its Details button stays disabled.
 */
public class ZGStandardDialog extends Dialog {

    private final Button cancel = new Button("Cancel");
    private final Button details = new Button("Details");

    public ZGStandardDialog(Frame owner, String title, String message) {
        super(owner, title);
        TextArea text = new TextArea(message, 4, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
        text.setEditable(false);
        Button ok = new Button("OK");
        ok.addActionListener(e -> dispose());
        cancel.addActionListener(e -> dispose());
        details.setEnabled(false);
        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(details);
        buttons.add(cancel);
        buttons.add(ok);
        add(text, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        pack();
        setLocationRelativeTo(owner);
    }

    public void setCancelButtonVisible(boolean visible) {
        cancel.setVisible(visible);
    }

    public void setDetailsButtonVisible(boolean visible) {
        details.setVisible(visible);
    }
}
