/*
 * Swing tab whose center is filled by a PageLayoutView's scroll pane. Swapping views carries the
 * old view's owner request over to the new one.
 */
package com.app.doc;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public class DocTab extends JComponent {
   private PageLayoutView element;

   public DocTab(PageLayoutView element) {
      this.element = element;
      setLayout(new BorderLayout());
      add(this.element.getScrollPane(), BorderLayout.CENTER);
   }

   public PageLayoutView getView() {
      return element;
   }

   public void setView(PageLayoutView element) {
      removeAll();
      ExportRequest r = null;
      // The owner is read from the old view before the field is replaced, so the new view keeps
      // the same ExportRequest.
      if(this.element != null) {
         r = this.element.owner;
      }

      this.element = element;
      element.owner = r;
      add(this.element.getScrollPane(), BorderLayout.CENTER);

      repaint();
   }
}
