/*
 * Swing canvas that shows a document page. It paints the toolbar, back page, editor and front page
 * itself in paintComponent, and paintChildren does nothing. It shares these components with the
 * SlideDocumentView. Everything is offset by 24 pixels, and the editor is a non-editable
 * ResizableElement that showModel replaces. syncChildren copies new named boxes into it.
 */
package com.app.doc;

import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

public class PageCanvas extends JComponent {
  private SlideDocumentView doc;
  public ResizableElement editor;

  public SlideDocumentView getDoc() {
    return doc;
  }

  public PageCanvas(SlideDocumentView doc) {
    this.doc = doc;
    JButton btnProps = new JButton(Resource.getIcon("txt"));
    btnProps.setToolTipText("文档属性");
    btnProps.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PageCanvas.this.doc.app.clearPropertyPanel();
      }
    });

    Icons.setFixedSize(doc.toolBar);
    doc.toolBar.add(btnProps);
    doc.toolBar.setSize(doc.toolBar.getPreferredSize().width,24);
    // 24得从doc.toolBar中取
    this.setLayout(null);
  }

  /**
   * The back page size plus 24 each way, so 800 by 600 gives 824 by 624.
   */
  public Dimension getPreferredSize() {
    Dimension p = doc.backPage.getSize();
    p.setSize(p.width + 24, p.height + 24);
    return p;
  }

  public void showModel(Box box) {
    if (editor != null)
      this.remove(editor);
    editor = ResizableElement.createFor(doc.app, box);
    editor.editable = false;
    placeEditor();
    this.add(editor);
    editor.requestFocus();
  }

  /**
   * The editor covers the printable area, grown by p on every side: with p 10 and a 40-pixel left
   * margin, x is 54 and the width is the print width plus 20.
   */
  private void placeEditor() {
    int p = doc.app.getPageHeightPx();
    PageLayout plt = doc.document.getPageContext();
    editor.setBounds(24 - p + doc.app.scaleToPx(plt.getLeftMargin()),
                     24 - p + doc.app.scaleToPx(plt.getTopMargin()),
                     doc.app.scaleToPx(plt.getPrintWidth()) + p * 2,
                     doc.app.scaleToPx(plt.getPrintHeight()) + p * 2);
  }

  /**
   * The editor's bounds are refreshed before it is placed again, and the pages' overlays are laid
   * out after their bounds change.
   */
  public void refresh() {
    if(editor!=null){
      editor.refreshBounds();
      placeEditor();
    }
    doc.backPage.refreshBounds();
    doc.frontPage.refreshBounds();
    doc.layoutOverlay(doc.backPage);
    doc.layoutOverlay(doc.frontPage);

    this.repaint();
  }

  protected void paintComponent(Graphics g) {
    paintChild(g, doc.toolBar);
    Graphics2D g2d = (Graphics2D) g;
    if (doc.app.isAntiAliasOn()) {
      if (GraphicsUtil.textAntialiasHint != null)
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                             GraphicsUtil.textAntialiasHint);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
    }

    // rt is the back page's bounds shrunk by p on each side, and the frame, veil, crop marks and
    // grid all use it.
    Rectangle rt = doc.backPage.getBounds();
    int p = doc.app.getPageHeightPx();
    rt.setBounds(rt.x + p, rt.y + p, rt.width - p * 2, rt.height - p * 2);
    doc.pageMetrics.drawFrame(g2d, rt.x, rt.y);

    // If the front page is visible it alone is drawn, otherwise the back page is. When neither is
    // visible, the back page is covered by a half-transparent white veil and the editor and front
    // page are drawn over it. That branch needs an editor.
    if (doc.frontPage.isVisible())
      paintChild(g, doc.frontPage);
    else {
      if (doc.backPage.isVisible())
        paintChild(g, doc.backPage);
      else {
        paintChild(g, doc.backPage);
        g.setColor(new Color(255, 255, 255, 128));
        ( (Graphics2D) g).fill(rt);
        editor.hovered = false; //cancle paint the light border on mouse hovered.
        paintChild(g, editor);
        paintChild(g, doc.frontPage);
        editor.hovered = false;
      }
    }
    doc.pageMetrics.drawCropMarks(g2d, rt.x, rt.y);
    doc.pageMetrics.drawGrid(g2d, rt.x, rt.y);
  }

  /**
   * Each child paints into a copy of the graphics moved and clipped to its bounds.
   */
  private void paintChild(Graphics g, JComponent child) {
    child.paint(g.create(child.getX(), child.getY(), child.getWidth(),
                         child.getHeight()));
  }

  protected void paintChildren(Graphics g) {
    // children are painted in paintComponent
  }

  /**
   * Each Box in modSheet whose name is missing from the editor's model is deep-copied into it,
   * wrapped in a Cell when the model is a Sheet. A copy that throws is skipped. The editor is
   * rebuilt only if something was added, but the document is always refreshed.
   */
  public void syncChildren(Box modSheet) {
    Box sheet = (Box) editor.syncModel();
    boolean hasNew = false;
    for (int i = 0; i < modSheet.children.size(); i++)
      if (modSheet.children.get(i) instanceof Box) {
        Box src = (Box) modSheet.children.get(i);
        boolean exists = false;
        for (int j = 0; j < sheet.children.size(); j++)
          if (sheet.children.get(j) instanceof Box) {
            exists = ( (Box) sheet.children.get(j)).name.equals(src.name);
            if (exists) {
              break;
            }
          }
        if (!exists) {
          try {
            if (sheet instanceof Sheet)
              sheet.children.add(new Cell( (Box)
                  ContainerNode.deepCopy(sheet.context, src)));
            else
              sheet.children.add(ContainerNode.deepCopy(sheet.context, src));
            hasNew = true;
          }
          catch (HgException ex) {
          }
        }
      }
    if (hasNew) {
      showModel(sheet);
    }
    doc.app.refreshCurrentDocument();
  }

  public Box detachModel() {
    // Clearing parent unlinks the model from its former container.
    Box model = (Box) editor.syncModel();
    model.parent = null;
    return model;
  }

  /**
   * Components are added in the order toolbar, back page, front page and then editor.
   */
  public void rebuildChildren() {
    this.removeAll();
    this.add(doc.toolBar);
    doc.toolBar.setLocation(24, 0);
    this.add(doc.backPage);
    this.add(doc.frontPage);
    doc.layoutOverlay(doc.backPage);
    doc.layoutOverlay(doc.frontPage);
    if (editor != null) {
      this.add(editor);
      placeEditor();
    }

  }

  public DocBuilder getFrame() {
    return doc.app;
  }
}
