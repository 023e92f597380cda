/*
 * Turns a JTextArea into a terminal for the RAID controller's command line interface. The
 * constructor checks class support and then runs init, which builds the layout and registers a
 * driver listener that swaps between the terminal and a message panel as the driver loads and
 * unloads. It also rebinds the text area's actions so only text at or after lineStart can be
 * edited. Enter takes the text from lineStart to the end and runs it on a SwingWorker; done()
 * appends the reply and moves lineStart to the new end. A hierarchy listener turns verbose mode on
 * while the panel is showing and off when it is hidden.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.DriverException;
import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hba.SysCallException;
import com.pelravex.hba.vda.CLI;
import com.pelravex.hba.vda.VdaException;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.swing.NonScrollingPanel;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.system.device.Device;
import com.pelravex.system.event.DeviceDriverAdapter;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Provides CLI access to the hardware RAID driver. 
 */
public class CliTabPanel extends TabPanel {

	private static final Action BEEP = new DefaultEditorKit.BeepAction();

	/**
	 * Terminal document; everything before lineStart is past output and commands, and only the
	 * tail after it is user input.
	 */
	private JTextArea text = new JTextArea();

	/**
	 * Set only when the loaded driver is an ExpressSasRaid, cleared on unload; handlers read it at
	 * call time on the worker thread.
	 */
	private CLI cli;

    private final AdapterNode node;

    private final Device device;

    /**
     * History of entered commands, with no empty entries and no entry equal to the one just before
     * it.
     */
    private List commands = new ArrayList();

	/**
	 * History cursor into commands; a value equal to commands.size() means the input line is fresh
	 * rather than a recalled entry.
	 */
	private int command = 0;

	/**
	 * Document offset where the current editable input begins.
	 */
	private int lineStart = 0;

	private class CommandHandler {

		public String execute(String command) throws IOException {
			return cli.execute(command);
		}
	}

	private final CommandHandler defaultHandler = new CommandHandler();

	/**
	 * If the reply starts with "ERROR", the plain "info" command is sent and its reply returned
	 * instead, so a rejected "info brief" still shows output.
	 */
	private final CommandHandler infoHandler = new CommandHandler() {

		public String execute(String command) throws IOException {
			String response = super.execute(command);
			if (response.startsWith("ERROR"))
				return super.execute("info");
			else
				return response;
		}
	};

    /**
     * On ClassNotFoundException init is skipped, so no driver listener or key bindings are
     * installed and only the message is shown.
     */
    public CliTabPanel(AdapterNode node) {
        super("RAID CLI", "Command line interface for the hardware RAID setup");
        this.node = node;
        this.device = node.getDevice();
        try {
            verifyJava5ClassVersionSupport();
            init();
        } catch (ClassNotFoundException cnfe) {
            String msg = "<html>RAID CLI access requires Java 5.0 or later.</html>";
            jScrollPane.setViewportView(new MessagePanel(msg));
        }
    }
    
    private void init() {

	    // The terminal panel becomes the view only briefly; it is replaced by the driver message
	    // below and shown again only when driverLoaded finds an ExpressSasRaid.
	    NonScrollingPanel cliPanel = new NonScrollingPanel(new GridBagLayout());
	    jScrollPane.getViewport().setView(cliPanel);

		// First row holds the label with weighty 0, so the terminal row below takes all spare
		// vertical space.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1D, 0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(15, 15, 10, 15), 0, 0);
		cliPanel.add(
				new JLabel(
						"<html><body>Enter CLI commands into the terminal window below."
								+ " An asterisk next to the ready prompt indicates that a <b>SaveConfiguration</b>"
								+ " is needed to make the changes persistent.</body></html>"),
				gbc);

		gbc.gridy = 1;
		gbc.weighty = 1D;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets.top = 10;
		gbc.insets.bottom = 15;
		cliPanel.add(new JScrollPane(text, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), gbc);

		// No wrapping keeps column-aligned CLI output intact; 80 columns sets the preferred width.
		text.setLineWrap(false);
		text.setWrapStyleWord(false);
		text.setColumns(80);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, text.getFont().getSize()));
		text.setBackground(Color.BLACK);
		text.setForeground(Color.WHITE);
		text.setCaretColor(Color.WHITE);

	    mainPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0)); //Centered, no gaps.
	    
	    MessagePanel p = new MessagePanel("The controller driver must be loaded to access the command line.");
	    jScrollPane.setViewportView(p);

	    DeviceDriverListener l = EventQueueTrampoline.newInstance( new DeviceDriverAdapter() {
	        
	    	// Any driver other than an ExpressSasRaid keeps the message panel; an IOException
	    	// shows its message, or toString when the message is null.
	    	public void driverLoaded(DeviceDriverEvent e) {
	    		try {
					Object driver = device.getDriver();
					if (driver instanceof ExpressSasRaid) {
			    		cli = ((ExpressSasRaid) driver).getCli();
			    		jScrollPane.setViewportView(cliPanel);
	    			} else {
	    				jScrollPane.setViewportView(p);
	    			}
	    		} catch (IOException ex) {
					ex.printStackTrace();
					String msg = ex.getMessage();
					if (msg == null) msg = ex.toString();
					jScrollPane.setViewportView(new MessagePanel(msg));
				}
	        }
	        
	    	public void driverUnloaded(DeviceDriverEvent e) {
	            // With cli null the hierarchy listener ignores show and hide events until a driver
	            // is loaded again.
	            cli = null;
	            jScrollPane.setViewportView(p);
	        }
	    	
	    }, DeviceDriverListener.class);
		device.addDriverListener(l);

		ActionMap actionMap = text.getActionMap();

		cliPanel.addHierarchyListener( new HierarchyListener() {
			
			// Whether verbose mode is believed enabled for this panel; initial stays true until
			// the first time the panel is shown with a CLI.
			boolean verbose = false;
			
			boolean initial = true;

			// Only the verbose flag is cleared while no driver has supplied a CLI.
			public void hierarchyChanged(HierarchyEvent e) {

				// Looking for a change of the parent or of the showing state.
				if (e.getID() != HierarchyEvent.HIERARCHY_CHANGED) return;
				if (cli == null) {
					verbose = false;
					return;
				}
				long mask = HierarchyEvent.PARENT_CHANGED | HierarchyEvent.SHOWING_CHANGED;
				// Events that change neither the parent nor the showing state are ignored.
				if ((e.getChangeFlags() & mask) == 0) return;
				
				if (cliPanel.getParent() != null
						&& cliPanel.getParent().isValid()
						&& cliPanel.isShowing() ) {
					if (!verbose) {
						
						// On the first show, initial short-circuits so no separate enable command
						// is sent; execute returns true once the worker is started, so working
						// does not report the command's outcome.
						boolean working = initial || execute("set verbosemode enabled", false);
						verbose = true;

						//Run the info command once, the first time the panel is shown; verbose mode
						//is enabled first in the same worker.
						if (working && initial) {
							initial = false;
							// Enable and "info brief" share one worker so the enable is sent
							// before the info request instead of racing it in a second worker.
							execute(new CommandHandler() {
								public String execute(String command) throws IOException {
									defaultHandler.execute("set verbosemode enabled");
									return infoHandler.execute(command);
								}
							}, "info brief", true);
						}
					}
					text.requestFocusInWindow();
				} else if (verbose) {
					// Hiding the panel turns verbose mode off silently; the reply is not printed.
					execute("set verbosemode disabled", false);
					verbose = false;
				}	
			}
			
		});

		actionMap.put("insert-break", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// execute makes the area read-only until the running command finishes, so Enter
				// only beeps meanwhile.
				if (!text.isEditable()) {
					BEEP.actionPerformed(e);
					return;
				}
				try {
					Document doc = text.getDocument();
					// For example, lineStart 120 and document length 131 yield the 11 characters
					// typed after the prompt.
					String command = doc.getText(lineStart, doc.getLength()
							- lineStart);
					// The newline goes in before execute so the reply starts on its own line.
					text.append("\n");
					execute(command, true);
					Object last = commands.size() > 0 ? commands
							.get(commands.size() - 1) : "";
					if (command.length() != 0) {
						if (!command.equals(last))
							commands.add(command);
					}
					// Every Enter resets the history cursor past the newest entry.
					CliTabPanel.this.command = commands.size();
				} catch (BadLocationException ble) {
					STATUS.log(Level.SEVERE, "Internal application error: "
							+ ble.getMessage(), ble);
				}
			}
		});

		// A child keymap of the current one lets the default action be replaced without changing
		// the keymap the area had before.
		Keymap keymap = JTextComponent.addKeymap(null, text.getKeymap());
		text.setKeymap(keymap);
		keymap.setDefaultAction(new AbstractAction() {

			// The initializer runs while this action is constructed, before setDefaultAction
			// installs it, so it captures the inherited typing action.
			private Action action = text.getKeymap().getDefaultAction();

			public void actionPerformed(ActionEvent e) {

				int mod = e.getModifiers();
				String content = e.getActionCommand();
				// Typing a character with no modifier other than Shift while the caret or
				// selection lies in the read-only part first moves the caret to the end, so the
				// character lands in the input.
				if ((text.getCaretPosition() < lineStart || text
						.getSelectionStart() < lineStart)
						&& content != null && content.length() > 0
						&& (mod & ~InputEvent.SHIFT_MASK) == 0) {
					text.setCaretPosition(text.getDocument().getLength());
				}

				action.actionPerformed(e);
			}
		});

		Action action;

		// Caret and delete actions go through PositionFilterAction so they cannot move into or
		// change text before lineStart.
		action = actionMap.get("caret-backward");
		actionMap.put("caret-backward", new PositionFilterAction(action, true));

		action = actionMap.get("delete-previous");
		actionMap
				.put("delete-previous", new PositionFilterAction(action, true));

		action = actionMap.get("delete-next");
		actionMap.put("delete-next", new PositionFilterAction(action, false));

		// Word-deletion actions may be absent from the map, so they are wrapped only when present.
		action = actionMap.get("delete-previous-word");
		if (action != null)
			actionMap.put("delete-previous-word", new PositionFilterAction(
					action, true));

		action = actionMap.get("delete-next-word");
		if (action != null)
			actionMap.put("delete-next-word", new PositionFilterAction(action,
					false));

		// Tab does nothing, so tab characters are never inserted.
		actionMap.put("insert-tab", new AutoCompleteAction());

		actionMap.put("caret-up", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				// Walks back through history, beeping at the oldest entry.
				if (command > 0) {
					command--;
					showHistoricCommand(command);
				} else {
					BEEP.actionPerformed(e);
				}

				text.setCaretPosition(text.getDocument().getLength());
			}
		});

		actionMap.put("caret-down", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (command < commands.size()) {
					command++;
					// For example, with three entries and command at 2, stepping down reaches 3,
					// which equals the size and clears the input instead of showing an entry.
					if (command == commands.size()) {
						text.replaceRange("", lineStart, text.getDocument()
								.getLength());
					} else {
						showHistoricCommand(command);
					}
				} else {
					BEEP.actionPerformed(e);
				}

				text.setCaretPosition(text.getDocument().getLength());
			}
		});

		action = actionMap.get("caret-begin");
		// Scrolls the view to the top without moving the caret.
		actionMap.put("caret-begin", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				Rectangle rect = text.getVisibleRect();
				rect.y = 0;
				rect.x = 0;
				text.scrollRectToVisible(rect);
			}
		});

		action = actionMap.get("caret-begin-line");
		// Checked as a forward action, so it runs only while the selection start itself is at or
		// after lineStart.
		actionMap.put("caret-begin-line", new PositionFilterAction(action,
				false));

		action = actionMap.get("caret-end");
		// Scrolls toward the bottom without moving the caret.
		actionMap.put("caret-end", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				Rectangle rect = text.getVisibleRect();
				rect.x = 0;
				rect.y = text.getPreferredScrollableViewportSize().height;
				text.scrollRectToVisible(rect);
			}
		});

		action = actionMap.get("page-up");
		actionMap.put("page-up", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				Rectangle rect = text.getVisibleRect();
				// Page keys scroll by one block increment and leave the caret where it is.
				rect.y -= text.getScrollableBlockIncrement(rect, 1, -1);
				text.scrollRectToVisible(rect);
			}
		});

		action = actionMap.get("page-down");
		actionMap.put("page-down", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				Rectangle rect = text.getVisibleRect();
				rect.y += text.getScrollableBlockIncrement(rect, 1, 1);
				text.scrollRectToVisible(rect);
			}
		});

		// Cut always beeps, so selected text is never removed this way; copy keeps its default
		// binding.
		actionMap.put("cut-to-clipboard", BEEP);

		actionMap.put("paste-from-clipboard", new AbstractAction() {

			// Read before the put replaces it, so this holds the original paste action.
			private Action action = actionMap.get("paste-from-clipboard");

			public void actionPerformed(ActionEvent e) {

				// A paste with the caret or selection in the read-only part goes to the end of the
				// input instead.
				if (text.getCaretPosition() < lineStart
						|| text.getSelectionStart() < lineStart) {
					text.setCaretPosition(text.getDocument().getLength());
				}

				action.actionPerformed(e);
			}
		});
	}
	
	private boolean execute(String command, boolean showResponse) {
		return execute(defaultHandler, command, showResponse);
	}

	/**
	 * Runs the handler off the event thread and keeps the area read-only until done() finishes on
	 * the event thread; returns true as soon as the worker is started.
	 */
	private boolean execute(final CommandHandler handler,
			final String command, final boolean showResponse) {

		final Document doc = text.getDocument();
		SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {

			protected String doInBackground() throws Exception {
				return handler.execute(command); //We will block here until the invocation returns a result or a throws an exception.
			}

			protected void done() {
				int start;
				boolean success = false;
				try {
					// The future will either complete normally, with an
					// exception, or be cancelled
					// (neither complete normally, nor with an exception).
					try {
						// A silent command that succeeds prints nothing at all.
						if (showResponse) {
							text.append(get());
							text.append("\n");
						}
						success = true;
					} catch (InterruptedException ie) {
						text.append(">> Command interrupted <<\n");
					} catch (ExecutionException ee) {
						// VdaException, DriverException and SysCallException get a prefix and the
						// cause message; any other cause appends its full stack trace and returns,
						// though the finally block still runs.
						Throwable cause = ee.getCause();
						if (cause instanceof VdaException) {
							text.append("Internal Error: ");
						} else if (cause instanceof DriverException) {
							text.append("Driver Error: ");
						} else if (cause instanceof SysCallException) {
							text.append("System Error: ");
						} else if (cause instanceof Throwable) {
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							cause.printStackTrace(pw);
							pw.close();
							text.append(sw.toString());
							return;
						} else {
							text.append("Unknown Error: ");
						}
						text.append(cause.getMessage());
						text.append("\n");
					}
				} finally {

					//Reached after the try and catch blocks have been reached.
					if (!success || showResponse)
						text.append("\n");
					// lineStart moves to the new end so the output becomes read-only; for a silent
					// success the document is unchanged and the old lineStart is restored, so
					// input typed before the command stays editable.
					start = lineStart;
					lineStart = doc.getLength();
					text.setCaretPosition(lineStart);
					if (!showResponse && success)
						lineStart = start;
					text.setEditable(true);
				}
			}
		};
		worker.execute();
		// done() is delivered through the event queue, so when execute is called on the event
		// thread this line runs before done() turns editing back on.
		text.setEditable(false);
		return true;
	}
	
	private void showHistoricCommand(int command) {
		// Replaces the current input, from lineStart to the end, with the chosen history entry.
		text.replaceRange((String) commands.get(command), lineStart, text.getDocument().getLength());
	}

	private boolean locationIsEditable(int location) {
		return lineStart <= location;
	}

	/**
	 * Bound to the tab key; does nothing, so tabs are not inserted.
	 */
	private static class AutoCompleteAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
		}
	}

	/**
	 * A backward action checks the position just before the selection start; with lineStart 40 and
	 * selection start 40 it checks 39 and beeps, while a forward action checks 40 and runs.
	 */
	private class PositionFilterAction extends AbstractAction {

		private final Action delegate;

		private final boolean backward;

		public PositionFilterAction(Action delegate, boolean backward) {
			this.delegate = delegate;
			this.backward = backward;
		}

		public void actionPerformed(ActionEvent e) {
			// With no delegate the key does nothing, not even a beep.
			if (delegate != null) {
				JTextComponent text = (JTextComponent) e.getSource();
				int start = text.getSelectionStart();
				int caret = backward ? start - 1 : start;
				if (locationIsEditable(caret)) {
					delegate.actionPerformed(e);
				} else {
					BEEP.actionPerformed(e);
				}
			}
		}
	}

}
