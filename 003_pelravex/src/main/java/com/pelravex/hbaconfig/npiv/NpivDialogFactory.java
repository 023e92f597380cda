/*
 * Builds the dialog that creates an NPIV virtual port. newCreateDialog makes two masked fields for
 * the node and port WWNs. newPanel lays them out, sets their hex mask, and uses primeNames to fill
 * them with a pair generated by the NpivManager. A document listener enables Create only while
 * both fields parse. Create reads the WwnProxy values from the fields and hands them to okAction,
 * which asks the manager to create the port, logs the outcome and shows an error box on failure.
 */
package com.pelravex.hbaconfig.npiv;

import com.pelravex.hba.WWNImpl;
import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hba.npiv.NpivNamePair;
import com.pelravex.hbaconfig.raid.InfoPanelFactory;
import com.pelravex.system.device.WWN;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

class NpivDialogFactory extends InfoPanelFactory
{
    /**
     * Logger.getLogger returns one shared instance per name, so these status messages go wherever
     * that named logger is configured to send them.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    private static final NpivDialogFactory INSTANCE = new NpivDialogFactory();

	// top, left, bottom, right
	private static final Insets kLeftInsets = new Insets(6, 20, 6, 4);
	private static final Insets vRightInsets = new Insets(6, 4, 6, 35);
	
    public static NpivDialogFactory getInstance()
    {
    	return INSTANCE;
    }

    @SuppressWarnings("serial")
	public JDialog newCreateDialog(final NpivManager manager)
    {
    	// The formatters start without a mask, and newPanel sets it, so the fields are ready only
    	// after newPanel runs.
    	final JFormattedTextField nodeName = new JFormattedTextField(new MaskFormatter());
    	final JFormattedTextField portName = new JFormattedTextField(new MaskFormatter());
    	
    	JPanel panel = newPanel(manager, nodeName, portName);

    	AbstractAction okAction = new AbstractAction("Create")
        {
			public void actionPerformed(ActionEvent e)
			{
				// Both values are cast to WwnProxy, the type primeNames stores in the fields.
				WWN node = ((WwnProxy)nodeName.getValue()).getWwn();
				WWN port = ((WwnProxy)portName.getValue()).getWwn();

				okAction(manager, node, port, e);
			}
        };

        DocumentListener dl = new DocumentListener()
        {
            // Each insertion re-parses both fields. stringToValue throws ParseException while
            // either text fails the mask, which disables Create, and once both parse Create is
            // enabled again. Only insertions run this check.
            public void insertUpdate(DocumentEvent e)
            {
            	try
            	{
            		nodeName.getFormatter().stringToValue(nodeName.getText());
            		portName.getFormatter().stringToValue(portName.getText());
            		okAction.setEnabled(true);
            	}
            	catch (ParseException pe)
                {
                	okAction.setEnabled(false);
                }
            }

            public void removeUpdate(DocumentEvent e)
            {
            }

            public void changedUpdate(DocumentEvent e)
            {
            }
        };
        
        // The listeners are attached after newPanel has filled in the default names, so those
        // first values skip the check and Create starts enabled, the AbstractAction default.
        portName.getDocument().addDocumentListener(dl);
        nodeName.getDocument().addDocumentListener(dl);
        
        MouseAdapter ma = new MouseAdapter()
        {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only single clicks move the caret; double and triple clicks keep the field's
				// default handling.
				if (e.getClickCount() != 1) return;
				// The click point is turned into a character offset, and the clicked field's caret
				// is moved there.
				int col = nodeName.viewToModel(e.getPoint());
				((JTextField)e.getSource()).setCaretPosition(col);
			}
        };
        
        portName.addMouseListener(ma);
        nodeName.addMouseListener(ma);
        
        JDialog dlg = newDialog("Create Virtual Port", panel, 2, okAction);
        dlg.pack();
        return dlg;
    }
    
    private JPanel newPanel(NpivManager npiv, JFormattedTextField nodeName, JFormattedTextField portName)
    {
        JPanel panel = new JPanel(new GridBagLayout());
        
        try
        {
            // If setMask rejects the mask, the stack trace is printed and the panel is still
            // built.
            configureFormatter((MaskFormatter)nodeName.getFormatter());
            configureFormatter((MaskFormatter)portName.getFormatter());
        }
        catch (ParseException pe)
        {
            pe.printStackTrace();
        }

        Insets insets = kLeftInsets;
		// Column 0 with a relative row and REMAINDER width puts each add on its own full-width
		// row: the message first, then the centered name panel.
		GridBagConstraints gbc = new GridBagConstraints(
			0, GridBagConstraints.RELATIVE, 
			GridBagConstraints.REMAINDER, 1,
			0.0, 0.0,
			GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, 
			insets, 0, 0);
        
        JLabel msg = new JLabel();
        panel.add(msg, gbc);
        
        JPanel namePanel = new JPanel(new GridBagLayout());
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(namePanel, gbc);
        
        gbc.anchor = GridBagConstraints.LINE_START;
        // In the name panel, single-width cells in column 0 stack the two labels, and the same
        // constraints in column 1 stack the fields. This lines Port Name up with portName and Node
        // Name with nodeName.
        gbc.gridwidth = 1;
        namePanel.add(new JLabel("Port Name:"), gbc);
        namePanel.add(new JLabel("Node Name:"), gbc);
        
        gbc.gridx++;
        gbc.insets = vRightInsets;
        namePanel.add(portName, gbc);
        namePanel.add(nodeName, gbc);

        Font fixedFont = new Font("Monospaced", Font.PLAIN, 12);
        portName.setFont(fixedFont);
        nodeName.setFont(fixedFont);
        
        // Twenty-three columns fit the mask exactly: eight hex pairs make 16 digits, plus 7
        // colons.
        portName.setColumns(23);
        nodeName.setColumns(23);
        
        if (!primeNames(npiv, nodeName, portName))
        {
            msg.setText("<html>Specify a unique node and port name for the virtual port." +
            	"<br><font color=red><b>Default values could not be provided.</b></font></html>");
        }
        else
        {
            msg.setText("<html>Specify a unique node and port name for the virtual port." +
            	"<br>Defaults values have been provided.</html>");
        }
        
        return panel;
    }

    /**
     * Runs when Create is pressed, with the names read from the fields. On success the port is
     * logged at INFO. An IOException is logged at SEVERE, and its message is shown in a modal
     * error box with no parent.
     */
    private void okAction(NpivManager npiv, WWN node, WWN port, ActionEvent e)
    {
        try
        {
            npiv.createVirtualPort(new NpivNamePair(node, port));
            STATUS.info("Created virtual port " + port);
        }
        catch (IOException ioe)
        {
        	STATUS.log(Level.SEVERE, 
        		"The virtual port creation failed: " + ioe.getMessage(), ioe);
        	
            JOptionPane.showMessageDialog(null, ioe.getMessage(), 
            	"Port Creation Failed", JOptionPane.ERROR_MESSAGE);
        }
        
    }

    private boolean primeNames(NpivManager npiv, JFormattedTextField nodeName, JFormattedTextField portName)
    {
        try
        {
            // The manager generates a name pair, and each name is wrapped in a WwnProxy, the value
            // type the Create action expects to find in the fields.
            NpivNamePair names = npiv.generatePortNames();

            nodeName.setValue(new WwnProxy(names.getNodeName()));
            portName.setValue(new WwnProxy(names.getPortName()));
            
            return true;
        }
        catch (IOException ioe)
        {
        	STATUS.log(Level.SEVERE, 
        		"The virtual port name pair could not be allocated: " + ioe.getMessage(), ioe);
        	
        	// On failure both fields get one shared placeholder so they still hold a WwnProxy, and
        	// the false return makes newPanel show the warning text.
        	WwnProxy wwn = new WwnProxy(new WWNImpl(new byte[8], 0));
        	
            nodeName.setValue(wwn);
            portName.setValue(wwn);
            
            return false;
        }
    }

    /**
     * setAllowsInvalid(false) rejects keystrokes that do not fit the mask, and each H admits one
     * hex digit. The literal colons are kept in the value string, which therefore has all 23
     * characters of the mask.
     */
    private static void configureFormatter(MaskFormatter formatter)
        throws ParseException
    {
        formatter.setAllowsInvalid(false);
        formatter.setValueContainsLiteralCharacters(true);
        formatter.setMask("HH:HH:HH:HH:HH:HH:HH:HH"); 
    }
}
