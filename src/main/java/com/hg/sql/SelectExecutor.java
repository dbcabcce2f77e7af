/*
 * Answers a query through a multi-level value index built from an IndexCandidate: level i holds
 * the distinct values of the candidate's i-th expression over the table, sorted, each paired with
 * row numbers on the last level or a position range into the next level otherwise. The index is
 * built on the first select and reused on later calls. select applies one range from path per
 * level, binary-searching each sorted level, then copies the surviving rows and keeps those
 * passing the where condition.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.IntStorage;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 基区间选择的查询的具体实现 选择方式为 查询列 : 值区间 查询范围是基区间 分为几个级别级别 结构: FieldName in valueRange fieldName
 * in valueRange fieldName in valueRange fieldName in valueRange ....
 */
public class SelectExecutor {

	private IndexCandidate source; // 数据源
	/**
	 * One RowSet per level with columns VAL (the value) and NO (row numbers, or a child range for
	 * non-last levels); null until the first select builds it.
	 */
	private ArrayList levels;

	public SelectExecutor(IndexCandidate candidate) {
		source = candidate;
	}

	public RowSet select(SqlConnection conn, ArrayList path, ArrayList cols, String alias, Condition where) throws HgException {
		// Rows are reloaded on every call while the cached index stores positions into them, so it
		// relies on the loaded rows keeping the same order.
		RowSet allRows = source.table.loadRows(conn);

		if (levels == null) {
			// 层次结构 对应清单中 循环的层次
			levels = new ArrayList();
			for (int i = 0; i < source.expressions.size(); i++) {
				ArrayList levelCols = new ArrayList();
				SqlExpression expr = (SqlExpression) source.expressions.get(i);
				levelCols.add(new Field("VAL", expr.maxLength));
				levelCols.add(new Field("NO", 9002));
				RowSet levelSet = new RowSet(levelCols);
				levels.add(levelSet);
			}

			// Building starts at level 0 with all row numbers and recurses down.
			buildLevels(conn, null, 0);
		}

		ArrayList fields = new ArrayList();
		if (cols != null) {
			fields = QueryExecutor.prefixFields(cols);
		} else {
			fields = allRows.cloneFields();
		}
		RowSet results = new RowSet(fields);
		results.alise = alias;

		// path holds one range per level in level order; the first is searched on level 0
		// directly.
		SizedComponent range = (SizedComponent) path.get(0);
		ValueList matchedRows = findRange((RowSet) levels.get(0), range); // 先处理第一集
		if (matchedRows.size() > 0 && levels.size() > 1) {
			matchedRows = filterLevel(matchedRows, 1, path);
		}

		// One Row is refilled for every candidate, and where.row points at it before each
		// evaluation.
		Row row = results.createRow();

		for (int i = 0; i < matchedRows.size(); i++) {
			// After filtering, each matched entry is a list of row numbers taken from the last
			// level.
			IntStorage list = (IntStorage) matchedRows.getObj(i);

			for (int j = 0; j < list.size(); j++) {

				if (cols != null) {
					Row fromRow = allRows.get(list.getInt(j));

					for (int num = 0; num < fields.size(); num++) {
						row.set(num, fromRow.get(row.fieldAt(num).name));
					}
				} else {
					// Without a column list the stored row data is used as is rather than copied
					// field by field.
					row.data = allRows.getData(list.getInt(j));
				}
				// rowno is one-based, so table position 0 becomes row 1.
				row.rowno = list.getInt(j) + 1;
				where.row = row;

				if (where.evaluate(conn)) {
					results.add(row); // 加入到最终结果
				}
			}
		}

		return results;
	}

	/**
	 * Every entry of matchedRows is a [first, last] range into level lvl, e.g. [3, 5] copies rows
	 * 3 to 5 into a temporary set that findRange searches with that level's range; it recurses
	 * while deeper levels remain and concatenates all results.
	 */
	private ValueList filterLevel(ValueList matchedRows, int lvl, ArrayList path) throws HgException {
		RowSet lvlData = (RowSet) levels.get(lvl);
		RowSet filteredList = new RowSet(lvlData.cloneFields());
		ValueList allMatches = new ValueList(9002);
		IntStorage range = new IntStorage();

		for (int i = 0; i < matchedRows.size(); i++) {
			range = (IntStorage) matchedRows.getObj(i);
			filteredList = new RowSet(lvlData.cloneFields());

			for (int num = range.getInt(0); num <= range.getInt(1); num++) {
				filteredList.add(lvlData.get(num));
			}

			ValueList matches = findRange(filteredList, (SizedComponent) path.get(lvl));

			if (matches.size() > 0 && lvl + 1 < levels.size()) {
				matches = filterLevel(matches, lvl + 1, path);
			}

			allMatches.addAll(matches);
		}
		return allMatches;
	}

	/**
	 * 不同 < > 比较
	 */
	private static ValueList findRange(RowSet source, SizedComponent rg) throws HgException {
		// Binary search over the sorted VAL column for rg.bound, leaving range2 at the matching or
		// nearest position and range1 as the comparison of that row's value with the bound; an
		// empty level returns an empty list.
		int num1 = 0, num2 = source.size() - 1, range2 = -1, range1 = -1;

		Object temp;
		ValueList rList = new ValueList(9002);

		if (num2 < num1) {
			return rList;
		}

		while (true) {
			// While more than two rows remain, the midpoint replaces the bound on the side it
			// excludes; an exact hit stops early.
			if (num2 - num1 > 1) {
				range2 = (num2 + num1) / 2;
				temp = source.getCellValue(range2, 0);
				range1 = SqlMath.compare(temp, rg.bound, SqlMath.typeOf(temp));
				if (range1 == 0) {
					break;
				} else if (range1 > 0) {
					num2 = range2;
				} else {
					num1 = range2;
				}
			} else if (num2 - num1 == 1) {
				// With two rows left the lower one is kept if at or above the bound, else the
				// upper one is compared: values 10 and 20 with bound 15 end with range2 on 20 and
				// range1 positive.
				temp = source.getCellValue(num1, 0);
				range1 = SqlMath.compare(temp, rg.bound, SqlMath.typeOf(temp));
				range2 = num1;
				if (range1 >= 0) {
					break;
				}
				range2 = num2;
				temp = source.getCellValue(num2, 0);
				range1 = SqlMath.compare(temp, rg.bound, SqlMath.typeOf(temp));
				break;
			} else if (num2 - num1 == 0) {
				// A single remaining row is simply compared.
				temp = source.getCellValue(num1, 0);
				range1 = SqlMath.compare(temp, rg.bound, SqlMath.typeOf(temp));
				range2 = num1;
				break;
			}
		}

		// 等于
		if (rg.kind == 4) {
			// Equality yields at most the one entry found, which works because buildLevels merges
			// equal values into one entry.
			if (range1 == 0) {
				rList.addObj(source.getCellValue(range2, 1));
			}
			return rList;
		}
		// 小于
		if (rg.kind == 8) {
			// The found row is dropped when at or above the bound, then positions 0 to range2 are
			// returned: values 10, 20, 30 with bound 20 hit position 1, step back to 0 and return
			// only 10.
			if (range1 >= 0) {
				range2--;
			}
			for (num1 = 0; num1 <= range2; num1++) {
				rList.addObj(source.getCellValue(num1, 1));
			}
			return rList;
		}
		// 小于等于
		if (rg.kind == 9) {
			if (range1 > 0) {
				range2--;
			}
			for (num1 = 0; num1 <= range2; num1++) {
				rList.addObj(source.getCellValue(num1, 1));
			}
			return rList;
		}
		// 大于
		if (rg.kind == 6) {
			// Mirror of less-than: values 10, 20, 30 with bound 20 hit position 1, step on to 2
			// and return only 30.
			if (range1 <= 0) {
				range2++;
			}
			for (num1 = range2; num1 < source.size(); num1++) {
				rList.addObj(source.getCellValue(num1, 1));
			}
			return rList;
		}
		// 大于等于
		if (rg.kind == 7) {
			if (range1 < 0) {
				range2++;
			}
			for (num1 = range2; num1 < source.size(); num1++) {
				rList.addObj(source.getCellValue(num1, 1));
			}
			return rList;
		}
		// 不等于
		if (rg.kind == 5) {
			// Every entry is kept except the found one, and that one only when it matched exactly.
			for (num1 = 0; num1 < source.size(); num1++) {
				if (range1 != 0 || num1 != range2) {
					rList.addObj(source.getCellValue(num1, 1));
				}
			}
			return rList;
		}
		// Any other kind matches nothing.
		return rList;
	}

	/**
	 * Fills one level for the given parent rows: rows are grouped by equal values of that level's
	 * expression, one VAL/NO entry per group is appended after any entries already present,
	 * children are built recursively, and then this call's own segment is sorted by value.
	 */
	private void buildLevels(SqlConnection conn, IntStorage parentRows, int level) throws HgException {

		RowSet sourceRows = source.table.loadRows(conn);
		RowSet partitions = (RowSet) levels.get(level); // 特定级别的列集合
		// Entries from earlier sibling groups sit before parentStart; only entries appended by
		// this call are linked and sorted below.
		int parentStart = partitions.size(); // 确定本级数据开始位置

		SqlExpression expr = (SqlExpression) source.expressions.get(level);
		IntStorage uniqueVals = new IntStorage();

		if (level == 0) {
			// Level 0 starts from every table row number.
			parentRows = new IntStorage();
			for (int rowNum = 0; rowNum < sourceRows.size(); rowNum++) {
				parentRows.addInt(rowNum);
			}
		}

		Object value = null;
		// Each pass takes the first remaining row's value and pulls out all rows with an equal
		// value, so values A, B, A give groups {0, 2} and {1}, and the loop ends when parentRows
		// is empty.
		while (parentRows.size() > 0) {
			if (parentRows.size() > 1) {
				int parentRow = parentRows.getInt(0);

				expr.target = sourceRows.get(parentRow);
				expr.execute(conn);

				value = expr.result;
				uniqueVals = new IntStorage();

				uniqueVals.addInt(parentRow);
				parentRows.remove(0);

				// rn advances only when nothing was removed, since a removal shifts later rows
				// down.
				for (int rn = 0; rn < parentRows.size();) {
					parentRow = parentRows.getInt(rn);
					expr.target = sourceRows.get(parentRow);
					expr
							.execute(conn);

					if (SqlMath.compare(value, expr.result, expr.maxLength) == 0) {
						uniqueVals.addInt(parentRow);
						parentRows.remove(rn);
					} else {
						rn++;
					}
				}
			} else {
				// one remaining
				int parentRow = parentRows.getInt(0);
				expr.target = sourceRows.get(parentRow);
				expr
						.execute(conn);
				value = expr.result;
				uniqueVals = new IntStorage();
				uniqueVals.addInt(parentRow);
				parentRows.remove(0);
			}

			Row row = partitions.add();
			row.set(0, value);
			row.set(1, uniqueVals);
		}

		if (levels.size() > level + 1) { // 此级非最后一级 修改 子级指向
			RowSet child = (RowSet) levels.get(level + 1);
			// For a non-last level each group's row list is handed down to build the next level,
			// then replaced by the positions the child call appended, e.g. children added at 4 to
			// 6 give range [4, 6].
			for (int i = parentStart; i < partitions.size(); i++) {
				Row parentRow = partitions.get(i);
				int first = child.size();

				buildLevels(conn, (IntStorage) partitions.getCellValue(i, 1), level + 1);
				IntStorage range = new IntStorage();
				range.addInt(first);
				range.addInt(child.size() - 1);
				parentRow.set(1, range);
			}
		}

		// 按值排序
		if (partitions.size() > 1) {
			// Selection sort over this call's segment, ascending by value; swapping whole rows
			// keeps each value paired with its row list or child range.
			for (int i = parentStart; i < partitions.size(); i++) {
				int lowest = -1;
				Row lowRow = partitions.get(i);
				for (int j = i + 1; j < partitions.size(); j++) {
					Row temp = partitions.get(j);
					if (SqlMath.compare(lowRow.get(0), temp.get(0), expr.maxLength) > 0) {
						lowest = j;
						lowRow = temp;
					}
				}
				if (lowest > -1) {
					Row tmp = partitions.get(i);
					partitions.set(i, partitions.get(lowest));
					partitions.set(lowest, tmp);
				}
			}
		}
	}
}
