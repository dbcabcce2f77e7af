/*
 * A Swing path field for images that, in internal mode, adds a side button with two actions. When
 * the value is a path, the button renders the image through GraphicsUtil.createImage and replaces
 * the value with a data URI. When the value is already a data image URI, the button saves the
 * decoded image as a PNG file. setValue keeps the button's icon and tooltip in step with the
 * value, and the click handler picks its action by comparing the tooltip with the embed label.
 */
package com.app.doc;

import com.sollatec.swing.ExtensionFileFilter;
import com.sollatec.swing.OpenFileChooser;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Resource;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;

//path field with a button that embeds an image or saves an embedded one as PNG
public class PathField extends OpenFileChooser {
	private boolean internal;
	private JButton actionButton;
	private DocBuilder host;
	/**
	 * These tooltip texts also act as the button's mode flag, which the click handler reads.
	 */
	private final static String embedLabel="转为内置";
	private final static String saveLabel="另存为...";
	
	public PathField(DocBuilder host) {
		this(host,true);
	}
	
	public PathField(DocBuilder host,boolean internal) {
		super(0,internal);

		this.host=host;
		if (internal) {
			input.setIcon(Resource.getIcon("img"));
	        input.setToolTipText("选择");
		}
		this.internal=internal;
        if (internal) {
        	actionButton=new JButton();
        	actionButton.setBorder(BorderFactory.createEmptyBorder());
        	actionButton.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent evt) {
    				if (actionButton.getToolTipText().equals(embedLabel)) {
    					// The host's current view supplies the document used to resolve the path;
    					// a null image leaves the value unchanged.
    					BufferedImage image=GraphicsUtil.createImage(PathField.this.host.getCurrentView().getDefaultDocument(), null, getText(), null, null,false);
    					if (image!=null) {
    						setValue(GraphicsUtil.toDataUri((Image)image));
    						// getInput shows the button again, because the text is now non-empty.
    						getInput();
    					}
    					return;
    				}
    				//only PNG is offered for saving
    				JFileChooser fc = new JFileChooser();
    				fc.setSelectedFile(new File("img.png"));
    				fc.setFileFilter(new ExtensionFileFilter("png","png文档"));
    				int option=fc.showSaveDialog(null);
    				if (option==JFileChooser.APPROVE_OPTION) {
    					OutputStream os;
						try {
							File file=fc.getSelectedFile();
							// A .png extension is added when missing, checked ignoring case. For
							// example, chart becomes chart.png, while IMG.PNG is kept as it is.
							if (!file.getName().toLowerCase().endsWith(".png")) {
								file=new File(file.getPath()+".png");
							}
							os = new FileOutputStream(file);
							ImageIO.write(GraphicsUtil.decodeDataUri(getText()), "PNG", os);
							os.close();
						} catch (Exception e) {
							// Write failures are shown in an error dialog rather than thrown.
							ErrorHandler.showErrorIn(null, e);
						}
    				}
    			}
    		});
            this.add(actionButton,BorderLayout.WEST);
        }
	}
	
	/**
	 * An empty value hides the button. A data:image value shows the save icon and label, and any
	 * other value shows the insert icon and the embed label. When the button exists, v must not be
	 * null.
	 */
	public void setValue(String v) {
		super.setValue(v);
		if (actionButton!=null)  {
			actionButton.setVisible(v.length()>0?true:false);
			if (v.length()>0) {
				actionButton.setIcon(Resource.getIcon(v.startsWith("data:image")?"save":"insert"));		
				actionButton.setToolTipText(v.startsWith("data:image")?saveLabel:embedLabel);
			}
		}
	}
	
	/**
	 * Internal fields take the image library's selection. Other fields open a file dialog filtered
	 * by the element factory's extensions, starting from the current text. A null result leaves
	 * the value as it is.
	 */
	protected void onReset() {
		String oldv=null;
		if (internal) {
			oldv=host.getImageLib().getSelectedFile();
		} else {
			oldv=FileDialogs.openFileDialog(host,ElementFactory.getExtensions(), getText());
		}
		if (oldv!=null) {
			this.setValue(oldv);
		}
	}
	
	protected void getInput() {
		super.getInput();
		// The button is visible only while the text is non-empty.
		if (actionButton!=null)  actionButton.setVisible(getText().length()>0?true:false);

	}

}
