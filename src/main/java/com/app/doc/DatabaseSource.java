package com.app.doc;

import com.hg.jdbc.HgConnection;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.SysMgr;
import com.hg.virtualdb.DatabaseManager;

import java.sql.SQLException;

/**
 * A JDBC connection onto a database of the built-in server, found by name: the source of a
 * document's named connection that is neither declared in the document nor pooled. It logs in
 * with the server's user (settings db.user and db.password, "hg" by default).
 */
public class DatabaseSource extends HgConnection {

    public DatabaseSource(DatabaseManager database, String name) throws SQLException {
        // The login has to happen inside the super(...) argument, because Java allows no
        // statements before the super call. That is why it sits in a static helper.
        super(login(database, name));
    }

    private static SqlConnection login(DatabaseManager database, String name)
            throws SQLException {
        try {
            return database.getConnection(name, SysMgr.getProperty("db.user", "hg"),
                    SysMgr.getProperty("db.password", "hg"));
        } catch (HgException e) {
            // The HgException is kept as the cause, so the constructor only has to declare
            // SQLException.
            throw new SQLException(e.getMessage(), e);
        }
    }
}
