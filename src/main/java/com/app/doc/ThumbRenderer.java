/*
 * A list cell renderer that draws each value as a thumbnail image with an optional caption below
 * it, using one panel for every cell. getListCellRendererComponent fetches the value's image from
 * the ImageSource, sets the caption and the selection colours, and returns that same panel. The
 * empty repaint and firePropertyChange overrides mean that updating the panel for each cell never
 * triggers repaints or change events.
 */
package com.app.doc;

import com.hg.util.Reflect;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

class ThumbRenderer extends JPanel implements ListCellRenderer {
	/**
	 * The single image component, which is given a new icon on every render call.
	 */
	private final ThumbImage thumbnail;
	private final JLabel label;
    private ImageSource imageSource;
    private boolean showText = true;    //是否显示文本
	/**
	 * xdocIcon goes straight to ThumbImage. source is read on every render call to turn a list
	 * value into an image.
	 */
	public ThumbRenderer(boolean xdocIcon, ImageSource source) {
		super(new BorderLayout());
        thumbnail = new ThumbImage(xdocIcon);
        this.imageSource = source;
        thumbnail.setBounds(0, 0, 100, 100);
        thumbnail.setHorizontalAlignment(SwingConstants.CENTER);
        thumbnail.setVerticalAlignment(SwingConstants.CENTER);
		add(thumbnail, BorderLayout.CENTER);
		label = new JLabel();
		label.setHorizontalAlignment(SwingConstants.CENTER);
		add(label, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(60,80));
		setBorder(BorderFactory.createEtchedBorder());
	}
	/**
	 * The change takes effect from the next cell rendered; earlier captions are not cleared.
	 */
	public void setShowText(boolean e) { //为false时只有图标，不显示文本
		this.showText = e;
	}
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        thumbnail.setIcon(new ImageIcon(imageSource.toImage(value)));
        // The caption is set only when showText is on and the value's text does not contain the
        // name Reflect.getName returns for it. Otherwise the label keeps the text it already had.
        if (showText && value.toString().indexOf(Reflect.getName(value)) < 0) label.setText(value.toString());
        // The caption and background follow the list's own selection colours, so selected cells
        // match the rest of the list.
        label.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		return this;
	}
	// 以下方法置空：渲染器不做重绘和属性变更通知
	public void repaint(long tm, int x, int y, int width, int height) {}
    
    public void repaint(Rectangle r) { }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    }

    public void firePropertyChange(String propertyName, byte oldValue, byte newValue) {
    }

    public void firePropertyChange(String propertyName, char oldValue, char newValue) {
    }

    public void firePropertyChange(String propertyName, short oldValue, short newValue) {
    }

    public void firePropertyChange(String propertyName, int oldValue, int newValue) {
    }

    public void firePropertyChange(String propertyName, long oldValue, long newValue) {
    }

    public void firePropertyChange(String propertyName, float oldValue, float newValue) {
    }

    public void firePropertyChange(String propertyName, double oldValue, double newValue) {
    }

    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
    }
    
}
