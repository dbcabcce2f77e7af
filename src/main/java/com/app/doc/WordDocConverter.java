/*
 * Converts a Word binary document, read with POI HWPF, into a DocData tree. convert resets the
 * per-document list state and walks the document range with convertParagraphs, which turns each
 * paragraph into a Group of TextRun2 and ImageNode children. Table paragraphs go to convertTable,
 * which builds a Sheet of Cells and fills each cell by calling convertParagraphs again on the
 * cell's range. List labels come from listLabel, which changes ListLevel counters and remembers
 * the last level used by each list in lastLevels, so paragraphs must be converted in document
 * order. Twip measurements are divided by twipsPerChar throughout.
 */
package com.app.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.poi.hdf.extractor.util.NumberFormatter;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.ListLevel;
import org.apache.poi.hwpf.model.ListTables;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;

import com.sollatec.swing.FontFactory;
import com.hg.util.StringUtil;

public class WordDocConverter {
    private ListTables listTables;
    /**
     * Divisor that turns twips into output units, so an indent of 720 twips becomes 48; it is
     * static but read through this.
     */
    private static int twipsPerChar = 15;
    /**
     * Scratch slots for the up to nine list levels named by the current number text; entries stay
     * from earlier labels, so later calls can still reset them to 1.
     */
    private ListLevel[] levels = new ListLevel[9];
    /**
     * Deepest placeholder index of the previous label in the current list; listLabel reloads it
     * from lastLevels on every call.
     */
    private int lastLevel = -1;
    private Map lastLevels = new HashMap(); // last label level of each list (lsid)
    /**
     * The list state is cleared first, so a reused converter starts numbering afresh for each
     * document. In single-page mode convertParagraphs stops early. The box's children become the
     * document sections only after finishBox, and the summary information is read last.
     */
    public DocData convert(InputStream source, Map environmentMap)
    throws Exception {
        DocData target = new DocData();
        HWPFDocument doc = new HWPFDocument(source);
        this.listTables = doc.getListTables();
        this.lastLevel = -1;
        this.lastLevels.clear();
        PicturesTable pictures = doc.getPicturesTable();
        Range range = doc.getRange();
        Box box = new Box(target);
        this.convertParagraphs(range, pictures, box, true,
                ElementFactory.isSinglePage(environmentMap));
        ElementFactory.finishBox(box);
        target.sections.addAll(box.children);
        SummaryReader.read(target, doc.getSummaryInformation());
        return target;
    }

    /**
     * Returns the same box it was given, with one child per paragraph or table. tablesOn is false
     * when converting a cell's range, so paragraphs there are treated as plain paragraphs.
     */
    private Box convertParagraphs(Range range, PicturesTable pictures, Box box,
            boolean tablesOn, boolean preview) throws IOException {
        int numParagraphs = range.numParagraphs();
        boolean lastWasInTable = false;
        for (int i = 0; i < numParagraphs; i++) {
            Paragraph paragraph;
            // A paragraph that fails to load is skipped without a trace.
            try {
                paragraph = range.getParagraph(i);
            } catch (Exception ex) {
                continue;
            }
            // In preview mode only indices 0 through 50 are converted.
            if (preview && i > 50)
                return box;
            // A table covers many consecutive paragraphs, so only the first one converts the whole
            // table and the rest are skipped until a non-table paragraph clears the flag. If
            // conversion fails, the table is dropped but the flag is still set.
            if (paragraph.isInTable() && tablesOn) {
                if (!lastWasInTable) {
                    try {
                        Table table = range.getTable(paragraph);
                        Object table2 = this.convertTable(box.context,
                                pictures, table);
                        box.children.add(table2);
                    } catch (Exception ex) {
                    }
                    lastWasInTable = true;
                }
                continue;
            }

            lastWasInTable = false;

            Group group = new Group(box.context);
            group.pageBreak = paragraph.pageBreakBefore();
            // Style indexes 0 to 3 become the heading level; other styles keep the Group default.
            if (paragraph.getStyleIndex() < 4)
                group.level = paragraph.getStyleIndex();
            // Justification 1 centres and 2 right-aligns; any other value keeps the default
            // alignment.
            if (paragraph.getJustification() == 1)
                group.align = "center";
            else if (paragraph.getJustification() == 2)
                group.align = "right";
            box.children.add(group);
            group.spaceBefore = 4;
            group.indent = paragraph.getIndentFromLeft() / this.twipsPerChar;
            if (group.indent < 0)
                group.indent = 0;

            int fli = paragraph.getFirstLineIndent();

            // A positive first-line indent becomes one leading tab per 420 twips, so 900 gives two
            // tabs; under 420 adds an empty run.
            if (fli > 0) {
                TextRun2 tr2 = new TextRun2(box.context);
                int n = fli / 420;
                tr2.text = StringUtil.repeat("\t", n);
                group.children.add(tr2);
            }

            int n = paragraph.numCharacterRuns();
            for (int j = 0; j < n; j++) {
                CharacterRun cr = paragraph.getCharacterRun(j);
                if (j == 0) {
                    // Only the first run's font size is used, and the integer division truncates
                    // first: 624 spacing and size 24 give 2 * 16 = 32, while 200 gives 0, which is
                    // raised to 4.
                    if (paragraph.getSpacingBefore() > 0) {
                        group.spaceBefore = paragraph.getSpacingBefore() / 312
                                * (cr.getFontSize() * 2 / 3);
                        if (group.spaceBefore < 4)
                            group.spaceBefore = 4;
                    }
                }

                // Pictures become data-URI images. If the width or height is unknown (-1), the
                // node sizes itself and then goes back to normal mode. An image wider than the
                // page minus the indent is scaled down proportionally; with a page of 600 and no
                // indent, 1200x400 becomes 600x200. The height is computed before the width is
                // overwritten.
                if (pictures.hasPicture(cr)) {
                    ImageNode ie2 = new ImageNode(box.context);
                    Picture p = pictures.extractPicture(cr, true);
                    ie2.source = this.encodeImage(p.getContent());
                    ie2.width = p.getWidth();
                    ie2.height = p.getHeight();
                    if ((ie2.width != -1) && (ie2.height != -1)) {
                    } else {
                        ie2.sizeMode = "autosize";
                        ie2.adjustSize();
                        ie2.sizeMode = "normal";
                    }
                    double pw = box.context.getPageLayout().getWidth();
                    if (ie2.width > pw - group.indent) {
                        ie2.height = (int) (ie2.height * ((pw - group.indent) / ie2.width));
                        ie2.width = (int) (pw - group.indent);
                    }
                    group.children.add(ie2);
                    group.align = "center";
                } else if (!cr.isSpecialCharacter()) {
                    // After control characters are stripped, runs that hold only a bare CR, are
                    // empty, or hold field instruction text (table of contents, internal
                    // hyperlink, page reference, shape) are left out.
                    String text = stripControlChars(cr.text());
                    String ts = text.trim();
                    boolean addRunIt = true;
                    if (text.equals("\r") || (text.length() == 0))
                        addRunIt = false;
                    else if (ts.startsWith("TOC \\o"))
                        addRunIt = false;
                    else if (ts.startsWith("HYPERLINK \\l \"")
                            && text.endsWith("\""))
                        addRunIt = false;
                    else if (ts.startsWith("PAGEREF _Toc") && text.endsWith("\\h "))
                        addRunIt = false;
                    else if (ts.startsWith("SHAPE  \\* MERGEFORMAT"))
                        addRunIt = false;

                    if (addRunIt) {
                        TextRun2 tr2 = new TextRun2(box.context);
                        tr2.setText(text);
                        // Remove the trailing \r
                        if (tr2.text.endsWith("\r"))
                            tr2.text = tr2.text.substring(0, tr2.text.length() - 1);
                        int style = 0;
                        if (cr.isBold())
                            style |= Font.BOLD;
                        if (cr.isItalic())
                            style |= Font.ITALIC;
                        // -1 leaves the run's default colour. Otherwise the packed value is read
                        // with its red and blue bytes swapped, so they are exchanged back here.
                        if (cr.getIco24() != -1) {
                            Color color = new Color(cr.getIco24());
                            tr2.color = new Color(color.getBlue(),
                                    color.getGreen(), color.getRed());
                        }
                        tr2.shadow = cr.isShadowed();
                        // Font size is scaled by two thirds in integer arithmetic, so 24 becomes
                        // 16.
                        tr2.font = FontFactory.createFont(cr.getFontName(), style,
                                cr.getFontSize() * 2 / 3);

                        // Index 1 marks the run as superscript and halves its font size; index 2
                        // only halves the size, and verticalAlign stays unset.
                        if (cr.getSubSuperScriptIndex() == 1) {
                            tr2.verticalAlign = "super";
                            tr2.font = new Font(tr2.font.getName(), tr2.font
                                    .getStyle(), tr2.font.getSize() / 2);

                        } else if (cr.getSubSuperScriptIndex() == 2)
                            tr2.font = new Font(tr2.font.getName(), tr2.font
                                    .getStyle(), tr2.font.getSize() / 2);
                        // Any nonzero underline code becomes a single underline, and text marked
                        // deleted is drawn struck through like strikethrough text.
                        tr2.underline = (cr.getUnderlineCode() > 0) ? 1 : 0;
                        tr2.strike = cr.isMarkedDeleted()
                                || cr.isStrikeThrough()
                                || cr.isDoubleStrikeThrough();
                        tr2.shadow = cr.isShadowed();
                        group.children.add(tr2);
                    }
                }
            }
            // The label is added after the runs so it can be prefixed to the first text run. If
            // the group is empty or starts with an image, a new run is inserted at the front
            // instead. An ilfo of 0 means the paragraph is not in a list.
            if ((listTables != null) && (paragraph.getIlfo() > 0)) {
                String s2 = listLabel(listTables, paragraph);
                if (s2.length() > 0) {
                    if ((group.children.size() > 0)
                            && (group.children.get(0) instanceof TextRun2)) {
                        TextRun2 tr2 = (TextRun2) group.children.get(0);
                        tr2.text = s2 + tr2.text;
                    } else {
                        TextRun2 tt = new TextRun2(group.context);
                        tt.text = s2;
                        group.children.add(0, tt);
                    }
                }
            }
        }
        return box;
    }

    /**
     * Returns an empty string if reading or encoding the image throws.
     */
    private String encodeImage(byte[] bytes) {
        try {
            Image image = ImageIO.read(new ByteArrayInputStream(bytes));
            return GraphicsUtil.toDataUri(image);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns a Group that wraps one Sheet. Row heights and column widths are passed to the Sheet
     * as comma-separated strings, and column widths come from the first row only. The DocData
     * argument is the context for the new nodes.
     */
    private Object convertTable(DocData doc, PicturesTable pics, Table table)
            throws IOException {
        Group g = new Group(doc);
        g.spaceBefore = 4;
        Sheet ss = new Sheet(doc);
        TableCell cell;
        TableRow row;
        // Holds the row heights first and is then cleared and reused for the column widths.
        StringBuffer rowHeightsText = new StringBuffer();
        int totalWidth = 0;
        int totalHeight = 0;

        // Calculate the column widths from the first row
        int rowCount = table.numRows();
        ArrayList columns = new ArrayList();
        int edges[] = columnEdges(table);
        for (int r = 0; r < rowCount; r++) {
            row = table.getRow(r);
            if (r > 0)
                rowHeightsText.append(",");
            // A height of 360 twips gives 24; a row without a positive height also gets 24.
            if (row.getRowHeight() > 0) {
                rowHeightsText.append(row.getRowHeight() / this.twipsPerChar);
                totalHeight += row.getRowHeight() / this.twipsPerChar;
            } else {
                rowHeightsText.append(24); // default
                totalHeight += 24;
            }
            int col = 0;
            int cellCount = row.numCells();
            for (int i = 0; i < cellCount; i++) {
                cell = row.getCell(i);
                // A continuation cell of a vertical merge produces no Cell, but it still moves col
                // past its grid columns so the next cells land in the right place.
                if ((cell.isVerticallyMerged())
                        && (!cell.isFirstVerticallyMerged())) {
                    // skip this cell
                    col += this.cellColumnSpan(edges, col, cell);
                    continue;
                }

                Cell c2 = new Cell(doc);
                c2.sizeMode = "autoheight";
                c2.gridRow = r;
                c2.gridCol = col;
                int n = this.cellColumnSpan(edges, col, cell);
                col += n;
                if (n > 1)
                    c2.colSpan = n;

                int rows = this.rowSpan(table, edges, r, i, cell);
                if (rows > 1)
                    c2.rowSpan = rows;

                // Cell contents are converted with tables turned off; any error leaves the cell
                // partly filled or empty.
                try {
                    this.convertParagraphs(cell, pics, c2, false, false);
                } catch (Throwable t) {
                }

                // Widths are taken from row 0 only; a 1800-twip cell over two grid columns adds
                // 120 to the total and 60 to each column.
                if (r == 0) {
                    totalWidth += cell.getWidth() / this.twipsPerChar;
                    if (n > 1) {
                        int w = cell.getWidth() / this.twipsPerChar / n;
                        for (int k = 0; k < n; k++)
                            columns.add(new Integer(w));
                    } else {
                        columns.add(new Integer(cell.getWidth()
                                / this.twipsPerChar));
                    }
                }
                ss.children.add(c2);
            }
        }
        ss.rowHeights = rowHeightsText.toString();
        rowHeightsText.setLength(0);
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0)
                rowHeightsText.append(",");
            rowHeightsText.append(columns.get(i));
        }
        ss.columnWidths = rowHeightsText.toString();
        g.children.add(ss);
        ss.width = totalWidth;
        // Widths and heights are set before layout; the temporary autoheight mode lets adjustSize
        // fit the height to the content before normal mode is restored.
        ss.layout();
        ss.sizeMode = "autoheight";
        ss.adjustSize();
        ss.sizeMode = "normal";
        return g;
    }

    /**
     * Removes ISO control characters except tab, CR and LF, which later steps use for tabs and for
     * trimming line ends.
     */
    private static String stripControlChars(String src) {
        StringBuffer target = new StringBuffer();
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if ((!Character.isISOControl(c)) || (c == '\t') || (c == '\r')
                    || (c == '\n'))
                target.append(c);
        }
        return target.toString();
    }

    /**
     * Build the column divisions.
     */
    static int[] columnEdges(Table table) {
        // A TreeSet sorts and deduplicates the left and right edges of every cell in every row;
        // cells spanning 0–1000 and 1000–2500 give [0, 1000, 2500], and each adjacent pair is one
        // grid column.
        Set edges = new TreeSet();
        for (int i = 0; i < table.numRows(); i++) {
            TableRow row = table.getRow(i);
            for (int j = 0; j < row.numCells(); j++) {
                TableCell cell = row.getCell(j);
                edges.add(new Integer(cell.getLeftEdge()));
                edges.add(new Integer(cell.getLeftEdge() + cell.getWidth()));
            }
        }
        Object[] objs = edges.toArray(new Integer[edges.size()]);
        int[] vals = new int[objs.length];
        for (int i = 0; i < objs.length; i++)
            vals[i] = ((Integer) objs[i]).intValue();
        return vals;
    }

    /**
     * Counts the edges from index col that lie before the cell's right edge. With edges [0, 1000,
     * 2500], col 0 and a right edge of 2500, this gives 2. It relies on the right edge being
     * present in edges, which columnEdges ensures, so the loop stops there.
     */
    protected int cellColumnSpan(int[] edges, int col, TableCell cell) {
        int n = 0;
        int endAt = cell.getLeftEdge() + cell.getWidth();
        for (int i = col; edges[i] < endAt; i++)
            n++;
        return n;
    }

    /**
     * Only the first cell of a vertical merge can span rows. Each later row that has at least one
     * non-continuation cell with a nonzero span is tested at index col: if that cell is a
     * continuation, the span grows, otherwise the scan stops. A row with no such cell neither
     * counts nor stops the scan, and a row with fewer cells than col ends it.
     */
    protected int rowSpan(Table table, int[] edges, int row, int col,
            TableCell cell) {
        int span = 1;
        if (!cell.isFirstVerticallyMerged())
            return span;
        int rowCount = table.numRows();
        boolean found;
        for (int i = row + 1; i < rowCount; i++) {
            TableRow row2 = table.getRow(i);
            if (col >= row2.numCells())
                return span;

            // Look for a cell in this row that is not a merged continuation
            found = false;
            int column = 0;
            int nn = row2.numCells();
            for (int k = 0; k < nn; k++) {
                TableCell cell2 = row2.getCell(k);
                if ((cell2.isVerticallyMerged())
                        && (!cell2.isFirstVerticallyMerged())) {
                    // Skip
                    column += cellColumnSpan(edges, column, cell2);
                } else {
                    int n = cellColumnSpan(edges, column, cell2);
                    column += n;
                    if (n != 0) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                TableCell cell2 = row2.getCell(col);
                if ((cell2.isVerticallyMerged())
                        && (!cell2.isFirstVerticallyMerged()))
                    span++;
                else
                    break;
            }
        }
        return span;
    }

    public String listLabel(ListTables listTables, Paragraph paragraph)
    {
        // The override gives the list id, and the level saved for that list is restored, so
        // separate lists keep separate numbering.
        int lsid = listTables.getOverride(paragraph.getIlfo()).getLsid();
        Integer last = (Integer) lastLevels.get(Integer.valueOf(lsid));
        lastLevel = last != null ? last.intValue() : -1;
        ListLevel level = listTables.getLevel(lsid, paragraph.getIlvl());
        // A missing level or number text, or an exception while reading them, gives no label.
        try {
            if (level == null)
                return "";
            if (level.getNumberText() == null)
                return "";
        } catch (Exception ex) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        char[] chars = level.getNumberText().toCharArray();
        ListLevel ll1;
        int i2 = -1;
        // Characters below tab are placeholders naming a level (0 to 8). i2 ends at the
        // placeholder count minus one, which is used as this label's depth.
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c < '\t') {
                ll1 = listTables.getLevel(lsid, c);
                i2 += 1;
                levels[i2] = ll1;
            }
        }
        if (i2 >= 0) {
            // If the label is not deeper than the previous label in this list, the counter at its
            // depth advances; deeper levels are reset to 1. For example, "\0.\1." after another
            // depth-1 label advances level 1. The first label of a list uses startAt unchanged.
            if (i2 <= lastLevel) {
                levels[i2].setStartAt(levels[i2].getStartAt() + 1);
            }
            for (int i = i2 + 1; i < levels.length; i++) {
                if (levels[i] != null)
                    levels[i].setStartAt(1);
            }
            lastLevel = i2;
            lastLevels.put(Integer.valueOf(lsid), Integer.valueOf(i2));
        }
        // Each placeholder is replaced by its level's current counter, formatted with this
        // paragraph level's number format; other characters are copied as they are, and a trailing
        // space separates the label from the text.
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c < '\t') {
                int n1 = listTables.getLevel(lsid, c).getStartAt();
                sb.append(NumberFormatter.getNumber(n1, level.getNumberFormat()));
            } else {
                sb.append(c);
            }
        }
        sb.append(" ");
        return sb.toString();
    }
}
