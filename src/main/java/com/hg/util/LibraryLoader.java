/*
 * Adds a library URL to the class path through Reflect and loads a named class, running that work
 * under a progress dialog and rethrowing any failure from the constructor.
 */
package com.hg.util;

import com.sollatec.swing.ProgressDialog;

import java.net.URL;

public class LibraryLoader implements Runnable {

    public Throwable loadError;

    private String libraryUrl;
    private String className;

    public LibraryLoader(String libraryUrl, String className)
            throws Throwable {
        this.libraryUrl = libraryUrl;
        this.className = className;

        // Assumes startTask returns only after run has finished, since loadError is checked next.
        new ProgressDialog("加载程序库:" + libraryUrl, this).startTask();

        if (loadError != null) throw loadError;
    }

    public void run() {
        try {
            Reflect.addUrl(new URL(libraryUrl));

            Class.forName(className);
        } catch (Throwable e) {
            // Any error, including a malformed URL or a missing class, is kept for the constructor
            // to throw.
            loadError = e;
        }
    }

}
