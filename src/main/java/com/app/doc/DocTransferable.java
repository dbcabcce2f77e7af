/*
 * Wraps a document Box as clipboard content in XML, image, plain-text and three HTML forms. Two
 * static flavor lists are built once. The constructor picks one of them and getTransferDataFlavors
 * publishes it. getTransferData then matches the requested flavor by identity against that same
 * list to choose the exporter. copyToClipboard is the entry point and always uses the plain list.
 */
package com.app.doc;

import com.hg.util.StringUtil;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class DocTransferable implements Transferable {
	private static ArrayList plainFlavors = new ArrayList();
	private static ArrayList richFlavors = new ArrayList();
	public Box document;
	private ArrayList flavors;
	static {
		plainFlavors.add(DataFlavors.sRectXmlFlavor);
		plainFlavors.add(DataFlavor.imageFlavor);
		plainFlavors.add(DataFlavor.stringFlavor);
		try {
			plainFlavors.add(new DataFlavor("text/html;class=java.lang.String"));
			plainFlavors.add(new DataFlavor("text/html;class=java.io.Reader"));
			plainFlavors.add(new DataFlavor("text/html;charset=unicode;class="+"java.io.InputStream"));
		}
		catch(ClassNotFoundException e) {}
		richFlavors.addAll(plainFlavors);
		// The rich list differs only in slot 0, where the text variant of the XML flavor replaces
		// the plain one.
		richFlavors.set(0, DataFlavors.sRectXmlTxtFlavor);
	}
	public DocTransferable(Box doc, boolean rich) {
		this.document = doc;
		flavors = rich ? richFlavors : plainFlavors;
	}
	public DataFlavor[] getTransferDataFlavors() {
		return (DataFlavor[])flavors.toArray(new DataFlavor[flavors.size()]);
	}
	public boolean isDataFlavorSupported(DataFlavor f) {
		return true;
	}
	public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException, IOException {
		try {
			// Flavors are compared by reference, so a flavor built elsewhere with the same MIME
			// type does not match and falls through to plain text.
			if(f == DataFlavors.sRectXmlFlavor || f == DataFlavors.sRectXmlTxtFlavor) {
				return DocXml.toElement(document).asXML();
			}
			else if(f == DataFlavor.imageFlavor) {
				return ItemData.renderImage((ItemData)document);
			}
			else if(flavors.size() > 3 && f == flavors.get(3)) {
				return HtmlExporter3.toHtml(document);
			}
			else if(flavors.size() > 4 && f == flavors.get(4)) {
				return new StringReader(HtmlExporter3.toHtml(document));
			}
			else if(flavors.size() > 5 && f == flavors.get(5)) {
				return new ByteArrayInputStream(HtmlExporter3.toHtml(document).getBytes("utf-8"));
			}
			else {
				return StringUtil.normalize(DocTextWriter.toText(document));
			}
		}
		catch(Throwable e) {
			return null;
		}
	}
	public static void copyToClipboard(Box boxCopy) {
		if(!Box.isEmpty(boxCopy)) {
			boxCopy.adjustSize();
			DocTransferable trans = new DocTransferable(boxCopy, false);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(trans, null);
		}
	}
}
