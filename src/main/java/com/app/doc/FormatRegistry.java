package com.app.doc;

import com.hg.util.Log;
import com.hg.util.SysMgr;
import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Formats added by the application: the setting doc.xFormat lists classes (comma-separated) that
 * implement ReadableFormat, WriteableFormat and/or PaintableFormat. Each create call returns a
 * new instance, or null when no class is registered under that name.
 */
public class FormatRegistry {
    /** Names that can be saved to (writeable and paintable), in registration order */
    public static String[] writeableNames = new String[0];
    private static HashMap readables = new HashMap();
    private static HashMap writeables = new HashMap();
    private static HashMap paintables = new HashMap();

    static {
        // Runs once when the class loads; a later registerFormats call replaces this set.
        registerFormats(SysMgr.getProperty("doc.xFormat", ""));
    }

    /**
     * Replaces the registered formats by the given classes. A class that cannot be loaded or
     * instantiated is logged and left out.
     */
    public static synchronized void registerFormats(String classNames) {
        // The maps are replaced, not merged: an empty string leaves no formats registered.
        readables = new HashMap();
        writeables = new HashMap();
        paintables = new HashMap();
        ArrayList names = new ArrayList();
        // Blank entries, as from ",," or trailing commas, are skipped.
        String[] clses = (classNames == null ? "" : classNames).split(",");
        for (int i = 0; i < clses.length; i++) {
            String cls = clses[i].trim();
            if (cls.length() == 0)
                continue;
            try {
                Class c = Class.forName(cls);
                // This instance only finds the interfaces and names. create makes a new instance
                // each time, so the class needs a public no-argument constructor.
                Object o = c.newInstance();
                if (o instanceof ReadableFormat)
                    readables.put(((ReadableFormat) o).getName().toLowerCase(), c);
                if (o instanceof WriteableFormat)
                    addName(names, writeables, ((WriteableFormat) o).getName(), c);
                if (o instanceof PaintableFormat)
                    addName(names, paintables, ((PaintableFormat) o).getName(), c);
            } catch (Throwable t) {
                Log.error("初始化扩展格式" + cls + "失败:" + t.getMessage());
            }
        }
        // Names keep their original case and appear once, even when one class is both writeable
        // and paintable.
        writeableNames = (String[]) names.toArray(new String[names.size()]);
    }

    private static void addName(ArrayList names, HashMap map, String name, Class c) {
        map.put(name.toLowerCase(), c);
        if (!names.contains(name))
            names.add(name);
    }

    private static Object create(HashMap map, String name) {
        Class c = name == null ? null : (Class) map.get(name.toLowerCase());
        if (c == null)
            return null;
        try {
            return c.newInstance();
        } catch (Exception e) {
            Log.error("创建扩展格式" + name + "失败:" + e.getMessage());
            return null;
        }
    }

    public static ReadableFormat createReadable(String name) {
        return (ReadableFormat) create(readables, name);
    }

    public static WriteableFormat createWriteable(String name) {
        return (WriteableFormat) create(writeables, name);
    }

    public static PaintableFormat createPaintable(String name) {
        return (PaintableFormat) create(paintables, name);
    }
}
