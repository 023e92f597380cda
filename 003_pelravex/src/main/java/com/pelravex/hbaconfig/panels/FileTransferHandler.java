/*
 * Handles a single file dropped or pasted onto a component by writing its absolute path into a
 * text field. The Java file-list flavor is accepted everywhere. On Linux, a text/uri-list string
 * is also accepted, and the first usable file URI in it is taken. checkFile and importFile are
 * package-private steps a subclass can override to change which files pass and where they go.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.system.OperatingSystem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

class FileTransferHandler extends TransferHandler
{
    /**
     * Null on anything but Linux, so every use checks for null first.
     */
    private static DataFlavor URI_LIST_FLAVOR;

    static {
        try {
            if (OperatingSystem.getLocalInstance().isLinux()) {
                URI_LIST_FLAVOR = new DataFlavor( "text/uri-list;class=java.lang.String" );
            }
            else {
                URI_LIST_FLAVOR = null;
            }
        }
        catch (ClassNotFoundException cnfe) {
            // The DataFlavor constructor declares ClassNotFoundException for its representation
            // class; here it is rethrown as an InternalError with the cause kept, which makes
            // class initialization fail.
            throw (Error)new InternalError( cnfe.getMessage() ).initCause( cnfe );
        }
    }


    /**
     * Returns true as soon as any offered flavor is the file list, or the uri-list where that is
     * enabled.
     */
    @Override public boolean canImport( JComponent comp,
                                        DataFlavor[] flavors )
    {
        for (int i = 0; i < flavors.length; i++) {
            if (DataFlavor.javaFileListFlavor.equals( flavors[i] )) {
                return true;
            }
            if (URI_LIST_FLAVOR != null && URI_LIST_FLAVOR.equals( flavors[i] )) {
                return true;
            }
        }
        return false;
    }


    @Override public boolean importData( JComponent comp, Transferable t )
    {
        File file = null;
        try {
            // The file list is tried before the uri-list. Only a list holding exactly one File is
            // used; dropping two files leaves file null and the import returns false.
            if (t.isDataFlavorSupported( DataFlavor.javaFileListFlavor )) {
                List<?> files = (List<?>)t.getTransferData( DataFlavor.javaFileListFlavor );
                Object first;
                if (files.size() == 1 && (first = files.get( 0 )) instanceof File) {
                    file = (File)first;
                }
            }
            else if (URI_LIST_FLAVOR != null && t.isDataFlavorSupported( URI_LIST_FLAVOR )) {
                file = getFileFromUriList( (String)t.getTransferData( URI_LIST_FLAVOR ) );
            }
        }
        catch (IOException ioe) { ioe.printStackTrace(); }
        catch (UnsupportedFlavorException e) { e.printStackTrace(); }

        // Read failures are printed and leave file null, so they end as a false return rather than
        // an exception.
        if (file != null && checkFile( file )) {
            return importFile( comp, file );
        }

        return false;
    }


    boolean checkFile( File file )
    {
        return file.isFile();   // by default, user must select a valid file
    }


    boolean importFile( JComponent component, File file )
    {
        // Only text fields can receive the path; any other component makes the import return
        // false.
        if (component instanceof JTextField) {
            ((JTextField)component).setText( file.getAbsolutePath() );
            return true;
        }
        else {
            return false;           
        }
    }

    
    /**
     * Splits on CR and LF and skips lines starting with "#". Returns a File for the first line
     * that File(URI) accepts, meaning an absolute file-scheme URI. Example: a comment line, then a
     * non-file URI, then a file URI gives the File for the third line, because the second throws
     * IllegalArgumentException and is skipped.
     */
    private static File getFileFromUriList( String list )
    {
        StringTokenizer st = new StringTokenizer( list, "\r\n" );
        while (st.hasMoreElements()) {
            String line = st.nextToken();
            if (!line.startsWith( "#" )) {
                try {
                    return new File( new URI( line ) );
                }
                catch (URISyntaxException e) { }
                catch (IllegalArgumentException e) { }
            }
        }
        // Reached when no line forms a usable file URI, including an empty list.
        return null;
    }
}
