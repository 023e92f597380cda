/*
 * Drives the Help menu of a freshly started ConfigTool frame. About must show a label reading
 * "Version " plus ProductInfo's version string, and that string must not be "Unknown". Contact
 * Information must put a ContactPanel naming Example Storage Corp. into the right side of the
 * frame's split pane. Help Text must open its own window. Each window that opens is disposed on
 * the event thread before the next step.
 */
package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelravex.hbaconfig.panels.ContactPanel;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JSplitPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The application starts, and Help opens the About box, the contact information and the
 * help text.
 */
@Timeout(120)
class HelpMenuTest {

    @Test
    void helpMenuOpensAboutContactAndHelpText() throws Exception {
        HBAConfigMainFrame frame = ConfigTool.start();
        assertEquals("ATTO ConfigTool", ConfigTool.onEdt(frame::getTitle));

        ConfigTool.choose("Help", "About");
        Window about = ConfigTool.window("About ATTO ConfigTool");
        JLabel version = ConfigTool.onEdt(() -> ConfigTool.find(about, JLabel.class,
                l -> l.getText() != null && l.getText().startsWith("Version ")));
        assertEquals("Version " + ProductInfo.getVersionString(), version.getText());
        assertTrue(!ProductInfo.getVersionString().equals("Unknown"), "the GUI's version record is read");
        ConfigTool.onEdt(() -> { about.dispose(); return null; });

        ConfigTool.choose("Help", "Contact Information");
        // The supplier gives null until the split pane's right side has become a ContactPanel, so
        // the pane is returned only once the menu choice has taken effect.
        JSplitPane split = ConfigTool.waitFor("the contact panel", () -> {
            JSplitPane s = ConfigTool.find(frame, JSplitPane.class, x -> true);
            return s.getRightComponent() instanceof ContactPanel ? s : null;
        });
        assertNotNull(ConfigTool.onEdt(() -> ConfigTool.find((ContactPanel) split.getRightComponent(),
                JLabel.class, l -> "Example Storage Corp.".equals(l.getText()))));
        ConfigTool.choose("Help", "Contact Information");

        ConfigTool.choose("Help", "Help Text");
        Window help = ConfigTool.window("ATTO ConfigTool Help");
        ConfigTool.onEdt(() -> { help.dispose(); return null; });
    }
}
