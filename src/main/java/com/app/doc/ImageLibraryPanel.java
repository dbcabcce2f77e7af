package com.app.doc;

import com.sollatec.swing.Resource;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.dom4j.Document;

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
		list.multiSelect=false;
		list.setMultiSelect(false);
		// Drops the last two toolbar components that the base panel added.
		toolBar.remove(toolBar.getComponentCount()-1);
		toolBar.remove(toolBar.getComponentCount()-1);
		JButton btnEdit=new JButton(Resource.getIcon("edit"));
		btnEdit.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e)
		{
			edit();
		}});
		// The edit button goes one place before the last remaining toolbar component.
		toolBar.add(btnEdit,toolBar.getComponentCount()-1);
	}
	
	protected void edit()
	{
		int index=selectedIndex(true);
		// A negative index means nothing is selected, so nothing happens.
		if(index>=0)
		{
			Object item=items.get(index);
			String xml="";
			XdocEditorFrame wd=new XdocEditorFrame(editor);
			// Items that are not a Box open the editor with empty XML.
			if(item instanceof Box)
			{
				Document doc=DocXml.toDocument((Box)item);
				xml=doc.asXML();
			}
			wd.open(xml);
			// The item is replaced and the library saved only when the editor was accepted.
			if(wd.accepted)
			{
				items.set(index,wd.getDocument());
				saveLibrary();
				refreshList();
			}
		}
	}

	public void addElement() throws HgException
	{
		XdocEditorFrame wd=new XdocEditorFrame(editor);
		wd.open("");
		if(wd.accepted)
		{
			int index=selectedIndex(false);
			// The new document goes at the selected position, or at the end when nothing is
			// selected.
			if(index<0) { index=items.size(); }
			Box doc=wd.getDocument();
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
	
	/**
	 * Clicking inserts nothing from this library.
	 */
	protected void insertSelectedAtClick()
	{
	}
}
