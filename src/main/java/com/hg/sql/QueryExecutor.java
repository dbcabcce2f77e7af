/*
 * Implements relational steps on in-memory RowSets: set operations, joins, filtering, grouping,
 * sorting, projection, update and delete. Set operations compare rows pairwise with rowsEqual.
 * Joins build their field list from both sides' aliased fields and concatenate the data arrays.
 * Condition-based joins point the Condition's row at one shared Row whose data is swapped for each
 * candidate before evaluate is called. executeQuery runs a fixed chain: prepare the column lists,
 * then groupRows (or one root group), then applyHaving, then aggregateGroups, then orderRows, then
 * project. union, except, distinct, orderRows, updateRows and deleteRows change the RowSet they
 * are given.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.IntStorage;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.Storage;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
* The literal meaning of the QueryExecutor is a tool for executing queries, and
* it actually just offers some matrix operations of row sets, which are useful
* for processing some common sql operations such as UNION, INTERSECT, EXCEPT,
* PROJECT, -- projectionis column extraction, JOIN, etc.<br>
* <br>
* 此类的字面意思是执行查询的工具，实际上只是提供行集合转换矩阵运算的一些方法,用于处理像 UNION, INTERSECT, EXCEPT, PROJECT --
* projection是列的提取, JOIN等一些常用的sql运算.
**/
public class QueryExecutor
{
	/**
	* Add an alias prefix for each field in the field collection, to avoid
	* duplicate field names. <br>
	* 为字段集合中的每个字段添加一个别名前缀，以免有重复的字段名.
	**/
	public static ArrayList prefixFields(ArrayList toFields, String prefix)
	{
		// Only a non-empty prefix gets the dot, so prefix "t" turns "id" into "t.id" while ""
		// leaves names as they are; new Field objects are built, so the input list is left
		// untouched.
		if (prefix.length() > 0) prefix += '.';
		ArrayList resultFields = new ArrayList();
		for (int i = 0; i < toFields.size(); i++)
		{
			Field orgField = (Field) toFields.get(i);
			resultFields.add(new Field(prefix + orgField.name, orgField.type));
		}
		return resultFields;
	}

	/**
	* 为集合中的每个字段添加一个别名前缀，以免有重复的字段名.
	**/
	public static ArrayList prefixFields(ArrayList toFields)
	{
		// With the empty prefix this returns fresh Field objects with the same names and types.
		return prefixFields(toFields, "");
	}

	/**
	* Generate new result set based on existing result set and matching vital
	* fields. If a new field has no corresponding vital field, set it to an
	* empty string.<br>
	* 根据已有的结果集，对照重要字段生成新的结果集. 如果一个新字段没有对应的重要字段，则将其设为空字符串.
	**/
	public static RowSet selectFields(RowSet source, ArrayList toFields)
			throws HgException
	{
		StringBuffer selectText = new StringBuffer();
		// Fields are mapped by position. Source (a, b) and targets (x, y, z) give "a x,b y,'' z".
		// Source fields past the target count are dropped. The names are those project matches
		// (with the alias prefix), so a column named "ABS(X)" is copied, not evaluated again.
		ArrayList fromFields = source.cloneFieldsWithAlise();
		for (int i = 0; i < toFields.size(); i++)
		{
			if (i > 0) selectText.append(",");
			Field toField = (Field) toFields.get(i);
			if (i < source.fieldSize())
			{
				Field field = (Field) fromFields.get(i);
				selectText.append(field.name).append(" ").append(toField.name);
			}
			else
			{
				selectText.append("'' ").append(toField.name);
			}
		}
		SelectColumns selectColumns = new SelectColumns(null, selectText
				.toString());
		// Parses the generated text into columns; project would also do this if the flag were
		// still unset.
		selectColumns.prepare();
		return project(null, source, selectColumns);
	}

	/**
	* UNION, combine two RowSets and remove duplicate rows. <br>
	* UNION, 合并两个RowSets，并去除重复的行.
	**/
	public static void union(RowSet rows, RowSet rows2) throws HgException
	{
		// rows2 is appended into rows in place, and distinct then removes every repeated row,
		// including duplicates that were already inside the first set; the result is rows itself.
		rows.addAll(rows2);
		distinct(rows);
	}

	/**
	* EXCEPT, remove rows in the base set that match any rows in the minus set,
	* return the remaining rows. EXCEPT 从基础行集合中去掉减法行集合中能匹配到的所有行，返回剩下的行.
	**/
	public static RowSet except(RowSet base, RowSet minus) throws HgException
	{
		// Sets with different column counts cannot match, so base comes back unchanged.
		if (base.fieldSize() != minus.fieldSize()) return base;
		for (int i = 0; i < base.size(); i++)
		{
			for (int j = 0; j < minus.size(); j++)
			{
				if (rowsEqual((Object[]) base.getObj(i),
						(Object[]) minus.getObj(j)))
				{
					// Removing shifts the next row into position i, so i is stepped back to test
					// that row too.
					base.remove(i--);
					break;
				}
			}
		}
		return base;
	}

	/**
	* INTERSECT, find matching rows between two row sets. <br>
	* INTERSECT, 查找两个row sets中相互匹配到的所有行.
	**/
	public static RowSet intersect(RowSet rows, RowSet rows2)
			throws HgException
	{
		RowSet results = new RowSet(rows.cloneFields());
		// On a column-count mismatch the result is empty but still carries the first set's fields.
		if (rows.fieldSize() != rows2.fieldSize()) return results;
		for (int i = 0; i < rows.size(); i++)
		{
			for (int j = 0; j < rows2.size(); j++)
			{
				if (rowsEqual((Object[]) rows.getObj(i),
						(Object[]) rows2.getObj(j)))
				{
					// Each row of the first set is added at most once, however many rows of rows2
					// it matches, but a row that appears twice in the first set appears twice in
					// the result.
					results.addObj(rows.getObj(i));
					break;
				}
			}
		}
		return results;
	}

	/**
	* Remove duplicate rows. <br>
	* 去除重复的行.
	**/
	public static void distinct(RowSet rows) throws HgException
	{
		// Keeps the first occurrence and removes later ones. For rows [A,B,A,A], i=0 removes index
		// 2, and j steps back so the next A, now at index 2, is removed as well, leaving [A,B].
		for (int i = 0; i < rows.size(); i++)
		{
			Object[] row1 = rows.getData(i);
			for (int j = i + 1; j < rows.size(); j++)
			{
				if (rowsEqual(row1, rows.getData(j)))
				{
					rows.remove(j--);
				}
			}
		}
	}

	/**
	* JOIN two RowSets with nested loops. <br>
	* 以嵌套循环的方式将两个RowSets进行连接.
	**/
	public static RowSet nestedLoopJoin(SqlConnection dbc, RowSet rows,
			RowSet rows2, Condition cnd) throws HgException
	{
		ArrayList newFields = new ArrayList();
		// Result fields are the left side's aliased fields followed by the right side's, matching
		// the order concatArrays uses for the data.
		newFields.addAll(rows.cloneFieldsWithAlise());
		newFields.addAll(rows2.cloneFieldsWithAlise());
		RowSet results = new RowSet(newFields);
		Row current = new Row(newFields);
		// The condition reads the shared Row, so changing current.data is enough to present each
		// left/right pair to it.
		cnd.row = current;
		// Iterates in blocks of MIN_CACHE_SIZE rows per side. With 5 left rows and a size of 2,
		// ceil(5/2)=3 blocks of 2, 2 and 1 rows are visited. Output therefore comes grouped by
		// block pairs rather than strictly by left row.
		if (Storage.MIN_CACHE_SIZE > 0)
		{
			for (int i = 0; i < Math.ceil((double) rows.size()
					/ Storage.MIN_CACHE_SIZE); i++)
			{
				for (int j = 0; j < Math.ceil((double) rows2.size()
						/ Storage.MIN_CACHE_SIZE); j++)
				{
					for (int p = 0; p < Storage.MIN_CACHE_SIZE
							&& i * Storage.MIN_CACHE_SIZE + p < rows.size(); p++)
					{
						for (int q = 0; q < Storage.MIN_CACHE_SIZE
								&& j * Storage.MIN_CACHE_SIZE + q < rows2
										.size(); q++)
						{
							current.data = concatArrays(
									rows.get(i * Storage.MIN_CACHE_SIZE + p).data,
									rows2.get(j * RowSet.MIN_CACHE_SIZE + q).data);
							if (cnd.evaluate(dbc))
							{
								results.add((Row) cnd.row);
							}
						}
					}
				}
			}
			return results;
		}
		// Plain nested loop used when no positive block size is set; output is in left-major
		// order.
		for (int i = 0; i < rows.size(); i++)
		{
			for (int j = 0; j < rows2.size(); j++)
			{
				current.data = concatArrays(rows.get(i).data, rows2.get(j).data);
				if (cnd.evaluate(dbc))
				{
					results.add((Row) cnd.row);
				}
			}
		}
		return results;
	}

	/**
	* Combine two row sets into one by column. <br>
	* 将两个行集合按列合并成一个.
	**/
	public static RowSet zipRows(RowSet rows, RowSet rows2, Condition cnd)
			throws HgException
	{
		ArrayList newFields = new ArrayList();
		newFields.addAll(rows.cloneFieldsWithAlise());
		newFields.addAll(rows2.cloneFieldsWithAlise());
		RowSet results = new RowSet(newFields);
		// Output length is the longer side. The missing side is padded with an all-null array of
		// its field count, so 3 left rows and 1 right row give 2 rows with null right values.
		int maxRows = rows.size();
		if (rows2.size() > maxRows) maxRows = rows2.size();
		for (int i = 0; i < maxRows; i++)
		{
			if ((i < rows.size()) && (i < rows2.size()))
			{
				results.addObj(concatArrays((Object[]) rows.getObj(i),
						(Object[]) rows2.getObj(i)));
			}
			else if (i < rows.size())
			{
				results.addObj(concatArrays((Object[]) rows.getObj(i),
						new Object[rows2.fieldSize()]));
			}
			else
			{
				results.addObj(concatArrays(new Object[rows.fieldSize()],
						(Object[]) rows2.getObj(i)));
			}
		}
		return results;
	}

	/**
	* Combine two arrays into one. 将两个数组合并在一起.
	**/
	public static Object[] concatArrays(Object[] first, Object[] second)
	{
		// Shallow copy: the result holds the same element objects as the two inputs.
		Object[] results = new Object[first.length + second.length];
		System.arraycopy(first, 0, results, 0, first.length);
		System.arraycopy(second, 0, results, first.length, second.length);
		return results;
	}

	/**
	* Check if two arrays are equal, that is, they have the same length and
	* their elements are equal. <br>
	* 检查两个数组是否相等，即它们的长度相同，且每个数组的元素都相等.
	**/
	public static boolean rowsEqual(Object[] row1, Object[] row2)
	{
		if (row1.length != row2.length) return false;
		for (int i = 0; i < row1.length; i++)
		{
			// A null cell equals only a null cell; other cells use equals, so values of different
			// classes such as Integer 1 and Long 1 count as different.
			if (row1[i] == null ? row2[i] != null : !row1[i].equals(row2[i])) return false;
		}
		return true;
	}

	/**
	* Cross JOIN all rows of the two row sets, that is, concatenating the data
	* columns of each row of the two row sets. <br>
	* 对两个行集合的所有行进行CROSS JOIN，其实就是把两个行集合各行的数据列顺序拼在一起.
	**/
	public static RowSet crossJoin(RowSet rows, RowSet rows2)
			throws HgException
	{
		ArrayList newFields = new ArrayList();
		newFields.addAll(rows.cloneFieldsWithAlise());
		newFields.addAll(rows2.cloneFieldsWithAlise());
		RowSet results = new RowSet(newFields);
		// Every pair is emitted in left-major order, so 3 and 4 rows give 12 result rows.
		for (int i = 0; i < rows.size(); i++)
		{
			for (int j = 0; j < rows2.size(); j++)
			{
				results.addObj(concatArrays((Object[]) rows.getObj(i),
						(Object[]) rows2.getObj(j)));
			}
		}
		return results;
	}

	/**
	* Leftjoin, if there is a match, then join, otherwise add the row to the
	* result set. <br>
	* 左连接，有匹配则连右侧数据，没有匹配则将当前行加入到结果集合.
	**/
	public static RowSet leftJoin(SqlConnection dbc, RowSet rows,
			RowSet rows2, Condition cnd) throws HgException
	{

		ArrayList newFields = new ArrayList();
		newFields.addAll(rows.cloneFieldsWithAlise());
		newFields.addAll(rows2.cloneFieldsWithAlise());
		RowSet results = new RowSet(newFields);
		Row current = new Row(newFields);
		// Same shared-row scheme as nestedLoopJoin: every candidate pair is written into current
		// before evaluation.
		cnd.row = current;
		for (int i = 0; i < rows.size(); i++)
		{
			boolean joined = false;
			// Every matching right row adds a result, so a left row matching two right rows yields
			// two rows.
			for (int j = 0; j < rows2.size(); j++)
			{
				current.data = concatArrays(rows.getData(i), rows2.getData(j));
				if (cnd.evaluate(dbc))
				{
					results.add((Row) cnd.row);
					joined = true;
				}
			}
			// An unmatched left row is added as the left Row itself, without right-side values
			// appended.
			if (!joined) results.add(rows.get(i));
		}
		return results;
	}

	/**
	* Rightjoin. <br>
	* 右连接.
	**/
	public static RowSet rightJoin(SqlConnection dbc, RowSet rows,
			RowSet rows2, Condition cnd) throws HgException
	{
		// The arguments are swapped, so the result fields are the right set's followed by the left
		// set's, the reverse of the argument order.
		return leftJoin(dbc, rows2, rows, cnd);
	}

	/**
	* Fullouterjoin, like leftjoin, if there is no match, then add the current
	* row to the result set; and also add the rows on the right that are not
	* matched in the correlation column to the result set. <br>
	* 全外连接，根据left join的规则，将不匹配行也加入到结果集中；同时将右侧在关联列上未被匹配的行也加入到结果集.
	**/
	public static RowSet fullOuterJoin(SqlConnection dbc, RowSet rows,
			RowSet rows2, Condition cnd) throws HgException
	{
		ArrayList newFields = new ArrayList();
		newFields.addAll(rows.cloneFieldsWithAlise());
		newFields.addAll(rows2.cloneFieldsWithAlise());

		RowSet results = new RowSet(newFields);

		Row current = results.createRow();

		cnd.row = current;

		for (int i = 0; i < rows.size(); i++)
		{
			boolean joined = false;
			for (int j = 0; j < rows2.size(); j++)
			{
				current.data = concatArrays(rows.getData(i), rows2.getData(j));
				if (cnd.evaluate(dbc))
				{
					results.add((Row) cnd.row);
					joined = true;
				}
			}
			if (!joined) results.add(rows.get(i));
		}

		// Second pass: for each right row it looks for any left row that satisfies the condition,
		// stopping at the first match. Matched pairs were already emitted in the first pass and
		// are not added again.
		for (int i = 0; i < rows2.size(); i++)
		{
			boolean joined = false;
			for (int j = 0; j < rows.size(); j++)
			{
				current.data = concatArrays(rows.getData(j), rows2.getData(i));
				if (cnd.evaluate(dbc))
				{
					joined = true;
					break;
				}
			}
			// A right row with no match on any left row is added on its own, without left-side
			// values.
			if (!joined) results.add(rows2.get(i));
		}
		return results;
	}

	/**
	* Filter rows. <br>
	* 过滤行.
	**/
	public static RowSet filter(SqlConnection dbc, RowSet rows, Condition cnd)
			throws HgException
	{
		RowSet results = new RowSet(rows.cloneFields());
		// A null or always-true condition yields a copy holding every row; an always-false one
		// yields an empty set with the same fields.
		if ((cnd == null) || (cnd.isAlwaysTrue()))
		{
			results.addAll(rows);
			return results;
		}
		if ((cnd != null) && (cnd.isAlwaysFalse())) return results;

		Row current = rows.createRow();
		cnd.row = current;

		for (int i = 0; i < rows.size(); i++)
		{
			current.data = rows.getData(i);
			// Gives the condition the 1-based position of the row being tested.
			current.rowno = i + 1;
			if (cnd.evaluate(dbc)) results.addObj(current.data);
		}
		return results;
	}

	/**
	* Similar to the select statement, calculate the RowSet according to the
	* specified parameters, and return a new RowSet.<br>
	* 类似于select语句，根据指定的参数对rows进行计算，返回一个新的RowSet.
	**/
	public static RowSet executeQuery(SqlConnection dbc, RowSet rows,
			String[] groupBy, SelectColumns selectColumns, String having,
			OrderByClause orderByCols, Session input) throws HgException
	{
		Application root = new Application();
		if ((selectColumns != null) && (!selectColumns.prepared)) selectColumns
				.prepare();
		if ((orderByCols != null) && (!orderByCols.prepared)) orderByCols
				.prepare();
		RowSet groupRows = null;
		ArrayList groups;
		// Without GROUP BY, every row index goes into one root group, so aggregates span the whole
		// set. Even an empty input gives one group and hence one output row. With GROUP BY, empty
		// input gives no groups.
		if (groupBy == null)
		{
			groups = new ArrayList();
			for (int i = 0; i < rows.size(); i++)
			{
				root.rows.addInt(i);
			}
			groups.add(root);
		}
		else
		{
			groups = groupRows(dbc, rows, root, groupBy, 0, input);
		}
		// Removes groups failing the HAVING condition before any aggregation is done.
		if (having != null)
		{
			applyHaving(dbc, rows, groups, having, input);
		}
		String selects = "";
		selects = selectColumns.text;
		// ORDER BY expressions are appended to the select text so aggregateGroups computes them
		// per group as columns named by their text. orderRows can then read them as columns
		// (onlyColumns true), and the final project with the original selectColumns drops them
		// again.
		if (orderByCols != null)
		{
			for (int i = 0; i < orderByCols.orderTerms.size(); i++)
			{
				OrderTerm term = (OrderTerm) orderByCols.orderTerms.get(i);
				selects += "," + term.expr.text;
			}
		}
		SelectColumns sc = new SelectColumns(input, selects);
		sc.prepare();
		groupRows = aggregateGroups(dbc, rows, groups, sc, groupBy);
		if (orderByCols != null) orderRows(dbc, groupRows, orderByCols, true);
		return project(dbc, groupRows, selectColumns);
	}

	/**
	 * Produces one output row per group. Columns are named by expression text and start as type
	 * 12, which the first group's maxLength then replaces. Columns whose text ends in "*" are
	 * skipped in both passes.
	 */
	private static RowSet aggregateGroups(SqlConnection dbc, RowSet source,
			ArrayList groups, SelectColumns selectColumns, String[] groupBy)
			throws HgException
	{
		ArrayList selectFields = new ArrayList();
		for (int i = 0; i < selectColumns.columns.size(); i++)
		{
			ColumnDef col = (ColumnDef) selectColumns.columns.get(i);
			if (!col.expr.text.endsWith("*"))
			{
				selectFields.add(new Field(col.expr.text, 12));
			}
		}
		RowSet destRows = new RowSet(selectFields);
		// One row set is reused for every group and cleared at the start of each iteration, so
		// expressions see only the current group's rows.
		RowSet rowSet = source.createRowSet();
		Row currentRow = destRows.createRow();
		for (int i = 0; i < groups.size(); i++)
		{
			rowSet.clear();
			Application app = (Application) groups.get(i);
			IntStorage rs = app.rows;
			for (int ii = 0; ii < rs.size(); ii++)
			{
				rowSet.add(source.get(rs.getInt(ii)));
			}
			for (int j = 0; j < selectColumns.columns.size(); j++)
			{
				ColumnDef col = (ColumnDef) selectColumns.columns.get(j);
				if (!col.expr.text.endsWith("*"))
				{
					rowSet.rowno = i + 1;
					col.expr.target = rowSet;
					col.expr.precedence = 2;
					col.expr.execute(dbc);
					// When minLength is 4 the result is reduced to one value. A non-empty
					// plain-column result is then blanked unless its text contains one of the
					// GROUP BY strings. With GROUP BY "dept", column "t.dept" keeps its value but
					// "name" becomes "". The test is a substring match, so "dept_id" would also be
					// kept.
					if (col.expr.minLength == 4)
					{
						col.expr.reduceToScalar();
						if (col.expr.result == null) col.expr.result = "";
						if ((!col.expr.result.equals(""))
								&& (col.expr.kind == SqlExpression.KIND_COLUMN))
						{
							boolean reserve = false;
							if (groupBy != null)
								for (int g = 0; g < groupBy.length; g++)
								{
									if ((groupBy[g].length() > 0)
											&& (col.expr.text
													.indexOf(groupBy[g]) >= 0))
									{
										reserve = true;
										break;
									}
								}
							if (!reserve) col.expr.result = "";
						}
					}
					// currentRow is reused for every group and filled column by column before it
					// is added.
					currentRow.set(col.expr.text, col.expr.result);
					if (i == 0)
						destRows.getField(col.expr.text).type = col.expr.maxLength;
				}

			}
			destRows.add(currentRow);
		}

		return destRows;
	}

	private static void applyHaving(SqlConnection dbc, RowSet rows,
			ArrayList groups, String having, Session input)
			throws HgException
	{
		RowSet rowSet = rows.createRowSet();
		// One Condition is built from the HAVING text and reused; per group, its row is pointed at
		// that group's rows so aggregates in the clause see the whole group.
		Condition cnd = new Condition(input, having);
		for (int i = 0; i < groups.size(); i++)
		{
			Application app = (Application) groups.get(i);
			rowSet.clear();
			IntStorage rs = app.rows;
			for (int ii = 0; ii < rs.size(); ii++)
			{
				rowSet.add(rows.get(rs.getInt(ii)));
			}
			rowSet.rowno = i + 1;
			cnd.row = rowSet;
			cnd.mode = 2;
			if (!cnd.evaluate(dbc))
			{
				// Groups are removed from the caller's list in place; i is stepped back because
				// the next group shifts into position i.
				groups.remove(i--);
			}

		}

	}

	/**
	* Split the rows into groups of equal values of the group-by expression at
	* the given index, recursing into the next expression for groups with more
	* than one row.
	**/
	private static ArrayList groupRows(SqlConnection dbc, RowSet rows,
			Application target, String[] groupBy, int index, Session input)
			throws HgException
	{
		SqlExpression expr = new SqlExpression(input, groupBy[index]);
		ArrayList groups = new ArrayList();
		ArrayList disposedGroups = new ArrayList();
		IntStorage pendingGroups;
		// At depth 0 every row index is pending. Deeper levels partition the parent group's own
		// index list, which is emptied as its rows are moved into subgroups.
		if (index == 0)
		{
			pendingGroups = new IntStorage();
			for (int ii = 0; ii < rows.size(); ii++)
			{
				pendingGroups.addInt(ii);
			}
		}
		else
		{
			pendingGroups = target.rows;
		}
		while (pendingGroups.size() > 0)
		{
			Object groupValue;
			IntStorage curRows;
			boolean coherent = true;
			// The first pending row sets the group value, and every later pending row with an
			// equal result is moved into the group. Groups therefore follow first appearance:
			// values [a,b,a] give groups {0,2} and {1}.
			if (pendingGroups.size() > 1)
			{
				int row = pendingGroups.getInt(0);
				expr.target = rows.get(row);
				expr.execute(dbc);
				groupValue = expr.result;
				curRows = new IntStorage();
				curRows.addInt(row);
				pendingGroups.remove(0);

				int rn = 0;
				while (rn < pendingGroups.size())
				{
					int row_ = pendingGroups.getInt(rn);
					expr.target = rows.get(row_);
					expr.execute(dbc);
					if (groupValue.equals(expr.result))
					{
						// coherent stays true only while the group holds a single row.
						coherent = false;
						curRows.addInt(row_);
						pendingGroups.remove(rn);
					}
					else
					{
						rn++;
					}
				}
			}
			else
			{
				int row = pendingGroups.getInt(0);
				expr.target = rows.get(row);
				expr.execute(dbc);
				groupValue = expr.result;
				curRows = new IntStorage();
				curRows.addInt(row);
				pendingGroups.remove(0);
			}
			Application app = new Application();
			app.rows = curRows;
			app.key = groupValue;
			app.single = coherent;
			// Only multi-row groups with GROUP BY expressions left are split further. The returned
			// list holds the finest groups, flattened in order.
			if ((!coherent) && (groupBy.length > index + 1))
				disposedGroups.addAll(groupRows(dbc, rows, app, groupBy,
						index + 1, input));
			else
				disposedGroups.add(app);
		}
		return disposedGroups;
	}

	public static void orderRows(SqlConnection dbc, RowSet rows,
			OrderByClause orderByCols, boolean onlyColumns)
			throws HgException
	{
		// Zero or one row is already ordered.
		if (rows.size() <= 1) return;

		if (!orderByCols.prepared) orderByCols.prepare();
		Application root = new Application();
		// sortGroups returns the row indexes in sorted order; the rows are then gathered in that
		// order and written back into the same RowSet.
		root = sortGroups(dbc, rows, root, orderByCols, 0, onlyColumns);
		IntStorage rs = root.rows;
		RowSet rowSet = rows.createRowSet();
		for (int i = 0; i < rs.size(); i++)
		{
			rowSet.add(rows.get(rs.getInt(i)));
		}
		rows.clear();
		rows.addAll(rowSet);
	}

	/**
	* Group the rows by the order term at the given index, sort the groups
	* recursively by the following terms, then order the groups themselves and
	* store the resulting row indexes in the target.
	**/
	private static Application sortGroups(SqlConnection dbc, RowSet rows,
			Application target, OrderByClause orderBy, int index,
			boolean useColumns) throws HgException
	{
		OrderTerm term = (OrderTerm) orderBy.orderTerms.get(index);
		ArrayList groups = new ArrayList();
		IntStorage pendingGroups;
		if (index == 0)
		{
			pendingGroups = new IntStorage();
			for (int ii = 0; ii < rows.size(); ii++)
			{
				pendingGroups.addInt(ii);
			}
		}
		else
		{
			pendingGroups = target.rows;
		}
		// Partitions rows into groups of equal value, as groupRows does, but the values are
		// compared by their string form.
		String groupValue = null;
		IntStorage curRows;
		while (pendingGroups.size() > 0)
		{
			boolean coherent = true;
			if (pendingGroups.size() > 1)
			{
				int row = pendingGroups.getInt(0);
				// In column mode the value is read from the column named by the expression text,
				// and that field's type is used as maxLength for comparison, or 12 when no such
				// field exists.
				if (useColumns)
				{
					term.expr.result = rows.get(row).get(term.expr.text);
					if (rows.getField(term.expr.text) != null)
					{
						term.expr.maxLength = rows.getField(term.expr.text).type;
					}
					else
						term.expr.maxLength = 12;
				}
				else
				{
					term.expr.target = rows.get(row);
					term.expr.execute(dbc);
				}
				groupValue = ValueConverter.asString(term.expr.result);
				curRows = new IntStorage();
				curRows.addInt(row);
				pendingGroups.remove(0);

				int rn = 0;
				while (rn < pendingGroups.size())
				{
					int row_ = pendingGroups.getInt(rn);
					if (useColumns)
					{
						term.expr.result = rows.get(row_).get(term.expr.text);
						if (rows.getField(term.expr.text) != null)
							term.expr.maxLength = rows.getField(
									term.expr.text).type;
						else
							term.expr.maxLength = 12;
					}
					else
					{
						term.expr.target = rows.get(row_);
						term.expr.execute(dbc);
					}
					if (groupValue
							.equals(ValueConverter.asString(term.expr.result)))
					{
						coherent = false;
						curRows.addInt(row_);
						pendingGroups.remove(rn);
					}
					else
					{
						rn++;
					}
				}
			}
			else
			{
				int row = pendingGroups.getInt(0);
				if (useColumns)
				{
					term.expr.result = rows.get(row).get(term.expr.text);
					term.expr.maxLength = rows.getField(term.expr.text).type;
				}
				else
				{
					term.expr.target = rows.get(row);
					term.expr.execute(dbc);
				}
				groupValue = ValueConverter.asString(term.expr.result);
				curRows = new IntStorage();
				curRows.addInt(row);
				pendingGroups.remove(0);
			}
			Application app = new Application();
			app.rows = curRows;
			app.key = groupValue;
			app.single = coherent;
			groups.add(app);
		}
		// Groups that tie on this term are sorted by the next term; the recursive call reorders
		// the group's own index list and returns the same group.
		if (orderBy.orderTerms.size() > index + 1)
		{
			for (int i = 0; i < groups.size(); i++)
			{
				Application group = (Application) groups.get(i);
				if (!group.single)
					groups.set(i, sortGroups(dbc, rows, group, orderBy,
							index + 1, useColumns));
			}
		}
		Application exchange = null;
		// Selection sort on the group keys with SqlMath.compare. Ascending picks the smallest
		// remaining key for each slot and descending the largest. maxLength is the value left by
		// the last row evaluated above.
		if (groups.size() > 1)
		{
			for (int i = 0; i < groups.size(); i++)
			{
				int minIndex = -1;
				Application min = (Application) groups.get(i);
				for (int j = i + 1; j < groups.size(); j++)
				{
					Application cur = (Application) groups.get(j);
					if (term.ascending
							&& (SqlMath.compare(min.key, cur.key,
									term.expr.maxLength) > 0))
					{
						minIndex = j;
						min = cur;
					}
					else if (!term.ascending)
					{
						if (SqlMath.compare(min.key, cur.key,
								term.expr.maxLength) < 0)
						{
							minIndex = j;
							min = cur;
						}
					}
				}
				if (minIndex > -1)
				{
					exchange = (Application) groups.get(i);
					groups.set(i, (Application) groups.get(minIndex));
					groups.set(minIndex, exchange);
				}

			}
		}
		// The target's indexes are replaced by the groups' indexes concatenated in sorted order.
		target.rows.clear();
		for (int i = 0; i < groups.size(); i++)
		{
			Application group = (Application) groups.get(i);
			target.rows.addAllInts(group.rows);
		}
		return target;
	}

	/**
	* Only keep the fields matching the "selectColumns"; columns that are not
	* fields of the rows are evaluated as expressions. <br>
	* 只保留与selectColumns相匹配的字段.
	**/
	public static RowSet project(SqlConnection dbc, RowSet rows,
			SelectColumns selectColumns) throws HgException
	{
		if (!selectColumns.prepared) selectColumns.prepare();
		// A lone "*" returns the input RowSet itself, not a copy.
		if (selectColumns.columns.size() == 1
				&& ((ColumnDef) selectColumns.columns.get(0)).expr.text
						.equals("*")) return rows;
		ArrayList fromFields = rows.cloneFieldsWithAlise();
		ArrayList toFields = new ArrayList();
		Field field = null; 
		for (int i = 0; i < selectColumns.columns.size(); i++)
		{
			ColumnDef col = (ColumnDef) selectColumns.columns.get(i);
			// "*" takes all fields. "t.*" takes fields whose name starts with "t." or contains
			// ".t.", so it matches both "t.id" and "q.t.id". Other columns match a field name
			// exactly and take its type under the column alias. Computed columns start as type 12.
			if (col.expr.text.equals("*"))
			{
				toFields.addAll(fromFields);
			}
			else if (col.expr.text.endsWith(".*"))
			{
				String alias = col.expr.text.substring(0, col.expr.text
						.length() - 2);
				for (int j = 0; j < fromFields.size(); j++)
				{
					field = (Field) fromFields.get(j);
					if ((field.name.startsWith(alias + "."))
							|| (field.name.indexOf("." + alias + ".") >= 0))
						toFields.add(field);
				}
			}
			else
			{
				for (int j = 0; j < fromFields.size(); j++)
				{
					field = (Field) fromFields.get(j);
					if (field.name.equals(col.expr.text))
						break;
					else
						field = null;
				}
				if (field != null)
				{
					toFields.add(new Field(col.getAlias(), field.type));
				}
				else
				{
					toFields.add(new Field(col.getAlias(), 12));
				}
			}
		}

		RowSet results = new RowSet(toFields);
		results.alise = rows.alise;
		Row sourceRow = null;
		// One output Row is reused for every source row and filled before being added.
		Row toRow = results.createRow();
		for (int i = 0; i < rows.size(); i++)
		{
			sourceRow = rows.get(i);
			for (int j = 0; j < selectColumns.columns.size(); j++)
			{

				ColumnDef col = (ColumnDef) selectColumns.columns.get(j);
				if (col.expr.text.equals("*"))
				{
					for (int k = 0; k < fromFields.size(); k++)
					{
						field = (Field) fromFields.get(k);
						toRow.set(field.name, sourceRow.get(field.name));
					}
				}
				else if (col.expr.text.endsWith(".*"))
				{
					String alias = col.expr.text.substring(0, col.expr.text
							.length() - 2);
					// When the alias names neither the row set's alias nor a suffix of it, only
					// the fields under that alias are copied; otherwise every field is copied.
					if (!(alias.equals(rows.alise))
							&& !rows.alise.endsWith("." + alias))
					{
						for (int k = 0; k < fromFields.size(); k++)
						{
							field = (Field) rows.fieldAt(k);
							if ((field.name.startsWith(alias + "."))
									|| (field.name.indexOf("." + alias + ".") > 0))
								toRow.set(field.name, sourceRow
										.get(field.name));
						}
					}
					else
					{
						for (int k = 0; k < fromFields.size(); k++)
						{
							field = (Field) fromFields.get(k);
							toRow.set(field.name, sourceRow
									.get(field.name));
						}
					}
				}
				else
				{
					for (int k = 0; k < fromFields.size(); k++)
					{
						field = (Field) fromFields.get(k);
						if (field.name.equals(col.expr.text))
							break;
						else
							field = null;
					}
					if (field != null)
					{
						toRow.set(col.getAlias(), sourceRow.get(field.name));
					}
					else
					{
						// Columns that are not fields are evaluated against the source row with
						// its 1-based position. The first row's maxLength becomes the column type.
						sourceRow.rowno = i + 1;
						col.expr.target = sourceRow;
						col.expr.execute(dbc);
						toRow.set(col.getAlias(), col.expr.result);
						if (i == 0)
							results.getField(col.getAlias()).type = col.expr.maxLength;
					}

				}
			}
			results.add(toRow);
		}
		return results;
	}

	/**
	* Generate result set aliases.
	**/
	public static RowSet aliasRows(SqlConnection dbc, RowSet source,
			String alise, Condition cnd) throws HgException
	{
		// Without a field list, the source fields are cloned with their names unchanged.
		return aliasRowsWithColumns(dbc, source, null, alise, cnd);
	}

	/**
	* Generate result set aliases with the specified fields. <br>
	* 生成指定字段的结果集别名.
	**/
	public static RowSet aliasRowsWithColumns(SqlConnection dbc,
			RowSet source, ArrayList prefixedFields, String alise,
			Condition cnd) throws HgException
	{
		ArrayList toFields = new ArrayList();
		if (prefixedFields != null)
		{
			// An empty prefix, so these are fresh copies of the given fields under the same names.
			toFields = prefixFields(prefixedFields);
		}

		else
		{
			toFields = source.cloneFields();
		}

		RowSet results = new RowSet(toFields);
		results.alise = alise;
		if ((cnd == null) || (cnd.isAlwaysTrue()))
		{
			if (prefixedFields != null)
			{
				Row toRow = results.createRow();
				Row sourceRow = null;
				for (int i = 0; i < source.size(); i++)
				{
					sourceRow = source.get(i);
					for (int j = 0; j < toFields.size(); j++)
					{
						// Each target field is filled from the source row by the same name, so the
						// source must hold fields with those names.
						toRow.set(j, sourceRow.get(toRow.fieldAt(j).name));
					}
					results.add(toRow);
				}
			}
			else
				results.addAll(source);
			return results;
		}
		if ((cnd != null) && (cnd.isAlwaysFalse())) return results;

		Row sourceRow = null;
		Row toRow = results.createRow();
		for (int i = 0; i < source.size(); i++)
		{
			if (prefixedFields != null)
			{
				sourceRow = source.get(i);
				for (int j = 0; j < toFields.size(); j++)
				{
					toRow.set(j, sourceRow.get(toRow.fieldAt(j).name));
				}
			}
			else
			{
				toRow.data = source.getData(i);
			}
			// Gives the condition the 1-based position in the source set.
			toRow.rowno = i + 1;
			cnd.row = toRow;
			if (cnd.evaluate(dbc))
			{
				results.add(toRow);
			}
		}
		return results;
	}

	/**
	* Set values on each line of data. <br>
	* 给每一行数据的字段设置值.
	**/
	public static void setRowValues(SqlConnection dbc, Row row, HashMap _set)
			throws HgException
	{
		Object value;
		for (String key : (Set<String>) _set.keySet())
		{
			// Expression values are computed against the row being updated. HashMap iteration
			// order is not defined, so an expression reading a field that this same call also sets
			// may see either its old or its new value.
			if (_set.get(key) instanceof SqlExpression)
			{
				SqlExpression sqlExpr = (SqlExpression) _set.get(key);
				sqlExpr.target = row;
				sqlExpr.execute(dbc);
				value = sqlExpr.result;
			}
			else
				value = MapUtil.getValue((Map) _set, key, (Object) "");
			Field field = row.getField(key);
			if (field != null)
			{
				// An exact field name gets a value converted to that field's type (an empty value,
				// NULL, stays empty). Otherwise the first field ending in '.key' is set without
				// conversion. A key that matches no field is ignored.
				row.set(key, "".equals(value) ? value : ValueConverter.convert(value, field.type));
			}
			else
			{
				for (int i = 0; i < row.fieldSize(); i++)
				{
					field = row.fieldAt(i);
					if (field.name.endsWith("." + key))
					{
						row.set(field.name, value);
						break;
					}
				}
			}
		}
	}

	/**
	* 给所有行的字段设置值.
	**/
	public static void setAllRowValues(SqlConnection dbc, RowSet rows,
			HashMap _set) throws HgException
	{
		for (int i = 0; i < rows.size(); i++)
		{
			setRowValues(dbc, rows.get(i), _set);
		}
	}

	/**
	* Update data rows.
	**/
	public static int updateRows(SqlConnection dbc, RowSet rows,
			HashMap _set, Condition cnd) throws HgException
	{
		int affectedRows = 0;
		// A null or always-true condition updates every row and reports the full row count.
		if ((cnd == null) || (cnd.isAlwaysTrue()))
		{
			affectedRows = rows.size();
			setAllRowValues(dbc, rows, _set);
			return affectedRows;
		}
		if ((cnd != null) && (cnd.isAlwaysFalse())) return affectedRows;
		Row row;
		for (int i = 0; i < rows.size(); i++)
		{
			row = rows.get(i);
			// Gives the condition the 1-based position of the row being tested.
			row.rowno = i + 1;
			cnd.row = row;
			if (cnd.evaluate(dbc))
			{
				setRowValues(dbc, row, _set);
				affectedRows++;
			}
		}
		return affectedRows;
	}

	/**
	* Delete rows.
	**/
	public static int deleteRows(SqlConnection dbc, RowSet rows,
			Condition cnd) throws HgException
	{
		int affectedRows = 0;
		if ((cnd == null) || (cnd.isAlwaysTrue()))
		{
			affectedRows = rows.size();
			// A null or always-true condition empties the set and reports how many rows it held.
			rows.clear();
			return affectedRows;
		}
		if ((cnd != null) && (cnd.isAlwaysFalse())) return affectedRows;
		Row row;
		for (int i = 0; i < rows.size(); i++)
		{
			row = rows.get(i);
			// Positions reflect earlier deletions. If the first row is deleted, i steps back, and
			// the row originally second is then tested with rowno 1.
			row.rowno = i + 1;
			cnd.row = row;
			if (cnd.evaluate(dbc))
			{
				// Removing shifts the next row into position i, so i is stepped back to test that
				// row too.
				rows.remove(i--);
				affectedRows++;
			}
		}
		return affectedRows;
	}

	/**
	* 复制RowSet记录集（字段被克隆）.
	**/
	public static RowSet copyRowSet(RowSet source) throws HgException
	{
		// The copy gets its own cloned fields, so renaming or retyping them leaves the source's
		// fields untouched.
		RowSet rs = new RowSet(source.cloneFields());
		rs.addAll(source);
		return rs;
	}

	/**
	 * Clones each field of the list, so the copy can be renamed or retyped freely.
	 */
	public static ArrayList copyFields(ArrayList fields)
	{
		ArrayList copied = new ArrayList();
		for (int i = 0; i < fields.size(); i++)
		{
			copied.add(((Field) fields.get(i)).clone());
		}
		return copied;
	}
}
