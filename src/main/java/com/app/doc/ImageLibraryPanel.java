/*
 * Library panel for images, with default library path img.xdoc and folder "img", whose entries are
 * edited as XML. edit and addElement both open an XdocEditorFrame and act only if it was
 * confirmed. They then parse the returned XML into a Box, save the library and refresh the list.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Resource;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.ListSelectionModel;

/** 图片库 */
public class ImageLibraryPanel extends LibraryPanel
{
	public static String defaultFileName="img.xdoc";
	
	protected String defaultLibraryPath()
	{
		return defaultFileName;
	}
	
	/** 构造 */
	public ImageLibraryPanel(DocBuilder editor,String title)
	{
		super(editor,title);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Drops the last two toolbar components, then the edit button goes before whatever
		// component is now last.
		toolBar.remove(toolBar.getComponentCount()-1);
		toolBar.remove(toolBar.getComponentCount()-1);
		JButton btnEdit=new JButton(Resource.getIcon("edit"));
		btnEdit.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e)
		{
			try {
				edit();
			} catch (HgException ex) {
				ErrorHandler.showError(ex);
			}
		}});
		toolBar.add(btnEdit,toolBar.getComponentCount()-1);
	}
	
	protected void edit() throws HgException
	{
		int index=selectedIndex(true);
		if(index>=0)
		{
			Object item=items.get(index);
			String xml="";
			XdocEditorFrame wd=new XdocEditorFrame(editor);
			// An item that is not a Box opens the editor with empty XML, so confirming replaces it
			// with a newly written element.
			if(item instanceof Box)
			{
				xml=DocXml.toXmlDocument((Box)item).asXML();
			}
			wd.open(xml);
			if(wd.confirmed)
			{
				items.set(index,ElementFactory.parse(document,wd.getXml()));
				saveLibrary();
				refreshList();
			}
		}
	}

	public void addElement() throws HgException
	{
		XdocEditorFrame wd=new XdocEditorFrame(editor);
		wd.open("");
		if(wd.confirmed)
		{
			int index=selectedIndex(false);
			// With no selection the new element is appended; otherwise it is inserted at the
			// selected position and pushes that item down.
			if(index<0) { index=items.size(); }
			Box doc=ElementFactory.parse(document,wd.getXml());
			items.add(index,doc);
			saveLibrary();
			refreshList();
			afterAdd(doc);
		}
	}
	
	protected void initUI()
	{
		super.initUI();
	}

	protected String libraryFolder()
	{
		return "img";
	}
	
	protected String libraryName()
	{
		return "图片库";
	}
	
	protected void insertSelectedAtClick()
	{
	}
}
