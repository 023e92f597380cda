package com.pelravex.iacustomcode;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.BorderLayout;
import java.util.StringTokenizer;

import javax.swing.JTextArea;

/**
 * This class display a panel if the User's OS Version does not meet
 * the installed requirements.  This Customer Code snipplet should be
 * viewed as an example of one way to not display items based on the
 * User's system Operation System.  Items that are deliverables can be
 * tailored by using the installers audit file for platform specific
 * items such as executables.  There are other ways of excluding items
 * in the installer that use platform constraints under the Deployment
 * Tree.
 * 
 * Note: the panel should be added after the welcome panel and before
 * any user intervention takes place within the installer.  If the
 * panel is displayed then the installation will abort after a few
 * seconds.
 * 
 * For example, if the User's Detected OS version is "1.2.3" and the
 * installers requirement is "1.3", the panel will be displayed.
 * 
 * Also note that there are no assumptions made that would indicate
 * that this method would work well for third part OS's.  This Custom
 * Code snipplet was only intended to cover the traditional Version
 * dot notation systems.
 */
public class OSVersionCompliancePanel extends CustomCodePanel  {
	
    protected boolean showPanel = false;
    protected String osVersionString = null;
    protected String atLeastVersionString = null;
    
    public OSVersionCompliancePanel()
    {
        // Read once, when the panel is constructed.
        osVersionString = System.getProperty("os.version");
    }
    
    @Override
    public boolean setupUI(CustomCodePanelProxy ccpp)
    {
        // showPanel is only ever set to true in this method, so once set it stays set on later
        // calls.
        atLeastVersionString = ccpp.substitute("$OS_AT_LEAST_VERSION$");
        System.out.println("Detected OS version is: " + osVersionString);
        System.out.println("The installation requires an OS version of at least: " + atLeastVersionString);
        // Identical strings skip the comparison and leave the panel hidden. Otherwise sections
        // compare as numbers, not text, so "1.10" beats "1.9".
        if (osVersionString.equals(atLeastVersionString) == false)
        {
            System.out.println("Versions are not equal, tokenizing for comparision.");
            //tokenize the strings by the "." delimiter.
            StringTokenizer verStrtok = new StringTokenizer(atLeastVersionString,".");
            StringTokenizer osVerStrtok = new StringTokenizer(osVersionString,".");
            int numVersionTokens = verStrtok.countTokens();
            int numOSVersionTokens = osVerStrtok.countTokens();
            // The required version has more sections than the OS version.
            if (numVersionTokens > numOSVersionTokens)
            {
                // Need to do a serch on the atleastVersion
                if (atLeastVersionString.indexOf(osVersionString) != 0)
                {
                    // Runs only when the OS version is not a leading part of the required one. For
                    // example OS "10.5" against required "10.5.2" skips this loop and shows the
                    // panel.
                    for (int i = 0; i < numVersionTokens; i++)
                    {
                        // A section that is not a plain integer throws NumberFormatException out
                        // of setupUI.
                        int versionToken = (new Integer(verStrtok.nextToken())).intValue();
                        int osVersionToken = (new Integer(osVerStrtok.nextToken())).intValue();
                        if (osVersionToken < versionToken)
                        {
                            showPanel = true;
                            break;
                        }
                        else if (osVersionToken > versionToken)
                        {
                            // found an OS section that is greater
                            // than needed so just return.
                            break;
                        }
                    }
                }
                else
                {
                    // The OS version is a leading part of the longer
                    // required version, so it falls short.
                    showPanel = true;
                }
            }
            else if (numVersionTokens >= numOSVersionTokens)
            {
                // Equal section counts: the first differing section decides. For "10.4" against
                // "10.5", 4 < 5, so the panel is shown.
                for (int i = 0; i < numVersionTokens; i++)
                {
                    int versionToken = (new Integer(verStrtok.nextToken())).intValue();
                    int osVersionToken = (new Integer(osVerStrtok.nextToken())).intValue();
                    if (osVersionToken < versionToken)
                    {
                        showPanel = true;
                        break;
                    }
                    else if (osVersionToken > versionToken)
                    {
                        // found an OS section that is greater
                        // than needed so just return.
                        break;
                    }
                }
            }
            else // Number of os version tokens are longer.
            {
                // Need to do a seach on the OSVersionString
                if (osVersionString.indexOf(atLeastVersionString) != 0)
                {
                    // Example from the class comment: OS "1.2.3" against "1.3". The first sections
                    // are equal at 1, then 2 < 3, so the panel is shown. OS "1.3.1" against "1.3"
                    // starts with the required string and is accepted without this loop.
                    for (int i = 0; i < numVersionTokens; i++)
                    {
                        int versionToken = (new Integer(verStrtok.nextToken())).intValue();
                        int osVersionToken = (new Integer(osVerStrtok.nextToken())).intValue();
                        if (osVersionToken < versionToken)
                        {
                            showPanel = true;
                            break;
                        }
                        else if (osVersionToken > versionToken)
                        {
                            // found an OS section that is greater
                            // than needed so just return.
                            break;
                        }
                    }
                }
                // else can be safely ignored: the Needed Version String
                // was found at the start of the OS Version String.
            }
    
        }
        
        
        if (showPanel)
        {
            System.out.println("The current OS version can support this item.");
            System.out.println("The current OS version cannot support this item.");
            JTextArea jTextArea = new JTextArea();
            jTextArea.setEditable(false);
            jTextArea.setLineWrap(true);
            jTextArea.setText("Your OS version has been detected as being ["+ osVersionString + "].\n" +
                              "The installer or its deliverable(s) require at least \n" +
                              "version [" + atLeastVersionString + "].\n\n" + 
                              "The installation cannot continue and will exit\n"+
                              "automatically in a few seconds.");
            this.setLayout(new BorderLayout());
            this.add(jTextArea, BorderLayout.CENTER);
            
            // Given 8000 ms; its timesUp aborts the installation with exit code 0.
            AbortThread at = new AbortThread(8000, ccpp);
            at.start();
        }
        
        return showPanel; // we will display this panel if the detected os version is not good
    }
    
    public boolean okToContinue()
    {
        // Stays false while the panel is shown, so the user cannot move on before the abort.
        return (showPanel == false); // we dont sready to continue LOL.
    }
    
    
    //example to illustrate the functionality.
    public static void main(String[] args)
    {
        OSVersionCompliancePanel verChecker = new OSVersionCompliancePanel();
    }
}
