/*
 * Shows contact details in a titled panel: the product icon, then one centered label per text
 * line, then a hyperlink built from the WebAddress OEM property. The lines are fixed built-in text
 * unless the system property com.pelravex.hbaconfig.oem is set; in that case they are read from
 * OEM properties through HBAConfigApp.getOemProperty.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.gui.Hyperlink;
import com.pelravex.hbaconfig.HBAConfigApp;
import com.pelravex.hbaconfig.ProductInfo;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class ContactPanel extends JPanel
{
    private static final ImageIcon ICON = ProductInfo.getIcon();

    public ContactPanel()
    {
        setLayout( new GridBagLayout() );
        setBorder( new TitledBorder( BorderFactory.createEtchedBorder( Color.white,
         new Color( 134, 134, 134 ) ), "Contact Information" ) );

        GridBagConstraints gbc = new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
         GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 );
        // The icon is placed at fixed row 0; the text lines use gridy RELATIVE, so each one stacks
        // below the previous component in column 0.
        add( new JLabel( ICON ), new GridBagConstraints( 0, 0, 1, 1, 0, 0,
         GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        String[] info = getCompanyInfo();
        for (int i = 0; i < info.length; i++) {
            add( new JLabel( info[i] ), gbc );
        }
        String webAddress = HBAConfigApp.getOemProperty( "WebAddress", "http://www.vendor.example" );
        if (webAddress != null) {
            // The link is added only when the lookup returns a non-null address.
            add( new Hyperlink( webAddress ), gbc );
        }
    }


    /**
     * Without the OEM property set, returns the fixed lines. Otherwise it returns Company, then
     * Address0, Address1 and so on up to the first missing index, then Phone, skipping any value
     * that is null.
     */
    private static String[] getCompanyInfo()
    {
        if (System.getProperty( "com.pelravex.hbaconfig.oem" ) == null) {
            return new String[] {
                "Example Storage Corp.",
                "100 Sample Way",
                "Springfield, ST 00000",
                "<html><body><b><u>Technical Support:</u></b></body</html>",
                "555-0100 x100",
                "support@vendor.example"
            };
        }
        else {
            List infoLines = new ArrayList();
            String line = HBAConfigApp.getOemProperty( "Company", null );
            if (line != null) {
                infoLines.add( line );
            }
            // Scanning stops at the first gap. Example: with Address0 and Address2 set but
            // Address1 missing, only Address0 is shown.
            for (int i = 0; ; i++) {
                line = HBAConfigApp.getOemProperty( "Address" + i, null );
                if (line != null) {
                    infoLines.add( line );
                }
                else {
                    break;
                }
            }
            line = HBAConfigApp.getOemProperty( "Phone", null );
            if (line != null) {
                infoLines.add( line );
            }
            // The raw list is given a String array to fill, so the cast to String[] succeeds.
            return (String[])infoLines.toArray( new String[infoLines.size()] );
        }
    }
}
