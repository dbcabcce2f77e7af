/*
 * Turns RTF text into DocData: paragraphs become kind-4 groups of styled text runs, and table rows
 * become Sheet cells. Input is first buffered and rewritten by markCells so cell and row ends
 * survive Swing's RTFEditorKit, which parses it into a DefaultStyledDocument. buildDocument then
 * walks that document's paragraphs, sending lines with the 0x1f cell marker to addRow and building
 * the rest as paragraphs. Each public overload wraps parse failures in HgException.
 */
package com.app.doc;

import com.sollatec.swing.FontFactory;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Font;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.rtf.RTFEditorKit;

/** 
 * RTF阅读器
 */ 
public class RtfReader{
   
  /**
   * 读取内容
   */ 
  public static DocData readRtf(InputStream in) throws HgException{
    RTFEditorKit kit=new RTFEditorKit();  
    DefaultStyledDocument doc=new DefaultStyledDocument();
    try{
      // ISO-8859-1 maps each byte to one char, so decoding cannot fail and RTF's 7-bit text and \'
      // escapes pass through unchanged.
      kit.read(markCells(new InputStreamReader(in,"ISO-8859-1")),doc,0);
    }catch(Exception e){
      throw new HgException(e);
    }     
    return buildDocument(doc);
  }
  
  
  public static DocData readRtf(Reader reader) throws HgException{
    RTFEditorKit kit=new RTFEditorKit(); 
    DefaultStyledDocument doc=new DefaultStyledDocument();     
    try{      
      kit.read(markCells(reader),doc,0);
    }catch(Exception e){
      throw new HgException(e); 
    }
    return buildDocument(doc);
  } 
  
  /**
   * Swing's RTF parser drops the table words: each cell end becomes a unit separator (0x1f) in
   * the text and each row end a paragraph end, so buildDocument can rebuild the table.
   */
  private static Reader markCells(Reader reader) throws Exception{
    StringWriter rtf=new StringWriter();
    char[] buf=new char[8192];
    // Buffers the whole input; read returns -1 at the end, which ends the loop.
    for(int n;(n=reader.read(buf))>0;){
      rtf.write(buf,0,n);
    }
    // The lookahead skips longer control words such as \cellx and \rowd, and the optional space is
    // the word's delimiter. Example: "A\cell B\cell\row " becomes "A\'1fB\'1f\par ".
    return new StringReader(rtf.toString().replaceAll("\\\\cell(?![a-z])[ ]?","\\\\'1f").replaceAll("\\\\row(?![a-z])[ ]?","\\\\par "));
  }

  private static DocData buildDocument(DefaultStyledDocument doc) throws HgException{
    try{
      DocData docData=new DocData();        
      Element[] ps=doc.getRootElements();      
      Sheet sheet=null;
      if(ps.length>0){
        // Only the first root element is walked; each of its children is one paragraph.
        for(int i=0;i<ps[0].getElementCount();i++){ 
          Element p=ps[0].getElement(i);         
          String line=doc.getText(p.getStartOffset(),p.getEndOffset()-p.getStartOffset());
          // A marked line is one table row. Consecutive rows keep the same sheet, and any plain
          // paragraph resets sheet to null, so the next row starts a new table.
          if(line.indexOf('\u001f')>=0){
            sheet=addRow(docData,sheet,line.split("\u001f",-1));
            continue;
          }
          sheet=null;
          Group paragraph =new Group(docData); 
          paragraph.kind=4;  //段落

          AttributeSet pattr=p.getAttributes(); 
          Enumeration pattrs=pattr.getAttributeNames(); 
          while(pattrs.hasMoreElements()){
            Object name=pattrs.nextElement(); 
            String p_key=name.toString();
            Object value=pattr.getAttribute(name);     
            // Alignment values follow StyleConstants: 1 is center and 2 is right, while 0 (left)
            // and 3 (justified) leave align unset.
            if(p_key.equals("Alignment")){
              if(value.toString().equals("1")){
                paragraph.align="center";
              }else if(value.toString().equals("2")){
                paragraph.align="right";
              }
            }else if(p_key.equals("LeftIndent")){
              // Read as a float and truncated, so 36.5 becomes 36.
              paragraph.indent=(int)Double.parseDouble(value.toString());
            }
          }
          docData.sections.add(paragraph); 

          for(int j=0;j<p.getElementCount();j++){
            Element ns=p.getElement(j);                     
            String str=doc.getText(ns.getStartOffset(),ns.getEndOffset()-ns.getStartOffset());             
            // A paragraph's last run includes its ending newline, which is stripped; runs left
            // empty are skipped.
            if(str.endsWith("\n")){
              str=str.substring(0,str.length()-1);
            } 
            if(str.length()==0){
              continue;
            }  
            TextRun2 textRun=new TextRun2(docData);
            textRun.setText(str);
            paragraph.children.add(textRun);
            // Defaults for a run with no family, size or style: empty family, size 10, plain.
            String fn="";
            int fs=10;
            int style=0;
            AttributeSet attr=ns.getAttributes();     
            Enumeration attrs=attr.getAttributeNames();                   
            while(attrs.hasMoreElements()){            
              Object name=attrs.nextElement();
              String key=name.toString();
              Object value=attr.getAttribute(name);   
              if(key.equals("foreground")){
                textRun.color=(Color)value; 
              }else if(key.equals("family")){
                fn=value.toString();  
              }else if(key.equals("bold")){
                if(value.toString().equals("true")){
                  style=style|Font.BOLD; 
                }
              }else if(key.equals("italic")){
                if(value.toString().equals("true")){
                  style=style|Font.ITALIC;   
                }
              }else if(key.equals("underline")){
                if(value.toString().equals("true")){
                  textRun.underline=1;   
                }
              }else if(key.equals("size")){
                // The RTF size gets 4 added, so 12 becomes 16.
                fs=Integer.parseInt(value.toString())+4;
              }  
            } 
            // Built only after all attributes are seen, because bold and italic bits accumulate in
            // style.
            textRun.font=FontFactory.createFont(fn,style,fs); 
          }                 
        }
      }      
      
      return docData;
    }catch(Exception e){
      throw new HgException(e);
    }
  }
    
  /** Adds a table row of plain-text cells, starting a table (wrapped in a group) when sheet is null. */
  private static Sheet addRow(DocData docData,Sheet sheet,String[] texts){
    if(sheet==null){
      sheet=new Sheet(docData);
      sheet.rowHeights="";
      Group g=new Group(docData);
      g.children.add(sheet);
      docData.sections.add(g);
    }
    // The row index is the number of entries already in rowHeights ("" gives 0, "24,24" gives 2),
    // and each row adds a height of 24.
    int row=sheet.rowHeights.length()==0?0:sheet.rowHeights.split(",").length;
    sheet.rowHeights+=(row>0?",":"")+"24";
    sheet.height=(row+1)*24;
    // The last split piece is what follows the final marker (the paragraph's newline), so it is
    // not a cell; "A", 0x1f, "B", 0x1f, newline gives cells A and B.
    for(int c=0;c<texts.length-1;c++){
      Cell cell=new Cell(docData);
      cell.gridRow=row;
      cell.gridCol=c;
      Group paragraph=new Group(docData);
      paragraph.kind=4;
      paragraph.children.add(new TextRun2(docData,texts[c].trim()));
      cell.children.add(paragraph);
      sheet.children.add(cell);
    }
    // Column widths come from the first row only, 80 each: three pieces give "80,80" and width
    // 160.
    if(row==0){
      sheet.columnWidths=("80"+(texts.length>2?",80".repeat(texts.length-2):""));
      sheet.width=80*(texts.length-1);
    }
    return sheet;
  }

  public static DocData readRtf(String text) throws HgException{
    return readRtf(new StringReader(text));
  }
 
}
