/*
 * Draws a document box whose content, shape and size come from a pluggable ExtEle selected by the
 * "xname" attribute. Extension definitions are parsed once into the static extEleConfigs list,
 * from an XML string in a system property or else from a configuration file. Each definition names
 * an implementing class and gives default attribute values. Painting and sizing defer to that
 * instance and fall back to the plain box when it fails.
 */
package com.app.doc;

import com.sollatec.swing.ChartMapArea;
import com.sollatec.swing.FontFactory;
import com.hg.util.HgConfig;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;
import com.hg.xdoc.ExtEle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HeaderElement extends Box {
	private ExtEle extEle;
	private ElementDef config;
	private HashMap attributeMap;
	public static String defaultName="swing";
	public static BasicStroke defaultStroke=new BasicStroke();
	public ExtEle getExtEle() {
		// An empty name only matches a definition whose name is empty, so extEle can still be null
		// on return.
		if(extEle==null) {
			loadExtEle("");
		}
		return extEle;
	}
	protected ContainerNode createCopy(DocData doc) {
		return new HeaderElement(doc,getAttributes());
	}
	public Object clone() {
		return new HeaderElement(context,getAttributes());
	}
	public HeaderElement(DocData theDoc,HashMap att) {
		super(theDoc,att);
	}
	public HeaderElement(DocData docData) {
		super(docData);
	}
	protected void initDefaults() {
		super.initDefaults();
		elementType="ext";
	}
	public HashMap getAttributes() {
		if(attributeMap==null) {
			buildAttributeMap();
		}
		// The defaults are copied before the base attributes are laid over them, so on a shared
		// key the base value wins and the stored map stays unchanged.
		HashMap att=(HashMap)attributeMap.clone();
		att.putAll(super.getAttributes());
		return att;
	}
	public void putAttributes(HashMap att) {
		super.putAttributes(att);
		// The extension is selected before merging because loadExtEle may rebuild attributeMap
		// from the definition defaults, and the incoming values must overwrite those defaults
		// rather than be discarded.
		if(att.containsKey("xname")){
			loadExtEle(MapUtil.getString(att,"xname",""));
		}
		
		if(attributeMap==null) {
			buildAttributeMap();
		}
		
		attributeMap.putAll(att);
	}
	private void buildAttributeMap() {
		attributeMap=new HashMap();
		if(config!=null) {
			for(int i=0;i<config.attributes.size();i++) {
				ParamItem f=(ParamItem)config.attributes.get(i);
				// Each parameter key maps to its title, which holds the configured "value"
				// default.
				attributeMap.put(f.key,f.title);
			}
			attributeMap.put("xname",config.name);
		}
	}
	private void loadExtEle(String name) {
		// The labelled block lets every outcome for a matching definition skip the rest of the
		// search, and a definition already loaded under the same name skips the search entirely.
		catche:if(config==null||config.name.equals(name)!=true) {
			try {
				HeaderElement.getConfigs();
			} catch (HgException e) {
				Log.error(HgException.getStackTraceMsg(e));
			}
			for(int i=0;i<extEleConfigs.size();i++) {
				ElementDef def=(ElementDef)extEleConfigs.get(i);
				if(def.name.equals(name)) {
					config=def;
					buildAttributeMap();
					if(config.className.length()>0) {
						try {
							extEle= (ExtEle)Class.forName(config.className).newInstance();
							extEle.setEle(this);
							break catche;
						} catch(Throwable e) {
							// A failed instantiation is replaced by a CharElement built from the
							// name, class name and exception message, so the box still has content
							// to paint.
							extEle=new CharElement(name+"实现类["+config.className+"]实例化失败:"+e.getMessage());
							break catche;
						}
					}
					extEle=new ExtEle();
					extEle.setEle(this);
					break catche;
				}
			}
		}
		// When no definition matched, a non-empty name is tried as a class name itself.
		if(extEle==null&&name.length()>0) {
				try {
					extEle= (ExtEle)Class.forName(name).newInstance();
					extEle.setEle(this);
				} catch (Throwable e) {
					extEle=new CharElement("扩展元素["+name+"]不可识别");
				}	
		}
		
	}
	protected Shape createShape(Graphics2D g2){
		try 
		{
			Shape s = getExtEle().getShape(g2);
			if(s!=null&&this.padding!=0) {
				AffineTransform at = new AffineTransform();
				// Enlarges the shape so that its inner area fills the whole box; for width 100 and
				// padding 10 the x scale is 100/80 = 1.25.
				at.scale((double)this.width/((double)(this.width-2*this.padding)),
						(double)this.height/((double)(this.height-2*this.padding)));
				s = at.createTransformedShape(s);
			}
			return s==null?super.createShape(g2):s;
		} catch(Throwable e) {
			return super.createShape(g2);
		}
	}
	protected void paintContent(Graphics2D g,Shape clip) {
		try { 
			g.setStroke(defaultStroke);
			getExtEle().paint(g);

		} catch(Throwable e) {
			// An error without a message draws nothing; otherwise the message is drawn in red, one
			// default font size below the top edge.
			if(e.getMessage()!=null){
				g.setColor(Color.red);
				g.setFont(FontFactory.getFont("",Font.PLAIN,TextRun2.defaultFontSize));
				g.drawString(e.getMessage(),2,2+TextRun2.defaultFontSize);
			}
		}
	}
	public static ArrayList extEleConfigs;
	public static ArrayList getConfigs() throws HgException {
		if(extEleConfigs==null) {
			loadConfigs();
		}
		return extEleConfigs;
	}
	public static void loadConfigs() {
		ByteArrayInputStream in=null;
		if(SysMgr.getProperty("doc.sextele","").length()>0) {
			try {
				in=new ByteArrayInputStream(StringUtil.toBytes(SysMgr.getProperty("doc.sextele","")));
			} catch(Exception e) {
				
			}
		}
		loadConfigStream(in);
	}
	public static void loadConfigStream(InputStream in) {
		// The list is replaced before parsing, so a read error leaves it empty rather than null,
		// and getConfigs does not retry.
		extEleConfigs=new ArrayList();
		org.dom4j.io.SAXReader reader=new org.dom4j.io.SAXReader();
		try {
			org.dom4j.Document doc;
			if(in!=null) {
				doc = reader.read(in);
			} else {
				String confPath="doc.extele";
				String confName="extele.xml";
				InputStream ins = HgConfig.getConfIn(confPath,confName);
				doc = reader.read(ins);
			}
			org.dom4j.Element root=doc.getRootElement();
			List lst = root.selectNodes("extele");
			// defaultName becomes the first extele name, or stays empty when there are no entries.
			defaultName="";
			for(Iterator it=lst.iterator();it.hasNext();) {
				org.dom4j.Element ele=(org.dom4j.Element)it.next();
				ElementDef def=new ElementDef();
				def.name=ele.attributeValue("name","");
				if(defaultName.length()==0)defaultName=def.name;
				def.caption=ele.attributeValue("caption",def.name);
				def.className=ele.attributeValue("class","");
				def.attributes=new ArrayList();
				for(Iterator n=ele.selectNodes("attribute").iterator();n.hasNext();) {
					org.dom4j.Element a=(org.dom4j.Element)n.next();
					HashMap p=DocXml.readAttributes(a);
					ParamItem f=new ParamItem();
					f.key=MapUtil.getString(p,"name","");
					f.caption=MapUtil.getString(p,"caption","");
					f.title=MapUtil.getString(p,"value","");
					f.type=MapUtil.getString(p,"inputType","text");
					f.options=MapUtil.getString(p,"option","");
					def.attributes.add(f);
				}
				extEleConfigs.add(def);
			}
		} catch(Exception e) {
			Log.error("读取扩展元件配置文件错误:"+e.getMessage());
		}
	}
	public void adjustSize() {
		boolean hasItem=false;
		for(int i=0;i<children.size();i++) {
			if(children.get(i) instanceof ItemData) {
				hasItem=true;
				break;
			}
		}
		if(getExtEle()!=null) {
			Dimension size = getExtEle().getPreferredSize();
			// The preferred size is used only in autosize mode, for an unlocked box with no
			// ItemData children, and only when that size is not 0 by 0.
			if(!hasItem&&(size.width!=0||size.height!=0)
					&&sizeMode.equals("autosize")&&isLocked(this)==false) {
				width=size.width;
				height=size.height;
				return;
			}
		}	
		super.adjustSize();
	}
	public void addTextBounds(Graphics2D g2,Rectangle2D bounds,String text) {
		if(context.pageStyle!=null) {
			// The bounds are mapped through the current transform into device space before they
			// are stored.
			context.pageStyle.areas.add(new ChartMapArea(text,g2.getTransform().createTransformedShape(bounds)));
		}
	}
	public Map getRawAttributes() {
		// Returns the live map, not a copy, and returns null until the map is first built.
		return attributeMap;
	}
}
