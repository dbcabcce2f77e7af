/*
 * Lets a map of named values be dragged: each entry is offered as a flavor whose class is the
 * value's class and whose presentable name is the key's text, and the data is fetched back by that
 * name. Every flavor is reported as supported.
 */
package com.sollatec.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 拖拽传输数据
 *
 */
public class DragDataMap extends HashMap implements Transferable {

    private DataFlavor[] flavors;

    //可传输数据格式
    public DataFlavor[] getTransferDataFlavors() {
        // The array is rebuilt on each call, sized to the current number of entries.
        flavors = new DataFlavor[this.size()];
        int i=0;
        Iterator keys = this.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            //数据格式
            flavors[i] = new DataFlavor(this.get(key).getClass(),key.toString());
            i++;
        }
        return flavors;
    }

    //是否支持数据格式
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return true;
    }

    //获取数据
    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {

        // Matches a flavor to its entry by the presentable name set in getTransferDataFlavors, not
        // by MIME type.
        return get(flavor.getHumanPresentableName());
    }
}
