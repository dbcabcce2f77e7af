/*
 * Models an element that embeds another document, either through a source reference in url or
 * through a parsed DocData held in cachedDoc. Attributes move to and from a map, and inline xdoc
 * text found on load becomes cachedDoc. expand builds the parameters for the embedded document,
 * runs or only loads it, and wraps its content in a new Box, which may then become plain text and
 * take font, spacing and indent settings.
 */
package com.app.doc;

import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.ValueConverter;
import com.hg.util.XmlUtil;

import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.HashMap;

/** 文档包含对象。
 * 一个子文档包含一个box作为根容器。 */
public class ExportRequest extends Box {

	/**
	 * The url is stored under "src"; the final putAll lets a raw attribute with the same key
	 * override the typed values written above.
	 */
	public HashMap saveAttributes() {
		HashMap map = super.saveAttributes();
		map.put("src", this.url);
		map.put("format", this.format);
		map.put("param", this.param);
		map.put("tarType", this.tarType);
		map.put("run", this.run);
		map.put("fontName", this.fontName);
		map.put("fontSize", this.fontSize);
		map.put("lineSpacing", String.valueOf(this.lineSpacing));
		map.put("indent", String.valueOf(this.indent));
		map.putAll(this.attributes);
		return map;
	}

	public Object clone() {
		// The cached document is deep-copied by an XML round trip; if that fails, the copy shares
		// the same DocData instance.
		ExportRequest n = new ExportRequest(this.context, this.saveAttributes());
		if (this.cachedDoc != null) {
			try {
				DocData doc = DocXml.fromElement(DocXml.toDocument(this.cachedDoc).getRootElement());
				n.cachedDoc = doc;
			} catch (Exception e) {
				n.cachedDoc = this.cachedDoc;
			}
		}
		return n;
	}

	public void loadAttributes(HashMap map) {
		super.loadAttributes(map);
		// "src" is read after "url", so it wins when both keys are present; a map with "src" also
		// drops the cached image.
		this.url = MapUtil.getString(map, "url", this.url);
		this.url = MapUtil.getString(map, "src", this.url);
		if (map.containsKey("src")) {
			this.image = null;
		}
		// 内嵌文档的xdoc文本(保存时写入src)读回为缓存文档
		if (this.url.endsWith("</xdoc>")) {
			// On success the text becomes cachedDoc and url is emptied, so the element counts as
			// embedded; if parsing fails, url keeps the raw text.
			try {
				this.cachedDoc = DocXml.parseXml(this.url);
				this.url = "";
				this.attributes.remove("src");
			} catch (HgException e) {
			}
		}
		this.format = MapUtil.getString(map, "format", this.format);
		this.param = MapUtil.getString(map, "param", this.param);
		this.tarType = MapUtil.getString(map, "tarType", this.tarType);
		this.run = MapUtil.getString(map, "run", this.run);
		this.fontName = MapUtil.getString(map, "fontName", this.fontName);
		this.fontSize = MapUtil.getString(map, "fontSize", this.fontSize);
		this.lineSpacing = MapUtil.getInt(map, "lineSpacing", this.lineSpacing);
		this.indent = MapUtil.getInt(map, "indent", this.indent);
	}

	/** 创建同类副本 */
	protected ContainerNode createCopy(DocData context) {
		return new ExportRequest(context, saveAttributes());
	}

	public ExportRequest(DocData context, HashMap attributes) {
		super(context, attributes);
	}

	
	protected void initDefaults() {
		super.initDefaults();
		elementType = "cdoc";
		url = "";
		format = "";
		param = "";
		tarType = "content";
		cachedDoc = null;
		run = "true";
		fontName = "";
		fontSize = "";
		lineSpacing = indent = 0;
	}

	/**
	 * @param context
	 *            文档上下文。
	 */
	public ExportRequest(DocData context) {
		super(context);
	}

	/** 解析参数 */
	public static void parseParams(HashMap map, String s) {
		// A "key=value" line stores the decoded value; a line with no '=' after its first
		// character is appended raw, after a newline, to the previous key's value, and lines
		// before the first key are dropped. E.g. "a=1\nb=2\n3" gives a="1" and b="2\n3". s must
		// not be null.
		if (s.length() > 0) {
			String k = null;
			String[] ss = s.split("\n");
			for (int i = 0; i < ss.length; ++i) {
				if (ss[i].indexOf("=") > 0) {
					k = ss[i].substring(0, ss[i].indexOf("="));
					map.put(k, XmlUtil.attDecode(ss[i].substring(ss[i].indexOf("=") + 1)));
				} else if (k != null) {
					map.put(k, new StringBuffer().append(map.get(k)).append("\n").append(ss[i]).toString());
				}
			}
		}
	}


	public ContainerNode expand(SqlConnection conn) throws HgException {
		ExportRequest item = (ExportRequest) super.expand(conn);
		// 绑定后的src为xdoc文本时副本已读入文档
		if (item.cachedDoc == null) {
			item.cachedDoc = this.cachedDoc;
		}
		DocData doc = null;
		Box result = null;
		if (item.url.length() > 0 || item.cachedDoc != null) {
			// 先拷贝文档参数再修改
			HashMap param = (HashMap) this.context.parameters.clone();
			// The outer document's data parameters are not passed on, while this element's size
			// goes along as _width and _height.
			param.remove("_xdata");
			param.remove("_xdataurl");
			parseParams(param, item.param);
			param.put("_width", String.valueOf(this.width));
			param.put("_height", String.valueOf(this.height));
			// 内嵌到文档中的子文档，不需传递
			if (!isEmbedded(this)) {
				param.put("_txt", this.toString());
				Box root = new Box(this.context);
				root.name = "";
				root.children.addAll(children);
				// The cut below keeps what lies between a six-character opening tag and a
				// seven-character closing tag, e.g. "<xdoc><p/></xdoc>" gives "<p/>".
				String srcXml = DocXml.toXmlDocument(root).asXML();
				// 去掉根元素的首尾标记（无子元素时为<xdoc/>）
				param.put("_xdoc", children.isEmpty() ? "" : srcXml.substring(6, srcXml.length() - 7));
			}
			if (ValueConverter.toBoolean(this.run, true)) {
				// The connection's DocContext is saved here and put back after execution, so the
				// outer document's context is restored even when the sub-document fails.
				DocContext orgCtx = DocContext.getContext(conn);
				try {
					if (item.url.length() > 0) {
						doc = QueryConfig.execute(conn, loadSource(item), param);
					} else if (item.cachedDoc != null) {
						doc = QueryConfig.execute(conn, item.cachedDoc, param);
					}
				} catch (Exception e) {
					// Any failure becomes an error document, so expand still returns a box instead
					// of throwing.
					doc = ElementFactory.errorDocument(e);
				}
				DocContext.setContext(conn, orgCtx);
			} else {
				try {
					if (item.url.length() > 0) {
						doc = loadSource(item);
					} else if (item.cachedDoc != null) {
						doc = item.cachedDoc;
					}
				} catch (Exception e) {
					doc = ElementFactory.errorDocument(e);
				}
			}
			// 用结果文档的内容构造容器
			result = new Box(DocContext.getExtraDataOf(conn), item.saveAttributes());
			result.children.clear();
			if (doc != null) {
				result.children.addAll(doc.sections);
				result.children.addAll(doc.bodyElements);
			}
			ElementFactory.finishBox(result);
		} else {
			// 无源时生成空容器
			result = new Box(DocContext.getExtraDataOf(conn), item.saveAttributes());
		}
		if (item.tarType.equals("text")) {
			// 转换为文本
			Group group = new Group(item.context);
			group.getTextRun().text = result.toString();
			result.children.clear();
			result.children.add(group);
		}
		// 应用字体、行距与缩进设置
		int fs = ValueConverter.toInt((Object) item.fontSize, TextRun2.defaultFontSize) - TextRun2.defaultFontSize;
		if (item.fontName.length() > 0 || fs != 0 || item.lineSpacing != 0 || item.indent != 0) {
			ElementFactory.applyFontEffects(result, item.fontName, fs, item.lineSpacing, item.indent);
		}
		result.refreshBounds();
		result.setContext(DocContext.getExtraDataOf(conn));
		return result;
	}

	/** 按源内容类型加载文档 */
	private DocData loadSource(ExportRequest item) throws Exception {
		// The source kind is decided in this order: inline HTML, inline xdoc XML, then a path or
		// URL read in format.
		if (item.url.startsWith("<html>")) {
			return HtmlDocumentParser.parse(new StringReader(item.url));
		} else if (item.url.endsWith("</xdoc>")) {
			return DocXml.parseXml(item.url);
		} else {
			return ElementFactory.loadDoc(item.url, item.format);
		}
	}

	// 源码
	public String url;

	// 格式
	public String format;

	// 参数
	public String param;

	// 目标类型
	public String tarType;

	// 为真时执行源文档
	public String run;

	// 字体名称
	public String fontName;

	// 字号
	public String fontSize;

	// 图像
	public BufferedImage image;

	// 行距
	public int lineSpacing;

	// 缩进
	public int indent;

	// 缓存型嵌入文档
	public DocData cachedDoc;

	/** 内嵌文档: 无源码, 只有缓存的文档 */
	static boolean isEmbedded(ExportRequest item) {
		// An element with both a url and a cachedDoc counts as linked, not embedded.
		return item.url.length() == 0 && item.cachedDoc != null;
	}


}
