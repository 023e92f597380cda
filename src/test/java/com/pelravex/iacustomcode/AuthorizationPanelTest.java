/*
 * Exercises the refusals of AuthorizationPanel with no user at the screen. Before each test a new
 * panel is built and set up with a CustomCodePanelProxy that holds a LICENSE_KEY variable, and
 * that proxy is also registered globally. textFields gathers every text field of the panel by a
 * recursive walk of its components. closingDialogs runs okToContinue or readRegistration while a
 * Swing Timer disposes each showing dialog and records its JOptionPane message, so the test can
 * assert on the last message or on its absence.
 */
package com.pelravex.iacustomcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelravex.util.RegistrationFiles;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (the CI runs the tests under Xvfb): the panel sets up drag and drop, and its
 * message dialogs are modal JOptionPanes, which these tests read and close from a timer.
 */
@Timeout(30)
class AuthorizationPanelTest
{
    /**
     * A new panel for each test, so field contents do not carry over between tests.
     */
    private AuthorizationPanel panel;

    @BeforeEach
    void startPanel()
    {
        CustomCodePanelProxy proxy = new CustomCodePanelProxy(Map.of("LICENSE_KEY", "PELRAVEX-TEST"), null);
        // The proxy is registered globally before the panel is built and is also handed to
        // setupUI.
        CustomCodePanel.setCustomCodePanelProxy(proxy);
        panel = new AuthorizationPanel();
        panel.setupUI(proxy);
    }

    @Test
    void doesNotContinueWithAnEmptyField() throws Exception
    {
        List<JTextField> fields = textFields(panel);
        for (JTextField field : fields)
        {
            field.setText("Filled");
        }
        // Only the last field is blank, so the refusal comes from the empty field alone.
        fields.get(fields.size() - 1).setText("");

        AtomicReference<String> shown = new AtomicReference<String>();
        assertFalse(closingDialogs(panel::okToContinue, shown));
        // No recorded message means that okToContinue refused without showing a dialog.
        assertNull(shown.get());
    }

    @Test
    void refusesAMadeUpCode() throws Exception
    {
        for (JTextField field : textFields(panel))
        {
            field.setText("Made up");
        }

        AtomicReference<String> shown = new AtomicReference<String>();
        assertFalse(closingDialogs(panel::okToContinue, shown));
        // Made-up text in every field passes the empty check, so the refusal here comes with a
        // message.
        assertEquals("Invalid authorization", shown.get());
    }

    @Test
    void registrationForAnotherProductFillsNothing(@TempDir Path dir) throws Exception
    {
        File file = dir.resolve("other.reg").toFile();
        RegistrationFiles.write(file, "OTHER-PRODUCT", "Customer", "Company", "1234", "CODE");

        AtomicReference<String> shown = new AtomicReference<String>();
        // The lambda returns null only because a Callable must return a value.
        closingDialogs(() -> { panel.readRegistration(file); return null; }, shown);

        assertEquals("The specified registration file is not for this product", shown.get());
        for (JTextField field : textFields(panel))
        {
            assertEquals("", field.getText());
        }
    }

    /**
     * Runs the action while a timer closes any message dialog it shows. The last message shown
     * is put in shown.
     */
    private static <T> T closingDialogs(Callable<T> action, AtomicReference<String> shown) throws Exception
    {
        // The timer fires on the event thread every 100 ms. A modal dialog still dispatches events
        // while it blocks the action, so the timer can read it and close it.
        Timer closer = new Timer(100, e -> {
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing())
                {
                    // Takes the first JOptionPane in the dialog's component tree and records its
                    // message as a string.
                    JOptionPane pane = find(w, JOptionPane.class).get(0);
                    shown.set(String.valueOf(pane.getMessage()));
                    // Disposing the dialog ends its modal wait, so the action resumes, and a later
                    // dialog overwrites the recorded message.
                    w.dispose();
                }
            }
        });
        closer.start();
        try
        {
            return action.call();
        }
        finally
        {
            // Stopped in finally, so the timer does not close dialogs after this action, even when
            // the action throws.
            closer.stop();
        }
    }

    private static List<JTextField> textFields(Container c)
    {
        return find(c, JTextField.class);
    }

    /**
     * A depth-first walk in component order: a matching container is added before the matches
     * inside it, and each component is visited once, so no component appears twice.
     */
    private static <C> List<C> find(Container c, Class<C> type)
    {
        List<C> found = new ArrayList<C>();
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
            {
                found.add(type.cast(child));
            }
            if (child instanceof Container)
            {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
