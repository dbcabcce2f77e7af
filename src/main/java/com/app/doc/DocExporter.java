/*
 * Exports a DocData document to an Excel workbook through Apache POI's HSSF classes. export
 * creates the workbook, runs the inherited layout() and writes the result. The protected hooks
 * turn positions into sheets, row heights, column widths, merged regions, styled cells and PNG
 * pictures. onRowStart sets the shared sheet field that every other hook writes to, so it must run
 * first. Fonts, styles and palette colours are cached by their settings, so equal settings reuse
 * one workbook object.
 */
package com.app.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

public class DocExporter
    extends TableLayout {
  protected HSSFWorkbook workbook;
  protected HSSFSheet sheet;
  private HashMap fontCache = new HashMap();
  private HSSFPatriarch drawing;
  private HSSFSheet drawingSheet;
  private HashMap colorIndex = new HashMap();
  private ArrayList paletteColors;
  private HashMap cellStyles = new HashMap();
  private HashMap labelStyles = new HashMap();

  public DocExporter(DocData doc, HSSFWorkbook workbook) {
    super(doc);
    this.workbook = workbook;
  }

  /**
   * Here row selects a sheet: an existing sheet at that index is reused, and when getSheetAt
   * throws a new one is created, so index 0 becomes "sheet1". The page turns landscape when it is
   * wider than it is tall.
   */
  protected void onRowStart(int row) {
    try {
      sheet = workbook.getSheetAt(row);
    }
    catch (Exception exx) {
      sheet = workbook.createSheet(new StringBuffer("sheet").append(row + 1).
                                   toString());
    }
    PageLayout pl = doc.getPageContext();
    sheet.getHeader().setLeft(doc.getAttr("title"));
    sheet.getPrintSetup().setLandscape(pl.width>pl.height);
    // Margin indexes 0-3 are left, right, top, bottom. The value is divided by 96 and keeps its
    // fraction, so 90 gives 0.9375 and 200 gives about 2.08.
    sheet.setMargin((short) 2, (pl.getTopMargin() / 96.0f));
    sheet.setMargin((short) 3, (pl.getBottomMargin() / 96.0f));
    sheet.setMargin((short) 0, (pl.getLeftMargin() / 96.0f));
    sheet.setMargin((short) 1, (pl.getRightMargin() / 96.0f));

  }

  protected void onRowGap(int row, int y) {
    if (y < 0)
      y = 0;

    HSSFRow hRow = sheet.createRow(row);
    // The height is y times 16, so a gap of 20 gives 320.
    hRow.setHeight( (short) (y < 0 ? 0 : y * 16));
  }

  protected void onColumnGap(int col, int x) {
    // The width is x times 36 and negative x gives 0, so a gap of 100 gives 3600.
    sheet.setColumnWidth( (short) col, (short) (x < 0 ? 0 : x * 36));
  }

  protected void fillRect(int startRow, int startCol, int endRow, int endCol) {
    // Both corners are inclusive, so rows 1 to 3 and columns 0 to 2 merge into one 3 by 3 region.
    sheet.addMergedRegion(new Region(startRow, (short) startCol, endRow,
                                     (short) endCol));
  }

  protected void paintItem(Box item, Rectangle bounds) throws Exception {
    BufferedImage tpImag = new BufferedImage(doc.scaleUp(item.width) + 1,
                                             doc.scaleUp(item.height) + 1,
                                             BufferedImage.TYPE_INT_ARGB);
    boolean hasImage = true;
    if (item instanceof ImageNode) {
      Graphics2D g2 = tpImag.createGraphics();
      ( (ImageNode) item).paintContent(g2);
      // An ImageNode paints only its content, and one with an empty source adds no picture.
      hasImage = ( (ImageNode) item).source.length() > 0;
    }
    else {
      // the fill colour and outline too, as the page draws them
      Graphics2D g2 = tpImag.createGraphics();
      java.awt.Shape shape = item.paintWithBackground(g2);
      item.paintContent(g2);
      item.paintBorder(g2, shape);
    }
    if (hasImage) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      ImageIO.write(tpImag, "png", stream);
      // 1023 and 255 are the largest column and row offsets HSSF allows, so the picture reaches
      // the far corner of its end cell. width and height therefore act as the end column and end
      // row plus one: x 2 with width 5 ends in column 4.
      HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 1023, 255,
          (short) bounds.x, bounds.y,
          (short) (bounds.width - 1), bounds.height - 1);
      anchor.setAnchorType(3);
      HSSFPatriarch drawing = getDrawing(this.sheet);
      HSSFPicture image = drawing.createPicture(anchor,
          workbook.addPicture(stream.toByteArray(),
                              HSSFWorkbook.PICTURE_TYPE_PNG));
    }
  }


  protected void paintLabel(Box item, final int row, final int col,
                            final String caption) {
    HSSFCell cell = getOrCreateCell(sheet, row, col);
    HSSFCellStyle style = cell.getCellStyle();
    // Styling comes only from the first run of the first group, and only when it has text. It
    // changes a copy of the cell's style, shared by cells with the same style, alignment and font.
    if (item.children.size() > 0) {
      Group grp = (Group) item.children.get(0);
      if (grp.children.size() > 0) {
        TextRun2 run = (TextRun2) grp.children.get(0);
        if (run.text.length() > 0) {
          HSSFFont font = getFont(run.font, run.underline > 0, run.color);
          String labelKey = new StringBuffer().append(style.getIndex()).append(",")
              .append(grp.align).append(",").append(font.getIndex()).toString();
          HSSFCellStyle labelStyle = (HSSFCellStyle) labelStyles.get(labelKey);
          if (labelStyle == null) {
            labelStyle = workbook.createCellStyle();
            labelStyle.cloneStyleFrom(style);
            labelStyles.put(labelKey, labelStyle);
          }
          style = labelStyle;
          cell.setCellStyle(style);
          if (grp.align.equals("right")) {
            style.setAlignment( (short) 3);
          }
          else if (grp.align.equals("center")) {
            style.setAlignment( (short) 2);
          }
          else
            style.setAlignment( (short) 1);
          style.setFont(font);
          style.setWrapText(true) ;
        }
      }

    }
    // A caption that Double.valueOf accepts, such as "12.5", is stored as a number, and one that
    // throws, such as "abc", is stored as rich text. Double.valueOf also trims spaces and accepts
    // "NaN".
    try {
      Double.valueOf(caption);
      cell.setCellValue(Double.valueOf(caption).doubleValue());
    }
    catch (Exception exx) {
      HSSFRichTextString rts = new HSSFRichTextString(caption);
      cell.setCellValue(rts);
    }

  }

  /**
   * Each combination of AWT font text, underline flag and colour creates one workbook font.
   */
  private HSSFFont getFont(Font f, boolean underline, Color color) {
    String key = new StringBuffer().append(f).append(",").append(underline).
        append(",").append(color).toString();
    HSSFFont hf = (HSSFFont) fontCache.get(key);
    if (hf == null) {
      hf = workbook.createFont();
      // The size is divided by 1.2 and truncated before doc.scaleUp, so sizes 12 and 13 both
      // become 10.
      hf.setFontHeightInPoints( (short) doc.scaleUp( (int) (f.getSize() / 1.2)));
      hf.setFontName(f.getName());
      hf.setItalic(f.isItalic());
      if (underline) {
        hf.setUnderline( (byte)1);// single underline
      }
      if (f.isBold()) {
        hf.setBoldweight( (short)700);
      }
      if (color != null)
        hf.setColor(getColorIndex(workbook, color));
      fontCache.put(key, hf);
    }
    return hf;
  }

  protected void paintCell(Box cell, int row, int col) {
    HSSFCell hCell = getOrCreateCell(sheet, row, col);
    // Cells with the same alignment, fill and border share one style.
    String styleKey = new StringBuffer().append(cell.verticalAlign).append(",")
        .append(cell.fillColor).append(",").append(cell.borderColor).append(",")
        .append(cell.borderWidth).append(",").append(cell.borderStyle).toString();
    // On a cache hit the cell only takes the shared style.
    HSSFCellStyle cStyle = (HSSFCellStyle) cellStyles.get(styleKey);
    if (cStyle != null) {
      hCell.setCellStyle(cStyle);
      return;
    }
    cStyle = workbook.createCellStyle();
    if (cell.verticalAlign.equals("bottom"))
      cStyle.setVerticalAlignment( (short) 2);
    else if (cell.verticalAlign.equals("center"))
      cStyle.setVerticalAlignment( (short) 1);
    else
      cStyle.setVerticalAlignment( (short) 0);

    if (cell.fillColor != null) {
      cStyle.setFillPattern( (short) 1);
      cStyle.setFillForegroundColor(getColorIndex(workbook,cell.fillColor) ) ;
    }

    // A width over 1 picks 9 or 5, otherwise 7 or BORDER_THIN; the first of each pair applies to
    // any borderStyle other than "0". With no borderColor, width and style are ignored.
    if (cell.borderColor != null) {
      int bstyle;
      if(cell.borderWidth > 1){
        if(!cell.borderStyle.equals("0"))
          bstyle=9;
          else
            bstyle=5;
      }else{
        if(!cell.borderStyle.equals("0"))
          bstyle=7;
          else
            bstyle=HSSFCellStyle.BORDER_THIN;
      }


      cStyle.setLeftBorderColor(getColorIndex(workbook,cell.borderColor) );
      cStyle.setBorderLeft( (short) bstyle );
      cStyle.setRightBorderColor(getColorIndex(workbook,cell.borderColor)  );
      cStyle.setBorderRight( (short) bstyle );

      cStyle.setTopBorderColor(getColorIndex(workbook,cell.borderColor)  );
      cStyle.setBorderTop( (short) bstyle );
      cStyle.setBottomBorderColor(getColorIndex(workbook,cell.borderColor)  );
      cStyle.setBorderBottom( (short) bstyle );
    }
    cellStyles.put(styleKey, cStyle);
    hCell.setCellStyle(cStyle);
  }

  private HSSFPatriarch getDrawing(HSSFSheet sheet) {
    // Only the last sheet's patriarch is kept, so going back to an earlier sheet creates a new
    // one. Calling createDrawingPatriarch again on the same sheet would remove the drawings
    // already on it.
    if (drawingSheet != sheet || drawing == null) {
      drawing = sheet.createDrawingPatriarch();
      drawingSheet = sheet;
    }
    return drawing;
  }

  /**
   * Each new colour takes the next index from a list built once from HSSFColor.getIndexHash and
   * overwrites that palette slot with its RGB. Because the list follows HashMap key order, which
   * built-in colour gets replaced is not fixed. Once every index is taken, further new colours
   * return 0 and are not cached.
   */
  private short getColorIndex(HSSFWorkbook workbook, Color color) {
    HSSFPalette palette = workbook.getCustomPalette();
    if (colorIndex.containsKey(color)) {
      return ( (Short) colorIndex.get(color)).shortValue();
    }
    else {
      if (paletteColors == null) {
        paletteColors = new ArrayList();
        HashMap ix = new HashMap();
        ix.putAll(HSSFColor.getIndexHash());
        paletteColors.addAll(ix.keySet());
      }
      if (paletteColors.size() > colorIndex.size()) {
        Integer ii = (Integer) paletteColors.get(colorIndex.size());
        Short index = new Short(ii.shortValue());
        palette.setColorAtIndex(index, (byte) color.getRed(),
                                (byte) color.getGreen(),
                                (byte) color.getBlue());
        colorIndex.put(color, index);
        return index.shortValue();
      }
      else
        return 0;

    }

  }

  /**
   * Existing rows and cells are reused, so values and styles already set on them stay.
   */
  private static HSSFCell getOrCreateCell(HSSFSheet sheet, int rowIdx,
                                          int colIdx) {
    HSSFRow row = sheet.getRow(rowIdx);
    if (row == null) {
      row = sheet.createRow(rowIdx);
    }

    HSSFCell cell = row.getCell( (short) colIdx);
    if (cell == null) {
      cell = row.createCell( (short) colIdx);
    }
    return cell;
  }

  public static void export(DocData doc, OutputStream stream) throws Exception {
    HSSFWorkbook workbook = new HSSFWorkbook();
    DocExporter exporter = new DocExporter(doc, workbook);
    exporter.layout();
    workbook.write(stream);
    stream.close();
  }

}
