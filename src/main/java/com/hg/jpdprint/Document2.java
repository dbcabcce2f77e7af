/*
 * Builds the page viewer's interactive shell around a PageView canvas. The constructor registers
 * ViewerInputHandler instances as the canvas's mouse, wheel, motion and key listeners. It then
 * fills a context menu and a toolbar whose entries send integer command codes either to a
 * ViewerInputHandler bound to this object or to a ViewerCommandListener bound to the viewer. The
 * toolbar's page field is shared with the canvas, and setDocument must run after construction to
 * hand the pages to the canvas and to size the field and the page-count label. The other methods
 * forward navigation, printing and display toggles to the canvas or the viewer.
 */
package com.hg.jpdprint;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Displays a document's pages together with a context menu and a toolbar.
 */
public class Document2 extends BoxNode {

    /** The custom JComponent used to display pages */
    public PageView canvas = new PageView(this);
    /**
     * Page-number entry on the toolbar. The same instance is handed to the canvas, and getRgb and
     * goToTypedPage parse its text.
     */
    private JTextField pageField;
    /**
     * Shows "/N" for the page count; it holds the placeholder "/1" until setDocument writes the
     * real count.
     */
    private JLabel pageCountLabel;
    /**
     * Checkbox items whose state onAnimateToggled and onAspectRatioToggled read after a user
     * click, and which the two setters update programmatically.
     */
    private JCheckBoxMenuItem animateItem;
    private JCheckBoxMenuItem aspectRatioItem;

    /**
     * Creates a new view that will be displayed by the given viewer.
     */
    public Document2(JpdViewer viewer, ArrayList history) {
        super(viewer, history);
        // The canvas gets its raw mouse, wheel, motion and key input through one-argument
        // ViewerInputHandler instances. The two-argument form used below instead carries a command
        // code.
        this.canvas.addMouseListener(new ViewerInputHandler(this));
        this.canvas.addMouseWheelListener(new ViewerInputHandler(this));
        this.canvas.addMouseMotionListener(new ViewerInputHandler(this));
        this.canvas.addKeyListener(new ViewerInputHandler(this));
        
        // Add context menu
        JPopupMenu ctxMenu = new JPopupMenu();
        // The integer given to ViewerInputHandler selects the action, and the toolbar reuses the
        // same codes: 0 for previous, 1 for next, 4 for first, 5 for last.
        ctxMenu.add(new JMenuItem(Resource.getString("PrePage"))).addActionListener(new ViewerInputHandler(this, 0));
        ctxMenu.add(new JMenuItem(Resource.getString("NextPage"))).addActionListener(new ViewerInputHandler(this, 1));
        ctxMenu.add(new JMenuItem(Resource.getString("FirstPage"))).addActionListener(new ViewerInputHandler(this, 4));
        ctxMenu.add(new JMenuItem(Resource.getString("LastPage"))).addActionListener(new ViewerInputHandler(this, 5));
        ctxMenu.add(new JMenuItem(Resource.getString("ToPage"))).addActionListener(new ViewerInputHandler(this, 6));
        ctxMenu.addSeparator();
        // ViewerCommandListener codes are handled by the viewer; 12 is shared with docButton and
        // 15 with aboutButton.
        ctxMenu.add(new JMenuItem(Resource.getString("DocumentView"))).addActionListener(new ViewerCommandListener(this.viewer, 12));
        // toolBarItem and navigationItem are not declared in this class; each gets its listener
        // before it is placed in the menu.
        toolBarItem.addActionListener(new ViewerCommandListener(this.viewer, 13));
        ctxMenu.add(toolBarItem);
        navigationItem.addActionListener(new ViewerCommandListener(this.viewer, 14));
        ctxMenu.add(navigationItem);
        // Both checkboxes start selected, but this does not change the canvas; setAnimateEnabled
        // and setAspectRatioEnabled keep the item and the canvas in step.
        this.animateItem = new JCheckBoxMenuItem(Resource.getString("EnableAnimate"), true);
        this.animateItem.addActionListener(new ViewerInputHandler(this, 12));
        ctxMenu.add(this.animateItem);
        this.aspectRatioItem = new JCheckBoxMenuItem(Resource.getString("MaintainAspectRatio"), true);
        this.aspectRatioItem.addActionListener(new ViewerInputHandler(this, 13));
        ctxMenu.add(this.aspectRatioItem);
        ctxMenu.addSeparator();
        // Open, save and print reuse the viewer's action objects, so the menu entries and the
        // toolbar buttons trigger the same handlers.
        ctxMenu.add(new JMenuItem(Resource.getString("Open"))).addActionListener(this.viewer.openAction);
        ctxMenu.add(new JMenuItem(Resource.getString("Save"))).addActionListener(this.viewer.saveAction);
        ctxMenu.add(new JMenuItem(Resource.getString("Print"))).addActionListener(this.viewer.printAction);
        ctxMenu.addSeparator();
        ctxMenu.add(new JMenuItem(Resource.getString("About"))).addActionListener(new ViewerCommandListener(this.viewer, 15));
        this.canvas.popupMenu = ctxMenu;

        // Create toolbar
        this.toolBar = new JToolBar(Resource.getString("ToolBar"));
        this.toolBar.setRollover(true);
        JButton openButton = new JButton(Resource.getIcon("open"));
        openButton.setToolTipText(Resource.getString("Open"));
        openButton.addActionListener(this.viewer.openAction);
        this.toolBar.add(openButton);
        JButton saveButton = new JButton(Resource.getIcon("save"));
        saveButton.setToolTipText(Resource.getString("Save"));
        saveButton.addActionListener(this.viewer.saveAction);
        this.toolBar.add(saveButton);
        JButton printButton = new JButton(Resource.getIcon("print"));
        printButton.setToolTipText(Resource.getString("Print"));
        printButton.addActionListener(this.viewer.printAction);
        this.toolBar.add(printButton);
        JButton docButton = new JButton(Resource.getIcon("doc"));
        docButton.setToolTipText(Resource.getString("DocumentView"));
        docButton.addActionListener(new ViewerCommandListener(this.viewer, 12));
        this.toolBar.add(docButton);
        
        addSeparator();

        JButton firstPageButton = new JButton(Resource.getIcon("first"));
        firstPageButton.addActionListener(new ViewerInputHandler(this, 4));
        this.toolBar.add(firstPageButton);
        JButton prePageButton = new JButton(Resource.getIcon("pre"));
        prePageButton.addActionListener(new ViewerInputHandler(this, 0));
        this.toolBar.add(prePageButton);

        // Starts at "1". Pressing Enter in a JTextField fires its action listener, which here
        // sends code 10.
        this.pageField = new JTextField("1");
        // The canvas gets the same field so it can read and rewrite the current page number.
        this.canvas.pageField = this.pageField;
        this.pageField.addActionListener(new ViewerInputHandler(this, 10));
        this.toolBar.add(this.pageField);

        this.pageCountLabel = new JLabel("/1");
        this.toolBar.add(this.pageCountLabel);

        JButton nextPageButton = new JButton(Resource.getIcon("next"));
        nextPageButton.addActionListener(new ViewerInputHandler(this, 1));
        this.toolBar.add(nextPageButton);
        JButton lastPageButton = new JButton(Resource.getIcon("last"));
        lastPageButton.addActionListener(new ViewerInputHandler(this, 5));
        this.toolBar.add(lastPageButton);

        addSeparator();

        JButton aboutButton = new JButton(Resource.getIcon("about"));
        aboutButton.setToolTipText(Resource.getString("About"));
        aboutButton.addActionListener(new ViewerCommandListener(this.viewer, 15));
        this.toolBar.add(aboutButton);
    }
    
    /** Sets the document to be displayed */
    public void setDocument(PageDocument document) {
        // This must run after super.setDocument, because the following lines read this.document
        // rather than the parameter.
        super.setDocument(document);
        this.canvas.setPages(this.document);
        // The field's maximum width is 10 px plus 10 px per digit of the page count, with its
        // height unchanged; for example, 120 pages give 10 + 3 * 10 = 40 px.
        this.pageField.setMaximumSize(new Dimension(10 + String.valueOf(this.document.pageCount).length() * 10, (int) this.pageField.getMaximumSize().getHeight()));
        this.pageCountLabel.setText("/" + this.document.pageCount);
    }

    /** Returns the currently displayed page */
    public int[] getRgb() {
        // The field text is 1-based, while the result holds a 0-based page in element 0 and zeros
        // in elements 1 and 2. For example, "5" gives {4, 0, 0}. Text that is not a number falls
        // back to the superclass result.
        try {
            int[] rtc = new int[3];
            rtc[0] = Integer.parseInt(this.pageField.getText()) - 1;
            return rtc;
        }
        catch (Exception x) {
            return super.getRgb();
        }
    }

    public JComponent createPanel() {
        return this.canvas;
    }
    
    public void printDocument() {
        viewer.print();
    }
    
    public void showDocumentView() {
    	this.viewer.setType(0);
    }

    /**
     * Only id is used; clickCount and x are ignored.
     */
    public void onEvent(int id, int clickCount, int x) {
        this.canvas.showPage(id);
    }

    public void goToTypedPage() {
        try {
            // The typed 1-based number is passed as it is, with no subtraction as in getRgb.
            // Non-numeric text is ignored.
            this.canvas.showPage(Integer.parseInt(this.pageField.getText()));
        }
        catch (Exception x) {}
    }
    
    public void onAnimateToggled() {
        // Called after the user toggles the item, so its new state is pushed to the canvas.
        this.canvas.setBuffered(this.animateItem.isSelected());
    }

    public void onAspectRatioToggled() {
        this.canvas.setFitToPage(this.aspectRatioItem.isSelected());
    }
    
    public void setAnimateEnabled(boolean value) {
        // setSelected on a Swing button does not fire its ActionListener, so the canvas is updated
        // here explicitly to keep both in step.
        this.animateItem.setSelected(value);
        this.canvas.setBuffered(value);
    }

    public void setAspectRatioEnabled(boolean value) {
        this.aspectRatioItem.setSelected(value);
        this.canvas.setFitToPage(value);
    }
    
    public Point2D getScale() {
        // Returns the canvas's horizontal and vertical scale as the point's x and y.
        return new Point2D.Double(this.canvas.scaleX, this.canvas.scaleY);
    }
}
