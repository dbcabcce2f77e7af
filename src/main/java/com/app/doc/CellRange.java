/*
 * Holds a rectangular block of cells as a start row and column plus row and column counts. It can
 * be built from four numbers or from a text id, and it tests whether a point lies inside.
 */
package com.app.doc;

public class CellRange {
  public int startRow;
  public int startCol;
  public int rowCount;
  public int colCount;

  public CellRange(String id){
    // Text before and after the colon gives two corners, and the counts include both corners, so
    // corner rows 2 and 4 give rowCount 3. With no colon, or a colon at position 0, the whole id
    // becomes one cell of size 1 by 1.
    int i= id.indexOf(":");
    if(i >0){
      CellPoint cp1= new CellPoint(id.substring(0, i));
      CellPoint cp2= new CellPoint(id.substring(i+1 ));
      startRow=cp1.row;
      startCol=cp1.col;
      rowCount =cp2.row-cp1.row+1;
      colCount =cp2.col-cp1.col+1;
    }else {
      CellPoint cp1= new CellPoint(id);
      startRow=cp1.row;
      startCol=cp1.col;
      rowCount=1;
      colCount =1;
    }
  }

  public CellRange(int startRow, int startCol, int rowCount, int colCount) {
    this.startRow = startRow;
    this.startCol = startCol;
    this.rowCount = rowCount;
    this.colCount = colCount;
  }
  public boolean contains(CellPoint cp){
    return contains(cp.row, cp.col);
  }

  /**
   * x is checked against rows and y against columns, and the end is exclusive, so start 2 with
   * count 3 covers rows 2 to 4.
   */
  public boolean contains(int x, int y) {
    return x >= startRow && x < startRow + rowCount &&
        y >= startCol && y < startCol + colCount;
  }
  public Object clone(){
     return new CellRange(this.startRow,this.startCol,this.rowCount,this.colCount);
  }
  public CellPoint getStartCell(){
    return new CellPoint(startRow,startCol);
  }
}
