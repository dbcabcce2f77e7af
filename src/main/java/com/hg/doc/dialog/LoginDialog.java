/*
 * Logs the client into a document server and remembers the connection details in application
 * settings. beforeShow takes the URL from the serverUrl system property, falls back to the saved
 * setting with a localhost default, and pre-fills the user name and password from settings. Both
 * confirm and autoLoginOrShow call connectAndSave, which logs in first and writes settings only if
 * login did not throw. autoLoginOrShow(true) tries a silent login with the pre-filled values and
 * opens the dialog only when that fails.
 */
package com.hg.doc.dialog;

import com.app.doc.AppSettings;
import com.app.doc.DocManager;
import com.app.doc.XdocClient;
import com.sollatec.swing.BaseDialog;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.FormField;
import com.sollatec.swing.SearchField;
import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * 连接服务器并验证身份（登录）
 */
public class LoginDialog extends BaseDialog {
    private XdocClient server;

    private JCheckBox saveUserPassCheck;

    public LoginDialog(DocManager app) {
        beforeShow();
        this.server = app.connection;
        setModal(true);
    }

    public void beforeShow() {
        // An empty system property counts as unset, so serverUrl="" still leads to the saved
        // docClient.url.
        String url = SysMgr.getProperty("serverUrl", "");
        if(url.length() == 0){
            url = AppSettings.getString("docClient.url", "http://localhost:8080/xdoc");
        }
        fields.add(new FormField("url", "服务器", new SearchField(url)));
        fields.add(new FormField("user", "用户名", new SearchField(AppSettings.getString(
                "docClient.user", ""))));
        fields.add(new FormField("password", "密码", new JPasswordField(
                AppSettings.getString("docClient.password", ""))));
        // The checkbox starts checked when the setting has never been saved, because the default
        // is "true".
        saveUserPassCheck = new JCheckBox("记住密码", AppSettings.getString(
                "docClient.saveUserPass", "true").equals("true"));

        JPanel panel = this.createContentPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 4));
        getContentPane().add(panel, BorderLayout.CENTER);
        JPanel pan = this.createButtonPanel();
        // Index 0 places the checkbox before the buttons in the panel.
        pan.add(saveUserPassCheck, 0);
        getContentPane().add(pan, BorderLayout.SOUTH);
        this.setSize(320, 160);
        this.setTitle("登录");
        centerOnScreen();
    }

    protected ArrayList createButtons() {
        ArrayList ret = super.createButtons();
        ((JButton) ret.get(0)).setText("登录");
        return ret;
    }

    public void confirm() {
        try {
            connectAndSave();
            super.confirm();
        } catch (java.net.ConnectException e) {
            ErrorHandler.showErrorIn(this, new HgException("与服务器连接失败，请检查服务器URL是否正确。", e));
        } catch (Exception e) {
            ErrorHandler.showErrorIn(this, e);
        }
    }

    private void connectAndSave() throws Exception {
        // Login runs first; if it throws, none of the settings below are written and confirm shows
        // the error.
        server.login(getText2("url"), getText2("user"), getText2("password"));
        AppSettings.setString("docClient.url", getText2("url"));
        // When remembering is off, the user name and password are saved as empty strings, so the
        // next beforeShow pre-fills blanks.
        AppSettings.setString("docClient.user", saveUserPassCheck.isSelected() ? getText2("user")
                : "");
        AppSettings.setString("docClient.password", saveUserPassCheck.isSelected() ? getText2("password")
                : "");
        // Stored as "true" or "false", which matches the equals("true") check in beforeShow.
        AppSettings.setString("docClient.saveUserPass", saveUserPassCheck.isSelected() + "");
    }

    public void autoLoginOrShow(boolean showWhenCancel) {
        // When true, a silent login is tried and any exception is discarded in favour of showing
        // the dialog; when false, the dialog opens without connecting.
        if (showWhenCancel) {
            try {
                connectAndSave();
            } catch (Exception e) {
                setVisible(true);
            }
        } else {
            setVisible(true);
        }
    }
}
