package com.hg.virtualdb;

/**
 * A file-backed table in HTML format.
 */
public class HtmlTable extends FileProc {
    /**
     * Same as FileProc, with the file type fixed to HTML.
     */
    public HtmlTable(String name, String path, DatabaseManager2 manager) {
        super(name, path, manager);
        this.type = "HTML";
    }
}
