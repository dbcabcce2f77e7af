/*
 * Modal dialog that creates or edits a database connection Record. The form holds name, driver,
 * URL, user and password fields. A list of saved DbConfig entries on the left fills those fields
 * when one is selected, and a test button tries to connect with the current values. The inherited
 * width field serves as the mode flag, 0 for create and 1 for edit: showCreateDialog or
 * showEditDialog sets it before the dialog opens, and confirm reads it to choose between building
 * a new Record and overwriting connInfo.
 */
package com.app.doc;

import com.sollatec.swing.ActionBase;
import com.sollatec.swing.DbConfig;
import com.sollatec.swing.FormField;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.sollatec.swing.SearchField;
import com.hg.util.DbConnector;
import com.hg.util.Record;
import com.hg.util.ValueConverter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public class ConnectionDialog extends BaseMailDialog {
    /**
     * Result of the dialog: a new Record after a create, or the Record assigned by the caller
     * before showEditDialog, changed in place.
     */
    public Record connInfo;
    private DocBuilder owner;


    public ConnectionDialog(DocBuilder owner) {
        super(owner);
        this.owner = owner;

        // The form and layout are built once here; both show methods later reuse them.
        beforeShow();
        setModal(true);
    }

    public void beforeShow() {
        fields.add(new FormField("name", "名称", new SearchField()));
        fields.add(new FormField("driver", "驱动", new SearchField()));
        fields.add(new FormField("url", "URL", new SearchField()));
        fields.add(new FormField("user", "用户", new SearchField()));
        fields.add(new FormField("password", "密码", new JPasswordField()));

        AutoCloseKeyListener.attach(owner, (JTextComponent)findField("name").component);
        AutoCloseKeyListener.attach(owner, (JTextComponent)findField("driver").component);
        AutoCloseKeyListener.attach(owner, (JTextComponent)findField("url").component);
        AutoCloseKeyListener.attach(owner, (JTextComponent)findField("user").component);
        AutoCloseKeyListener.attach(owner, (JTextComponent)findField("password").component);
        JCheckBox showpass = new JCheckBox("显示密码", false);
        showpass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((JPasswordField) findField("password").component).setEchoChar(((JCheckBox)e.getSource()).isSelected() ? (char)0 : new JPasswordField().getEchoChar());
            }
        });
        fields.add(new FormField("showpass", " ", showpass));

        getContentPane().add(createContentPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

        setSize(380, 230);
        centerOnScreen();
    }

    public JPanel createContentPanel() {
        JSplitPane split = new JSplitPane();
        JPanel content = super.createContentPanel();

        JList dbList = new JList();
        dbList.setListData(DbConfig.loadConfigs());
        dbList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                DbConfig config = (DbConfig) ((JList)e.getSource()).getSelectedValue();

                // Only create mode copies the saved name, so picking a list entry while editing
                // never renames a connection.
                if (width == 0)
                    setValue("name", config.name);
                setValue("driver", config.driver);
                setValue("url", config.url);
                setValue("user", config.user);
                setValue("password", config.password);
            }
        });

        split.setDividerLocation(120);

        JScrollPane scroll = new JScrollPane(dbList);
        Icons.setFixedSize(scroll);
        split.setLeftComponent(scroll);
        Icons.setFixedSize(content);
        split.setRightComponent(content);

        // Selecting the first entry fires the listener, so a non-empty list prefills the form as
        // soon as the panel is built.
        if (dbList.getModel().getSize()>0)
            dbList.setSelectedIndex(0);

        JPanel dlogContents = new JPanel(new BorderLayout());
        dlogContents.add(split, BorderLayout.CENTER);
        return dlogContents;
    }

    public void showCreateDialog() {
        // Mode flag read by confirm and by the list listener.
        width = 0;
        setTitle("创建数据库连接");
        ((SearchField)findField("name").component).setEditable(true);
        setVisible(true);
    }

    public void confirm() {
        // An empty name returns before super.confirm, so connInfo is left as it was.
        if (isFieldEmpty("name")) return;

        // Create mode builds a new Record. Edit mode overwrites the one passed in, which is the
        // instance the document holds. minConn and maxConn fall back to 0 when not numeric in
        // create mode, and keep their stored values in edit mode.
        if (width == 0) {
            connInfo = new Record(getText2("name"), getText2("driver"),
                getText2("url"), getText2("user"), getText2("password"),
                ValueConverter.toInt((Object) getText2("minConn"), 0),
                ValueConverter.toInt((Object) getText2("maxConn"), 0));
        } else {
            connInfo.name = getText2("name");
            connInfo.title = getText2("driver");
            connInfo.path = getText2("url");
            connInfo.author = getText2("user");
            connInfo.version = getText2("password");
            connInfo.flags = ValueConverter.toInt((Object) getText2("minConn"), connInfo.flags);
            connInfo.index = ValueConverter.toInt((Object) getText2("maxConn"), connInfo.index);
        }
        // Runs only after connInfo is filled, so a caller reading it once the modal dialog returns
        // sees the new values.
        super.confirm();
    }

    /**
     * Precondition: the caller has set connInfo. Record fields map to the form as title to driver,
     * path to URL, author to user, version to password, flags to minConn and index to maxConn.
     */
    public void showEditDialog() {
        width = 1;
        setTitle("编辑连接");
        setValue("name", connInfo.name);
        setValue("driver", connInfo.title);
        setValue("url", connInfo.path);
        setValue("user", connInfo.author);
        setValue("password", connInfo.version);
        setValue("minConn", String.valueOf(connInfo.flags));
        setValue("maxConn", String.valueOf(connInfo.index));

        // The dialog is modal, so this call blocks until it closes.
        setVisible(true);
    }

    protected JPanel createButtonPanel() {
        JPanel buttons = super.createButtonPanel();

        JButton test = new JButton("测试", Resource.getIcon("connection"));
        test.addActionListener(new ActionBase(this) {
            public void actionPerformed(ActionEvent ae) {
                testConnection();
            }
        });

        // Index 0 puts the test button before the inherited buttons.
        buttons.add(test, 0);
        return buttons;
    }

    /**
     * Uses the values now in the form rather than connInfo, so it can test unsaved edits. Success
     * shows a message, any failure goes to showError, and the connection is closed afterwards with
     * any exception from close ignored.
     */
    protected void testConnection() {
        Connection conn = null;
        try {
            conn = DbConnector.connect(getText2("driver"),
                    getText2("url"), getText2("user"), getText2("password"));
            JOptionPane.showMessageDialog(this, "连接成功");
        } catch (Exception ex) {
            showError(ex);
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
    }
}
