/*
 * Holds a zero-based spreadsheet cell position as public row and col fields, parses it from an
 * A1-style reference and writes it back with toReference; equals and hashCode both use only row
 * and col.
 */
package com.app.doc;

import com.hg.util.StringUtil;

public class CellPoint {
    public int row;
    public int col;

    public CellPoint(int r, int c) {
        row = r;
        col = c;
    }

    public CellPoint() {
        this(0, 0);
    }
    /**
     * Column letters count in base 26 with A as 1, added to the starting -1: "AB12" gives -1 +
     * 1*26 + 2 = 27 and row 11. A reference with no digits leaves both at -1, and one with no
     * letters leaves col at -1.
     */
    public CellPoint(String ref) {
        this(-1, -1);
        ref = ref.toUpperCase();
        StringBuffer nums = new StringBuffer();
        for (int i=0; i<ref.length(); ++i) {
            char c = ref.charAt(i);
            if (c>='A' && c<='Z') {
                nums.append(c);
                continue;
            }
            for (int j=nums.length()-1; j>=0; --j) {
                c = nums.charAt(j);
                col += (c-64)*Math.pow(26, nums.length()-j-1);
            }

            try {
                row = Integer.parseInt(ref.substring(i))-1;
            } catch (Exception e) {
                // row stays -1 when the number part is invalid
            }
            break;
        }
    }

    public boolean equals(Object o)
    {
        if (o instanceof CellPoint && ((CellPoint)o).row == row && ((CellPoint)o).col == col)
            return true;
        return false;
    }

    public String toString()
    {
        return new StringBuffer("SPoint[").append(row).append(", ").append(col).append("]").toString();
    }

    public String toReference()
    {
        return new StringBuffer(String.valueOf(StringUtil.columnName(col))).append(row+1).toString();
    }

    public int hashCode()
    {
        long c = row;
        c = c ^ (col*31);
        return (int)c ^ (int)(c>>32);
    }

}
