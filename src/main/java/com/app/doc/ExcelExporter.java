/*
 * Builds an HSSF workbook from a DocData, with one worksheet for each sheet definition that
 * ElementFactory returns. For each sheet it copies the print orientation, margins, row heights and
 * column widths, then hands every grid cell to the inherited paint helpers, covering merged areas
 * position by position. export2 is the one-call path: it fills a fresh workbook, writes it to the
 * stream and closes that stream.
 */
package com.app.doc;

import com.hg.util.ValueConverter;

import java.io.OutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelExporter extends DocExporter
{
    public ExcelExporter()
    {
        super(null, null);
    }

    public void fillWorkbook(DocData doc, HSSFWorkbook workbook) throws Exception
    {
        // The inherited document, workbook and sheet fields are set before any inherited fill or
        // paint call below runs.
        document = doc;
        this.workbook = workbook;

        List sheets = ElementFactory.getSheets(doc);

        for (int i = 0; i < sheets.size(); i++)
        {
            Sheet sheetDef = (Sheet) sheets.get(i);

            sheet = workbook.createSheet(sheetDef.name);

            PageLayout page = doc.getPageContext();
            sheet.getHeader().setLeft(doc.getAttr("title"));

            // Landscape only when the width strictly exceeds the height; a square page stays
            // portrait.
            sheet.getPrintSetup().setLandscape(page.width > page.height);

            // The quotient keeps its fraction, so 144 gives 1.5 and 72 gives 0.75.
            sheet.setMargin(HSSFSheet.TopMargin,
                    (page.getTopMargin() / 96.0f));
            sheet.setMargin(HSSFSheet.BottomMargin,
                    (page.getBottomMargin() / 96.0f));
            sheet.setMargin(HSSFSheet.LeftMargin,
                    (page.getLeftMargin() / 96.0f));
            sheet.setMargin(HSSFSheet.RightMargin,
                    (page.getRightMargin() / 96.0f));

            // One row is created for each comma-separated entry, from row 0 upward, with its
            // height multiplied by 16: "20,30" gives rows 0 and 1 with heights 320 and 480.
            String[] heights = sheetDef.rowHeights.split(",");

            for (int j = 0; j < heights.length; j++)
            {
                HSSFRow row = sheet.createRow(j);
                row.setHeight((short) (ValueConverter.parseInt(heights[j]) * 16));
            }

            // Column widths work the same way with a factor of 36, so an entry of 100 becomes
            // 3600.
            String[] widths = sheetDef.columnWidths.split(",");

            for (short j = 0; j < widths.length; j++)
            {
                sheet.setColumnWidth(j,
                        (short) (ValueConverter.parseInt(widths[j]) * 36));
            }

            for (int j = 0; j < sheetDef.children.size(); j++)
            {
                Cell cell = (Cell) sheetDef.children.get(j);

                if (cell.rowSpan > 1 || cell.colSpan > 1)
                {
                    // The merged range is inclusive at both ends: a cell at row 2, column 1,
                    // spanning 3 rows and 2 columns, covers rows 2 to 4 and columns 1 to 2.
                    int row1 = cell.gridRow;
                    int col1 = cell.gridCol;
                    int row2 = cell.gridRow + cell.rowSpan - 1;
                    int col2 = cell.gridCol + cell.colSpan - 1;
                    fillRect(row1, col1, row2, col2);

                    // Every position in the span is painted with the same inner element, which
                    // makes six calls for the 3 by 2 example.
                    for (int rr = 0; rr < cell.rowSpan; rr++)
                    {
                        for (int cc = 0; cc < cell.colSpan; cc++)
                        {
                            paintCell(cell.getInnerElement(), cell.gridRow + rr,
                                    cell.gridCol + cc);
                        }
                    }
                }
                else
                {
                    paintCell(cell.getInnerElement(), cell.gridRow, cell.gridCol);
                }

                // The label is placed only at the top-left position, after painting, with the
                // inner element's toString as its text.
                if (isSimpleCell(cell.getInnerElement()))
                {
                    paintLabel(cell.getInnerElement(), cell.gridRow, cell.gridCol,
                            cell.getInnerElement().toString());
                }
            }
        }
    }

    public static void export2(DocData doc, OutputStream out)
        throws Exception
    {
        HSSFWorkbook workbook = new HSSFWorkbook();
        new ExcelExporter().fillWorkbook(doc, workbook);
        workbook.write(out);
        // The caller's stream is closed here and cannot be written to afterwards.
        out.close();
    }
}
