/*
 * Swing component that shows one Box model as a framed element inside a document canvas, and lets
 * the user select, move and resize it through nine hit rectangles and a bottom move strip.
 * setModel turns the Box's children into text blocks and nested elements, and syncModel writes
 * them back. setBounds and applyBounds keep pixel bounds and model units in step, with a margin of
 * app.getPageHeightPx() pixels on every side for the handles. The base class's mousePoint and
 * dragStartPoint drive updateCursor and onSelectionDrag, which either resize this element alone or
 * pass the drag to the parent's resizeSelection. Painting stacks the model background, nested
 * elements, row lines, text rows and an icon, optionally through a chain of image filters, and
 * createFor picks the view class for each item model type.
 */
package com.app.doc;

import com.sollatec.swing.Resource;

import com.hg.util.ColorUtil;
import com.hg.util.ValueConverter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JToolTip;

/**
 * resizable element that can be moved and resized in its container
 * by dragging its handles
 */

public class ResizableElement extends DocCanvas implements Cloneable 
{
	/**
	 * Hit areas rebuilt by setBounds: indexes 0 to 7 are the corner and edge squares, each 2 *
	 * getPageHeightPx() wide, in the order top-left, top, top-right, left, right, bottom-left,
	 * bottom, bottom-right; index 8 is the interior inside that margin.
	 */
	protected Rectangle2D []handles = new Rectangle2D[9];
	/**
	 * Thin strip one margin high just above the bottom handles, spanning the width minus one
	 * margin on each side; dragging there moves the element.
	 */
	protected Rectangle2D moveArea;

	/**
	 * Source of the geometry, colors and children shown here; setBounds writes into it unless
	 * updatingBounds is set.
	 */
	public Box model;
	/**
	 * Set only while applyBounds runs, so bounds computed from the model are not converted back to
	 * units and written over the model.
	 */
	protected boolean updatingBounds = false;
	protected boolean movable = true;
	/**
	 * When false, no corner marks or handles are painted and updateCursor only offers text, brush,
	 * drag-selection or drawing cursors.
	 */
	public boolean editable = true;
	
	/**
	 * Set and cleared by the mouse enter and exit handlers; while true a dashed frame and the
	 * handles are painted.
	 */
	protected boolean hovered = false;

	/** true while the element's own content is edited (an overlay page being edited) */
	public boolean editing = false;

	public boolean isEditing(){
		return editing;
	}
	
	public String getName(){
		return model.name;
	}

	//false only for a tall element with content outside of a table
	protected boolean isCompact(){
		// Only all three conditions together give false: model height above 48, a parent that is
		// not a TableCanvas, and hasContent false. A height of 60 inside a TableCanvas still
		// counts as compact.
		if(model.height > 48 && !(getParent() instanceof TableCanvas) && !hasContent()){
			return false;
		}
		return true;
	}

	//false when the only row holds a single empty text item
	public boolean hasContent(){
		// With no rows at all the check is skipped and the result is true; only a single row
		// holding exactly one FlowItem whose run text is empty counts as empty.
		if(rows.size() == 1){
			Row2 row = (Row2)rows.get(0);
			if(row.items.size() == 1 && row.items.get(0) instanceof FlowItem
					&& ((FlowItem)row.items.get(0)).run.text.length() == 0){
				return false;
			}
		}
		return true;
	}
	
	public JToolTip createToolTip(){
		// The tooltip is rebuilt on every request, and the name prefix selects a localized label
		// that keeps the rest of the name.
		String s = model.name;
		// Inside a GroupNode, "gh" and "gf" prefixes are replaced and the remaining suffix is
		// appended; "d" is relabeled only when it is the whole name.
		if(getParent() instanceof GroupNode){
			if(s.startsWith("gh")){
				s = new StringBuffer("分组头区")
				.append(s.substring(2)).toString();
			}
			else if(s.startsWith("gf")){
				s = new StringBuffer("分组尾区")
				.append(s.substring(2)).toString();
			}
			else if(s.equals("d")){
				s = "明细区";
			}
		}
		else if(getParent() instanceof CrossTableItem){
			if(s.startsWith("lt")){
				s = new StringBuffer("交叉")
				.append(s.substring(2)).toString();
			}
			else if(s.startsWith("tg")){
				s = new StringBuffer("上分组")
				.append(s.substring(2)).toString();
			}
			else if(s.startsWith("ts")){
				s = new StringBuffer("上统计")
				.append(s.substring(2)).toString();
			}
			else if(s.startsWith("lg")){
				s = new StringBuffer("左分组")
				.append(s.substring(2)).toString();
			}
			else if(s.startsWith("ls")){
				s = new StringBuffer("左统计")
				.append(s.substring(2)).toString();
			}
			else if(s.startsWith("d")){
				s = new StringBuffer("明细")
				.append(s.substring(1)).toString();
			}			
		}
		// Unmatched names, and elements outside these two parent types, show the raw model name.
		setToolTipText(s);
		return super.createToolTip();
	}

	public DocData getDefaultDocument(){
		return model.context;
	}

	/**
	 * Replaces the element's contents with the given model; the lists are cleared first so that
	 * repeated calls do not accumulate children.
	 */
	public void setModel(Box b)
	{
		model = b;
		removeAll();
		floatingItemsRoot.clear();
		embeddedItems.clear();
		floatingItems.clear();
		// Bounds are taken from the new model before children are built, so the width that layout
		// uses for rows matches the model.
		applyBounds();
		for(int i = 0; i < b.children.size(); ++i){
			ContainerNode child = (ContainerNode)b.children.get(i);
			// Group children become text blocks; ResizableElements found inside a block are also
			// registered as embedded items. Other ItemData children except Cell get their own view
			// through createFor.
			if(child instanceof Group){
				ItemBlock block = new ItemBlock(app, (Group)child);
				floatingItems.add(block);
				for(int j = 0; j < block.children.size(); ++j){
					Object obj = block.children.get(j);
					if(obj instanceof ResizableElement){
						addEmbeddedItem((ResizableElement)obj);
					}
				}
			}
			else if(child instanceof ItemData && !(child instanceof Cell)){
				addFloatingItem(createFor(app, (ItemData)child));
			}
		}

		// This keeps at least one block in floatingItems, so text editing and hasContent have a
		// row to work on even for an empty Box.
		if(floatingItems.size() == 0){//create an empty text block when there are no blocks
			ItemBlock block = new ItemBlock(app, getDefaultDocument());
			FlowItem empty = new FlowItem(block, getDefaultDocument());
			block.children.add(empty);
			floatingItems.add(block);
		}
	}

	public ResizableElement(DocBuilder app, Box b)
	{
		super(app);

		// setModel already applies bounds once; the second applyBounds after the listeners are set
		// up repeats it with the same model values.
		setModel(b);

		setupListeners();
		applyBounds();
		setToolTipText(b.name);
	}

	/**
	 * Subclasses override this to build a copy of their own type; clone then replaces the contents
	 * of the copy.
	 */
	protected ResizableElement createCopy(){
		return new ResizableElement(app, (Box)model.clone());
	}
	
	public Object clone(){
		ResizableElement copy = createCopy();
		
		// The copy built by createCopy was filled from the cloned model, so its contents are
		// dropped here and rebuilt from this element's live blocks and nested elements instead.
		copy.removeAll();
		copy.floatingItemsRoot.clear();
		copy.embeddedItems.clear();
		copy.floatingItems.clear();
		for(int i = 0; i < floatingItems.size(); ++i){
			ItemBlock block = (ItemBlock)((ItemBlock)floatingItems.get(i)).clone();
			for(int j = 0; j < block.children.size(); ++j){
				if(block.children.get(j) instanceof ResizableElement){
					copy.addEmbeddedItem((ResizableElement)block.children.get(j));
				}
			}
			copy.floatingItems.add(block);
		}
		// Rows must be laid out from the copied blocks before the nested floating elements are
		// added on top of them.
		copy.layoutRows();
		
		for(int i = 0; i < floatingItemsRoot.size(); ++i){
			copy.addFloatingItem((ResizableElement)((ResizableElement)floatingItemsRoot.get(i)).clone());
		}
		return copy;
	}

	/**
	 * The first matching instanceof branch wins, so a model type that extends another type in this
	 * chain only gets its own view if its branch comes first. Box is tested last, and the result
	 * is null when no branch matches.
	 */
	public static ResizableElement createFor(DocBuilder app, ItemData item){
		ResizableElement result = null;
		if(item instanceof ShapeRenderer){
			result = new ShapeItem(app, (ShapeRenderer)item);
		}
		else if (item instanceof ParagraphElement){
			result = new ParagraphView(app, (ParagraphElement)item);
		}
		else if (item instanceof LineElement){
			result = new PolygonShape(app, (LineElement)item);
		}
		else if (item instanceof Note){
			result = new PathItemEditor(app, (Note)item);
		}
		else if (item instanceof BoxElement){
			result = new BoxView(app, (BoxElement)item);
		}
		else if (item instanceof SvgElement){
			result = new SvgView(app, (SvgElement)item);
		}
		else if (item instanceof ImageNode){
			result = new ClickableImageView(app, (ImageNode)item);
		}
		else if (item instanceof IfBox){
			result = new IfBlock(app, (IfBox)item);
		}
		else if (item instanceof TableCellElement){
			result = new WhileItemEditor(app, (TableCellElement)item);
		}
		else if (item instanceof ListElement){
			result = new ForShape(app, (ListElement)item);
		}
		else if (item instanceof FrameElement){
			result = new ColumnItem(app, (FrameElement)item);
		}
		else if (item instanceof GroupReport){
			result = new GroupNode(app, (GroupReport)item);
		}
		else if (item instanceof CheckboxElement){
			result = new CrossTableItem(app, (CheckboxElement)item);
		}
		else if (item instanceof SelectElement){
			result = new PageSetNode(app, (SelectElement)item);
		}
		else if (item instanceof ReportBase){
			result = new TableItemEditor(app, (ReportBase)item);
		}
		else if (item instanceof Picture2){
			result = new ChartItem(app, (Picture2)item);
		}
		else if (item instanceof Sheet){
			result = new TableCanvas(app, (Sheet)item);
		}
		else if (item instanceof Cell){
			result = new ShapeFrameView(app, (Cell)item);
		}
		else if (item instanceof ExportRequest){
			result = new LinkItem(app, (ExportRequest)item);
		}
		else if (item instanceof TextBoxElement){
			result = new HtmlDoc(app, (TextBoxElement)item);
		}
		else if (item instanceof TextAreaElement){
			result = new com.app.doc.TextUtil(app, (TextAreaElement)item);
		}
		else if (item instanceof Hidden){
			result = new BarcodeField(app, (Hidden)item);
		}
		else if (item instanceof LookupTable){
			result = new DicView(app, (LookupTable)item);
		}
		else if (item instanceof SwitchElement){
			result = new SwitchView(app, (SwitchElement)item);
		}
		else if (item instanceof HeaderElement){
			result = new ExtraTextElement(app, (HeaderElement)item);
		}
		else if (item instanceof Box){
			result = new ResizableElement(app, (Box)item);
		}
		return result;
	}

	public ResizableElement(DocBuilder app, DocData doc)
	{
		this(app, new Box(doc));
	}

	/**
	 * Width and height are clamped to at least two margins. If both end up exactly at that
	 * minimum, the default size of eight margins each is used: with a margin of 4, a call with 3
	 * by 5 becomes 8 by 8 and then 32 by 32.
	 */
	public void setBounds(int x, int y, int w, int h)
	{
		int up = app.getPageHeightPx();

		if(w < up * 2){
			w = up * 2;
		}
		if(h < up * 2){
			h = up * 2;
		}
		
		if(w == up * 2 && h == up * 2){
			//default size when both are at the minimum
			w = 4 * up * 2;
			h = 4 * up * 2;
		}

		// Compared before super.setBounds changes the width; only a width change triggers a new
		// row layout.
		boolean widthChanged = getWidth() != w;

		if(!updatingBounds){
			model.x = app.pxToUnit(x);
			model.y = app.pxToUnit(y);
			// The model stores the inner size, without the handle margin on both sides, so 32
			// pixels with a margin of 4 are stored as the units for 24 pixels.
			model.width = app.pxToUnit(w - app.getPageHeightPx() * 2);
			model.height = app.pxToUnit(h - app.getPageHeightPx() * 2);
		}

		super.setBounds(x, y, w, h);

		if(widthChanged){
			layoutRows();
		}

		// All handle rectangles are rebuilt from the final size on every call, so hit tests always
		// match the current bounds.
		handles[0] = new Rectangle2D.Double(0, 0, up *2, up *2);
		handles[1] = new Rectangle2D.Double(getWidth() / 2 - up, 0, up * 2, up * 2);
		handles[2] = new Rectangle2D.Double(getWidth() - up * 2, 0, up * 2, up * 2);
		handles[3] = new Rectangle2D.Double(0, getHeight() / 2 - up, up * 2, up * 2);
		handles[4] = new Rectangle2D.Double(getWidth() - up * 2, getHeight() / 2 - up, up * 2, up * 2);
		handles[5] = new Rectangle2D.Double(0, getHeight() -up * 2, up * 2, up * 2);
		handles[6] = new Rectangle2D.Double(getWidth() / 2 - up, getHeight()  - up * 2, up * 2, up * 2);
		handles[7] = new Rectangle2D.Double(getWidth() - up * 2, getHeight() - up * 2, up * 2, up * 2);

		handles[8] = new Rectangle2D.Double(up * 2 , up *2, getWidth() -up * 4, getHeight() -up * 4);

		moveArea = new Rectangle2D.Double(up, getHeight() - up * 3, getWidth() - up * 2, up);
	}
	
	public Color getColor(){
		return model.color;
	}
	
	public void setColor(Color c){
		// Setters go through setProperty with string values, such as a hex color, while the
		// getters read the already parsed model fields.
		setProperty("color", ColorUtil.toHex(c));
	}
	
	public void setSizeType(String s){
		setProperty("sizeType", s);
	}

	public Color getFontColor(){
		// Returns the same model color as getColor.
		return model.color;
	}
	
	public String getFontName(){
		return ElementFactory.getDefaultFont().getName();
	}
	
	public Color getFillColor2(){
		return model.fillColor2;
	}
	
	public int getGradual(){
		return ValueConverter.toInt(model.gradual);
	}

	public String getFillImage(){
		return model.backImage;
	}
	
	public void setFillColor(Color c){
		setProperty("fillColor", ColorUtil.toHex(c));
	}

	public void setFillColor2(Color c){
		setProperty("fillColor2", ColorUtil.toHex(c));
	}

	public void setFillImage(String s){
		setProperty("fillImg", s);
	}
	
	public void setLine(String s){
		setProperty("line", s);
	}

	public void setGradual(int g){
		setProperty("gradual", String.valueOf(g));
	}
	
	public double getStrokeWidth(){
		return model.strokeWidth;
	}
	
	public void setStrokeWidth(double w){
		setProperty("strokeWidth", String.valueOf(w));
	}
	
	public String getStrokeStyle(){
		return model.strokeStyle;
	}
	
	public void setStrokeStyle(String s){
		setProperty("strokeStyle", s);
	}
	
	public void setProperty(String name, Object v){
		model.setAttribute(name, v);
	}

	protected int getRowWidth(){
		// Inner width and height leave out the padding on both sides, while the top padding and
		// the item margin add the handle margin to one side's padding.
		return app.scaleToPx(model.width - model.padding * 2);
	}

	protected int getTopPadding(){
		return app.scaleToPx(model.padding) + app.getPageHeightPx();
	}

	protected int getItemMargin(){
		return app.scaleToPx(model.padding) + app.getPageHeightPx();
	}

	protected int getRowHeight(){
		return app.scaleToPx(model.height - model.padding * 2);
	}
	
	/**
	 * Only the width and height of r are used, so the L-shaped marks of length len are drawn
	 * relative to the graphics origin, which the caller translates.
	 */
	public static void drawCornerMarks(Graphics2D g, Rectangle r, int len){
		GeneralPath p = new GeneralPath();
		p.moveTo(0, len);
		p.lineTo(0, 0);
		p.lineTo(len, 0);
		p.moveTo(r.width - len, 0);
		p.lineTo(r.width, 0);
		p.lineTo(r.width, len);
		p.moveTo(r.width, r.height - len);
		p.lineTo(r.width, r.height); 
		p.lineTo(r.width - len, r.height);
		p.moveTo(len, r.height); 
		p.lineTo(0, r.height);
		p.lineTo(0, r.height - len);
		g.setStroke(new BasicStroke(0.5f));
		g.setColor(Color.GRAY);
		g.draw(p);
	}
	
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		// Corner marks are drawn in a graphics clipped and shifted to the inner area, one pixel
		// wider and taller than the inner size so that the right and bottom edges are not cut off.
		if(editable){
			drawCornerMarks((Graphics2D)g2d.create(
				app.getPageHeightPx(), app.getPageHeightPx(), 
				getWidth() - app.getPageHeightPx() * 2 + 1, getHeight() - app.getPageHeightPx() * 2 + 1)
			, new Rectangle(0, 0, 
					getWidth() - app.getPageHeightPx() * 2, getHeight() - app.getPageHeightPx() * 2)
			, app.getPageHeightPx()); 
		}
		// With a filter set, the content is painted into a white ARGB image, cropped to the inner
		// area and passed through each named mask in turn. model.filterParam is split as well, so
		// it must not be null here.
		if(model.filter != null && model.filter.length() > 0){
			BufferedImage cache = new BufferedImage(
					getWidth() + 1, getHeight() + 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D)cache.getGraphics();
			GraphicsUtil.applyQualityHints(g2);
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, cache.getWidth(), cache.getHeight());
			// selected is cleared while painting into the cache and restored afterwards, so any
			// painting in paintContent that depends on selection sees false.
			boolean sel = selected;
			selected = false;
			paintContent(g2);
			selected = sel;
			BufferedImage src = cache.getSubimage(app.getPageHeightPx(), app.getPageHeightPx(), 
					getWidth() - app.getPageHeightPx() * 2 + 1, getHeight() - app.getPageHeightPx() * 2 + 1);
			String names[] = model.filter.split(",");
			String argss[] = model.filterParam.split(";");
			// Filter names are comma-separated and their arguments semicolon-separated by
			// position; filter "a,b" with parameters "x" runs a with "x" and b with an empty
			// string.
			for(int i = 0; i < names.length; ++i){
				String args;
				if(argss.length > i){
					args = argss[i];
				}
				else{
					args = "";
				}
				src = GraphicsUtil.applyMask(src, names[i], args);
			}
			g.drawImage(GraphicsUtil.withBackground(src, Color.WHITE), app.getPageHeightPx(), app.getPageHeightPx(), null);
			drawIcon(g2d);
		}
		else{
			paintContent(g);
		}
		
		// Vertical text direction is marked with an icon at x 16; model.direction must be
		// non-null.
		if(model.direction.equals("v")){
			g.drawImage(Resource.getIcon("vtxt").getImage(), 16, 0, null);
		}
		
		if(hovered){
			Rectangle2D.Double r = new Rectangle2D.Double(0 
					+ app.getPageHeightPx(), 0 + app.getPageHeightPx(), 
					getWidth() - app.getPageHeightPx() * 2, getHeight() - app.getPageHeightPx() * 2);
			g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, 
					BasicStroke.JOIN_BEVEL, 0f, new float[]{4}, 0f));
			g2d.setColor(Color.GRAY);
			g2d.draw(r);
		}

		// Handles show while the element is selected or only hovered; drawHandles itself returns
		// at once when the element is not editable.
		if (selected || hovered) {
			drawHandles((Graphics2D)g);
		}
	}
	
	protected void paintContent(Graphics g)
	{
		// Layer order: model background, content and border first, then nested elements aligned to
		// the bottom, row lines, text rows, the other nested elements, and the icon on top.
		paintWithZoom((Graphics2D)g);

		paintNested(g, true);

		drawRowLines((Graphics2D)g);

		paintRows(g);
		
		paintNested(g, false);
		
		drawIcon(g); 
	}
	
	private void drawRowLines(Graphics2D g){
		// Lines are drawn only when layout lines are enabled and a color is set.
		if(!model.layoutLine || model.color == null){
			return;
		}
		int y = getTopPadding();
		int h = getRowHeight();
		g.setColor(model.color);
		int margin = getItemMargin();
		// This font height is used only when there are no rows; otherwise each row's own height
		// replaces it.
		int lineHeight = app.scaleToPx(TextRun2.getMetrics(ElementFactory.getDefaultFont()).getHeight());
		for (int i = 0; i < rows.size(); ++i) {
			Row2 r = (Row2) rows.get(i);
	
			// Each row moves y down by its height and draws a line one pixel above that point; the
			// loop stops after the first line past the inner height.
			lineHeight = r.height;
			y += lineHeight;
	
			g.draw(new Line2D.Double(margin, y - 1, getWidth() - margin, y - 1));
			if(y > h){
				break;
			}
		}
		// Filler lines then continue with the last row height, starting one row below, until y
		// reaches the inner height plus the margin. With the top at 10, two rows of 20, height 100
		// and margin 10, lines fall at 29, 49, 69 and 89.
		y += lineHeight;
		while(y < h + margin){
			g.draw(new Line2D.Double(margin, y - 1, getWidth() - margin, y - 1));
			y += lineHeight;
		}
	}
	
	protected String getIconName(){
		return null;
	}
	
	protected void drawIcon(Graphics g){
		String name = getIconName();
		if(name != null){
			Image it = Resource.getIcon(name).getImage();
			// The icon is drawn at the origin and scaled to the current pixel scale.
			g.drawImage(it, 0, 0,  app.scaleToPx(it.getWidth(null)), app.scaleToPx(it.getHeight(null)), null);
		}
	}
	
	protected void updateCursor(MouseEvent e)
	{
		// Default tip for the resize cursors set on handles 0 to 7; every other branch that needs
		// a tip sets its own.
		String tip = "调整大小";
		Cursor c = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

		if(editable){
			// Modifier keys come first: Alt always gives the move cursor, and Ctrl gives it only
			// when other elements are selected as well.
			if(e.isAltDown()){
				c = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
				if(e.isControlDown()){
					tip = "复制拖拽";
				}
				else {
					tip = "拖拽";
				}
			}
			else if(e.isControlDown()){
				if(isSingleSelection()){
					tip = "";
				}
				else {
					c = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
					tip = "移动";
				}
			}
			else if(handles[0].contains(mousePoint.x, mousePoint.y)){
				c = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			}
			else if(handles[1].contains(mousePoint.x, mousePoint.y)){
				c = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			}
			else if(handles[2].contains(mousePoint.x, mousePoint.y)){
				c = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			}
			else if(handles[3].contains(mousePoint.x, mousePoint.y)){
				c = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			}
			else if(handles[4].contains(mousePoint.x, mousePoint.y)){
				c = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			}
			else if(handles[5].contains(mousePoint.x, mousePoint.y)){
				c = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
			}
			else if(handles[6].contains(mousePoint.x, mousePoint.y)){
				c = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			}
			else if(handles[7].contains(mousePoint.x, mousePoint.y)){
				c = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
			}
			else if(moveArea.contains(mousePoint.x, mousePoint.y)){
				c = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
				tip = "移动";
			}
			else if(handles[8].contains(mousePoint.x, mousePoint.y)){
				if(app.selectTool.brushButton.isSelected()){
					c = app.selectTool.brushCursor;
					tip = "点击刷格式";
				}
				else if(selection.isRangeNonEmpty()) {
					Position2 p = positionAtPoint(e.getPoint());
					if(p.compareTo(selection.start) >= 0 && p.compareTo(selection.end) <= 0){
						c = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
						if(e.isControlDown()){
							tip = "拖拽复制选中内容";
						}
						else{
							tip = "拖拽选中内容";
						}
					}
					else{
						tip = "";
					}
				}
				else if(app.getViewCount() != 0){
					c = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
					tip = "绘图";
				}
				else {
					if(movable){
						if(hasEditableContent()){
							if(isSingleSelection()){
								tip = "按下Alt拖拽,Alt+Ctrl复制拖拽";
							}
							else{
								tip = "按下Ctrl移动,Alt拖拽,Alt+Ctrl复制拖拽";
							}
						}
						else {
							c = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
							tip = "移动";
						}
					}
				}
			}
			else{
				c = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
				if(isSingleSelection()){
					tip = "拖拽";
				}
				else{
					tip = "移动";
				}
			}
			app.showStatus(tip);
			setCursor(c);
		}
		else{
			tip = "";
			c = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
			if(app.selectTool.brushButton.isSelected()){
				c = app.selectTool.brushCursor;
				tip = "点击刷格式";
			}
			else if(selection.isRangeNonEmpty()) {
				Position2 p = positionAtPoint(e.getPoint());
				if(p.compareTo(selection.start) >= 0 && p.compareTo(selection.end) <= 0){
					c = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
					if(e.isControlDown()){
						tip = "拖拽复制选中内容";
					}
					else{
						tip = "拖拽选中内容";
					}
				}
				else{
					tip = "";
				}
			}
			else if(app.getViewCount() != 0){
				c = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
				tip = "绘图";
			}
			app.showStatus(tip);
			setCursor(c);
		}
	}

	//true when no other element of the container is selected besides this one
	protected boolean isSingleSelection(){
		// Without a DocCanvas parent there is nothing to compare with, so the element counts as
		// selected alone.
		if(getParent() instanceof DocCanvas){
			DocCanvas parent = (DocCanvas)getParent();
			for(int i = 0; i < parent.floatingItemsRoot.size(); ++i){
				if(parent.floatingItemsRoot.get(i) != this && ((DocCanvas)parent.floatingItemsRoot.get(i)).selected){
					return false;
				}
			}
		}
		return true;
	}

	protected void selectOnClick(MouseEvent e){
		super.selectOnClick(e);
		
		// Selection is set after the base class handling; the repaint makes the handles appear.
		selected = true;
		repaint();//draw handles
		
		if(getParent() instanceof DocCanvas){
			DocCanvas parent = (DocCanvas)getParent();
			// Shift or Ctrl adds to the current selection; a plain click deselects the siblings.
			if(!e.isShiftDown() && !e.isControlDown()){
				parent.clearOtherSelections((DocCanvas)this);
			}
		}
	}
	
	protected void onSelectionDrag(boolean preview, boolean moveSelection)
	{
		// Outside a DocCanvas only a committed drag on handles 0 to 7 applies; previews and drags
		// on the interior do nothing.
		if(!(getParent() instanceof DocCanvas)){
			//moving items in box
			
			int mx = dragStartPoint.x - mousePoint.x;
			int my = dragStartPoint.y - mousePoint.y;

			for(int i = 0; i < handles.length; ++i){
				if(i < handles.length - 1 && handles[i].contains(mousePoint)){
					if(!preview){
						moveItemByMode(new ItemFocus(this), i, mx, my);
					}
					break;
				}
			}
			return;
		}
		
		DocCanvas parent = (DocCanvas)getParent();
		int mode = 0;

		if (mode > 0 && rubberBand != null){
			//rotating
			int a = (int)(Math.atan((double)(dragStartPoint.y - getHeight() / 2) / (dragStartPoint.x - getWidth() / 2)) 
					/ Math.PI * 360 + 180);
			if(isSingleSelection()){
				((ResizableElement) app.getFocusedItem()).setProperty(
						mode == 9 ? "rotate" : "srotate" 
						, String.valueOf(a));
				parent.repaint();
			}
			else {
				parent.resizeSelection(mode, a, 0, false);
			}
			rubberBand.setActive(false);
			
			return;
		}

		int mx = dragStartPoint.x - mousePoint.x;
		int my = dragStartPoint.y - mousePoint.y;

		// A lone selection resizes through its own handle. A preview moves the parent's rubber
		// band, set to the element's inner frame, while the commit changes the element and hides
		// the band.
		if (isSingleSelection()) {
			for (int i = 0; i < handles.length; ++i) {
				if (i < handles.length - 1 && handles[i].contains(mousePoint)) {
					if (preview) {
						Rectangle r = getBounds();
						
						r.setFrame(
							 r.getX() + app.getPageHeightPx(), 
							 r.getY() + app.getPageHeightPx(), 
							 r.getWidth() - app.getPageHeightPx() * 2,
							 r.getHeight() - app.getPageHeightPx() * 2);
						
						parent.rubberBand.setActive(true);
						parent.rubberBand.setFrame(r);
						moveItemByMode(new ItemFocus(parent.rubberBand), i, mx, my);
					}
					else{
						moveItemByMode(new ItemFocus(this), i, mx, my);
						
						parent.ensureCaretRowListed();
						parent.rubberBand.setActive(false);
					}

					parent.repaint();
					return;
				}
			}
		}

		// With several elements selected, or outside the handles, the work goes to the parent:
		// mode 8 for the move strip or moveSelection, and otherwise the index of the handle hit.
		if(!moveSelection){
			if (moveArea.contains(mousePoint)) {
				parent.resizeSelection(8, mx, my, preview);
			}
			else{
				for (int i = 0; i < handles.length; ++i){
					if(i < handles.length - 1){
						if (handles[i].contains(mousePoint)) {
							parent.resizeSelection(i, mx, my, preview);
							break;
						}
					}
					else if(!handles[i].contains(mousePoint) || !hasEditableContent()){
						parent.resizeSelection(i, mx, my, preview);
					}
				}
			}
		}
		else{
			parent.resizeSelection(8, mx, my, preview);
		}

		// Focus is refreshed only when the drag is committed, not on previews.
		if (!preview) {
			app.setFocusedItemAndRefresh(app.getFocusedItem(), true);
		}
	}

	protected Rectangle getLeftButtonBounds(){
		// These two squares, one margin high, sit on either side of the top center handle;
		// isDragSource treats them as hits.
		return new Rectangle(getWidth() / 2 - app.getPageHeightPx() * 3, 0, app.getPageHeightPx() * 2, app.getPageHeightPx() * 2);
	}

	protected Rectangle getRightButtonBounds(){
		return new Rectangle(getWidth() / 2 + app.getPageHeightPx(), 0, app.getPageHeightPx() * 2, app.getPageHeightPx() * 2);
	}
	
	protected boolean isSelectable(){
		// Only the interior counts, and the move strip inside it is excluded.
		if(handles[8].contains(mousePoint.x, mousePoint.y) && !moveArea.contains(mousePoint.x, mousePoint.y)){
			return true;
		}
		return false;
	}

	protected boolean isDragSource(){
		// Returns true only when the pointer is on the move strip, or outside every handle and
		// both button squares.
		if(!moveArea.contains(mousePoint.x, mousePoint.y)
			&& (handles[0].contains(mousePoint.x, mousePoint.y)
			|| handles[1].contains(mousePoint.x, mousePoint.y)
			|| handles[2].contains(mousePoint.x, mousePoint.y)
			|| handles[3].contains(mousePoint.x, mousePoint.y)
			|| handles[4].contains(mousePoint.x, mousePoint.y)
			|| handles[5].contains(mousePoint.x, mousePoint.y)
			|| handles[6].contains(mousePoint.x, mousePoint.y)
			|| handles[7].contains(mousePoint.x, mousePoint.y)
			|| handles[8].contains(mousePoint.x, mousePoint.y)
			|| getLeftButtonBounds().contains(mousePoint.x, mousePoint.y)
			|| getRightButtonBounds().contains(mousePoint.x, mousePoint.y))
		){
			return false;
		}
		return true;
	}
	
	protected String getVerticalAlign(){
		return model.verticalAlign;
	}
	
	protected void paintNested(Graphics g, boolean below)
	{
		// The rubber band is painted in both passes, under and over the nested elements.
		rubberBand.paint(g);
		for(int i = 0; i < floatingItemsRoot.size(); ++i){
			ResizableElement item = (ResizableElement)floatingItemsRoot.get(i);
			// Each pass paints one z layer: bottom-aligned elements in the pass below, the rest in
			// the pass above. Elements whose origin lies at or beyond this element's width or
			// height are skipped.
			if((below && item.isBottomAligned() || !below && !item.isBottomAligned())
					&& item.getX() < getWidth() && item.getY() < getHeight()){
				// A shape's backdrop is painted first, offset by the handle margin, and then the
				// element itself is printed into a graphics clipped to its bounds.
				if(item instanceof ShapeItem){
					ShapeRenderer shape = (ShapeRenderer)((ShapeItem)item).model;
					shape.paintBackdrop((Graphics2D)g, item.getX() + app.getPageHeightPx(), item.getY() + app.getPageHeightPx());
				}
				item.print(
						g.create(item.getX(), item.getY(),
								item.getWidth(), item.getHeight()));
			}
		}
	}
	
	protected void paintWithZoom(Graphics2D g){
		// Model painting happens in the inner area, shifted past the margin and scaled by the
		// zoom; the shape returned by the background call then bounds content and border.
		Graphics2D g2d = (Graphics2D)g.create(
				app.getPageHeightPx(), app.getPageHeightPx(), 
				getWidth() - app.getPageHeightPx() * 2 + 1, getHeight() - app.getPageHeightPx() * 2 + 1);
		g2d.scale(app.getZoom(), app.getZoom());
		Shape shape = model.paintWithBackground(g2d);
		model.paintContent(g2d, shape);
		model.paintBorder(g2d, shape);
	}
	
	protected Shape getTransformedShape(Graphics2D g2d){
		Shape shape = model.createShape(g2d);
		AffineTransform tr = new AffineTransform();
		// Shifts the model shape by the handle margin into component coordinates.
		tr.translate(app.getPageHeightPx(), app.getPageHeightPx());
		return tr.createTransformedShape(shape);
	}

	protected void drawHandles(Graphics2D g)
	{
		if(!editable){
			return;
		}
		DocCanvas focusedItem = app.getFocusedItem();
		g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, null, 0f));
		// Only handles 0 to 7 are painted, each inset by one pixel. They are green while a drop is
		// highlighted, gray for the focused element and white otherwise.
		for (int i = 0; i < handles.length - 1; ++i) {
			Rectangle2D r1 = handles[i];
			Rectangle2D.Double r = new Rectangle2D.Double(r1.getX() + 1, r1.getY() + 1, r1.getWidth() -2, r1.getHeight() - 2);
			if(dropHighlight){
				g.setColor(Color.GREEN);
			}
			else{
				if(this == focusedItem){
					g.setColor(Color.GRAY);
				}
				else {
					g.setColor(Color.WHITE);
				}
			}
			g.fill(r);
			g.setColor(Color.BLACK);
			g.draw(r);

		}

		//draw move area for selection style
		g.setColor(new Color(128, 128, 128, 25));//translucent gray
		g.fill(moveArea);
	}

	protected int getBottomPadding()
	{
		// The stroke width is cut to a whole number of units before scaling, so a width of 1.8
		// counts as 1.
		return app.scaleToPx((int)model.strokeWidth);
	}

	protected void setupGraphics(Graphics2D g)
	{
		g.setFont(ElementFactory.getDefaultFont());
		g.setColor(model.color);
	}

	public void placeAt(double x, double y, double h) 
	{
		// Places the inner area so that its left edge is at x and its bottom edge at y + h; the
		// handle margin is added around it.
		setLocation(
			(int)x - app.getPageHeightPx(), 
			(int)(y + h - getHeight() + app.getPageHeightPx()));
	}

	public ContainerNode syncModel()
	{
		// Children are rebuilt from scratch: first the text blocks, then each nested element after
		// its own syncModel, so the whole subtree is written back.
		model.children.clear();

		for (int i = 0; i < floatingItems.size(); ++i) {
			ItemBlock block = (ItemBlock)floatingItems.get(i);//assume block is an item container here
			model.children.add(block.toNode());
		}

		for (int i = 0; i < floatingItemsRoot.size(); ++i) {
			ResizableElement e = (ResizableElement)floatingItemsRoot.get(i);
			model.children.add(e.syncModel());
		}
		// Cleared because the children have changed, so a stored layout no longer applies.
		model.layoutCache = null;
		return model;
	}

	public void refreshBounds()
	{
		applyBounds();
		// Nested and embedded elements refresh their own bounds from their models in turn.
		for(int i = 0; i < floatingItemsRoot.size(); ++i){
			((ResizableElement)floatingItemsRoot.get(i)).refreshBounds();
		}
		for(int i = 0; i < embeddedItems.size(); ++i){
			((ResizableElement)embeddedItems.get(i)).refreshBounds();
		}
	}
	
	public void applyBounds()
	{
		updatingBounds = true;
		// The finally block clears the flag even if setBounds throws, so later user resizes still
		// reach the model.
		try {
			// Model position and inner size are converted to pixels, and the handle margin is
			// added on each side.
			setBounds(
				 app.scaleToPx(model.x), app.scaleToPx(model.y), 
				 app.scaleToPx(model.width) + app.getPageHeightPx() * 2,
				 app.scaleToPx(model.height) + app.getPageHeightPx() * 2);
		}
		finally {
			updatingBounds = false;
		}
	}
	
	public void setAlign(String align){
		setProperty("align", align);
	}

	/**
	 * @param direction: left, right, up, down
	 * @param moveSelection: true resizes through the right or bottom handle, false moves the element
	 */
	protected void moveSelection(int direction, boolean moveSelection){
		// Keyboard moves imitate a drag: mousePoint is set on a handle and dragStartPoint one step
		// away, then onSelectionDrag commits it. ALIGN_LEFT yields mx = -step on the right handle,
		// ALIGN_TOP yields my = -step on the bottom handle.
		if(moveSelection){
			if(direction == ALIGN_LEFT){
				mousePoint.setLocation(handles[4].getCenterX(), handles[4].getCenterY());
				dragStartPoint.setLocation(
					mousePoint.getX() - app.getStepPx(),
					mousePoint.getY());
			}
			else if(direction == ALIGN_RIGHT){
				mousePoint.setLocation(handles[4].getCenterX(), handles[4].getCenterY());
				dragStartPoint.setLocation(
					mousePoint.getX() + app.getStepPx(),
					mousePoint.getY());
			}
			else if(direction == ALIGN_TOP){
				mousePoint.setLocation(handles[6].getCenterX(), handles[6].getCenterY());
				dragStartPoint.setLocation(
					mousePoint.getX(),
					mousePoint.getY() - app.getStepPx());
			}
			else if(direction == ALIGN_BOTTOM){
				mousePoint.setLocation(handles[6].getCenterX(), handles[6].getCenterY());
				dragStartPoint.setLocation(
					mousePoint.getX(),
					mousePoint.getY() + app.getStepPx());
			}
		}
		else{
			// Just below the top-left handle, at x equal to one margin, the point lies left of the
			// interior area handles[8], so the handle loop in onSelectionDrag ends at index 8 and
			// moves the selection.
			mousePoint.setLocation(handles[0].getCenterX(), handles[0].getY() + app.getPageHeightPx() * 2 + 1);
			if(direction == ALIGN_LEFT){
				dragStartPoint.setLocation(
					mousePoint.getX() - app.getStepPx(),
					mousePoint.getY());
			}
			else if(direction == ALIGN_RIGHT){
				dragStartPoint.setLocation(
					mousePoint.getX() + app.getStepPx(),
					mousePoint.getY());
			}
			else if(direction == ALIGN_TOP){
				dragStartPoint.setLocation(
					mousePoint.getX(),
					mousePoint.getY() - app.getStepPx());
			}
			else if(direction == ALIGN_BOTTOM){
				dragStartPoint.setLocation(
					mousePoint.getX(),
					mousePoint.getY() + app.getStepPx());
			}
		}
		onSelectionDrag(false, false);
	}
	
	public void replaceInItems(String oldText, String newText, int mode){
		super.replaceInItems(oldText, newText, mode);

		// Every attribute value is cast to String and replaced in place; only existing keys are
		// written, so the key set is not changed during the loop.
		HashMap props = model.getAttributes();
		for (String i : (Set<String>)props.keySet()) {
			props.put(i, TextReplacer.replace((String)props.get(i), oldText, newText, mode));
		}
		model.putAttributes(props);
		// For reports and pictures, mode 2 renames the connection or picture name and modes 1 and
		// 4 rename the row set or value field, but only when the whole name equals oldText. The
		// SQL text is rewritten in every mode.
		if(model instanceof ReportBase){
			if(mode == 2){
				if(((ReportBase)model).connName != null 
						&& ((ReportBase)model).connName.equals(oldText)){
					((ReportBase)model).connName = newText;
				}
			}
			else if(mode == 1 || mode == 4){
				if(((ReportBase)model).rowSetName != null 
						&& ((ReportBase)model).rowSetName.equals(oldText)){
					((ReportBase)model).rowSetName = newText;
				}
			}
			((ReportBase)model).sql = TextReplacer.replaceExpression(
					((ReportBase)model).sql, oldText, newText, mode);
		}
		else if(model instanceof Picture2){
			if(mode == 2){
				if(((Picture2)model).pictureName != null 
						&& ((Picture2)model).pictureName.equals(oldText)){
					((Picture2)model).pictureName = newText;
				}
			}
			else if(mode == 1 || mode == 4){
				if(((Picture2)model).valueField != null 
						&& ((Picture2)model).valueField.equals(oldText)){
					((Picture2)model).valueField = newText;
				}
			}
			((Picture2)model).sqlText = TextReplacer.replaceExpression(
					((Picture2)model).sqlText, oldText, newText, mode);
		}
	}
	
	protected void onDoubleClick(MouseEvent e){
		super.onDoubleClick(e);

		app.setFocusedItemAndRefresh(this, true);
	}
	
	public void drop(DropTargetDropEvent dtde){
		Point loc = dtde.getLocation();
		// A drop on the handle margin, for example x below 4 or at 96 or more with a margin of 4
		// and a width of 100, is completed as successful without being passed on.
		if(loc.x < app.getPageHeightPx() 
				|| loc.x >= getWidth() - app.getPageHeightPx()
				|| loc.y < app.getPageHeightPx()
				|| loc.y >= getHeight() - app.getPageHeightPx()
			){
			dtde.dropComplete(true);
			return;
		}
		super.drop(dtde);
	}
	
	protected void onMouseEntered(MouseEvent e){
		hovered = true;
		
		repaint();
	}

	protected void onMouseExited(MouseEvent e){
		hovered = false;
		
		repaint();
	}
	
	protected void paintChildren(Graphics g){
		super.paintChildren(g);
	}
	
	public boolean isBottomAligned(){
		// Nested elements use this to choose their paint layer; model.zPosition must be non-null.
		return model.zPosition.equals("bottom");
	}
	
	public static void setStyleRecursive(ResizableElement item, DocData doc){
		// Sets the context of this model and then of its blocks and nested elements, recursing
		// through their trees.
		item.model.context = doc;
		for(int i = 0; i < item.floatingItems.size(); ++i){
			applyStyleTo(item.app, item.floatingItems.get(i), doc);
		}
		for(int i = 0; i < item.floatingItemsRoot.size(); ++i){
			applyStyleTo(item.app, item.floatingItemsRoot.get(i), doc);
		}
	}
	
	private static void applyStyleTo(DocBuilder app, Object child, DocData doc){
		if(child instanceof FlowItem){
			((FlowItem)child).run.context = doc;
		}
		else if(child instanceof TableCanvas){
			TableCanvas t = (TableCanvas)child;
			// Each table cell model is wrapped in a temporary ResizableElement only so that the
			// same recursion sets its context; the table's own contents follow after the cells.
			for(int row = 0; row < t.cells.length; ++row){
				for(int col = 0; col < t.cells[row].length; ++col){
					setStyleRecursive(new ResizableElement(app, t.cells[row][col]), doc);
				}
			}
			setStyleRecursive((ResizableElement)child, doc);
		}
		else if(child instanceof ResizableElement){
			setStyleRecursive((ResizableElement)child, doc);
		}
	}
}
