package com.pelravex.hbaconfig;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * A file dialog for choosing a file to open or to save, with file filters.
 */
public class FileChooserProxy
{
   /** A filter of the files shown. */
   public abstract static class Filter extends javax.swing.filechooser.FileFilter
   {
   }

   private final Component parent;
   private final JFileChooser chooser = new JFileChooser();

   private FileChooserProxy(Component parent)
   {
      this.parent = parent;
   }

   public static FileChooserProxy newInstance(Component parent)
   {
      return new FileChooserProxy(parent);
   }

   /** 0 opens a file, 1 saves one, as in {@link JFileChooser}. */
   public void setDialogType(int type)
   {
      chooser.setDialogType(type);
   }

   public void setDialogTitle(String title)
   {
      chooser.setDialogTitle(title);
   }

   public void setAcceptAllFileFilterUsed(boolean used)
   {
      chooser.setAcceptAllFileFilterUsed(used);
   }

   /** Adds a filter of the files shown; folders are shown whatever it says, to move between them. */
   public void addChoosableFileFilter(final Filter filter)
   {
      chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter()
      {
         @Override public boolean accept(File f)
         {
            return f.isDirectory() || filter.accept(f);
         }

         @Override public String getDescription()
         {
            return filter.getDescription();
         }
      });
   }

   /** Shows the dialog; 0 when a file was chosen. */
   public int showDialog()
   {
      return chooser.showDialog(parent, null);
   }

   public File getSelectedFile()
   {
      return chooser.getSelectedFile();
   }
}
