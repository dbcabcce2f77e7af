package com.hg.util;

public class KeyStoreConfig {

    /** default keystore path or file */
    public static String keyStoreUrl = "";
    /** default keystore password */
    public static String keyStorePassword = "123456";
    /** server keystore alias name */
    public static String keyStoreAlias = "hg";
    /** client side: the same keystore and password */
    public static String path = "";
    public static String password = "123456";

    static {
        // Runs after the field initializers, so each default above applies when its property is
        // unset.
        loadFromProperties();
    }

    public static void loadFromProperties() {
        keyStoreUrl = SysMgr.getProperty("net.ssl.keyStoreURL", keyStoreUrl);
        keyStorePassword = SysMgr.getProperty("net.ssl.keyStorePassword", keyStorePassword);
        keyStoreAlias = SysMgr.getProperty("net.ssl.keyStoreServerAlias", keyStoreAlias);
        path = keyStoreUrl;
        password = keyStorePassword;
    }


}
