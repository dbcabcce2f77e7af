/*
 * Swing file-chooser filter that accepts directories and any file whose lower-cased name ends in a
 * dot plus one of the given extensions. It also shows a label built from the extension list.
 */
package com.hg.jpdprint;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileExtensionFilter extends FileFilter {

    private String[] extensions;
    private String description;
    
    /**
     * Lists at most six patterns; a seventh or later extension adds an ellipsis and stops.
     * Example: extensions a to g give (*.a;*.b;*.c;*.d;*.e;*.f...).
     */
    public FileExtensionFilter(String[] extensions) {
        this.extensions = extensions;
        StringBuffer sb = new StringBuffer("(");
        for (int i = 0; i < extensions.length; i++) {
            if (i > 5) {
                sb.append("...");
                break;
            }
            if (i > 0) sb.append(";");
            sb.append("*.").append(extensions[i]);
        }
        sb.append(")");
        description = sb.toString ();
    }

    public boolean accept(File f) {      
        for (int i = 0; i < extensions.length; i++) {
            // Only the file name is lower-cased, so extensions must be given in lower case to
            // match; with an empty extension array the loop never runs and even directories are
            // rejected.
            if (f.isDirectory() || f.getName().toLowerCase().endsWith(new StringBuffer(".").append(extensions[i]).toString())) {
                return true;
            }
        }
        return false;
    }

    public String[] getExtensions() {
    	return extensions;
    }
    
    public String getDescription() {
        return description;
    }

    public String toString() {
        return description;
    }

    /**
     * Equal only when the other filter has the same extensions in the same order; descriptions are
     * not compared.
     */
    public boolean equals(Object obj) {
        if (obj instanceof FileExtensionFilter) {
            String[] extensions2 = ((FileExtensionFilter)obj).getExtensions();
            if (extensions.length == extensions2.length) {
                for (int i = 0; i < extensions.length; i++) {
                    if (!extensions[i].equals(extensions2[i])) {
                    	return false;
                    }
                }
                return true;
        	}
            return false;
        }
        return false;
    }
    
}
