/*
 * Builds the viewer's main page view with its toolbar and right-click menu, and keeps zoom, fit
 * mode and page display in step. Zoom changes from the field, the fit buttons, zoom in and out and
 * the slider's change method all end in setZoom, which sets the slider, the field and the view's
 * scale together. A thumbnail toggle button decides how clicks behave and whether the zoom text is
 * saved or restored.
 */
package com.hg.jpdprint;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ViewerToolbar extends BoxNode implements ActionListener {

	public ViewerToolbar( JpdViewer viewer, ArrayList  files) {
		super(viewer, files);
		// The view is given this toolbar as its owner; setDocument and the zoom methods below
		// drive it.
		pageView = new PageView2(this);
		pageView.addMouseListener(new ViewerCommandListener(this, 6));
		pageView.addMouseMotionListener(new ViewerCommandListener(this, 6));
		pageView.addKeyListener(new ViewerCommandListener(this, 0));

		toolBar = new JToolBar(Resource.getString("ToolBar"));
		toolBar.setRollover(true);
		JButton btn;
		btn = new JButton(Resource.getIcon("open"));
		btn.setToolTipText(Resource.getString("Open"));
		btn.addActionListener(viewer.openAction);
		toolBar.add(btn);
		btn = new JButton(Resource.getIcon("save"));
		btn.setToolTipText(Resource.getString("Save"));
		btn.addActionListener(viewer.saveAction);
		
		toolBar.add(btn);
		btn = new JButton(Resource.getIcon("print"));
		btn.setToolTipText(Resource.getString("Print"));
		btn.addActionListener(viewer.printAction);
		toolBar.add(btn);
		btn = new JButton(Resource.getIcon("slide"));
		btn.setToolTipText(Resource.getString("SlideView"));
		btn.addActionListener(new ViewerCommandListener(this, 12));
		toolBar.add(btn);
		addSeparator();
		zoomField = new JTextField("100");
		zoomField.addActionListener(new ViewerCommandListener(this, 0));
		setFixedSize(zoomField, 40, 24);
		zoomField.setHorizontalAlignment(JTextField.RIGHT);
		toolBar.add(zoomField);
		percentButton = new JButton("%");
		toolBar.add(percentButton);
		percentButton.addActionListener(this);
		zoomField.setMaximumSize(zoomField.getPreferredSize());
		// Slider range is 10 to 250 percent; setZoom also keeps the scale from going below 0.1.
		zoomSlider = new JSlider();
		zoomSlider.setMaximum(250);
		zoomSlider.setMinimum(10);
		zoomSlider.setValue(100);
		zoomSlider.addChangeListener(new ViewerCommandListener(this, 0));
		setFixedSize(zoomSlider, 120, 24);
		toolBar.add(zoomSlider);
		adaptWidthButton = new JButton(Resource.getIcon("width"));
		adaptWidthButton.setToolTipText(Resource.getString("AdaptToWidth"));
		adaptWidthButton.addActionListener(new ViewerCommandListener(this,
				26));
		toolBar.add(adaptWidthButton);
		adaptPageButton = new JButton(Resource.getIcon("page"));
		adaptPageButton.setToolTipText(Resource.getString("AdaptToPage"));
		adaptPageButton.addActionListener(new ViewerCommandListener(this,
				27));
		toolBar.add(adaptPageButton);
		factSizeButton = new JButton(Resource.getIcon("fact"));
		factSizeButton.setToolTipText(Resource.getString("FactSize"));
		factSizeButton.addActionListener(new ViewerCommandListener(this,
				28));
		toolBar.add(factSizeButton);
		
		addSeparator();
		JButton firstPageButton = new JButton(Resource.getIcon("first"));
		firstPageButton.addActionListener(new  ViewerCommandListener(this, 19));
		toolBar.add(firstPageButton);
		JButton prePageButton = new JButton(Resource.getIcon("pre"));
		prePageButton.addActionListener(new ViewerCommandListener(this, 17));
		toolBar.add(prePageButton);
		pageField = new JTextField("1");
		pageView.pageField = pageField;
		pageField.addActionListener(new ViewerCommandListener(this, 21));
		toolBar.add(pageField);
		pageCountLabel = new JLabel("/1");
		toolBar.add(pageCountLabel);

		JButton nextPageButton = new JButton(Resource.getIcon("next"));
		nextPageButton.addActionListener(new ViewerCommandListener(this, 18));
		toolBar.add(nextPageButton);
		JButton lastPageButton = new JButton(Resource.getIcon("last"));
		lastPageButton.addActionListener(new  ViewerCommandListener(this, 20));
		toolBar.add(lastPageButton);
		
		thumbButton = new JToggleButton(Resource.getIcon("thumb"));
		thumbButton.setToolTipText(Resource.getString("Thumb"));
		thumbButton.addActionListener(new ViewerCommandListener(this, 29));
		toolBar.add(thumbButton);

		addSeparator();
		btn = new JButton(Resource.getIcon("about"));
		btn.setToolTipText(Resource.getString("About"));
		btn.addActionListener(new ViewerCommandListener(this, 15));
		toolBar.add(btn);
		
		// The popup items reuse the toolbar's targets (slide view code 12, about code 15, and the
		// viewer's open, save and print actions); the menu is handed to the view rather than shown
		// here.
		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem item = new JMenuItem(Resource.getString("SlideView"));
		item.addActionListener(new ViewerCommandListener(this, 12));
		popupMenu.add(item);
		navigationItem.addActionListener(new ViewerCommandListener(this, 14));
		navigationItem.setSelected(true);
		popupMenu.add(navigationItem);
		toolBarItem.addActionListener(new ViewerCommandListener(this, 13));
		toolBarItem.setSelected(true);
		popupMenu.add(toolBarItem);
		popupMenu.addSeparator();
		item = new JMenuItem(Resource.getString("Open"));
		item.addActionListener(viewer.openAction);
		popupMenu.add(item);
		item = new JMenuItem(Resource.getString("Save"));
		item.addActionListener(viewer.saveAction);
		popupMenu.add(item);
		item = new JMenuItem(Resource.getString("Print"));
		item.addActionListener(viewer.printAction);
		popupMenu.add(item);
		popupMenu.addSeparator();
		item = new JMenuItem(Resource.getString("About"));
		item.addActionListener(new ViewerCommandListener(this, 15));
		popupMenu.add(item);
		pageView.popupMenu = popupMenu;
		
	}

	/**
	 * Setting size, minimum, maximum and preferred size to one value keeps layout managers from
	 * stretching or shrinking the component.
	 */
	private void setFixedSize(JComponent c, int width, int height) {
		c.setSize(new Dimension(width, height));
		c.setMinimumSize(c.getSize());
		c.setMaximumSize(c.getSize());
		c.setPreferredSize(c.getSize());
	}
	
	public void setDocument(PageDocument doc) {
		super.setDocument(doc);
		pageView.setDocument(document);
		// Page field width grows with the digits of the page count: 250 pages gives (3 + 1) * 10 =
		// 40 pixels, at the zoom field's current height.
		setFixedSize(pageField, (String.valueOf(document.pageCount).length() + 1) * 10, zoomField.getHeight());
		pageCountLabel.setText(new StringBuffer("/").append(document.pageCount).toString());
	}

	public void printDocument() {
		viewer.print();
	}

	public Point2D getScale() {
		return new Point2D.Double(pageView.scale, pageView.scale);
	}

	/**
	 * Truncates: a scale of 0.876 gives 87.
	 */
	public int getZoomPercent() {
		return (int) (pageView.scale * 100);
	}

	public void setZoomPercent(int percent) {
			zoomField.setText(String.valueOf(percent));
			applyZoomText();
	}
	
	public JComponent createPanel() {
		return pageView.scrollPane;
	}

	/**
	 * The view's location inside the viewport is zero or negative, so a scroll position is its
	 * negation. The moved location is clamped to at most 0 on each axis and to no less than
	 * viewport size minus the scrollbar maximum, then written back negated. Example: location
	 * (-50,-20) moved by (-30,40) becomes (-80,20), then (-80,0), so, with the lower bound not
	 * reached, the bars are set to 80 and 0.
	 */
	public void scrollBy(int dx, int dy) {
		Point scrollPos = pageView.getLocation();
		scrollPos.translate(dx, dy);		
		if (scrollPos.x > 0) {
			scrollPos.move(0, scrollPos.y);
		}
		if (scrollPos.y > 0) {
			scrollPos.move(scrollPos.x, 0);
		}		
		int maxX = pageView.scrollPane.getHorizontalScrollBar().getMaximum();
		int maxY = pageView.scrollPane.getVerticalScrollBar().getMaximum();
		Dimension viewSize = pageView.scrollPane.getViewport().getSize();
		if (viewSize.width - scrollPos.x > maxX) {
			scrollPos.move(viewSize.width - maxX, scrollPos.y);
		}
		if (viewSize.height - scrollPos.y > maxY) {
			scrollPos.move(scrollPos.x, viewSize.height - maxY);
		}
		pageView.scrollPane.getVerticalScrollBar().setValue(-scrollPos.y);
		pageView.scrollPane.getHorizontalScrollBar().setValue(-scrollPos.x);
	}

	public void focusView() {
		pageView.scrollPane.requestFocus();
	}
	
	/**
	 * In thumbnail mode a click picks the page under the pointer (first cell value plus one),
	 * leaves thumbnail mode by clicking the toggle so its listener runs, then shows that page;
	 * otherwise the view handles the click.
	 */
	public void handleClick(Point p) {
		if (thumbButton.isSelected()) {
			int pageNumber = pageView.getCellAt(p)[0] + 1;
			thumbButton.doClick();
			pageView.goToPage(pageNumber);
		} else {
			pageView.handleClick(p);
		}
		
	}
	public void handleWheel(Point p) {
		pageView.handleMouseMove(p);
	}
		
	public void onEvent(int size, int scale, int precision) {
		pageView.scrollToCell(new int[]{size, scale, precision});
	}
	
	public void onZoomSliderChanged() {
		setZoom(zoomSlider.getValue());
	}
		
	/**
	 * Slider, field and scale are all set from this one value; values below 10 still give a scale
	 * of 0.1, so zoomOut from 15 percent yields scale 0.1.
	 */
	private void setZoom(double d) {
		zoomSlider.setValue((int) d);
		zoomField.setText(String.valueOf((int) d));
		double p = (d / 100);
		if (p < 0.1) p = 0.1;
		pageView.setScale(p);
	} 
	
	public void zoomOut() {
		setZoom(getZoomPercent() - 10);
	}
	
	public void zoomIn() {
		setZoom(getZoomPercent() + 10);
		
	}
	
	/**
	 * Mode 0 means 100 percent; any other mode lets the view fit itself and then reads its scale
	 * back, so a fitted scale of 0.8734 shows as 87.
	 */
	public void setFitMode(int mode) {
		pageView.renderMode = mode;
		int percent = 100;
		if (mode != 0) {
			pageView.fitScale();
			percent = (int) (100 * pageView.scale);
		}
		setZoom(percent);
	}
	
	/**
	 * Text that does not parse as an integer falls back to 100 percent.
	 */
	public void applyZoomText() {
		int percent = 100;
		try {
			percent = Integer.parseInt(zoomField.getText());
		} catch (Exception e) {
		}
		setZoom(percent);
	}
	
	
	
	
	/**
	 * Starts true, so the first handleHover fits with mode 2; each call flips it, alternating with
	 * 100 percent.
	 */
	private boolean zoomedIn = true;
	public void handleHover(Point p) {
		// The cell is read before zooming, so the page shown afterwards is the one that was under
		// the pointer at the old scale.
		int[] track = pageView.getCellAt(p);
		if (zoomedIn) {
			setFitMode(2);
		} else {
			setZoomPercent(100);
		}
		zoomedIn = !zoomedIn;
		pageView.goToPage(track[0] + 1);
	}

	/**
	 * The percent button's action: the slider and the three fit buttons are shown or hidden
	 * together, following the slider's current visibility.
	 */
	public void actionPerformed(ActionEvent ev) {
		boolean state = !zoomSlider.isVisible();
		zoomSlider.setVisible(state);
		adaptWidthButton.setVisible(state);
		adaptPageButton.setVisible(state);
		factSizeButton.setVisible(state);
	}

	public PageView2 pageView;
	private JTextField  zoomField, pageField;
	private JLabel pageCountLabel;
	private JSlider zoomSlider;
	private JToggleButton thumbButton;
	private JButton percentButton, adaptWidthButton, adaptPageButton, factSizeButton;
	private String savedZoom = "100";

	/**
	 * Entering thumbnail mode saves the zoom text and sets 15000 divided by the page width in
	 * integer division, so a width of 600 gives 25 percent; leaving restores the saved text.
	 * Either way applyZoomText applies it.
	 */
	public void toggleSavedZoom() {
		if (thumbButton.isSelected()) {
			savedZoom  = zoomField.getText();
			zoomField.setText(String.valueOf(15000 / document.pageWidth));
		} else {
			zoomField.setText(savedZoom);
		}
		applyZoomText();
	}

	/**
	 * When the view throws while reporting its visible cell, the base class result is returned
	 * instead.
	 */
	public int[] getRgb() {
		try {
			return pageView.getVisibleCell();
		}catch (Exception e) {
			return super.getRgb();
		}
	}
		
}
