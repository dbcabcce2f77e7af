/*
 * A file chooser with an extra URL row placed above the usual dialog. Pressing Enter in the URL
 * field, or clicking its Open button, stores the typed text as the chosen URL and approves the
 * dialog. getChosenPath then returns that URL if one was set, and otherwise the selected file's
 * path.
 */
package com.hg.jpdprint;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UrlFileChooser extends JFileChooser implements ActionListener {
	protected JTextField	urlField;
	
	private String		chosenUrl	= null;

	public UrlFileChooser() {
		urlField = new JTextField();
		// A preferred width of zero stops long text from widening the dialog, and the BorderLayout
		// centre slot stretches the field anyway.
		urlField.setPreferredSize(new Dimension(0, urlField.getPreferredSize().height));
		urlField.addActionListener(this);
	}
	
	
	
	public void setSelectedFile(File file) {
	    super.setSelectedFile(file);
	    // urlField is still null if this override runs while the superclass constructor is
	    // executing.
	    if (urlField != null) {
	    	if(file != null && file.isFile())
	    		urlField.setText(file.getPath());
	    }
	}
	


	protected JDialog createDialog(Component parent)
			throws HeadlessException {
		JDialog		dlg	= super.createDialog(parent);
		
		JPanel		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		dlg.getContentPane().add(panel, BorderLayout.NORTH);
		
		panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
		
		JButton		loadURLButton = new JButton(Resource.getString("Open"));
		loadURLButton.addActionListener(this);
		
		// Clears any URL left over from an earlier dialog, so getChosenPath falls back to the
		// file.
		chosenUrl = null;
		
		panel.add(new JLabel("URL："), BorderLayout.WEST);
		panel.add(urlField, BorderLayout.CENTER);
		panel.add(loadURLButton, BorderLayout.EAST);
		
		dlg.pack();
		dlg.setLocationRelativeTo(parent);
		
		return dlg;
	}
	
	
	public void setFileOrUrl(String s) {
		if(s == null)
			return;
		File	file = new File(s);
		// A path that exists is selected as a file; any other string is shown in the URL field.
		if(file.exists())
			setSelectedFile(file);
		else
			urlField.setText(s);
	}
	
	public String getChosenPath() {
		if(chosenUrl != null)
			return chosenUrl;
		return getSelectedFile().getPath();
	}



	public void actionPerformed(ActionEvent e) {
		// Empty URL text is ignored, so the button then does nothing.
		if(urlField.getText().length() > 0) {
			chosenUrl = urlField.getText();
			approveSelection();
		}
	}

}
