/*
 * Flattens a document tree into plain text. writeDocument walks every section and then every body
 * element through the recursive writeNode, which chooses what to print by node type in a fixed
 * order where the first match wins. toText runs the same walk for a single node into a string.
 */
package com.app.doc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

public class DocTextWriter {
	public void writeDocument(DocData docData, java.io.PrintWriter pw) throws java.io.UnsupportedEncodingException{
		for (int i = 0; i < docData.sections.size(); i++) {
			writeNode(pw, (ContainerNode)docData.sections.get(i));
		}
		for (int i = 0; i < docData.bodyElements.size(); i++) {
			writeNode(pw, (ContainerNode)docData.bodyElements.get(i));
		}
		pw.flush();
		// The writer passed in is closed here, so callers cannot write to it afterwards.
		pw.close(); 
	} 

	private static void writeNode(PrintWriter pw, ContainerNode e) {
		if(e instanceof Group) {
			Group group = (Group) e;
			for (int i = 0; i < group.children.size(); i++) {
				writeNode(pw, (ContainerNode) group.children.get(i));
			}
			pw.println();
		} else if (e instanceof TextRun2) {
			pw.print(((TextRun2)e).getText());
		} else if (e instanceof Sheet) {
			
			pw.print(e.toString());
			
		} else if (e instanceof ItemData) {
			// A cell whose inner element is another node is written only through that node, and
			// its own children are skipped.
			if(e instanceof Cell&&((Cell) e).getInnerElement() != e) {
				writeNode(pw, (ContainerNode) ((Cell) e).getInnerElement());
				return;
			}
			ItemData item = (ItemData) e;

			if(e instanceof ParagraphElement) {
				pw.print(((ParagraphElement)e).prefix);
			} else if(e instanceof TextAreaElement) {
				pw.print(((TextAreaElement)e).value);
			}

			for (int i = 0; i < item.children.size(); i++) {
				writeNode(pw, (ContainerNode) item.children.get(i));
			}
		}
	}
	public static String toText(ContainerNode e) {
		StringWriter s=new StringWriter();
		writeNode(new PrintWriter(s),e);
		return s.toString();
	}
}
