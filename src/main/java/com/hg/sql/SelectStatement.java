/*
 * Parses a SELECT query text into clause objects and then runs them to build a row set result.
 * prepare splits the text into one of three shapes: a set operation whose two operand statements
 * are parsed recursively, a plain SELECT whose select list, table list, WHERE, GROUP BY, HAVING,
 * ORDER BY and LIMIT parts each become their own prepared object, or a raw text after # that is
 * run as a function call. execute calls prepare when needed, runs the pieces through QueryExecutor
 * in a fixed order, and can turn the row set into XML text.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.RowSetXml;

import java.util.ArrayList;

public class SelectStatement extends Statement2{
	/**
	 * When true, execute converts a row set result to XML text; prepare sets it from a SELECTX
	 * prefix.
	 */
	public boolean extended=false;
	
	/**
	 * Operand statements of a set operation, each a SelectStatement prepared in prepare and
	 * executed before the two results are combined.
	 */
	private Statement2 left,right;

	private final static int QUANTIFIER_ALL=1;
	private final static int QUANTIFIER_DISTINCT=2;
	private int quantifier=QUANTIFIER_ALL;
	
	private final static int KIND_SELECT=0;
	private final static int KIND_SET_OP=1;
	private final static int KIND_RAW=2;
	/**
	 * Chooses the execute path: a plain select, a set operation on left and right, or a raw #
	 * function call.
	 */
	private int kind=KIND_SELECT;

  /**
   * Holds UNION, UNIONALL, MINUS or INTERSECT; execute compares against these exact strings.
   */
  public String setOperator;
  /**
   * Holds the select list, built from the text between SELECT and the top-level FROM, not the
   * table list.
   */
  private SelectColumns from;
  /**
   * Holds the table list text after FROM; WHERE conditions are added to it, and its execution
   * yields the source rows.
   */
  private TableRef where;
  private GroupBy groupBy;
  private Condition having;
  private OrderByClause orderBy;
  private RowLimit limit;
	

	public SelectStatement(Session session,String text){
		this(session,text,false);
	}
	public SelectStatement(Session session,String text,boolean extended){
		super(session,text);
		this.extended=extended;
	}
  /**
   * Later steps only examine the front of the text left by earlier ones, so clauses are recognised
   * only in the order WHERE, GROUP BY, HAVING, ORDER BY, LIMIT. Every split is made at depth zero
   * outside quoted literals, so keywords inside parentheses or strings are ignored.
   */
  public void prepare() throws HgException{
		if(text.length()>0){
			String s = text.trim();
      int n;
			int m = 0;
			boolean isStr = false,wasEscape=false;
	
			boolean isUnion = false;
			int nDepth=0;//minus by 1 when ( , add by 1 when )
			
			s=s.trim();
			// Strips only pairs that enclose the whole text, so "(a) UNION (b)" is kept as it is.
			while(s.startsWith("(") && Condition.closingBracket(s, 0) == s.length() - 1){
				s=s.substring(1,s.length()-1);
			}
			if (!s.startsWith("#")){
				// scan backwards for a top-level set operator
				for (n = s.length() - 1; n > -1; --n) {
	        char c=s.charAt(n);
	        // Inside a literal a second quote sets wasEscape; if the next character is another
	        // quote the pair stays inside the literal, otherwise the literal closes here, so
	        // doubled quotes do not end a string.
	        if (c!='\'' && wasEscape){
	          isStr=false;
	          wasEscape=false;
	        }
	        if(c=='\''){
	          if(!isStr){
	            isStr=true;
	          }else{
	          	if(wasEscape){
	          		wasEscape=false;
	          	}else{
	          		wasEscape=true;
	          	}
	          }
	        }else if(!isStr && c=='('){
	        	--nDepth;
	        }else if(!isStr && c==')'){
					++nDepth;
	        }
					// The scan runs right to left, so the last top-level operator splits first: A
					// UNION B MINUS C gives left A UNION B and right C, which then evaluates left
					// to right. The operator must end just before position n, and n must be at
					// least 11 so the longest test stays in range.
					if( !isStr && nDepth==0){
						if(n - 11 > -1 && (s.substring(n - 7, n).equals(" UNION ") || s.substring(n - 7, n).equals(" MINUS ") ||
										s.substring(n - 11, n).equals(" INTERSECT "))){
							isUnion = true;
							kind=KIND_SET_OP;
							if(s.substring(n - 11, n).equals(" INTERSECT ")){
                left=new SelectStatement(session, s.substring(0, n - 11));
								setOperator ="INTERSECT";
							}else{
                left=new SelectStatement(session, s.substring(0, n - 7));
								setOperator = s.substring(n - 7, n).trim();
							}
							// For UNION ALL the right text starts with ALL, which is cut off to
							// leave the operand query.
							if(setOperator.equals("UNION") && s.substring(n).trim().startsWith("ALL ")){
								setOperator = "UNIONALL";
                right=new SelectStatement(session, s.substring(n).trim().substring(3));
							}else{
								right=new SelectStatement(session, s.substring(n));
							}
              // Each operand is prepared at once, so nested set operations split recursively.
              left.prepare();
              right.prepare();
              // A SELECTX operand asks for the whole set result as XML; the operands stay row sets.
              SelectStatement l=(SelectStatement)left,r=(SelectStatement)right;
              extended=extended||l.extended||r.extended;
              l.extended=false;
              r.extended=false;
							break;
						}
					}
				}
				if (!isUnion) {
						// Anything that is not a set operation or a raw call must start with
						// SELECT or SELECTX.
						if(s.substring(0,7).equals("SELECT ") ||s.substring(0,8).equals("SELECTX ")){
							kind=KIND_SELECT;
							extended=s.substring(0,8).equals("SELECTX ");
							String tmp=s.substring(s.indexOf(" ")+1).trim();
							if (tmp.startsWith("DISTINCT ")){
								quantifier=QUANTIFIER_DISTINCT;
								tmp=tmp.substring(9);
							}else if(tmp.startsWith("ALL ")){
								quantifier=QUANTIFIER_ALL;
								tmp=tmp.substring(4);
							}
				      m=0;
				      if(tmp.length()<=0){
				        throw new HgException("选择项表达式为空");
				      }
							// Finds the first top-level FROM; the length test ends the scan once
							// the rest is too short to hold FROM followed by a table.
							for (n = 0; n < tmp.length(); n++) {
								char c=tmp.charAt(n);
								if (c!='\'' && wasEscape){
									isStr=false;
									wasEscape=false;
								}
								if(c=='\''){
									if(!isStr){
										isStr=true;
									}else{
										if(wasEscape){
											wasEscape=false;
										}else{
											wasEscape=true;
										}
									}
								}else if(!isStr && c=='('){
									m++;
								}else if(!isStr && c==')'){
				        	m--;
								}
								if(!isStr &&  m==0){
										if(tmp.length()<=n+6){
											break;
										}
										if(tmp.substring(n,n+6).equals(" FROM ")){
											from = new SelectColumns(session, tmp.substring(0,n).trim());
                      from.prepare();
											tmp=tmp.substring(n + 6).trim();
											break;
										}
								}
							}
							// Without FROM the whole text is the select list and the table text
							// becomes SERIAL(0).
							if(from==null){
                from = new SelectColumns(session, tmp.trim());
                from.prepare();
								tmp="SERIAL(0)";
							}
							boolean wasWhere=false,wasGroup=false,wasHaving=false,wasOrder=false,wasLimit=false;
							// Splits the table list from the rest at the first top-level clause
							// keyword; what follows starts with that keyword once trimmed.
							for (n = 0; n < tmp.length(); n++) {
								char c=tmp.charAt(n);
								if (c!='\'' && wasEscape){
									isStr=false;
									wasEscape=false;
								}
								if(c=='\''){
									if(!isStr){
										isStr=true;
									}else{
										if(wasEscape){
											wasEscape=false;
										}else{
											wasEscape=true;
										}
									}
								}else if(!isStr && c=='('){
									m++;
								}else if(!isStr && c==')'){
				        	m--;
								}
								if(!isStr &&  m==0){
										if(tmp.length()>n+7 && (tmp.substring(n,n+7).equals(" WHERE ") ||
												tmp.substring(n,n+7).equals(" GROUP ") || tmp.substring(n,n+7).equals(" ORDER ") || tmp.substring(n,n+7).equals(" LIMIT ") ||
												(tmp.length()>n+8 && tmp.substring(n,n+8).equals(" HAVING ")))){
											where = new TableRef(session, tmp.substring(0,n).trim());
                      where.prepare();
											tmp=tmp.substring(n).trim();
											wasWhere=true;
											break;
										}
										if(tmp.length()==n){
											
										}
								}
							}
							// No clause keyword was found, so the whole remainder is the table
							// list and nothing is left to parse.
							if(!wasWhere){
                where = new TableRef(session, tmp);
                where.prepare();
								tmp="";
							}
							// The WHERE condition runs up to a top-level GROUP, ORDER or LIMIT and
							// is added to the table reference rather than kept as its own object.
							if(tmp.length()>6 && tmp.substring(0,6).equals("WHERE ")){
								tmp=tmp.substring(6);
								for (int n1 = 0; n1 < tmp.length(); n1++) {
									char c=tmp.charAt(n1);
									if (c!='\'' && wasEscape){
										isStr=false;
										wasEscape=false;
									}
									if(c=='\''){
										if(!isStr){
											isStr=true;
										}else{
											if(wasEscape){
												wasEscape=false;
											}else{
												wasEscape=true;
											}
										}
									}else if(!isStr && c=='('){
										m++;
									}else if(!isStr && c==')'){
					        	m--;
									}
									if(!isStr &&  m==0){
										if( (tmp.length()>n1+7) && (tmp.substring(n1,n1+7).equals(" GROUP ") || tmp.substring(n1,n1+7).equals(" ORDER ") || 
												tmp.substring(n1,n1+7).equals(" LIMIT "))){
											where.addCondition(tmp.substring(0,n1).trim());
											tmp=tmp.substring(n1).trim();
											wasGroup=true;
											break;
										}
									}
								}
								if(!wasGroup){
									where.addCondition(tmp);
									tmp="";
								}
							}
							// GROUP may be followed by BY; the grouping text ends at a top-level
							// HAVING, ORDER or LIMIT, and the flag set records which one was hit.
							if(tmp.length()>6 && tmp.substring(0,6).equals("GROUP ")){
								tmp=tmp.substring(6).trim();
								if(tmp.startsWith("BY ")){
									tmp=tmp.substring(3);
								}
								for (int n1 = 0; n1 < tmp.length(); n1++) {
									char c=tmp.charAt(n1);
									if (c!='\'' && wasEscape){
										isStr=false;
										wasEscape=false;
									}
									if(c=='\''){
										if(!isStr){
											isStr=true;
										}else{
											if(wasEscape){
												wasEscape=false;
											}else{
												wasEscape=true;
											}
										}
									}else if(!isStr && c=='('){
										m++;
									}else if(!isStr && c==')'){
					        	m--;
									}
									if(!isStr &&  m==0){
										if(tmp.length()>n1+8 && tmp.substring(n1,n1+8).equals(" HAVING ")){
											groupBy=new GroupBy(session,tmp.substring(0,n1).trim());
                      groupBy.prepare();
											tmp=tmp.substring(n1).trim();
											wasHaving=true;
											break;
										}
										if(tmp.length()>n1+7 && tmp.substring(n1,n1+7).equals(" ORDER ")){
											groupBy=new GroupBy(session,tmp.substring(0,n1).trim());
                      groupBy.prepare();
											tmp=tmp.substring(n1).trim();
											wasOrder=true;
											break;
										}
										if(tmp.length()>n1+7 && tmp.substring(n1,n1+7).equals(" LIMIT ")){
											groupBy=new GroupBy(session,tmp.substring(0,n1).trim());
                      groupBy.prepare();
											tmp=tmp.substring(n1).trim();
											wasLimit=true;
											break;
										}
									}
								}
								if(!wasHaving && !wasOrder && !wasLimit){
									groupBy=new GroupBy(session,tmp);
                  groupBy.prepare();
									tmp="";
								}
							}
							// The HAVING condition ends at a top-level ORDER or LIMIT; execute
							// passes only its text to QueryExecutor.
							if(tmp.length()>7 && tmp.startsWith("HAVING ")){
								tmp=tmp.substring(7).trim();
								for (int n1 = 0; n1 < tmp.length(); n1++) {
									char c=tmp.charAt(n1);
									if (c!='\'' && wasEscape){
										isStr=false;
										wasEscape=false;
									}
									if(c=='\''){
										if(!isStr){
											isStr=true;
										}else{
											if(wasEscape){
												wasEscape=false;
											}else{
												wasEscape=true;
											}
										}
									}else if(!isStr && c=='('){
										m++;
									}else if(!isStr && c==')'){
					        	m--;
									}
									if(!isStr &&  m==0){
										if(tmp.length()>n1+7 && tmp.substring(n1,n1+7).equals(" ORDER ")){
											having=new Condition(session,tmp.substring(0,n1).trim());
                      having.prepare();
											tmp=tmp.substring(n1).trim();
											wasOrder=true;
											break;
										}
										if(tmp.length()>n1+7 && tmp.substring(n1,n1+7).equals(" LIMIT ")){
											having=new Condition(session,tmp.substring(0,n1).trim());
                      having.prepare();
											tmp=tmp.substring(n1).trim();
											wasLimit=true;
											break;
										}
									}
								}
								if(!wasOrder && !wasLimit){
									having=new Condition(session,tmp);
                  having.prepare();
									tmp="";
								}
							}
							// The remainder is either ORDER [BY] with an optional LIMIT part, or
							// LIMIT alone; each keyword needs at least one following character.
							if(tmp.length()>6 ){
								if(tmp.substring(0,6).equals("ORDER ")){
									tmp=tmp.substring(6);
									if(tmp.startsWith("BY ")){
										tmp=tmp.substring(3);
									}
									wasOrder=false;
									for (int n1 = 0; n1 < tmp.length(); n1++) {
										char c=tmp.charAt(n1);
										if (c!='\'' && wasEscape){
											isStr=false;
											wasEscape=false;
										}
										if(c=='\''){
											if(!isStr){
												isStr=true;
											}else{
												if(wasEscape){
													wasEscape=false;
												}else{
													wasEscape=true;
												}
											}
										}else if(!isStr && c=='('){
											m++;
										}else if(!isStr && c==')'){
						        	m--;
										}
										if(!isStr &&  m==0){
											if(tmp.length()>n1+7 && tmp.substring(n1,n1+7).equals(" LIMIT ")){
												orderBy=new OrderByClause(session,tmp.substring(0,n1).trim());
                        orderBy.prepare();
												// n1+6 points just past LIMIT, so the range text is
												// what follows the keyword, trimmed.
												limit=new RowLimit(session,tmp.substring(n1+6).trim());
                        limit.prepare();
												wasLimit=true;
												break;
											}
										}
									}
									if(!wasLimit){
										orderBy=new OrderByClause(session,tmp);
                    orderBy.prepare();
									}
								}else if(tmp.substring(0,6).equals("LIMIT ")){
									limit=new RowLimit(session,tmp.substring(6).trim());
                  limit.prepare();
								}
							}
						}else{
						throw new HgException("select语句错误"+s);
					}
				}
			}else{
				// Text starting with # is kept in cursor without its prefix and run by execute as
				// a function call.
				kind=KIND_RAW;
				cursor=s.substring("#".length());
			}
		}
		prepared = true;
	}


	public void execute(SqlConnection session) throws HgException {
    if(!prepared){
      prepare();
    }
    // maxLength is reset to 9001 on every run and changed to 12 only where the result is turned
    // into XML text.
    maxLength=9001;
    if(kind==KIND_SET_OP){
    	// Operands inherit target and precedence before they run, and both run fully before their
    	// results are combined.
    	left.target=target;
    	left.precedence=precedence;
    	right.target=target;
    	right.precedence=precedence;
      left.execute(session);
      right.execute(session);
      RowSet c=null;
      if(setOperator.equals("UNION")){
        // For UNION and UNIONALL the result is the left row set itself once the call on it
        // returns; MINUS and INTERSECT use the row set QueryExecutor returns.
        QueryExecutor.union((RowSet)left.result,(RowSet)right.result);
        result=left.result;
      }else if(setOperator.equals("UNIONALL")){
        ((RowSet)left.result).addAll((RowSet)right.result);
      	result=left.result;
      }else if(setOperator.equals("MINUS")){
        c=QueryExecutor.except((RowSet)left.result,(RowSet)right.result);
        result=c;
      }else if(setOperator.equals("INTERSECT")){
        c=QueryExecutor.intersect((RowSet)left.result,(RowSet)right.result);
        result=c;
      }
      // A combined result with a single column named XML is rendered as XML text.
      if(result!=null && ((RowSet)result).fieldSize()==1 && ((RowSet)result).fieldAt(0).name.equals("XML")){
     		result=RowSetXml.toXml((RowSet)result);
     		maxLength=12;
      }
      // Operand results are cleared once combined, so they are not held beyond this run.
      left.result=null;
      right.result=null;
		}else if(kind==KIND_SELECT){
      where.precedence=precedence;
        // Field names collected from all clauses are handed to the table reference before it runs,
        // so it can resolve them against its tables.
        ArrayList list=new ArrayList();
        setChildren(list);
				where.resolveFields(session,list);
        where.execute(session);
        RowSet r=null;
        // A result that is not a row set is wrapped into a one-row table with a single column F1
        // holding its string form.
        if(where.result instanceof RowSet){
        	r=(RowSet)where.result;
        }else{
          ArrayList table=new ArrayList();
          table.add(new Field("F1"));
          r=new RowSet(table);
          r.add().set(0,where.result.toString());
        }
        // Without grouping or functions in the select list, rows are sorted before projection, so
        // ORDER BY sees the full source rows, not only the selected columns.
        if(groupBy==null && !from.isHasFunction()){
          if(orderBy!=null){
            QueryExecutor.orderRows(session,r,orderBy,false);
          }
          result=QueryExecutor.project(session,r,from);
        }else{
        	if(groupBy!=null && !groupBy.prepared){
          	groupBy.prepare();
          }
          // Without expanded groups a single executeQuery call does the grouping, HAVING and
          // ordering.
          if(groupBy==null || groupBy.expandedGroups==null){
	          if(groupBy==null){
	          	result=QueryExecutor.executeQuery(session,r,null,from,(having!=null?having.text:null),orderBy,this.session);
	          }else{
	         		result=QueryExecutor.executeQuery(session,r,groupBy.groupItems,from,(having!=null?having.text:null),orderBy,this.session);
	         	}
          }else{
          	RowSet set=null;
          	// Each expanded group list runs as its own query without ordering, and the row sets
          	// are appended in turn; for two lists the result is the first set followed by the
          	// second, then sorted once as a whole.
          	for(int i=0;i<groupBy.expandedGroups.length;i++){
          		RowSet temp=QueryExecutor.executeQuery(session,r,(String[])groupBy.expandedGroups[i],from,(having==null?null:having.text),null,this.session);
          		if(i==0){
	          		set=temp;
	          	}else{
          			set.addAll(temp);
	          	}
          	}
          	result=set;
          	if(orderBy!=null){
         			if(!orderBy.prepared){
          			orderBy.prepare();
          		}
          		QueryExecutor.orderRows(session,set,orderBy,false);
          	}
          }
        }

				// DISTINCT is applied before LIMIT, and both come after grouping and ordering.
				if(quantifier==QUANTIFIER_DISTINCT){
          QueryExecutor.distinct((RowSet)result);
        }
        if(limit!=null){
          result=limit.applyRange(session,(RowSet)result);
        }
        where.result=null;
      }else{
	        // The raw text is passed to callFunction and its return value converted to a result.
	        result=com.hg.util.ValueConverter.toResult(session.callFunction(this.session,(String)cursor));
      }
      // SELECTX wraps a row set result as XML text (type 12).
      if(extended && result instanceof RowSet){
      	result=RowSetXml.toXml((RowSet)result);
      	maxLength=12;
      }
	}
	/**
	 * Collects the field names the statement refers to into params, preparing first if needed; set
	 * operations and raw calls add nothing. If the select list contributes *, the other clauses
	 * are not asked.
	 */
	public void setChildren(ArrayList params) throws HgException{
		if(!prepared){
			prepare();
		}
		if(kind==KIND_SELECT){
			if(from!=null){
				from.setChildren(params);
			}
			if(!params.contains("*")){
				where.setChildren(params);
				if(groupBy!=null){
					groupBy.setChildren(params);
				}
				if(having!=null){
					having.setChildren(params);
				}
				if(orderBy!=null){
					orderBy.setChildren(params);
				}
			}
		}
	}
}
