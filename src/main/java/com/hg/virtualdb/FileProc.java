package com.hg.virtualdb;

import com.hg.sql.Schema;
import com.hg.util.SysMgr;

/**
 * Schema backed by a file path that resolves against the owner's basePath.
 */
public class FileProc extends Schema {

    public String path;

    public String label = "";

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
}
