/*
 * Split pane that shows an XML document two ways. The left side is a searchable tree panel, and
 * the right side is a read-only, line-wrapped text view with a toolbar. showDocument drives both
 * sides from one dom4j Document: it selects the root element in the tree and pretty-prints the
 * document into the text area. The two toolbar buttons act only on the text area's current
 * contents. One copies it to the system clipboard and the other writes it to a chosen file as
 * UTF-8.
 */
package com.sollatec.swing;

import com.app.doc.Syntax;
import com.hg.swing.xml.XmlSearchPanel;
import com.hg.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class ClipboardSplitPane extends JSplitPane {
  private XmlSearchPanel tree = new XmlSearchPanel();
  private JTextArea textArea;

  public ClipboardSplitPane() {
    super();
    setOneTouchExpandable(true);
    setDividerLocation(220);

    this.setLeftComponent(tree);

    JPanel pnlRight = new JPanel(new BorderLayout());
    Icons.setFixedSize(pnlRight);

    JScrollPane scrollPane = Syntax.createScrollPane("text/xml");
    // The view is cast to JTextArea, so a ClassCastException is thrown here if
    // Syntax.createScrollPane puts anything else in the viewport.
    textArea = (JTextArea) scrollPane.getViewport().getView();
    textArea.setLineWrap(true);
    textArea.setEditable(false);
    pnlRight.add(scrollPane, BorderLayout.CENTER);

    JToolBar toolBar = new JToolBar();
    toolBar.setRollover(true);
    JButton button = new JButton(Resource.getIcon("copy")); // 复制
    toolBar.add(button);
    button.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Clipboard clipboard = toolkit.getSystemClipboard();
        StringSelection select = new StringSelection(textArea.getText());
        clipboard.setContents(select, null);

      }

    });

    JButton button2 = new JButton(Resource.getIcon("save")); // 保存
    button2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        // The chooser proposes xml.xml, and the file is written only when the user approves the
        // dialog.
        chooser.setSelectedFile(new File("xml.xml"));
        if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
          try {
            // Text is encoded as UTF-8 whatever the platform default is. Any failure while
            // encoding or saving is shown through ErrorHandler and is not propagated.
            FileUtil.saveStreamToFile(new ByteArrayInputStream(textArea.getText().getBytes("utf-8")), chooser.getSelectedFile().getPath());
          }
          catch (Exception ex) {
            ErrorHandler.showError(ex);
          }
        }

      }
    });
    toolBar.add(button2);

    pnlRight.add(toolBar, BorderLayout.NORTH);

    this.setRightComponent(pnlRight);
  }

  public void showDocument(Document doc) {
    if (doc != null) {
      try {
        tree.selectNode(doc.getRootElement());
        StringWriter sw = new StringWriter();
        OutputFormat format = OutputFormat.createPrettyPrint();
        // Pretty-printing indents the elements, but trimming is off so text content keeps its own
        // whitespace.
        format.setTrimText(false);
        XMLWriter writer = new XMLWriter(sw, format);
        writer.write(doc);
        // Closing the writer flushes it, so the StringWriter holds the full output before it is
        // read.
        writer.close();
        textArea.setText(sw.toString());
        // Moves the caret to the start so the view opens at the first line of the document.
        textArea.setCaretPosition(0);
      }
      catch (Exception ex) {
        ErrorHandler.showErrorIn(this, ex);
      }
    }
    else {
      // A null document clears both sides. The cast picks the Element overload of selectNode.
      tree.selectNode((Element) null);
      textArea.setText("");
    }
  }
}
