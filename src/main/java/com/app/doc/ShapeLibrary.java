/*
 * Shows a library of shapes in a list panel, with shape.xdoc as the default library path and
 * "shape" as the folder. getSelectedShapeText turns the selected shape into path text, editShape
 * and addElement pass that text through ShapeEditorDialog, and the result is stored as a Note
 * whose path is the dialog's format. Each change is saved and the list refreshed. Thumbnails and
 * path text both unwrap a "__blank" wrapper group to its first shape.
 */
package com.app.doc;

import com.sollatec.swing.Resource;
import com.hg.util.HgException;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JButton;

public class ShapeLibrary extends LibraryPanel
{
	public static String defaultFileName = "shape.xdoc";
	@Override
	protected String defaultLibraryPath()
	{
		return defaultFileName;
	}
	public ShapeLibrary(DocBuilder document, String path_)
	{
		super(document, path_);

		list.tooltipEnabled = false;
		list.setDetailed(false);
		// Removes the last two toolbar components; the edit button is then inserted just before
		// the component that is now last.
		toolBar.remove(toolBar.getComponentCount()-1);
		toolBar.remove(toolBar.getComponentCount()-1);
		JButton edit = new JButton(Resource.getIcon("edit"));
		edit.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e)
			{
				editShape();
			}
			
		});
		toolBar.add(edit,toolBar.getComponentCount()-1);
	}
	@Override
	protected void insertSelectedAtClick()
	{
		
	}
	/**
	 * Returns null with no selection, and "" when the entry is not a Box.
	 */
	public String getSelectedShapeText()
	{
		int index = selectedIndex(true);
		if (index>=0)
		{
			Object entry = items.get(index);
			String strShape = "";
			if (entry instanceof Box)
			{
				Box obj = unwrapBlankGroup((Box)entry);
				// Sets the stored shape to 200 by 200 and shifts it by 100 on each axis before
				// turning it into path text.
				obj.width = 200;
				obj.height = 200;
				AffineTransform rtx = new AffineTransform();
				rtx.translate(100, 100);
				strShape = GraphicsUtil.shapeToPath(rtx.createTransformedShape(obj.createShape(Renderer.graphics)));
			}
			return strShape;
		}
		return null;
	}
	protected void editShape()
	{
		String shape = getSelectedShapeText();
		if (shape!=null)
		{
			ShapeEditorDialog dlg = new ShapeEditorDialog(editor);
			dlg.open(shape);
			if (dlg.confirmed)
			{
				Note note = new Note(document);
				note.path = dlg.getFormat();
				// The edited entry is replaced by a new Note at the same index, carrying only the
				// dialog's path.
				items.set(selectedIndex(true), note);
				saveLibrary();
				refreshList();
			}
		}
	}
	@Override
	public void addElement() throws HgException
	{
		{
			ShapeEditorDialog dlg = new ShapeEditorDialog(editor);
			dlg.open("");
			if (dlg.confirmed)
			{
				// A new shape goes at the selected index, or at the end of the list when nothing
				// is selected.
				int index = selectedIndex(false);
				if (index<0)
				{
					index = items.size();
				}
				Note note = new Note(document);
				note.path = dlg.getFormat();
				note.width = 200;
				note.height = 200;
				items.add(index,note);
				this.saveLibrary();
				this.refreshList();
				this.afterAdd(note);
			}
		}
	}
	@Override
	protected void initUI()
	{
		super.initUI();
		
	}
	@Override
	protected String libraryFolder()
	{
		return "shape";
	}
	@Override
	protected String libraryName()
	{
		return "图形库";
	}
	public BufferedImage renderThumbnail(int index)
	{
		Object entry = items.get(index);
		if (entry instanceof Box)
		{
			return GraphicsUtil.shapeToImage(unwrapBlankGroup((Box)entry).createShape(Renderer.graphics));
		}
		// Entries other than Box get an empty rectangle as thumbnail.
		return GraphicsUtil.shapeToImage(new Rectangle());
	}
	// a "__blank" wrapper holding a single group is replaced by the group's first shape
	private Box unwrapBlankGroup(Box obj)
	{
		if (obj.name.equals("__blank"))
		{
			// If the group's first child is not a Box, the wrapper itself is returned.
			if (obj.children.size()==1 && obj.children.get(0) instanceof Group)
			{
				// Reads the group's first child, so the group needs at least one child here.
				Object shape = ((Group)obj.children.get(0)).children.get(0);
				if (shape instanceof Box)
				{
					obj = (Box)shape;
				}
			}
		}
		return obj;
	}
}
