package com.pelravex.hbaconfig;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.swing.JOptionPane;

/**
 * An error to report to the user: a title, a message and the exception behind it.
 */
public class ErrorInfo
{
   private final String title;
   private final String message;
   private final Throwable cause;

   public ErrorInfo(String title, String message, Throwable cause)
   {
      this.title = title;
      this.message = message;
      this.cause = cause;
   }

   /**
    * The error of a failed connection to the agent at the address. The message says what went
    * wrong in words the user can act on, followed by the exception's own message where that
    * adds something.
    */
   public static ErrorInfo newConnectError(InetSocketAddress sa, Throwable cause)
   {
      String host = sa.getHostString();
      String agent = "the agent on " + host + " (port " + sa.getPort() + ")";
      String msg;
      if (cause instanceof UnknownHostException)
      {
         msg = "The host " + host + " could not be found. Check the host name or address.";
      }
      else if (cause instanceof ConnectException)
      {
         msg = "Unable to connect to " + agent + ". Check that the agent is running on the " +
            "host and that the port is the agent's.";
      }
      else if (cause instanceof NoRouteToHostException)
      {
         msg = "The host " + host + " cannot be reached over the network.";
      }
      else if (cause instanceof SSLException)
      {
         msg = "A secure connection to " + agent + " could not be established: " +
            cause.getMessage();
      }
      else
      {
         String detail = cause != null ? cause.getMessage() : null;
         msg = "Unable to connect to " + agent + "." + (detail != null ? " " + detail : "");
      }
      return new ErrorInfo("Connection Error", msg, cause);
   }

   public String getTitle()
   {
      return title;
   }

   public String getMessage()
   {
      return message;
   }

   public Throwable getCause()
   {
      return cause;
   }

   /** Shows the error in a modal dialog over the application's frame; call on the event thread. */
   public void showDialogBox()
   {
      JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                                    "<html><body style='width: 320px'>" + message + "</body></html>",
                                    title,
                                    JOptionPane.ERROR_MESSAGE);
   }
}
