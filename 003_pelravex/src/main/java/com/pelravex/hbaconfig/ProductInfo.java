package com.pelravex.hbaconfig;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.jar.AppComponent;
import com.pelravex.version.VersionNumber;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

/**
 * What the About box and the contact information tell about the product. The versions come from
 * the component records (serialized {@link AppComponent}s) under {@link AppComponent#LOCATION} on
 * the class path; the configuration GUI's own record is "HBAConfig".
 */
public final class ProductInfo
{
   /** The component records read, by name; the GUI's own comes first. */
   private static final String[] COMPONENTS = { "HBAConfig" };

   private static List<AppComponent> components;

   private ProductInfo()
   {
   }

   public static String getModuleName()
   {
      return HBAConfigApp.getOemProperty("Frame.Text", "ATTO ConfigTool");
   }

   /** The GUI's version, or "Unknown" without its component record. */
   public static String getVersionString()
   {
      for (AppComponent c : getComponentVersions())
      {
         if (COMPONENTS[0].equals(c.getName()))
         {
            VersionNumber v = c.getVersion();
            if (v != null)
            {
               return v.toString();
            }
         }
      }
      return "Unknown";
   }

   public static String getCopyrightString()
   {
      return "Copyright \u00a9 Example Storage Corp. All rights reserved.";
   }

   public static ImageIcon getIcon()
   {
      return ImageCache.getAttoIcon();
   }

   /** The component records found; each is read once. */
   public static synchronized List<AppComponent> getComponentVersions()
   {
      if (components == null)
      {
         List<AppComponent> list = new ArrayList<AppComponent>();
         for (String name : COMPONENTS)
         {
            AppComponent c = read(name);
            if (c != null)
            {
               list.add(c);
            }
         }
         components = Collections.unmodifiableList(list);
      }
      return components;
   }

   private static AppComponent read(String name)
   {
      InputStream in = ProductInfo.class.getClassLoader().getResourceAsStream(AppComponent.LOCATION + name);
      if (in == null)
      {
         return null;
      }
      try
      {
         ObjectInputStream ois = new ObjectInputStream(in);
         try
         {
            return (AppComponent) ois.readObject();
         }
         finally
         {
            ois.close();
         }
      }
      catch (IOException | ClassNotFoundException | ClassCastException e)
      {
         Logger.getLogger("com.pelravex.hbaconfig").log(Level.WARNING,
            "The version record " + name + " cannot be read.", e);
         return null;
      }
   }
}
