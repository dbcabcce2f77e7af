package com.hg.virtualdb;

import com.hg.sql.Schema;
import com.hg.sql.SqlDataset;
import com.hg.util.FileUtils;
import com.hg.util.SysMgr;

import java.io.File;
import java.util.ArrayList;

/**
 * A table stored in one file. The file name is taken relative to the schema's path when the
 * schema is a FileProc, otherwise as a path of its own.
 */
public class FileTable extends SqlDataset {
    /** the same list as fields */
    public ArrayList columns;
    public String fileName;

    public FileTable(String tableName, Schema schema) {
        this(tableName, schema, new ArrayList());
    }

    public FileTable(String tableName, Schema schema, ArrayList columns) {
        this(tableName, schema, tableName, columns);
    }

    public FileTable(String tableName, Schema schema, String fileName, ArrayList columns) {
        super(tableName, schema, columns);
        this.columns = this.fields;
        this.fileName = fileName;
    }

    public String getFilePath() {
        if (schema instanceof FileProc) {
            return FileUtils.withTrailingSlash(((FileProc) schema).self()) + fileName;
        }
        return SysMgr.getRealPath(fileName);
    }

    /**
     * Prepares the file's directory and drops the cached results before the file is rewritten.
     */
    protected void clear() {
        File dir = new File(getFilePath()).getParentFile();
        if (dir != null && FileUtils.isLocalPath(getFilePath())) {
            dir.mkdirs();
        }
        clearCaches();
    }
}
