/*
 * Draws an image either at its own size or scaled to fit and centred, keeping its aspect ratio.
 */
package com.sollatec.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/** 显示图片的画板 */
class ImagePanel extends JComponent{
	public BufferedImage image;
	
	/** 是否将图片缩放适应窗口大小 */
	public boolean fitToBounds = true;
	
	/** 重设首选大小 */
	public Dimension getPreferredSize(){
		// In fit mode, or with no image, the preferred width is the grandparent's width less 4
		// pixels and the height is 0.
		if(fitToBounds || image==null)
			return new Dimension((int)getParent().getParent().getSize().getWidth()-4,0);
		else return new Dimension(image.getWidth(),image.getHeight());
	}

	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if(image==null) return;
		if(!fitToBounds){
			g.drawImage(image, 0, 0, null);
			return;
		}
		double scale;
		// Scales by width when the image is relatively wider than the panel: a 200x100 image in a
		// 100x100 panel gets scale 0.5 and is drawn 100x50 at y 25.
		if((double)image.getWidth()/image.getHeight()>
				(double)getWidth()/getHeight())
			scale = (double)getWidth()/image.getWidth();
		else scale = (double)getHeight()/image.getHeight();
		g.drawImage(image, (getWidth()-(int)(image.getWidth()*scale))/2, 
				(getHeight()-(int)(image.getHeight()*scale))/2, 
				(int)(image.getWidth()*scale), (int)(image.getHeight()*scale), null);
	}
}
