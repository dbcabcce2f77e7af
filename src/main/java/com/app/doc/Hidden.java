/*
 * Draws a barcode box from a type name and a value. A QR code becomes the box shape itself through
 * QrRenderer. PDF417 uses PdfBarcode when itext is available, and every other type is built by a
 * barbecue BarcodeFactory method found by reflection from the type name. adjustSize fits the box
 * to the code unless the box holds ItemData children.
 */
package com.app.doc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import com.sollatec.swing.FontFactory;
import com.hg.util.MapUtil;
import com.hg.util.Reflect;
import com.hg.util.ValueConverter;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeFactory;

public class Hidden extends Box {

	public String barcodeType;
	public String barcodeValue;
	public String showText;
	public String fontName;
	public String fontSize;
	
	protected ContainerNode createCopy(DocData doc) {
		return new Hidden(doc,getAttributes());
	}
	public Hidden(DocData theDoc,HashMap att) {
		super(theDoc,att);
	}
	public Hidden(DocData docData) {
		super(docData);
	}
	public Object clone() {
		return new Hidden(context,getAttributes());
	}
	protected void initDefaults() {
		super.initDefaults();
		elementType="barcode";
		barcodeType="";
		barcodeValue="";
		showText="true";
		fontName="";
		fontSize="";
	}
	public void putAttributes(HashMap att) {
		super.putAttributes(att);
		// Missing keys keep their current values, so a partial map changes only the keys it
		// contains.
		barcodeType=MapUtil.getString(att,"type",barcodeType);
		barcodeValue=MapUtil.getString(att,"value",barcodeValue);
		showText=MapUtil.getString(att,"withText",showText);
		fontName=MapUtil.getString(att,"fontName",fontName);
		fontSize=MapUtil.getString(att,"fontSize",fontSize);
	}
	public HashMap getAttributes() {
		HashMap att=super.getAttributes();
		att.put("type",barcodeType);
		att.put("value",barcodeValue);
		att.put("withText",showText);
		att.put("fontName",fontName);
		att.put("fontSize",fontSize);
		return att;
	}
	private Barcode createBarcode() throws Exception {
		// An empty type or an empty value yields no barcode, and paintContent then draws nothing.
		if(barcodeType.length()>0&&barcodeValue.length()>0) {
			Barcode bar=null;
			String value=this.barcodeValue;
			// Both 13-character forms are cut before creation: EAN13 keeps the first 12 characters
			// and Bookland drops the first 3.
			if(barcodeType.equals("EAN13")&&value.length()==13) {
				value=value.substring(0,12);
			} else if(barcodeType.equals("Bookland")&&value.length()==13) {
				value=value.substring(3);
			} 
			if(barcodeType.equals("UCC128")) {
				// UCC128 takes "a,b" as two arguments; without a comma the second argument is
				// empty.
				String[] arr=value.split(",");
				bar=BarcodeFactory.createUCC128(arr[0],arr.length>1?arr[1]:"");
			} else {
				// look up BarcodeFactory.create<type>(String), or else create<type>(String, boolean)
				Method m=null;
				boolean value2=false;
				try {
					// For type "Code128" this looks up createCode128(String); if that fails, the
					// (String, boolean) form is tried and called with true.
					m= BarcodeFactory.class.getMethod(new StringBuffer().append("create").append(barcodeType).toString(),new Class[]{String.class});
				} catch(Throwable e) {
					if(m==null) {
						try {
							m= BarcodeFactory.class.getMethod(new StringBuffer().append("create").append(barcodeType).toString(),new Class[]{String.class,boolean.class});
							value2=true;
							
						} catch(Throwable e2) {
						}
					}
				}
				if(m!=null){
					if(value2==false) {
						bar=(Barcode)m.invoke(null,new Object[]{value});
					} else {
						bar=(Barcode)m.invoke(null,new Object[]{value,Boolean.TRUE});
						
					}
				}
				
				if(bar!=null) {
					bar.setBarWidth(1);
				}
			}
			return bar;
		}
		return null;
	}
	
	public Shape paintWithBackground(Graphics2D g) {
		boolean removeColor=false;
		// A QR code with no fill colour and no text is filled black for this paint only, and
		// finally clears the colour even if painting throws.
		if(isQrCode()&&fillColor==null&&text.length()==0) {
			fillColor=Color.BLACK;
			removeColor=true;
		}
		try {
			return super.paintWithBackground(g);
		} finally {
			if(removeColor==true) {
				fillColor=null;
			}
		}
	}
	protected Shape createShape(Graphics2D g2){
		if(isQrCode()) {
	        try {
	        	Reflect.requireLibrary("zxing");
				// Any exception from loading or rendering falls back to the plain box shape.
				return QrRenderer.render(barcodeValue,this.width,this.height,padding);
			} catch (Exception e) {
			}
		}
		return super.createShape(g2);
	}
	protected void paintContent(Graphics2D g,Shape clip) {
		try {
			if(isQrCode()==false) {
				if(barcodeType.equals("PDF417")&&Reflect.isLibraryAvailable("itext")) {
					PdfBarcode pdfbarcode=new PdfBarcode(barcodeValue);
					pdfbarcode.draw(g,Color.BLACK);
				} else {
					Barcode bar = createBarcode();
					if(bar!=null) {
						boolean nonDisplayText=showText.equalsIgnoreCase("false");
						int tsize=ValueConverter.toInt((Object)fontSize,TextRun2.defaultFontSize);
						// Space for the text is reserved below the bars, except for EAN13 and
						// Bookland. For height 60 and fontSize "12" the bars are 60 - (12 + 6) =
						// 42 high.
						bar.setBarHeight(height-(nonDisplayText||barcodeType.equals("EAN13")||barcodeType.equals("Bookland")?0:tsize+6));
						bar.setBackground(new Color(255,255,255,0));
						if(nonDisplayText) {
							bar.setDrawingText(false);
						} else {
							bar.setFont(FontFactory.getDisplayableFont(new Font(fontName,Font.PLAIN,tsize),bar.getData()));
						}
						bar.print(g);
					}
				}
			}
		} catch(Throwable e) {
			if(e instanceof InvocationTargetException) {
				// Errors from the reflective creator arrive wrapped, so the cause is unwrapped to
				// show its own message.
				e=((InvocationTargetException)e).getTargetException();
			}
			drawDebugText(g,e.getMessage());
		}
	}
	private boolean isQrCode() {
		return barcodeType.equals("QRCode");
	}
	public void adjustSize() {
		boolean hasItem=false;
		for(int i=0;i<children.size();i++) {
			if(children.get(i) instanceof ItemData) {
				hasItem=true;
				break;
			}
		}
		if(hasItem==false) {
			try {
				if(barcodeType.equals("PDF417")&&Reflect.isLibraryAvailable("itext")) {
					PdfBarcode pdfbarcode=new PdfBarcode(barcodeValue);
					Dimension size=pdfbarcode.getBarcodeSize();
					// Only the dimensions named by the size mode take the PDF417 size, and only
					// for an unlocked box.
					if((sizeMode.equals("autosize")||sizeMode.equals("autowidth")||sizeMode.equals("autoheight"))
							&&isLocked(this)==false) {
						if(sizeMode.equals("autosize")||sizeMode.equals("autowidth"))
						width=size.width;
						if(sizeMode.equals("autosize")||sizeMode.equals("autoheight"))
						height=size.height;
					}
				} else if(isQrCode()) {
					if(sizeMode.equals("autosize")
							&&isLocked(this)==false) {
						// A QR code is made square from the shorter side, so 120 by 80 becomes 80
						// by 80.
						width=height=Math.min(width,height);
					}
				} else {
					Barcode bar = createBarcode();
					if(bar!=null) {
						Dimension size=bar.getPreferredSize();
						// Other barcodes adopt only the preferred width; the height is not changed
						// here.
						if((size.width!=0||size.height!=0)&&(sizeMode.equals("autosize")||sizeMode.equals("autowidth"))
								&&isLocked(this)==false) {
							width=size.width;
						}
					}
				}
			} catch(Throwable e) {
			}
		} else {
			// The base box sizing runs only when ItemData children are present.
			super.adjustSize();
		}
	}
}
