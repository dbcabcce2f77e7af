package com.app.doc;

import com.hg.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The document server's render cache. A document under the root is rendered once per set of
 * parameters into a file under the cache path (one folder per document); the file is rendered
 * again when the document changes or is invalidated.
 */
public class DocCache {
    private String rootPath;
    private String cachePath;
    private boolean enabled = true;
    /** path -> {last modified, type} */
    private HashMap types = new HashMap();

    public DocCache(String rootPath, String cachePath) {
        this.rootPath = rootPath;
        this.cachePath = cachePath;
        new File(cachePath).mkdirs();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getCachePath() {
        return cachePath;
    }

    public DocData loadDocument(String path) throws Exception {
        return DocumentIO.readFile(path);
    }

    /**
     * "param" for a document with parameters, "data" for one whose content comes from data or
     * expressions, "static" for the rest.
     */
    public synchronized String getDocType(String path) throws Exception {
        long modified = new File(path).lastModified();
        Object[] entry = (Object[]) types.get(path);
        if (entry == null || ((Long) entry[0]).longValue() != modified) {
            DocData doc = loadDocument(path);
            String type = doc.defaults.size() > 0 ? "param"
                    : !doc.connectionConfigs.isEmpty() || !doc.cachedQueries.isEmpty()
                            || hasExpressions(doc.sections) || hasExpressions(doc.bodyElements) ? "data" : "static";
            entry = new Object[] {new Long(modified), type};
            types.put(path, entry);
        }
        return (String) entry[1];
    }

    private static boolean hasExpressions(java.util.List nodes) {
        for (int i = 0; i < nodes.size(); i++) {
            ContainerNode node = (ContainerNode) nodes.get(i);
            if (!node.attributes.isEmpty() || hasExpressions(node.children)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The document run with the parameters and written in params' _format, from the cache when
     * the cached file is newer than the document.
     */
    public synchronized File renderFile(String path, Map params) throws Exception {
        String format = (String) params.get("_format");
        File file = new File(documentDir(path), key(params) + "." + format);
        if (!file.exists() || file.lastModified() < new File(path).lastModified()) {
            file.getParentFile().mkdirs();
            DocData doc = QueryConfig.execute(null, loadDocument(path), params);
            OutputStream os = new FileOutputStream(file);
            boolean written = false;
            try {
                DocumentIO.writeFormat(doc, os, format, params);
                written = true;
            } finally {
                os.close();
                if (!written) {
                    file.delete();
                }
            }
        }
        return file;
    }

    /** Deletes the document's (or folder's) cached output, only ever inside the cache path. */
    public synchronized void invalidate(String path) {
        types.remove(path);
        Path dir = documentDir(path).toPath().toAbsolutePath().normalize();
        Path cache = new File(cachePath).toPath().toAbsolutePath().normalize();
        if (dir.startsWith(cache) && !dir.equals(cache)) {
            FileUtil.deleteRecursive(dir.toString());
        }
    }

    private File documentDir(String path) {
        String name = path.startsWith(rootPath) ? path.substring(rootPath.length()) : new File(path).getName();
        return new File(cachePath + name.replace(':', '_'));
    }

    private static String key(Map params) throws Exception {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = new TreeMap(params).entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
        }
        return hex.toString();
    }
}
