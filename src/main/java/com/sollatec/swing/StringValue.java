/*
 * Anything whose state can be read and written as a string.
 */
package com.sollatec.swing;

/** 可与字符串类型进行互相转换的接口 */
public interface StringValue{
	public String getValue();
	public void setValue(String value);
}
