/*
 * Draws a document either as a grid of fixed-size pages or as one continuous strip, and converts
 * between on-screen points and content positions. Rows laid out by the superclass are split into
 * pages in lineBreakPoints, where each entry holds a page's first and last row index. The view
 * fits as many page columns as the viewport allows and positions rows, embedded elements and
 * floating elements on them. Floating elements switch between screen coordinates and a flattened
 * page-stream coordinate. For that reason, any change of columns or scale calls arrangeAll before
 * relayout and placeAll after it. syncDocument writes view state back into DocData, and
 * setDocument rebuilds everything from it.
 */
package com.app.doc;

import com.sollatec.swing.Resource;
import com.sollatec.swing.Icons;
import com.hg.util.ValueConverter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PageLayoutView extends DocCanvas {
	/**
	 * PAGE_MARGIN is the pixel border around the page grid, and PAGE_GAP is the space between
	 * pages. Every page slot therefore spans pageWidth + PAGE_GAP horizontally and pageHeight +
	 * PAGE_GAP vertically.
	 */
	public static final int PAGE_MARGIN = 24, PAGE_GAP = 10;
	public ExportRequest owner;
	private JScrollPane scrollPane;
	public boolean needsRelayout = false;
	/** the view's copy of the XML reference-data lock (set by XmlDataPanel): true while the data may be edited */
	public boolean editEnabled = true;

	public JComponent getScrollPane() {
		return this.scrollPane;
	}

	public ResizableElement backPage, frontPage;
	public JToggleButton backButton;
	public JToggleButton frontButton;
	private boolean hasHeader = false;
	protected JToolBar toolBar;
	protected JTextField zoomField;
	protected JSlider zoomSlider;
	protected GridPainter pageMetrics;
	protected DocData document;
	public DragHandler dragger = new DragHandler(this);
	private boolean paginated = true;
	/**
	 * Number of page columns that fit the viewport. It is recomputed by updateColumns and compared
	 * in setBounds to detect a change.
	 */
	private int columnCount = 1;
	/**
	 * Number of grid rows of pages, which is the page count divided by columnCount and rounded up.
	 */
	private int rowCount = 0;
	/**
	 * Horizontal shift of the page grid. updateColumns sets it to 0 in both branches.
	 */
	private int xOffset = 0;
	/**
	 * Preferred height in continuous mode, kept by updateContinuousHeight.
	 */
	private int contentHeight = 0;

	public PageLayoutView(DocBuilder parent, DocData doc) {
		super(parent);
		// The zoom is pushed to app before any child is built, so every size computed below uses
		// the document's scale.
		app.setZoom(doc.scale);
		scrollPane = new JScrollPane(this);
		// One wheel or arrow step scrolls 20 pixels.
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		backButton = new JToggleButton(Resource.getIcon("back"));
		backButton.setToolTipText("编辑背景");
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleBack();
			}
		});
		frontButton = new JToggleButton(Resource.getIcon("front"));
		frontButton.setToolTipText("编辑前景");
		frontButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleFront();
			}
		});
		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		Icons.styleToolBar(toolBar);
		toolBar.add(backButton);
		toolBar.add(frontButton);
		toolBar.setBorder(BorderFactory.createEmptyBorder());
		Icons.styleToolBar(toolBar);
		zoomSlider = new JSlider();
		// The slider covers 25 to 250 percent.
		zoomSlider.setMaximum(250);
		zoomSlider.setMinimum(25);
		zoomSlider.setValue(100);
		zoomSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// snap the zoom to steps of 25 percent
				if (zoomSlider.getValue() == (int) (getScale() * 100))
					return;
				// Integer division drops the remainder, so a slider value of 130 becomes 125 and a
				// scale of 1.25.
				int percent = zoomSlider.getValue() / 25 * 25;
				setScale(percent / 100.0);
			}
		});
		Icons.setComponentSize(zoomSlider, 120, 24);
		toolBar.add(zoomSlider);
		zoomField = new JTextField("100");
		zoomField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The text is read as a percent, so "150" gives scale 1.5. setScale turns zero or
				// negative results into 0.25.
				setScale(ValueConverter.toDouble(zoomField.getText(), 100.0) / 100.0);
			}
		});
		zoomField.setHorizontalAlignment(JTextField.RIGHT);
		Icons.setComponentSize(zoomField, 40, 24);
		toolBar.add(zoomField);
		toolBar.add(new JLabel("%"));
		// The toolbar is a child of the canvas, placed 24 px from the left in the top margin band.
		// setDocument adds it only in paginated mode.
		toolBar.setBounds(24, 0, toolBar.getPreferredSize().width, 24);
		toolBar.setCursor(Cursor.getDefaultCursor());
		// setDocument must run after the buttons, slider and field exist, because it resets the
		// buttons and setScale writes the slider and field.
		setDocument(doc);
		setupListeners();
	}

	public boolean getHasHeader() {
		return hasHeader;
	}

	public void setHasHeader(boolean hasHeader) {
		this.hasHeader = hasHeader;
	}

	public void setPaginated(boolean paginated) {
		// The document is synced before the flag flips, so arrangeItems stores floating positions
		// using the old mode's geometry. The model is then rebuilt under the new mode.
		if (this.paginated != paginated) {
			DocData doc = syncDocument();
			this.paginated = paginated;
			setDocument(doc);
		}
	}

	protected void setPageOffset(int offsetX, int offsetY) {
		// The page offset is where the print area starts: the left and top margins.
		pageMetrics.sizes.setLeftMargin(offsetX);
		pageMetrics.sizes.setTopMargin(offsetY);
		// Both overlays are re-anchored and rows are rebuilt, because the print area moved and
		// every page's row breaks may change.
		layoutOverlay(frontPage);
		layoutOverlay(backPage);
		rebuildFromRows();
		scrollPane.repaint();
	}

	protected void toggleFront() {
		frontPage.setVisible(frontButton.isSelected());
		frontPage.editing = frontButton.isSelected();
		// Turning editing off re-applies the current margins, which relays out the overlays and
		// rows.
		if (!frontButton.isSelected()) {
			setPageOffset(pageMetrics.sizes.getLeftMargin(), pageMetrics.sizes.getTopMargin());
		} else {
			// doClick fires the back button's listener, which hides and closes the back overlay.
			// Only one overlay is ever edited at a time.
			if (backButton.isSelected())
				backButton.doClick();
			frontButton.setSelected(true);
			layoutOverlay(frontPage);
		}
		app.setFocusedItem((DocCanvas) frontPage);
		repaint();
	}

	protected void layoutOverlay(ResizableElement element) {
		// Each overlay covers the first page slot, extended by app.getPageHeightPx() on every
		// side. With that value at 5 px and a 800 px page, x is xOffset + 19 and the width is 810.
		element.setBounds(xOffset + PAGE_MARGIN - app.getPageHeightPx(), PAGE_MARGIN - app.getPageHeightPx(),
				pageMetrics.getWidth() + app.getPageHeightPx() * 2, pageMetrics.getHeight() + app.getPageHeightPx() * 2);
	}

	protected void toggleBack() {
		backPage.setVisible(backButton.isSelected());
		backPage.editing = backButton.isSelected();
		// This mirrors toggleFront with the roles of the two overlays swapped.
		if (!backButton.isSelected()) {
			setPageOffset(pageMetrics.sizes.getLeftMargin(), pageMetrics.sizes.getTopMargin());
		} else {
			if (frontButton.isSelected())
				frontButton.doClick();
			backButton.setSelected(true);
			layoutOverlay(backPage);
		}
		app.setFocusedItem((DocCanvas) backPage);
		repaint();
	}

	public void setPageStyle(PageLayout style) {
		// The new style replaces the measurements used by every page computation, so rows are
		// rebuilt under the new inner width and height.
		pageMetrics.sizes = style;
		rebuildFromRows();
		repaint();
	}

	public void setDocument(DocData newDocument) {
		this.document = newDocument;
		// this.document already points at the new data, so setScale sees an equal scale. It then
		// only updates the slider, the field and the repaint, and arranges nothing.
		setScale(this.document.scale);
		pageMetrics = new GridPainter(app, newDocument.getPageLayout());
		// removeAll drops every child, including the toolbar, which is re-added below only when
		// paginated.
		removeAll();
		// the caret and selection of the replaced document would point past the new one's text
		caret = new Position2();
		selection = new Selection();
		this.document.backPage.name = "back";
		// The overlays are rebuilt from the new model, hidden, and their buttons cleared, so the
		// view always opens in body editing.
		backPage = new BackPageElement(this, app, this.document.backPage);
		layoutOverlay(backPage);
		backPage.setVisible(false);
		add(backPage);
		backButton.setSelected(false);
		this.document.frontPage.name = "front";
		frontPage = new ResizableElement(app, this.document.frontPage);
		layoutOverlay(frontPage);
		frontPage.setVisible(false);
		add(frontPage);
		frontButton.setSelected(false);
		if (paginated)
			add(toolBar);
		floatingItems.clear();
		embeddedItems.clear();
		// Each section becomes an ItemBlock. Any element inside a block's items is also registered
		// as embedded, so placePages and refreshScale can reach it.
		if (newDocument.sections.size() > 0) {
			for (int i = 0; i < newDocument.sections.size(); i++) {
				ItemBlock row = new ItemBlock(app, (Group) newDocument.sections.get(i));
				floatingItems.add(row);
				for (int j = 0; j < row.items.size(); j++) {
					Object item = row.items.get(j);
					if (item instanceof ResizableElement) {
						addEmbeddedItem((ResizableElement) item);
					}
				}
			}
		} else {
			// An empty document still gets one block holding one FlowItem, so the view always has
			// at least one row block.
			ItemBlock row = new ItemBlock(app, new Group(newDocument));
			row.items.add(new FlowItem(row, newDocument));
			floatingItems.add(row);
		}
		floatingItemsRoot.clear();
		// Free body elements become floating items, with their stored coordinates taken as they
		// are.
		for (int i = 0; i < newDocument.bodyElements.size(); i++) {
			ItemData model = (ItemData) newDocument.bodyElements.get(i);
			ResizableElement item = ResizableElement.createFor(app, model);
			addFloatingItem(item);
		}
		// Before the component has a width, layout waits. setBounds runs the full layout the first
		// time the width becomes non-zero.
		if (getWidth() > 0) {
			layoutRows();
			updateColumns();
			placeAll();
			repaint();
		}
		app.onDocumentChanged();
	}

	protected int getRowWidth() {
		// Paginated rows are as wide as the page's inner area. Continuous rows use the superclass
		// width minus app.getPageHeightPx() on both sides.
		int width = paginated ? pageMetrics.getInnerWidth() : super.getRowWidth() - app.getPageHeightPx() * 2;

		return width;
	}

	protected int getTopPadding() {
		// Only continuous mode adds top padding, equal to app.getPageHeightPx().
		return paginated ? 0 : app.getPageHeightPx();
	}

	protected int getItemMargin() {
		return getTopPadding();
	}

	/** index: the paragraph's place in the synced document the outline shows, as its block's */
	public void scrollToItem(Group item, int index) {
		DocCanvas.Position2 pos = new DocCanvas.Position2();
		for (int i = 0; i < rows.size(); i++) {
			Row2 row = (Row2) rows.get(i);
			if (row.block.group == item || (index >= 0 && floatingItems.indexOf(row.block) == index)) {
				pos.line = i;
				break;
			}
		}
		// A Position2 left at its defaults is used when no row matches.
		this.caret = pos;
		try {
			Point loc = caretLocation(caret);
			Rectangle rect = scrollPane.getViewport().getViewRect();
			// The viewport-sized rectangle starts at the caret, which brings the matched row to
			// the top-left where scrolling allows.
			rect = new Rectangle(loc.x, loc.y, rect.width, rect.height);
			scrollRectToVisible(rect);
			Object focusedItem = getCurrentItem();
			if (focusedItem instanceof FlowItem) {
				if (((FlowItem) focusedItem).getText().length() > 0)
					app.topBar.loadStyle((FlowItem) focusedItem);
				else
					app.topBar.saveStyle((FlowItem) focusedItem);
			} else if (focusedItem instanceof ResizableElement) {
				app.topBar.loadFromElement((ResizableElement) focusedItem);
			}
			// The toolbars are refreshed the same way refreshEditorBounds does it, so they reflect
			// the newly focused row.
			app.topBarHandler.readFrom(getCurrentRow().block);
		} catch (Exception ex) {
		}
	}

	public void setBounds(int x, int y, int width, int height) {
		int oldWidth = getWidth();
		super.setBounds(x, y, width, height);
		if (paginated && document != null && backPage != null && !backPage.isVisible()) {
			// Available width is the viewport minus the scrollbar and both margins. For example,
			// 1900 − 16 − 48 = 1836, divided by an 810 px slot, gives 2 columns.
			int columns = (int) Math.floor((double) (scrollPane.getViewport().getWidth()
					- scrollPane.getVerticalScrollBar().getWidth() - 2 * PAGE_MARGIN)
					/ (pageMetrics.getWidth() + PAGE_GAP));
			if (columns == 0)
				columns = 1;
			// On the first real sizing, rows have never been laid out, so the full layout runs.
			if (oldWidth == 0) {
				layoutRows();
				updateColumns();
				placeAll();
			} else if (columns != columnCount) {
				// arrangeAll must run while columnCount still holds the old value. It decodes each
				// floating item's screen location into page-stream coordinates with the old grid,
				// and placeAll re-encodes them with the new one.
				arrangeAll();
				updateColumns();
				placeAll();
			}
		} else if (oldWidth != width) {
			layoutRows();
		}
	}

	private void updateColumns() {
		if (paginated) {
			// The column count is frozen while the back overlay is edited.
			if (document == null || backPage.isVisible())
				return;
			double width = scrollPane.getViewport().getWidth() - 2 * PAGE_MARGIN
					- scrollPane.getVerticalScrollBar().getWidth();
			if (width > pageMetrics.getWidth() + PAGE_GAP) {
				columnCount = (int) Math.floor(width / (pageMetrics.getWidth() + PAGE_GAP));
				xOffset = 0;
			} else {
				xOffset = 0;
				columnCount = 1;
			}
			// Empty pages are added for floating items below the last text page before rowCount is
			// taken. Otherwise those pages would get no grid slot.
			ensurePageRanges();
			if (columnCount <= 0)
				columnCount = 1;
			// With 5 pages and 2 columns, rowCount is ceil(2.5), which is 3.
			rowCount = (int) Math.ceil(lineBreakPoints.size() / (double) columnCount);
			setPreferredSize(getPreferredSize());
			// The parent relays out so the scroll pane picks up the new preferred size.
			getParent().doLayout();
		} else {
			updateContinuousHeight();
			getParent().doLayout();
		}
	}

	public void rebuildFromRows() {
		// Changing rows can change the page count, so columns and rowCount are refreshed after
		// each superclass rebuild.
		super.rebuildFromRows();
		updateColumns();
	}

	protected void ensureCaretRowListed() {
		super.ensureCaretRowListed();
		updateColumns();
	}

	protected void rebuildRow(ItemBlock item) {
		super.rebuildRow(item);
		updateColumns();
	}

	private void updateContinuousHeight() {
		// Height is the bottom of the last row, pushed down to the lowest floating item's bottom,
		// plus app.getPageHeightPx() twice. With no rows it keeps its last value.
		if (rows.size() > 0) {
			Row2 row = (Row2) rows.get(rows.size() - 1);
			contentHeight = row.y + row.height;
			for (int i = 0; i < floatingItemsRoot.size(); i++) {
				ResizableElement item = (ResizableElement) floatingItemsRoot.get(i);
				if (item.getY() + item.getHeight() > contentHeight)
					contentHeight = item.getY() + item.getHeight();
			}
			contentHeight += app.getPageHeightPx() * 2;
		}
	}

	public Dimension getPreferredSize() {
		if (paginated)
			return new Dimension(PAGE_MARGIN + columnCount * (pageMetrics.getWidth() + PAGE_GAP),
					PAGE_MARGIN * 2 + rowCount * (pageMetrics.getHeight() + PAGE_GAP));
		else
			return new Dimension(getVisibleRect().width, contentHeight);
	}

	private void ensurePageRanges() {
		// bottomHeight holds the deepest page-stream y of any floating item's top edge, using the
		// same decoding as arrangeItem.
		int bottomHeight = 0, rangeIndex = 0;
		for (int i = 0; i < floatingItemsRoot.size(); i++) {
			ResizableElement item = (ResizableElement) floatingItemsRoot.get(i);
			// The page index is the grid row times columnCount plus the grid column. The flattened
			// y is pageIndex × innerHeight plus the offset inside the slot.
			rangeIndex = (int) (Math
					.floor((item.getY() - ((PAGE_MARGIN + pageMetrics.getMarginTop())))
							/ (pageMetrics.getHeight() + PAGE_GAP)) * columnCount + Math
							.floor((item.getX() - ((PAGE_MARGIN + xOffset + pageMetrics.getMarginLeft())))
									/ (pageMetrics.getWidth() + PAGE_GAP)))
					* pageMetrics.getInnerHeight()
					+ (item.getY() - ((PAGE_MARGIN + pageMetrics.getMarginTop()))) % (pageMetrics.getHeight() + PAGE_GAP);
			if (rangeIndex > bottomHeight)
				bottomHeight = rangeIndex;
		}
		// Pages are padded with (-1,-1) entries, which mark pages without rows. With innerHeight
		// 1000 and a bottom of 2300, ceil(2.3) gives 3 pages, so one entry is added when two
		// exist.
		if (Math.ceil(bottomHeight / (double) pageMetrics.getInnerHeight()) > lineBreakPoints.size()) {
			for (int i = lineBreakPoints.size(); i < Math.ceil(bottomHeight / (double) pageMetrics.getInnerHeight()); i++) {
				lineBreakPoints.add(new Point(-1, -1));
			}
		}
	}

	public void arrangeAll() {
		arrangeItems(true);
	}

	/**
	 * onView true moves each item to its page-stream coordinates. False writes those coordinates
	 * into the model in document units instead.
	 */
	public void arrangeItems(boolean onView) {
		if (paginated) {
			for (int i = 0; i < floatingItemsRoot.size(); i++) {
				ResizableElement item = (ResizableElement) floatingItemsRoot.get(i);
				arrangeItem(item, onView);
			}
		}
	}

	private void arrangeItem(ResizableElement item, boolean onView) {
		if (paginated) {
			Point pos = new Point();
			// x becomes the offset inside the item's page slot, measured from the page's left
			// margin.
			pos.x = (item.getX() - ((PAGE_MARGIN + xOffset + pageMetrics.getMarginLeft()))) % (pageMetrics.getWidth() + PAGE_GAP);
			pos.y = (int) (Math
					.floor((item.getY() - ((PAGE_MARGIN + pageMetrics.getMarginTop())))
							/ (pageMetrics.getHeight() + PAGE_GAP)) * columnCount + Math
							.floor((item.getX() - ((PAGE_MARGIN + xOffset + pageMetrics.getMarginLeft())))
									/ (pageMetrics.getWidth() + PAGE_GAP)))
					* pageMetrics.getInnerHeight()
					+ (item.getY() - ((PAGE_MARGIN + pageMetrics.getMarginTop()))) % (pageMetrics.getHeight() + PAGE_GAP);
			// app.getPageHeightPx() is added here and subtracted again in placeItem, so a round
			// trip returns the same screen location.
			pos.x += app.getPageHeightPx();
			pos.y += app.getPageHeightPx();
			if (onView) {
				item.setLocation(pos);
			} else {
				// When onView is false, only the model changes, so the component keeps its screen
				// location.
				item.model.x = app.pxToUnit(pos.x);
				item.model.y = app.pxToUnit(pos.y);
				if (item instanceof ShapeItem) {
					((ShapeItem) item).commitPosition();
				}
			}
		}
	}

	public void placeAll() {
		if (paginated) {
			for (int i = 0; i < floatingItemsRoot.size(); i++) {
				ResizableElement item = (ResizableElement) floatingItemsRoot.get(i);
				placeItem(item);
			}
			// Floating items are placed first, then the elements embedded in rows.
			placePages();
		}
	}

	protected void placeItem(ResizableElement item) {
		if (paginated) {
			Point pos = new Point();
			// This is the inverse of arrangeItem. With innerHeight 1000, 2 columns and y = 2300,
			// the item is on page 2, so column 0 and grid row 1. Its y is 1110 + 24 + marginTop +
			// 300.
			pos.x = (item.getY() / pageMetrics.getInnerHeight()) % columnCount * (pageMetrics.getWidth() + PAGE_GAP)
					+ PAGE_MARGIN + xOffset + pageMetrics.getMarginLeft() + item.getX();
			pos.y = ((item.getY() / pageMetrics.getInnerHeight()) / columnCount) * (pageMetrics.getHeight() + PAGE_GAP)
					+ PAGE_MARGIN + pageMetrics.getMarginTop() + item.getY() % pageMetrics.getInnerHeight();

			pos.x -= app.getPageHeightPx();
			pos.y -= app.getPageHeightPx();
			item.setLocation(pos);
		}
	}

	public void addItemAndPlace(ResizableElement item) {
		// The item's current location must already be in page-stream coordinates, because
		// placeItem converts it straight to screen space.
		super.addFloatingItem(item);
		placeItem(item);
	}

	protected void layoutRows() {
		super.layoutRows();
		if (paginated) {
			// Page ranges are padded before placing, so the grid covers every floating item.
			ensurePageRanges();
			placePages();
		} else {
			updateContinuousHeight();
		}
	}

	private void placePages() {
		Point pos = new Point();
		for (int i = 0; i < lineBreakPoints.size(); i++) {
			Point pair = (Point) lineBreakPoints.get(i);
			// Pages that only exist for floating items have no rows to place.
			if (pair.x < 0)
				continue;
			// pos is the top-left of the page's inner area in its grid slot, found as page i in
			// column i % columnCount and grid row i / columnCount.
			pos.x = i % columnCount * (pageMetrics.getWidth() + PAGE_GAP) + PAGE_MARGIN + xOffset + pageMetrics.getMarginLeft();
			pos.y = (i / columnCount) * (pageMetrics.getHeight() + PAGE_GAP) + PAGE_MARGIN + pageMetrics.getMarginTop();
			for (int rowIndex = pair.x; rowIndex <= pair.y && rowIndex < rows.size(); rowIndex++) {
				Row2 row = (Row2) rows.get(rowIndex);
				// Elements are laid out left to right from the row's indent, moving by each
				// element's width without its padding and each FlowItem's getWidth2.
				int width = row.indent;
				for (int k = 0; k < row.items.size(); k++) {
					Object item = row.items.get(k);
					if (item instanceof ResizableElement) {
						ResizableElement overlay = (ResizableElement) item;
						overlay.updatingBounds = true;
						int offset = 0;
						// An alignment of "top" gives offset row.height − height, and "center"
						// gives half of that. Any other value or null leaves offset 0.
						if (overlay.model.verticalAlign != null) {
							if (overlay.model.verticalAlign.equals("top")) {
								offset = row.height - overlay.getHeight();
							} else if (overlay.model.verticalAlign.equals("center")) {
								offset = (row.height - overlay.getHeight()) / 2;
							}
						}
						((ResizableElement) item).placeAt(pos.x + width, pos.y + row.y - offset, row.height);
						((ResizableElement) item).updatingBounds = false;
						width += ((ResizableElement) item).getWidth() - app.getPageHeightPx() * 2;
					} else if (item instanceof FlowItem) {
						width += ((FlowItem) item).getWidth2();
					}
				}
			}
		}
	}

	public DocData syncDocument() {
		// With no width, nothing has been laid out, and the document is returned unchanged.
		if (document != null && getWidth() > 0) {
			document.attributes.put("scale", String.valueOf(document.scale));
			document.dataSource = app.dataPanel.getAddressText();
			document.setPageContext(pageMetrics.sizes);
			document.backPage = (Box) backPage.syncModel();
			document.frontPage = (Box) frontPage.syncModel();
			// Sections and body elements are rebuilt from scratch from the live blocks and
			// floating items.
			document.sections.clear();
			document.bodyElements.clear();
			for (int i = 0; i < floatingItems.size(); i++) {
				document.sections.add(((ItemBlock) floatingItems.get(i)).toGroup());
			}
			// Floating positions are stored in page-stream document units before each element's
			// syncModel runs.
			arrangeItems(false);
			for (int i = 0; i < floatingItemsRoot.size(); i++) {
				document.bodyElements.add(((ResizableElement) floatingItemsRoot.get(i)).syncModel());
			}
		}
		return document;
	}

	protected int getMaxRowHeight() {
		// In paginated mode a row can be no taller than the page's inner area.
		return paginated ? pageMetrics.getInnerHeight() : super.getMaxRowHeight();
	}

	public double getScale() {
		return document.scale;
	}

	public void setScale(double scale) {
		// Zero or negative scales fall back to 25 percent, the slider minimum.
		if (scale <= 0)
			scale = 0.25;
		if (scale != document.scale) {
			document.scale = scale;
			// Items are decoded at the old scale before app changes zoom. refreshScale then lays
			// out and places them again at the new scale.
			arrangeAll();
			app.setZoom(scale);
			refreshScale();
		}
		// The slider and field are always rewritten, even when the scale did not change.
		zoomSlider.setValue((int) (scale * 100));
		zoomField.setText(String.valueOf((int) (scale * 100)));
		repaint();
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		if (app.isAntiAliasOn()) {
			if (GraphicsUtil.textAntialiasHint != null) {
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, GraphicsUtil.textAntialiasHint);
			}
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		if (document == null)
			return;
		// In continuous mode, bottom-aligned floating items are drawn first, then rows, then the
		// remaining floating items. That order sets which one covers the other.
		if (!paginated) {
			super.paintComponent(g);
			g2.setColor(Color.WHITE);
			Rectangle dirty = scrollPane.getViewport().getViewRect();
			g2.fill(dirty);
			app.showPosition(1, 1);
			for (int k = 0; k < floatingItemsRoot.size(); k++) {
				ResizableElement overlay = (ResizableElement) floatingItemsRoot.get(k);
				if (dirty.intersects(overlay.getBounds()) && overlay.isBottomAligned()) {
					if (overlay instanceof ShapeItem) {
						((ShapeRenderer) ((ShapeItem) overlay).model).paintBackdrop(
								(Graphics2D) g, overlay.getX()
										+ app.getPageHeightPx(),
								overlay.getY() + app.getPageHeightPx());
					}
					overlay.paint(g.create(overlay.getX(), overlay.getY(), overlay.getWidth(), overlay.getHeight()));
				}
			}
			for (int i = 0; i < rows.size(); i++) {
				Row2 row = (Row2) rows.get(i);
				if (dirty.intersects(new Rectangle(app.getPageHeightPx(), row.y
						+ app.getPageHeightPx(), getWidth(), row.height))) {
					row.paintAt(g2, app.getPageHeightPx(), row.y
							+ app.getPageHeightPx(), row.index > selection.start.line
							&& row.index < selection.end.line);
				}
			}
			for (int k = 0; k < floatingItemsRoot.size(); k++) {
				ResizableElement overlay = (ResizableElement) floatingItemsRoot.get(k);
				if (dirty.intersects(overlay.getBounds()) && !overlay.isBottomAligned()) {
					if (overlay instanceof ShapeItem) {
						((ShapeRenderer) ((ShapeItem) overlay).model).paintBackdrop(
								(Graphics2D) g, overlay.getX()
										+ app.getPageHeightPx(),
								overlay.getY() + app.getPageHeightPx());
					}
					overlay.paint(g.create(overlay.getX(), overlay.getY(), overlay.getWidth(), overlay.getHeight()));
				}
			}
		} else {
			g2.setColor(UIManager.getColor("Label.background"));
			Rectangle dirty = scrollPane.getViewport().getViewRect();
			g2.fill(dirty);
			// The first visible page number is the grid row at the view top times columnCount,
			// plus 1. With dirty.y 2300, an 1110 px slot and 2 columns, that is 2×2+1, or page 5.
			app.showPosition(((int) Math.floor(dirty.y / (pageMetrics.getHeight() + PAGE_GAP)) * columnCount + 1),
					lineBreakPoints.size());
			// While an overlay is edited, only the first page slot is drawn, with that overlay on
			// it.
			if (backPage.isVisible()) {
				pageMetrics.drawFrame(g2, xOffset + PAGE_MARGIN, PAGE_MARGIN);
				backPage.paint(g.create(xOffset + PAGE_MARGIN - app.getPageHeightPx(),
						PAGE_MARGIN - app.getPageHeightPx(), pageMetrics.getWidth() + app.getPageHeightPx() * 2,
						pageMetrics.getHeight() + app.getPageHeightPx() * 2));
				pageMetrics.drawCropMarks(g2, xOffset + PAGE_MARGIN, PAGE_MARGIN);
			} else if (frontPage.isVisible()) {
				pageMetrics.drawFrame(g2, xOffset + PAGE_MARGIN, PAGE_MARGIN);
				frontPage.paint(g.create(xOffset + PAGE_MARGIN - app.getPageHeightPx(),
						PAGE_MARGIN - app.getPageHeightPx(), pageMetrics.getWidth() + app.getPageHeightPx() * 2,
						pageMetrics.getHeight() + app.getPageHeightPx() * 2));
				pageMetrics.drawCropMarks(g2, xOffset + PAGE_MARGIN, PAGE_MARGIN);
			} else {
				// A white wash at alpha 80 is laid over the back overlay on each page, drawn
				// before the body.
				Color bgColor = new Color(255, 255, 255, 80);
				for (int i = 0; i < rowCount; i++) {
					for (int j = 0; j < columnCount; j++) {
						// Only slots that intersect the viewport and that map to an existing page
						// are painted.
						if (dirty.intersects(
								xOffset + PAGE_MARGIN + j * (pageMetrics.getWidth() + PAGE_GAP),
								PAGE_MARGIN + i * (pageMetrics.getHeight() + PAGE_GAP), pageMetrics.getWidth(),
								pageMetrics.getHeight()) && i * columnCount + j < lineBreakPoints.size()) {
							Point pair = (Point) lineBreakPoints.get(i * columnCount + j);
							pageMetrics.drawFrame(g2, xOffset + PAGE_MARGIN + j * (pageMetrics.getWidth() + PAGE_GAP),
									PAGE_MARGIN + i * (pageMetrics.getHeight() + PAGE_GAP));
							if (backPage != null) {
								backPage.paint(g.create(
										xOffset + PAGE_MARGIN + j * (pageMetrics.getWidth() + PAGE_GAP)
												- app.getPageHeightPx(),
										PAGE_MARGIN + i * (pageMetrics.getHeight() + PAGE_GAP)
												- app.getPageHeightPx(),
										pageMetrics.getWidth() + app.getPageHeightPx() * 2,
										pageMetrics.getHeight() + app.getPageHeightPx() * 2));
								g2.setColor(bgColor);
								g2.fillRect(xOffset + PAGE_MARGIN + j * (pageMetrics.getWidth() + PAGE_GAP),
										PAGE_MARGIN + i * (pageMetrics.getHeight() + PAGE_GAP), pageMetrics.getWidth(),
										pageMetrics.getHeight());
							}
							// An orientation of "v" draws the "vtxt" icon at each page's top-left.
							if (document.orientation.equals("v"))
								g2.drawImage(Resource.getIcon("vtxt").getImage(), xOffset + PAGE_MARGIN
										+ j * (pageMetrics.getWidth() + PAGE_GAP),
										PAGE_MARGIN + i * (pageMetrics.getHeight() + PAGE_GAP), null);
							pageMetrics.drawCropMarks(g2, xOffset + PAGE_MARGIN + j
									* (pageMetrics.getWidth() + PAGE_GAP), PAGE_MARGIN + i
									* (pageMetrics.getHeight() + PAGE_GAP));
							for (int k = 0; k < floatingItemsRoot.size(); k++) {
								ResizableElement overlay = (ResizableElement) floatingItemsRoot.get(k);
								if (dirty.intersects(overlay.getBounds()) && overlay.isBottomAligned()) {
									if (overlay instanceof ShapeItem) {
										((ShapeRenderer) ((ShapeItem) overlay).model).paintBackdrop((Graphics2D) g, overlay
												.getX()
												+ app.getPageHeightPx(), overlay.getY() + app.getPageHeightPx());
									}
									overlay.paint(g.create(overlay.getX(), overlay.getY(), overlay.getWidth(), overlay
											.getHeight()));
								}
							}
							if (pair.x >= 0) {
								for (int rowIndex = pair.x; rowIndex <= pair.y && rowIndex < rows.size(); rowIndex++) {
									Row2 row = (Row2) rows.get(rowIndex);
									row.paintAt(g2, pageMetrics.getMarginLeft() + xOffset + PAGE_MARGIN + j
											* (pageMetrics.getWidth() + PAGE_GAP), row.y
											+ pageMetrics.getMarginTop() + PAGE_MARGIN + i
											* (pageMetrics.getHeight() + PAGE_GAP), row.index > selection.start.line
											&& row.index < selection.end.line);
								}
							}
							for (int k = 0; k < floatingItemsRoot.size(); k++) {
								ResizableElement overlay = (ResizableElement) floatingItemsRoot.get(k);
								if (dirty.intersects(overlay.getBounds()) && !overlay.isBottomAligned()) {
									if (overlay instanceof ShapeItem) {
										((ShapeRenderer) ((ShapeItem) overlay).model).paintBackdrop((Graphics2D) g, overlay
												.getX()
												+ app.getPageHeightPx(), overlay.getY() + app.getPageHeightPx());
									}
									overlay.paint(g.create(overlay.getX(), overlay.getY(), overlay.getWidth(), overlay
											.getHeight()));
								}
							}
							// The front overlay is painted after the body, so it sits above the
							// text and floating items.
							if (frontPage != null) {
								frontPage.paint(g.create(
										xOffset + PAGE_MARGIN + j * (pageMetrics.getWidth() + PAGE_GAP)
												- app.getPageHeightPx(),
										PAGE_MARGIN + i * (pageMetrics.getHeight() + PAGE_GAP)
												- app.getPageHeightPx(),
										pageMetrics.getWidth() + app.getPageHeightPx() * 2,
										pageMetrics.getHeight() + app.getPageHeightPx() * 2));
							}
							if (app.isGridOn())
								pageMetrics.drawGrid(g2, xOffset + PAGE_MARGIN + j
										* (pageMetrics.getWidth() + PAGE_GAP), PAGE_MARGIN + i
										* (pageMetrics.getHeight() + PAGE_GAP));
						}
					}
				}
			}
		}
		// The stroke is reset once painting ends.
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
	}

	public void refreshScale() {
		// The scale is read back from app, so the document and the zoom agree.
		document.scale = app.getZoom();
		backPage.refreshBounds();
		frontPage.refreshBounds();
		for (int i = 0; i < floatingItemsRoot.size(); i++) {
			ResizableElement overlay = (ResizableElement) floatingItemsRoot.get(i);
			overlay.refreshBounds();
		}
		// Embedded elements need new bounds too, because placePages depends on their widths.
		for (int i = 0; i < embeddedItems.size(); i++) {
			ResizableElement overlay = (ResizableElement) embeddedItems.get(i);
			overlay.refreshBounds();
		}
		layoutRows();
		updateColumns();
		placeAll();
	}

	protected DocCanvas.Position2 positionAtPoint(Point pos) {
		if (paginated) {
			// The point is first made relative to the grid.
			Point pt = new Point(pos.x - xOffset - PAGE_MARGIN, pos.y - PAGE_MARGIN);
			// For example, with 2 columns, 810×1110 slots and an inner point of (900, 1200), the
			// slot is grid row 1 and column 1, which is page 3.
			int pageIndex = (int) Math.floor(pt.y / (pageMetrics.getHeight() + PAGE_GAP)) * columnCount
					+ (int) Math.floor(pt.x / (pageMetrics.getWidth() + PAGE_GAP));

			// Continuing that example with margins of 50, x = 90 − 50 = 40 and y = 3×1100 + 90 −
			// 50 = 3340. That is the point in continuous page space.
			pt.x = pt.x % (pageMetrics.getWidth() + PAGE_GAP) - pageMetrics.getMarginLeft();
			pt.y = pageIndex * pageMetrics.getHeight() + pt.y % (pageMetrics.getHeight() + PAGE_GAP)
					- pageMetrics.getMarginTop();
			return super.positionAtPoint(pt);
		}
		return super.positionAtPoint(pos);
	}

	protected Row2 rowAtPoint(Point pos) {
		if (paginated) {
			int pageIndex = (int) (pos.y / pageMetrics.getHeight());
			// Points below the last page use the last page.
			if (pageIndex >= lineBreakPoints.size()) // clamp to the last page
				pageIndex = lineBreakPoints.size() - 1;
			Point pair = (Point) lineBreakPoints.get(pageIndex);
			int y = pos.y % pageMetrics.getHeight();
			Row2 row = null;
			int acc = 0;
			// A page with no rows holds (-1,-1), so the loop never runs and null is returned. The
			// first row also counts its y offset.
			for (int rowIndex = pair.x; rowIndex <= pair.y && rowIndex < rows.size() && rowIndex >= 0; rowIndex++) {
				row = (Row2) rows.get(rowIndex);
				if (rowIndex == 0)
					acc += row.y;
				acc += row.height;
				if (acc >= y)
					break;
			}
			return row;
		}
		return super.rowAtPoint(pos);
	}

	public Point caretLocation(DocCanvas.Position2 pos) {
		if (paginated) {
			Point pair = null;
			int pageIndex = 0;
			for (int i = 0; i < lineBreakPoints.size(); i++) {
				pair = (Point) lineBreakPoints.get(i);
				// The caret's page is the first one whose row range contains its line. pageIndex
				// stays 0 when none does.
				if (pos.line >= pair.x && pos.line <= pair.y) {
					pageIndex = i;
					break;
				}
			}
			Point pt = new Point();
			pt.x = (pageIndex % columnCount) * (pageMetrics.getWidth() + PAGE_GAP) + pageMetrics.getMarginLeft()
					+ xOffset
					+ PAGE_MARGIN;
			pt.y = (pageIndex / columnCount) * (pageMetrics.getHeight() + PAGE_GAP) + pageMetrics.getMarginTop()
					+ PAGE_MARGIN;
			// The superclass measures the caret relative to the page's first row, and that result
			// is added to the page's inner origin.
			Point pos2 = super.caretLocation(pos, pair.x);
			pt.x += pos2.x;
			pt.y += pos2.y;
			return pt;
		} else {
			return super.caretLocation(pos);
		}
	}

	protected void refreshEditorBounds() {
		if (this.focusOverlay == null) {
			// Requesting focus is tried when no focusOverlay exists yet. Nothing is placed if it
			// is still missing.
			requestFocus();
		}
		if (this.focusOverlay != null) {
			try {
				Point pt = caretLocation(caret);
				focusOverlay.setBounds(pt.x, pt.y, 1, getCurrentRow().height);
				// The view scrolls to the caret only while neither overlay is being edited.
				if (!backButton.isSelected() && !frontButton.isSelected())
					scrollRectToVisible(focusOverlay.getBounds());
				Object first = getCurrentItem();
				if (first instanceof FlowItem) {
					// A FlowItem with text sets the toolbar from its style. An empty one takes the
					// toolbar's current style instead.
					if (((FlowItem) first).getText().length() > 0)
						app.topBar.loadStyle((FlowItem) first);
					else
						app.topBar.saveStyle((FlowItem) first);
				} else if (first instanceof ResizableElement) {
					app.topBar.loadFromElement((ResizableElement) first);
				}
				app.topBarHandler.readFrom(getCurrentRow().block);
			} catch (Exception ex) {
			}
		}
	}

	public DocData getDefaultDocument() {
		if (document == null)
			document = new DocData();
		return document;
	}

	public void replaceInItems(String find, String replace, int matchCase) {
		super.replaceInItems(find, replace, matchCase);
		// The replacement runs on the body, then on the back overlay.
		backPage.replaceInItems(find, replace, matchCase);
	}

	public void resizeSelection(int xOffset, int yOffset, int direction, boolean fine) {
		// When an overlay has focus, moving it changes the page margins instead of the overlay's
		// place.
		if (backPage.hasFocus() || frontPage.hasFocus()) {
			ResizableElement target = backPage.hasFocus() ? backPage : frontPage;
			ItemFocus focusedItems = new ItemFocus(target);
			// Fine mode moves a rubber band sized to the overlay without its padding, rather than
			// the overlay itself.
			if (fine) {
				Rectangle r = target.getBounds();
				r.width -= app.getPageHeightPx() * 2;
				r.height -= app.getPageHeightPx() * 2;
				rubberBand.setBounds(r);
				focusedItems = new ItemFocus(rubberBand);
				rubberBand.setActive(true);
			} else {
				rubberBand.setActive(false);
			}
			moveItemByMode(focusedItems, xOffset, yOffset, direction);

			// How far the overlay was moved from its spot over page one shifts the print area.
			pageMetrics.sizes.setLeftMargin(pageMetrics.sizes.getLeftMargin()
					+ app.pxToUnit(target.getX() - (this.xOffset + PAGE_MARGIN - app.getPageHeightPx())));
			pageMetrics.sizes.setTopMargin(pageMetrics.sizes.getTopMargin()
					+ app.pxToUnit(target.getY() - (PAGE_MARGIN - app.getPageHeightPx())));
			// The overlay is snapped back to its anchor, so the next move is measured from there
			// again. A 12 px drag right grows the left margin by pxToUnit(12).
			target.setLocation(this.xOffset + PAGE_MARGIN - app.getPageHeightPx(), PAGE_MARGIN - app.getPageHeightPx());

			repaint();
		} else {
			super.resizeSelection(xOffset, yOffset, direction, fine);
		}
	}

	protected void onPageDown(KeyEvent e) {
		Rectangle rect = getVisibleRect();
		Dimension size = getSize();
		// The view moves down one viewport height, clamped so its bottom meets the content's end.
		// With a 600 px view at y = 3000 and a height of 3378, y becomes 2778.
		if (rect.y + rect.height < size.height)
			rect.y += rect.height;
		else
			rect.y = size.height - rect.height;
		scrollRectToVisible(rect);
		// The caret goes to the top-left of the new view, and shift extends the selection from the
		// anchor.
		caret = positionAtPoint(rect.getLocation());
		if (e.isShiftDown())
			setSelectionRange(caret, caretAnchor);
		refreshEditorBounds();
	}

	protected void onPageUp(KeyEvent e) {
		Rectangle rect = getVisibleRect();
		// The view moves up one height, stopping at 0.
		if (rect.y - rect.height > 0)
			rect.y -= rect.height;
		else
			rect.y = 0;
		scrollRectToVisible(rect);
		caret = positionAtPoint(rect.getLocation());
		if (e.isShiftDown())
			setSelectionRange(caret, caretAnchor);
		refreshEditorBounds();
	}

	public int getPageCount() {
		// The count includes empty pages added for floating items.
		return this.lineBreakPoints.size();
	}

	public void clearDrag() {
		dragger.clearHistory();
	}

	protected void onDoubleClick(MouseEvent e) {
		if (document != null && paginated) {
			// These are the top and bottom margin bands of the first page slot. A double click in
			// either opens back overlay editing.
			Rectangle r = new Rectangle(PAGE_MARGIN, PAGE_MARGIN,
					document.getPageLayout().getWidth(),
					document.scaleUp(document.getPageLayout().getTopMargin()));
			Rectangle r1 = new Rectangle(PAGE_MARGIN, PAGE_MARGIN + document.getPageLayout().getHeight()
					- document.scaleUp(document.getPageLayout().getBottomMargin()),
					document.getPageLayout().getWidth(),
					document.scaleUp(document.getPageLayout().getBottomMargin()));
			if (r.contains(e.getPoint()) || r1.contains(e.getPoint())) {
				this.backButton.doClick();
				backPage.requestFocus();
				return;
			}
		}
		super.onDoubleClick(e);
	}

	protected void applyRowProperty(ItemBlock row, String property, Object value) {
		super.applyRowProperty(row, property, value);
		// Only a heading change refreshes the outline.
		if (property.equals("heading")) {
			app.refreshOutline();
		}
	}

	public void applyTemplate(DocData template, boolean header) {
		// The current view is synced first, so edits survive the rebuild. Only the back overlay
		// (header true) or the front overlay is replaced, then re-bound to this document.
		DocData doc = syncDocument();
		if (header) {
			doc.backPage = template.backPage;
			doc.backPage.setContext(doc);
		} else {
			doc.frontPage = template.frontPage;
			doc.frontPage.setContext(doc);
		}
		setDocument(doc);
	}

	public PageLayout getLayoutStyle() {
		// Asking for the layout creates an empty document when none is loaded.
		return getDefaultDocument().getPageLayout();
	}
}
