/*
 * Renders the stored text as a PDF417 barcode onto a Graphics2D and reports its pixel size. Each
 * call builds a fresh barcode from the text, so draw and getBarcodeSize do not depend on each
 * other.
 */
package com.app.doc;

import com.lowagie.text.pdf.BarcodePDF417;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;

public class PdfBarcode {

	private String text;

	public PdfBarcode(String text) {
		this.text = text;
	}

	public void draw(Graphics2D g2d, Color color) throws Exception {
		// The background colour has alpha zero, so only the bars are painted over what is already
		// on g2d.
		Image image = createBarcode().createAwtImage(color != null ? color : Color.BLACK,  new Color(0xFF,0xFF,0xFF,0));
		g2d.drawImage(image,0,0,null);
	}
	
	private BarcodePDF417 createBarcode() {
		BarcodePDF417 barcode = new BarcodePDF417();
		barcode.setText(text);
		return barcode;
	}

	public Dimension getBarcodeSize() {
		Image image = createBarcode().createAwtImage(Color.black,  Color.white);
		return new Dimension(image.getWidth(null), image.getHeight(null));
	}

}
