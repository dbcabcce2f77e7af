package com.app.doc;

import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArchiveExtractor {
	/**
	 * Extracts into a new uniquely named folder under the temp path and returns it with a trailing
	 * "/".
	 */
	public static String extractToTmp(InputStream stream) throws Exception {
		ZipInputStream zip = new ZipInputStream(stream);
		String destPath = SysMgr.getTmpPath()+StringUtil.uniqueName()+"/";
		// The appended separator stops a sibling folder sharing the same prefix from matching.
		String basePath = new File(destPath).getCanonicalPath() + File.separator;
		ZipEntry entry = null;
        while ((entry = zip.getNextEntry()) != null) {
        	File file = new File(destPath + entry.getName());
        	// Entries that resolve outside the folder, such as "../x", are skipped.
        	if (!file.getCanonicalPath().startsWith(basePath)) {
        		continue; //跳过目标目录之外的条目
        	}
            if (entry.isDirectory()) {
            	file.mkdirs();
            	continue;
            } else {
            	if (!file.getParentFile().exists()) {
            		file.getParentFile().mkdirs();
            	}
                //写入
            	FileOutputStream out = null;
            	try {
	                out = new FileOutputStream(destPath + entry.getName());
	                StreamUtils.copy(zip, out);
            	} catch (Exception ex) {
            	} finally {
            		// Only the file stream is closed; the zip stream stays open for the next
            		// entry.
            		if (out != null) out.close();
            	}
            }
            zip.closeEntry();
            // Entries after xdoc.xml are never extracted.
            if (entry.getName().equals("xdoc.xml")) break; //解压到xdoc.xml为止
        }
        zip.close();
		return destPath;		
	}
}
