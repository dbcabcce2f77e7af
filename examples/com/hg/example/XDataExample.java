package com.hg.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.hg.xdoc.XData;

/**
 * A deployer's XData, named by doc.xdata in WEB-INF/conf/xdoc.conf: one object, "props", the
 * server JVM's system properties whose names start with the "prefix" parameter.
 * Try: curl 'http://localhost:8080/xdoc/xdata?_func=data&_id=props&prefix=java.vm'
 */
public class XDataExample implements XData {
    public String getName() {
        return "example";
    }

    /**
     * Takes no configuration; the config text is ignored.
     */
    public void init(String config) {
    }

    public List object() {
        List list = new ArrayList();
        Map props = new HashMap();
        props.put(KEY_ID, "props");
        props.put(KEY_NAME, "系统属性");
        props.put(KEY_TYPE, "list");
        list.add(props);
        return list;
    }

    /**
     * The same model for every name: one sample row with the two fields that data returns. name
     * and params are not read.
     */
    public Map model(String name, Map params) {
        Map model = new HashMap();
        // a row with the fields of data's rows
        Map row = new HashMap();
        row.put("NAME", "");
        row.put("VALUE", "");
        model.put("row", row);
        return model;
    }

    public List data(String name, Map params) {
        // Without a prefix every key matches, since each string starts with "", so all properties
        // are listed.
        String prefix = params.get("prefix") == null ? "" : params.get("prefix").toString();
        List rows = new ArrayList();
        // A sorted copy, so rows come out ordered by property name: java.vm.name comes before
        // java.vm.vendor.
        TreeMap sorted = new TreeMap(System.getProperties());
        for (Iterator it = sorted.keySet().iterator(); it.hasNext();) {
            String key = it.next().toString();
            if (key.startsWith(prefix)) {
                Map row = new HashMap();
                row.put("NAME", key);
                row.put("VALUE", sorted.get(key));
                rows.add(row);
            }
        }
        return rows;
    }
}
