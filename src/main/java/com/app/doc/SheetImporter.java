/*
 * Turns the binary (.xls) workbooks that Apache POI's HSSF classes read into the document model.
 * readStream makes one table section per non-empty sheet, and readFile returns only the first
 * sheet. readSheet builds comma-separated row-height and column-width lists, creates a Cell for
 * each present spreadsheet cell, and then applies merged regions as row and column spans. copyCell
 * turns each cell's value into text and copies its alignment, font, colors and border onto the
 * document cell, with paletteColor resolving color indexes.
 */
package com.app.doc;

import com.sollatec.swing.FontFactory;
import com.hg.util.FileUtils;
import com.hg.util.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.io.InputStream;
import java.math.BigDecimal;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

//==============================================================================
/**
 * 电子表格（EXCEL）导入器。
 */
public class SheetImporter {

    /** 把Excel中的一个单元格（一格）的内容及格式复制到表格文档的单元格（一段）中 */
    private void copyCell(HSSFWorkbook book, Cell out, HSSFCell in) {
        String text;
        int type = in.getCellType();
        text = "";
        switch (type) {
            case HSSFCell.CELL_TYPE_STRING:
                // Formula cells show the formula text rather than a computed value. Cell types not
                // listed here keep empty text.
                text = in.getRichStringCellValue().getString();
                break;
            case HSSFCell.CELL_TYPE_NUMERIC:
                text = String.valueOf(in.getNumericCellValue());
                // Whole numbers lose the ".0" that Double.toString adds, so 3.0 is shown as 3.
                if (text.endsWith(".0")) {
                    text = text.substring(0, text.length() - 2);
                } else if (text.indexOf("E") > 0) {
                    try {
                        String value = text.substring(0, text.indexOf("E"));
                        int scale = Integer.parseInt(text.substring(text.indexOf("E") + 1));
                        value = scale < 0 ? new BigDecimal(text).stripTrailingZeros().toPlainString()
                            : StringUtil.pad(StringUtil.replace(value, ".", ""), scale + 1, "0");
                        text = value;
                    } catch (Exception ignore) {
                    }
                }
                break;
            case HSSFCell.CELL_TYPE_FORMULA:
                text = in.getCellFormula();
                break;
            case HSSFCell.CELL_TYPE_BOOLEAN:
                text = String.valueOf(in.getBooleanCellValue());
                break;
            case HSSFCell.CELL_TYPE_ERROR:
                text = String.valueOf(in.getErrorCellValue());
                break;
        }
        if (text == null) {
            text = "";
        }

        HSSFCellStyle style = in.getCellStyle();
        // Each spreadsheet cell becomes one paragraph group holding a single text run.
        Group sdoc = new Group(out.context);
        out.children.add(sdoc);
        TextRun2 textrun = new TextRun2(out.context);
        sdoc.children.add(textrun);
        textrun.setText(text);

        // Only center and right alignment are mapped; any other horizontal alignment becomes left.
        // Vertical alignment likewise falls back to top.
        if (style.getAlignment() == HSSFCellStyle.ALIGN_CENTER) {
            sdoc.align = "center";
        } else if (style.getAlignment() == HSSFCellStyle.ALIGN_RIGHT) {
            sdoc.align = "right";
        } else {
            sdoc.align = "left";
        }
        if (style.getVerticalAlignment() == HSSFCellStyle.VERTICAL_CENTER) {
            out.verticalAlign = "center";
        } else if (style.getVerticalAlignment() == HSSFCellStyle.VERTICAL_BOTTOM) {
            out.verticalAlign = "bottom";
        } else {
            out.verticalAlign = "top";
        }

        HSSFFont font = book.getFontAt(style.getFontIndex());
        int fontStyle = Font.PLAIN;
        if (font.getBoldweight() == HSSFFont.BOLDWEIGHT_BOLD) {
            fontStyle |= Font.BOLD;
        }
        if (font.getItalic()) {
            fontStyle |= Font.ITALIC;
        }
        // The point size is scaled by 1.2 and truncated, so a 10 pt font becomes 12 and an 11 pt
        // font becomes 13.
        textrun.font = FontFactory.createFont(font.getFontName(),
            fontStyle, (int) (font.getFontHeightInPoints() * 1.2));
        // Any underline kind, single or double, is reduced to plain underline on.
        textrun.underline = font.getUnderline() != HSSFFont.U_NONE ? 1 : 0;
        textrun.color = paletteColor(book, font.getColor(), Color.BLACK);
        // Only the bottom border color is used for the whole cell border, and the fill comes from
        // the foreground fill color.
        out.borderColor = paletteColor(book, style.getBottomBorderColor(), Color.BLACK);
        out.fillColor = paletteColor(book, style.getFillForegroundColor(), Color.WHITE);
        // Only the bottom border's style is checked. One style value gives a "1,1" border pattern,
        // and every other value gives style "0" at width 0.5.
        if (style.getBorderBottom() == 9) {
            out.borderStyle = "1,1";
        } else {
            out.borderStyle = "0";
            out.borderWidth = 0.5f;
        }
    }

    /** 取调色板中的颜色，没有或为自动颜色时返回缺省颜色 */
    private Color paletteColor(HSSFWorkbook book, short clrKey, Color def) {
        HSSFPalette palette = book.getCustomPalette();
        HSSFColor myColor = palette.getColor(clrKey);
        if (myColor == null || myColor.equals(HSSFColor.AUTOMATIC.getInstance())) {
            return def;
        } else {
            // The triplet holds the red, green and blue components, each taken from the palette
            // entry for this index.
            short[] triplet = palette.getColor(clrKey).getTriplet();
            return new Color(triplet[0], triplet[1], triplet[2]);
        }
    }

    /** 读入Excel文档的全部Sheet并返回一个文档对象 */
    public DocData readStream(InputStream stream) throws Exception {
        Group idoc;
        DocData doc = new DocData();
        // The result is marked as a table view that sizes itself automatically.
        doc.attributes.put("view", "table");
        doc.renderMode = "autosize";

        POIFSFileSystem fs = new POIFSFileSystem(stream);
        HSSFWorkbook book = new HSSFWorkbook(fs);
        for (int i = 0; i < book.getNumberOfSheets(); i++) {
            Sheet sdoc = readSheet(doc, book, book.getSheetAt(i));
            // A sheet with zero width or height is skipped. Sheet names are set only on the sheets
            // that are kept, and each one is wrapped in its own group section.
            if (sdoc.width > 0 && sdoc.height > 0) { //略过空表
                sdoc.name = book.getSheetName(i);
                idoc = new Group(doc);
                idoc.children.add(sdoc);
                doc.sections.add(idoc);
            }
        }
        // The workbook's summary information is copied into the document after all sheets are
        // read.
        SummaryReader.read(doc, book.getSummaryInformation());
        return doc;
    }

    /** 读入Excel文档的Sheet */
    public Sheet readSheet(DocData doc, HSSFWorkbook book, HSSFSheet xlsSheet) {
        // POI row heights are divided by 16 with integer division, so a height of 255 becomes 15.
        // Rows that do not exist use 20.
        int scale = 16;
        Sheet sdoc = new Sheet(doc);

        // getLastRowNum is the zero-based index of the last row, so the loops below include it. An
        // empty sheet still yields one row of height 20 but zero columns, which gives width 0.
        int rowCount = xlsSheet.getLastRowNum();
        short colCount = 0;
        StringBuffer sb = new StringBuffer();
        sdoc.width = 0;
        sdoc.height = 0;
        int size;
        HSSFRow row;
        for (int i = 0; i <= rowCount; i++) {
            row = xlsSheet.getRow(i);
            if (i > 0) sb.append(",");
            size = 20;
            if (row != null) {
                // The column count is the largest last-cell number over all rows, so short rows do
                // not shrink the grid.
                if (row.getLastCellNum() > colCount) {
                    colCount = row.getLastCellNum();
                }
                size = row.getHeight() / scale;
            }
            sb.append(size);
            sdoc.height += size;
        }
        sdoc.rowHeights = sb.toString();
        sb = new StringBuffer();
        for (int i = 0; i < colCount; i++) {
            if (i > 0) sb.append(",");
            size = 60;
            // Column width units are divided by 36, so 2048 becomes 56. A width that comes out as
            // 0 is replaced by 60.
            if (xlsSheet.getColumnWidth((short) i) / 36 > 0) {
                size = xlsSheet.getColumnWidth((short) i) / 36;
            }
            sdoc.width += size;
            sb.append(size);
        }
        sdoc.columnWidths = sb.toString();

        HSSFCell xlsCell;
        Cell cell;
        for (int i = 0; i <= rowCount; i++) {
            row = xlsSheet.getRow(i);
            if (row == null) continue;
            // The bound includes colCount. Missing cells are simply absent, so the sheet's
            // children list can be sparse.
            for (int j = 0; j <= colCount; j++) {
                xlsCell = row.getCell((short) j);
                if (xlsCell != null) {
                    cell = new Cell(doc);
                    cell.text = "";
                    cell.gridRow = i;
                    cell.gridCol = j;
                    cell.rowSpan = 1;
                    cell.colSpan = 1;
                    copyCell(book, cell, xlsCell);
                    sdoc.children.add(cell);
                }
            }
        }

        Region xlsRegion;
        // Each merged region gives its span to the cell at its top-left corner, found by a linear
        // search. A region with no cell in that corner leaves no span.
        for (int i = 0; i < xlsSheet.getNumMergedRegions(); i++) {
            xlsRegion = xlsSheet.getMergedRegionAt(i);
            for (int j = 0; j < sdoc.children.size(); j++) {
                cell = (Cell) sdoc.children.get(j);
                if (cell.gridRow == xlsRegion.getRowFrom() && cell.gridCol == xlsRegion.getColumnFrom()) {
                    cell.rowSpan = xlsRegion.getRowTo() - xlsRegion.getRowFrom() + 1;
                    cell.colSpan = xlsRegion.getColumnTo() - xlsRegion.getColumnFrom() + 1;
                    break;
                }
            }
        }
        return sdoc;
    }

    /** 读入Excel文件的第一个Sheet */
    public static Sheet readFile(DocData doc, String fileName) throws Exception {
        // Reads only the first sheet and does not set the sheet name. The caller supplies the
        // target document.
        FileUtils file = new FileUtils(fileName);
        InputStream stream = file.openInputStream();

        POIFSFileSystem fs = new POIFSFileSystem(stream);
        HSSFWorkbook book = new HSSFWorkbook(fs);
        SheetImporter converter = new SheetImporter();
        return converter.readSheet(doc, book, book.getSheetAt(0));
    }
}
