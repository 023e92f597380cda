/*
 * Shows an installer panel where the user either loads a serialized registration file or types
 * customer, company, serial and authorization values, and checks them with a LicenseManager before
 * the installer moves on. setupUI builds the manager from the installer's license-key variable,
 * and readRegistration compares each file's product against that same key, so setupUI must run
 * before a file is read or a check is made. The Browse button and the drag-and-drop target both
 * lead into readRegistration, which only fills the four text fields. okToContinue later reads
 * those fields, passes company and serial to the manager and tests the authorization code.
 */
package com.pelravex.iacustomcode;

import com.pelravex.util.LicenseManager;
import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.Color;
import java.awt.Font;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * This class creates the entry panel that allows authorization
 * codes to be entered.
 */
public class AuthorizationPanel extends CustomCodePanel {
    /**
     * Bold 12-point font shared by every field label in both sub-panels.
     */
    private final Font font = new Font("Dialog", Font.BOLD, 12);

    /**
     * Package-private and only shows the path of the chosen file; okToContinue never reads it, so
     * typing a path here loads nothing.
     */
    final JTextField filepath = new JTextField();
    private final JTextField username = new JTextField();
    private final JTextField company = new JTextField();
    private final JTextField authorization = new JTextField();
    private final JTextField serialNum = new JTextField();

    /**
     * Created in setupUI; okToContinue dereferences it, so that check must not be reached before
     * setupUI has run.
     */
    private LicenseManager license;
    /**
     * Product key substituted from the installer's variables; readRegistration refuses any file
     * whose product differs from it.
     */
    private String licenseKey;
    
    /**
     * The default constructor for the AuthorizationPanel.  This
     * constructor sets up the user interface for the class.
     */
    public AuthorizationPanel()
    {
        // GridBagLayout stacks three rows: the wrapped instruction text, the file chooser panel
        // and the panel of entry fields.
        this.setLayout( new GridBagLayout() );

        // Two-pixel inner margins on the four hand-entered fields; filepath keeps its default
        // margin.
        username.setMargin( new Insets( 2, 2, 2, 2 ) );
        company.setMargin( new Insets( 2, 2, 2, 2 ) );
        authorization.setMargin( new Insets( 2, 2, 2, 2 ) );
        serialNum.setMargin( new Insets( 2, 2, 2, 2 ) );

        JTextArea message = new JTextArea( "Visit http://www.vendor.example/license.html to apply for "
                                           + "an authorization code.  "
                                           + "Then either select the registration file sent to the provided "
                                           + "email address or enter the requested information EXACTLY "
                                           + "as it was provided to complete the registration process." );
        // Read-only, word-wrapped text, so the instructions reflow with the panel width instead of
        // forcing the panel wider.
        message.setEditable( false );
        message.setLineWrap( true );
        message.setWrapStyleWord( true );
        message.setBorder( BorderFactory.createLineBorder( Color.GRAY ) );
        
        JPanel file = new JPanel( new GridBagLayout() );
        // Sub-panels copy this panel's background so they do not show a different default panel
        // color.
        file.setBackground( this.getBackground() );
        JLabel fileLabel = new JLabel( "Registration File:" );
        JButton br = new JButton( new AbstractAction( "Browse" )
	{
            public void actionPerformed( ActionEvent ae )
            {
                // The frame from the installer's GUI service is used as the parent of the file
                // dialog.
                GUIAccess gui = (GUIAccess)customCodePanelProxy.getService( GUIAccess.class );
                FileDialog dlg = new FileDialog( gui.getFrame(), "Registration File", FileDialog.LOAD );
                dlg.setModal( true );
                // Because the dialog is modal, setVisible blocks until the user picks a file or
                // cancels, so the lines below see the final choice.
                dlg.setVisible( true );
                // the dialog was cancelled
                if ( dlg.getFile() == null )
                {
                    return;
                }
                // FileDialog returns the directory and file name separately; they are joined into
                // an absolute path shown in filepath before the file is parsed.
                File registrationFile = new File( dlg.getDirectory(), dlg.getFile() );
                filepath.setText( registrationFile.getAbsolutePath() );
                readRegistration( registrationFile );
	    }
        } );
        br.setBackground( this.getBackground() );
        fileLabel.setFont( font );
	
        // Drop target on filepath that accepts copy drags; the trailing true makes it active
        // immediately.
        filepath.setDropTarget( new DropTarget( filepath, DnDConstants.ACTION_COPY,
                                                new DropTargetAdapter() {
                        @SuppressWarnings( "unchecked" )
                        public void drop( DropTargetDropEvent dtde )
                        {
                            // Only drops that offer a list of files are taken; text or other
                            // flavors are rejected and the field stays unchanged.
                            if (  !dtde.getTransferable().isDataFlavorSupported(  DataFlavor.javaFileListFlavor ) )
                            {
                                dtde.rejectDrop();
                                return;
                            }
                            else
                            {
                                dtde.acceptDrop( DnDConstants.ACTION_COPY );
                                try
                                {
                                    Object transfer = dtde.getTransferable().getTransferData(  DataFlavor.javaFileListFlavor );
                                    // The drop is reported complete as soon as the data is
                                    // fetched, before the file is parsed, so an unreadable file
                                    // still counts as a finished drop.
                                    dtde.dropComplete( true);
                                    // Only the first file of a multi-file drop is used; an empty
                                    // list throws here and, like any other failure in this block,
                                    // is only printed to the error stream.
                                    File registrationFile = ((List<File>)transfer).get( 0 );
                                    filepath.setText( registrationFile.getAbsolutePath() );
                                    readRegistration( registrationFile );
                                }
                                catch ( Exception ex )
                                {
                                    ex.printStackTrace();
				}
                            }
			}
                    },
                    true ) );
        // Label in column 0; the field in column 1 has weightx 1.0 and takes all spare width;
        // Browse sits in column 1 of the next row, aligned east under the field.
        file.add( fileLabel, new GridBagConstraints( 0, 1, 1, 1, 0, 0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets( 2, 0, 2, 5 ), 0, 0 ) );
        file.add( filepath, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.HORIZONTAL,
                                                    new Insets( 3, 5, 3, 0 ), 0, 0 ) );
        file.add( br, new GridBagConstraints( 1, 2, 1, 1, 0, 0,
                                              GridBagConstraints.EAST,
                                              GridBagConstraints.NONE,
                                              new Insets( 2, 0, 2, 5 ), 0, 0 ) );
	
        JPanel info = new JPanel( new GridBagLayout() );
        info.setBackground( this.getBackground() );
        
        JLabel userlabel = new JLabel( "Customer Name:" );
        userlabel.setFont( font );
        // Each row of info puts a fixed-size label in column 0 and a horizontally stretching field
        // in column 1, rows 1 to 4 in the order customer, company, serial, authorization.
        info.add( userlabel, new GridBagConstraints( 0, 1, 1, 1, 0, 0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets( 2, 0, 2, 5 ), 0, 0 ) );
        info.add( username, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.HORIZONTAL,
                                                    new Insets( 3, 5, 3, 0 ), 0, 0 ) );
	
        JLabel companyLabel = new JLabel( "Company Name:" );
        companyLabel.setFont( font );
        info.add( companyLabel, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.WEST,
                                                        GridBagConstraints.NONE,
                                                        new Insets( 2, 0, 2, 5 ), 0, 0 ) );
        info.add( company, new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets( 3, 5, 3, 0 ), 0, 0 ) );
	
        JLabel serialLabel = new JLabel( "Serial Number:" );
        serialLabel.setFont( font );
        info.add( serialLabel, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0,
                                                       GridBagConstraints.WEST,
                                                       GridBagConstraints.NONE,
                                                       new Insets( 2, 0, 2, 5 ), 0, 0 ) );
        info.add( serialNum, new GridBagConstraints( 1, 3, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets( 3, 5, 3, 0 ), 0, 0 ) );
	
        JLabel authLabel = new JLabel( "Authorization Code:" );
        authLabel.setFont( font );
        info.add( authLabel, new GridBagConstraints( 0, 4, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets( 2, 0, 2, 5 ), 0, 0 ) );
        info.add( authorization, new GridBagConstraints( 1, 4, 1, 1, 1.0, 0.0,
                                                         GridBagConstraints.WEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         new Insets( 3, 5, 3, 0 ), 0, 0 ) );  

        // The message spans two columns with no vertical weight; the file and info panels each get
        // weighty 0.5, so extra height is split equally between them.
        this.add( message, new GridBagConstraints( 0, 0, 2, 1, 1.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets( 0, 0, 2, 0 ), 0, 0 ) );
        this.add( file , new GridBagConstraints(0, 1, 1, 1, 1.0, 0.5,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.BOTH,
                                                new Insets(2,0,2,0),0,0));
	
        this.add( info , new GridBagConstraints(0, 2, 1, 1, 1.0, 0.5,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.BOTH,
                                                new Insets(2,0,0,0),0,0));
    }
    
    /*
     * Creates the license manager for the product's license key on first use.
     */
    public boolean setupUI(CustomCodePanelProxy ccpp)
    {
        // The manager is built only on the first call; later calls keep the first key. The method
        // returns true in every case.
        if (this.license == null)
        {
            // substitute resolves the installer variable $LICENSE_KEY$ to its current value.
            licenseKey = ccpp.substitute("$LICENSE_KEY$");
            this.license = new LicenseManager(licenseKey);
        }
        return true;
    }
    
    public void panelIsDisplayed()
    {
        GUIAccess gui = (GUIAccess)customCodePanelProxy.getService( GUIAccess.class );
    }
    
    /**
     * The method tests the information entered to ensure that the
     * authorization can be deemed to have been entered correctly.  If
     * the information is valid then the process continues.  Otherwise
     * a dialog will appear to inform the user of the problem.
     */
    public boolean okToContinue()
    {
        // ok is cleared only for a blank field or a rejected code; setter failures return false at
        // once instead.
        boolean ok = true;
        GUIAccess gui = (GUIAccess)customCodePanelProxy.getService( GUIAccess.class );
        String user = username.getText();
        String company = this.company.getText();
        String authCode = authorization.getText();
        String serial = serialNum.getText();
        // Any blank field fails silently: the method returns false with no dialog, leaving the
        // user on the panel without a message.
        if (user != null && !user.equals("") &&
            company != null && !company.equals("") &&
            authCode != null && !authCode.equals("") &&
            serial != null && !serial.equals(""))
        {
            // Company is set before serial; each setter's exception message is shown in a modal
            // dialog naming the field, and the method returns false without trying the later
            // steps.
            try
            {
                this.license.setCompany(company);
            }
            catch (Exception e)
            {
                ZGStandardDialog zgDialog = new ZGStandardDialog(gui.getFrame(), 
                                                                 "Input Error", "Company: " + e.getMessage());
                zgDialog.setCancelButtonVisible(false);
                zgDialog.setDetailsButtonVisible(false);
                zgDialog.setModal(true);
                zgDialog.setVisible(true);
                return false;
            }
            try
            {
                this.license.setSerialNumber(serial);
            }
            catch (Exception e)
            {
                ZGStandardDialog zgDialog = new ZGStandardDialog(gui.getFrame(), 
                                                                 "Input Error", "Serial number: " + e.getMessage());
                zgDialog.setCancelButtonVisible(false);
                zgDialog.setDetailsButtonVisible(false);
                zgDialog.setModal(true);
                zgDialog.setVisible(true);
                return false;
            }
            
            // The authorization code is tested only after both setters have accepted their values;
            // a rejected code shows an error dialog and clears ok, while a valid one is only
            // logged.
            if (this.license.isValid(authCode))
            {
                System.out.println("Code is valid...");
            }
	    else
            {
                JOptionPane.showMessageDialog( gui.getFrame(), "Invalid authorization", "Error", JOptionPane.ERROR_MESSAGE );
                ok = false;
            }
        }
        else
        {
            ok = false;
        }
	return ok;
    }
    
    /**
     * The method read the passed file and populates the fields of the
     * screen.  If the file cannot be parsed properly an appropriate
     * error dialog will be presented.
     * 
     * @param file the registration file.
     */
    final void readRegistration( File file )
    {
        // This frame is the parent of every error dialog shown below.
        GUIAccess gui = (GUIAccess)customCodePanelProxy.getService( GUIAccess.class );
        ObjectInputStream ois = null;
	try
        {
            // The anonymous subclass overrides resolveClass so every class descriptor in the
            // stream is checked by isRegistrationClass before it is loaded; any other class stops
            // the read with InvalidClassException, which the generic handler below reports.
            ois = new ObjectInputStream( new FileInputStream( file ) )
            {
                protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
                {
                    if ( !isRegistrationClass( desc.getName() ) )
                    {
                        throw new InvalidClassException( desc.getName(), "Unexpected class in registration file" );
                    }
                    return super.resolveClass( desc );
                }
            };
            // The first object must be a LicenseManager.License; any other allowed type fails the
            // cast and lands in the generic catch.
            LicenseManager.License lic  = (LicenseManager.License)ois.readObject();
            // The product must equal licenseKey exactly; on a mismatch both values are logged and
            // the fields are left untouched.
            if (lic.getProduct().equals(licenseKey) == false)
            {
                System.err.println("Found " + lic.getProduct()+ ", expected "+ licenseKey);
                JOptionPane.showMessageDialog( gui.getFrame(), "The specified registration file is not for this product", "Error", JOptionPane.ERROR_MESSAGE );
            }
            else
            {
                // Fields are filled but not validated here; validation waits for okToContinue.
                this.username.setText( lic.getCustomer() );
                this.company.setText( lic.getCompany() );
                this.serialNum.setText( lic.getSerial() );
                this.authorization.setText( lic.getAuthorization() );
            }
	}
	catch ( FileNotFoundException ex )
        {
            // Raised when the chosen file cannot be opened for reading.
            ex.printStackTrace();
            JOptionPane.showMessageDialog( gui.getFrame(), "The specified file does not exist", "Error", JOptionPane.ERROR_MESSAGE );
	}
	catch ( StreamCorruptedException ex )
        {
            // Raised when the stream lacks a valid serialization header, for example when a plain
            // text file is chosen.
            ex.printStackTrace();
            JOptionPane.showMessageDialog( gui.getFrame(), "The specified file is not a valid registration file", "Error", JOptionPane.ERROR_MESSAGE );
	}
	catch ( Exception ex )
        {
            // Catch-all for rejected classes, failed casts, unknown classes, other read errors and
            // a null product from the license.
            ex.printStackTrace();
            JOptionPane.showMessageDialog( gui.getFrame(), "Unable to read the registration file", "Error", JOptionPane.ERROR_MESSAGE );
	}
        finally
        {
            try
            {
                // ois stays null when the file could not be opened, so close is guarded; a failing
                // close is ignored because the read has already finished or failed.
                if (ois != null)
                {
                    ois.close();
                }
            }
            catch (IOException ioe)
            {}
        }
    }

    /**
     * Tells whether a class named in a registration file may be read.
     */
    private static boolean isRegistrationClass( String name )
    {
        // Strips the array prefix and trailing semicolon, so "[[Ljava.lang.String;" becomes
        // "java.lang.String" and "[I" becomes "I".
        String element = name.replaceFirst( "^\\[+L?", "" ).replace( ";", "" );
        String manager = LicenseManager.class.getName();
        // A one-character element after a leading "[" marks a primitive array such as "[B" and is
        // allowed; otherwise only LicenseManager, names starting with LicenseManager plus "$", and
        // names starting with "java.lang." or "java.util." pass, which includes their subpackages.
        return ( name.startsWith( "[" ) && element.length() == 1 )
            || element.equals( manager )
            || element.startsWith( manager + "$" )
            || element.startsWith( "java.lang." )
            || element.startsWith( "java.util." );
    }
}
