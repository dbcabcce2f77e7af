/*
 * Turns CSV text into a DocData holding one table-view Sheet, with one Cell per field placed at
 * its row and column. parse reads the characters through a three-state loop and hands each
 * finished field to addCell. addCell records the largest row and column indexes in maxRow and
 * maxColumn, and parse uses them to size the grid. These fields keep growing across calls on the
 * same instance.
 */
package com.app.doc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/** CSV数据读取器 */
public class CsvReader
{
	//最大行号、列号
	private int maxRow=0;
	private int maxColumn=0;
	
	public DocData parse(Reader r) throws IOException
	{
		DocData context=new DocData();
		Sheet sheet=new Sheet(context);
		context.attributes.put("view","table");
		context.bodyElements.add(sheet);
		BufferedReader rd=new BufferedReader(r);
		// State 0 is outside quotes, 1 is inside a quoted field, and 2 is just after a quote
		// inside one; a doubled quote "" gives one literal quote.
		int state=0;
		char[] cc=new char[4*1024];
		int len=0;
		int row=0,column=0;
		StringBuffer sb=new StringBuffer();
		boolean textQuoted=false;
		while( (len=rd.read(cc))>=0 )
		{
			for(int i=0;i<len;i++)
			{
				if(state==0)			
				{
					if(cc[i]=='"')
					{
						textQuoted=true;
						state=1;
					}
					else if(cc[i]==',')
					{
						addCell(sheet,sb.toString(),textQuoted,row,column);
						sb.setLength(0);
						column++;
					}
					else if(cc[i]=='\n')
					{
						addCell(sheet,sb.toString(),textQuoted,row,column);
						sb.setLength(0);
						row++;column=0;
					}
					else if(cc[i]!='\r')
					{
						sb.append(cc[i]);
					}
				}
				else if(state==1)
				{
					if(cc[i]=='"')
					{
						state=2;
					}
					else if(cc[i]!='\r')
					{
						sb.append(cc[i]);
					}
				}
				else if(state==2)
				{
					if(cc[i]=='"')
					{
						sb.append(cc[i]);
						state=1;
					}
					else
					{
						state=0;
						// Stepping back makes the outer loop reprocess this character in state 0,
						// so the comma or newline after a closing quote still ends the cell.
						i--;
					}
				}
			}
		}
		// Input ending in a newline leaves sb empty here, so no extra empty cell is added.
		if(sb.length()>0)
		{
			addCell(sheet,sb.toString(),textQuoted,row,column);
		}
		// maxColumn and maxRow are highest indexes, hence +1: 3 columns and 2 rows give 288 x 48,
		// each column 96 wide and each row 24 high.
		sheet.init(maxRow+1,maxColumn+1,24,96);
		sheet.width=96*(maxColumn+1);
		sheet.height=24*(maxRow+1);
		return context;
	}
	
	private void addCell(Sheet sheet,String text,boolean textQuoted,int row,int column)
	{
		if(textQuoted) { text=text.trim(); }
		Cell cell=new Cell(sheet.context);
		cell.gridRow=row;
		cell.gridCol=column;
		
		if(row>maxRow) { maxRow=row; }
		if(column>maxColumn) { maxColumn=column; }
		
		sheet.children.add(cell);
		Box.setText(cell,text);
	}
}
