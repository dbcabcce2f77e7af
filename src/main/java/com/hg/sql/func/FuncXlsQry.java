/*
 * Reads an .xls workbook through Apache POI HSSF into a RowSet. The cols argument lists column
 * letters, each becoming a field, and sheet picks the sheet by name or else by 1-based number.
 * Each row from index 0 to the first undefined row becomes one RowSet row, with cells rendered as
 * text by getCellValue and converted to the field's type.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.DateUtil;
import com.hg.util.FileUtils;
import com.hg.util.ValueConverter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class FuncXlsQry extends Function{
    public FuncXlsQry() {
        minParam = 2;
        maxParam = 3;
        defParams.add(new DefParam("url", 12));
        defParams.add(new DefParam("cols", 12));
        defParams.add(new DefParam("sheet", 12));
    }

    protected Object calculate(HashMap map) throws HgException {
        String url = MapUtil.getString(map, "url", "");
        // Sheet defaults to "1", the first sheet unless one is literally named "1"; cols defaults
        // to column A only.
        String sheet = MapUtil.getString(map, "sheet", "1");
        String cols = MapUtil.getString(map, "cols", "a");
        FileUtils file = new FileUtils(url);
        HSSFWorkbook workbook = null;
        ArrayList flds = new ArrayList();
        if (cols.length() > 0) {
            String[] fs = cols.split(",");
            for (int i = 0; i < fs.length; i++) {
                // Names are upper-cased for columnIndex, which counts from 'A': cols "b, aa" gives
                // fields B and AA.
                flds.add(new Field(fs[i].trim().toUpperCase()));
            }
        }
        RowSet rows = new RowSet(flds);
        try {
            InputStream is = file.openInputStream();
            POIFSFileSystem fs = null;
            HSSFSheet ht = null;
            HSSFRow hrow;
            fs = new POIFSFileSystem(is);
            workbook = new HSSFWorkbook(fs);
            ht = workbook.getSheet(sheet);
            if (ht == null) {
                // not a sheet name: treat it as a 1-based sheet number
                ht = workbook.getSheetAt(ValueConverter.toInt((Object) sheet, 1) - 1);
            }
            if (ht != null) {
                int index = 0;
                // Reading starts at index 0, so a header row becomes data too, and stops at the
                // first undefined row, so rows after a gap are not read.
                while ((hrow = ht.getRow(index++)) != null) {
                    Row row = rows.add();
                    for (int i = 0; i < flds.size(); i++) {
                        Field f = rows.fieldAt(i);
                        String s;
                        try {
                            s = getCellValue(hrow.getCell(columnIndex(f.name)));
                        } catch (Exception e) {
                            s = "";
                        }
                        row.set(f.name, ValueConverter.convert(s, f.type));
                    }
                }
            }
        } catch (Exception e) {
            throw new HgException("读取Excel文件错误", e);
        }
        return rows;
    }

    /**
     * Maps a one- or two-letter upper-case column name to a zero-based index: C gives 2, AB gives
     * (0+1)*26+1 = 27, IV gives 255. Longer names and results outside 0..255 give 0, column A.
     */
    private short columnIndex(String s) {
        int n = 0;
        if (s.length() == 1) {
            n = s.charAt(0) - 'A';
        } else if (s.length() == 2) {
            n = (s.charAt(0) - 'A' + 1) * 26 + (s.charAt(1) - 'A');
        }
        if (n < 0 || n > 255) {
            n = 0;
        }
        return (short) n;
    }

    /**
     * Renders a cell as text: date-formatted numbers through DateUtil.formatDateTime, other
     * numbers as Java doubles (5 becomes "5.0"), formulas as their formula text, not the computed
     * value, booleans as true or false, errors as their code. Blank cells and a null cell give an
     * empty string.
     */
    public static String getCellValue(HSSFCell cell) {
        try {
            int cellType = cell.getCellType();
            String value = "";
            switch (cellType) {
            case HSSFCell.CELL_TYPE_NUMERIC: // 数值型
                if (HSSFDateUtil.isCellDateFormatted(cell)) {
                    value = DateUtil.formatDateTime(cell.getDateCellValue());
                } else {
                    double value1 = cell.getNumericCellValue();
                    value = String.valueOf(value1);
                }
                break;
            case HSSFCell.CELL_TYPE_FORMULA: // 公式
                value = cell.getCellFormula();
                break;
            case HSSFCell.CELL_TYPE_STRING: // 字符串
                value = cell.getRichStringCellValue().getString();
                break;
            case HSSFCell.CELL_TYPE_BOOLEAN: // Boolean
                boolean valueBoolean = cell.getBooleanCellValue();
                value = String.valueOf(valueBoolean);
                break;
            case HSSFCell.CELL_TYPE_ERROR: // 故障
                byte errorCode = cell.getErrorCellValue();
                value = String.valueOf(errorCode);
            default:
                break;
            }
            return value;
        } catch (Exception e) {
            return "";
        }
    }
}
