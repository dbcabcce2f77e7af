/*
 * Resolves a data source name to a QueryRunner by trying, in order, the static cache, a named
 * connection pool and the ElementFactory database, and returns null when none of them supplies
 * one.
 */
package com.app.doc;

import com.hg.util.ConnectionPools;
import com.hg.util.HgException;
import com.hg.util.PooledConnection;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * 管理数据源
 *
 * <p>如果配置了连接池, 直接通过名字取连接池连接
 * <p>否则从数据库取数据源, 并缓存
 *
 * @see ConnectionPools
 */
public class DataSourceRegistry
{
    private static HashMap cache = new HashMap();

    /**
     * 通过源名称取QueryRunner对象
     */
    public static QueryRunner findDataSource(String name) throws HgException
    {
        // Only runners built from the database source are ever cached; pooled connections are
        // wrapped in a new QueryRunner on every call.
        if (cache.containsKey(name)) {
            Object obj = cache.get(name);
            if (obj instanceof QueryRunner) {
                return (QueryRunner)obj;
            }
        }

        PooledConnection conn = ConnectionPools.getInstance().getConnection(name);
        if (conn != null) {
            return new QueryRunner(conn);
        }

        if (ElementFactory.database != null && ElementFactory.database.isReady()) {
            try {
                QueryRunner runner = new QueryRunner(new DatabaseSource(ElementFactory.
                    database, name), false);
                cache.put(name, runner);
                return runner;
            }
            catch (SQLException e) {
                // A failure to open the database source gives null, the same result as an unknown
                // name.
                return null;
            }
        }

        return null;
    }

    /**
     * Returns the live map, so changes made by the caller affect later lookups.
     */
    public static HashMap getCache()
    {
        return cache;
    }
}
