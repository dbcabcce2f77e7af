/*
 * Parses a REVOKE statement into name lists during prepare, then execute checks the caller's
 * privileges on each named user or role and hands the lists to the database. prepare must run
 * first, since it sets the mode and the lists that execute reads; it chooses between revoking
 * roles from users and revoking privileges from users or from roles.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.StringUtil;

public class RevokeStatement extends Statement2{
	// REVOKE ROLE r1,r2 FROM u1,u2
	private static final int MODE_ROLE_FIRST=0;
	// REVOKE p1,p2 FROM [USER] u1,u2 / REVOKE p1,p2 FROM ROLE r1,r2
	private static final int MODE_USER_FIRST=1;
	private int mode;
	private String[] targets;
	private String[] users;
	private String[] roles;
	public RevokeStatement(Session session,String text){
		super(session,text);
	}
	public void prepare() throws HgException{
        String s=text.substring(6).trim();
        // For REVOKE ROLE r1,r2 FROM u1, s is ROLE r1,r2 FROM u1, so roles becomes [r1,r2] and
        // users [u1]; the leading spaces left by substring(4) and n+5 are removed by the trimAll
        // calls below.
        if(s.length()>4 && s.startsWith("ROLE ")){
					String t=s.substring(4);
					int n=t.indexOf(" FROM ");
					if(n<0){
						throw new com.hg.util.HgException("缺少FROM表达式");
					}
					roles=t.substring(0,n).split(",");
					users=t.substring(n+5).split(",");
					mode=MODE_ROLE_FIRST;					
				}else{
					int n=s.indexOf(" FROM ");
					if(n<0){
						throw new com.hg.util.HgException("缺少FROM表达式");
					}
					// For REVOKE SELECT,INSERT FROM ROLE r1, targets is [SELECT,INSERT] and roles
					// [r1], leaving users null; without ROLE, an optional USER prefix is dropped
					// and the names go to users instead.
					targets=s.substring(0,n).split(",");
					String t=s.substring(n+5).trim();
					if(t.startsWith("ROLE ")){
						roles=t.substring(5).split(",");
					}else{
						if(t.startsWith("USER ")){
							t=t.substring(5);
						}
						users=t.split(",");
					}
					mode=MODE_USER_FIRST;
				}
				StringUtil.trimAll(targets);
				StringUtil.trimAll(users);
				StringUtil.trimAll(roles);
				prepared=true;
	}
	public void execute(SqlConnection session) throws HgException{
	 	super.execute(session);
	 	if(mode==MODE_ROLE_FIRST){
				for(int i=0;i<users.length;i++){
					// Names with no matching user skip the check but are still passed to the
					// database call below.
					User user=session.database.findUser(users[i]);
					if(user!=null){
						SqlPrivileges.checkUserPrivilege(session,"REVOKE_USER",user);
					}
				}
				session.database.revokeRolesFromUsers(users,roles);
			}else{
				// Whether prepare filled roles decides between the role path and the user path.
				if(roles!=null){
					for(int i=0;i<roles.length;i++){
						Role role=session.database.findRole(roles[i]);
						if(role!=null){
							SqlPrivileges.checkRolePrivilege(session,"REVOKE_ROLE",role);
						}
					}
					session.database.revokePrivilegesFromRoles(roles,targets);
				}else{
					for(int i=0;i<users.length;i++){
						User user=session.database.findUser(users[i]);
						if(user!=null){
							SqlPrivileges.checkUserPrivilege(session,"REVOKE_USER",user);
						}
					}
					session.database.revokePrivilegesFromUsers(users,targets);
				}
			}
	 }
}
