/*
 * Models a web form input inside a document. Its string attributes are loaded from and saved to
 * maps, and the same values feed two outputs: the Swing widget that paintContent paints, and the
 * RectItem that render adds to the page style's form list. createComponent is the static converter
 * that turns a bound template into static content, choosing the output first by tarType and then
 * by type, and reading the bound text by the element's name. expand binds a request parameter to
 * value. The font helpers parse or rewrite the 'key=value;' font description and clear the cached
 * widget where needed.
 */
package com.app.doc;

import com.hg.jpdprint.DrawCommand2;
import com.hg.jpdprint.Item;
import com.hg.util.ColorUtil;
import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JSlider;

/**
 * 웹 입력컴포넌트를 재현하는 객체
 */
public class TextAreaElement extends Box {
	/**
	 * Global switch read by paintContent; while it is false no Swing component is built or painted
	 * for any instance.
	 */
	public static boolean usePaintComponents = false;

	public String type;
	public String value;
	public String option; // 선택항목 : 값,표시문자 (줄바꿈으로 구분)

	public String dataType;
	public String minLength; // 최소길이
	public String maxLength; // 최대길이
	public String notNull; // 필수여부
	public String enable; // 편집여부

	/**
	 * Read by parseFont, withFontSize, setFontProperty and createComponent; createComponent only
	 * uses the name, size, align, color and style keys.
	 */
	public String font; // 폰트 : name=굴림;  size=12; style=bold;

	public String format; // 텍스트의 출력 표현식

	public String maxValue; // 최대값
	public String minValue; // 최소값

	public String regExp; // 정규식
	public String regTip; // 유효성검사 메세지
	
	/**
	 * createComponent checks this before type; an empty or unmatched value lets type decide the
	 * output.
	 */
	public String tarType; // 타겟 컴포넌트 엘러먼트 타입

	/**
	 * Swing widget cached by paintContent and cleared by loadAttributes and setFontProperty when
	 * an input it was built from changes, so the next paint rebuilds it.
	 */
	private JComponent component;
	/**
	 * Default passed to getParameter in expand, so a missing parameter can be told apart from one
	 * sent as an empty string.
	 */
	private static final String NULL_MARKER = "$null$";

	/**
	 * The copy is rebuilt from the attribute map, so the cached widget is not carried over.
	 */
	protected ContainerNode createCopy(DocData context) {
		return new TextAreaElement(context, toMap());
	}

	public TextAreaElement(DocData context, HashMap map) {
		super(context, map);
	}

	public TextAreaElement(DocData context) {
		super(context);
	}

	/**
	 * Every string field starts non-null (mostly empty), so the equals, split and indexOf calls in
	 * the other methods work on a freshly created element.
	 */
	protected void initDefaults() {
		super.initDefaults();
		elementType = "input";

		type = "text";
		value = "";
		option = "";
		dataType = "";

		notNull = "false";
		enable = "true";

		font = "";
		format = "";

		minLength = "";
		maxLength = "";

		minValue = "";
		maxValue = "";

		regExp = "";
		regTip = "";
		
		tarType = "";
	}

	public void loadAttributes(HashMap map) {
		super.loadAttributes(map);

		type = MapUtil.getString(map, "type", type);
		value = MapUtil.getString(map, "value", value);
		option = MapUtil.getString(map, "option", option);

		minLength = MapUtil.getString(map, "minLength", minLength);
		maxLength = MapUtil.getString(map, "maxLength", maxLength);
		notNull = MapUtil.getString(map, "notNull", notNull);
		dataType = MapUtil.getString(map, "dataType", dataType);
		enable = MapUtil.getString(map, "enable", enable);

		font = MapUtil.getString(map, "font", font);
		// When a key that shapes the widget arrives, the cache is dropped so paintContent rebuilds
		// it; the other keys leave the cached widget in place.
		if (map.containsKey("type") || map.containsKey("font")
				|| map.containsKey("value") || map.containsKey("enable")
				|| map.containsKey("fillColor") || map.containsKey("option")) {
			component = null;
		}

		format = MapUtil.getString(map, "format", format);

		minValue = MapUtil.getString(map, "minValue", minValue);
		maxValue = MapUtil.getString(map, "maxValue", maxValue);

		regExp = MapUtil.getString(map, "regExp", regExp);
		regTip = MapUtil.getString(map, "regTip", regTip);
		
		tarType = MapUtil.getString(map, "tarType", tarType);
		
	}

	/**
	 * 선택형 컴포넌트에 옵션이 없으면 value 값을 옵션으로 사용한다.
	 */
	private String getOptionValue() {
		if ((type.equals("radio") || type.equals("check")
				|| type.equals("pcheck") || type.equals("list") || type
				.equals("select"))
				&& option.length() == 0) {
			return value;
		}
		return option;
	}

	public HashMap saveAttributes() {
		HashMap map = super.saveAttributes();
		map.put("type", type);
		map.put("option", option);
		map.put("value", value);
		map.put("minLength", minLength);
		map.put("maxLength", maxLength);
		map.put("notNull", notNull);
		map.put("dataType", dataType);
		map.put("enable", enable);

		map.put("font", font);
		map.put("format", format);

		map.put("minValue", minValue);
		map.put("maxValue", maxValue);

		map.put("regExp", regExp);
		map.put("regTip", regTip);
		map.put("tarType", tarType);
		

		// putAll runs last, so any entry in the inherited attributes map with the same key
		// overrides the field value just written.
		map.putAll(attributes);
		return map;
	}

	/**
	 * Builds the map Item uses to create the widget; option goes through getOptionValue, and color
	 * is present only when fillColor is set. Neither type nor tarType is included: paintContent
	 * passes type to Item separately, and createRenderable stores it in link.
	 */
	private HashMap buildItemAttributes() {
		HashMap attributes = new HashMap();
		attributes.put("option", getOptionValue());
		attributes.put("value", value);
		attributes.put("tooltip", tooltip);
		if (fillColor != null) {
			attributes.put("color", ColorUtil.toHex(fillColor));
		}
		attributes.put("minLength", minLength);
		attributes.put("maxLength", maxLength);
		attributes.put("notNull", notNull);
		attributes.put("dataType", dataType);
		attributes.put("enable", enable);
		attributes.put("visible", visible);

		attributes.put("font", font);
		attributes.put("format", format);

		attributes.put("minValue", minValue);
		attributes.put("maxValue", maxValue);

		attributes.put("regExp", regExp);
		attributes.put("regTip", regTip);
		return attributes;
	}

	protected void paintContent(Graphics2D g, Shape clip) {
		// Painting is skipped for SWF output, for the com.hg.jpd graphics classes, and whenever
		// type occurs as a substring of the list; an empty type is also skipped, since indexOf("")
		// is 0.
		if (usePaintComponents
				&& "hidden,audio,video,sign,verify".indexOf(type) < 0
				&& !com.hg.util.Reflect.getRendererName(g).equals("SWFGraphics2D")
				&& !g.getClass().getName().startsWith("com.hg.jpd.")) {
			Rectangle bounds = getBounds();
			// The cast truncates the border: padding 2 and border 1.5 give offset 3, so a 100x40
			// box becomes 94x34 at x+3, y+3.
			int offset = padding + (int) borderWidth;
			bounds.setBounds(bounds.x + offset, bounds.y + offset,
					bounds.width - offset * 2, bounds.height - offset * 2);
			// Built once and reused; later paints only update the bounds and the slider
			// orientation.
			if (component == null) {
				component = new Item(name, bounds, type,
						buildItemAttributes()).getComp();
			}
			component.setBounds(bounds);
			// The slider runs along the longer side of the inset bounds.
			if (component instanceof JSlider) {
				((JSlider) component)
						.setOrientation((bounds.width > bounds.height) ? JSlider.HORIZONTAL
								: JSlider.VERTICAL);
			}
			// Any Throwable from painting is swallowed, so a failing widget does not stop the rest
			// of the page from rendering.
			try {
				Item.paintComp(g, component);
			} catch (Throwable e) {
				// ignore
			}
		}
	}

	/**
	 * Tooltip and hint are blanked while super.render runs and restored in finally, even if
	 * rendering throws.
	 */
	public void render(Graphics2D g) {
		String tip = tooltip;
		String hk = hint;
		tooltip = "";
		hint = "";
		try {
			super.render(g);
		} finally {
			tooltip = tip;
			hint = hk;
		}
		// The RectItem is built after the restore, so buildItemAttributes sees the real tooltip.
		if (context.pageStyle != null) {
			context.pageStyle.forms.add(createRenderable(g));
		}
	}

	/**
	 * Only the translation and scale of g's transform are used, and bounds.x and bounds.y are
	 * replaced by the translation. Example: padding 2 and border 0.5 give offset 3; with translate
	 * (10,20), scale 2 and a 100x40 box, the location is (16,26) and the size is 2*(100-6+1)=190
	 * by 2*(40-6+1)=70.
	 */
	public RectItem createRenderable(Graphics2D g) {
		Rectangle bounds = getBounds();
		// Math.ceil here, where paintContent truncates, so a fractional border gives an offset one
		// larger than the painted inset.
		int offset = padding + (int) Math.ceil(borderWidth);

		AffineTransform transform = g.getTransform();
		bounds.setLocation((int) (transform.getTranslateX() + offset
				* transform.getScaleX()), (int) (transform.getTranslateY() + offset
				* transform.getScaleY()));
		bounds.setSize(
				(int) (transform.getScaleX() * (bounds.width - offset * 2 + 1)),
				(int) (transform.getScaleY() * (bounds.height - offset * 2 + 1)));

		RectItem result = new RectItem(name, bounds, 0);
		result.link = type;
		// The font size is scaled only while the item attributes are built, and the font is set
		// back in finally.
		if (transform.getScaleY() != 1) {
			Map fontAttributes = parseFont();
			// Example: size=10 at a vertical scale of 1.5 becomes size=15 in the item attributes;
			// with no size key, TextRun2.defaultFontSize is scaled instead.
			int size = com.hg.util.MapUtil.getInt(fontAttributes, "size",
					TextRun2.defaultFontSize);
			String savedFont = font;
			try {
				font = withFontSize(savedFont,
						String.valueOf((int) (transform.getScaleY() * size)));
				result.attributes = buildItemAttributes();
			} finally {
				font = savedFont;
			}
		} else {
			result.attributes = buildItemAttributes();
		}
		return result;
	}

	/**
	 * Replaces every size entry, or appends one, and drops empty segments. For size 15,
	 * 'name=A;;size=10' gives 'name=A;size=15', and an empty font gives 'size=15'.
	 */
	private static String withFontSize(String font, String size) {
		String[] defs = font.split(";");
		StringBuffer buf = new StringBuffer();
		boolean found = false;
		for (int i = 0; i < defs.length; i++) {
			if (defs[i].length() == 0) continue;
			if (buf.length() > 0) buf.append(";");
			if (defs[i].split("=")[0].equals("size")) {
				buf.append("size=").append(size);
				found = true;
			} else {
				buf.append(defs[i]);
			}
		}
		if (!found) {
			if (buf.length() > 0) buf.append(";");
			buf.append("size=").append(size);
		}
		return buf.toString();
	}

	/**
	 * Same as createCopy: a new instance built from the attribute map.
	 */
	public Object clone() {
		return new TextAreaElement(context, toMap());
	}

	/**
	 * 텍스트 추출 컴포넌트 생성
	 * @param doc 리포트
	 * @param tem 템플릿 위젯
	 * @param isBox 단락박스 포함
	 */
	public static ContainerNode createComponent(DocData doc, TextAreaElement tem, boolean isBox) throws HgException {
		Box result;
		// The bound text is read once by element name. The input branch returns tem itself, while
		// most other branches build their node from tem.toMap().
		String value = doc.getNodeText(tem.name, "", false);
		
		// The caller's template has its value overwritten and is returned unchanged otherwise.
		if (tem.tarType.equals("input")){ // 포멧데이터 값 출력
			tem.value = value;
			return tem;
				
		} else if (tem.tarType.equals("rect")) { // 포멧데이터 박스객체 출력
			// Falls through to the type-based conversion, forcing the result to be wrapped in a
			// Box.
			isBox = true;
			
		} else if (tem.tarType.equals("stext")) { // 포멧데이터 텍스트 출력
			ParagraphElement tel = new ParagraphElement(tem.context, tem.toMap());
			// A black background is set only when the template map gave none.
			if (tel.background == null) tel.background = Color.BLACK;
            tel.content = value;
			return tel;
			
		} else if (tem.tarType.equals("table")) { // 포멧데이터 테이블 출력
			Sheet sheet = new Sheet(tem.context, tem.toMap());
			sheet.sizeMode = "autosize";
			
			// Each line is a row and each comma field a cell. 'a,b\n1,2' gives four autosized
			// boxes at (0,0), (0,1), (1,0) and (1,1), with row 0 grey. An empty value still yields
			// one grey cell.
			String[] valArr = value.split("\n");
			String[] valSub;
			
			for(int i=0; i < valArr.length; i++){
				valSub = valArr[i].split(",");
				for(int j=0; j < valSub.length; j++){
					Box box = new Box(tem.context);
					box.sizeMode = "autosize";
					
					box.gridRow = i;
					box.gridCol = j;
					
					Box.setText(box, valSub[j]);
					
					if(i == 0){ // 1행은 헤더 붙임
						box.fillColor = Color.LIGHT_GRAY;
						// With an empty value, the header cell's alignment is left untouched.
						if(value.length() > 0){
							((Group)box.children.get(0)).align = "center";
						}
					}
					
					sheet.children.add(box);
				}
			}

			return sheet;
			
		} else if (tem.tarType.startsWith("barcode")) { // 포멧데이터 바코드 출력
            // substring(7) strips 'barcode' and then an optional colon: 'barcode:QRCode' gives
            // 'QRCode', and plain 'barcode' gives an empty type.
            String btype = tem.tarType.substring(7);
            if(btype.startsWith(":")) btype = btype.substring(1);
            
			Hidden hidden = new Hidden(tem.context, tem.toMap());
			hidden.barcodeType = btype;
			
			hidden.fillColor = null;
			hidden.barcodeValue = value;
			return hidden;

		} else if (tem.tarType.startsWith("chart")) { // 포멧데이터 차트 출력
            // Same parsing as for barcode: 'chart:bar' gives 'bar', and plain 'chart' gives an
            // empty type.
            String ctype = tem.tarType.substring(5);
            if(ctype.startsWith(":")) ctype = ctype.substring(1);
            
			Picture2 chart = new Picture2(tem.context, tem.toMap());
			chart.chartType = ctype;
			
			// Rows are lines and columns are comma fields; rows can differ in length, so
			// fromMatrix may receive a ragged matrix.
			String[] arr1 = value.split("\n");
			String[][] arr2 = new String[arr1.length][];
			for(int i=0; i < arr1.length; i++){
				arr2[i] = arr1[i].split(",");
			}
			
			chart.data = com.hg.util.RowSetXml.fromMatrix(arr2);
			
			return chart;
			
		} else if (tem.tarType.equals("path")) { // 포멧데이터 노트 출력
			Note note = new Note(tem.context, tem.toMap());
			note.path = value;
			
			return note;
			
		} else if (tem.tarType.equals("gshape")) { // 포멧데이터 SVG도형 출력
			SvgElement svg = new SvgElement(tem.context, tem.toMap());
			svg.refName = value;
			
			return svg;

		}
		
		
		if (tem.type.equals("image")
				|| tem.type.equals("sign")) {
			ImageNode image = new ImageNode(tem.context, tem.toMap());
			image.source = doc.getNodeText(tem.name, "", false);
			image.drawType = ImageNode.ADJUST_MODE;
			image.fillColor = null;
			return image;

		} else if (tem.type.equals("barcode")) {
			Hidden hidden = new Hidden(tem.context, tem.toMap());
			// The type barcode always renders as QRCode, unlike tarType barcode, which takes its
			// type from the suffix.
			hidden.barcodeType = "QRCode";
			hidden.barcodeValue = doc.getNodeText(tem.name, "", false);
			return hidden;

		} else if (tem.type.equals("xdoc")) {
			String source = value;
			// pos > 0 requires a non-empty prefix before ';base64,'; the file extension FileUtil
			// takes from that prefix selects image or document handling.
			int pos = source.indexOf(";base64,");
			if (pos > 0) {
				String se = FileUtil.fileExtension(source.substring(0, pos));
				// If ImageIO has a reader for that format name, the image is sized once to its
				// content and then fixed. Otherwise the bytes after the 8-character marker are
				// decoded and read as a document of that format.
				if (javax.imageio.ImageIO.getImageReadersByFormatName(se)
						.hasNext()) {
					ImageNode image = new ImageNode(tem.context);
					image.fillColor = null;
					image.source = source;
					image.sizeMode = "autosize";
					image.adjustSize();
					image.sizeMode = "normal";
					result = image;
				} else {
					result = new Box(tem.context, tem.toMap());
					DocData xdoc;
					try {
						xdoc = DocumentIO.readStream(new ByteArrayInputStream(
								StringUtil.decodeBase64(source.substring(pos
										+ 8))), se);
					} catch (Exception ex) {
						// A read failure is replaced by an error document, so the box still
						// receives children.
						xdoc = ElementFactory.errorDocument(ex);
					}
					result.children.addAll(xdoc.sections);
					result.children.addAll(xdoc.bodyElements);
					result.sizeMode = "autosize";
				}
			} else {
				result = new Box(tem.context, tem.toMap());
			}
			return result;

		} else if (tem.type.equals("html")) {
			Box html = new Box(tem.context);
			// Parse errors are swallowed, and the result is then an empty Box.
			try {
				DocData xdoc = HtmlDocumentParser.parse(new StringReader(value));
				html.children.addAll(xdoc.sections);
				html.children.addAll(xdoc.bodyElements);
				html.setContext(tem.context);
			} catch (Exception e) {
				// ignore
			}
			return html;

		} else if (tem.type.equals("button")) {
			// Without a box, the button yields an empty TextRun2 and shows no label.
			if (isBox) {
				Box button = new Box(tem.context, tem.toMap());
				Box.setText(button, tem.value);
				return button;
			} else {
				return new TextRun2(tem.context);
			}

		} else {
			TextRun2 trun = new TextRun2(tem.context);
			if (tem.type.equals("file")) {
				String source = value;
				// Only data URLs containing ';base64,' are handled. The part between 'data:' and
				// the marker is URL-decoded and reduced to its last path segment, so
				// 'data:docs%2Freport.pdf;base64,...' shows 'report.pdf'. Other file values leave
				// the run's text unset.
				if (source.startsWith("data:") && source.indexOf(";base64,") > 0) {
					String filename = source.substring(5, source
							.indexOf(";base64,"));
					try {
						filename = URLDecoder.decode(filename, "UTF-8");
					} catch (Exception e) {
						// ignore
					}
					trun.text = (new java.io.File(filename)).getName();

					// Line breaks inside the encoded data are removed before it is stored as
					// fileData.
					if (value.indexOf('\n') > 0) {
						StringBuffer cv = new StringBuffer();
						for (int i = 0; i < value.length(); i++) {
							if (value.charAt(i) != '\n') {
								cv.append(value.charAt(i));
							}
						}
						value = cv.toString();
					}
					trun.fileData = value;
				}

			} else {
				trun.text = value;
			}

			if (tem.type.equals("check") || tem.type.equals("radio") || tem.type.equals("select")
					|| tem.type.equals("combo") || tem.type.equals("list")) {
				// Each option line is split at its first comma into value and label; a line with
				// no comma is used for both. 'Y,Yes\nN' gives {Y,Yes} and {N,N}.
				String[] options = tem.option.split("\n");
				String[][] optionSet = new String[options.length][2];
				for (int i = 0; i < options.length; i++) {
					if (options[i].indexOf(",") >= 0) {
						optionSet[i][0] = options[i].substring(0, options[i].indexOf(","));
						optionSet[i][1] = options[i].substring(options[i].indexOf(",") + 1);
					} else {
						optionSet[i][0] = options[i];
						optionSet[i][1] = options[i];
					}
				}

				if (tem.type.equals("check") || tem.type.equals("radio") || tem.type.equals("list")) {
					// The bound text is a comma list of selected values. check and radio list
					// every option with a filled or empty mark, while list keeps only the selected
					// labels. The newline is still added before an unselected list entry, so with
					// options Y and N and text 'N', list gives '\nN'.
					String[] values = trun.text.split(",");
					StringBuffer cv = new StringBuffer();
					for (int i = 0; i < optionSet.length; i++) {
						boolean isSelected = false;
						for (int j = 0; j < values.length; j++) {
							if (values[j].equals(optionSet[i][0])) {
								isSelected = true;
								break;
							}
						}
						if (i > 0)
							cv.append("\n");
						if (tem.type.equals("check")) {
							cv.append(isSelected ? "\u2611 " : "\u2610 ");
							cv.append(optionSet[i][1]);
						} else if (tem.type.equals("radio")) {
							cv.append(isSelected ? "\u25cf " : "\u25cb ");
							cv.append(optionSet[i][1]);
						} else if (tem.type.equals("list")) {
							if (isSelected)
								cv.append(optionSet[i][1]);
						}
					}
					trun.text = cv.toString();

				} else if (tem.type.equals("select") || tem.type.equals("combo")) {
					// Text that matches no option value is shown unchanged.
					for (int i = 0; i < optionSet.length; i++) {
						if (trun.text.equals(optionSet[i][0])) {
							trun.text = optionSet[i][1];
						}
					}
				}
			}


			// Defaults are an unnamed plain 12-point font in black, aligned left. An unparsable
			// size keeps 12, and segments without a value are ignored.
			String[] fontDefs = tem.font.split(";"); // name=굴림;size=12;align=center;color=#000000;style=bold,italic,underline
			String fontName = "";
			int fontType = 0;
			int fontSize = 12;
			Color fontColor = Color.BLACK;
			String align = "left";

			for(int i=0; i < fontDefs.length; i++){
				String[] fontDef = fontDefs[i].split("=");
				if(fontDef.length > 1){

					if (fontDef[0].equals("name")) {
						fontName = fontDef[1];
					} else if (fontDef[0].equals("align")) {
						align = fontDef[1];
					} else if (fontDef[0].equals("size")) {
						try { fontSize = Integer.parseInt(fontDef[1]); } catch(Exception e){}
					} else if (fontDef[0].equals("color")) {
						fontColor = DrawCommand2.parseColor(fontDef[1], Color.WHITE);
					} else if (fontDef[0].equals("style")) {
						// Style flags are substring tests; underline is set on the run, not on the
						// Font.
						if (fontDef[1].indexOf("italic") >= 0) fontType |= Font.ITALIC;
						if (fontDef[1].indexOf("bold") >= 0) fontType |= Font.BOLD;
						if (fontDef[1].indexOf("underline") >= 0) trun.underline = 1;
					}

				}
			}

			trun.font = new Font(fontName, fontType, fontSize);
			trun.color = fontColor;
			trun.format = tem.format;
			// File links are always blue and underlined, overriding any colour from the font
			// string.
			if (tem.type.equals("file")) { // 파일인경우 , 글씨 파란, 밑줄긋기
				trun.color = Color.BLUE;
				trun.underline = 1;
				trun.font = com.sollatec.swing.FontFactory.getDisplayableFont(
						trun.font, trun.text);
			}
			

			// With a box, the run goes inside a Group that carries the parsed align; without one,
			// align is discarded.
			if (isBox) {
				Box body = new Box(tem.context, tem.toMap());
				Group group = new Group(tem.context);
				group.align = align;
				group.children.add(trun);
				body.children.add(group);
				return body;
			} else {
				return trun;
			}
		}
	}

	/**
	 * 데이터 바인드 메썻드
	 */
	public ContainerNode expand(com.hg.sql.SqlConnection conn) throws HgException {
		TextAreaElement cell = (TextAreaElement) super.expand(conn);
		// A parameter named like the element overrides value even when it is empty; only a missing
		// parameter leaves the expanded value as it was.
		String input = context.getParameter(name, NULL_MARKER);
		if (!input.equals(NULL_MARKER)) {
			cell.setAttribute("value", (Object) input);
		}
		return cell;
	}

	/**
	 *  폰트 속성을 맵의 형태로 반환한다.
	 */
	public Map parseFont() {
		// Style is reduced to bold and italic by single letters, so 'underline' sets italic
		// because it contains 'i'. A repeated key keeps its last value.
		String[] fontDefs = font.split(";"); // name=굴림;size=12;align=center;color=#000000;style=bold,italic;
		HashMap fontMap = new HashMap();
		
		for(int i=0; i < fontDefs.length; i++){
			String[] fontDef = fontDefs[i].split("=");
			if(fontDef.length > 1){
				
				if (fontDef[0].equals("style")){
					if (fontDef[1].indexOf("b") >= 0) fontMap.put("bold", "true");
					if (fontDef[1].indexOf("i") >= 0) fontMap.put("italic", "true");
				} else {
					fontMap.put(fontDef[0], fontDef[1]);
				}
			}
		}
		
		return fontMap;
	}
	
	
	/**
	 * 폰트 속성값을 설정한다.
	 */
	public void setFontProperty(String type, String value) {
		// The string is rebuilt from a HashMap, so the entry order follows hash order. Style is
		// always written last as bold, italic or bold,italic, and underline in a style entry is
		// lost.
		String[] fontDefs = font.split(";");
		HashMap fontMap = new HashMap();
		boolean isBold = false;
		boolean isItalic = false;
		
		for(int i=0; i < fontDefs.length; i++){
			String[] fontDef = fontDefs[i].split("=");
			if(fontDef.length > 1){
				
				if (fontDef[0].equals("style")){
					if (fontDef[1].indexOf("b") >= 0) isBold = true;
					if (fontDef[1].indexOf("i") >= 0) isItalic = true;
				} else {
					fontMap.put(fontDef[0], fontDef[1]);
				}
			}
		}

		if(type.equals("bold")){
			isBold = value.equals("true");
		} else if(type.equals("italic")){
			isItalic = value.equals("true");
		} else if(type.equals("style")){
			// Letters are matched the same way as in parseFont, so any value containing 'b' or 'i'
			// sets that flag.
			isItalic = value.indexOf("i") >= 0;
			isBold = value.indexOf("b") >= 0;
		} else {
			fontMap.put(type, value);
		}

		// 변경 적용
		Iterator it = fontMap.keySet().iterator();
		StringBuffer buf = new StringBuffer();
		
		while(it.hasNext()){
			String key = (String)it.next();
			if (buf.length() > 0)
				buf.append(";");
			// An empty value drops the entry, but the separator before it is still written.
			if(((String)fontMap.get(key)).length() > 0) buf.append(key).append("=").append(fontMap.get(key));
		}
		if(isBold || isItalic){ // 스타일 기입
			if (buf.length() > 0) buf.append(";");
			buf.append("style=");
			if(isBold){ // 볼드
				buf.append("bold");
				if(isItalic){ // 이텔릭
					buf.append(",italic");
				}
			} else { // 이텔릭
				buf.append("italic");
			}
		}
		
		font = buf.toString();
		// Clears the cached widget so the next paint uses the new font.
		component = null;
	}
}
