package com.app.doc;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.User;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.virtualdb.DatabaseManager;
import com.hg.virtualdb.DatabaseManager2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A signed-in user, kept by XDocRequest under its session id. The accounts are the users of the
 * built-in database ($RAM); every user works in the document root.
 */
public class UserAccount {
    private static String baseDir = "";
    private String username;

    public UserAccount(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public static void setBaseDir(String dir) {
        baseDir = dir;
    }

    public static String getUserDir() {
        return baseDir;
    }

    private static DatabaseManager2 users() throws HgException {
        return (DatabaseManager2) DatabaseManager.getInstance().sourceMap.get("$RAM");
    }

    public static boolean authenticate(HttpServletRequest request, String username, String password) throws HgException {
        User u = users().getUser(username);
        return u != null && u.password.equals(password);
    }

    public static UserAccount getUser(String username) {
        return new UserAccount(username);
    }

    /**
     * The accounts' names (as the built-in database keeps them) in the one field "name", the key
     * toMap gives; no passwords.
     */
    public static RowSet listNames() throws HgException {
        ArrayList fields = new ArrayList();
        fields.add(new Field("name"));
        RowSet rst = new RowSet(fields);
        Iterator it = users().users.keySet().iterator();
        while (it.hasNext()) {
            rst.add().set("name", it.next());
        }
        return rst;
    }

    public Map toMap() {
        HashMap map = new HashMap();
        map.put("name", username);
        return map;
    }

    /**
     * Takes oldPassword/newPassword (password) or the user's own password (setuinfo).
     */
    public void changePassword(Map params) throws HgException {
        // The user management window's setuinfo names the user it edits: only one's own is changed.
        if (params.containsKey("name") && !username.equalsIgnoreCase((String) params.get("name"))) {
            throw new HgException("只能修改当前用户的信息");
        }
        DatabaseManager2 db = users();
        User u = db.findUser(username);
        if (params.containsKey("oldPassword") && !u.password.equals(params.get("oldPassword"))) {
            throw new HgException("旧密码错误");
        }
        HashMap options = new HashMap();
        options.put("PASSWORD", MapUtil.getString(params, "newPassword", MapUtil.getString(params, "password", u.password)));
        db.alterUser(username, options);
    }
}
