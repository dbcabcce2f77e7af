package com.app.doc;

/**
 * A signed-in user, kept by XDocRequest under its session id.
 */
public class UserAccount {
    private String username;

    public UserAccount(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
