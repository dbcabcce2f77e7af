/*
 * Parses and runs a GRANT statement that either gives roles to users or gives rights on a named
 * object to roles or users. prepare must run before execute: it splits the text into the role,
 * user, rights and object fields and sets mode. execute then checks the connection's privilege
 * over each grantee that exists and passes the lists to the database.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.StringUtil;

public class GrantStatement extends Statement2 {

/* syntax:
GRANT <rights> TO <users> ON <objectName>

or

GRANT ROLE <role> TO <users>
*/

private static final int MODE_ROLES = 0;
private static final int MODE_RIGHTS = 1;

private int mode;

private String rights;
private String objectName;
private String[] users;
private String[] roles;
private boolean append = false;


public GrantStatement (Session session, String sql) {
    super (session, sql);
}


public void prepare () throws HgException {
	// Skips the six characters of "GRANT " so parsing starts at the clause that follows.
	String tail = text.substring (6).trim ();
	if (tail.length() > 4 && tail.startsWith("ROLE ")) {
		String s = tail.substring (4);
		int i = s.indexOf (" TO ");
		if (i < 0) throw new HgException (Messages.get ("parser.1", "TO"));
		roles = s.substring (0, i).split (",");
		// The kept leading spaces, as in " a, b", are removed later by trimElements.
		users = s.substring (i + 3).split (",");
		mode = MODE_ROLES;
		}
    else {
		int i = tail.indexOf (" TO ");
		if (i < 0) throw new HgException (Messages.get ("parser.1", "TO"));
		rights = (tail.substring (0, i)).trim ();
		String s = tail.substring (i + 3);
		i = s.indexOf (" ON ");
		// A result of zero also rejects a statement with nothing between TO and ON.
		if (i <= 0) throw new HgException (Messages.get ("parser.1", "ON"));
		objectName = s.substring (i + 3).trim ();
		// An "APPEND " prefix on the object name is removed and passed on as the append flag.
		if (objectName.startsWith ("APPEND ")) {
		    objectName = objectName.substring (7);
		    append = true;
		    }

		String sTmp = (s.substring (0, i)).trim ();
		// A ROLE prefix makes the grantees roles and leaves users null; otherwise an optional USER
		// prefix is dropped.
		if (sTmp.startsWith("ROLE ")) {
       		roles = sTmp.substring (5).split (",");
       		}
		else {
	   		if (sTmp.startsWith ("USER ")) sTmp = sTmp.substring (5);
	   		users = sTmp.split (",");
	   		}
		mode = MODE_RIGHTS;
		}
	StringUtil.trimElements (users);
	StringUtil.trimElements (roles);
	prepared = true;
	}


public void execute (SqlConnection connection) throws HgException {
    super.execute (connection);
	if (mode == MODE_ROLES) {
		for (int i = 0; i < users.length; i++) {
		    User user = connection.database.getUser (users[i]);
		    // A name with no matching user skips the check but is still passed to grantRoles.
		    if (user != null) SqlPrivileges.checkUserPrivilege (connection, "GRANT_USER", user);
		    }
	    connection.database.grantRoles (users, roles);
	    return;
	    }
	// In rights mode, roles is set only when the grantee list began with ROLE.
	if (roles != null) {
		for (int i = 0; i < roles.length; i++) {
		    Role role = connection.database.getRole (roles[i]);
		    if (role != null) SqlPrivileges.checkRolePrivilege (connection, "GRANT_ROLE", role);
		    }
		connection.database.grantRights (roles, rights, objectName, append);
    	return;
    	}
	for (int i = 0; i < users.length; i++) {
	    User user = connection.database.getUser (users[i]);
	    if (user != null) SqlPrivileges.checkUserPrivilege (connection, "GRANT_USER", user);
	    }
	connection.database.grantRightsToUsers (users, rights, objectName, append);
	}

}
