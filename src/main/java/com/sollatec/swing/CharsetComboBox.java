/*
 * Editable combo listing every charset Java reports, led by a blank entry that starts selected.
 */
package com.sollatec.swing;

import java.nio.charset.Charset;
import java.util.Map;

/** 字符集选择下拉栏 */
public class CharsetComboBox extends EditableComboBox{
	public CharsetComboBox(){
		setEditable(true);
		setToolTipText("字符集");

		addItem("");
		Map availableCharsets = Charset.availableCharsets();
		for(Object key : availableCharsets.keySet()){
			addItem(availableCharsets.get(key).toString());
		}
		setSelectedItem("");
	}
}
