package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Condition;
import com.hg.sql.QueryExecutor;
import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;
import com.hg.util.XmlUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Table kept in an XML file of the form data/row/FIELD. The whole file is rewritten on every
 * commit; a missing file reads as an empty table, a malformed one is a read error, and files that
 * are not local (class:// and the like) or belong to a schema marked modified are never written.
 */
public class XmlDataTable extends FileTable {

    /**
     * The loaded rows; null until first read.
     */
    private RowSet rows;

    public XmlDataTable(String tableName, Schema schema, ArrayList fields) {
        // The file name defaults to the table name plus ".XML", e.g. T1 gives T1.XML.
        super(tableName, schema, tableName + ".XML", fields);
    }

    public XmlDataTable(String tableName, Schema schema, String fileName, ArrayList fields) {
        super(tableName, schema, fileName, fields);
    }

    private RowSet getRows() throws HgException {
        // The file is read only once; later calls return these rows until persistAll replaces
        // them.
        if (rows == null) {
            String path = getFilePath();
            // A missing local file gives an empty table without reading; paths that are not local
            // always go through the reader.
            if (FileUtils.isLocalPath(path) && !new File(path).exists()) {
                rows = new RowSet(this.fields);
            } else {
                try {
                    RowSet read = XmlUtil.toRowSet(path, this.fields);
                    // The rows read are added to a RowSet built on this table's fields.
                    rows = new RowSet(this.fields);
                    rows.addAll(read);
                } catch (HgException e) {
                    // A resource that is not there counts as an empty table; a read error is reported.
                    if (!(e.getCause() instanceof FileNotFoundException)) {
                        throw e;
                    }
                    rows = new RowSet(this.fields);
                }
            }
        }
        return rows;
    }

    protected RowSet fetchAll(SqlConnection conn) throws HgException {
        // Each call returns a new RowSet on copied fields, filled with the loaded rows.
        RowSet res = new RowSet(QueryExecutor.copyFields(this.fields));
        res.addAll(getRows());
        return res;
    }

    protected RowSet queryAll(SqlConnection conn, String alias, Condition condition) throws HgException {
        // Queries run over the loaded rows directly.
        return QueryExecutor.aliasRows(conn, getRows(), alias, condition);
    }

    protected void persistAll(SqlConnection conn, RowSet all) throws HgException {
        RowSet copy = new RowSet(this.fields);
        copy.addAll(all);
        // The rows are replaced before saving, so they are seen even when save writes nothing.
        rows = copy;
        save();
    }

    protected void save() throws HgException {
        String path = getFilePath();
        // Nothing is written for a path that is not local, a schema marked modified, or rows never
        // loaded.
        if (!FileUtils.isLocalPath(path) || (schema != null && schema.modified) || rows == null) {
            return;
        }
        clear();
        try {
            // UTF-8, matching the encoding in the XML declaration.
            Writer w = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n");
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                w.write("  <row>");
                for (int j = 0; j < this.fields.size(); j++) {
                    String name = ((Field) this.fields.get(j)).name;
                    // Each field becomes an element named after it; a missing value is written as
                    // "".
                    w.write("<" + name + ">" + escape(ValueConverter.toText(row.get(name, ""))) + "</" + name + ">");
                }
                w.write("</row>\n");
            }
            w.write("</data>\n");
            w.close();
        } catch (Exception e) {
            // The path is named in the message; the cause is kept.
            throw new HgException("写入" + path + "错误", e);
        }
    }

    private static String escape(String s) {
        // "&" is replaced first so the entities added after it are not escaped again: "<" gives
        // "&lt;", not "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
