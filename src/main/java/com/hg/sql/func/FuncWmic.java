/*
 * Runs the Windows wmic tool for an alias, optionally with list brief, and parses its fixed-width
 * output into a RowSet. The first non-empty line is the header, giving upper-cased field names and
 * the column offsets in posn; each later non-empty line is cut at those offsets into one row. An
 * empty alias returns an empty RowSet without starting a process.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class FuncWmic extends Function {
    public FuncWmic() {
        minParam = 1;
        maxParam = 2;
        defParams.add(new DefParam("alias", 12));
        defParams.add(new DefParam("brief", 12));
    }

    protected Object calculate(HashMap map) throws HgException {
        resDataType = 9001;
        String alias = MapUtil.getString(map, "alias", "");
        boolean brief = MapUtil.getBoolean(map, "brief", false);
        if (alias.length() > 0) {
            try {
                // Passing an array makes exec run wmic directly with alias as one argument,
                // without a shell.
                String[] cmd = brief
                        ? new String[]{"wmic", alias, "list", "brief"}
                        : new String[]{"wmic", alias};
                Process process = Runtime.getRuntime().exec(cmd);
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()));
                process.getOutputStream().close();
                ArrayList posn = new ArrayList();
                // posn holds each column's start offset plus a final end offset, so column i spans
                // posn[i] to posn[i+1].
                posn.add(new Integer(0));
                RowSet rows = null;
                String s;
                while ((s = reader.readLine()) != null) {
                    if (s.length() > 0) {
                        if (rows == null) {
                            // header line: column boundaries are where a word starts after spaces
                            boolean found = false;
                            int start = 0;
                            ArrayList flds = new ArrayList();
                            for (int i = 0; i < s.length(); i++) {
                                // A boundary is the first non-space after any space: header "Name
                                // Size" gives fields NAME and SIZE and posn [0, 6, 10].
                                if (i > 0 && found && s.charAt(i) != ' ') {
                                    posn.add(new Integer(i));
                                    flds.add(new Field(s.substring(start, i).toUpperCase().trim()));
                                    start = i;
                                    found = false;
                                }
                                // Even a single space counts, so a header "Free Space" is split
                                // into two columns.
                                if (s.charAt(i) == ' ') {
                                    found = true;
                                }
                            }
                            flds.add(new Field(s.substring(start).toUpperCase().trim()));
                            posn.add(new Integer(s.length()));
                            rows = new RowSet(flds);
                        } else {
                            Row row = rows.add();
                            for (int i = 0; i < row.fieldSize(); i++) {
                                // Offsets are clamped to the line length, so short lines give
                                // empty trailing cells; text past the header's length is dropped.
                                int from = Math.min(((Integer) posn.get(i)).intValue(), s.length());
                                int to = Math.min(((Integer) posn.get(i + 1)).intValue(), s.length());
                                row.set(i, s.substring(from, to).trim());
                            }
                        }
                    }
                }
                // If the output had no non-empty line, rows is still null and null is returned.
                return rows;
            } catch (Exception e) {
                throw new HgException(e);
            }
        } else {
            return new RowSet();
        }
    }

    /**
     * Copies original[from..to) into a new array, zero-filling past the source end:
     * copyOfRange({1,2,3}, 1, 5) gives {2,3,0,0}; from greater than to throws.
     */
    public static byte[] copyOfRange(byte[] original, int from, int to) {
        int newLength = to - from;
        if (newLength < 0)
            throw new IllegalArgumentException(from + " > " + to);
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0,
                Math.min(original.length - from, newLength));
        return copy;
    }
}
