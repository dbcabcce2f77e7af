/*
 * Shows a color as a 16-pixel icon whose bottom strip is painted in that color, and opens the
 * shared AlphaPicker popup on click. The constructor copies the named icon into a private ARGB
 * image once, and each setColor repaints only the strip over it. A click stores this button in the
 * static AlphaPicker.currentButton and loads the alpha spinner before the popup opens. fireChange
 * passes a ChangeEvent to the public changeListener when one is set.
 */
package com.sollatec.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.hg.util.ColorUtil;

        /**
         * 颜色选择按钮
         */
        
    public class ColorButton extends JButton implements ActionListener {
        
        private BufferedImage swatch;
        private Color color;
        /**
         * mode is passed unchanged to Icons.showPopupMenu each time the popup opens.
         */
        private int mode=3;
        public ChangeListener changeListener;
                
        public ColorButton( String name,String toolTip,String icon,Color color ){
            setName(name);
            setToolTipText(toolTip);
            swatch = new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = (Graphics2D)swatch.getGraphics();
            ImageIcon source = Resource.getIcon(icon);
            Image image = source.getImage();
            graphics.drawImage( image, null, null );
            graphics.dispose();
            setColor(color);
            addActionListener(this);
        }
        
        /**
         * 设置弹出选择器的模式
         * @param mode
         */
        public void setMode(int mode){
            this.mode=mode;
        }
        
        /**
         * 设置颜色并在图标底部画出色块
         */
        public void setColor( Color color ){
            this.color=color;
            Graphics g=swatch.getGraphics();
            g.setColor( color );
            // Rows 12 to 15 of the 16-pixel image form the color strip, so the icon above it stays
            // visible.
            g.fillRect( 0, 12, 16, 4 );
            g.dispose();
            setIcon( new ImageIcon(swatch) );
        }
        
        /**
         * Overrides the button's text setter so that a color string updates the swatch instead of
         * a label; ColorUtil.parseColor is given null as its fallback.
         */
        public void setText(String color){
            setColor(ColorUtil.parseColor(color,/*default*/null));
        }
        
        public void actionPerformed( ActionEvent event ){
            try{
                AlphaPicker.currentButton=this;
                // A button with no color yet starts the spinner at full opacity, 255.
                if(this.color!=null)
                    AlphaPicker.alphaInput.setValue(color.getAlpha());
                else
                    AlphaPicker.alphaInput.setValue(255);
                Icons.showPopupMenu(this,AlphaPicker.popup,mode);
            }catch(Exception e){
                ErrorHandler.showError(e);
            }
        }
        
        public void fireChange(){
            if(changeListener!=null)
                changeListener.stateChanged(new ChangeEvent(this));
        }
        
        /**
         * @return 颜色和透明度
         */
        public Color getColor(){
            return color;
        }
    }
