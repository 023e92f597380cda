package com.pelravex.hbaconfig;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The configuration GUI started with its main, once per JVM, and helpers to work it as a user
 * does: menus, windows and components are found by their text, and every Swing call is made on
 * the event dispatch thread.
 */
final class ConfigTool {

    private static HBAConfigMainFrame frame;

    private ConfigTool() {
    }

    /** Starts the application, once, and returns its main frame when it shows. */
    static synchronized HBAConfigMainFrame start() throws Exception {
        if (frame == null) {
            // The library reads os.version once, when its OperatingSystem class loads, which the
            // GUI makes happen. The library's device stand-in tests (DeviceStandIn), which may
            // run later in this JVM, need it to read 2.6.32 then, as they set it themselves.
            String osVersion = System.getProperty("os.version");
            System.setProperty("os.version", "2.6.32");
            try {
                HBAConfigApp.main(new String[0]);
                frame = (HBAConfigMainFrame) waitFor("the main frame", () -> {
                    for (Frame f : Frame.getFrames()) {
                        if (f instanceof HBAConfigMainFrame && f.isShowing()) {
                            return f;
                        }
                    }
                    return null;
                });
            } finally {
                System.setProperty("os.version", osVersion);
            }
        }
        return frame;
    }

    /** Calls on the event dispatch thread and returns the result. */
    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Polls, on the event dispatch thread, until the call gives non-null; 60 seconds at most. */
    static <T> T waitFor(String what, Callable<T> call) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        for (;;) {
            T t = onEdt(call);
            if (t != null) {
                return t;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** The showing window whose title is the given one. */
    static Window window(String title) throws Exception {
        return waitFor("the window \"" + title + "\"", () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && title.equals(titleOf(w))) {
                    return w;
                }
            }
            return null;
        });
    }

    static String titleOf(Window w) {
        if (w instanceof java.awt.Dialog) {
            return ((java.awt.Dialog) w).getTitle();
        }
        if (w instanceof Frame) {
            return ((Frame) w).getTitle();
        }
        return null;
    }

    /** The first component below the container, depth first, that matches. */
    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type, test);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Chooses the menu item, later on the event thread, as a click does; modal dialogs may follow. */
    static void choose(String menu, String item) throws Exception {
        JMenuItem mi = onEdt(() -> {
            JMenu m = find(frame.getJMenuBar(), JMenu.class, x -> menu.equals(x.getText()));
            if (m != null) {
                for (Component c : m.getMenuComponents()) {
                    if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
                        return (JMenuItem) c;
                    }
                }
            }
            return null;
        });
        if (mi == null) {
            throw new AssertionError("no menu item " + menu + " > " + item);
        }
        click(mi);
    }

    /** Clicks the button later on the event thread, so a modal dialog it opens does not block. */
    static void click(AbstractButton b) {
        EventQueue.invokeLater(b::doClick);
    }
}
