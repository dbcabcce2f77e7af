/*
 * Parses one SQL value expression into a tree and evaluates it against either a single row or a
 * whole row set. prepare splits the text at its lowest-precedence top-level operator and parses
 * both sides recursively; otherwise it classifies the text as a literal, a column or variable
 * name, a function call or a subquery. A binary node whose two sides are literals is folded into a
 * literal at once. execute walks the tree, passing target and precedence down, and leaves a type
 * code in maxLength and a result whose shape minLength marks: 3 for one scalar value, 4 for a
 * ValueList with one value per row. prepare must run before execute; hasAggregate, getChildren,
 * setChildren, equals and resolveType call it themselves when prepared is false.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.ArrayList;

public class SqlExpression extends Statement2
{
	public SqlContext context;
	
	/**
	 * The first four kinds are literals; isConstant, execute and equals treat them alike as
	 * ready-made values held in cursor.
	 */
	private static final int KIND_BOOLEAN = 0;
	private static final int KIND_LONG = 1;
	private static final int KIND_DOUBLE = 2;
	private static final int KIND_STRING = 3;
	public static final int KIND_COLUMN = 4;
	private static final int KIND_FUNCTION = 5;
	private static final int KIND_BINARY = 6;
	public static final int KIND_SUBQUERY = 7;
	
	/**
	 * One of the KIND_ constants, chosen by prepare; folding turns a KIND_BINARY node into one of
	 * the four literal kinds.
	 */
	public int kind;
	
	/**
	 * Both are SqlExpression for KIND_BINARY; for KIND_FUNCTION only left is set, to a
	 * FunctionCall2, and for KIND_SUBQUERY only left is set, to a SelectStatement. Folding sets
	 * both back to null.
	 */
	public Statement2 left;
	public Statement2 right;
	/**
	 * Set by prepare for a binary node to '+', '-', '|', '*' or '/'; '||' is stored as a single
	 * '|'.
	 */
	private char operator;
	
	public SqlExpression(Session session, String q)
	{
		super(session, q);		
	}
	
	/**
	 * Replaces the expression text and parses it again at once.
	 */
	public void setSource(String s) throws HgException
	{
		text = s;
		prepare();
	}
	
	public void prepare() throws HgException
	{				
		// Empty text skips parsing and becomes the Long constant 0 in the final else branch.
		if (text.length() > 0)
		{  
			int depth = 0;
			boolean htm = false;
			boolean sq = false;
			boolean ok = false;
			String e1 = "";
			String e2 = "";
			String s = text.trim();
			
			// Each pass tries to split s at a top-level operator; if none is found and s is
			// wrapped in brackets, they are stripped and the next pass retries. For example,
			// '((a+b))' splits at '+' on the third pass.
			while (ok == false)
			{ 
				//Extract rightmost +,-,|,|| when outside of strings and ().
				
				//Set empty string to literal quotes
				if (s.length() == 0)
				{
					// Reached when the text is only whitespace or after stripping empty brackets
					// '()'; the empty text then parses as the empty string literal.
					s = "''"; 
				}
				// Scans right to left so the rightmost top-level operator becomes the root and its
				// left operand holds everything before it, which groups left to right: 'a-b-c'
				// splits into 'a-b' and 'c'. Going leftwards, ')' lowers depth and '(' raises it,
				// so only depth 0 is outside brackets.
				for (int i = s.length() - 1; i > -1; i--)
				{           
					char c = s.charAt(i);
					// htm is set by the first quote met, meaning inside a string, and sq flips on
					// each further quote. A non-quote after an odd run of quotes closes the
					// string, while a doubled quote '' leaves sq false and stays inside it.
					if (c != '\'')
						if (sq)
						{
							htm = false;
							sq = false;
						}
					
					if (c == '\'')
					{
						if (htm == false)
						{
							htm = true;
						}
						else
						{
							if (sq)
							{
								sq = false;
							}
							else
							{
								sq = true;
							}
						}
					}
					else if (htm == false && c == '(')
					{
						depth++;
					}
					else if (htm == false && c == ')')
					{
						depth--;
					}
					else if (htm == false && depth == 0 && (c == '+' || c == '|' || (c == '-' && !isSignAfterProduct(s, i))))
					{
 						// '+', '|' and a binary '-' are split before '*' and '/', so products bind
 						// tighter: '2*3+4' splits here at '+' into '2*3' and '4'. A '-' right
 						// after '*' or '/' is a sign, not an operator.
 						ok = true;
						operator = c;
						// e2 is taken before i may move, so for '||' the right side starts after
						// the second bar and e1 ends before the first: 'a||b' gives 'a' and 'b'.
						e2 = s.substring(i + 1);
						if (c == '|' && i - 1 >= 0 && s.charAt(i - 1) == '|')
							i--;
						e1 = s.substring(0, i);
						break;
					}					
				}
				
				// The second scan runs only when no additive operator is at top level and splits
				// at the rightmost '*' or '/'. For example, '2*-3' skips the signed '-' in the
				// first scan and splits here into '2' and '-3'.
				if (ok == false)
				{
					//Extract rightmost *,/ when outside of strings and ().
					for (int i = s.length() - 1; i > -1; i--)
					{                            
						char c = s.charAt(i);
						if (c != '\'')
							if (sq)
							{
								htm = false;
								sq = false;
							}
						
						if (c == '\'')
						{
							if (htm == false)
							{
								htm = true;
							}
							else
							{
								if (sq)
								{
									sq = false;
								}
								else
								{
									sq = true;
								}
							}
						}
						else if (htm == false && c == '(')
						{
							depth++;
						}
						else if (htm == false && c == ')')
						{
							depth--;
						}
						else if (htm == false && depth == 0 && (c == '*' || c == '/'))
						{
							ok = true;
							operator = c;
							e1 = s.substring(0, i);
							e2 = s.substring(i + 1);
							break;
						}
					}  
				}
				
				//Strip outer brackets
				if (ok == false && s.charAt(0) == '(' && s.charAt(s.length() - 1) == ')')
				{
					// Strips one pair of outer brackets and retries. Bracketed text starting with
					// SELECT, SELECTX or # stops the loop with the brackets removed, so it is
					// parsed below as a subquery.
					s = s.substring(1, s.length() - 1).trim();
					if (s.startsWith("SELECT ") || s.startsWith("SELECTX ") || s.startsWith("#"))
						break;
				}
				else
				{
					break;
				}
			}
			// Both sides are parsed recursively. '-3' becomes '' minus '3', and the empty left
			// side parses as Long 0, giving -3 after folding.
			if (ok)
			{
				this.left = new SqlExpression(session, e1);
				this.right = new SqlExpression(session, e2);
  				left.prepare();
  				right.prepare();
  				this.kind = KIND_BINARY;
			}
			else
			{
				// Quoted at both ends, so a string literal; cursor holds the text after
				// ArgSplitter.unquote.
				if (s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
				{
					maxLength = 12;
					kind = KIND_STRING;
					cursor = ArgSplitter.unquote(s);
				}
				else
				{
					//Handle numbers, functions, columns
					if (s.indexOf('.') >= 0)
					{
						try
						{
							// Text with a dot is tried as a Double, other text as a Long. A failed
							// parse is swallowed, so names such as 't.price' or 'amount' reach the
							// name checks below while cursor is still null.
							cursor = Double.valueOf(s);
							maxLength = 8;
							kind = KIND_DOUBLE;							
						}
						catch (Exception e)
						{
						}
					}
					else
					{
						try
						{
							cursor = Long.valueOf(s);
 							// -5 is the code typeOf gives Long values; 8, 12 and 16 likewise mark
 							// Double, String and Boolean, and every type decision below compares
 							// these codes.
 							maxLength = -5;
							kind = KIND_LONG;
						}
						catch (Exception e)
						{
						}
					}

					if (cursor == null)
					{
						// SELECTX is passed to SelectStatement as a flag; the subquery is prepared
						// now and run by execute.
						if (s.startsWith("SELECT ") || s.startsWith("SELECTX ") || s.startsWith("#"))
						{
							kind = KIND_SUBQUERY;							
							left = new SelectStatement(session, s, s.startsWith("SELECTX "));
							left.prepare();
						}
						else
						{
							// A '(' after the first character marks a function call such as
							// 'MAX(x)'.
							int i = s.indexOf('(');								
							if (i > 0)
							{
								kind = KIND_FUNCTION;
								left = new FunctionCall2(session, s);
			  					left.prepare();
							}
  							else if (s.equals("NULL"))
  							{
  								// NULL is stored as the empty string literal, not as null.
  								kind = KIND_STRING;
  								maxLength = 12;
  								cursor = "";
  							}
  							else if (s.equals("TRUE"))
  							{
  								kind = KIND_BOOLEAN;
  								maxLength = 16;
  								cursor = Boolean.TRUE;
  							}
  							else if (s.equals("FALSE"))
  							{
  								kind = KIND_BOOLEAN;
  								maxLength = 16;
  								cursor = Boolean.FALSE;
  							}
							else
							{
								// Any other text is a name kept in cursor. execute reads it as a
								// column of the target or, when that fails or the name starts with
								// ':', as a session variable.
								kind = KIND_COLUMN;
								cursor = s;
							}
						}
					}
				}
			}
		}
		else
		{
			maxLength = -5;
			kind = KIND_LONG;
			cursor = new Long(0);
		}
		// Folding runs after every parse but acts only on binary nodes with two literal children.
		// Nested constants fold bottom-up because each child's prepare has already folded it.
		evaluateBinary();
		this.prepared = true;
	}
	
	/**
	 * Computes the operator on the children's literal values with the same type rules execute
	 * uses, and stores the value in cursor. It then drops both children and turns the node into
	 * the literal kind that matches the result code. For example, '2+3' becomes Long 5 with
	 * KIND_LONG, and '7/2' yields a Double because division always does.
	 */
	private void evaluateBinary()
	{
        if (this.kind == KIND_BINARY && ((SqlExpression)left).isConstant() && ((SqlExpression)right).isConstant())
        {
 			Object value1 = left.cursor;
			Object value2 = right.cursor;
			
			if (this.operator == '-')
			{
				if (left.maxLength == -5 && right.maxLength == -5)
				{
					maxLength = -5;
					result = new Long(ValueConverter.toLong(value1) - ValueConverter.toLong(value2));
				}
				else
				{
					maxLength = 8;
					result = new Double(ValueConverter.toDouble(value1) - ValueConverter.toDouble(value2));
				}
			}
			else if (this.operator == '*')
			{
				if (left.maxLength == -5 && right.maxLength == -5)
				{
					maxLength = -5;
					result = new Long(ValueConverter.toLong(value1) * ValueConverter.toLong(value2));
				}
				else
				{
					maxLength = 8;
					result = new Double(ValueConverter.toDouble(value1) * ValueConverter.toDouble(value2));
				}
			}
			else if (this.operator == '/')
			{
				maxLength = 8;
 				{
  					// A zero divisor gives Double.MAX_VALUE only when minLength is 3; otherwise
  					// Java floating-point division applies, giving infinity or NaN.
  					if (minLength == 3 && ValueConverter.toLong(value2) == 0)
						result = new Double(Double.MAX_VALUE);
					else
						result = new Double(ValueConverter.toDouble(value1) / ValueConverter.toDouble(value2));
					
				}
			}
			else if (this.operator == '+' || this.operator == '|')
			{
 				// '+' stays Long only when both sides are Long. '|' always concatenates, and '+'
 				// concatenates when either side is a string. Any other mix adds as Double, e.g.
 				// '1.5+2' gives Double 3.5.
 				if (this.operator == '+' && left.maxLength == -5 && right.maxLength == -5)
				{
					maxLength = -5;
					result = new Long(ValueConverter.toLong(value1) + ValueConverter.toLong(value2));
				}
				else if (this.operator == '|' || left.maxLength == 12 || right.maxLength == 12)
				{
					maxLength = 12;
					result = new StringBuffer().append(ValueConverter.asString(value1)).append(ValueConverter.asString(value2)).toString();
				}
				else
				{
					maxLength = 8;
					result = new Double(ValueConverter.toDouble(value1) + ValueConverter.toDouble(value2));
				}
			}
			// With its children dropped, the node behaves as a leaf literal: isConstant becomes
			// true and getChildren returns an empty list.
			left = null;
			right = null;

			if (this.maxLength == 16)
				kind = KIND_BOOLEAN;
			else if (this.maxLength == -5)
				kind = KIND_LONG;
			else if (this.maxLength == 8)
				kind = KIND_DOUBLE;
			else if (this.maxLength == 12)
				kind = KIND_STRING;
			
			cursor = result;
 		}
	}
	
	/**
	 * With precedence 1, target is a single Row and the result is one value (minLength 3).
	 * Otherwise target is a RowSet and the result is a ValueList with one entry per row (minLength
	 * 4). maxLength receives the result's type code.
	 */
	public void execute(SqlConnection con) throws HgException
	{
		super.execute(con);
		
		// Children evaluate against the same target and in the same mode, so their results have
		// matching shapes.
		if (left != null)
		{
			left.target = target;
			left.precedence = precedence;
		}
		if (right != null)
		{
			right.target = target;
			right.precedence = precedence;
		}
 	
		if (kind == KIND_BOOLEAN || kind == KIND_LONG || kind == KIND_DOUBLE || kind == KIND_STRING)
		{
			if (kind == KIND_BOOLEAN)
				maxLength = 16;
			else if (kind == KIND_LONG)
				maxLength = -5;
			else if (kind == KIND_DOUBLE)
				maxLength = 8;
			else if (kind == KIND_STRING)
				maxLength = 12;
			// In row-set mode a literal is repeated once per row, so it can be combined element by
			// element with column lists. For example, literal 5 over 3 rows gives [5, 5, 5].
			if (precedence == 1)
			{
				minLength = 3;
				result = cursor;
			}
			else
			{
				minLength = 4;
				int c = ((RowSet)target).size();
				ValueList vl = new ValueList(maxLength);
				for (int i = 0; i < c; i++)
				{
					vl.addObj(cursor);
				}
				result = vl;
			}
		}
		else if (kind == KIND_COLUMN)
		{
			if (precedence == 1)
			{
				minLength = 3;
				Row r = null;
				Field f = null;
				// Names starting with ':' skip the row and read a session variable. Plain names
				// read the row field and fall back to a session variable only when the row has no
				// such field.
				if (target != null && ((String)cursor).charAt(0) != ':')
				{
					r = (Row)target;
					f = r.getField((String)cursor);
					if (f != null)
					{
						maxLength = f.type;
						result = r.get((String)cursor);
					}
				} 
				if (f == null)
				{
					if (((String)cursor).charAt(0) != ':')
	 					result = lookupValue((String)cursor);
					else 
						result = lookupValue(((String)cursor).substring(1));
	 				if (result != null)
					{
						// A variable holding a non-empty ValueList yields its first element in
						// scalar mode.
						if (result instanceof ValueList && ((ValueList)result).size() > 0)
						{
							result = ((ValueList)result).getObj(0);
						}
						maxLength = typeOf(result);
					}
					else
					{
						// An unknown name evaluates to the empty string rather than failing.
						maxLength = 12;
						result = "";
					}
				}
			}
			else
			{
				minLength = 4;
				result = null;
				RowSet rs = (RowSet)target;
				Field f = null;
				// In row-set mode a column becomes the list of its values in row order.
				if (target != null)
				{
					f = rs.getField((String)cursor);
					if (f != null)
					{
						maxLength = f.type;
						ValueList vl = new ValueList(maxLength);
 						for (int i = 0; i < rs.size(); i++)
						{
							Row r = (Row)rs.get(i);
							vl.addObj(r.get((String)cursor));
						}
						result = vl;
					}
				}
				if (f == null)
				{
 					if (((String)cursor).charAt(0) != ':')
 						result = lookupValue((String)cursor);
 					else
 						result = lookupValue(((String)cursor).substring(1));
					// A variable is copied into every row; an unknown name becomes a list of empty
					// strings with type code 0.
					if (result != null)
					{
						maxLength = typeOf(result);
						ValueList vl = new ValueList(maxLength);
	 					for (int i = 0; i < rs.size(); i++)
						{
							vl.addObj(result);
						}
						result = vl;
					}
					else
					{
						maxLength = 0;
						ValueList vl = new ValueList();
 						for (int i = 0; i < rs.size(); i++)
						{
							vl.addObj("");
						}
						result = vl;
					}  
 				}
			}
		}
		else if (kind == KIND_BINARY)
		{
			left.execute(con);
			right.execute(con);
			Object value1 = null;
			Object value2 = null;
			// If either side is scalar, the whole operation is scalar, and a per-row side is first
			// collapsed by reduceToScalar. When both sides are per-row lists they combine element
			// by element over the left list's length, so the right list must be at least as long.
			if (left.minLength != 3 && right.minLength != 3)
			{
				minLength = 4;
 			}
			else
			{
				minLength = 3;
				if (left.minLength == 4)
				{
					((SqlExpression)left).reduceToScalar();
				}
				if (right.minLength == 4)
				{
					((SqlExpression)right).reduceToScalar();
				}
				value1 = left.result;
				value2 = right.result;
			}
			
			// These type rules match evaluateBinary and resolveType. '-', '*' and '+' stay Long
			// when both sides are Long, and '/' is always Double. '|', or '+' with a string side,
			// concatenates.
			if (this.operator == '-')
			{
				if (left.maxLength == -5 && right.maxLength == -5)
				{
					maxLength = -5;
					if (minLength == 4)
					{
						ValueList vl1 = (ValueList)left.result;
						ValueList vl2 = (ValueList)right.result;
						ValueList vl3 = new ValueList(-5);
						for (int i = 0; i < vl1.size(); i++)
						{
							vl3.addObj(new Long(ValueConverter.toLong(vl1.getObj(i)) - ValueConverter.toLong(vl2.getObj(i))));
						}
						this.result = vl3;
					}
					else
						this.result = new Long(ValueConverter.toLong(value1) - ValueConverter.toLong(value2));
				}
				else
				{
					maxLength = 8;
					if (minLength == 4)
					{
						ValueList vl1 = (ValueList)left.result;
						ValueList vl2 = (ValueList)right.result;
						ValueList vl3 = new ValueList(8);
						for (int i = 0; i < vl1.size(); i++)
						{
							vl3.addObj(new Double(ValueConverter.toDouble(vl1.getObj(i)) - ValueConverter.toDouble(vl2.getObj(i))));
						}
						result = vl3;
					}
					else
						this.result = new Double(ValueConverter.toDouble(value1) - ValueConverter.toDouble(value2));
				}
			}
			else if (this.operator == '*')
			{
				if (left.maxLength == -5 && right.maxLength == -5)
				{
					maxLength = -5;
					if (minLength == 4)
					{
						ValueList vl1 = (ValueList)left.result;
						ValueList vl2 = (ValueList)right.result;
						ValueList vl3 = new ValueList(-5);
						for (int i = 0; i < vl1.size(); i++)
						{
							vl3.addObj(new Long(ValueConverter.toLong(vl1.getObj(i))* ValueConverter.toLong(vl2.getObj(i))));
						}
						this.result = vl3;
					}
					else
						this.result = new Long(ValueConverter.toLong(value1) * ValueConverter.toLong(value2));
				}
				else
				{
					maxLength = 8;
					if (minLength == 4)
					{
						ValueList vl1 = (ValueList)left.result;
						ValueList vl2 = (ValueList)right.result;
						ValueList vl3 = new ValueList(8);
						for (int i = 0; i < vl1.size(); i++)
						{
							vl3.addObj(new Double(ValueConverter.toDouble(vl1.getObj(i))* ValueConverter.toDouble(vl2.getObj(i))));
						}
						this.result = vl3;
					}
					else
						this.result = new Double(ValueConverter.toDouble(value1) * ValueConverter.toDouble(value2));
				}
			}
			else if (this.operator == '/')
			{
				maxLength = 8;
				// A zero divisor gives Double.MAX_VALUE in scalar mode but 0 per row in list mode;
				// for example, [6, 4] / [3, 0] gives [2.0, 0.0].
				if (minLength == 3 && ValueConverter.toDouble(value2) == 0)
				{
					result = new Double(Double.MAX_VALUE);
				}
				else if (minLength == 4)
				{
					ValueList vl1 = (ValueList)left.result;
					ValueList vl2 = (ValueList)right.result;
					ValueList vl3 = new ValueList(8);
					for (int i = 0; i < vl1.size(); i++)
					{
						if (ValueConverter.toDouble(vl2.getObj(i)) == 0)
							vl3.addObj(new Double(0));
						else
							vl3.addObj(new Double(ValueConverter.toDouble(vl1.getObj(i)) / ValueConverter.toDouble(vl2.getObj(i))));
					}
					this.result = vl3;
				}
				else
				{
					result = new Double(ValueConverter.toDouble(value1) / ValueConverter.toDouble(value2));
				}
			}
			else if (this.operator == '+' || this.operator == '|')
			{
				if (this.operator == '+' && left.maxLength == -5 && right.maxLength == -5)
				{
					maxLength = -5;
					if (minLength == 4)
					{
						ValueList vl1 = (ValueList)left.result;
						ValueList vl2 = (ValueList)right.result;
						ValueList vl3 = new ValueList(-5);
						for (int i = 0; i < vl1.size(); i++)
						{
							vl3.addObj(new Long(ValueConverter.toLong(vl1.getObj(i)) + ValueConverter.toLong(vl2.getObj(i))));
						}
						this.result = vl3;
					}
					else
						this.result = new Long(ValueConverter.toLong(value1) + ValueConverter.toLong(value2));
				}
				else if (this.operator == '|' || left.maxLength == 12 || right.maxLength == 12)
				{
					maxLength = 12;
					if (minLength == 4)
					{
						ValueList vl1 = (ValueList)left.result;
						ValueList vl2 = (ValueList)right.result;
						ValueList vl3 = new ValueList();
						for (int i = 0; i < vl1.size(); i++)
						{
							vl3.addObj(new StringBuffer().append(ValueConverter.asString(vl1.getObj(i))).append(ValueConverter.asString(vl2.getObj(i))).toString());
						}
						this.result = vl3;
					}
					else
						this.result = new StringBuffer().append(ValueConverter.asString(value1)).append(ValueConverter.asString(value2)).toString();
				}
				else
				{
					maxLength = 8;	
					if (minLength == 4)
					{
						ValueList vl1 = (ValueList)left.result;
						ValueList vl2 = (ValueList)right.result;
						ValueList vl3 = new ValueList(8);
						for (int i = 0; i < vl1.size(); i++)
						{
							vl3.addObj(new Double(ValueConverter.toDouble(vl1.getObj(i)) + ValueConverter.toDouble(vl2.getObj(i))));
						}
						this.result = vl3;
					}
					else
						this.result = new Double(ValueConverter.toDouble(value1) + ValueConverter.toDouble(value2));
				}
			}
		}
		else if (kind == KIND_FUNCTION)
		{ 
 			// The function's result type decides how it is unwrapped; 9001 and 9000 are the codes
 			// typeOf gives a RowSet and a Row.
 			left.execute(con);
			if (left.maxLength == 9001)
			{
				RowSet rs = (RowSet)left.result;
				// Unless this node itself carries code 9001, a row set reduces to its first cell,
				// or to '' when it has no rows. With no columns only maxLength is set, to 12.
				if (this.maxLength != 9001)
				{
					if (rs.fieldSize() > 0)
					{
						maxLength = rs.fieldAt(0).type;
						if (rs.size() > 0)
							result = rs.getCellValue(0, 0);
						else
							result = "";
					}
					else
						maxLength = 12;
				}
				else
				{
					result = rs;
				}
			}
 			else if (left.maxLength == 9000)
			{
				// A Row gives the value of its first field.
				Row r = (Row)left.result;
				if (r.fieldSize() > 0)
				{
					maxLength = r.fieldAt(0).type;
					result = r.get(r.fieldAt(0).name);
				}
				else
					maxLength = 12;				
			}
			else
			{
				// Any other function result is passed through with its shape and type.
				minLength = left.minLength;
				maxLength = left.maxLength;
				result = left.result;
			}
		}
		else if (kind == KIND_SUBQUERY)
		{
			// Each field of the current row goes into the subquery's session variables under its
			// full name, so the subquery can refer to the outer row.
			if (target instanceof Row)
			{
				Row r = (Row)target;
				for (int i = 0; i < r.fieldSize(); i++)
				{
					String fn = r.fullFieldNameAt(i);
					Object obj = r.get(fn);
					left.session.variables.put(fn, obj);
				}
			}
			left.execute(con);
			RowSet rs = (RowSet)left.result;
			// Unwrapped as for a function returning a RowSet: the first cell of the first column,
			// unless this node's maxLength is 9001.
			if (this.maxLength != 9001)
			{
				if (rs.fieldSize() > 0)
				{
					maxLength = rs.fieldAt(0).type;
					if (rs.size() > 0)
						result = rs.getCellValue(0, 0);
					else
						result = "";
				}
				else
					maxLength = 12;
			}
			else
			{
				result = rs;
			}
		}
	}

	/**
	 * Maps a value to the type code used throughout; anything unlisted, including null and
	 * ValueList, gets 12.
	 */
	private static int typeOf(Object result)
	{
		int type = 12;
		if (result instanceof Double)
			type = 8;
		else if (result instanceof Long)
			type = -5;
		else if (result instanceof Boolean)
			type = 16;
		else if (result instanceof Row)
 			type = 9000;
		else if (result instanceof RowSet)
 			type = 9001;
		return type;
	}

	/**
	 * True when the '-' at index i directly follows '*' or '/', ignoring spaces, so it signs the
	 * right operand. In '2* -3' the '-' at index 3 is a sign.
	 */
	private static boolean isSignAfterProduct(String s, int i)
	{
		String before = s.substring(0, i).trim();
		return before.endsWith("*") || before.endsWith("/");
	}

	/**
	 * Reads a session variable, or returns null when there is no session.
	 */
	private Object lookupValue(String fieldName)
	{
  		if (session != null)
		{
			return session.getVariable((String)fieldName);
		}
		return null;
	}

	/**
	 * Collapses a per-row ValueList to one value: the common value when every element equals the
	 * first, else the empty string. [5, 5, 5] gives 5, [5, 6] gives '' and an empty list gives
	 * null. minLength 3 then marks the result scalar.
	 */
	public void reduceToScalar() throws HgException
	{
		Object result = null;
		ValueList vl = (ValueList)this.result;
		if (vl.size() > 0)
			result = vl.getObj(0);
		for (int i = 1; i < vl.size(); i++)
		{
			if (vl.getObj(i).equals(result) == false)
			{
				result = "";
				break;
			}
		}
		this.result = result;
		this.minLength = 3;
	}

	/**
	 * True if a function call in the tree reports an aggregate. The left child is checked first
	 * and the right only when the left found none; literals, columns and subqueries add nothing of
	 * their own.
	 */
	public boolean hasAggregate() throws HgException
	{  
		if (prepared == false)
			prepare();
		boolean t = false;
		if (left != null)
			if (left instanceof FunctionCall2)
				t = ((FunctionCall2)left).hasAggregate();
			else if (left instanceof SqlExpression)
				t = ((SqlExpression)left).hasAggregate();
		if (t == false && right != null)
			if (right instanceof FunctionCall2)
				t = ((FunctionCall2)right).hasAggregate();
			else if (left instanceof SqlExpression)
				t = ((SqlExpression)right).hasAggregate();
		return t;
	}

	/**
	 * Returns only the direct children; leaves and folded constants give an empty list.
	 */
	public ArrayList getChildren(SqlConnection con) throws HgException
	{
		ArrayList al = new ArrayList();
		if (prepared == false)
			prepare();
		if (left != null)
  			al.add(left);
 		if (right != null)
  			al.add(right);
  		return al;
	}

	/**
	 * True for the four literal kinds, including binary nodes already folded by evaluateBinary.
	 */
	public boolean isConstant()
	{
		boolean isConstant = false;
		if (kind == KIND_BOOLEAN || kind == KIND_LONG || kind == KIND_DOUBLE || kind == KIND_STRING)
			return true;
		return isConstant;
  	}

	/**
	 * Adds to al each distinct name stored by a column node, ':' prefix included, in first-use
	 * order. It descends through binary nodes and function calls; literals and subqueries add
	 * nothing.
	 */
	public void setChildren(ArrayList al) throws HgException
	{
		if (prepared == false)
			prepare();
		if (kind == KIND_COLUMN)
		{
			if (al.contains(cursor) == false)
				al.add(cursor);
		}
		else if (kind == KIND_BINARY)
		{
			((SqlExpression)left).setChildren(al);
			((SqlExpression)right).setChildren(al);
		}
		else if (kind == KIND_FUNCTION)
		{
			((FunctionCall2)left).setChildren(al);
		}
	}
	
	/**
	 * Compares structure after preparing both sides, ignoring parse errors; different kinds are
	 * never equal. Literals compare values, and columns match when equal or when one is the other
	 * with a prefix, e.g. 't.price' and 'price'. Binary nodes compare both children, functions
	 * their calls and subqueries their text.
	 */
	public boolean equals(Object o)
	{
		boolean equals = false;
		if (this == o)
			equals = true;
		else if (o instanceof SqlExpression)
		{
			equals = true;
			SqlExpression se = (SqlExpression)o;
			if (se.prepared == false)
				try
				{
					se.prepare();
				}
				catch (HgException e)
				{
				}
			if (prepared == false)
				try
				{
					prepare();
				}
				catch (HgException e)
				{
				}
			
			if (se.kind == this.kind)
			{
				if (kind == KIND_BOOLEAN || kind == KIND_LONG || kind == KIND_DOUBLE || kind == KIND_STRING)
					equals = se.cursor.equals(cursor);
				else if (kind == KIND_COLUMN)
				{
					String c1 = (String)cursor; 
					String c2 = (String)se.cursor;
					if (c1.equals(c2) == false && 
							c1.endsWith("." + c2) == false &&
							c2.endsWith("." + c1) == false)
						equals = false;
				}
				else if (kind == KIND_BINARY)
				{
					if (left.equals(se.left) && right.equals(se.right))
						equals = true;
					else
						equals = false;
				}
				else if (kind == KIND_FUNCTION)
				{
					equals = left.equals(se.left);
				}
				else if (kind == KIND_SUBQUERY)
				{					
					equals = ((SelectStatement)left).text.equals(((SelectStatement)se.left).text);
				}
				else
				{
					equals = false;
				}
			}
 			else
			{
				equals = false;
			}
 		}
		else
		{
			equals = false;
		}
		return equals;
	}
 
	/**
	 * Sets maxLength to the type the node will produce against row qrs without evaluating it.
	 * Literals go by kind, columns by the field type in qrs, and binary nodes by execute's rules,
	 * using the children's maxLength as it stands. Unknown columns, functions and subqueries stay
	 * at 12.
	 */
	public void resolveType(Row qrs) throws HgException
	{
		if (this.prepared == false)
			prepare();
		this.maxLength = 12;
		if (kind == KIND_BOOLEAN || kind == KIND_LONG || kind == KIND_DOUBLE || kind == KIND_STRING)
		{
			if (kind == KIND_BOOLEAN)
				this.maxLength = 16;
			else if (kind == KIND_LONG)
				this.maxLength = -5;
			else if (kind == KIND_DOUBLE)
				this.maxLength = 8;
			else if (kind == KIND_STRING)
				this.maxLength = 12;
		}
		else if (kind == KIND_COLUMN)
		{
			Object value = null;
  			Field f = qrs.getField((String)cursor);
			if (f != null)
			{
				this.maxLength = f.type;
			}
		}
		else if (kind == KIND_BINARY)
		{
			if (operator == '-')
			{
				if (left.maxLength == -5 && right.maxLength == -5)
					this.maxLength = -5;
				else
					this.maxLength = 8;
			}
			else if (operator == '*')
			{
				if (left.maxLength == -5 && right.maxLength == -5)
					this.maxLength = -5;
				else
					this.maxLength = 8;
			}
			else if (operator == '/')
			{
				this.maxLength = 8;
			}
			else if (operator == '+' || operator == '|')
			{
				if (operator == '+' && left.maxLength == -5 && right.maxLength == -5)
					this.maxLength = -5;
				else if (operator == '|' || left.maxLength == 12 || right.maxLength == 12)
					this.maxLength = 12;
				else
					this.maxLength = 8;
			}
		}
	}
}
