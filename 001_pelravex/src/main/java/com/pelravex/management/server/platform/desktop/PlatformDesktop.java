package com.pelravex.management.server.platform.desktop;

import com.pelravex.attomgtd.desktop.DesktopException;

/**
 * Sends beep and showMessageDialog straight to native methods, so the matching native library must
 * be loaded before either is called. Its message-type constants hold the same values as
 * JOptionPane's, so the same messageType argument works with either Desktop.
 */
public class PlatformDesktop extends Desktop {
   /**
    * Each constant equals the JOptionPane constant of the same name, which is what lets callers
    * pass one value to either implementation.
    */
   public static final int ERROR_MESSAGE = 0;
   public static final int INFORMATION_MESSAGE = 1;
   public static final int PLAIN_MESSAGE = -1;
   public static final int QUESTION_MESSAGE = 3;
   public static final int WARNING_MESSAGE = 2;
   public static native void nativeBeep() throws DesktopException;
   private static native void nativeShowMessageDialog(
      String message, String title, int messageType
   ) throws DesktopException;
   PlatformDesktop() {}
   @Override public void beep() throws DesktopException {
      nativeBeep();
   }
   @Override public void showMessageDialog(
      final String message, final String title, final int messageType
   ) throws DesktopException {
      nativeShowMessageDialog(message, title, messageType);
   }
}
