/*
 * Builds and runs the application's main window. A horizontal split pane holds a device tree on
 * the left. Its right side shows a welcome panel, a tabbed feature panel for the selected tree
 * node, or a contact panel. A status area sits along the bottom, with File, Network and Help menus
 * above. Any thread can log records at INFO or above to the STATUS logger, and they appear as
 * colored HTML text in the status label, with each update moved onto the event dispatch thread.
 * Tree selection decides which right-hand component is shown and which node the tabbed pane
 * displays. Finding a remote host and collecting diagnostics run in SwingWorker background tasks
 * behind modal progress dialogs, and both report their outcome back through STATUS.
 */
package com.pelravex.hbaconfig;

import com.pelravex.gui.AboutBox;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.ContactPanel;
import com.pelravex.hbaconfig.panels.TabbedPane;
import com.pelravex.hbaconfig.panels.WelcomePanel;
import com.pelravex.hbaconfig.tree.CustomNode;
import com.pelravex.hbaconfig.tree.DeviceView;
import com.pelravex.service.host.DiagnosticService;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.remote.CfgdException;
import com.pelravex.system.remote.HostManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.jdesktop.swingworker.SwingWorker;

/**
 * The main frame for the graphical application.
 *
 */
public class HBAConfigMainFrame extends JFrame
{
   /** The title of the HBAConfig application frame. */
   private static final String HBACONFIG_MAINFRAME_TITLE = "ATTO ConfigTool";

   /** The modifiers for the keyboard accelerators. */
   private static final int ACCELERATOR_MODIFIERS =
      OperatingSystem.getLocalInstance().isMacOSX()
      ? Event.META_MASK : Event.CTRL_MASK;

   /** status label at bottom of application */
   private JLabel statusLabel = new JLabel();

   /** status logger and handler */
   static final Logger STATUS;

   static {
      // configure the parent logger inits the status logger parent
      Logger.getLogger("com.pelravex.hbaconfig");

      // Records logged here reach the status label through the handler that the constructor
      // attaches. Logger names are hierarchical, so the same records also propagate to the
      // handlers of the parent package logger, unless parent handlers are switched off elsewhere.
      STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
   }

   /**
    * Created in jbInit. The tree selection listener and the contact menu item swap its right-hand
    * component.
    */
   private JSplitPane jSplitPane;
   private DeviceView deviceView;
   /**
    * Holds the Swing component taken from tabbedPane.getComponent(). The selection listener
    * compares it by identity with the split pane's current right component.
    */
   private JComponent jTabbedPane;
   private JPanel contentPane;
   /**
    * Assigned in the constructor before jbInit runs, because jbInit puts it into the split pane as
    * the initial right component.
    */
   private final WelcomePanel welcomePanel;
   private final ContactPanel contactPanel;
   private HelpDelegate helpDelegate;
   private TabbedPane tabbedPane;
   /**
    * True while the tree's latest selection event added a path. The contact menu item reads it to
    * decide whether to restore the tabbed panel or the welcome panel.
    */
   private boolean nodeSelected;

   /**
    * Constructs a <code>HBAConfigMainFrame</code>.
    */
   public HBAConfigMainFrame()
   {
      // The frame title comes from the OEM property "Frame.Text", and falls back to the built-in
      // title constant when that property is absent.
      super(HBAConfigApp.getOemProperty("Frame.Text", HBACONFIG_MAINFRAME_TITLE));
      // publish log message in status panel
      STATUS.addHandler(new Handler()
      {
         // Set to true by the instance initializer and to false by close(). Once it is false,
         // publish drops every record.
         private boolean opened;
         {
            // restrict message visibility
            setLevel(Level.INFO);
            // the message formatter
            setFormatter(new SimpleFormatter());
            // handler open
            opened = true;
         }

         // May run on whichever thread logged the record. The label update is made safe by
         // setStatusLabel, which reposts itself to the event dispatch thread when needed.
         @Override public void publish(LogRecord record)
         {
            if (opened && isLoggable(record))
            {
               // SEVERE and WARNING records are shown in red and INFO records in black. A record
               // below INFO, for example FINE, returns before the label is touched.
               Color color = Color.BLACK;
               Level level = record.getLevel();
               if (level.intValue() >= Level.SEVERE.intValue())
               {
                  color = Color.RED;
               }
               else if (level.intValue() >= Level.WARNING.intValue())
               {
                  color = Color.RED;
               }
               else if (level.intValue() >= Level.INFO.intValue())
               {
                  // black
               }
               else
               {
                  // ignore finer logging...
                  return;
               }

               // Kept so the exception can supply the text when the record itself carries no
               // message.
               Throwable th = record.getThrown();

               String msg;
               try
               {
                  // formatMessage substitutes the record's parameters into its pattern. For
                  // example, "The remote agent was discovered on {0}." with parameter host1
                  // becomes "The remote agent was discovered on host1.".
                  msg = getFormatter().formatMessage(record);
               }
               catch (Exception e)
               {
                  // report the bad format and fall back to the raw message
                  reportError (null, e, ErrorManager.FORMAT_FAILURE);
                  // reportError sends the failure to this handler's ErrorManager. The unformatted
                  // pattern is then shown as it stands.
                  msg = record.getMessage();
               }
               // Only when the record has no message text does the thrown exception supply the
               // status text.
               if (msg == null && th != null)
               {
                  msg = th.getMessage();
                  // use class name instead of message for common errors
                  if (th instanceof RuntimeException || th instanceof Error ||
                     msg == null || msg.length() == 0)
                  {
                     // For example, a NullPointerException with no message becomes
                     // "java.lang.NullPointerException (null)". An IOException with the message
                     // "Connection refused" keeps only that message.
                     msg = th.getClass().getName() + " (" + msg + ")";
                  }
                  setStatusLabel(msg, color);
               }
               else
               {
                  setStatusLabel(msg, color);
               }
            }
         }

         @Override public void flush()
         {
         }

         @Override public void close()
         {
            // After close, publish ignores every further record, so the label stops changing.
            opened = false;
         }
      });

      // Each field is reset explicitly. Only deviceView and contactPanel get real components here;
      // jbInit fills in the rest.
      jSplitPane = null;
      // Created before jbInit, which registers the selection listener on it and places it in the
      // split pane.
      deviceView = new DeviceView();
      jTabbedPane = null;
      contentPane = null;
      contactPanel = new ContactPanel();
      helpDelegate = null;
      nodeSelected = false;

      // Called before the welcome panel and the window contents are built.
      HBAConfigApp.signalFrameReady();

      // when the window is closed, terminate the application with success
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

      // Dialogs created with a null parent or with JOptionPane.getRootFrame() as owner are
      // centered on and owned by this frame. These include the Find Host dialog, the progress
      // dialogs and the file chooser.
      JOptionPane.setRootFrame(this);

      // Make the default button auto enabled when selected.
      UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);

      // Allow the cell selection border to print and give nice edit indication.
      UIManager.put("Table.focusCellHighlightBorder", BorderFactory.createEmptyBorder(1, 1, 1, 1));

      // Must be assigned before jbInit, which adds this panel to the split pane.
      welcomePanel = new WelcomePanel();
      try
      {
         // A failure while building the window is printed and swallowed, so the frame still exists
         // but may lack some of its contents.
         jbInit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Sets up the window menu and panels.
    *
    * @throws Exception if there is a problem creating a window component.
    */
   private void jbInit() throws Exception
   {
      // The cast relies on the content pane that JRootPane creates by default, which is a JPanel.
      contentPane = (JPanel) getContentPane();
      contentPane.setLayout(new BorderLayout());

      // JTabbedPane for Device/Host selection
      JMenuBar jMenuBar = new JMenuBar();
      tabbedPane = new TabbedPane(jMenuBar);

      // File Menu
      JMenu jMenuFile = new JMenu("File");
      JMenuItem jMenuFileExit = new JMenuItem("Exit");
      jMenuFileExit.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Exits with status 0, the same outcome as closing the window under EXIT_ON_CLOSE.
            System.exit(0);
         }
      });
      jMenuFile.add(jMenuFileExit);
      // Network Menu
      JMenu networkMenu = new JMenu("Network");
      // FindHostAction supplies the item's label and its Cmd+F or Ctrl+F accelerator.
      JMenuItem networkMenuFind = new JMenuItem(new FindHostAction());
      networkMenu.add(networkMenuFind);

      // Help menu
      JMenu jMenuHelp = new JMenu("Help");
      JMenuItem jMenuHelpText = new JMenuItem("Help Text");
      JMenuItem jMenuHelpAbout = new JMenuItem("About");
      // Final so the anonymous listeners can read it. The tree selection listener also clears it.
      final JCheckBoxMenuItem contactCheckBox =
         new JCheckBoxMenuItem("Contact Information");
      contactCheckBox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // When checked, the contact panel replaces whatever is on the right. When unchecked,
            // the right side returns to the tabbed panel or the welcome panel, according to
            // nodeSelected. The divider is then moved back to the same 210-pixel position used
            // when the split pane was created.
            if (contactCheckBox.isSelected())
               jSplitPane.setRightComponent(contactPanel);
            else
            {
               Component component =
                  nodeSelected ? jTabbedPane : welcomePanel;
               jSplitPane.setRightComponent(component);
               jSplitPane.setDividerLocation(210);
            }
         }
      });

      jMenuHelpText.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuHelpText_actionPerformed(e);
         }
      });

      jMenuHelpAbout.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jMenuHelpAbout_actionPerformed(e);
         }
      });
      jMenuHelp.add(contactCheckBox);

      // The Help Text item appears only when the system property "com.pelravex.hbaconfig.oem" is
      // unset. Diagnostics and About are added in every case.
      if (System.getProperty("com.pelravex.hbaconfig.oem") == null)
      {
         jMenuHelp.add(jMenuHelpText);
      }
      jMenuHelp.add(new DiagnosticsAction());
      jMenuHelp.add(jMenuHelpAbout);


      // the File menu is not added when the Mac OS X screen menu bar is used.
      if (!Boolean.getBoolean("apple.laf.useScreenMenuBar"))
      {
         jMenuBar.add(jMenuFile);
      }

      jMenuBar.add(networkMenu);
      jMenuBar.add(jMenuHelp);

      // JTabbedPane for Device/Host selection
      jTabbedPane = tabbedPane.getComponent();

      // Status Area for bottom of window
      JPanel statusPanel = new JPanel(new GridBagLayout());
      // Keeps the start of a status message that wraps over several lines at the top of the label.
      statusLabel.setVerticalAlignment(JLabel.TOP);
      // A horizontal weight of 1 makes the label take all of the status panel's width.
      statusPanel.add(statusLabel,
                      new GridBagConstraints(0, 0, 1, 1, 1, 0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 5, 0, 5), 0, 0));
      statusPanel.setBorder(
            new TitledBorder(
                  BorderFactory.createEtchedBorder(Color.WHITE, new Color(134, 134, 134)),
                  "Status"));

      JPanel southernPanel = new JPanel(new GridBagLayout());

      // Status area image
      ImageIcon southernPanelImage = null;
      // A non-empty "StatusImage" value is looked up as a class-path resource relative to this
      // class's package, or from the root when it starts with '/'. If the resource is missing, the
      // built-in banner image is used.
      String resource = HBAConfigApp.getOemProperty("StatusImage", null);
      if ((resource != null) && !"".equals(resource))
      {
         URL url = HBAConfigMainFrame.class.getResource(resource);
         southernPanelImage = (url != null) ? new ImageIcon(url) : ImageCache.getAttoLogoInsetBanner();
      }
      else
      {
         southernPanelImage = ImageCache.getAttoLogoInsetBanner();
      }

      GridBagConstraints gbc = new GridBagConstraints(
         0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH,
            new Insets(5, 5, 5, 5), 0, 0);
      // If no image could be loaded, a 60-pixel vertical strut keeps the bottom area about as tall
      // as it would be with the image.
      if (southernPanelImage != null)
      {
         southernPanel.add(new JLabel(southernPanelImage), gbc);
      }
      else
      {
         gbc.insets = new Insets(5, 0, 5, 0);
         southernPanel.add(Box.createVerticalStrut(60), gbc);
      }
      // Column 1 has a horizontal weight of 1.0, so the status panel takes the extra width while
      // the image column keeps its natural size.
      southernPanel.add(statusPanel,
                        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(0, 0, 2, 0),
                                               0, 0));

      deviceView.addTreeSelectionListener(new TreeSelectionListener()
      {
         public void valueChanged(TreeSelectionEvent e)
         {
            // The last component of the event's path is the tree node that was added to or removed
            // from the selection.
            Object node = e.getPath().getLastPathComponent();
            // isAddedPath() reports whether the event's first path was added. A removal sets this
            // to false, and the welcome panel is shown again.
            nodeSelected = e.isAddedPath();

            // Any change to the selection dismisses the contact panel. setSelected does not fire
            // the item's ActionListener, so the right-hand side is set directly below.
            if (contactCheckBox.isSelected())
               contactCheckBox.setSelected(false);

            if (! nodeSelected)
            {
               // show the welcome graphic.
               jSplitPane.setRightComponent(welcomePanel);
            }
            else
            {
               // show the tabbed feature panel.
               if (jSplitPane.getRightComponent() != jTabbedPane)
                  jSplitPane.setRightComponent(jTabbedPane);
            }

            if (nodeSelected)
            {
               // The node's toString forms the message. It already ends in '.', so setStatusLabel
               // adds no second period.
               setStatusLabel(node + " information retrieved.", Color.BLACK);
               // The cast requires every selectable tree node to be a CustomNode. Passing null
               // when nothing is selected clears the tabbed pane's node.
               tabbedPane.setActiveNode((CustomNode)node);
            }
            else
               tabbedPane.setActiveNode(null);
         }
      });

      // The tree's minimum width of 210 matches the initial divider location set below.
      deviceView.setMinimumSize(new Dimension(210, 360));
      // Main split pane
      jSplitPane =
         new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, deviceView, welcomePanel);
      jSplitPane.setBorder(BorderFactory.createEmptyBorder());
      jSplitPane.setDoubleBuffered(true);
      jSplitPane.setOpaque(false);
      // This 210-pixel position is the one the contact menu item restores.
      jSplitPane.setDividerLocation(210);

      contentPane.add(jSplitPane, BorderLayout.CENTER);
      contentPane.add(southernPanel, BorderLayout.SOUTH);

      // set the initial frame size
      setSize(new Dimension(880, 680));

      // Create icon
      ImageIcon frameIcon = null;
      // The "Frame.Icon" property follows the same pattern as "StatusImage": a non-empty resource
      // path is used when found, and the built-in icon is used otherwise.
      String frameIconRsc = HBAConfigApp.getOemProperty("Frame.Icon", null);
      if ((frameIconRsc != null) && !"".equals(frameIconRsc))
      {
         URL url = HBAConfigMainFrame.class.getResource(frameIconRsc);
         frameIcon = (url != null) ? new ImageIcon(url) : ImageCache.getAttoIcon();
      }
      else
      {
         frameIcon = ImageCache.getAttoIcon();
      }
      // If no icon is available, the window keeps the platform's default icon.
      if (frameIcon != null)
      {
         setIconImage(frameIcon.getImage());
      }

      setJMenuBar(jMenuBar);
   }

   /**
    * Set the status message, and ensure it is executed in the "GUI event
    * thread", also known as the Swing Dispatcher Thread, Event Dispatcher
    * Thread, etc.
    *
    * @param statusText the text to be displayed in the status area.  The text
    *        will be automatically be wrapped by HTML tags before being used.
    * @param textColor  the color to display the status in.
    */
   private void setStatusLabel(final String statusText, final Color textColor)
   {
      // Swing components must be changed on the event dispatch thread. A call from any other
      // thread posts a Runnable that calls this same method again, and that call then takes this
      // branch.
      if (EventQueue.isDispatchThread())
      {
         // The extra 40 characters cover the wrapper tags (12 + 14 characters) and a possible
         // trailing period.
         StringBuilder buf = new StringBuilder(statusText.length() + 40);
         buf.append("<html><body>").append(statusText);
         // A period is appended only when the text lacks one. "Discovery of host1 was interrupted"
         // gains a period, while "Collecting diagnostics from host1..." is left unchanged.
         if (statusText.endsWith(".") == false)
         {
            buf.append('.');
         }
         buf.append("</body></html>");
         statusLabel.setText(buf.toString());
         statusLabel.setForeground(textColor);
      }
      else
      {
         EventQueue.invokeLater(new Runnable()
         {
            public void run()
            {
               setStatusLabel(statusText, textColor);
            }
         });
      }
   }

   /**
    * Loads the help set on the first showHelp call and keeps the resulting broker, so later
    * requests only redisplay it.
    */
   private static final class HelpDelegate
   {
      private HelpBroker helpBroker;
      HelpDelegate()
      {
         helpBroker = null;
      }

      void showHelp(JFrame owner)
      {
         if (helpBroker == null)
         {
            // getClass() here is HelpDelegate, so the path is resolved relative to this package.
            URL url = getClass().getResource("help/HelpSet.hs");
            try
            {
               helpBroker = new HelpSet(null, url).createHelpBroker();
            }
            catch (HelpSetException hse)
            {
               hse.printStackTrace();
               // The broker stays null after a failure, so the next help request tries to load the
               // help set again.
               JOptionPane.showMessageDialog(owner, hse.getMessage(),
                     "Java Help Error", JOptionPane.ERROR_MESSAGE);
               return;
            }
         }
         helpBroker.setDisplayed(true);
      }
   }

   /**
    * Do the Help command
    *
    * @param e the ActionEvent.
    */
   private void jMenuHelpText_actionPerformed(ActionEvent e)
   {
      // HelpDelegate refers to javax.help types. Creating it can raise NoClassDefFoundError when
      // that library is not on the class path. In that case helpDelegate stays null and the check
      // is repeated on the next request.
      if (helpDelegate == null)
         try
         {
            helpDelegate = new HelpDelegate();
         }
         catch (NoClassDefFoundError ncdfe)
         {
            ncdfe.printStackTrace();
            JOptionPane.showMessageDialog(this,
                  "The Java Help library must be installed to access help.",
                  "Java Help Missing", JOptionPane.ERROR_MESSAGE);
            return;
         }

      helpDelegate.showHelp(this);
   }

   /**
    * AboutBox | About
    *
    * @param e the ActionEvent.
    */
   private void jMenuHelpAbout_actionPerformed(ActionEvent e)
   {
      // The address shown in the About box comes from the OEM property "WebAddress", with a
      // built-in default.
      String webAddress =
         HBAConfigApp.getOemProperty("WebAddress", "http://www.vendor.example");
      AboutBox dlg =
         new AboutBox(this,
                      ProductInfo.getModuleName(),
                      ProductInfo.getVersionString(),
                      ProductInfo.getCopyrightString(),
                      webAddress,
                      ProductInfo.getIcon(),
                      ProductInfo.getComponentVersions());
      Dimension dlgSize = dlg.getPreferredSize();
      Dimension scrnSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Centers the dialog on the screen. For example, a 1920x1080 screen and a 400x300 dialog
      // give a location of (760, 390).
      dlg.setLocation((scrnSize.width - dlgSize.width) / 2,
                      (scrnSize.height - dlgSize.height) / 2);
      // Because the dialog is modal, setVisible blocks this handler until the About box is closed.
      dlg.setModal( true );
      dlg.setVisible(true);
   }

   /**
    * Starts the animation of the welcome panel.
    */
   void animateWelcomePanel()
   {
      // Package-private so that code outside this class, within the package, can start the
      // animation once the frame exists.
      welcomePanel.animate();
   }

   /**
    * An <code>Action</code> that runs the diagnostics script on the selected
    * host, and saves the output to the user selected file.
    */
   private class DiagnosticsAction extends AbstractAction
   {
      /** Create a diagnostics collection GUI action instance. */
      DiagnosticsAction()
      {
         super("Run Diagnostics...");
      }

      /** {@inheritDoc} */
      public void actionPerformed(ActionEvent e)
      {
         // Three checks run in order: a host is selected, that host is logged in, and it provides
         // the diagnostic service. The first check that fails shows an error dialog, and nothing
         // runs.
         Host host = deviceView.getHostOfSelected();
         if (host == null)
         {
            JOptionPane.showMessageDialog(null,
                  "Select a host to run diagnostics on it.",
                  "Diagnostics Error",
                  JOptionPane.ERROR_MESSAGE);
         }
         else if (host.getState() != Host.State.LOGGED_IN)
         {
            JOptionPane.showMessageDialog(null,
               "The selected host must be connected in order to run diagnostics on it.",
               "Diagnostics Error",
               JOptionPane.ERROR_MESSAGE);
         }
         else
         {
            // A null result means the agent on that host does not provide the diagnostic service.
            DiagnosticService diagnostics = host.getService(DiagnosticService.class);
            if (diagnostics == null)
            {
               final Object[] msg = {
                  "The service on the selected host does not support running diagnostics.",
                  Box.createVerticalStrut(7),
                  "Please upgrade it to the lastest version."};
               JOptionPane.showMessageDialog(null,
                     msg,
                     "Diagnostics Error",
                     JOptionPane.ERROR_MESSAGE);
            }
            else
            {
               runScript(diagnostics);
            }
         }
      }

      /**
       * Invokes the host to collect the diagnostic information.
       *
       * @param service the diagnostic collection service.
       */
      private void runScript(final DiagnosticService service)
      {
         // A null file means the user cancelled the chooser or declined to overwrite an existing
         // file.
         final File selected = getOutputFile(service.getHost());
         if (selected != null)
         {
            // The anonymous subclass supplies the background work and three outcome hooks. Each
            // hook re-enables this action, which is disabled below before the worker starts.
            ProgressDialog pdlg = new ProgressDialog(
               JOptionPane.getRootFrame(),
               "Diagnostics",
               "Running diagnostic utilities.  This may take several minutes.")
            {
               protected Void doInBackground() throws Exception
               {
                  if (service != null)
                  {
                     service.runDiagnostics(selected);
                  }
                  else
                  {
                     throw new Exception("The connection to the remote system was closed");
                  }
                  return null;
               }

               protected void completed(Object result)
               {
                  DiagnosticsAction.this.setEnabled(true);
                  STATUS.info("The diagnostics information has been saved to " +
                     selected.getAbsolutePath() + ".");
               }

               protected void failed(Throwable cause)
               {
                  DiagnosticsAction.this.setEnabled(true);
                  // For example, a cause with the message "timeout" gives "The diagnostics
                  // collection failed.  timeout". The record is logged at SEVERE, so it shows in
                  // red, and the cause is attached.
                  String msg = "The diagnostics collection failed.";
                  String detail = cause.getMessage();
                  if (detail != null)
                     msg += "  " + detail;
                  STATUS.log(Level.SEVERE, msg, cause);
               }

               protected void cancelled()
               {
                  DiagnosticsAction.this.setEnabled(true);
                  STATUS.info("The diagnostics collection has been cancelled by the user.");
               }
            };
            // Disabling the action stops the menu item from starting a second collection while one
            // is running.
            setEnabled(false);
            pdlg.setModal(true);
            // Logged before execute, so this message shows until the worker's outcome replaces it.
            STATUS.info("Collecting diagnostics from " + service.getHost().getHostName() + "...");
            pdlg.execute();
         }
         else
         {
            STATUS.info("The diagnostics collection has been cancelled by the user.");
         }
      }

      /**
       * Prompts the user to save the downloaded data to a file.  If the file exists,
       * the user is given another chance to cancel.
       *
       * @param host the remote host, whose operating system selects the file extension.
       *
       * @return the file to which to save the downloaded data.
       */
      private File getOutputFile(final Host host)
      {
         // The chooser is owned by the root frame that the constructor set.
         FileChooserProxy dlg = FileChooserProxy.newInstance(JOptionPane.getRootFrame());
         // save dialog
         dlg.setDialogType(1);
         dlg.setDialogTitle("Save Diagnostics as");
         // Leaves the archive filter below as the only choice offered.
         dlg.setAcceptAllFileFilterUsed(false);
         dlg.addChoosableFileFilter(new FileChooserProxy.Filter()
            {
               @Override public boolean accept(File f)
               {
                  // The name is lowercased before it is compared. When the host's operating system
                  // is unknown, the extension is "" and every file matches.
                  return f.getName().toLowerCase().endsWith(getOutputFileExt(host));
               }

               @Override public String getDescription()
               {
                  return "Diagnostics Archive";
               }
            });
         // A return of 0 is treated as approval. Any other result returns null.
         if (0 == dlg.showDialog())
         {
            File file = dlg.getSelectedFile();
            String ext = getOutputFileExt(host);
            // Unlike the filter, this check is case-sensitive. For a Windows host, "report"
            // becomes "report.zip", and "report.ZIP" becomes "report.ZIP.zip".
            if (!file.getName().endsWith(ext))
            {
               // A bare file name has a null parent. new File(null, name) then behaves like new
               // File(name).
               file = new File(file.getParentFile(), file.getName() + ext);
            }
            File selected = file;
            // The overwrite prompt applies to the name after the extension has been added.
            if (selected.exists())
            {
               int yn = JOptionPane.showConfirmDialog(
                  null,
                  "The file already exists.  Overwrite?",
                  "Confirm Overwrite",
                  JOptionPane.YES_NO_OPTION,
                  JOptionPane.QUESTION_MESSAGE);
               // Any result other than Yes, including closing the window, abandons the save.
               if (yn != JOptionPane.YES_OPTION)
               {
                  return null;
               }
            }
            return selected;
         }
         else
         {
            return null;
         }
      }

      /**
       * Returns the extension of the output file based on the operating system.
       *
       * @param host the remote host.
       *
       * @return the file extension with the assumed archive type.
       */
      private String getOutputFileExt(Host host)
      {
         // A null operating system yields "". No extension is then appended, and the filter
         // accepts every file.
         OperatingSystem os = host.getOperatingSystem();
         if (os != null)
         {
            // we assume the script results in a .zip on windows and .tgz otherwise.
            if (os.isWindows())
            {
               return ".zip";
            }
            else
            {
               return ".tgz";
            }
         }
         else
         {
            return "";
         }
      }
   }

   /** An <code>Action</code> to find a host and add it to the device view. */
   private class FindHostAction extends AbstractAction
   {
      /**
       * The accelerator is F together with Cmd on macOS or Ctrl on other systems, as chosen by
       * ACCELERATOR_MODIFIERS.
       */
      FindHostAction()
      {
         super("Find Host...");
         KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, ACCELERATOR_MODIFIERS);
         putValue(ACCELERATOR_KEY, stroke);
      }

      /**
       * Each invocation builds a new dialog. A failed or cancelled search shows this same instance
       * again, with its fields still filled in.
       */
      public void actionPerformed(ActionEvent e)
      {
         final JButton findButton = new JButton();
         // Create the dialog to find the host
         final JDialog dlg =
            new JDialog(JOptionPane.getRootFrame(), "Find Host")
            {
               // The Find button becomes the default button when this dialog is activated and
               // stops being it when the dialog is deactivated. This happens only for events that
               // name an opposite window.
               protected void processWindowEvent(WindowEvent e)
               {
                  if (e.getOppositeWindow() != null)
                  {
                     JDialog dlg = (JDialog) e.getWindow();
                     if (e.getID() == WindowEvent.WINDOW_ACTIVATED)
                        dlg.getRootPane().setDefaultButton(findButton);
                     // Find button no longer default
                     else if (e.getID() == WindowEvent.WINDOW_DEACTIVATED)
                        dlg.getRootPane().setDefaultButton(null);
                  }
                  super.processWindowEvent(e);
               }
            };
         dlg.setResizable(false);
         final Container content = dlg.getContentPane();
         content.setLayout(new GridBagLayout());
         // One Insets object is shared and changed between calls to add. GridBagLayout stores a
         // clone of the constraints, including a copy of their insets, so each change affects only
         // the components added after it.
         Insets insets = new Insets(10, 20, 10, 20);
         // The constraints use gridx RELATIVE, gridy 0 and gridwidth 0 (REMAINDER). The
         // introductory label therefore fills the whole first row.
         GridBagConstraints gbc =
            new GridBagConstraints(GridBagConstraints.RELATIVE,
                                   0, 0, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                                   GridBagConstraints.NONE, insets, 0, 0);

         content.add(
            new JLabel("<html>Provide the IP address or hostname of the computer, " +
               "and the network port for its agent</html>"), gbc);

         // With a relative gridx, each label is the first component in its row, so the labels form
         // column 0 in rows 1 and 2.
         insets.left = 30;
         insets.right = 5;
         gbc.anchor = GridBagConstraints.LINE_START;
         gbc.gridwidth = 1;
         gbc.gridy++;
         content.add(new JLabel("Host Address:"), gbc);
         gbc.gridy++;
         content.add(new JLabel("Agent Port:"), gbc);

         // Returns to row 1 so that each field is placed to the right of its label.
         gbc.gridy = 1;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         insets.left = 5;
         insets.right = 30;
         final JTextField addressField = new JTextField();
         content.add(addressField, gbc);
         gbc.gridy++;
         gbc.fill = GridBagConstraints.NONE;
         final JTextField portField = new JTextField(6);
         // default agent port
         portField.setText(String.valueOf(7373));
         content.add(portField, gbc);

         insets.left = 10;
         insets.right = 10;
         gbc.anchor = GridBagConstraints.CENTER;
         // REMAINDER makes the centered button fill row 3 on its own.
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.gridy++;
         findButton.setAction(new AbstractAction("Find")
         {
            public void actionPerformed(ActionEvent e)
            {
               // Integer.valueOf throws NumberFormatException, which is a subclass of
               // IllegalArgumentException, and createUnresolved rejects ports outside 0 to 65535.
               // Both "abc" and "70000" therefore reach the error dialog below.
               String address = addressField.getText();
               final InetSocketAddress sa;
               try
               {
                  sa = InetSocketAddress
                     .createUnresolved(address, Integer.valueOf(portField.getText()));
               }
               catch (IllegalArgumentException iae)
               {
                  JOptionPane.showMessageDialog(dlg,
                     "The agent port must be a number from 0 to 65535.",
                     "Find Host Error", JOptionPane.ERROR_MESSAGE);
                  return;
               }
               // Passing true makes Cancel interrupt the worker's thread while it runs.
               final ActionDialog status = new ActionDialog
                  ("Finding Host", "Connecting to " + address + "...", true);
               final SwingWorker<Host, Void> f = new SwingWorker<Host, Void>()
               {
                  protected Host doInBackground()
                     throws IOException, CfgdException
                  {
                     // Runs off the event dispatch thread, so the blocking network lookup does not
                     // freeze the window.
                     return HostManager.getInstance().findHost(sa);
                  }

                  // SwingWorker calls done on the event dispatch thread after the task finishes or
                  // is cancelled.
                  protected void done()
                  {
                     if (isCancelled() == false)
                     {
                        try
                        {
                           // get() rethrows any failure from doInBackground wrapped in an
                           // ExecutionException, which the handler below unwraps.
                           Host host = get();
                           Logger.global.log(Level.INFO,
                              "Discovery of {0} completed: {1}", new Object[] { sa, host });
                           status.setVisible(false);
                           STATUS.log(Level.INFO,
                              "The remote agent was discovered on {0}.",
                              host.getHostName());
                        }
                        catch (InterruptedException ie)
                        {
                           STATUS.log(Level.WARNING,
                              "Discovery of {0} was interrupted", sa.getHostName());
                        }
                        catch (ExecutionException ee)
                        {
                           // ErrorInfo builds the message from the address and the real cause.
                           // After the error dialog is dismissed, the Find Host dialog is reopened
                           // so the user can correct the address or port.
                           ErrorInfo msg =
                              ErrorInfo.newConnectError(sa, ee.getCause());
                           STATUS.log(Level.WARNING,
                              msg.getMessage(), ee.getCause());
                           status.setVisible(false);
                           msg.showDialogBox();
                           // show the find dialog again
                           EventQueue.invokeLater(new Runnable()
                           {
                              public void run()
                              {
                                 // Showing the modal dialog is queued rather than done directly,
                                 // so done() returns before the dialog blocks.
                                 dlg.setVisible(true);
                              }
                           });
                        }
                     }
                     else
                     {
                        // A user cancel hides the progress dialog and reopens the Find Host
                        // dialog, just as a connection failure does.
                        STATUS.log(Level.INFO,
                           "Discovery of {0} was cancelled", sa.getHostName());
                        status.setVisible(false);
                        // show the find dialog again
                        EventQueue.invokeLater(new Runnable()
                        {
                           public void run()
                           {
                              dlg.setVisible(true);
                           }
                        });
                     }
                  }
               };
               // The order matters: the worker starts, the dialog is sized, the future is handed
               // over (which enables Cancel), and the Find Host dialog is hidden. The modal status
               // dialog is shown last, and showing it blocks this handler until done() hides it.
               f.execute();
               status.pack();
               status.setFuture(f);
               dlg.setVisible(false);
               status.setLocationRelativeTo(HBAConfigMainFrame.this);
               status.setVisible(true);
            }
         });
         content.add(findButton, gbc);
         // The button is made the default right away, so Enter triggers Find before any activation
         // event arrives.
         findButton.setDefaultCapable(true);
         dlg.getRootPane().setDefaultButton(findButton);
         // Modal, so the setVisible call below blocks this action until the dialog is hidden.
         dlg.setModal(true);
         // Closing the window only hides it, so the same instance can be shown again after a
         // failed search.
         dlg.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
         dlg.pack();
         dlg.setLocationRelativeTo(HBAConfigMainFrame.this);
         dlg.setVisible(true);
      }
   }

   /** A dialog that shows a progress bar and a cancel button. */
   public static class ActionDialog extends JDialog
   {
      /**
       * Shows the message as HTML, so long text wraps inside the dialog.
       */
      private JLabel messageLabel = new JLabel();
      private String message;
      private Future<?> future;
      /**
       * Passed to Future.cancel. When true, cancelling also interrupts the thread running the
       * task.
       */
      private boolean cancelViaInterrupt = false;

      /**
       * The action disables itself so only one cancel request is made. It uses the future given to
       * setFuture and stays disabled until one is given.
       */
      private final AbstractAction cancelAction =
         new AbstractAction("Cancel")
         {
            public void actionPerformed(ActionEvent e)
            {
               setEnabled(false);
               future.cancel(cancelViaInterrupt);
            }
         };

      public ActionDialog(final String title, final String message, boolean cancelViaInterrupt)
      {
         // Owned by the root frame, and modal, so setVisible(true) blocks its caller until the
         // dialog is hidden.
         super(JOptionPane.getRootFrame(), title, true);
         this.message = message;
         this.cancelViaInterrupt = cancelViaInterrupt;
         JProgressBar progress = new JProgressBar();
         progress.setIndeterminate(true);

         Insets insets = new Insets(12, 20, 8, 20);
         // gridx 0 with a relative gridy and gridwidth 0 (REMAINDER) puts each added component in
         // a row of its own.
         GridBagConstraints gbc =
               new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1,
                                      0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                                      GridBagConstraints.NONE, insets, 0, 0);
         getContentPane().setLayout(new GridBagLayout());
         getContentPane().add(messageLabel, gbc);
         messageLabel.setText("<html>" + message + "</html>");
         // Changing the shared Insets after an add affects only later components. The progress bar
         // and the button get a top inset of 8, and only the button gets a bottom inset of 12.
         insets.top = 8;
         gbc.anchor = GridBagConstraints.CENTER;
         getContentPane().add(progress, gbc);
         insets.bottom = 12;
         getContentPane().add(new JButton(cancelAction), gbc);
         cancelAction.setEnabled(false); // wait for worker thread
         setResizable(false);
         // The window's close button does nothing, so the user can stop the task only with Cancel.
         // The dialog disappears only when code hides it.
         setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      }

      /** Set the message displayed above the progress bar. */
      public void setMessage(String message)
      {
         this.message = message;
         messageLabel.setText("<html>" + message + "</html>");
         // Repacking resizes the dialog to fit the new text.
         pack();
      }

      /** Set the future that this dialog is running, this enables the cancel button. */
      public void setFuture(Future<?> future)
      {
         this.future = future;
         // A null future leaves Cancel disabled.
         cancelAction.setEnabled(future != null);
      }
   }

}
