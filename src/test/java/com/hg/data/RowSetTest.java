/*
 * Exercises RowSet with more rows than twice Storage.MIN_CACHE_SIZE, reading rows back after
 * removing the first, and round trips of a RowSet through RowSetXml text.
 */
package com.hg.data;

import static org.junit.Assert.assertEquals;

import java.sql.Types;
import java.util.ArrayList;

import org.junit.Test;

import com.hg.util.RowSetXml;

public class RowSetTest {

    private static ArrayList fields() {
        ArrayList fields = new ArrayList();
        fields.add(new Field("ID", Types.INTEGER));
        fields.add(new Field("NAME"));
        return fields;
    }

    @Test
    public void rowsPagedToTheFileReadBack() throws Exception {
        RowSet rs = new RowSet(fields());
        // With n above twice the minimum cache size, rows lie beyond what one cache holds.
        int n = Storage.MIN_CACHE_SIZE * 2 + 500;
        for (int i = 0; i < n; i++) {
            Row row = rs.add();
            row.set("ID", Integer.valueOf(i));
            row.set("NAME", "名" + i);
        }
        rs.remove(0);
        assertEquals(n - 1, rs.size());
        for (int i = 0; i < rs.size(); i++) {
            // After remove(0) every row moves up one, so index i holds ID i + 1.
            assertEquals(Integer.valueOf(i + 1), rs.get(i).get("ID"));
        }
        // With the same shift, index n/2 - 1 holds the row added as n/2, and column 1 is its NAME:
        // 名 followed by n/2.
        assertEquals("名" + n / 2, rs.getCellValue(n / 2 - 1, 1));
        rs.clear();
    }

    @Test
    public void xmlTextKeepsFieldsAndValues() throws Exception {
        RowSet rs = new RowSet(fields());
        Row row = rs.add();
        row.set("ID", Integer.valueOf(3));
        // Angle brackets, ampersand and quotes must be escaped and then restored unchanged.
        row.set("NAME", "a<b>&\"c\"");
        RowSet back = RowSetXml.fromString(RowSetXml.toXml(rs));
        assertEquals(1, back.size());
        assertEquals("NAME", back.fieldAt(1).name);
        assertEquals("a<b>&\"c\"", back.get(0).getString("NAME"));
    }

    @Test
    public void xmlOfAnXmlColumnKeepsEveryRowThatIsNoXmlDocument() throws Exception {
        ArrayList fields = new ArrayList();
        fields.add(new Field("XML"));
        RowSet rs = new RowSet(fields);
        rs.add().set(0, "a");
        rs.add().set(0, "b");
        // Neither a nor b parses as an XML document, yet each still becomes a row attribute.
        assertEquals("<xml><row xml=\"a\"/><row xml=\"b\"/></xml>", RowSetXml.rowsToXml(rs));
    }
}
