/*
 * Declares beep and showMessageDialog and hands out one process-wide implementation. The
 * implementation is chosen once, when getInstance is first called, from the OperatingSystem
 * checks.
 */
package com.pelravex.management.server.platform.desktop;

import com.pelravex.attomgtd.desktop.DesktopException;
import com.pelravex.system.OperatingSystem;

public abstract class Desktop {
   /**
    * Holder class, so that the operating-system check runs at class initialization on the first
    * getInstance call and only once.
    */
   private static final class Singleton {
      private static final Desktop INSTANCE;
      static {
         final OperatingSystem operatingSystem = OperatingSystem.getInstance();
         INSTANCE =
            operatingSystem.isMacOSX() || (operatingSystem.isWindows() && operatingSystem.getValue() >= 4)
               ? new PlatformDesktop() : new DefaultDesktop();
      }
   }
   public static Desktop getInstance() {
      return Singleton.INSTANCE;
   }
   protected Desktop() {}
   public abstract void beep() throws DesktopException;
   public abstract void showMessageDialog(
      String message, String title, int messageType
   ) throws DesktopException;
}
