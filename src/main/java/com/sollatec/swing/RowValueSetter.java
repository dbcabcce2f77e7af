/*
 * Sets a value into a field of a row, and may throw HgException.
 */
package com.sollatec.swing;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.util.HgException;

/** 将输入框中的字符串解析为字段类型的值 */
public interface RowValueSetter{
	public void setFieldValue(Row row, Field field, Object value) throws HgException;
}
