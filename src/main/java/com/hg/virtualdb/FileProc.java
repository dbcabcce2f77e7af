package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.MappedField;
import com.hg.sql.Schema;
import com.hg.sql.SqlContext;
import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.util.ArrayList;

/**
 * Schema backed by a file path that resolves against the owner's basePath.
 */
public class FileProc extends Schema {

    public String path;

    public String label = "";

    /** charset of the schema's files, for tables that give none */
    public String charset = "";

    private DatabaseManager2 owner;

    /**
     * owner must not be null here, unlike in getSchemaName.
     */
    public String self() {
        return SysMgr.getRealPath(path, owner.basePath);
    }

    public FileProc(final String schemaName, final String path, final DatabaseManager2 man) {
        this.name = schemaName;
        this.path = path;
        this.owner = man;
    }

    /**
     * Uses this.label first, then the owner's defaultLabel. Returns "" if both are empty or there
     * is no owner.
     */
    public String getSchemaName() {
        String schemaName = "";
        if (this.label.length() > 0) {
            schemaName = this.label;
        }
        else if (owner != null) {
            if (owner.defaultLabel.length() > 0) schemaName = owner.defaultLabel;
        }
        return schemaName;
    }

    /**
     * CREATE TABLE on a file schema: pages of type HTML or URL give a table read from the nodes of
     * the page (XmlWebDataSet), others a delimited text file (TextDataSet). context must be a
     * DatabaseManager2, or the cast throws.
     */
    public void createTable(SqlContext context, String tableName, ArrayList columns) throws HgException {
        if (type.equals("HTML") || type.equals("URL")) {
            ArrayList fields = new ArrayList();
            for (int i = 0; i < columns.size(); i++) {
                Field field = (Field) columns.get(i);
                MappedField mf = new MappedField(field.name, field.type);
                mf.notnull = field.notnull;
                fields.add(mf);
            }
            new XmlWebDataSet(tableName, this, fields);
            ((DatabaseManager2) context).createFileDataset(tableName, this, fields);
        } else {
            new TextDataSet(tableName, this, columns);
            ((DatabaseManager2) context).createFileDataset(tableName, this, columns);
        }
    }
}
