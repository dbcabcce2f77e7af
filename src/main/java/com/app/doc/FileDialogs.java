/*
 * Static helpers for the document editor. They build template expressions wrapped in "{%...%}",
 * run the open-file and hyperlink dialogs, list the file types a chooser offers, turn dropped text
 * into files, save documents for sharing, and embed image sources. Loading the class creates the
 * ".xdoc" folder under the user's home with six subfolders, and getRootDir, getAutosavePath and
 * shareDocumentNamed build their paths on it. lastDir is shared by every openFileDialog call.
 * Hyperlinks are held as one string of up to three newline-separated parts: href, target and
 * method.
 */
package com.app.doc;

import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.ExtensionFileFilter;
import com.sollatec.swing.ExtensionFileFilter2;
import com.sollatec.swing.FilePreview;
import com.sollatec.swing.ListTransferable;
import com.sollatec.swing.FormPanel;
import com.hg.util.FileUtil;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;
import com.hg.util.SystemProperties;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class FileDialogs {
	/**
	 * Holds the full path of the last file chosen in the local open dialog, not its folder, and
	 * starts empty; openFileDialog uses it when no start directory is given.
	 */
	private static String lastDir = "";   //上次选择的路径
	/**
	 * Built once when the class loads, from the user.home property; every path helper here appends
	 * to it with '/'.
	 */
	private static String rootDir = FileUtils.withTrailingSlash(SystemProperties.getProperty("user.home")) + ".xdoc";    //根目录
	//目录初始化
	static {
		// A failure while creating the folders is caught and ignored, so class loading still
		// completes.
		try {
			if (!new File(rootDir).exists()) new File(rootDir).mkdirs(); //初始化根目录
			String[] subdirs = new String[] {"autosave", "tmp", "style", "comp", "img", "shape"};
			for (int i = 0; i < subdirs.length; i++) {
				// Each missing subfolder is created and existing ones are left alone, so repeated
				// loads are harmless.
				if (!new File(rootDir+"/"+subdirs[i]).exists()) 
					new File(rootDir+"/"+subdirs[i]).mkdirs();
			}
		} catch (Exception ex) {
		}
	}
	/**
	 * The short dotted form is used only when both parts contain nothing but letters, digits, '_'
	 * or '@'. For example, coll "row" and name "total" with semi true give "{%row.total%}", and
	 * name "" gives "{%row%}". If coll is "my row" the text becomes v(...) with both parts quoted
	 * by StringUtil.quote.
	 */
	public static String buildVarExpr(DocBuilder ta, String coll, String name, boolean semi) {
		//返回变量表达式，semi表示是否加上{% %}定界符
		return (semi?"{%":"")+(isIdentifierLike(coll)  && isIdentifierText(name) ? coll+(name.length() > 0 ? "."+name : ""): "v(" + StringUtil.quote(coll) + (name.length() > 0 ? "," + StringUtil.quote(name) : "") + ")") + (semi?"%}":"");
	}
	public static EditableComboBox createFontSizeBox() {
		// Plain numeric sizes, with "14" as the initial value.
		EditableComboBox cb = EditableComboBox.create(new String[] {"6","8","9","10","11","12","14","16","18","20","22","24","26","28","36","48","72","96"}, "14");
        // Each insert goes to index 0 and pushes the earlier ones down. The named sizes therefore
        // end up ahead of the numbers in reverse order: the 56 entry comes first and the 8 entry
        // is last among them.
        cb.insertItemAt(new ComboItem("8", "小六"),0);
        cb.insertItemAt(new ComboItem("10", "六号"),0);
        cb.insertItemAt(new ComboItem("12", "小五"),0);
        cb.insertItemAt(new ComboItem("14", "五号"),0);
        cb.insertItemAt(new ComboItem("16", "小四"),0);
        cb.insertItemAt(new ComboItem("18", "四号"),0);
        cb.insertItemAt(new ComboItem("20", "小三"),0);
        cb.insertItemAt(new ComboItem("21", "三号"),0);
        cb.insertItemAt(new ComboItem("24", "小二"),0);
        cb.insertItemAt(new ComboItem("29", "二号"),0);
        cb.insertItemAt(new ComboItem("32", "小一"),0);
        cb.insertItemAt(new ComboItem("34", "一号"),0);
        cb.insertItemAt(new ComboItem("48", "小初"),0);
        cb.insertItemAt(new ComboItem("56", "初号"),0);
		return cb;
	}
	/**
	 * Returns true when every character is a letter, digit, '_' or '@'; an empty string also
	 * passes.
	 */
	private static boolean isIdentifierText(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isLetterOrDigit(s.charAt(i))
					&& s.charAt(i) != '_' && s.charAt(i) != '@') return false;
		}
		return true;
	}
	/**
	 * Applies the same character rule. It decides between the dotted form and the quoted
	 * function-call form in all the build*Expr methods.
	 */
	private static boolean isIdentifierLike(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isLetterOrDigit(s.charAt(i))
					&& s.charAt(i) != '_' && s.charAt(i) != '@') return false;
		}
		return true;
	}
	/**
	 * pname and expr are tested joined together. For example, "img" and "width" give
	 * "$a.img.width", while "img" and "max width" fall back to a(...) with both parts quoted.
	 */
	public static String buildAttrExpr(DocBuilder ta, String pname, String expr, boolean semi) {
		return (semi?"{%":"")+ (isIdentifierLike(pname+expr) ? "$a."+pname+"."+expr : "a("+StringUtil.quote(pname)+","+StringUtil.quote(expr)+")") + (semi?"%}":"");
		
	}
	/**
	 * For example, "title" gives "$p.title", and any name with other characters becomes p(...)
	 * with the name quoted.
	 */
	public static String buildPropExpr(DocBuilder ta, String expr, boolean semi) {
		return (semi?"{%":"")+ (isIdentifierLike(expr) ? "$p."+expr : "p("+StringUtil.quote(expr)+")") + (semi?"%}":"");
		
	}
	/**
	 * The style flag adds a true argument in either form. For example, "bold" with style true
	 * gives "$s.bold.true", and a quoted name gives s(..., true).
	 */
	public static String buildStyleExpr(DocBuilder ta, String expr, boolean style, boolean semi) {
		return (semi?"{%":"")+ (isIdentifierLike(expr) ? "$s."+expr+ (style ? ".true" : "") : "s("+StringUtil.quote(expr)+ (style ? ",true" : "")+")") + (semi?"%}":"");
	}
	/**
	 * This and the next two wrappers always pass semi as true, so their results carry the "{%" and
	 * "%}" delimiters.
	 */
	public static String varExpr(DocBuilder ta, String coll, String name) {
		return buildVarExpr(ta, coll, name, true);
	}
	public static String attrExpr(DocBuilder ta, String coll, String name) {
		return buildAttrExpr(ta, coll, name, true);
	}
	public static String propExpr(DocBuilder ta, String pname) {
		return buildPropExpr(ta, pname, true);
	}
	/**
	 * Returns s unchanged; the editor argument is not read.
	 */
	public static String passThroughText(DocBuilder ta, String s) throws HgException {
		return s;
	}
	/**
	 * Returns the chosen path, or null when the local dialog is not approved. A null or empty
	 * startDir falls back to lastDir.
	 */
	public static String openFileDialog(DocBuilder mainText, String[] exts, String startDir) {
		String result = null;
		// The single entry "$img" is a marker: it limits the filter to jpg, png and gif and adds
		// an image preview pane.
		boolean preview = exts.length==1 && exts[0].equals("$img");  //预览图像文件
		if (preview) {
			exts = new String[] {"jpg", "png", "gif"};
		}
		// When a server connection is active, the server panel does the selection and lastDir is
		// left unchanged.
		if (mainText.isServerConnected()) { //远程文件选择
			result = mainText.serverPanel.showDocument(exts, startDir != null && startDir.length()>0 ? startDir : lastDir);
		} else {
	        // The preview accessory listens for property changes on the chooser, so the chooser's
	        // selection drives what it shows.
	        DragTextPanel fd = new DragTextPanel();
	        fd.setFileOrUrl(startDir != null && startDir.length()>0 ? startDir : lastDir);
	        fd.setFileSelectionMode(JFileChooser.FILES_ONLY);
	        if (preview) {
	        	FilePreview pv = new FilePreview(fd);
	        	fd.addPropertyChangeListener(pv);
	        	fd.setAccessory(pv);
	        }
	        fd.setFileFilter(new ExtensionFileFilter2(exts));
	        if (fd.showOpenDialog(mainText) == JFileChooser.APPROVE_OPTION) {
	        	result = fd.getChosenPath();
	        	// lastDir receives the file path itself, and the next dialog without a start
	        	// directory opens from it.
	        	lastDir = result;
	        }
		}
		return result;
	}
	/**
	 * Filters are added in the order of supportedFileTypes; each ComboItem key is the extension
	 * and each value is the description.
	 */
	public static JFileChooser createFileChooser() {
        JFileChooser fd = new JFileChooser();
        List typelist = supportedFileTypes();
        for (int i = 0; i < typelist.size(); i++)  {
        	ComboItem c = (ComboItem)typelist.get(i);
        	fd.addChoosableFileFilter(new ExtensionFileFilter(c.key, c.value));
        }
        // addChoosableFileFilter does not select the filter it adds (Java 7 and later), so this
        // last one is selected explicitly when the dialog opens; "xdoc" is thus listed twice.
        ExtensionFileFilter xdocFilter = new ExtensionFileFilter("xdoc", "文档");
        fd.addChoosableFileFilter(xdocFilter);
        fd.setFileFilter(xdocFilter);
        return fd;
	}
	/**
	 * A fixed list of extension and label pairs, followed by every name in
	 * FormatRegistry.writeableNames, where each name serves as both key and label. The order sets
	 * the order of the chooser's filters.
	 */
	public static List supportedFileTypes() {
        List typelist = new ArrayList();
        typelist.add(new ComboItem("xdoc", "xdoc文档"));
    	typelist.add(new ComboItem("fpd", "fpd文档"));
    	typelist.add(new ComboItem("docx", "MSWord2007文档"));
    	typelist.add(new ComboItem("pdf", "pdf文档"));
    	typelist.add(new ComboItem("epub", "EPUB电子书"));
    	typelist.add(new ComboItem("b.png", "png微博图片"));
    	typelist.add(new ComboItem("jar", "jar文档"));
    	typelist.add(new ComboItem("jpd", "jpd文档"));
    	typelist.add(new ComboItem("zip", "压缩文档"));
        typelist.add(new ComboItem("rtf", "RTF文档"));
        typelist.add(new ComboItem("xls", "Excel文档"));
        typelist.add(new ComboItem("ppt", "PPT文档"));
        typelist.add(new ComboItem("csv", "CSV文本"));
        typelist.add(new ComboItem("txt", "纯文本"));
        typelist.add(new ComboItem("htm", "HTML文档"));
        typelist.add(new ComboItem("mht", "Mht文档"));
        typelist.add(new ComboItem("swf", "swf文档(Flash)"));
        typelist.add(new ComboItem("emf", "emf文档(增强型图元文件)"));
        typelist.add(new ComboItem("svg", "svg文档(可缩放矢量图形)"));
        typelist.add(new ComboItem("ps", "ps文档(PostScript)"));
        typelist.add(new ComboItem("png", "png图片"));
        typelist.add(new ComboItem("png.zip", "多页压缩png图片"));
        typelist.add(new ComboItem("gif", "gif图片"));
        typelist.add(new ComboItem("jpg", "jpg图片"));
        typelist.add(new ComboItem("xaml", "XAML(SilverLight)"));
        
        for (int i = 0; i < FormatRegistry.writeableNames.length; i++) {
            typelist.add(new ComboItem(FormatRegistry.writeableNames[i], FormatRegistry.writeableNames[i]));
        }
        return typelist;
	}
	public static String getRootDir() {
		return rootDir;
	}
	public static String getAutosavePath() {
		return rootDir+"/autosave";
	}
    /**
     * 返回焦点元素的路径或形状属性值。
     */
    protected static String getPathValue(DocBuilder ta) {
        // The focused item is cast before the type checks. A PathItemEditor yields its "path"
        // attribute, a ClickableImageView its "shape" attribute, and anything else yields "".
        ResizableElement e = (ResizableElement)ta.getFocusedItem();
        if (e instanceof PathItemEditor) {
            return MapUtil.getString(e.model.getAttributes(), "path", "");
        } else if (e instanceof ClickableImageView) {
        	return MapUtil.getString(e.model.getAttributes(), "shape", "");
        }
        return "";
    }
    /**
     * 设置焦点元素的路径或形状属性值，并刷新。
     */
    protected static void setPathValue(DocBuilder ta, String value) {
    	ResizableElement e = (ResizableElement)ta.getFocusedItem();
    	if (e instanceof PathItemEditor) {
    		e.setProperty("path", value);
    	} else if (e instanceof ClickableImageView) {
    		e.setProperty("shape", value);
    	}
        // After the refresh the same element is focused again and repainted, so it stays selected
        // with the new path or shape drawn.
        ta.refreshCurrentDocument();
        ta.setFocusedItem((DocCanvas)e);
        e.repaint();
    }
    
	/**
	 * Turns a URL's percent-encoded file part into a plain path using the file.encoding property,
	 * or utf-8 if it is unset. For example, "/C:/My%20Docs/a.xdoc" becomes "/C:/My Docs/a.xdoc"; a
	 * '+' also becomes a space. If decoding fails, the raw file part is returned.
	 */
	public static String getFilePath(URL url) {
	    String result = url.getFile();
	    try {
	    	result = URLDecoder.decode(result, SystemProperties.getPropertyOrDefault("file.encoding", "utf-8"));
	    } catch (Exception ex) {
	    }
		return result;
	}
    public static List parseFileList(String data)  {
        List result = new ArrayList();
        String[] lines = data.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("file://")) {
                // A line that fails to parse as a URL stays as it was and is then checked as a
                // plain path.
                try { lines[i] = getFilePath(new URL(lines[i]));} catch (Exception e) {}
            }
            File file = new File(lines[i]);
            if (file.exists()) {
                result.add(file);
            } else {
                result = null;
                break;
            }
        }
        return result;
    }
    /**
     * Takes FileUtil.baseName's result and drops a trailing ".xdoc", which is 5 characters. For
     * example, "report.xdoc" gives "report"; the match is case-sensitive, so ".XDOC" is kept.
     */
    public static String stripXdocExt(String url) {
        String name = FileUtil.baseName(url);
        if (name.endsWith(".xdoc")) 
            name = name.substring(0, name.length() - 5);
        return name;
    }
    public static void shareDocument(DocData doc) {
    	shareDocumentNamed(doc, "");
    }
    /**
     * Up to 10 saves are attempted. The first targets "分享" + name + ".xdoc" in the root folder.
     * After failure i, the next target adds the digit i+1, so the names run from the unnumbered
     * one up to suffix 9.
     */
    public static void shareDocumentNamed(DocData doc, String name) {
        String result = rootDir+"/分享"+name+".xdoc";
        int max = 10;
        int i;
		for (i = 0; i < max; i++) {
			try {
				DocXml.save(doc, result);
				break; //跳出
			} catch (HgException ex) {
				result = rootDir+"/分享"+name+(i+1)+".xdoc";
			}
		}
        // i stays below max only when a save succeeded and the loop broke out. The saved file is
        // then placed on the clipboard as a one-file list, ready to paste into a file manager.
        if (i<max) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ListTransferable(Collections.singletonList(new File(result)), DataFlavor.javaFileListFlavor), null);
        } else {
            // This branch is reached only after all 10 attempts failed, so i is 10 here.
            ErrorHandler.showMessage("超出最大分享文件数:"+i);
        }
    } 
    public static void editHyperlink(DocBuilder editor) {
    	editHyperlinkTarget(editor, (TextAreaElement)null);
    }
    /**
     * The link source is picked in this order: the given target, a focused floating button, the
     * item at the caret, and finally a resizable element. ref records which object receives the
     * edited link.
     */
    public static void editHyperlinkTarget(DocBuilder editor, TextAreaElement target) {
        String linkstring = "";
        Object ref;
        if (target != null) {
        	ref = target;
            linkstring = target.option; 
        } else if (editor.getFocusedItem() instanceof TextUtil && ((TextAreaElement)((TextUtil)editor.getFocusedItem()).model).type.equals("button")) {
        	ref = ((TextUtil)editor.getFocusedItem()).model; //浮动按钮元素
        	linkstring = ((TextAreaElement)ref).option;
        } else {
	        // A FlowItem at the caret provides its run's link. If the run has no link but the
	        // focused item is a ResizableElement, that floating box becomes the target.
	        ref = editor.getFocusedItem().getCurrentItem();
	        if (ref instanceof FlowItem) {
	            if (((FlowItem)ref).run.link.length() > 0) {
	                linkstring = ((FlowItem)ref).run.link;
	                if (linkstring.length() == 0) {
	                    linkstring = editor.getFocusedItem().extractSelection(true, false).syncModel().toString();
	                }
	                if (linkstring.length() == 0) {
	                    linkstring = ((FlowItem)ref).run.link;
	                }
	            } else if (editor.getFocusedItem() instanceof ResizableElement) { //文本的浮动框
	            	ref = editor.getFocusedItem();
	            	linkstring = ((ResizableElement)ref).model.link;
	            }
	        } else if (ref instanceof ResizableElement) {
            	linkstring = ((ResizableElement)ref).model.link;
	        }
        }
        if (!linkstring.startsWith("mailto:") && linkstring.indexOf('@') > 0 && linkstring.indexOf('.')>linkstring.indexOf('@')) {
            linkstring = "mailto:"+linkstring; //自动处理邮件地址
        }
        FormPanel form = HyperlinkEditor.createPropertyPanel();
        // 设置默认值为输入链接。
        String[] uris = linkstring.split("\n");
        form.setValue("href", uris[0]);
        if (uris.length > 1) form.setValue("target", uris[1]);
        if (uris.length > 2) form.setValue("method", uris[2]);
        // A target element with no link opens with the save-data action already filled in.
        if (target != null && linkstring.length() == 0) {
        	form.setValue("href", "act:savedata"); //默认为保存数据动作
        }
        if (JOptionPane.showConfirmDialog(editor,new Object[] {form},"设置超链接",JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            StringBuffer dest = new StringBuffer();
            dest.append(form.getValue("href"));
            // Links starting with "act:" or "js:" are stored as href only; all others get the
            // target and method lines appended.
            if (!dest.toString().startsWith("act:") && !dest.toString().startsWith("js:")) {
                dest.append("\n").append(form.getValue("target"));
                dest.append("\n").append(form.getValue("method"));
            }
            String hs = dest.toString().trim();
            // A FlowItem gets the link through the caret property; element links that contain "{%"
            // are also written as attributes.
            if (ref instanceof FlowItem) {
                editor.getFocusedItem().applyPropertyAtCaret("href", hs);
            } else if (ref instanceof TextAreaElement) {
            	((TextAreaElement)ref).option = hs;
            	//自动同步表达式
            	if (hs.indexOf("{%") >= 0) 
            		((TextAreaElement)ref).setAttribute("option", hs); //使得保存表达式
            } else if (ref instanceof ResizableElement) {
            	((ResizableElement)ref).model.link = hs;
            	//自动同步表达式
            	if (hs.indexOf("{%") >= 0) 
            		((ResizableElement)ref).model.setAttribute("href", hs); //使得保存表达式
            }
        }
    }
    /** 修正文档中的图片来源 */
    public static void fixDocEntries(DocData doc) {
        // Body elements and sections are walked separately, and each walk descends into every
        // child list.
        fixListEntries(doc.bodyElements);
        fixListEntries(doc.sections);
    }
    private static void fixListEntries(List bodyElements) {
        for (int i = 0; i < bodyElements.size(); i++) {
            ContainerNode entry = (ContainerNode)bodyElements.get(i);
            if (entry instanceof ImageNode) {
                ImageNode item = (ImageNode)entry;
                item.source = GraphicsUtil.embedFileAsDataUri(item.source);
            }
            // Children are handled after their parent, so images nested at any depth are converted
            // too.
            if (entry.children.size() > 0) fixListEntries(entry.children); //递归修正子元素
        }
    }
}
