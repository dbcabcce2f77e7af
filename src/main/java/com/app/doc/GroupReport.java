/*
 * Builds a grouped report. Rows are fetched, rolled up by the first group expression and the first
 * statistic, and walked in sorted order. Child boxes named gh, ghN, gfN, gf and d act as
 * templates. Each template is expanded against the row held in currentRow, which resolve reads,
 * and the results are stacked downward at x 0.
 */
package com.app.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ArgSplitter;
import com.hg.sql.Condition;
import com.hg.sql.GroupBy;
import com.hg.sql.OrderByClause;
import com.hg.sql.QueryExecutor;
import com.hg.sql.SelectColumns;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 按组进行统计的报表。
 */
public class GroupReport extends ReportBase {
	// 以下为直接保存的设置:
	/**
	 * 分组表达式，可设置多个分组表达式以表达多级分组。
	 */
	public String groupItems;

	/**
	 * 统计表达式，可设置多个统计表达式。
	 */
	public String statItems;
	
	// 以下为所需的运行时变量:
	/**
	 * 当前正在输出处理的记录。
	 */
	private Row currentRow;
	
	public GroupReport(DocData doc, HashMap props) {
		super(doc, props);
	}

	public GroupReport(DocData doc) {
		super(doc);
	}
	
	/**
	 * Empty groupItems and statItems are replaced in expand() by one empty group expression and
	 * COUNT().
	 */
	protected void initDefaults() {
		super.initDefaults();
		this.elementType = "group";
		this.groupItems = "";
		this.statItems = "";
	}
	
	/**
	 * 以 name 属性值为键，收集所有 Box 类型的子元素。
	 * @return 测试所有子元素后可用框的集合。
	 */
	private HashMap childrenByKey() {
		// Non-Box children are skipped, and when two children share a name the later one wins.
		HashMap result = new HashMap();
		for (int i = 0; i < this.children.size(); i++) {
			ContainerNode e = (ContainerNode)this.children.get(i);
			if (e instanceof Box) {
				result.put(e.name, e);
			}
		}
		return result;
	}

	/**
	 * 如果容器中已存在指定名称的元素，则返回指定元素；否则生成一个缺省格式的新元素。<br/>
	 * @param items 存储报表元素的容器。
	 * @param name 指定元素的名称。
	 * @param group 新元素所属的报表。
	 * @param content 新元素内容，如果 content 为 null，则使用报表名称为内容。
	 * @return 指定名称的元素。若之前不存在，则为新的缺省设置元素。
	 */
	public static Box getOrCreateItem(HashMap items, String name, GroupReport group, String content) {
		// A missing name yields a new centered 40 by 20 box whose text is the content or an
		// expression naming the report; items itself is not changed.
		Box item = (Box)items.get(name);
		if (item == null) {
			item = new Box(group.context);
			item.setAttribute("width", String.valueOf(40));
			item.setAttribute("height", String.valueOf(20));
			if (content != null) {
				Box.setText(item, content);
			}
			else {
				Box.setText(item, "{%v('" + group.name + "')%}");
			}
			item.align = "center";
			Group g = (Group)item.children.get(0);
			g.align = "center";
		}
		return item;
	}
	
	/**
	 * t is the running y offset, so the bands appear top to bottom in the order they are added.
	 */
	public ContainerNode expand(SqlConnection conn) throws HgException {
		// 读取数据记录:
		RowSet rs = this.fetchRows(conn);

		// 读取分组表达式:
		String[] g;
		if (this.groupItems.length() > 0) {
			g = ArgSplitter.splitStatements(this.groupItems);
		}
		else {
			// Only the first group expression is used; when none is set, it is the empty string.
			g = "".split(";");
		}
		String groupOnly = g[0]; // 只对第一组数据进行分组:
		
		// 读取统计表达式:
		String[] s;
		if (this.statItems.length() > 0) {
			s = ArgSplitter.splitStatements(this.statItems);
		}
		else {
			s = "COUNT()".split(";");
		}
		String statOnly = s[0]; // 只使用第一个统计数据:
		
		// 进行分组统计:
		rs = rollup(conn, rs, groupOnly, statOnly);

		// Each comma-separated column is one group level, so 'region,city' gives two.
		String[] factors = ArgSplitter.split(groupOnly, ',');
		HashMap children = childrenByKey();

		Box result = new Box(DocContext.getExtraDataOf(conn), this.saveAttributes()); // 返回结果的中间元素区

		// 准备填充文本内容:
		int[] lastRow = new int[factors.length];
		// For level k+1 these hold the index in rs of the row that opened the current group, and
		// that group's value; an empty value means no group is open at that level.
		String[] lastValue = new String[factors.length];
		for (int i = 0; i < lastRow.length; i++) {
			lastRow[i] = 0; // 起始登记行号
			lastValue[i] = ""; // 起始登记分组取值
		}
		
		// 输出:
		int t = 0;

		// The report header is expanded before the loop sets currentRow.
		Box w = (Box)children.get("gh");
		if (w != null) {
			Box g1c = (Box)w.expand(conn);
			g1c.x = 0;
			g1c.y = t;
			t += g1c.height;
			result.children.add(g1c);
		}

		String ln = "";
		int level = 0;
		for (int i = 0; i < rs.size(); i++) {
			this.currentRow = rs.get(i);

			// 每当有分组字段有变动时，输出该分组的结束块:
			level = factors.length;
			// level counts the factor columns that come before the trailing empty ones. With two
			// factors, (A,B) gives 2, (A,'') gives 1 and ('','') gives 0.
			for (int k = factors.length - 1; k >= 0; k--) {
				if (this.currentRow.get(k).toString().length() == 0) {
					level = k;
				}
				else {
					break;
				}
			}
			if (level > 0) {
				ln = this.currentRow.get(level - 1).toString();
				// A new value at this level first closes the open groups from the deepest level up
				// to this one, emitting each gfJ footer.
				if (lastValue[level-1].length() > 0 &&
					ln != lastValue[level-1]) {
					for (int j = factors.length; j >= level; j--) {
						w = (Box)children.get("gf" + j);
						if (w != null) {
							// Each footer resolves against the row that opened its group, and row
							// i is restored afterwards.
							this.currentRow = rs.get(lastRow[j - 1]); // 先切换到该组登记的行
							Box g1c = (Box)w.expand(conn);
							this.currentRow = rs.get(i); // 再设置新行
							g1c.x = 0;
							g1c.y = t;
							t += g1c.height;
							result.children.add(g1c);
						}
						lastValue[j - 1] = "";
					}
				}
				lastRow[level - 1] = i;
				lastValue[level - 1] = ln;
			}

			// Every rollup row emits the header for its level, with gh0 used for the grand-total
			// row.
			w = (Box)children.get("gh" + level);
			if (w != null) {
				Box g1c = (Box)w.expand(conn);
				g1c.x = 0;
				g1c.y = t;
				t += g1c.height;
				result.children.add(g1c);
			}

			// 如果进入了最末端明细:
			if (level == factors.length) {
				w = (Box)children.get("d");
				if (w != null) {
					RowSet rs1 = this.rowSet;
					// 筛选与当前各分组取值对应的所有记录:
					if (this.getRowValue(this.currentRow, factors.length - 1).length() > 0) {
						// Detail rows are the rowSet rows that match every factor value of the
						// current row; when the last value is empty, all rows are kept.
						rs1 = QueryExecutor.filter(conn, this.rowSet, new Condition(null,
							this.getRowValue(this.currentRow, factors.length - 1)
						));
					}
					for (int i1 = 0; i1 < rs1.size(); i1++) {
						this.currentRow = rs1.get(i1);
						Box g1d = (Box)w.expand(conn);
						g1d.x = 0;
						g1d.y = t;
						t += g1d.height;
						result.children.add(g1d);
					}
				}
			}
		}
		
		// 输出所有分组的结束块:
		for (int i = factors.length; i >= 0; i--) {
			// Closes every level from the deepest down to gf1, each against the row that opened
			// its group, then runs the plain gf footer against row 0.
			w = (Box)children.get("gf" + (i > 0? String.valueOf(i) : ""));
			if (w != null) {
				if (i > 0) {
					this.currentRow = rs.get(lastRow[i - 1]);
				}
				else {
					this.currentRow = rs.get(0);
				}
				Box g1c = (Box)w.expand(conn);
				g1c.x = 0;
				g1c.y = t;
				t += g1c.height;
				result.children.add(g1c);
			}
		}
		
		// From here on, n resolves to '0'.
		this.rowSet = null;
		
		return result;
	}

	private String getRowValue(Row row, int cols) throws HgException {
		// Joins 'field=quoted value' terms for columns 0 through cols with AND; for example, cols
		// 1 gives f0=v0 AND f1=v1. Each value is cast to String.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i <= cols; i++) {
			if (i > 0) {
				sb.append(" AND ");
			}
			sb.append(row.fieldAt(i).name).append("=");
			sb.append(ArgSplitter.quote((String)row.get(i)));
		}
		return sb.toString();
	}
	
	public void loadAttributes(HashMap props) {
		super.loadAttributes(props);
		this.groupItems = MapUtil.getString(props, "groupItems", this.groupItems);
		this.statItems = MapUtil.getString(props, "statItems", this.statItems);
	}
	
	public HashMap saveAttributes() {
		HashMap result = super.saveAttributes();
		result.put("groupItems", this.groupItems);
		result.put("statItems", this.statItems);
		// attributes is copied last, so any key it shares with the entries above overrides them.
		result.putAll(this.attributes);
		return result;
	}
	
	/**
	 * 取当前关联记录中一字段的取值。
	 * @param name 字段名
	 * @return 字段取值
	 */
	public Object resolve(SqlConnection conn, String name) {
		String result = "";
		if (this.currentRow != null) {
			result = this.currentRow.getString(name);
		}
		return result;
	}
	
	/**
	 * 提取当前对象的一个命名变量取值: n 为记录个数，i 为当前行序号，其它名称交由父类处理。
	 * @param name 参数名
	 * @return 变量取值
	 */
	protected Object getResolved(String name) {
		// i is 1-based, so index 0 gives 1.
		if (name.equals("n")) {
			// 已获得的记录个数:
			if (this.rowSet != null) {
				return String.valueOf(this.rowSet.size());
			}
			return "0";
		}
		else if (name.equals("i")) {
			// 当前处理行序号:
			return new Long(this.index + 1);
		}
		return super.getResolved(name);
	}
	
	// 复制返回对象:
	public Object clone() {
		GroupReport result = new GroupReport(this.context, this.saveAttributes());
		return result;
	}
	
	/**
	 * 对指定记录集按指定的分组列中的值进行分组汇总。
	 * @param c 数据库连接
	 * @param rs 原始数据记录集
	 * @param factors 对哪些字段进行分组汇总，<code>groupBy</code>的列定义
	 * @param stat 对哪些字段使用哪些汇总函数
	 * @return 分组汇总后的新数据记录集
	 * @throws HgException 无法执行查询
	 */
	public static RowSet rollup(SqlConnection c, RowSet rs, String factors, String stat) throws HgException {
		// 计算需要进行的分组次数(含数据集合本身)
		GroupBy groupBy = new GroupBy(null, "ROLLUP(" + factors + ")");
		// In standard ROLLUP terms, 'a,b' yields the groupings (a,b), (a) and ().
		groupBy.prepare();
		RowSet result = null;
		
		// 准备选择列，由分组列与统计列组成:
		SelectColumns sc = new SelectColumns(null, factors + "," + stat);
		RowSet rs1;
		for (int i = 0; i < groupBy.expandedGroups.length; i++) {
			// 按指定的分组列进行分组:
			rs1 = QueryExecutor.executeQuery(
				c, rs, (String[])groupBy.expandedGroups[i], sc, null, null, null
			);
			if (i == 0) {
				result = rs1;
			}
			else {
				// Later groupings are appended to the first result, and then the combined rows are
				// sorted by the factors.
				result.addAll(rs1);
			}
		}
		// 按分组排序:
		if (factors.length() > 0) {
			OrderByClause order = new OrderByClause(null, factors);
			order.prepare();
			QueryExecutor.orderRows(c, result, order, false);
		}
		return result;
	}
	
}
