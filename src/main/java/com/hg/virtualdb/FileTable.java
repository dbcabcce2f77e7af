package com.hg.virtualdb;

import com.hg.data.RowSet;
import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.sql.SqlDataset;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A table stored in one file. The file name is taken relative to the schema's path when the
 * schema is a FileProc, otherwise as a path of its own.
 */
public class FileTable extends SqlDataset {
    /** the same list as fields */
    public ArrayList columns;
    public String fileName;
    /** charset of the file; empty reads and writes UTF-8 */
    public String charset = "";

    public FileTable(String tableName, Schema schema) {
        this(tableName, schema, new ArrayList());
    }

    public FileTable(String tableName, Schema schema, ArrayList columns) {
        this(tableName, schema, tableName, columns);
    }

    public FileTable(String tableName, Schema schema, String fileName, ArrayList columns) {
        super(tableName, schema, columns);
        // columns and fields are the same list object, so a change through either name is seen by
        // both.
        this.columns = this.fields;
        this.fileName = fileName;
    }

    public String getFilePath() {
        if (schema instanceof FileProc) {
            // For a FileProc schema, fileName is relative to the schema's path. The trailing slash
            // makes sure a separator sits between them.
            return FileUtils.withTrailingSlash(((FileProc) schema).self()) + fileName;
        }
        return SysMgr.getRealPath(fileName);
    }

    /**
     * Prepares the file's directory and drops the cached results before the file is rewritten.
     */
    protected void clear() {
        File dir = new File(getFilePath()).getParentFile();
        // Directories are made only for local paths. dir is null when the path has no parent.
        if (dir != null && FileUtils.isLocalPath(getFilePath())) {
            dir.mkdirs();
        }
        clearCaches();
    }

    public String getCharset() {
        // Order of precedence: the table's charset, then the FileProc schema's, then UTF-8.
        if (charset != null && charset.length() > 0) {
            return charset;
        }
        return schema instanceof FileProc && ((FileProc) schema).charset.length() > 0 ? ((FileProc) schema).charset : "UTF-8";
    }

    /**
     * Opens the file, a local path or a URL (http:, zip:, jndi:); a file that is not there throws
     * FileNotFoundException.
     */
    protected InputStream openStream(SqlConnection conn) throws HgException, FileNotFoundException {
        return new FileUtils(getFilePath()).openInputStream();
    }

    protected Reader openReader(SqlConnection conn) throws HgException, FileNotFoundException {
        try {
            // An unknown charset name is reported as HgException.
            return new InputStreamReader(openStream(conn), getCharset());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new HgException(e);
        }
    }

    protected Writer openWriter(SqlConnection conn) throws HgException {
        try {
            return new OutputStreamWriter(new FileUtils(getFilePath()).openOutputStream(), getCharset());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new HgException(e);
        }
    }

    /**
     * Every read goes to the file (readRowSet), every saved change rewrites it (writeRowSet).
     */
    protected RowSet fetchAll(SqlConnection conn) throws HgException {
        // Nothing is cached here; each fetch reads the file again.
        return readRowSet(conn);
    }

    protected void persistAll(SqlConnection conn, RowSet rows) throws HgException {
        writeRowSet(conn, rows);
    }

    protected RowSet readRowSet(SqlConnection conn) throws HgException {
        // The base kind reads as an empty table. The clone copies the list only, so the Field
        // objects are shared.
        return new RowSet((ArrayList) fields.clone());
    }

    /**
     * A kind of file that is only read rejects changes.
     */
    protected void writeRowSet(SqlConnection conn, RowSet rows) throws HgException {
        throw new HgException("表" + getQualifiedName() + "只能读取,不能修改");
    }
}
