/*
 * Gives the mail session the user name and password fixed at construction whenever it asks for
 * authentication.
 */
package com.hg.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 发送邮件时向SMTP服务器提供的用户名和密码
 */
public class SmtpAuthenticator extends Authenticator {

    private String user;
    private String password;

    public SmtpAuthenticator(String user, String password) {
        this.user = user;
        this.password = password;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }
}
