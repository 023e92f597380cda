package com.pelravex.attomgtd.desktop;

import com.pelravex.system.OperatingSystem;

import java.awt.Toolkit;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * <p>Concrete implementation of the Desktop class for platforms that have no
 * native implementation or for platforms where the native implementation is
 * not being used.</p>
 */
class DefaultDesktop extends Desktop {
	
	// Private data members
	
	private static final Toolkit TOOLKIT = Toolkit.getDefaultToolkit();
	/**
	 * All dialogs share this frame as owner. Always-on-top keeps them above other windows, and the
	 * frame itself stays hidden.
	 */
	private static final JFrame PARENT_FRAME;
	
	static {
		PARENT_FRAME = new JFrame();
		PARENT_FRAME.setAlwaysOnTop(true);
		PARENT_FRAME.setUndecorated(true);
		PARENT_FRAME.setLocationRelativeTo(null);
		
		// On older Windows versions the parent frame is shown and hidden once
		OperatingSystem os = OperatingSystem.getInstance();
		// The frame ends hidden in both branches. Only Windows systems whose version value is 2 or
		// less get the show/hide pass.
		if (os.isWindows() && os.getValue() <= 2) {
			PARENT_FRAME.setVisible(true);
			PARENT_FRAME.setVisible(false);
		}
	}
	
	
	// Methods from the parent
	
	/**
	 * <p>Sounds the sound chime specified by the Toolkit default Beep
	 * system resource.</p>
	 */
	public void beep() throws DesktopException {
		TOOLKIT.beep();
	}
	
	public void showMessageDialog(String message, String title, int messageType)
	throws DesktopException {
		try {
			// The paragraph width of 300 makes the HTML label wrap long text. The message is
			// inserted as is, so markup inside it is rendered.
			String htmlMessage = "<html><p width=\"" +
			Integer.toString(300) + "\">";
			// The atomic group tries \r\n first, so a CRLF pair becomes one <br>. For example,
			// "a\r\nb" becomes "a<br>b", not "a<br><br>b". A null message fails here and is
			// wrapped below.
			htmlMessage += message.replaceAll(
			"(?>\\r\\n|\\n|\\r|\\u0085|\\u2028|\\u2029)", "<br>");
			htmlMessage += "</p></html>";
			
			// Execute the display message task in the Swing event thread
			SwingUtilities.invokeLater(
			new MessageTask(htmlMessage, title, messageType, PARENT_FRAME));
		} catch (RuntimeException exception) {
			throw new DesktopException(exception);
		}
	}
	
	public boolean audibleNotificationsEnabled() {
		return true;
	}
	
	public boolean visualNotificationsEnabled() {
		return true;
	}
	
	
	// Private inner classes
	
	/**
	 * Internal class used to display messages on the desktop's GUI through
	 * the use of Swing JOptionPane objects.
	 */
	private static final class MessageTask implements Runnable {
		
		// Private class data members
		
		private static final Queue<MessageTask> TASKS =
		new ConcurrentLinkedQueue<MessageTask>();
		
		// Private data members
		
		private final Object m_message;
		private final int m_messageType;
		private final String m_title;
		
		private final JFrame parent_frame;
		
		
		// Constructors
		
		/**
		 * <p>Creates and returns a MessageTask object initialized with the
		 * specified message, title, message type, and parent frame
		 * objects.</p>
		 * 
		 * @param message The message to initialize the object with.
		 * @param title The title to initialize the object with.
		 * @param messageType The message type to initialize the object with.
		 * @param parent The parent frame to initialize the object with.
		 */
		public MessageTask(Object message, String title, int messageType,
		JFrame parent) {
			m_message = message;
			m_title = title;
			m_messageType = messageType;
			parent_frame = parent;
		}
		
		
		// Methods
		
		/**
		 * <p>Queues this MessageTask and, if no other message is currently
		 * being displayed, displays all queued messages one after another.</p>
		 */
		public void run() {
			/*
			 * Messages posted while another message is still displayed are
			 * queued and shown sequentially, each after the previous one has
			 * been acknowledged.
			 */
			TASKS.add(this);

			// run executes on the event thread. The modal dialog pumps events, so tasks posted
			// meanwhile run nested, see a size above 1, and just stay queued. Only the task that
			// found the queue empty displays anything.
			if (TASKS.size() == 1) {
				// The task is removed only after its dialog closes. That keeps the queue non-empty
				// while it is shown.
				TASKS.element().displayMessage();
				TASKS.remove();

				// Drains the messages that nested tasks queued while earlier dialogs were open, in
				// posting order.
				while (TASKS.size() != 0) {
					TASKS.element().displayMessage();
					TASKS.remove();
				}
			}
		}
		
		/**
		 * <p>Displays the message specified by this MessageTask object
		 * and then closes the message after it has been ACKed by the user.
		 * The message title, message, and message type are specified through
		 * the constructor.</p>
		 */
		protected void displayMessage() {
			JOptionPane.showMessageDialog(parent_frame, m_message, m_title,
			m_messageType);
		}
	}
}
