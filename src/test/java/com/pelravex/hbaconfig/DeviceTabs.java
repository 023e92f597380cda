package com.pelravex.hbaconfig;

import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.hbaconfig.tree.ChannelNode;
import com.pelravex.hbaconfig.tree.CustomNode;
import com.pelravex.hbaconfig.tree.HostNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

/**
 * Works the tabs of the device tree's nodes as a user does: selects a node and one of its tabs,
 * reads and sets the control beside a label, presses buttons; every Swing call is made on the
 * event dispatch thread.
 */
final class DeviceTabs {

    /** The status line's logger, kept so that its handler stays. */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

    /** The status messages since the last press(), in order. */
    private static final BlockingQueue<String> MESSAGES = new LinkedBlockingQueue<>();

    static {
        STATUS.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                MESSAGES.add(String.valueOf(record.getMessage()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private DeviceTabs() {
    }

    /** The status messages from now on, in order, all kept (press() does not clear them). */
    static List<String> statusMessages() {
        List<String> messages = new CopyOnWriteArrayList<>();
        STATUS.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                messages.add(r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }

    /** The host's adapter of that name, once it is listed with its channel. */
    static AdapterNode adapter(HostNode host, String name) throws Exception {
        return ConfigTool.waitFor("the adapter " + name, () -> {
            for (int i = 0; i < host.getChildCount(); i++) {
                if (host.getChildAt(i) instanceof AdapterNode && name.equals(host.getChildAt(i).toString())
                        && host.getChildAt(i).getChildCount() > 0) {
                    return (AdapterNode) host.getChildAt(i);
                }
            }
            return null;
        });
    }

    static ChannelNode channel(AdapterNode adapter) throws Exception {
        return ConfigTool.onEdt(() -> (ChannelNode) adapter.getChildAt(0));
    }

    /** Selects the node in the tree and then its tab of that title; returns the tab's component. */
    static Component show(HBAConfigMainFrame frame, CustomNode node, String title) throws Exception {
        ConfigTool.onEdt(() -> {
            JTree tree = ConfigTool.find(frame, JTree.class, t -> true);
            TreePath path = new TreePath(node.getPath());
            tree.expandPath(path.getParentPath());
            tree.setSelectionPath(path);
            return null;
        });
        return ConfigTool.waitFor("the tab " + title, () -> {
            JTabbedPane tabs = ConfigTool.find(frame, JTabbedPane.class, Component::isShowing);
            int index = tabs == null ? -1 : tabs.indexOfTab(title);
            if (index < 0) {
                return null;
            }
            tabs.setSelectedIndex(index);
            return tabs.getComponentAt(index);
        });
    }

    /**
     * The showing control in the grid cell right of the showing label with that text, once it
     * shows a non-empty value.
     */
    static JComponent control(Container root, String label) throws Exception {
        return ConfigTool.waitFor("the control of " + label, () -> {
            JLabel l = ConfigTool.find(root, JLabel.class, x -> x.isShowing() && label.equals(x.getText()));
            if (l == null || !(l.getParent().getLayout() instanceof GridBagLayout)) {
                return null;
            }
            GridBagLayout layout = (GridBagLayout) l.getParent().getLayout();
            GridBagConstraints at = layout.getConstraints(l);
            for (Component c : l.getParent().getComponents()) {
                GridBagConstraints gbc = layout.getConstraints(c);
                if (c instanceof JComponent && gbc.gridy == at.gridy && gbc.gridx == at.gridx + 1
                        && !text(c).isEmpty()) {
                    return (JComponent) c;
                }
            }
            return null;
        });
    }

    /** What the control shows: a text field's text, a combo box's selection, a button's label. */
    static String text(Component c) {
        if (c instanceof JTextComponent) {
            return ((JTextComponent) c).getText();
        }
        if (c instanceof JComboBox) {
            Object item = ((JComboBox<?>) c).getSelectedItem();
            return item == null ? "" : item.toString();
        }
        if (c instanceof AbstractButton) {
            return ((AbstractButton) c).getText();
        }
        return "";
    }

    static String value(Container root, String label) throws Exception {
        JComponent c = control(root, label);
        return ConfigTool.onEdt(() -> text(c));
    }

    /** Types the text into the field, or picks the option of that name. */
    static void set(Container root, String label, String value) throws Exception {
        JComponent c = control(root, label);
        ConfigTool.onEdt(() -> {
            if (c instanceof JTextComponent) {
                ((JTextComponent) c).setText(value);
            } else {
                JComboBox<?> box = (JComboBox<?>) c;
                for (int i = 0; i < box.getItemCount(); i++) {
                    if (value.equals(box.getItemAt(i).toString())) {
                        box.setSelectedIndex(i);
                        return null;
                    }
                }
                throw new AssertionError("no option " + value + " for " + label);
            }
            return null;
        });
    }

    /** Presses the showing button with that text, later on the event thread (it may open a modal dialog). */
    static void press(Container root, String text) throws Exception {
        JButton b = ConfigTool.waitFor("the button " + text,
                () -> ConfigTool.find(root, JButton.class, x -> x.isShowing() && text.equals(x.getText())));
        MESSAGES.clear();
        ConfigTool.click(b);
    }

    /**
     * Waits until a status message (what the main frame's status line shows) given since the
     * last press() contains the text.
     */
    static void status(String text) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        for (;;) {
            String message = MESSAGES.poll(Math.max(0, end - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (message == null) {
                throw new AssertionError("timed out waiting for the status \"" + text + "\"");
            }
            if (message.contains(text)) {
                return;
            }
        }
    }

    /** The adapter's node file (host0/NAME) in the device stand-in's tree. */
    static byte[] node(AgentStandIns standIns, String pciAddress, String name) throws Exception {
        return Files.readAllBytes(new File(standIns.root, "devices/pci0000:00/" + pciAddress + "/host0/" + name).toPath());
    }
}
