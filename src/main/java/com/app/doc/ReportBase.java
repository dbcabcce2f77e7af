/*
 * Lays out a list element by fetching a row set, building one child Box per row and stacking the
 * boxes by direction inside one outer Box. During each row's layout the element is on the
 * context's page stack and index names the current row, so resolve and getResolved answer field
 * names and the built-ins i and n for that row. Outside layout, resolve falls back to the first
 * row of a fresh query.
 */
package com.app.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 列表元素。 */
public class ReportBase extends SpanElement {
	public ReportBase(DocData context, HashMap attributes) {
		super(context, attributes);
	}

	public ReportBase(DocData context) {
		super(context);
	}

	
	protected void initDefaults() {
		super.initDefaults();
		this.elementType = "list";
		this.connName = "";
		this.rowSetName = "";
		this.sql = "";
		this.rowCount = 0;
	}

	/**
	 * @return 数据集。如果缓存中已有，则不再查询数据库。
	 */
	public RowSet query(SqlConnection conn, boolean refresh) throws HgException {
		// With rowCount above zero the set is trimmed or padded to that size; e.g. rowCount 3 with
		// 5 rows removes index 3 twice, and with 1 row adds 2 rows.
		if (refresh || this.rowSet == null) {
			this.rowSet = this.context.getRowSetOrDefault(conn, this.rowSetName, this.connName, this.sql, refresh);
			if (this.rowCount > 0) {
				if (this.rowSet.size() > this.rowCount) {
					while (this.rowSet.size() > this.rowCount) {
						this.rowSet.remove(this.rowCount);
					}
				} else {
					while (this.rowSet.size() < this.rowCount) {
						this.rowSet.add();
					}
				}
			}
		}
		return this.rowSet;
	}

	public RowSet fetchRows(SqlConnection conn) throws HgException {
		return query(conn, true);
	}

	/**
	 * @return sql 是否为 from hs()
	 */
	private static boolean isHsSource(ReportBase item) {
		// Only the whole text "from hs()", in any case, matches; a null sql does not.
		if (item.sql != null && item.sql.equalsIgnoreCase("from hs()")) { return true; }
		return false;
	}

	public ContainerNode expand(SqlConnection conn) throws HgException {
		// 来源为 from hs() 且已有标题时，直接复制，不布局
		if (isHsSource(this) && DocContext.getContext(conn).getHeadings() != null) {
			ReportBase item = (ReportBase) deepCopy(DocContext.getExtraDataOf(conn), this);
			this.context.modified = true;
			return item;
		}
		// 否则，布局显示
		index = 0;
		Box box = new Box(DocContext.getExtraDataOf(conn), saveAttributes());
		bindAttributes(conn, box);
		if (this.direction == 2) {
			box.x = 0;
			box.y = 0;
		}
		int sum = 0;
		fetchRows(conn);
		boolean xpathMode = false;
		// A set with a single field named $XPATH puts each row's value on the context's xpath
		// stack during that row's layout.
		if (rowSet.fieldSize() == 1 && rowSet.fieldAt(0).name.equals("$XPATH")) {
			xpathMode = true;
		}
		int loops = 0;
		for (index = 0; index < rowSet.size(); ++index) {
			if (xpathMode) {
				context.xpathStack.add(rowSet.getCellValue(index, 0));
			}
			// Each push here is undone in reverse order at the end of the iteration, so nested
			// elements see only the enclosing rows.
			context.pageStack.add(this);

			// 为标记处理的列表项目，索引应进行登记
			if (isHsSource(this)) {
				DocContext.getContext(conn).getRecords().add(rowSet.get(index));
				DocContext.getContext(conn).getHeadingList().add(new Integer(index));
			}

			Box item = new Box(DocContext.getExtraDataOf(conn), saveAttributes());
			item.name = new StringBuffer(String.valueOf(name)).append("_").append(index + 1).toString();
			bindAttributes(conn, item); // 绑定属性
			appendChildren(conn, item); // 完成布局
			item.refreshBounds(); // 添加子对象后刷新尺寸
			// Direction 0 stacks rows downward and direction 1 to the right; e.g. row heights 20
			// and 30 give y 0 and 20 and a sum of 50.
			if (this.direction == 0) {
				item.y = sum;
				item.x = 0;
				sum += item.height;
			} else if (this.direction == 1) {
				item.x = sum;
				item.y = 0;
				sum += item.width;
			} else {
				// 其他排列方式不偏移
				item.x = item.y = 0;
			}
			box.children.add(item);

			// 去掉最后的索引
			if (isHsSource(this)) {
				List l = DocContext.getContext(conn).getRecords();
				l.remove(l.size() - 1);
				l = DocContext.getContext(conn).getHeadingList();
				l.remove(l.size() - 1);
			}
			this.context.pageStack.remove(this.context.pageStack.size() - 1);
			if (xpathMode)
				context.xpathStack.remove(context.xpathStack.size() - 1);
			QueryConfig.checkLoopLimit(loops++);
		}
		// Clearing the set makes the next query fetch again and makes resolve use its first-row
		// fallback.
		this.rowSet = null;
		box.refreshBounds();
		// 记录当前布局后元素的有效尺寸
		if (this.sizeMode.equals("autoheight") || this.sizeMode.equals("autosize")) {
			this.totalHeight = box.height;
		} else if (this.direction == 0) {
			this.totalHeight = sum;
		} else {
			this.totalHeight = this.height;
		}
		// Width follows the same rule as height, with direction 1 using the summed widths.
		if (this.sizeMode.equals("autowidth") || this.sizeMode.equals("autosize")) {
			this.totalWidth = box.width;
		} else if (this.direction == 1) {
			this.totalWidth = sum;
		} else {
			this.totalWidth = this.width;
		}
		return box;
	}

	public void loadAttributes(HashMap map) {
		super.loadAttributes(map);
		// The data settings reload only when one of their keys is present, and then the cached set
		// is dropped so the next query uses them.
		if (map.containsKey("rowset") || map.containsKey("conn") || map.containsKey("sql")
				|| map.containsKey("rowCount")) {
			this.rowSetName = MapUtil.getString(map, "rowset", this.rowSetName);
			this.connName = MapUtil.getString(map, "conn", this.connName);
			this.sql = MapUtil.getString(map, "sql", this.sql);
			this.rowCount = MapUtil.getInt(map, "rowCount", this.rowCount);
			this.rowSet = null;
		}
	}

	public HashMap saveAttributes() {
		HashMap map = super.saveAttributes();
		map.put("rowset", this.rowSetName);
		map.put("conn", this.connName);
		map.put("sql", this.sql);
		map.put("rowCount", String.valueOf(this.rowCount));
		map.putAll(this.attributes);
		return map;
	}

	/**
	 * 根据字段名获取当前行的值。
	 * @param key 字段名
	 * @return 结果
	 */
	public Object resolve(SqlConnection conn, String key) {
		try {
			if (this.rowSet != null) {
				// In $XPATH mode a key is first looked up in the row's text; i and n are used only
				// when that lookup gives null, and any other miss gives "".
				if (this.rowSet.fieldSize() == 1 && this.rowSet.fieldAt(0).name.equals("$XPATH")) {
					String txt = (String) this.rowSet.get(index).get(0);
					String v = this.context.getText(txt, key);
					return v != null ? v : (key.equalsIgnoreCase("i") ? new Long(index + 1)
							: (key.equalsIgnoreCase("n") ? new Long(rowSet.size()) : ""));
				} else if (this.rowSet.fieldIndex("I") < 0 && key.equalsIgnoreCase("i")) {
					return new Long(index + 1);
				} else if (this.rowSet.fieldIndex("N") < 0 && key.equalsIgnoreCase("n")) {
					return new Long(this.rowSet.size());
				} else {
					return this.rowSet.get(index).getString(key, "");
				}
			} else {
				// 列表尚未计算布局，尝试使用首行数据
				if (this.firstRowMap == null && conn != null) {
					RowSet rs = fetchRows(conn);
					this.rowSet = null;
					if (rs.size() > 0) {
						this.firstRowMap = rs.get(0).toMap();
					}
				}
				if (this.firstRowMap != null) {
					return this.firstRowMap.get(key);
				} else {
					return "";
				}
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 获取内置变量值。
	 * @param key 变量名。
	 * @return 对应的值。
	 */
	protected Object getResolved(String key) {
		if (key.equals("n")) { // 列表记录数
			if (rowSet != null) {
				return new Long(this.rowSet.size());
			} else {
				return new Long(0);
			}
		} else if (key.equals("i")) {
			return new Long(this.index + 1);
		}
		return super.getResolved(key);
	}

	public Object clone() {
		// Only saved attributes pass to the clone; the cached row set is not carried over.
		return new ReportBase(this.context, saveAttributes());
	}

	// 首行数据缓存
	private Map firstRowMap;

	public String connName;

	public String rowSetName;

	public String sql;

	public RowSet rowSet;

	public int rowCount;
}
