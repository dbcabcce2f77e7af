/*
 * Base for executable statements: holds the SQL text and the owning session, prepares lazily on
 * the first execute, and then takes the scheduler lock. Statements that contain others override
 * getChildren, which findPath and resolvePath walk to convert between a statement and a
 * comma-separated, 1-based index path. resolveRowSet turns a name into a RowSet taken either from
 * the connection's default output or from a session variable.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.ArrayList;

public class Statement2 {
	protected static final String HASH="#";

	public Object target;

	public int precedence=1;
	public int maxLength=12;
	public int minLength=3;
	public Object result;
	public Object cursor;
	/**
	 * Checked by execute so that prepare runs before the first execution; subclasses set it at the
	 * end of their own prepare.
	 */
	protected boolean prepared=false;
	protected String text="";
	public Session session;
	/**
	 * When it is already true at execute time, acquireLock parks the statement with the scheduler
	 * until something else clears it.
	 */
	public boolean busy=false;

	public String getSql() {
		return this.text;
	}

	public Statement2(Session session,String text) {
		this.session=session;
		this.text=text;
	}

	public void prepare() throws HgException {
		this.prepared=true;
	}

	/**
	 * The default has no children, so on a leaf findPath returns null and resolvePath throws.
	 */
	public ArrayList getChildren(SqlConnection connection) throws HgException {
		return new ArrayList();
	}

	/**
	 * Returns the comma separated, 1-based index path to the given statement,
	 * or null if it is not below this one.
	 */
	public String findPath(SqlConnection connection,Statement2 statement) throws HgException {
		String r=null;
		ArrayList children=this.getChildren(connection);
		int i,id;
		Statement2 s;

		// Depth-first in child order, and the first match wins. Example: if the target is the
		// second child of the first child, the recursion returns "2" and this level prefixes "1,"
		// to give "1,2".
		for(i=0;i<children.size();i++) {
			s=(Statement2)children.get(i);
			id=i+1;

			if(s.equals(statement)) {
				r=String.valueOf(id);
				break;
			} else {
				r=s.findPath(connection,statement);

				if(r!=null) {
					r=new StringBuffer().append(id).append(",").append(r).toString();
					break;
				}
			}
		}

		return r;
	}

	public Statement2 resolvePath(SqlConnection connection,String path) throws HgException {
		// Each level consumes only the first path element and hands the rest to the chosen child.
		// Example: "2,3" takes child index 1, then asks it for "3". A non-numeric element makes
		// parseInt throw NumberFormatException, and an index past the end gives exp.1 with the
		// path as seen at this level.
		String[] sa=path.split(",");
		Statement2 r=null;
		int id=Integer.parseInt(sa[0]);
		int index=id-1;
		ArrayList children=this.getChildren(connection);

		if(children!=null&&index<children.size()) {
			r=(Statement2)children.get(index);

			if(sa.length>1) {
				r=r.resolvePath(connection,path.substring(path.indexOf(",")+1));
			}
		}

		if(r==null) {
			throw new HgException(Messages.format("exp.1",new String[] {path}));
		}

		return r;
	}

	public void execute(SqlConnection connection) throws HgException {
		if(!prepared) {
			prepare();
		}
		
		acquireLock(connection);
	}
	
	public void setChildren(ArrayList c) throws HgException {
	}
	
	protected RowSet resolveRowSet(SqlConnection connection,String name) throws HgException {
		// "$OUTPUT" is answered from the connection even when there is no session.
		if(name.equals("$OUTPUT")) {
			return connection.defaultRowSet;
		} else if(session!=null) {
			Object o=session.getVariable(name);
				
			if(o!=null) {
				if(o instanceof RowSet) {
					return (RowSet)o;
				} else if(o instanceof ValueList) {
					// wrap the list into a single column row set
					ValueList vl=(ValueList)o;
					ArrayList fieldList=new ArrayList();
					RowSet rs;

					// A ValueList becomes a new one-column RowSet with a column named F1, holding
					// one row per element in list order.
					fieldList.add(new Field("F1",vl.getType()));
					rs=new RowSet(fieldList);

					for(int i=0;i<vl.size();i++) {
						rs.add().set(0,vl.getObj(i));
					}
					
					return rs;
				} else if(o instanceof Throwable) {
					// A stored Throwable is rethrown wrapped. Any other non-null type gives exp.2,
					// an unset variable gives exp.3, and a missing session gives exp.4.
					throw new HgException((Throwable)o);
				} else {
					throw new HgException(Messages.format("exp.2",new String[] {name}));
				}
			} else {
				throw new HgException(Messages.format("exp.3",new String[] {name}));
			}
		}

		throw new HgException(Messages.format("exp.4",new String[] {name}));
	}

	/**
	 * Hands this statement to the connection's scheduler and waits until it is released.
	 */
	public void acquireLock(SqlConnection connection) {
		// Does nothing unless the connection has a scheduler and busy is already set. Otherwise it
		// publishes itself as the scheduler's current statement, marks the scheduler suspended,
		// polls every 100 ms until busy is cleared elsewhere, and then claims busy again.
		// Interrupts are swallowed, so only a cleared busy ends the wait.
		if(connection!=null&&connection.taskScheduler!=null&&this.busy) {
			connection.taskScheduler.currentStatement=this;
			connection.taskScheduler.suspended=true;

			while(this.busy) {
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
				}
			}

			this.busy=true;
		}
	}
}
