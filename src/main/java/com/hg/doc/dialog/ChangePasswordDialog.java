/*
 * Collects a user name, the old password and the new password twice in a modal form. It asks the
 * server client to change the password only when both new entries match. The constructor builds
 * the form with beforeShow and then stores the client. openForUser fills in and locks the name,
 * then shows the dialog, and confirm runs when the user accepts. Any failure is shown inside the
 * dialog, and super.confirm is reached only after the server call returns without throwing.
 */
package com.hg.doc.dialog;

import com.app.doc.XdocClient;
import com.sollatec.swing.BaseDialog;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.FormField;
import com.sollatec.swing.SearchField;
import com.hg.util.HgException;

import java.awt.BorderLayout;

import javax.swing.JPasswordField;

public class ChangePasswordDialog extends BaseDialog {
    private XdocClient server;
    public ChangePasswordDialog(XdocClient server) {
        // Calling this before server is assigned works because beforeShow never reads server.
        beforeShow();
        this.server = server;
        this.setModal(true);
    }

    public void beforeShow() {
        // The field names given here are the keys that getText2, setValue and findField use later.
        fields.add(new FormField("name", "用户名", new SearchField()));
        fields.add(new FormField("oldPassword", "旧密码", new JPasswordField()));
        fields.add(new FormField("newPassword", "新密码", new JPasswordField()));
        fields.add(new FormField("newPassword2", "新密码确认", new JPasswordField()));
        getContentPane().add(createContentPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(280, 180);
        setTitle("修改密码");
        centerOnScreen();
    }

    public void openForUser(String user) {
        // Disabling the name component keeps the shown user name from being edited.
        this.findField("name").component.setEnabled(false);
        setValue("name", user);
        this.setVisible(true);
    }
    
    public void confirm() {
        try {
            String p1 = getText2("newPassword");
            String p2 = getText2("newPassword2");
            // A mismatch throws HgException, which falls to the generic catch below, so no server
            // call is made and the dialog stays open with the message.
            if(! p1.equals(p2)){
                throw new HgException("两次输入的新密码不一致");
            }
            // Only the old password and the confirmed new password are passed; the name field is
            // not sent.
            server.changePassword(getText2("oldPassword"), getText2("newPassword2"));
            super.confirm();
        } catch (java.net.ConnectException e) {
            ErrorHandler.showErrorIn(this, new HgException("与服务器连接失败", e));
        } catch (Exception e) {
            ErrorHandler.showErrorIn(this, e);
        }
    }
}
