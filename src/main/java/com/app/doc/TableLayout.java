/*
 * Turns each page's laid-out boxes and table sheets into a grid of rows and columns and reports
 * that grid through protected hook methods, which are empty in this class. layout walks the pages
 * in order. For each page, collectBounds and collectTableCellsClipped add boxes with their
 * absolute edges to a shared cells list and add the edges to the xvals and yvals sets. The sorted
 * distinct edges become grid lines, and the distances between neighbouring lines are reported as
 * column widths and row heights. Each collected box is then mapped to the range of lines its edges
 * fall on, and computeCellRect places sheet cells from their parsed widths, heights and spans.
 */
package com.app.doc;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class TableLayout extends BaseLayout{
    
  public TableLayout(DocData doc){
      super(doc, false, false);
  }
  
  /**
   * Shared Graphics2D from Renderer, used here only to measure text runs and to lay out lines.
   */
  private Graphics2D getGraphics(){
    return Renderer.graphics;
  }
  
  /**
   * Receives the inclusive rows and columns covered by one spanning cell, after paintCell has been
   * called for each position in that range.
   */
  protected void fillRect(int row, int col, int row2, int col2){
    
  }
  
  /**
   * Called only for cells that isSimpleCell accepts, with the cell's top-left grid row and column
   * and the text that TextExtractor pulls from it.
   */
  protected void paintLabel(Box box, int row, int col, String label){
    
  }

  /**
   * Called once, after every page has been processed.
   */
  protected void onLayoutEnd(){
    
  }
  
  /**
   * Called once per page, despite its name, after all of that page's cells have been reported.
   */
  protected void onRowEnd(int page){
    
  }
  
  /**
   * Called once per page, before anything on that page is collected.
   */
  protected void onRowStart(int page){
    
  }
  
  /**
   * Returns true only when the box has at least one child, every child is a Group, and every
   * member of those Groups is a TextRun2. For example, one Group holding two runs passes, but a
   * Group containing a Box fails. An empty Group does not cause a failure.
   */
  protected boolean isSimpleCell(Box box){
    for(int i = 0; i < box.children.size(); i++){
      if(!(box.children.get(i) instanceof Group))
         return false;
      Group group = (Group)box.children.get(i);
      
      for(int j = 0; j < group.children.size(); j++){
        if(!(group.children.get(j) instanceof TextRun2))
           return false;
      }
    }
    if(box.children.size() == 0)
        return false;
    return true;
  }
  
  protected void paintCell(Box box, int row, int col){
    
  }
  
  /**
   * framex holds grid indices rather than pixels: x and y are the first column and row, and width
   * and height are the indices of the right and bottom grid lines. The same Rectangle is reused
   * for every cell.
   */
  protected void paintItem(Box box, Rectangle bounds) throws Exception{
    
  }
  
  /**
   * col counts from zero for the space between the first two x grid lines, and gap is the distance
   * between those lines.
   */
  protected void onColumnGap(int col, int gap){
    
  }
  
  protected void onRowGap(int row, int gap){
    
  }
  
  /**
   * Reports the counts of distinct y and x edges before 0 may be prepended to either list, so it
   * can report one line fewer than the gaps that follow.
   */
  protected void onGridSize(int rows, int cols){
    
  }
  
  public void layout() throws Exception{
    HashSet xvals = new HashSet();
    HashSet yvals = new HashSet();
    ArrayList xlist = new ArrayList();
    ArrayList ylist = new ArrayList();
    // holds pairs: a box followed by its bounds (x, y, right, bottom)
    ArrayList cells = new ArrayList();

    for(int page = 0; page < doc.pageCount; page++){
        // The page number is 1-based and is set before any measuring is done for this page.
        doc.pageNo = page + 1;
        onRowStart(page);

        xvals.clear();
        yvals.clear();
        xlist.clear();
        ylist.clear();
        cells.clear();

        // Each page box supplies both the flowing lines and the child boxes that are scanned
        // below.
        Box box = (Box)boxes.get(page);
        ArrayList lines = box.getLines();
        
        // The off = 0 reset in the update clause is overwritten at once by line.topPad, so each
        // line starts its run from its own start; x is taken from line.topPad and y from
        // line.margin.
        for(int x = 0, off = 0; x < lines.size(); x++, off = 0){
            Line2 line = (Line2)lines.get(x);
            off = (int)(line.topPad / doc.scale);
            for(int y = 0; y < line.items.size(); y++){
                Object item = line.items.get(y);
                if(item instanceof TextRun2){
                     // Each text run is wrapped in a temporary Box holding a Group with that run,
                     // which isSimpleCell accepts. The box is 1.2 times the measured width, but
                     // off advances only by the measured width. A run measuring 50 therefore gets
                     // a box 60 wide, and the next item starts 50 further on.
                     Rectangle2D bounds = ((TextRun2)item).measure(getGraphics());
                     Box combo = new Box(doc);
                     combo.x = off;
                     combo.y = (int)(line.margin / doc.scale);
                     combo.width = (int)(bounds.getWidth() * 1.2);
                     combo.height = (int)(bounds.getHeight());
                     combo.content = null;
                     combo.link = ((TextRun2)item).link;
                     Group group = new Group(doc);
                     group.children.add(item);
                     combo.children.add(group);
                     // Using += to add a double to an int truncates the sum, so fractional widths
                     // are dropped at each step.
                     off += bounds.getWidth();
                     collectItem(cells, xvals, yvals, combo);
                }else{
                    if(item instanceof Box){
                        Box itemBox = (Box)item;
                        // The item's own x and y are overwritten here, placing it along the line.
                        itemBox.x = off;
                        itemBox.y = (int)(line.margin / doc.scale);
                        off += itemBox.width;
                        collectItem(cells, xvals, yvals, itemBox);
                    }
                }
            }
        }
        
        for(int x = 0; x < box.children.size(); x++){
            if(box.children.get(x) instanceof Sheet){
                Box sheet = (Box)box.children.get(x);
                int height = doc.getPageContext().getHeight();
                // Only sheet rows lying fully within the page height are kept. For example, if the
                // sheet top scales to 100 and the page is 800 high, rows scaled to 300 each cover
                // 100 to 400, 400 to 700 and 700 to 1000, so the third row is dropped.
                collectTableCellsClipped(cells, xvals, yvals, sheet, 0, 0, -doc.scaleUp(sheet.y), height);
            }else{
                // Other child boxes are collected with their full subtree and are not clipped.
                if(box.children.get(x) instanceof Box)
                   collectBounds(cells, xvals, yvals, (Box)box.children.get(x), 0, 0);
            }
        }

        // Copying the sets into lists and sorting them gives the distinct edges in ascending
        // order, and these edges are the grid lines.
        xlist.addAll(xvals);
        ylist.addAll(yvals);
        Collections.sort(xlist);
        Collections.sort(ylist);
        onGridSize(ylist.size(), xlist.size());



        int off = 0;
        // Prepending 0 makes the first gap start at the origin. Integer.equals compares by value.
        if(xlist.size() > 0 && !xlist.get(0).equals(new Integer(0))){
            xlist.add(0, new Integer(0));
        }

        // Each gap is the difference between neighbouring lines. For example, [0, 40, 100] gives
        // onColumnGap(0, 40) and onColumnGap(1, 60).
        for(int x = 0; x < xlist.size(); x++){
            if(x > 0){
              onColumnGap(x - 1, ((Integer)xlist.get(x)).intValue() - off);
            }
            off = ((Integer)xlist.get(x)).intValue();
        }



        off = 0;
        if(ylist.size() > 0 && !ylist.get(0).equals(new Integer(0))){
          ylist.add(0, new Integer(0));
        }

        for(int y = 0; y < ylist.size(); y++){
          if(y > 0){
            onRowGap(y - 1, ((Integer)ylist.get(y)).intValue() - off);
          }
          off = ((Integer)ylist.get(y)).intValue();
        }

        Rectangle framex = new Rectangle();
        // cells stores each box followed by its edge Rectangle, so the loop steps by two.
        for(int y = 0; y < cells.size(); y += 2){
            Box combo = (Box)cells.get(y);
            Rectangle bounds = (Rectangle)cells.get(y + 1);
            // Bounds x=40 with right edge 100 against [0, 40, 100] gives framex.x=1 and
            // framex.width=2, which is one column. The list is ascending and the right edge is at
            // least the left, so the left index is always set before the break on the right edge.
            for(int u = 0; u < xlist.size(); u++){
                if(bounds.x == ((Integer)xlist.get(u)).intValue()){
                    framex.x = (u);
                }
                if(bounds.width == ((Integer)xlist.get(u)).intValue()){
                    framex.width = (u);
                    break;
                }
            }
            for(int u = 0; u < ylist.size(); u++){
                if(bounds.y == ((Integer)ylist.get(u)).intValue()){

                    framex.y = (u);
                }
                if(bounds.height == ((Integer)ylist.get(u)).intValue()){
                    framex.height = (u);
                    break;
                }
            }
            // A cell spans only if it covers more than one column or row, has no ItemData child
            // and passes isSimpleCell.
            boolean span = true;
            if(framex.width - framex.x <= 1 && framex.height - framex.y <= 1){
                span = false;
            }else{
                for(int h = 0; h < combo.children.size(); h++){
                  if(combo.children.get(h) instanceof ItemData){
                    span = false;
                    break;
                  }
                }
            }

            if(span && !isSimpleCell(combo)){
              span = false;
            }

            if(span){
                // Every grid position in the range gets paintCell. fillRect then receives the
                // inclusive last row and column, one less than the edge indices.
                for(int rowx = framex.y; rowx < framex.height; rowx++){
                  for(int colx = framex.x; colx < framex.width; colx++){
                      paintCell(combo, rowx, colx);
                  }
                }
                fillRect(framex.y, (short)(framex.x), framex.height - 1, (short)(framex.width - 1));
            }else{
                // A non-spanning cell is reported only at its top-left position.
                paintCell(combo, framex.y, framex.x);
            }

            if(isSimpleCell(combo)){
                paintLabel(combo, framex.y, framex.x, TextExtractor.extractText(combo));
            }

            // paintItem is called for the listed element types, or for any box carrying a
            // non-empty hint, tooltip, text or attributes, or a link other than "0".
            if(combo instanceof ImageNode || combo instanceof Picture2 || combo instanceof BoxElement || combo instanceof HeaderElement ||
                combo instanceof ParagraphElement || combo instanceof LineElement || combo instanceof Note || combo instanceof Hidden ||
                (combo.hint != null && combo.hint.length() > 0) || (combo.link != null && combo.link.length() > 0 && !combo.link.equals("0")) ||
                (combo.tooltip != null && combo.tooltip.length() > 0) || (combo.text != null && combo.text.length() > 0) ||                combo.attributes.size() > 0){
                  paintItem(combo, framex);
            }
        }  //end for cells
        onRowEnd(page);
    } //end for count
    onLayoutEnd();
  }
  
  /**
   * Items from a page's lines are collected with no parent offset, the same as the page's direct
   * children.
   */
  private void collectItem(ArrayList cells, HashSet xvals, HashSet yvals, Box combo){
    collectBounds(cells, xvals, yvals, combo, 0, 0);
  }
  
  /**
   * Sums the widths before col for x and the heights before row for y, then sums the spanned
   * columns and rows, ignoring any that lie past the last one. For example, widths [30, 50, 20]
   * with col 1 and colSpan 5 give x=30 and width=70. The values are unscaled sheet units, and
   * grid[row][col] must not be null.
   */
  private Rectangle computeCellRect(int[] heights, int[] widths, Cell[][] grid, int row, int col){
    Rectangle rect = new Rectangle();
    int x = 0, y = 0, width = 0, height = 0;
    for(int u = 0; u < row; u++){
        y += heights[u];
    }

    for(int u = 0; u < col; u++){
        x += widths[u];
    }
    for(int u = 0; u < grid[row][col].rowSpan; u++){
        if(row + u < heights.length){
            height += heights[row + u];
        }
    }
    for(int u = 0; u < grid[row][col].colSpan; u++){
        if(col + u < widths.length){
            width += widths[col + u];
        }
    }
    rect.setFrame(x, y, width, height);
    return rect;
  }

  /**
   * Works like the Sheet branch of collectBounds, but keeps a row only if it lies entirely between
   * ypage and ypage + height, measured from the sheet's top in scaled units.
   */
  private void collectTableCellsClipped(ArrayList cells, HashSet xvals, HashSet yvals, Box box, int dx, int dy, int ypage, int height){
        Sheet frame = (Sheet)box;
        int x = dx + doc.scaleUp(frame.x);
        int y = dy + doc.scaleUp(frame.y);
        // Each comma-separated entry must parse as an int. Otherwise Integer.parseInt throws
        // NumberFormatException, and the exception propagates out of layout.
        String[] header = frame.columnWidths.split(",");
        String[] header2 = frame.rowHeights.split(",");
        int[] widths = new int[header.length];
        int[] heights = new int[header2.length];

        for(int k = 0; k < widths.length; k++){
            widths[k] = Integer.parseInt(header[k]);
        }
        for(int k = 0; k < heights.length; k++){
            heights[k] = Integer.parseInt(header2[k]);
        }

        // The grid is rows by columns; cells whose row or col fall outside the counts are skipped.
        Cell[][] grid = new Cell[heights.length][widths.length];
        for(int u = 0; u < frame.children.size(); u++){
            // Every child must be a Cell. If two cells share a position, the later one replaces
            // the earlier.
            Cell cellx = (Cell)frame.children.get(u);
            if(cellx.gridRow < heights.length && cellx.gridCol < widths.length){
                grid[cellx.gridRow][cellx.gridCol] = cellx;
            }
        }

        int yoff = 0;
        for(int r = 0; r < heights.length; r++){
            if(yoff >= ypage && yoff + doc.scaleUp(heights[r]) <= ypage + height){
                for(int k = 0; k < widths.length; k++){
                    if(grid[r][k] != null){
                        Rectangle bounds = computeCellRect(heights, widths, grid, r, k);
                        // Scaling each far edge as a whole sum, rather than adding a scaled width,
                        // gives a cell's right edge exactly the same value as the next cell's left
                        // edge, so the two share one grid line.
                        Rectangle rect = new Rectangle(doc.scaleUp(bounds.x) + x, doc.scaleUp(bounds.y) + y, doc.scaleUp(bounds.x + bounds.width) + x, doc.scaleUp(bounds.y + bounds.height) + y);
                        xvals.add(new Integer(rect.x));
                        xvals.add(new Integer(rect.width));
                        yvals.add(new Integer(rect.y));
                        yvals.add(new Integer(rect.height));
                        cells.add(grid[r][k]);
                        cells.add(rect);
                    }
                }
            }
            // yoff advances for every row, including skipped rows, so the window test stays
            // aligned with the sheet's rows.
            yoff += doc.scaleUp(heights[r]);
        }
  }

  /**
   * Records box and its descendants as cells with absolute edges, where dx and dy are the parent's
   * already-scaled origin. A Sheet is expanded into its table cells, and any other box recurses
   * into its line items and child boxes.
   */
  private void collectBounds(ArrayList cells, HashSet xvals, HashSet yvals, Box box, int dx, int dy){
        if(box instanceof Sheet){
            Sheet bay = (Sheet)box;
            // Unlike the clipped variant, no rows are clipped.
            int xx = dx + doc.scaleUp(bay.x);
            int yy = dy + doc.scaleUp(bay.y);
            String[] headers2 = bay.columnWidths.split(",");
            String[] headers3 = bay.rowHeights.split(",");
            int[] widths = new int[headers2.length];
            int[] heights = new int[headers3.length];

            for(int u = 0; u < widths.length; u++){
                widths[u] = Integer.parseInt(headers2[u]);
            }
            for(int u = 0; u < heights.length; u++){
               heights[u] = Integer.parseInt(headers3[u]);
            }

            Cell[][] grid = new Cell[heights.length][widths.length];
            for(int u = 0; u < bay.children.size(); u++){
                Cell ce = (Cell)bay.children.get(u);
                if(ce.gridRow < heights.length && ce.gridCol < widths.length){
                    grid[ce.gridRow][ce.gridCol] = ce;
                }
            }

            for(int r = 0; r < heights.length; r++){
                for(int k = 0; k < widths.length; k++){
                    if(grid[r][k] != null){
                        Rectangle bounds = computeCellRect(heights, widths, grid, r, k);
                        Rectangle rect = new Rectangle(doc.scaleUp(bounds.x) + xx, doc.scaleUp(bounds.y) + yy, doc.scaleUp(bounds.x + bounds.width) + xx, doc.scaleUp(bounds.y + bounds.height) + yy);
                        xvals.add(new Integer(rect.x));
                        xvals.add(new Integer(rect.width));
                        yvals.add(new Integer(rect.y));
                        yvals.add(new Integer(rect.height));
                        cells.add(grid[r][k]);
                        cells.add(rect);
                    }
                }
            }
        }else{
            // A box with zero width or height is skipped together with its whole subtree.
            if(box.width > 0 && box.height > 0){

                Rectangle bounds = new Rectangle(doc.scaleUp(box.x) + dx, doc.scaleUp(box.y) + dy, doc.scaleUp(box.x + box.width) + dx, doc.scaleUp(box.y + box.height) + dy);
                xvals.add(new Integer(bounds.x));
                xvals.add(new Integer(bounds.width));
                yvals.add(new Integer(bounds.y));
                yvals.add(new Integer(bounds.height));
                // This box's absolute origin becomes the offset for everything nested inside it.
                int xx = bounds.x;
                int yy = bounds.y;
                cells.add(box);
                cells.add(bounds);

                int off = 0;
                // Boxes that are not simple have their content laid out into lines. The text-run
                // boxes made here use the plain measured width, without the 1.2 factor used in
                // layout.
                if(!isSimpleCell(box)){
                  ArrayList lines = box.layoutLines(getGraphics());
                  for(int x = 0; x < lines.size(); x++, off = 0){
                      Line2 line = (Line2)lines.get(x);
                      off = (int)(line.topPad / doc.scale);
                      for(int y = 0; y < line.items.size(); y++){
                          Object item = line.items.get(y);
                          if(item instanceof TextRun2){
                               Rectangle2D loc = ((TextRun2)item).measure(getGraphics());
                               Box combo = new Box(doc);
                               combo.x = off;
                               combo.y = (int)(line.margin / doc.scale);
                               combo.width = (int)(loc.getWidth());
                               combo.height = (int)(loc.getHeight());
                               combo.content = null;
                               combo.link = ((TextRun2)item).link;
                               Group group = new Group(doc);
                               group.children.add(item);
                               combo.children.add(group);
                               off += loc.getWidth();
                               collectBounds(cells, xvals, yvals, combo, xx, yy);
                          }else{
                              if(item instanceof Box){
                                  Box itemBox = (Box)item;
                                  itemBox.x = off;
                                  itemBox.y = (int)(line.margin / doc.scale);
                                  off += itemBox.width;
                                  collectBounds(cells, xvals, yvals, itemBox, xx, yy);
                              }
                          }
                      }
                  }
                }

                // Direct Box children are collected in addition to the items placed from the
                // lines.
                for(int x = 0; x < box.children.size(); x++){
                  if(box.children.get(x) instanceof Box){
                      collectBounds(cells, xvals, yvals, (Box)box.children.get(x), xx, yy);
                  }
                }
            }
        }
  }
}
