/*
 * Shows discovered hosts as a sorted tree in a scrolling panel, and connects, logs in and probes a
 * host when its node is expanded. Discovery and connection events from the HostManager singleton
 * arrive through one listener built by EventQueueTrampoline.newInstance. Each new host gets a
 * LocalNodeHandler, stored in handlerMap and keyed by Host, and later events look that handler up
 * to refresh the host's subtree. Expanding a host node goes through treeWillExpand, which may
 * connect and authenticate before starting a background DiscoveryTask. A custom renderer dims the
 * rows of hosts that are not logged in, and a filtering selection model ignores single selections
 * of nodes that are not CustomNode instances.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.mp.DataPathSet;
import com.pelravex.hba.mp.MultipathedTarget;
import com.pelravex.hbaconfig.ErrorInfo;
import com.pelravex.hbaconfig.HBAConfigMainFrame;
import com.pelravex.hbaconfig.ProgressDialog;
import com.pelravex.hbaconfig.panels.RootTabPanel;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.service.auth.NullAuthenticationService;
import com.pelravex.service.auth.OsAuthenticationService;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.event.HostDiscoveryEvent;
import com.pelravex.system.event.HostDiscoveryListener;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;
import com.pelravex.system.remote.HostManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lombok.SneakyThrows;

import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXLoginDialog;
import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.auth.DefaultUserNameStore;
import org.jdesktop.swingx.auth.LoginEvent;
import org.jdesktop.swingx.auth.LoginListener;
import org.jdesktop.swingx.auth.LoginService;
import org.jdesktop.swingx.auth.PasswordStore;

public class DeviceView extends JScrollPane {

	
	
	/**
	 * The single root, labelled "Network". hostFound inserts every host node directly beneath it,
	 * so host paths are always root then host.
	 */
	private final MutableTreeNode rootNode = new RootNode();
	
	
	private final DefaultTreeModel devTreeModel = new DefaultTreeModel(rootNode);
	
	/**
	 * Subclassed only to pin each row's tooltip to one spot instead of letting it follow the
	 * mouse.
	 */
	private final JTree devTree = new JTree(devTreeModel) {

		// Bounds of the row whose tooltip is showing, and the point chosen for it. They are reused
		// while the mouse stays inside that row.
		private Rectangle region;
		private Point point;
		
		// If a row has bounds y=40 and height=20, the tooltip goes to y=40+10+20=70, at the mouse
		// x when the row was entered. Returning null outside every row lets the tooltip manager
		// use its default placement.
		@Override
		public Point getToolTipLocation(MouseEvent e) {
			if(region == null || !region.contains(e.getX(), e.getY())) {
				TreePath path = getPathForLocation(e.getX(), e.getY());
				if(path == null) {
					region = null;
					return null;
				}
				region = getPathBounds(path);
				point = new Point(e.getX(), region.y + region.height/2 + 20);
			}
			return point;
		}
		
	};
	
	/**
	 * Holds one handler per Host. Entries are added in hostFound, and this class never removes
	 * them, so a lost host keeps its node and handler.
	 */
	private final Map<Host,NodeHandler> handlerMap = new HashMap<Host,NodeHandler>();
	
	/**
	 * SneakyThrows lets the constructor throw checked exceptions without declaring them.
	 */
	@SneakyThrows
	public DeviceView() {
		setBorder(new TitledBorder(
			BorderFactory.createEtchedBorder(
				Color.WHITE, new Color(134,134,134)), "Device Listing"));
		
		// The model must be replaced before the selection mode is set, because the next line sets
		// the mode on whichever model is installed at that moment.
		devTree.setSelectionModel(new FilteredSelectionModel());
		
		devTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		devTree.putClientProperty("JTree.lineStyle", "Angled");
		devTree.setCellRenderer(new DeviceCellRenderer());
		devTree.setShowsRootHandles(true);
		// Registering with the tooltip manager is what makes the tree show the tooltip text that
		// the renderer sets on each row.
		ToolTipManager.sharedInstance().registerComponent(devTree);
		
		
		devTree.addTreeWillExpandListener(new TreeWillExpandListener() {

			@Override
			public void treeWillCollapse(TreeExpansionEvent event) {
				//nothing for right now
			}

			@Override
			public void treeWillExpand(TreeExpansionEvent event)
					throws ExpandVetoException {
				DeviceView.this.treeWillExpand(event);
			}
			
		});
		
		devTree.addTreeExpansionListener(new TreeExpansionListener() {
			
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				DeviceView.this.treeExpanded(event);
			}
			
			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				DeviceView.this.treeCollapsed(event);
			}
		});
		
		// One object serves both listener interfaces, so the cast on the second registration
		// depends on the returned instance implementing HostListener, which was requested here.
		HostDiscoveryListener l = EventQueueTrampoline.newInstance(
			new HostChangeListener(), HostDiscoveryListener.class, HostListener.class);
		
		
		HostManager.getInstance().addHostDiscoveryListener(l);
		HostManager.getInstance().addHostListener((HostListener)l);
		
		getViewport().setView(devTree);
		
	}
	
	/**
	 * Returns null when nothing is selected, when the selection is not a CustomNode, or when the
	 * node has no handler, as with the root.
	 */
	public Host getHostOfSelected() {
		Object node = devTree.getLastSelectedPathComponent();
		if(node instanceof CustomNode) {
			NodeHandler h = ((CustomNode)node).getHandler();
			if(h != null) {
				return h.host;
			}
		}
		return null;
	}
	
	
	
	/**
	 * A repeated discovery of a known host only repaints its subtree, so a host never gets a
	 * second node or handler.
	 */
	private void hostFound(Host newHost) {
		NodeHandler handler = handlerMap.get(newHost);
		if(handler != null) {
			//already known: just refresh its subtree
			hostSubtreeChanged(handler.getHostNode());
			return;
		}
		handler = new LocalNodeHandler(newHost, devTreeModel, devTree.getSelectionModel());
		handlerMap.put(newHost, handler);
		HostNode hostNode = handler.getHostNode(); 
		
		// Walks back from the end while the new node sorts before its left neighbour. With
		// children A, C, E and a new D: the index starts at 3, D<E gives 2, and D<C is false, so D
		// is inserted at 2. The cast requires every root child to be a HostNode.
		int index = devTreeModel.getChildCount(rootNode);
		for(;index > 0 && hostNode.compareTo((HostNode)devTreeModel.getChild(rootNode, index-1)) < 0; index--) {
			//walk back to the sorted insertion position
		}
		devTreeModel.insertNodeInto(hostNode, rootNode, index);
		// installed() runs only after the node is in the model.
		handler.installed();
		// The root is expanded when the first host arrives, so that host becomes visible without a
		// click.
		if(rootNode.getChildCount() == 1) {
			devTree.expandPath(new TreePath(devTreeModel.getPathToRoot(rootNode)));
		}
	}
	
	
	/**
	 * A lost host is not removed from the tree. Its rows are only repainted, presumably so the
	 * renderer can show the new host state.
	 */
	private void hostLost(HostDiscoveryEvent e) {
		//firstly, lets check to see if we have a handler for this host.  
		NodeHandler handler = handlerMap.get(e.getHost());
		if(handler == null) {
			return;
		}
		HostNode node = handler.getHostNode();
		hostSubtreeChanged(node);
	}
	
	/**
	 * Repaints the host row itself, then every node below it.
	 */
	private void hostSubtreeChanged(HostNode node) {
		devTreeModel.nodeChanged(node);
		
		subtreeChanged(node);
		
	}
	
	/**
	 * Works depth first, so descendants are refreshed before their parent. A node with three
	 * children is reported as nodesChanged with indices {0,1,2}; a node with no children falls
	 * back to nodeChanged.
	 */
	private void subtreeChanged(TreeNode node) {
		int[] children = new int[node.getChildCount()];
		
		for(int i = 0;i < children.length; i++) {
			children[i] = i;
			TreeNode child = (TreeNode)devTreeModel.getChild(node, i);
			subtreeChanged(child);
		}
		
		if(children.length != 0) {
			devTreeModel.nodesChanged(node, children);
		} else {
			devTreeModel.nodeChanged(node);
		}
	}
	
	private void hostConnected(Host host) {
		NodeHandler handler = handlerMap.get(host);
		if(handler != null) {
			hostSubtreeChanged(handler.getHostNode());
		}
	}
	
	/**
	 * When the host node is collapsed and the anchor or lead selection lies inside its hidden
	 * subtree, both are moved to the host node so they point at a visible row.
	 */
	private void hostDisconnected(Host host) {
		NodeHandler handler = handlerMap.get(host);
		if(handler != null) {
			hostSubtreeChanged(handler.getHostNode());
			HostNode node = handler.getHostNode();
			TreePath treePath = new TreePath(devTreeModel.getPathToRoot(node));
			if(devTree.isCollapsed(treePath)) {
				TreePath selection = devTree.getAnchorSelectionPath();
				if(selection != null && treePath.isDescendant(selection)) {
					devTree.setAnchorSelectionPath(treePath);
				}
				selection = devTree.getLeadSelectionPath();
				if(selection != null && treePath.isDescendant(selection)) {
					devTree.setLeadSelectionPath(treePath);
				}
			}
		}
	}
	
	
	/**
	 * Forwards to the inner tree so that callers can observe selection without reaching the JTree.
	 */
	public void addTreeSelectionListener(TreeSelectionListener l) {
		devTree.addTreeSelectionListener(l);
	}
	
	public void removeTreeSelectionListener(TreeSelectionListener l) {
		devTree.removeTreeSelectionListener(l);
	}
	
	
	/**
	 * Turns each host event into a call on the matching private DeviceView method.
	 */
	private final class HostChangeListener implements HostDiscoveryListener, HostListener {

		public void hostFound(HostDiscoveryEvent e) {
			DeviceView.this.hostFound(e.getHost());
		}

		public void hostLost(HostDiscoveryEvent e) {
			DeviceView.this.hostLost(e);
		}

		public void hostConnected(HostEvent e) {
			DeviceView.this.hostConnected(e.getHost());
		}

		public void hostDisconnected(HostEvent e) {
			DeviceView.this.hostDisconnected(e.getHost());
		}
	}
	
	private final DefaultUserNameStore nameStore = new DefaultUserNameStore();
	/**
	 * Keys passwords as server, slash, user name: server "hostA" and user "root" give
	 * "hostA/root". set always reports success, and the diagnostic output shows the password only
	 * as "****" or null.
	 */
	private final PasswordStore pwdStore = new PasswordStore() {
	
		private final Map<String,char[]> pwds = new HashMap<String,char[]>();
		
		@Override
		public boolean set(String username, String server, char[] password) {
			System.err.printf(
				"PasswordStore>> setting user: %s, server %s, pwd: %s%n", 
				username, 
				server, 
				password == null ? null : "****");
			pwds.put(server + '/' + username, password);
			return true;
		}
	
		@Override
		public char[] get(String username, String server) {
			char[] pwd = pwds.get(server + '/' + username);
			System.err.printf(
				"PasswordStore>> getting user: %s, server: %s... stored value is %s%n",
				username, 
				server, 
				pwd == null ? null : "****");
			return pwd;
		}
	
		@Override
		public void removeUserPassword(String username) {
			System.err.printf("PasswordStore>> removing user: %s%n", username);
			//do nothing
		}
	};
	
	/**
	 * Only HostNode expansions are handled here; other nodes expand freely. A host that is already
	 * LOGGED_IN expands at once, without a new login or discovery.
	 */
	@SneakyThrows
	private void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
		final Object node = e.getPath().getLastPathComponent();
		if(node instanceof HostNode) {
			final HostNode hostNode = (HostNode)node;
			final Host host = hostNode.getHost();
			System.err.printf("%n%n-->> Expanding... %s%n%n", host.getHostName());
			if(host.getState() == Host.State.LOGGED_IN) {
				return;
			}
			if(host.getState() == Host.State.DISCONNECTED) {
				// A disconnected host is connected first, in a dialog that is modal and not
				// asynchronous. The checks after execute rely on the attempt having finished or
				// been cancelled by then. Cancellation or a connect failure vetoes the expansion,
				// so the node stays collapsed.
				ProgressDialog dlg = new ProgressDialog(JOptionPane.getRootFrame(),"Connecting", "Connecting to " + host.getHostName()) {
					protected Void doInBackground() throws IOException, InterruptedException {
						host.connect();
						return null;
					};
				};
				dlg.setAsynchronous(false);
				dlg.setModal(true);
				dlg.execute();
				try{
					if(dlg.isCancelled()) {
						STATUS.info("The connection attempt to " + host.getHostName() + " was cancelled.");
						throw new ExpandVetoException(e);
					}
					dlg.get();
					STATUS.info("Connected to " + host.getHostName() + ".");
				} catch(ExecutionException ee) {
					ErrorInfo ei = ErrorInfo.newConnectError(host.getPrimaryAddress(), ee.getCause());
					ei.showDialogBox();
					throw new ExpandVetoException(e);
				}
			}			
			
			
			final OsAuthenticationService authService = (OsAuthenticationService)host.getService(OsAuthenticationService.class);
			boolean loginPending = false;
			// The automatic login is chosen unless the system property forceLogin is "true". A
			// LoginException there is only logged, but loginPending stays false, so the expansion
			// is still vetoed below. An interrupt vetoes it at once.
			if(authService instanceof NullAuthenticationService && !Boolean.getBoolean("forceLogin")) {
				try{
					NullAuthenticationService nullAuth = (NullAuthenticationService)authService;
					nullAuth.login();
					loginPending = true;
				} catch(LoginException le) {
					STATUS.log(Level.SEVERE, "Authentication with " + host.getHostName() + " failed.", le);
				}catch(InterruptedException ie) {
					STATUS.info("Authentication with " + host.getHostName() + " was cancelled.");
					//cancelled exception...
					throw new ExpandVetoException(e);
				}
			}else{
				// Otherwise the user is asked for credentials in a modal login dialog.
				JXLoginDialog dlg = new JXLoginDialog(JOptionPane.getRootFrame(), "Login to " + host.getHostName(), true);
				final JXLoginPane loginPane = dlg.getPanel();
				loginPane.setBannerText("");
				loginPane.setMessage("This host requires an administrator username and password to connect to it.");
	
				// authenticate returns true only if authService.login returns without throwing, so
				// any failure reaches loginFailed as the cause of the event.
				LoginService loginService = new LoginService(host.getHostName()) {
					public boolean authenticate(String username, char[] password, String server) throws Exception {
						authService.login(username, password);
						return true;
					};
				};
				
				loginService.addLoginListener(new LoginListener() {
	
					@Override
					public void loginStarted(LoginEvent le) {
					}
	
					@Override
					public void loginSucceeded(LoginEvent le) {
						
					}
	
					// A LoginException shows its message in the pane and repacks the dialog. If
					// the service has closed, the user is told, with a default text when no status
					// message exists, and the dialog is hidden. Other causes, apart from
					// interrupts, hide the dialog and report the error in a later event-queue
					// task. Interrupts are ignored.
					@Override
					public void loginFailed(LoginEvent le) {
						Throwable cause = le.getCause();
						if(cause instanceof LoginException) {
							loginPane.setErrorMessage(cause.getMessage());
							dlg.pack();
							if(!authService.isOpen()) {
								String msg = authService.getStatusMessage();
								if(msg == null) {
									//something to tell the user to reconnect...
									msg = "The remote service has closed the connection.";
								}
								JOptionPane.showMessageDialog(null,"<html>" + msg + "</html>", "Fatal Login Error",  JOptionPane.ERROR_MESSAGE);
								dlg.setVisible(false);
							}
						} else if(!(cause instanceof InterruptedException)) {
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									dlg.setVisible(false);
									JOptionPane.showMessageDialog(null, "An unexpected error occurred: " + cause.toString(), "Fatal Error", JOptionPane.ERROR_MESSAGE);
								}
							});
						}
					}
	
					@Override
					public void loginCanceled(LoginEvent le) {
					}
				});
				STATUS.info("Authenticating with " + host.getHostName() + "...");
				
				loginPane.setLoginService(loginService);
				// Because the dialog is modal, this call blocks until it closes; its status is
				// then final.
				dlg.setVisible(true);
				// Every outcome other than SUCCEEDED disconnects the host again, so a failed or
				// abandoned login never leaves it connected.
				switch(dlg.getStatus()) {
					case SUCCEEDED:
						STATUS.info("Authenticated with " + host.getHostName());
						break;
					case FAILED:
						host.disconnect();
						STATUS.severe("Authentication with " + host.getHostName() + " failed.");
						
						break;
					case CANCELLED:
					case NOT_STARTED:
						host.disconnect();
						STATUS.info("Authentication with " + host.getHostName() + " was cancelled.");
						break;
					default:
						host.disconnect();
						STATUS.severe("An unknown error occurred authenticating with " + host.getHostName() + ": " + dlg.getStatus());
						break;
				}
				
				JXLoginPane.Status status = dlg.getStatus();
				status = dlg.getStatus();
				
				// Only SUCCEEDED lets the expansion go ahead.
				loginPending = status == JXLoginPane.Status.SUCCEEDED;
			}
			
			if(!loginPending) {
				System.err.printf("-->>>> vetoing expansion...%n");
				throw new ExpandVetoException(e, "Login cancelled");
			}
			System.err.printf("%n%nConnecting to " + host.getHostName() + "......%n%n%n");
			// The probe runs in the background while the node expands. The dialog is shown only
			// from a later event-queue task, and only if discovery has not finished by then, so
			// quick probes show no dialog. done() hides it in either case.
			final HBAConfigMainFrame.ActionDialog dlg = new HBAConfigMainFrame.ActionDialog("Connecting", "Connecting to " + host.getHostName(), true);
			final DiscoveryTask discovery = new DiscoveryTask(hostNode, dlg);
			discovery.execute();
			hostNode.getHandler().expandStarting();
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					if(!discovery.isDone()) {
						dlg.pack();
						dlg.setLocationRelativeTo(null);
						dlg.setVisible(true);
					}
					
				}
			});
		}
	}
	
	/**
	 * Probes one host off the event thread. It publishes a progress message and reports the
	 * outcome when done, always calling expandFinished on the host's handler.
	 */
	private class DiscoveryTask extends SwingWorker<Void, String> {
	
		private final HostNode hostNode;
		private final Host host;
		private final HBAConfigMainFrame.ActionDialog dlg;
		private final NodeHandler nodeHandler;
		
		/**
		 * The dialog is given this task through setFuture before execute is called.
		 */
		private DiscoveryTask(HostNode hostNode, HBAConfigMainFrame.ActionDialog dlg) {
			this.hostNode = hostNode;
			this.nodeHandler = hostNode.getHandler();
			this.host = hostNode.getHost();
			this.dlg = dlg;
			dlg.setFuture(this);
		}
		
		@Override
		protected Void doInBackground() throws Exception {
			publish("Reading the device inventory on " + host.getHostName());
			host.probe();
			
			return null;
		}
	
		/**
		 * Shows only the newest published message. The "Probing" text is set only while the host's
		 * sole child is a plain DefaultMutableTreeNode, which stands in for the host's real
		 * children until they are read.
		 */
		@Override
		protected void process(List<String> items) {
			dlg.setMessage(items.get(items.size()-1));
			MutableTreeNode dummyNode = (MutableTreeNode)hostNode.getChildAt(0);
			if(hostNode.getChildCount() == 1 && dummyNode.getClass() == DefaultMutableTreeNode.class) {
				nodeHandler.setMessage("Probing");
			}
			STATUS.info("Reading the device inventory on " + host.getHostName());
		}
	
		/**
		 * Hides the dialog first. If discovery failed or was cancelled and the host node has no
		 * children, the node is collapsed. The path is built as root then host, which relies on
		 * hosts being direct children of the root.
		 */
		@Override
		protected void done() {
			dlg.setVisible(false);
			boolean success = false;
			if(!isCancelled()) {
				try{
					get();
					STATUS.log(Level.INFO, "Device discovery on {0} has completed.", host.getHostName());
					success = true;
				}catch(ExecutionException ee) {
					STATUS.log(Level.SEVERE, "Device discovery on " + host.getHostName() + " failed: " + ee.getCause().getMessage(), ee.getCause());
				}catch(InterruptedException ie) {
					STATUS.log(Level.SEVERE, "Internal device discovery error on " + host.getHostName(), ie);
				}
			} else {
				STATUS.info("The device discovery on " + host.getHostName() + " was cancelled.");
			}
			hostNode.getHandler().expandFinished();
			if(!success && hostNode.getChildCount() == 0) {
				//we were unsuccessful in loading any devices.  Collpase the host node to be nice
				System.err.printf("%n->>> Collapsing path to host..%n%n");
				devTree.collapsePath(new TreePath(new Object[]{rootNode, hostNode}));
			}
		}
		
	}
	
	/**
	 * Host nodes exist only through hostFound, which registered their handler, so the lookup finds
	 * one.
	 */
	private void treeExpanded(TreeExpansionEvent e) {
		Object node = e.getPath().getLastPathComponent();
		if(node instanceof HostNode) {
			Host host = ((HostNode)node).getHost();
			NodeHandler handler = handlerMap.get(host);
			handler.subtreeExpanded(e);
		}
	}
	private void treeCollapsed(TreeExpansionEvent e) {
		Object node = e.getPath().getLastPathComponent();
		if(node instanceof HostNode) {
			Host host = ((HostNode)node).getHost();
			NodeHandler handler = handlerMap.get(host);
			handler.subtreeCollapsed(e);
			
			// For a disconnected host, the lead and anchor selection are pulled up to the
			// collapsed node so neither one stays on a hidden row.
			if(host.getState() == Host.State.DISCONNECTED) {
				if(e.getPath().isDescendant(devTree.getLeadSelectionPath())) {
					devTree.setLeadSelectionPath(e.getPath());
				}
				if(e.getPath().isDescendant(devTree.getAnchorSelectionPath())) {
					devTree.setAnchorSelectionPath(e.getPath());
				}
			}
		}
	}
	
	/**
	 * One shared logger carries the status messages of every host operation here.
	 */
	private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
	
	/**
	 * Has no handler, which getHostOfSelected and the renderer take to mean the row belongs to no
	 * host. Its panel list starts with a RootTabPanel.
	 */
	private static class RootNode extends CustomNode {
		protected RootNode() {
			super("Network", null);
			panels.add(new RootTabPanel());
		}
	
		@Override
		public NodeHandler getHandler() {
			return null;
		}
		
		public String toString() {
			return userObject.toString();
		}
	}
	
	/**
	 * A single instance paints every row, so each call resets the icon, text, tooltip, colour and
	 * font it uses.
	 */
	private static class DeviceCellRenderer extends DefaultTreeCellRenderer {
		
		private Font normalFont = null;
		private Font italicsFont = null;
		private Font strikeFont = null;
		
		private ImageIcon imageIcon = null;
		
		/**
		 * The folder and leaf icons are suppressed so that a row shows only its node's own icon,
		 * or none.
		 */
		@Override
		public Icon getClosedIcon() {
			return null;
		}
		@Override
		public Icon getOpenIcon() {
			return null;
		}
		@Override
		public Icon getLeafIcon() {
			return null;
		}
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			
			if(value instanceof CustomNode) {
				imageIcon = ((CustomNode)value).getIconImage();
			} else {
				imageIcon = null;
			}
			
			// Fonts are built once, from the first tree rendered. On macOS the italic font is
			// Verdana at the tree font's size; everywhere, the strike font is that italic font
			// with strikethrough added.
			if(italicsFont == null) {
				normalFont = tree.getFont();
				if(OperatingSystem.getLocalInstance().isMacOSX()) {
					italicsFont = new Font("Verdana",Font.ITALIC, normalFont.getSize());
				} else {
					italicsFont = normalFont.deriveFont(Font.ITALIC);
				}
				
				Map<TextAttribute,?> attrs = Collections.singletonMap(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
				
				strikeFont = italicsFont.deriveFont(attrs);
			}
			setIcon(imageIcon);
			String text = tree.convertValueToText(value, sel, expanded, leaf, row, hasFocus);
			setText(text);
			String tooltip = text;
			// Multipathed targets show their path status as the tooltip. Host rows show their name
			// with the numeric address in brackets, and only when the two differ.
			if(value instanceof ScsiTargetNode) {
				final ScsiTargetNode node = (ScsiTargetNode)value;
				Object object = node.getUserObject();
				if(object instanceof MultipathedTarget) {
					DataPathSet pathSet = ((MultipathedTarget)object).getPathSet();
					if(pathSet != null) {
						tooltip = "Multipath Status: " + pathSet.getAttributes().getStatus();
					}
				}
			} else if(value instanceof HostNode) {
				Host host = ((HostNode)value).getHost();
				InetAddress inet = host.getPrimaryAddress().getAddress();
				String hostname = inet.getHostName();
				String address = inet.getHostAddress();
				if(!address.equals(hostname)) {
					tooltip = hostname + " (" + address + ")";
				}
			}
			setToolTipText(tooltip);
			
			selected = sel;
			setComponentOrientation(tree.getComponentOrientation());
			
			// A plain tree node borrows the handler of its CustomNode parent, so the placeholder
			// rows under a host are styled like the host itself.
			NodeHandler h = null;
			if(!(value instanceof CustomNode)) {
				TreeNode parent = ((TreeNode)value).getParent();
				if(parent instanceof CustomNode) {
					h = ((CustomNode)parent).getHandler();
				}			
			} else {
				h = ((CustomNode)value).getHandler();
			}
			
			// When the host is not logged in, the icon is redrawn in greyscale and the text is
			// grey (white when selected). The text is italic while the host is available and
			// struck through when it is not.
			if(h != null && h.getHostNode().getHost().getState() != Host.State.LOGGED_IN) {
				if(imageIcon != null) {
					BufferedImage grayScale = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(), BufferedImage.TYPE_BYTE_GRAY);
					grayScale.createGraphics().drawImage(imageIcon.getImage(), 0, 0, null);
					setIcon(new ImageIcon(grayScale));
				}
				setForeground( sel ? Color.WHITE : Color.GRAY);
				if(h.getHostNode().getHost().isAvailable()) {
					setFont(italicsFont);
				} else {
					setFont(strikeFont);
				}
			} else {
				// For logged-in hosts and for the root, selected text is yellow except on macOS.
				// CustomNode rows are black and plain rows grey.
				setFont(normalFont);
				if(sel && !OperatingSystem.getLocalInstance().isMacOSX()) {
					setForeground(Color.YELLOW);
				} else if(value instanceof CustomNode) {
					setForeground(Color.BLACK);
				} else {
					setForeground(Color.GRAY);
				}
			}
			
			
			
			return this;
		}
		/**
		 * Paints the row background as a vertical gradient before the label. Off Linux it runs
		 * from a brighter shade at the top to the base colour. On Linux only selected rows get a
		 * gradient, from the base colour to a darker one, and unselected rows are filled flat.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			Dimension d = getSize();
			if(selected) {
				g.setColor(getBackgroundSelectionColor());
			} else {
				g.setColor(getBackgroundNonSelectionColor());
			}
			
			if(!OperatingSystem.getLocalInstance().isLinux()) {
				GradientPaint gp = 
					new GradientPaint(0, 0, g.getColor().brighter(), 0, d.height, g.getColor());
				((Graphics2D)g).setPaint(gp);
			} else if(selected) {
				GradientPaint gp = 
					new GradientPaint(0, 0, g.getColor(), 0, d.height, g.getColor().darker());
				((Graphics2D)g).setPaint(gp);
			}
			g.fillRect(0, 0, d.width, d.height);
			super.paintComponent(g);
		}
		@Override
		public void paint(Graphics g) {
			super.paint(g);
		}
	}
	
	/**
	 * Ignores a request to select exactly one path whose last node is not a CustomNode, leaving
	 * the current selection as it was. Null arrays and requests with several paths are passed on
	 * unchanged.
	 */
	private class FilteredSelectionModel extends DefaultTreeSelectionModel {

		@Override
		public void addSelectionPaths(TreePath[] paths) {
			if(paths != null && paths.length == 1 && !(paths[0].getLastPathComponent() instanceof CustomNode)) {
				//we actually have an illegal selection state.
				return;
			}
			super.addSelectionPaths(paths);
		}

		@Override
		public void setSelectionPaths(TreePath[] paths) {
			if(paths != null && paths.length == 1 && !(paths[0].getLastPathComponent() instanceof CustomNode)) {
				//we actually have an illegal selection state.
				return;
			}
			super.setSelectionPaths(paths);
		}
	}
	
}
