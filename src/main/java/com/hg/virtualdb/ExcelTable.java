/*
 * Stores a table as a block of cells in one sheet of an .xls workbook, using Apache POI.
 * readRowSet opens the whole workbook and turns each present row from beginRow on into a record,
 * converting each cell to its field's type. writeRowSet reopens the file, or starts a new workbook
 * if there is none, and replaces the sheet's rows from beginRow down. It then saves the whole
 * workbook, so other sheets and the rows above beginRow survive.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Table kept in a sheet of an Excel (.xls) file: the data starts at row beginRow and column
 * beginColumn of sheet sheetIndex (all counted from 0), one row per record and the columns in
 * the order of the fields. Rows above beginRow (a heading) are kept when the sheet is written.
 */
public class ExcelTable extends FileTable {
    public int sheetIndex = 0;
    public int beginRow = 0;
    public int beginColumn = 0;

    public ExcelTable(String tableName, Schema schema, ArrayList columns) {
        // The file name is the table name plus ".XLS": table ORDERS reads ORDERS.XLS.
        super(tableName, schema, tableName + ".XLS", columns);
    }

    /**
     * openStream sits outside the try, so its FileNotFoundException reaches callers unwrapped and
     * they can treat a missing file as empty.
     */
    private HSSFWorkbook openBook(SqlConnection conn) throws HgException, FileNotFoundException {
        InputStream in = openStream(conn);
        try {
            try {
                return new HSSFWorkbook(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new HgException("读取Excel文件" + getFilePath() + "错误", e);
        }
    }

    private static Object cellValue(HSSFCell cell) {
        int type = cell.getCellType();
        if (type == HSSFCell.CELL_TYPE_FORMULA) {
            // A formula cell is read by the type of its cached result, so the value last computed
            // in the sheet comes back, not the formula.
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
        case HSSFCell.CELL_TYPE_NUMERIC:
            if (HSSFDateUtil.isCellDateFormatted(cell)) {
                return cell.getDateCellValue();
            }
            double d = cell.getNumericCellValue();
            // whole numbers read without ".0", as typed in the sheet
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) new Long((long) d) : new Double(d);
        case HSSFCell.CELL_TYPE_BOOLEAN:
            return Boolean.valueOf(cell.getBooleanCellValue());
        case HSSFCell.CELL_TYPE_STRING:
            return cell.getRichStringCellValue().getString();
        default:
            // Blank, error and other cell types read as "".
            return "";
        }
    }

    protected RowSet readRowSet(SqlConnection conn) throws HgException {
        RowSet rs = new RowSet((ArrayList) fields.clone());
        HSSFWorkbook book;
        try {
            book = openBook(conn);
        } catch (FileNotFoundException e) {
            // A missing file reads as an empty table, as text files do.
            return rs;
        }
        if (sheetIndex >= book.getNumberOfSheets()) {
            throw new HgException("Excel文件" + getFilePath() + "没有第" + (sheetIndex + 1) + "个工作表");
        }
        HSSFSheet sheet = book.getSheetAt(sheetIndex);
        // Rows absent from the sheet are skipped, so a gap in the sheet adds no empty record.
        for (int r = beginRow; r <= sheet.getLastRowNum(); r++) {
            HSSFRow xr = sheet.getRow(r);
            if (xr == null) {
                continue;
            }
            Row row = rs.add();
            for (int i = 0; i < fields.size(); i++) {
                Field f = (Field) fields.get(i);
                HSSFCell cell = xr.getCell(beginColumn + i);
                Object v = cell == null ? "" : cellValue(cell);
                // An empty value stays "" without conversion.
                row.set(f.name, "".equals(v) ? v : ValueConverter.convert(v, f.type));
            }
        }
        return rs;
    }

    private static boolean isNumber(int type) {
        return type == Types.INTEGER || type == Types.BIGINT || type == Types.SMALLINT || type == Types.TINYINT
            || type == Types.DOUBLE || type == Types.FLOAT || type == Types.REAL || type == Types.DECIMAL
            || type == Types.NUMERIC;
    }

    protected void writeRowSet(SqlConnection conn, RowSet rows) throws HgException {
        HSSFWorkbook book;
        try {
            // A local path with no file starts a new workbook. Any other path is opened, and a
            // missing file there also starts a new workbook.
            book = FileUtils.isLocalPath(getFilePath()) && !new File(getFilePath()).exists()
                ? new HSSFWorkbook() : openBook(conn);
        } catch (FileNotFoundException e) {
            book = new HSSFWorkbook();
        }
        // Blank sheets are added until sheetIndex exists: sheetIndex 2 on a one-sheet file adds
        // two.
        while (book.getNumberOfSheets() <= sheetIndex) {
            book.createSheet();
        }
        HSSFSheet sheet = book.getSheetAt(sheetIndex);
        // Removal runs from the last row down to beginRow, so a heading above beginRow stays and
        // no old rows linger past the new data.
        for (int r = sheet.getLastRowNum(); r >= beginRow; r--) {
            if (sheet.getRow(r) != null) {
                sheet.removeRow(sheet.getRow(r));
            }
        }
        for (int j = 0; j < rows.size(); j++) {
            Row row = rows.get(j);
            HSSFRow xr = sheet.createRow(beginRow + j);
            for (int i = 0; i < fields.size(); i++) {
                Field f = (Field) fields.get(i);
                Object v = row.get(f.name);
                // Null and empty values leave no cell, which reads back as "".
                if (v == null || "".equals(v)) {
                    continue;
                }
                HSSFCell cell = xr.createCell(beginColumn + i);
                if (isNumber(f.type)) {
                    cell.setCellValue(ValueConverter.toDouble(v, 0));
                } else {
                    cell.setCellValue(new HSSFRichTextString(ValueConverter.toText(v)));
                }
            }
        }
        // Creates the directory of a local path and drops cached results before the file is
        // overwritten.
        clear();
        try {
            OutputStream out = new FileUtils(getFilePath()).openOutputStream();
            try {
                book.write(out);
            } finally {
                out.close();
            }
        } catch (HgException e) {
            throw e;
        } catch (Exception e) {
            throw new HgException("写入Excel文件" + getFilePath() + "错误", e);
        }
    }
}
