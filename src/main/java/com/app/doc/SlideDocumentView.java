/*
 * Builds a slide editor as a split pane, with a tabbed side list of slides and layouts on the left
 * and the page canvas on the right. setDocument creates the canvas and slide list on its first
 * call and loads them for each later document. The constructor relies on both already existing.
 * syncDocument reads the slides back and attaches the synced background and front overlays.
 */
package com.app.doc;

import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class SlideDocumentView extends PageLayoutView {
	/*
	 * Layout:
	 * |------------splitPane-----------|
	 * |-----slides----||----canvas----|
	 */
	private JSplitPane splitPane=new JSplitPane();
	public PageCanvas canvas;
	/**
	 * Slide list driven by the add and delete toolbar buttons, loaded by setDocument and committed
	 * by syncDocument.
	 */
	public DocEditor slides;
	protected LayoutListPanel layoutPanel;

	@Override
	public JComponent getScrollPane() {
		return splitPane;
	}

	@Override
	public void setHasHeader(boolean b) {
		super.setHasHeader(b);
		
		// The slide list is null until setDocument first runs.
		if(b && slides!=null){
			slides.repaint();
		}
	}

	public SlideDocumentView(DocBuilder builder, DocData document) {
		super(builder, document);

		splitPane.setOneTouchExpandable(true);
  	JPanel p=new JPanel(new BorderLayout());
  	
  	OverflowToolBar toolbar=new OverflowToolBar();
  	JButton b=new JButton(Resource.getIcon("add"));
  	b.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ev) {
				slides.insertCell();
			}
  		
  	});
  	toolbar.add(b);
  	b=new JButton(Resource.getIcon("delete"));
  	b.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ev) {
				slides.deleteSelected();
			}
  		
  	});
  	toolbar.add(b);
  	p.add(toolbar, BorderLayout.NORTH);
  	p.add(new JScrollPane(slides), BorderLayout.CENTER);
  	
  	JTabbedPane pane=new JTabbedPane();
  	Icons.style(pane);
  	// The 200-pixel preferred width matches the divider location set below.
  	pane.setPreferredSize(new Dimension(200,0));
  	pane.addTab("幻灯片", p);
  	
  	layoutPanel=new LayoutListPanel(this,canvas);
  	pane.addTab("版式",new JScrollPane(layoutPanel));
  	
  	splitPane.setDividerLocation(200);
  	splitPane.setLeftComponent(pane);
  	JScrollPane canvasScrollPane=new JScrollPane(canvas);
  	canvasScrollPane.getVerticalScrollBar().setUnitIncrement(20);
  	canvasScrollPane.setBorder(BorderFactory.createEmptyBorder());
  	splitPane.setRightComponent(canvasScrollPane);
	}

	@Override
	public void arrangeAll() {
	}

	@Override
	public void setScale(double scale) {
		// A non-positive scale falls back to a quarter size, so zero shows 25 in the slider and
		// field.
		if(scale<=0.0) scale=0.25;
		if(scale!=document.scale){
			document.scale=scale;
			app.setZoom(scale);
			canvas.refresh();
		}
		// The slider and field are reset even when the scale is unchanged, and values are
		// truncated, so 1.239 shows 123.
		zoomSlider.setValue((int)(scale*100));
  	zoomField.setText(String.valueOf((int)(scale*100)));
	}

	@Override
	public void setDocument(DocData document) {
		this.document=document;
		// The document's stored scale is replaced by the application's current zoom.
		this.document.scale=app.getZoom();
		
		pageMetrics=new GridPainter(app,this.document.getPageLayout());
		
		// Background:
		this.document.backPage.label="back";
		backPage=new ResizableElement(app, this.document.backPage){
			@Override
			protected void onDoubleClick(MouseEvent ev) {
				// Double-clicking the background toggles the background button and returns focus
				// to the canvas editor.
				backButton.doClick();
				canvas.editor.requestFocus();
			}
		};
		backPage.setVisible(false);
		backButton.setSelected(false);
		
		// Front:
		this.document.frontPage.label="front";
		frontPage=new ResizableElement(app, this.document.frontPage);
		frontPage.setVisible(false);
		frontButton.setSelected(false);
		
		// The canvas and slide list are built only once and reused, with their contents rebuilt
		// for the new document.
		if(canvas==null){
			canvas=new PageCanvas(this);
			slides=new DocEditor(this,canvas);
		}
		canvas.rebuildChildren();
		slides.loadSheet(document);
		slides.selectRow(0);
	}

	public void setPageStyle(PageLayout style) {
		super.setPageStyle(style);
		// The document gets the new layout before the slides refresh and the overlays are resized
		// from it.
		document.setPageContext(style);
		
		slides.refresh();
		layoutOverlay(backPage);
		layoutOverlay(frontPage);
		repaint();
	}
	
	@Override
	public DocData syncDocument() {
		DocData s=slides.commitSheet();
		s.backPage=(Box)backPage.syncModel();
		s.frontPage=(Box)frontPage.syncModel();
		return s;
	}

	protected void layoutOverlay(ResizableElement element){
		int borderWidth=app.getPageHeightPx();
		PageLayout style=document.getPageLayout();
		// The overlay surrounds the page drawn at offset 24, with a border width on every side.
		// For example, a border of 2 and an 800 by 600 page give bounds of 22, 22, 804 and 604.
		element.setBounds(24-borderWidth,24-borderWidth,
				style.getWidth()+borderWidth*2,style.getHeight()+borderWidth*2);
	}
	
	@Override
	protected void setPageOffset(int x, int y) {
		super.setPageOffset(x, y);
		// The slide editor is placed again over the moved print area.
		canvas.refresh();
	}
	
}
