/*
 * Previews the image file selected in a JFileChooser, with radio buttons to switch between fitting
 * the image to the panel and showing it at full size. propertyChange notices a new selection,
 * records its path in lastPath and loads the file on a new thread. showImage then drops the result
 * if the selection has moved on since. The panel hides itself whenever no image could be read.
 */
package com.sollatec.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * 图片预览组件
 */
public class FilePreview extends JComponent implements Runnable, PropertyChangeListener, ActionListener {
    public JFileChooser chooser;
    private ImagePanel preview;
    private JRadioButton scaleButton;
    private JRadioButton actualButton;
    private String lastPath;
    
    public void setScaled(boolean scaled){
        scaleButton.setSelected(scaled);
        actualButton.setSelected(!scaled);
        preview.fitToBounds=scaled;
    }
    
    public FilePreview(JFileChooser chooser) {
        this.chooser = chooser;
        setLayout(new BorderLayout());
                
        preview = new ImagePanel();
        add(new JScrollPane(preview),"Center");
        
        ButtonGroup group=new ButtonGroup();
        scaleButton=new JRadioButton("缩放");
        group.add(scaleButton);
        scaleButton.addActionListener(this);
        scaleButton.setSelected(true);
        actualButton=new JRadioButton("实际");
        group.add(actualButton);
        actualButton.addActionListener(this);
        JPanel buttonPanel=new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
        buttonPanel.add(scaleButton);
        buttonPanel.add(actualButton);
        buttonPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        add(buttonPanel,"North");
        
        setPreferredSize(new Dimension(140, 0));
        setVisible(false);
    }
    protected void showImage(BufferedImage image) {
        File selected = chooser.getSelectedFile();
        // Comparing with lastPath discards a slow load once the user has picked another file, so
        // an older image never replaces a newer one.
        if (selected==null || !selected.getPath().equals(lastPath)) {
            // another file was meanwhile selected
            return;
        }
        preview.image = image;
        preview.setSize(preview.getPreferredSize());
        // ImageIO.read returns null for formats it cannot decode, and run passes null on any load
        // error, so both cases hide the preview.
        setVisible(preview.image != null);
        preview.repaint();
    }
    public void propertyChange(PropertyChangeEvent event) {
        File selected = chooser.getSelectedFile();
        // Repeated events for the same path are ignored, so a file is loaded once however many
        // chooser properties change.
        if (selected != null && !selected.getPath().equals(lastPath)) {
            lastPath = selected.getPath();
            // spawn a separate thread that loads the image
            new Thread(this).start();
        }
    }
    public void run() {
        try {
            showImage(ImageIO.read(chooser.getSelectedFile()));
        } catch (Exception e) {
            showImage(null);
        }
    }
    public void actionPerformed(ActionEvent event) {
        preview.fitToBounds=scaleButton.isSelected();
        // Redisplays the current image so the new fit mode takes effect. It only gets past
        // showImage's check while the chooser still selects lastPath.
        showImage(preview.image);
    }
}
