package com.pelravex.hbaconfig;

import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.AttoNetworkController;
import com.pelravex.hba.AttoSerialBusController;

import java.awt.EventQueue;
import java.awt.SplashScreen;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the configuration GUI: builds the main frame on the event dispatch thread, shows it and
 * starts the welcome animation.
 * <p>
 * OEM builds set the system property {@code com.pelravex.hbaconfig.oem} to the resource name of
 * their branding properties, resolved like the branding images (relative to this package unless
 * it starts with "/"). Without it, every OEM property is absent.
 */
public final class HBAConfigApp
{
   private static final Logger LOG = Logger.getLogger("com.pelravex.hbaconfig");

   /** The OEM branding properties; empty when there are none. */
   private static final Properties OEM = loadOemProperties();

   private HBAConfigApp()
   {
   }

   /**
    * Returns the OEM branding value of the key, or the default when the OEM gives none.
    *
    * @param key the property key, e.g. "Frame.Text".
    * @param dflt the value when the property is absent; may be null.
    * @return the value.
    */
   public static String getOemProperty(String key, String dflt)
   {
      return OEM.getProperty(key, dflt);
   }

   /**
    * Tells that the main frame's parts are built: the start-up splash screen, if the JVM shows
    * one, is closed.
    */
   static void signalFrameReady()
   {
      SplashScreen splash = null;
      try
      {
         splash = SplashScreen.getSplashScreen();
      }
      catch (UnsupportedOperationException headless)
      {
         // no splash screen without a display
      }
      if (splash != null && splash.isVisible())
      {
         splash.close();
      }
   }

   private static Properties loadOemProperties()
   {
      Properties props = new Properties();
      String resource = System.getProperty("com.pelravex.hbaconfig.oem");
      if (resource != null && resource.length() != 0)
      {
         InputStream in = HBAConfigApp.class.getResourceAsStream(resource);
         if (in == null)
         {
            LOG.warning("The OEM properties " + resource + " were not found.");
         }
         else
         {
            try
            {
               props.load(in);
            }
            catch (IOException ioe)
            {
               LOG.log(Level.WARNING, "The OEM properties " + resource + " cannot be read.", ioe);
            }
            finally
            {
               try
               {
                  in.close();
               }
               catch (IOException ignored)
               {
               }
            }
         }
      }
      return props;
   }

   /**
    * Loads the adapter families, then shows the main frame, centred on the screen.
    *
    * @param args not used.
    */
   public static void main(String[] args) throws ClassNotFoundException
   {
      // The adapter families register their device and driver factories when their classes
      // load, before any host is probed.
      Class.forName(AttoMassStorageController.class.getName());
      Class.forName(AttoSerialBusController.class.getName());
      Class.forName(AttoNetworkController.class.getName());
      EventQueue.invokeLater(new Runnable()
      {
         public void run()
         {
            HBAConfigMainFrame frame = new HBAConfigMainFrame();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            frame.animateWelcomePanel();
         }
      });
   }
}
