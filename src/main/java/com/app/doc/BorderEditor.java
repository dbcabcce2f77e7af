/*
 * Popup editor for a setting made of one number and a set of edges. A slider sets the number, and
 * four toggle buttons pick the top, right, bottom and left edges. setValue and getValue convert
 * that state to and from the string "number" or "number,mask". The mask is the sum of the selected
 * edges' bits and is left out when all four are on. Clicking a toggle re-fires the slider's change
 * listeners, so edge changes reach the same listeners as number changes.
 */
package com.app.doc;

import com.sollatec.swing.Icons;
import com.sollatec.swing.PopupButton;
import com.hg.util.ValueConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** 
 * 边框编辑 
 */ 
public class BorderEditor extends PopupButton implements ChangeListener,ActionListener{
  
  /**
   * Public; every change listener added to it is also called by actionPerformed whenever an edge
   * toggles.
   */
  public JSlider slider;     
  /**
   * Shows the slider's number; stateChanged and setValue keep it in step.
   */
  private JLabel valueLabel=new JLabel(); 
  /**
   * The four edge toggles; their selected states form the bit mask top=1, right=2, bottom=4,
   * left=8 that setValue and getValue use.
   */
  private JToggleButton topToggle;
  private JToggleButton rightToggle;
  private JToggleButton bottomToggle;
  private JToggleButton leftToggle;
  
  public BorderEditor(String prop,String text,int min,int max,int minorTickSpacing,int majorTickSpacing){
    super(prop,text); 
    
    valueLabel.setHorizontalAlignment(SwingConstants.CENTER);    
    valueLabel.setBorder(Icons.getTextFieldBorder());  
     
    slider=new JSlider();
    slider.setPreferredSize(new Dimension(200,60));
    slider.setPaintTicks(true);
    slider.setPaintLabels(true); 
    slider.setMinimum(min);     
    slider.setMaximum(max);    
    // Added before setValue(0), so the label is filled if that call changes the value; JSlider
    // clamps 0 into [min,max], so min 1 gives 1.
    slider.addChangeListener(this);    
    slider.setMinorTickSpacing(minorTickSpacing);    
    slider.setMajorTickSpacing(majorTickSpacing);  
    slider.setValue(0);
    
    JPanel center=new JPanel(new BorderLayout());
    center.add(slider,BorderLayout.CENTER); 
    center.add(valueLabel, BorderLayout.SOUTH);
       
    popupMenu.setLayout(new BorderLayout());
    popupMenu.add(center,BorderLayout.CENTER);
    
    // Unselected icons draw two straight sides meeting at a corner; selected icons draw the same
    // corner as a curve.
    topToggle=new JToggleButton(edgeIcon(1));
    rightToggle=new JToggleButton(edgeIcon(2));
    bottomToggle=new JToggleButton(edgeIcon(3));
    leftToggle=new JToggleButton(edgeIcon(4));
    
    // No border, so only the 16x16 icon shows.
    topToggle.setBorder(null);   
    rightToggle.setBorder(null);   
    bottomToggle.setBorder(null);   
    leftToggle.setBorder(null);   
    
    topToggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    rightToggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    bottomToggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    leftToggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    
    topToggle.setSelectedIcon(selectedEdgeIcon(1));   
    rightToggle.setSelectedIcon(selectedEdgeIcon(2));   
    bottomToggle.setSelectedIcon(selectedEdgeIcon(3));   
    leftToggle.setSelectedIcon(selectedEdgeIcon(4));
    
    topToggle.addActionListener(this);
    rightToggle.addActionListener(this);
    bottomToggle.addActionListener(this);
    leftToggle.addActionListener(this);
    
    // The west column holds top over left and the east column right over bottom, each with a blank
    // label as spacer.
    JToolBar westBar=new JToolBar(JToolBar.VERTICAL);
    westBar.setFloatable(false);
    westBar.add(topToggle);
    westBar.add(new JLabel(" "));
    westBar.add(leftToggle);   
    popupMenu.add(westBar,BorderLayout.WEST);
    
    JToolBar eastBar=new JToolBar(JToolBar.VERTICAL);
    eastBar.setFloatable(false);
    eastBar.add(rightToggle); 
    eastBar.add(new JLabel(" ")); 
    eastBar.add(bottomToggle);   
    popupMenu.add(eastBar,BorderLayout.EAST);    
  }
  
  /**
   * Edges 1 to 4 pick the top-left, top-right, bottom-right and bottom-left corners of a 16x16
   * image. The curve starts and ends where edgeIcon's two lines do, with the corner as control
   * point, so it bows toward that corner; edge 1 runs from (0,15) via (0,0) to (15,0). Any other
   * number leaves the path empty and gives a plain tile.
   */
  private Icon selectedEdgeIcon(int edge){
    BufferedImage image=new BufferedImage(16,16,BufferedImage.TYPE_INT_RGB);
    
    GeneralPath edgePath=new GeneralPath(); 
    
    if(edge==1){
      edgePath.moveTo(0,image.getHeight()-1); 
      edgePath.quadTo(0,0,image.getWidth()-1,0); 
    }
    
    if(edge==2){ 
      edgePath.moveTo(0,0); 
      edgePath.quadTo(image.getWidth()-1,0,image.getWidth()-1,image.getHeight()-1); 
    }
    
    if(edge==3){
      edgePath.moveTo(image.getWidth()-1,0);
      edgePath.quadTo(image.getWidth()-1,image.getHeight()-1,0,image.getHeight()-1); 
    }
    
    if(edge==4){
      edgePath.moveTo(image.getWidth()-1,image.getHeight()-1); 
      edgePath.quadTo(0,image.getHeight()-1,0,0);  
    }
       
    Graphics2D g2d=(Graphics2D)image.getGraphics();  
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
    // TYPE_INT_RGB has no alpha, so the tile is first filled with this component's background as
    // read at construction time.
    g2d.setColor(getBackground());
    g2d.fillRect(0,0,image.getWidth(),image.getHeight());
          
    g2d.setColor(Color.BLACK);
    g2d.draw(edgePath);  
        
    g2d.dispose();
    return new ImageIcon(image);
  }
  
   
  /**
   * Same corners as selectedEdgeIcon, drawn as two straight lines; edge 1 runs from (0,15) up to
   * (0,0) and across to (15,0).
   */
  private Icon edgeIcon(int edge){     
    BufferedImage image=new BufferedImage(16,16,BufferedImage.TYPE_INT_RGB);
    
    GeneralPath edgePath=new GeneralPath();        
    if(edge==1){
      edgePath.moveTo(0,image.getHeight()-1);                    
      edgePath.lineTo(0,0);                     
      edgePath.lineTo(image.getWidth()-1,0);       
    }
    
    if(edge==2){                       
      edgePath.moveTo(0,0);       
      edgePath.lineTo(image.getWidth()-1,0);
      edgePath.lineTo(image.getWidth()-1,image.getHeight()-1);      
    }
    
    if(edge==3){                  
      edgePath.moveTo(image.getWidth()-1,0);                   
      edgePath.lineTo(image.getWidth()-1,image.getHeight()-1);                       
      edgePath.lineTo(0,image.getHeight()-1);
    }
    
    if(edge==4){
      edgePath.moveTo(image.getWidth()-1,image.getHeight()-1);            
      edgePath.lineTo(0,image.getHeight()-1);
      edgePath.lineTo(0,0);          
    }        
        
    Graphics2D g2d=(Graphics2D)image.getGraphics();  
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setColor(getBackground());
    g2d.fillRect(0,0,image.getWidth(),image.getHeight());
    g2d.setColor(Color.BLACK);
    g2d.draw(edgePath);  
        
    g2d.dispose();
    return new ImageIcon(image);
  }
  
  /**
   * Only refreshes the label; getValue reads the slider itself.
   */
  public void stateChanged(ChangeEvent e){   
    valueLabel.setText(String.valueOf(slider.getValue()));
  } 
  
  /**
   * Parses "number" or "number,mask", and without a mask all four edges are selected (15). For
   * example, "2,5" gives value 2 with top (1) and bottom (4) on. A comma at index 0 is not taken
   * as a separator, so the whole string goes to parseInt.
   */
  public void setValue(String value){
    int v=0;
    int e=15;
    
    if(value.indexOf(",")>0){
      v=ValueConverter.parseInt(value.substring(0,value.indexOf(",")));
      e=ValueConverter.parseInt(value.substring(value.indexOf(",")+1));
    }else{
      v=ValueConverter.parseInt(value);
    }
       
    topToggle.setSelected((e&1)==1);
    rightToggle.setSelected((e&2)==2);
    bottomToggle.setSelected((e&4)==4);
    leftToggle.setSelected((e&8)==8);
    
    slider.setValue(v);
    // Set directly too, since slider.setValue fires no change event when the value is already v.
    valueLabel.setText(String.valueOf(v));  
  }
  
  /**
   * Each toggle click calls every slider change listener with a fresh event, so listeners on the
   * slider hear edge changes as well as value moves.
   */
  public void actionPerformed(ActionEvent e){
    ChangeListener[] listeners=slider.getChangeListeners();
    for(int i=0;i<listeners.length;i++){
      listeners[i].stateChanged(new ChangeEvent(slider));
    }
  }
   
  /**
   * Reverse of setValue, leaving out the mask when all four edges are on. With value 3 and top and
   * left on, the mask is 1+8=9, giving "3,9"; with all four on the result is "3".
   */
  public String getValue(){
    int e=(topToggle.isSelected()?1:0)+(rightToggle.isSelected()?2:0)+(bottomToggle.isSelected()?4:0)+(leftToggle.isSelected()?8:0);
    String v=String.valueOf(slider.getValue());
    if(e!=15){
      v=v+","+String.valueOf(e);
    }    
    
    return v;    
  }
}
