/*
 * Builds the Swing document-manager panel: a split pane whose left side holds a toolbar, a server
 * folder tree and a current-user bar, and whose right side shows the view of the selected tree
 * node. Toolbar buttons, menu items and key bindings act on the node from getCurrentNode and then
 * reload that node or its parent so the tree and the detail panel catch up. Login state lives in
 * the shared XdocClient connection; toggleLogin flips it and updateLoginState shows or hides the
 * toolbar buttons to match. createAndShow puts an instance in a maximized frame whose close button
 * goes through confirmExit.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.sollatec.swing.TextDialog;
import com.sollatec.swing.ToolbarAction;
import com.hg.doc.dialog.ChangePasswordDialog;
import com.hg.doc.dialog.LoginDialog;
import com.hg.doc.dialog.ServerFileDialog;
import com.hg.doc.dialog.UserEditDialog;
import com.hg.doc.dialog.UserManagerFrame;
import com.hg.doc.tree.DocFile;
import com.hg.doc.tree.DocItemNode;
import com.hg.doc.tree.DocTransferHandler;
import com.hg.doc.tree.FileContextMenu;
import com.hg.doc.tree.DocTree;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DocManager extends JComponent
{
    /**
     * Actions kept by name ("xdoc", "quit", "about", "refresh") so the menu bar, the toolbar and
     * the F5 binding share the same action instances.
     */
    private HashMap actions = new HashMap();
    public JToolBar sideToolBar;
    public JMenuBar menuBar;
    public JPanel rightPanel;
    private JSplitPane splitPane;
    public DocTree tree;
    /**
     * Set by createAndShow from its argument; confirmExit uses it to choose between asking and
     * exiting the JVM (true) and only hiding this component (false).
     */
    public boolean modified = false;
    public DocBuilder session;

    public XdocClient connection;
    private LoginDialog loginHelper;
    private AbstractButton loginButton;
    private JLabel userLabel;
    private JButton passwordButton;
    private Map currentUser;
    private JToolBar toolBar;

    /**
     * Passed to autoLoginOrShow on the next login attempt; toggleLogin clears it after the first
     * attempt and login sets it back to true.
     */
    private boolean firstLoad = true;

	/**
	 * Cache of ServerFileDialog instances keyed by the comma-joined extension list built in
	 * showDocument; emptied on each successful login so a new session gets new dialogs.
	 */
	private Map openDialogs = new HashMap();

    /**
     * Clearing and then restoring the same path makes the tree fire selection events even though
     * the selection ends up unchanged, so reloadDetailPanel rebuilds the right panel.
     */
    public void refreshSelection()
    {
        TreePath path =  tree.getSelectionPath();
        tree.clearSelection();
        tree.setSelectionPath(path);
    }

    /**
     * With no selection it falls back to the root's first child, so the root must have at least
     * one child or getChildAt(0) throws.
     */
    public DocItemNode getCurrentNode()
    {
        DocItemNode node;
        if (tree.getSelectionPath() != null)
        {
            node = (DocItemNode)tree.getSelectionPath().getLastPathComponent();
        }
        else
        {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
            node = (DocItemNode)root.getChildAt(0);
        }
        return node;
    }

    public String getCurrentName()
    {
        // The delete and rename actions treat an empty path as the root folder.
        return ((DocFile)getCurrentNode().getUserObject()).path;
    }

    /**
     * Reloads only the children of the current node, expands the first row, calls updateUI so the
     * tree redraws the new structure, then rebuilds the detail panel; a load failure is shown in a
     * dialog and not rethrown.
     */
    public void reloadTree()
    {
        try
        {
            getCurrentNode().loadChildren();
            tree.expandRow(0);
            tree.updateUI();
            reloadDetailPanel();
        }
        catch (HgException he)
        {
            ErrorHandler.showError(he);
        } 
    }

    /**
     * Reloads the current node's siblings by reloading its parent, so a change to the node itself
     * shows in the tree; at the root there is no parent and nothing happens. Any exception is
     * shown, not rethrown.
     */
    public void refreshParent()
    {
        try{
        DocItemNode node = (DocItemNode)getCurrentNode().getParent();
        if (node != null)
        {
            node.loadChildren();
            tree.updateUI();
        }
        }
        catch (Exception he)
        {
            ErrorHandler.showError(he);
        } 
    }

    /**
     * Settings are saved first, whatever the user answers. In modified mode a Yes logs out
     * (ignoring errors) and ends the JVM, and a No does nothing; otherwise only this component is
     * hidden, not its frame.
     */
    public void confirmExit()
    {
        AppSettings.save();

        if (modified)
        {
            if (JOptionPane.showConfirmDialog(null, "确实要退出吗?", "退出", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                try
                {
                    if (connection.isConnected())
                    {
                        connection.logout();
                    }
                }
                catch (Exception e)
                {
                }
                System.exit(0);
            }
        }
        else
        {
            setVisible(false);
        }
    }

    /**
     * Order matters: the connection exists before LoginDialog takes this panel, and
     * updateLoginState runs last because it needs the finished toolbar, login button and password
     * button.
     */
    public DocManager()
    {
    	this.setLayout(new BorderLayout());
    	connection = new XdocClient();
    	loginHelper = new LoginDialog(this);

        actions.put("xdoc", new ToolbarAction("XDOC设计器", Resource.getIcon("xdoc"), DocManager.this) {
            public void actionPerformed(ActionEvent e)
            {
            	DocBuilder.openEmpty();
            }
        });

        actions.put("quit", new ToolbarAction("退出", Resource.getIcon("quit"), DocManager.this) {
            public void actionPerformed(ActionEvent e)
            {
                confirmExit();
            }
        });

        actions.put("about", new ToolbarAction("服务器信息", Resource.getIcon("server"), DocManager.this)
        {
            public void actionPerformed(ActionEvent e)
            {
                showServerInfo();
            }
        });

        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("文件(F)");
        fileMenu.setMnemonic('F');
        fileMenu.add((ToolbarAction)actions.get("quit"));
        menuBar.add(fileMenu);

        JMenu toolMenu = new JMenu("工具(T)");
        toolMenu.setMnemonic('T');
        toolMenu.add((ToolbarAction)actions.get("xdoc"));
        menuBar.add(toolMenu);

        JMenu helpMenu = new JMenu("帮助(H)");
        helpMenu.setMnemonic('H');
        helpMenu.add((ToolbarAction)actions.get("about"));
        menuBar.add(helpMenu);

        // Besides the user's click, ensureConnected, promptLogin and login press this button in
        // code, so every login and logout goes through toggleLogin.
        loginButton = new JButton();
        loginButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	toggleLogin();
            }
        });

        splitPane = new JSplitPane();
        splitPane.setOneTouchExpandable(true);
        // Initial width of the tree side; reloadDetailPanel keeps whatever position the user sets
        // later.
        splitPane.setDividerLocation(240);

        tree = new DocTree(this);
        tree.setTransferHandler(new DocTransferHandler(this));
        FileContextMenu.install(tree);
        // Every selection change, including the one refreshSelection forces, rebuilds the
        // right-hand view.
        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                reloadDetailPanel();
            }
        });

        JPanel leftPanel = new JPanel();

        toolBar = new JToolBar("工具条");
        // The toolbar's order is relied on by index: 0 login, 1 add folder, 2 delete, 3 rename, 4
        // refresh, 5 user management, 6 server info.
        toolBar.add(loginButton);
        toolBar.setRollover(true);
        toolBar.add(new ToolbarAction("添加目录", Resource.getIcon("add")) 
        {
            public void actionPerformed(ActionEvent e)
            {
                ((DocFile)getCurrentNode().getUserObject()).createFolder();
                // Reloading the current node's children makes the new folder appear under it.
                reloadTree();
            }
        });

        ToolbarAction deleteAction = new ToolbarAction("删除目录", Resource.getIcon("delete"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // An empty path marks the root, which may not be deleted; a confirmation dialog
                // guards every other delete.
                if (((DocFile)getCurrentNode().getUserObject()).path.length() > 0)
                {
                    int option = JOptionPane.showConfirmDialog(null , "确实要删除吗?", "删除", JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.YES_OPTION)
                    {
                        ((DocFile)getCurrentNode().getUserObject()).deleteCurrent();
                    }
                }else{
                	ErrorHandler.showMessageAt(DocManager.this,"根目录不允许删除!");
                }
                
            }
        };
        toolBar.add(deleteAction);

        ToolbarAction renameAction = new ToolbarAction("重命名目录", Resource.getIcon("edit"))
        {
            public void actionPerformed(ActionEvent e)
            {
                if (((DocFile)getCurrentNode().getUserObject()).path.length() > 0)
                {
                    ((DocFile)getCurrentNode().getUserObject()).renameCurrent();

                }else{
                	ErrorHandler.showMessageAt(DocManager.this,"根目录不允许重命名!");
                }
            }
        };
        toolBar.add(renameAction);
        ToolbarAction refreshAction = new ToolbarAction("刷新", Resource.getIcon("refresh"))
        {
            public void actionPerformed(ActionEvent e)
            {
                reloadTree();
            }
        };
        actions.put("refresh", refreshAction);
        toolBar.add(refreshAction);

        toolBar.add(new ToolbarAction("用户管理", Resource.getIcon("user"))
        {
            public void actionPerformed(ActionEvent e)
            {
                showUserManager();
            }
        });
        toolBar.add((ToolbarAction)actions.get("about"));

        // Delete and F2 reuse the toolbar action instances, so the root checks inside them also
        // apply to the keys.
        tree.getActionMap().put("delete", deleteAction);
        tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");

        tree.getActionMap().put("rename", renameAction);
        tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "rename");

        leftPanel.setLayout(new BorderLayout());
        leftPanel.add(toolBar, BorderLayout.NORTH);
        leftPanel.add(new JScrollPane(tree), BorderLayout.CENTER);

        // Bottom bar of the tree side: the user label takes the remaining width and the password
        // button sits at the right.
        JToolBar panel4 = new JToolBar();
        panel4.setLayout(new BorderLayout());
        panel4.setRollover(true);
        panel4.setFloatable(false);

        passwordButton = new JButton(Resource.getIcon("pedit"));
        passwordButton.setToolTipText("修改密码");
        passwordButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                changePassword();
            }
        });
        userLabel = new JLabel();
        userLabel.setBorder(Icons.getTextFieldBorder());

        panel4.add(passwordButton, BorderLayout.EAST);
        panel4.add(userLabel, BorderLayout.CENTER);
        leftPanel.add(panel4, "South");

        // A zero minimum size lets the one-touch arrows collapse either side completely.
        leftPanel.setMinimumSize(new Dimension(0, 0));
        splitPane.add(leftPanel, "left");

        rightPanel = new JPanel();
        rightPanel.setBorder(BorderFactory.createEmptyBorder());
        splitPane.add(rightPanel, "right");
        rightPanel.setMinimumSize(new Dimension(0, 0));
        this.add(splitPane, "Center");

        // 快捷键：刷新
        KeyStroke refreshKey = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
        // WHEN_IN_FOCUSED_WINDOW makes F5 refresh wherever focus is inside the window, not only in
        // the tree.
        splitPane.registerKeyboardAction((ToolbarAction)actions.get("refresh"), refreshKey, WHEN_IN_FOCUSED_WINDOW);

        // Starts in the logged-out state, with toolbar items 1 to 6 hidden and the password button
        // disabled.
        updateLoginState();
    }

    protected void showUserManager()
    {
        new UserManagerFrame(this).setVisible(true);
    }

    protected void changePassword()
    {
    	// Needs currentUser from a successful login; the password button is disabled while
    	// disconnected.
    	new ChangePasswordDialog(connection).openForUser(currentUser.get("name").toString());
    }

    /**
     * currentUser is replaced only when the dialog was confirmed, so a cancel keeps the old
     * values.
     */
    protected void editUser()
    {
        UserEditDialog dialog = new UserEditDialog(connection);
        dialog.openForEdit(this.currentUser);
        if (dialog.confirmed)
        {
            this.currentUser = dialog.getValues();
        }
    }

    private void updateLoginState()
    {
        boolean isConnected = connection.isConnected();
        if (isConnected)
        {
            loginButton.setIcon(Resource.getIcon("pdel"));
            loginButton.setToolTipText("取消登录");
        }
        else
        {
            loginButton.setIcon(Resource.getIcon("privilege"));
            loginButton.setToolTipText("登录");
        }

        // Shows items 1 to 6 only while connected; the line after the loop must run afterwards,
        // because it hides item 5 again.
        for (int i = 1; i < 7; i++)
        {
            toolBar.getComponent(i).setVisible(isConnected);
        }
        passwordButton.setEnabled(isConnected);
        toolBar.getComponent(5).setVisible(false); // 用户管理按钮始终隐藏
    }

    /**
     * Logging out clears the user label and ignores any error. Logging in hands firstLoad to the
     * login dialog, then loads the user info. Either way the buttons are updated, the first row is
     * selected and the tree and detail panel are reloaded.
     */
    protected void toggleLogin()
    {
        if (connection.isConnected())
        {
            try
            {
                connection.logout();
                userLabel.setText("");
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            loginHelper.autoLoginOrShow(this.firstLoad);
            this.firstLoad = false;
            if (connection.isConnected())
            {
                try
                {
                	// Dialogs cached under the previous login are dropped before the new user's
                	// data is loaded.
                	openDialogs.clear();
                    currentUser = connection.getUserInfo();
                    userLabel.setText(new StringBuffer("当前用户：").append((String)currentUser.get("name")).toString());
                }
                catch (Exception e)
                {
                    ErrorHandler.showError(e);
                }
            }
        }

        updateLoginState();
        tree.setSelectionRow(0);
        reloadTree();
        reloadDetailPanel();
    }

    /**
     * Applies the flag to the current item, then reloads its parent so the item's new state shows
     * among its siblings.
     */
    protected void setCurrentEnabled(boolean enabled) 
    {
        ((DocFile)getCurrentNode().getUserObject()).applyFlagToCurrent(enabled);
        refreshParent();
    }

    public void showServerInfo()
    {
        // A null from ensureConnected means the user stayed disconnected, so nothing is requested
        // from the server.
        if (ensureConnected() != null)
        {
            try
            {
            TextDialog.showMessage2(connection.getAbout());
            }catch(Exception e)
            {
            	ErrorHandler.showErrorIn(DocManager.this,e);
            }
        }
    }

    /**
     * Passes false: no window icon, and closing the frame only hides the panel.
     */
    public static void launch()
    {
        DocManager.createAndShow(false);
    }

    /**
     * The frame ignores its close button by itself, so windowClosing can call confirmExit, which
     * decides whether to exit or hide. modified is assigned only after the frame is shown.
     */
    public static void createAndShow(boolean modified) 
    {
        final JFrame frame = new JFrame();

        if (modified)
        {
            Icons.setWindowIcon(frame, Resource.getIcon("xdoc").getImage());
        }
        frame.setTitle("XDOC客户端9.2.9");
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        final DocManager client = new DocManager();
        frame.addWindowListener(new WindowListener()
        {
            public void windowOpened(WindowEvent e)
            {
            }

            public void windowClosing(WindowEvent e)
            {
                client.confirmExit();
            }
            public void windowClosed(WindowEvent e)
            {
            }

            public void windowIconified(WindowEvent e)
            {
            }

            public void windowDeiconified(WindowEvent e)
            {
            }

            public void windowActivated(WindowEvent e)
            {
            }

            public void windowDeactivated(WindowEvent e)
            {
            }
        });

        frame.getContentPane().add(client);
        frame.setJMenuBar(client.menuBar);
        // 800 by 600 at the origin is the size the frame restores to after being maximized.
        frame.setBounds(0, 0, 800, 600);
       
        frame.setVisible(true);
        frame.setExtendedState(Frame.MAXIMIZED_BOTH);
        client.modified = modified;
    }

    public static void main(String[] s) throws Exception
    {
        createAndShow(true);
    }


    /**
     * The divider position is saved and restored because putting a new right-hand component into
     * the split pane can move it. If the node cannot build its view, an empty panel takes its
     * place.
     */
    private void reloadDetailPanel() 
    {
        int location = splitPane.getDividerLocation();
        Component panel;
        try
        {
            panel = getCurrentNode().getView();
        }
        catch (HgException e)
        {
            panel = new JPanel();
        } 
        splitPane.add(panel, "right");
        splitPane.setDividerLocation(location);
    }

    /**
     * The new bar replaces any earlier one on the west side; hiding and showing it again makes
     * Swing revalidate and repaint the panel with the new bar.
     */
    public void setSideToolBar(JToolBar bar)
    {
        bar.setOrientation(JToolBar.VERTICAL);
        if (sideToolBar != null)
        {
            remove(sideToolBar);
        }
        sideToolBar = bar;
        this.add(sideToolBar, BorderLayout.WEST);
        sideToolBar.setVisible(false);
        sideToolBar.setVisible(true);
    }

    /**
     * Sends the stream to the server under the given path; errors reach the caller.
     */
    public void loadFromStream(InputStream is, String path) throws Exception
    {
        connection.upload(is, path);
    }

    /**
     * If disconnected, presses the login button (toggleLogin) and then checks again; returns the
     * connection when the login worked, or null when it was cancelled or failed.
     */
    public XdocClient ensureConnected()
    {
        if (!connection.isConnected())
        {
            loginButton.doClick();
        }

        if (connection.isConnected())
        {
            return connection;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns null when not connected or when the dialog is not confirmed. A selected file
     * starting with ":" is returned without the colon (":a/b" gives "a/b"); any other is prefixed
     * with ElementFactory.serverPrefix.
     */
    public String showDocument(String[] extensions, String startPath)
    {
        String s = null;

        if (ensureConnected() != null)
        {
        	final StringBuffer key = new StringBuffer();
        	
        	// Joins the extensions into the cache key, e.g. {"doc", "xml"} gives "doc,xml".
        	for (int i = 0; i < extensions.length; i++)
        	{
        		if (i > 0)
        		{
        			key.append(",");
        		}
            	key.append(extensions[i]);    			
        	}
        	
        	ServerFileDialog dialog;
        	
        	// A cached dialog keeps the startPath and session it was created with, so a later call
        	// with the same extensions ignores its own startPath.
        	if (openDialogs.containsKey(key.toString()))
        	{
        		dialog = (ServerFileDialog)openDialogs.get(key.toString());
        	}
        	else
        	{
        		dialog = new ServerFileDialog(this, extensions, session, startPath);
        		openDialogs.put(key.toString(), dialog);
        	}
        	
            // confirmed and selectedFile are read once setVisible returns.
            dialog.setVisible(true);
            if (dialog.confirmed)
            {
                if (dialog.selectedFile.startsWith(":"))
                {
                    s = dialog.selectedFile.substring(1);
                }
                else
                {
                    s = new StringBuffer().append(ElementFactory.serverPrefix).append(dialog.selectedFile).toString();
                }
            }
        }
        return s;
    }

    /**
     * Unlike the login button, this only ever logs in: nothing happens while connected.
     */
    public void promptLogin() 
    {
        if (!connection.isConnected())
        {
            loginButton.doClick();
        }
    }

    /**
     * An open connection is closed first through the button; the given values are then put into
     * the login dialog and firstLoad is set so toggleLogin's autoLoginOrShow(true) logs in with
     * them.
     */
    public void login(String server, String user, String password)
    {
        if (connection.isConnected())
        {
            loginButton.doClick();

        }

        loginHelper.setValue("url", server);
        loginHelper.setValue("user", user);
        loginHelper.setValue("password", password);
        this.firstLoad = true;
        toggleLogin();

    }

}
