/*
 * Exposes one XML element, located by an XPath, as an ObjectNode whose columns come from the XML
 * content at that path. getColumns2 resolves the path against the stored element and hands the
 * result to collectColumns. collectColumns builds one VARCHAR LookupField per attribute and per
 * child element, and falls back to a single text column. getQualifiedName and getSqlName derive
 * their strings from the path alone.
 */
package com.hg.swing.xml;

import com.hg.sql.LookupField;
import com.hg.swing.dbtree.ObjectNode;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/** 包含XML节点转换成的字段的ObjectNode */
public class XmlNodeSource extends ObjectNode{
	/** 要转换成字段的元素 */
	private Element element;
	
	/** 该元素在XML文档中的唯一XPath */
	private String path;
	
	/** 构造函数 */
	public XmlNodeSource(Element element, String path){
		// All superclass arguments are null or zero; the two fields below hold the state this
		// class uses.
		super(null,null,0,null);
		this.element = element;
		this.path = path;
	}
	
	public String getQualifiedName(){
		String xpath; // XPath的值
		// Drops the first step of an absolute path with at least two steps, so "/root/a/b" gives
		// xs('a/b'); "/root" or a relative path is wrapped unchanged.
		if(path.startsWith("/") && path.indexOf("/",1)>0){
			xpath = path.substring(path.indexOf("/",1)+1);
			return new StringBuffer("xs('").append(xpath).append("')").toString();
		} else return new StringBuffer("xs('").append(path).append("')").toString();
	}
	
	public String getSqlName(){
		String name = path;
		// Keeps the last path step and strips a leading @, so "/a/b/@id" gives "id".
		if(name.lastIndexOf("/")>=0){
			name = name.substring(name.lastIndexOf("/")+1);
		}
		if(name.startsWith("@")) name = name.substring(1);
		return name;
	}
	
	/** 根据XML选定的部分计算出字段列表 */
	@SuppressWarnings("unchecked")
	public static ArrayList collectColumns(Node node){
		ArrayList columns = new ArrayList();
		// A null node returns an empty list.
		if(node!=null){
			if(node instanceof Element){
				Element element = (Element)node;
				String xpath; // XPath的值
				
				// 加入属性字段
				List attributes = element.attributes();
				// Each attribute yields a column selecting ./@name, with its plain name as the
				// ALISE alias.
				for(int k=0;k<attributes.size();k++){
					String name = ((Attribute)attributes.get(k)).getName();
					LookupField field = new LookupField(new StringBuffer("xv('./@")
						.append(name).append("')").toString(),Types.VARCHAR);
					field.aliases.put("ALISE",name);
					columns.add(field);
				}
				
				// 加入子节点字段
				List children = element.elements();
				// Children that share a name get 1-based positions: for children a, b, a the
				// columns are ./a[1] (alias a_1), ./b (alias b) and ./a[2] (alias a_2).
				for(int i=0;i<children.size();i++){
					String name = ((Element)children.get(i)).getName();
					int count = 0, index = 0;
					boolean duplicated = false;
					// Counting stops at the second match, because only whether the name repeats
					// matters here.
					for(int j=0;j<children.size();j++){
						if(((Element)children.get(j)).getName().equals(name)){
							count++;
							if(count>1){
								duplicated = true;
								break;
							}
						}
					}
					if(duplicated){
						index = 1;
						for(int k=0;k<i;k++){
							if(((Element)children.get(k)).getName().equals(name)){
								index++;
							}
						}
					}
					
					xpath = new StringBuffer("./").append(index > 0 ?
						new StringBuffer(name).append("[")
						.append(index).append("]").toString() : name).toString();
					LookupField field = new LookupField(new StringBuffer("xv('")
						.append(xpath).append("')").toString(),Types.VARCHAR);
					field.aliases.put("ALISE",index>0 ? new StringBuffer(name)
						.append("_").append(index).toString() : name);
					columns.add(field);
				}
			}
			// An element with no attributes or children, or a node that is not an element, gets
			// one xv() column with the alias 文本.
			if(columns.size()==0){
				String[] paths = {"xv()"};
				String[] aliases = {"文本"};
				for(int i=0;i<paths.length;i++){
					LookupField field = new LookupField(paths[i],Types.VARCHAR);
					field.aliases.put("ALISE",aliases[i]);
					columns.add(field);
				}
			}
		}
		return columns;
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList getColumns2() throws HgException{
		// The path is resolved relative to the stored element; if selectSingleNode finds nothing,
		// the null node yields no columns.
		return XmlNodeSource.collectColumns(element.selectSingleNode(path));
	}
}
