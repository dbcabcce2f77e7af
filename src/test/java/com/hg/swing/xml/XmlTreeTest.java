/*
 * Writes a small staff XML file, parses it with dom4j, shows its root element in an XmlSearchPanel
 * inside a visible frame, then types into the panel's search field and checks what becomes
 * selected. All panel work runs inside invokeAndWait, and the results are copied into a list so
 * the assertions run on the test thread afterwards; the frame is disposed in finally.
 */
package com.hg.swing.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sollatec.swing.SearchField;

/**
 * Opens an XML file in the search panel, as the data pages do, and searches it by name and value.
 */
public class XmlTreeTest {
    /**
     * A fresh folder per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects SearchField components depth-first, descending into every container, the fields
     * themselves included.
     */
    private static void fields(Container c, ArrayList out) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            if (k instanceof SearchField) out.add(k);
            if (k instanceof Container) fields((Container) k, out);
        }
    }

    @Test
    public void showsAndSearchesAnXmlFile() throws Exception {
        File file = tmp.newFile("staff.xml");
        FileOutputStream os = new FileOutputStream(file);
        // Two dept elements; the only emp under the second dept holds "Cid".
        os.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><staff><dept name=\"RD\">"
                + "<emp id=\"1\">Ann</emp><emp id=\"2\">Bob</emp></dept>"
                + "<dept name=\"Sales\"><emp id=\"3\">Cid</emp></dept></staff>").getBytes("UTF-8"));
        os.close();
        final Document doc = new SAXReader().read(file);
        // One-element holders let the Runnables hand the panel and frame back to the test thread.
        final XmlSearchPanel[] panel = new XmlSearchPanel[1];
        final JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel[0] = new XmlSearchPanel();
                panel[0].setElement(doc.getRootElement());
                frame[0] = new JFrame("xml");
                frame[0].getContentPane().add(panel[0]);
                frame[0].setSize(400, 400);
                frame[0].setVisible(true);
            }
        });
        try {
            final ArrayList found = new ArrayList();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    XmlTree tree = panel[0].tree;
                    // Row 0 is the root element, shown by its name.
                    assertEquals("staff", tree.getPathForRow(0).getLastPathComponent().toString());
                    ArrayList f = new ArrayList();
                    fields(panel[0], f);
                    // The first SearchField in depth-first order is the one driven.
                    SearchField search = (SearchField) f.get(0);
                    search.setText("cid");
                    // postActionEvent notifies the field's action listeners at once, so the search
                    // has run before the selection is read.
                    search.postActionEvent();
                    found.add(panel[0].getSelectedText());
                    found.add(panel[0].getSelectedUniquePath());
                    // "sales" can only match the name attribute of the second dept, and the
                    // selected text reported is that value, "Sales".
                    search.setText("sales");
                    search.postActionEvent();
                    found.add(panel[0].getSelectedText());
                }
            });
            assertEquals("Cid", found.get(0));
            // The unique path gives positions from 1, so the second dept is dept[2]; only the
            // prefix up to emp is checked.
            assertTrue(String.valueOf(found.get(1)), ((String) found.get(1)).startsWith("/staff/dept[2]/emp"));
            assertEquals("Sales", found.get(2));
        } finally {
            frame[0].dispose();
        }
    }
}
