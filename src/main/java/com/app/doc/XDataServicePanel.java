/*
 * Swing panel that loads a server's XDATA object list into a tree and builds a request URL for the
 * object the user picks. connect fetches the list as XML and fills the tree with type nodes
 * holding ComboItem leaves keyed by id. searchTree moves the selection to the next label
 * containing the search text. getSelect joins the address, the model or data mode, the selected id
 * and the depth, plus the row limit and condition in data mode. It only yields a URL once connect
 * has filled the tree and a leaf is selected.
 */
package com.app.doc;

import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.sollatec.swing.SearchField;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.SysMgr;
import com.hg.util.XmlUtil;
import com.hg.xdoc.XData;
import com.hg.xdoc.XDataSelector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/** 
 * XDATA模型树
 */  
public class XDataServicePanel implements XDataSelector,ActionListener{
  private JPanel root;  
  private SearchField urlField; 
  private JTree tree;  
  private JRadioButton modelRadio;  //模型
  private JRadioButton dataRadio;   //数据 
  private SearchField searchField;    
  private JSpinner levelSpinner;    //层次
  private EditableComboBox rowLimitCombo;  //记录数限制
  private SearchField conditionField;   //条件  
  
  private JToolBar conditionBar;  
  private JLabel rowLimitLabel;
   
  /**
   * Only replaces the address text; the tree is not reloaded until connect runs.
   */
  public void setUrl(String url){
    urlField.setText(url);
  }
  
  public XDataServicePanel(){    
    root=new JPanel(new BorderLayout());       

    // The initial address comes from the docClient.url setting, then the serverUrl system
    // property, then a built-in local default.
    urlField=new SearchField(AppSettings.get("docClient.url",SysMgr.getProperty("serverUrl","http://localhost:8080/xdoc")));
    JToolBar urlBar=new JToolBar();
    urlBar.setFloatable(false);
    urlBar.setRollover(true); 
    urlBar.setLayout(new BorderLayout());
    urlBar.add(new JLabel("服务器地址："), BorderLayout.WEST);
    urlBar.add(urlField,BorderLayout.CENTER);
    JButton searchBtn=new JButton("连接",Resource.getIcon("connection"));
    searchBtn.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        connect();
      }      
    });
    urlBar.add(searchBtn, BorderLayout.EAST);  
    // The root holds a plain string; after connect it holds one node per type run, each with
    // ComboItem leaves.
    tree=new JTree(new DefaultTreeModel(new DefaultMutableTreeNode("XDATA")));    
    root.add(urlBar, BorderLayout.NORTH); 
      
    JToolBar toolbar=new JToolBar("查找");
    toolbar.setLayout(new BorderLayout());
    toolbar.setRollover(true);
    toolbar.add(new JLabel("查找："), BorderLayout.WEST);  
    searchField=new SearchField();  
    searchField.setPreferredSize(new Dimension(160,searchField.getPreferredSize().height));
  
    searchField.addActionListener(this);    
    toolbar.add(searchField,BorderLayout.CENTER);
    JButton btn=new JButton(Resource.getIcon("query")); 
    btn.addActionListener(this);
    toolbar.add(btn,BorderLayout.EAST);
         
    JPanel modelPanel=new JPanel(new BorderLayout());    
    modelPanel.add(toolbar,BorderLayout.NORTH);
    modelPanel.add(new JScrollPane(tree),BorderLayout.CENTER);
      
    JToolBar bar=new JToolBar("选项");
    ButtonGroup queryTypeGroup=new ButtonGroup();
    modelRadio=new JRadioButton("模型");     
    // Both radio listeners run the same check: the condition bar, row limit box and its label show
    // only in data mode, matching the parameters getSelect adds.
    modelRadio.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){        
        conditionBar.setVisible(dataRadio.isSelected());
        rowLimitCombo.setVisible(dataRadio.isSelected());
        rowLimitLabel.setVisible(dataRadio.isSelected());
      }
    });
    modelRadio.setSelected(true); 
    bar.add(modelRadio); 
    queryTypeGroup.add(modelRadio);
    dataRadio=new JRadioButton("数据");
    dataRadio.addActionListener(new ActionListener(){
       public void actionPerformed(ActionEvent e){
        conditionBar.setVisible(dataRadio.isSelected());
        rowLimitCombo.setVisible(dataRadio.isSelected());
        rowLimitLabel.setVisible(dataRadio.isSelected());
       }
     });

     bar.add(dataRadio); 
     queryTypeGroup.add(dataRadio);
     Icons.styleToolBar(bar);   
     levelSpinner=new JSpinner();
     // Default depth 2, sent as maxLevel.
     levelSpinner.setValue(new Integer(2));
     bar.add(new JLabel("最大层次："));
     levelSpinner.setMaximumSize(new Dimension(48,Icons.getButtonHeight()));
     bar.add(levelSpinner); 

     // Editable, so a typed value is sent as maxRow as well; "2" is selected first.
     rowLimitCombo=EditableComboBox.create("0,2,5,10,50,100,200,500,1000".split(","),"2");
     rowLimitCombo.setEditable(true);
     rowLimitLabel =new JLabel("最大记录数");
     rowLimitLabel.setVisible(false);
     bar.add(rowLimitLabel);
     rowLimitCombo.setMaximumSize(new Dimension(60,Icons.getButtonHeight()));    
     rowLimitCombo.setVisible(false);
     bar.add(rowLimitCombo);
     modelPanel.add(bar,BorderLayout.SOUTH);
     root.add(modelPanel, BorderLayout.CENTER);
      
     conditionBar=new JToolBar();
     conditionBar.setVisible(false);
     conditionBar.setLayout(new BorderLayout());
     conditionBar.add(new JLabel("条件："), BorderLayout.WEST);    
     conditionField=new SearchField();
     conditionBar.add(conditionField,BorderLayout.CENTER); 
     root.add(conditionBar, BorderLayout.SOUTH);                            
  }
  
  /**
   * Case-insensitive substring search over node labels, starting just below the first selected row
   * and wrapping to the top. Each visited row is expanded first, so its children become rows and
   * getRowCount grows during the loop. With row 4 selected, rows 5 to the end are tried, then rows
   * 0 to 4.
   */
  protected void searchTree(){    
    String txt=searchField.getText().trim().toLowerCase();
    if(txt.length()>0){
      boolean found=false;
      int start=0;
       
      if(tree.getSelectionRows()!=null && tree.getSelectionRows().length>0){
        start=tree.getSelectionRows()[0]+1; 
      }
        
      // With no selection the forward pass already covered every row, so no wrap pass runs.
      boolean mayBeBackward=start==0;
      
      for(int i=start;i<tree.getRowCount();i++){
        tree.expandRow(i);
        DefaultMutableTreeNode n=(DefaultMutableTreeNode)tree.getPathForRow(i).getLastPathComponent(); 
        if(n.getUserObject().toString().toLowerCase().indexOf(txt)>=0){          
          found=true;
          tree.setSelectionRow(i);
          tree.scrollRowToVisible(i);
          break;
        }        
      } 
      
      if(!found && !mayBeBackward){
        for(int i=0;i<=tree.getSelectionRows()[0];i++){
          tree.expandRow(i);
          DefaultMutableTreeNode n=(DefaultMutableTreeNode)tree.getPathForRow(i).getLastPathComponent(); 
          if(n.getUserObject().toString().toLowerCase().indexOf(txt)>=0){            
            found=true;
            tree.setSelectionRow(i);
            tree.scrollRowToVisible(i); 
            break;
          }          
        }
      } 
      
      if(!found){
        // Shown only when both passes fail; an empty query does nothing at all.
        JOptionPane.showMessageDialog(getViewComp(),"未找到");
      }
    }    
  }
   
  
  protected void connect(){
    String url=urlField.getText();
    if(url.length()>0){      
      // Requests the object list from the xdata endpoint under the entered address.
      url=FileUtils.withTrailingSlash(url)+"xdata?_func=object";
      try{
        InputStream in=new FileUtils(url).openStream();        
        DefaultTreeModel model=(DefaultTreeModel)tree.getModel();
        DefaultMutableTreeNode parent =(DefaultMutableTreeNode)model.getRoot();
        // Old children are cleared before reading, so a failed request or parse leaves the root
        // without children.
        parent.removeAllChildren();
        SAXReader reader = XmlUtil.createSAXReader();    
        Document doc=reader.read(in);
        // A response root carries a server error; its error text is shown and the tree stays
        // empty.
        if(doc.getRootElement().getName().equals("response")){
          Element response=doc.getRootElement();
          ErrorHandler.showErrorIn(root,new HgException(response.elementText("error")));
          return;
        }
        DefaultMutableTreeNode typeNode=null;
        // XDataRequestHandler writes object()'s list as <row> elements holding <id>, <name> and
        // <type> (XData.KEY_ID, KEY_NAME, KEY_TYPE).
        for(Iterator it=doc.getRootElement().elementIterator();it.hasNext();){
          Element e=(Element)it.next();
          if(e.getName().equals("row")){ 
            String type=e.elementText(XData.KEY_TYPE)!=null?e.elementText(XData.KEY_TYPE):"分类";            
            // A type node is reused only while consecutive rows share its type, so types A, A, B,
            // A give nodes A(2), B(1), A(1). Rows with no type go under 分类.
            if(typeNode==null || !typeNode.toString().equals(type)){
              typeNode=new DefaultMutableTreeNode(type);
              parent.add(typeNode);                
            }          
            
            // The id is the key and "name[id]" the label; getSelect reads the id from the key.
            String id=e.elementText(XData.KEY_ID)!=null?e.elementText(XData.KEY_ID):"";
            DefaultMutableTreeNode node=new DefaultMutableTreeNode(new ComboItem(id,e.elementText(XData.KEY_NAME)+"["+id+"]"));
            typeNode.add(node);
          }
        } 
        // Children were changed without model events, so the tree must be refreshed and its root
        // opened for them to show.
        tree.updateUI();
        tree.expandRow(0);
      }catch(Exception e){
        ErrorHandler.showErrorIn(root,e);
      }
    }else{
      ErrorHandler.showMessageAt(root,"请输入服务器地址");
      urlField.requestFocus();
    }
  }
  
  public String getName(){
    return "XDATA服务";
  }
  
  public JComponent getViewComp(){
    return root;
  }
  
  /**
   * UTF-8 is always supported by the Java platform, so the unencoded fallback is not expected to
   * run; spaces become "+".
   */
  private String encodeParam(String p){
    try{
      return URLEncoder.encode(p,"UTF-8");
    }catch(UnsupportedEncodingException e){
    } 
    return p; 
  }
  
  /**
   * Returns the request URL for the selected object, or shows a message and returns null when the
   * address is empty, nothing is selected, or the root or a type node is selected. Example: model
   * mode, id "a b" and depth 2 give the address plus "xdata?_func=model&_id=a+b&maxLevel=2".
   */
  public String getSelect(){
    String url=urlField.getText();
    if(url.length()>0){      
      url=FileUtils.withTrailingSlash(url)+"xdata?_func="+(modelRadio.isSelected()?"model":"data")+"&_id=";
                  
      if(tree.getSelectionPath()!=null){
        Object nodeObj=((DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent()).getUserObject();
        if(nodeObj instanceof ComboItem){          
          url=url+encodeParam(((ComboItem)nodeObj).key);
          url=url+"&maxLevel="+levelSpinner.getValue().toString();
          if(dataRadio.isSelected()){
            // Data mode adds the row limit as given and the encoded condition text.
            url=url+"&maxRow="+rowLimitCombo.getSelectedItem().toString();
            url=url+"&condition="+encodeParam(conditionField.getText());
          }                    
          return url;
        }else{
          ErrorHandler.showMessageAt(root,"请选择数据");
        }        
      }else{
        ErrorHandler.showMessageAt(root,"请选择数据");
      }      
    }else{
      ErrorHandler.showMessageAt(root,"请输入服务器地址");
      urlField.requestFocus();
    }
    return null;
  }

  /**
   * Shared by the search field and the query button.
   */
  public void actionPerformed(ActionEvent ae){
    searchTree();
  }      
 
}
