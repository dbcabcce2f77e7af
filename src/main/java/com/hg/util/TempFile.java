/*
 * Hands out uniquely named files in the temp directory and records each in a shared registry with
 * a last-access time. open finds an id in the registry, refreshes its time and opens the file. A
 * daemon timer started in the static block runs cleanExpired every 30 minutes, removing entries
 * idle for 30 minutes or more and deleting their files.
 */
package com.hg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TempFile {
    private String name;
    private long lastAccess;
    private static ArrayList registry;
    private static String tempPath = SysMgr.getTmpPath();

    private TempFile() {
        this.name = StringUtil.nextId();
        this.lastAccess = System.currentTimeMillis();
        registry.add(this);
    }

    /**
     * Lookup-only key: it is not registered and serves contains and indexOf through equals.
     */
    private TempFile(String id) {
        this.name = id;
    }

    private File getFile() {
        return new File(tempPath + name);
    }

    public static File createFile() {
        return new TempFile().getFile();
    }

    static public String newTempPath(String srcPath) {
        // For example a srcPath of doc gives the temp path, a fresh id, then ".doc".
        return tempPath + StringUtil.nextId() + "." + srcPath;
    }

    public boolean equals(Object x) {
        if (x != null) {
            // A non-TempFile compares its toString with the name, so a plain id string also
            // matches.
            if (x instanceof TempFile)
                return this.name.equals(((TempFile) x).name);
            else
                return this.name.equals(x.toString());
        }
        return false;
    }

    static public FileInputStream open(String id) throws HgException {
        synchronized (registry) {
            try {
                TempFile t = new TempFile(id);
                if (registry.contains(t)) {
                    t = (TempFile) registry.get(registry.indexOf(t));
                    t.lastAccess = System.currentTimeMillis();
                    return new FileInputStream(tempPath + id);
                } else {
                    throw new FileNotFoundException();
                }
            } catch (FileNotFoundException fe) {
                throw new HgException("临时文件" + id + "失效");
            }
        }
    }

    // deletes files not accessed for 30 minutes
    protected static void cleanExpired() {
        long now = System.currentTimeMillis();
        synchronized (registry) {
            for (int i = 0; i < registry.size(); i++) {
                if (now - ((TempFile) registry.get(i)).lastAccess >= 30 * 60 * 1000) {
                    TempFile t = (TempFile) registry.remove(i);
                    if (t.getFile().exists())
                        t.getFile().delete();
                    // Stepping back keeps the index on the element that moved into the removed
                    // slot.
                    i--;
                }
            }
        }
    }

    static {
        registry = new ArrayList();
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                cleanExpired();
            }
        }, 0, 30 * 60 * 1000);
    }


}
