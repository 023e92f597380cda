/*
 * Supplies the fallback Desktop, built on AWT and Swing. beep uses the default toolkit, and
 * showMessageDialog wraps the message in HTML and queues a JOptionPane dialog for the Swing event
 * thread. The dialog appears only after the method has returned.
 */
package com.pelravex.management.server.platform.desktop;

import com.pelravex.attomgtd.desktop.DesktopException;

import java.awt.Component;
import java.awt.Toolkit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DefaultDesktop extends Desktop {
   private static final class MessageDialogProducer implements Runnable {
      private final Object m_message;
      private final int m_messageType;
      private final Component m_parent;
      private final String m_title;
      public MessageDialogProducer(
         final Component parent, final Object message, final String title, final int messageType
      ) {
         m_parent = parent;
         m_message = message;
         m_title = title;
         m_messageType = messageType;
      }
      /**
       * Runs on the event dispatch thread; the null parent used by showMessageDialog centers the
       * dialog on screen.
       */
      public void run() {
         JOptionPane.showMessageDialog(m_parent, m_message, m_title, m_messageType);
      }
   }
   private static final Toolkit TOOLKIT = Toolkit.getDefaultToolkit();
   DefaultDesktop() {}
   @Override public void beep() throws DesktopException {
      TOOLKIT.beep();
   }
   @Override public void showMessageDialog(
      final String message, final String title, final int messageType
   ) throws DesktopException {
      try {
         // The atomic group tries "\r\n" first, so a CRLF pair becomes one <br> rather than two.
         // The fixed paragraph width makes Swing's HTML renderer wrap long text instead of
         // producing a very wide dialog.
         final String formattedMessage =
            "<html><p width=\"300\">" +
            message.replaceAll("(?>\\r\\n|\\n|\\r|\\u0085|\\u2028|\\u2029)", "<br>") +
            "</p></html>";
         // Only failures in building the text or in queuing the task reach the catch below, for
         // example a NullPointerException from a null message; anything that fails while the
         // dialog is shown does not.
         SwingUtilities.invokeLater(new MessageDialogProducer(null, formattedMessage, title, messageType));
      }
      catch (RuntimeException exception) {
         throw new DesktopException(exception);
      }
   }
}
