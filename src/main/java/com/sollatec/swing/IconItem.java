/*
 * A ComboItem that also holds the icon given to its constructor.
 */
package com.sollatec.swing;

import javax.swing.Icon;

public class IconItem extends ComboItem {
    public Icon icon = null;
    
    public IconItem(String key,String value,Icon icon) {
        super(key,value);
        this.icon=icon;
    }
}
