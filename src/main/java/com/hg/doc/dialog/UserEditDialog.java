/*
 * Creates or edits a server user account through a modal form with a name, a password and a type
 * choice. openForCreate clears the fields and unlocks the name, while openForEdit fills the fields
 * from the given map and locks the name. Whichever of the two ran last sets the editing flag,
 * which decides whether confirm calls setUserInfo or register. Any error keeps the form open and
 * is shown inside it.
 */
package com.hg.doc.dialog;

import com.app.doc.XdocClient;
import com.sollatec.swing.BaseDialog;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.FormField;
import com.sollatec.swing.SearchField;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.Set;

import javax.swing.JPasswordField;

public class UserEditDialog extends BaseDialog {
    private XdocClient server;

    /**
     * Set by openForCreate or openForEdit before the dialog is shown and read by confirm to choose
     * the server call.
     */
    private boolean editing = false;

    public UserEditDialog(XdocClient server) {
        beforeShow();
        this.server = server;
        this.setModal(true);
    }

    public void beforeShow() {
        fields.add(new FormField("name", "用户名", new SearchField()));
        fields.add(new FormField("password", "密码", new JPasswordField()));

        EditableComboBox cb = new EditableComboBox();
        // "1" and "2" are the type codes that are sent; the labels are display text only.
        cb.addItem(new ComboItem("1", "设计者"));
        cb.addItem(new ComboItem("2", "使用者"));
        fields.add(new FormField("type", "类型", cb));

        getContentPane().add(createContentPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        this.setSize(280, 164);
        centerOnScreen();
    }

    public void openForEdit(Map user) {
        this.setTitle("编辑用户");
        this.findField("name").component.setEnabled(false);
        // Every key in the map is passed to setValue, so the keys are expected to match the field
        // names name, password and type.
        for (String key : (Set<String>) user.keySet())
            setValue(key, (String) user.get(key));
        this.editing = true;
        this.setVisible(true);
    }

    public void openForCreate() {
        this.setTitle("新建用户");
        this.findField("name").component.setEnabled(true);
        setValue("name", "");
        setValue("password", "");
        // New users default to type "1".
        setValue("type", "1"); // 默认为设计者
        this.editing = false;
        this.setVisible(true);
    }

    public void confirm() {
        try {
            if (editing) {
                server.setUserInfo(getValues());
            } else {
                // A new user is registered against the client's own base URL with all of the
                // form's field values.
                server.register(server.getBaseUrl(), getValues());
            }
            super.confirm();
        } catch (java.net.ConnectException e) {
            ErrorHandler.showErrorIn(this, new HgException("与服务器连接失败", e));
        } catch (Exception e) {
            ErrorHandler.showErrorIn(this, e);
        }
    }

}
