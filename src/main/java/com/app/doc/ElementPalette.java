/*
 * Builds the element toolbar. It makes one toggle per entry of order, each showing the type at
 * that index of the parallel labels and typeKeys arrays, plus twelve input sub-buttons and three
 * CollapsibleButton groups. All toggles share one ButtonGroup, so at most one is selected.
 * actionPerformed maps a tooltip or menu-item name back to a labels index and calls showSelection.
 * showSelection records selectedIndex, selects the matching button and, for the table and
 * extension types, pops up a size grid or a menu built from HeaderElement.getConfigs().
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

public class ElementPalette extends OverflowToolBar implements ActionListener {
	
		private static final String[] labels = {"选择","线","椭圆","方框","多边形","图形","图形文本",
				"条件判断","计数循环","条件循环","列表循环","字段循环","分页列表循环","交叉表","分组表","表格","图片","图表","子文档","标记","输入项","扩展元件","条形码","字典","分支"
	    };
	
	private static final String[] typeKeys = {"select","line","ellipse","rectangle","polygon","path","text",
			"if","for","while","table","column","pageset","crosstable","group","table2","img","chart","xdoc","html","textfield","extele","barcode","dic","switch"
    };
	
	// 工具栏按钮的排列顺序，值为labels/typeKeys的下标
	private static final int[] order = {0,3,1,2,4,5,15,6,16,20,17,22,18,19,21,8,10,7,23,24,12,13,14,9};
	
	/**
	 * Indexed by position in order, not by labels index: buttons[i] shows type order[i]. The input
	 * type's slot holds a button that is grouped but never added to the toolbar or given a
	 * listener.
	 */
	private JToggleButton[] buttons = new JToggleButton[order.length];
	/**
	 * Cell [i][j] of the table-size popup stands for i+1 rows by j+1 columns.
	 */
	private JComponent[][] cells;
	
	/**
	 * Set from an input sub-button's name minus its leading "i", e.g. "idate" gives "date";
	 * showSelection uses it to pick the sub-button to select.
	 */
	public String inputType = "text";  //输入项的类型，选择输入项子类型后切换为输入项
	public String extName = "";  //扩展元件的类型
	//分组按钮
	public CollapsibleButton shapeGroup;
	public CollapsibleButton advancedGroup;
	public CollapsibleButton inputGroup;
	
	private JToggleButton[] inputButtons;

	/**
	 * reset and selectDefault both select labels index 0, the select tool, without any popup.
	 */
	public void reset() {
	    select(0); 
	}
	
	private JPopupMenu gridMenu; 
	/**
	 * Static, so every instance shares the last size picked in the grid; it stays {2, 2} until a
	 * cell is clicked.
	 */
	public static int[] gridSize = {2, 2};;
	private int selectedIndex=0;
	
	public ElementPalette() {
		super("元件");
		setRollover(true);
		//选择表格行列数的弹出框
		gridMenu = new JPopupMenu();
		cells = new JComponent[10][10]; //最大10X10
		// One listener serves all 100 cells; each cell's tooltip "rXc" (e.g. "3X4") carries its
		// size, so the handlers parse it instead of locating the cell.
		MouseListener listener = new MouseListener() {
			//tooltip中为行数和列数，这里从tooltip中获取
			@Override
			public void mouseClicked(MouseEvent e) {
				JComponent comp = (JComponent) e.getSource();
				String ym = comp.getToolTipText(); 
				String[] ss = ym.split("X");
				comp.getParent().setVisible(false);
				gridSize[0] = Integer.parseInt(ss[0]);
				gridSize[1] = Integer.parseInt(ss[1]);
				
			}
			
			@Override
			public void mousePressed(MouseEvent e) {}
			
			@Override
			public void mouseReleased(MouseEvent e) {}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				String ym = ((JComponent)e.getSource()).getToolTipText(); 
				String[] ss = ym.split("X");
				int sr = Integer.parseInt(ss[0]);
				int sc = Integer.parseInt(ss[1]);
				Border b = BorderFactory.createEtchedBorder();
				// Hovering "3X4" gives cells with i<3 and j<4 an etched border and clears the
				// rest, outlining a 3 by 4 block.
				for (int i=0; i<cells.length; i++)
					for (int j=0; j< cells[0].length; j++) {
						if (i<sr && j <sc) cells[i][j].setBorder(b); //设置选中的边框显示
						else cells[i][j].setBorder(null);
					}
  			}
			
			@Override
			public void mouseExited(MouseEvent e) {
			}
		};
		gridMenu.setLayout(new GridLayout(cells.length, cells[0].length));
		Dimension dim = new Dimension(16,16);

		for (int i=0; i<cells.length; i++)
			for (int j=0; j< cells[0].length; j++) {
				JComponent panel = cells[i][j] = new DocCanvas2();
				panel.setPreferredSize(dim);
				panel.setToolTipText(new StringBuffer(String.valueOf(i+1)).append("X").append(j+1).toString());
				panel.addMouseListener(listener);
				gridMenu.add(panel);
			}
		gridMenu.setSize(200, 200);
		
		ButtonGroup buttonGroup = new ButtonGroup();
		for (int i=0;i<order.length;i++) {
			JToggleButton button = new JToggleButton(Resource.getIcon(typeKeys[order[i]])); 
			button.setToolTipText(labels[order[i]]);
			buttonGroup.add(button);
			buttons[i] = button;
			button.setName(String.valueOf(order[i]));
			
			// The input type is shown as twelve sub-buttons instead of its main button. Each is
			// named "i" plus its key, and its tooltip is "输入项:" plus its caption, which
			// actionPerformed relies on.
			if (labels[order[i]].equals("输入项")) {
				String[] ss = "text,文本框;textarea,大文本;date,日期;password,密码框;select,下拉框;list,列表;radio,单选框;check,复选框;image,图片;file,文件;button,按钮;sign,签名".split(";");
				inputButtons = new JToggleButton[ss.length];
				for (int twi=0;twi<ss.length;twi++) {
					String[] p = ss[twi].split(",");
					JToggleButton bs = new JToggleButton();
					inputButtons[twi] = bs;
					bs.setToolTipText(new StringBuffer("输入项:").append(p[1]).toString());
					buttonGroup.add(bs);
					bs.setName(new StringBuffer("i").append(p[0]).toString()); //i表示输入项
					bs.setIcon(Resource.getIcon(TextUtil.toIconName(p[0])));
					bs.addActionListener(this);
					add(bs);
				 }
				
				// 分组加到工具栏中
				JToggleButton[] jbsAll = new JToggleButton[ss.length-1];
				for (int fi=1;fi<ss.length;fi++)
					jbsAll[fi-1]=inputButtons[fi];
				inputGroup = new CollapsibleButton("其它输入项",jbsAll,true); //包含button列表，一个分组
			    add(inputGroup, 10);
			}
			if (!labels[order[i]].equals("输入项")) {
				 button.addActionListener(this);
		  		add(button);
			}
		 }

        // 分组加到工具栏中
        int bsi=2;
		shapeGroup = new CollapsibleButton("其它图形",new JToggleButton[]{buttons[bsi++],buttons[bsi++],buttons[bsi++],buttons[bsi++]},true);
		add(shapeGroup, 2);
		
		// buttons[15..23] are the last nine order entries, labels indexes 8, 10, 7, 23, 24, 12,
		// 13, 14 and 9.
		int asi=15;
		advancedGroup = new CollapsibleButton("高级元件",new JToggleButton[]{buttons[asi++],buttons[asi++],buttons[asi++],buttons[asi++],
				buttons[asi++],buttons[asi++],buttons[asi++],buttons[asi++],buttons[asi++]},true);
		add(advancedGroup, 28);
  
		shapeGroup.setSelected(AppSettings.getBoolean("moreShape", false));
		inputGroup.setSelected(AppSettings.getBoolean("moreInput", false));
		advancedGroup.setSelected(AppSettings.getBoolean("moreComp", false));
		
		//默认选中选择按钮
	   buttons[0].setSelected(true);
	   
	}
	
    public int getSelectedIndex() {
		return selectedIndex;
	} 
    
    protected void select(int type) {
		showSelection(type, false);
	}

	/**
	 * type is a labels index. The loop finds the order position showing it and stops at the first
	 * match, so for a type absent from order only selectedIndex changes.
	 */
	protected void showSelection(int type, boolean shouldPopupMenu) {
		selectedIndex = type;
	    for (int i=0; i<order.length;i++)
	    	if (order[i]==type) {
	    		if (labels[order[i]].equals("输入项")) {
	    			for (int j=0;j<inputButtons.length;j++) {		    				
	    				if (inputButtons[j].getName().substring(1).equals(inputType)) {
	    					inputButtons[j].setSelected(true);
		    				break;
		    				}
	    			  }
		    	}else
		    		buttons[i].setSelected(true);
	    	if (shouldPopupMenu) {
	    		if (labels[order[i]].equals("扩展元件")) {
	    			try {
	    				 // Rebuilt on each popup request from the current configurations. Each
	    				 // item is named "x" plus the definition name, so actionPerformed can
	    				 // strip the prefix.
	    				 ArrayList eds = HeaderElement.getConfigs();
	    				 if (eds.size()>0) {
	    					 extMenu = new JPopupMenu();
	    					 for (int j=0;j<eds.size();j++) {
	    						 ElementDef ed = (ElementDef) eds.get(j);
	    						 JMenuItem mi = new JMenuItem(ed.caption);
	    						 mi.setName(new StringBuffer("x").append(ed.name).toString());
	    					     mi.addActionListener(this);
	    					     extMenu.add(mi);
	    					 }
	    				 }  
	    			}
	    			catch (Exception e) {
	    				ErrorHandler.showError(e);
	    			}
	    		}
	    		if (labels[order[i]].equals("扩展元件")) { //选中哪个元件要确定
	    			// extMenu stays null until a non-empty configuration list has been read, and
	    			// then no menu appears.
	    			if (extMenu!=null) Icons.showPopupMenu(buttons[i], extMenu, 4);
	    		} else if (labels[order[i]].equals("表格")) {
	    			if (gridMenu!=null) Icons.showPopupMenu(buttons[i], gridMenu, 4);
	    		}
	    	}
	    	break;
	    }
	}
	
	public void selectDefault() {
		this.select(0);
	}

	private JPopupMenu extMenu; 
	
	/**
	 * A toggle is identified by its tooltip and a menu item by its name. The menu path passes
	 * show=false, so picking an extension selects it without reopening the menu.
	 */
	public void actionPerformed(ActionEvent e) {
		String name="";
		boolean show = true;
		if (e.getSource() instanceof JToggleButton) {
			JToggleButton jtb = (JToggleButton) e.getSource();
			name = jtb.getToolTipText();
			if (name.startsWith("输入项:")) {
				name = "输入项";
				inputType = jtb.getName().substring(1);
			}
		} else if (e.getSource() instanceof JMenuItem) {
			JMenuItem jmi = (JMenuItem) e.getSource();
			extName = jmi.getName().substring(1); //第一个字符不用，去掉
			name = "扩展元件";
			show = false;
		} 

		for (int i=0; i< labels.length; i++)
			if (labels[i].equals(name)) {
				showSelection(i, show);
				break;
			}
		
	}

}
