/*
 * Panel for the current document's thumbnail: a preview image, a path field, and buttons to
 * render, edit or clear the thumbnail. Whatever path or data URI the field holds is saved as the
 * document's "thumb" attribute after every change, followed by a document refresh. Edits to the
 * field arrive through stateChanged, which loads the image, re-encodes it as a data URI at most
 * 1000 px and shows it. openEditor opens the thumbnail as a separate editable document. If no
 * thumbnail exists, it builds a default cover with title and author fields.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 缩略图片。
 */
public class ThumbnailPanel extends JComponent implements ChangeListener {
    private DocBuilder document;
    private ImageViewer preview;
    private PathField pathField;

    /**
     * The toolbar row puts the three action buttons on the left and lets the path field fill the
     * rest. Registering this panel as the field's change listener connects typed paths to
     * stateChanged.
     */
    public ThumbnailPanel(DocBuilder app) {
        document = app;
        this.setLayout(new BorderLayout());
        preview = new ImageViewer();

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(Icons.getTextFieldBorder());
        panel.add(preview, BorderLayout.CENTER);
        this.add(panel, BorderLayout.CENTER);

        JToolBar panel2 = new JToolBar();
        panel2.setBorder(null);
        panel2.setFloatable(false);
        panel2.setRollover(true);
        panel2.setLayout(new BorderLayout());
        this.add(panel2, BorderLayout.NORTH);

        JToolBar panel3 = new JToolBar();
        panel3.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel3.setRollover(true);
        panel3.setFloatable(false);
        JButton button = new JButton(Resource.getIcon("run"));
        button.setToolTipText("生成");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                generate();
            }
        });
        panel3.add(button);
        button = new JButton(Resource.getIcon("edit"));
        button.setToolTipText("编辑");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openEditor();
            }
        });
        panel3.add(button);
        button = new JButton(Resource.getIcon("clear"));
        button.setToolTipText("清除");
        // Clearing shows an empty thumbnail and then saves it, so the stored "thumb" attribute
        // follows the cleared field.
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showImage("");
                saveThumbnail();
            }
        });
        panel3.add(button);
        panel2.add(panel3, BorderLayout.WEST);

        pathField = new PathField(document);
        panel2.add(pathField, BorderLayout.CENTER);
        pathField.changeListener = this;

        this.setPreferredSize(new Dimension(128, 200));
        this.setMinimumSize(new Dimension(0, 200));
    }

    protected void openEditor() {
        // The thumbnail is edited in a new document of its own, keyed to the current view's
        // default document, so the main document's body is never touched.
        ExportRequest rq = new ExportRequest(document.getCurrentView().getDefaultDocument());
        rq.cachedDoc = new DocData();
        Box frame = null;
        String path = pathField.getText();
        // Text starting with "<" is parsed as element markup. A parse error is shown to the user
        // and nothing is opened.
        if (path.startsWith("<")) {
            try {
                frame = ElementFactory.parse(rq.cachedDoc, path);
            } catch (HgException ex) {
                ErrorHandler.showErrorIn(this, ex);
                return;
            }
        } else if (path.length() > 0) {
            // Any other non-empty text is treated as an image source. Its size is fitted once in
            // autosize mode, then fixed by switching back to normal.
            frame = new ImageNode(rq.cachedDoc);
            ((ImageNode) frame).source = path;
            frame.sizeMode = "autosize";
            frame.adjustSize();
            frame.sizeMode = "normal";
        }
        // 没有缩略图时生成带标题和作者的缺省封面
        if (frame == null) {
            // The default cover is a 240x320 gray-bordered image with two auto-height text boxes.
            // A bold 36 pt title sits at y 48 and a bold 24 pt author at y 232, both 208 wide and
            // centered.
            ImageNode image = new ImageNode(rq.cachedDoc);
            image.backImage = "?t80";
            image.width = 240;
            image.height = 320;
            image.borderColor = Color.GRAY;

            Group sdoc;
            TextRun2 textRun;
            Box doc = new Box(rq.cachedDoc);
            doc.zPosition = "";
            doc.x = 16;
            doc.y = 48;
            doc.width = 208;
            doc.height = 120;
            doc.borderColor = null;
            doc.sizeMode = "autoheight";
            sdoc = new Group(rq.cachedDoc);
            sdoc.align = "center";
            textRun = sdoc.createRun();
            // These templates are filled from the document's title and author metadata when the
            // cover is rendered.
            textRun.template = "#$m.title#";
            textRun.font = new Font("", Font.BOLD, 36);
            textRun.color = Color.BLACK;
            textRun.background = Color.WHITE;
            doc.children.add(sdoc);
            doc.adjustSize();
            image.children.add(doc);

            doc = new Box(rq.cachedDoc);
            doc.zPosition = "";
            doc.x = 16;
            doc.y = 232;
            doc.width = 208;
            doc.height = 48;
            doc.borderColor = null;
            doc.sizeMode = "autoheight";
            sdoc = new Group(rq.cachedDoc);
            sdoc.align = "center";
            textRun = sdoc.createRun();
            textRun.font = new Font("", Font.BOLD, 24);
            textRun.color = Color.BLACK;
            textRun.background = Color.WHITE;
            textRun.template = "#$m.author#";
            doc.children.add(sdoc);
            doc.adjustSize();
            image.children.add(doc);
            frame = image;
        }
        // The frame is moved to the origin so the thumbnail document begins at its top-left
        // corner.
        frame.x = 0;
        frame.y = 0;
        rq.cachedDoc.bodyElements.add(frame);
        rq.cachedDoc.attributes.put("title", "[缩略图]");
        // The fixed name and the "[缩略图]" title mark this document as the thumbnail when it is
        // added to the tree.
        rq.name = "$thumb$";
        document.addDocumentWithTree(rq.cachedDoc, rq);
    }

    protected void generate() {
        // The view's document is synced before rendering so the thumbnail reflects the latest
        // edits. The result is shown as a data URI and saved.
        showImage(GraphicsUtil.toDataUri((Image) ElementFactory.renderThumbnail(document.getCurrentView().syncDocument())));
        saveThumbnail();
    }

    /**
     * Images are shrunk to fit within 1000 px by GraphicsUtil.scaleToFit before encoding, which
     * keeps the stored data URI bounded.
     */
    private String encodeImage(BufferedImage image) {
        return GraphicsUtil.toDataUri((Image) GraphicsUtil.scaleToFit(image, 1000));
    }

    private void saveThumbnail() {
        // Writes the field's current text into the default document's attributes, then refreshes
        // the current document.
        document.getCurrentView().getDefaultDocument().attributes.put("thumb", getPath());
        document.refreshCurrentDocument();
    }

    public void showImage(String thumb) {
        // The image is resolved with the current default document as context. When nothing can be
        // loaded, the preview is emptied, but the field is still set to the given text.
        BufferedImage image = GraphicsUtil.createImage(document.getCurrentView().getDefaultDocument(), null, thumb, Color.BLACK, Color.WHITE, false);
        if (image != null) {
            preview.setImage(image);
        } else {
            preview.setImage(null);
        }
        pathField.setValue(thumb);
    }

    public String getPath() {
        return pathField.getText();
    }

    public void stateChanged(ChangeEvent e) {
        try {
            // The typed path is loaded with no document context. A result that loads is replaced
            // in the field by its data URI, while a failure only clears the preview.
            BufferedImage image = GraphicsUtil.createImage(null, null, pathField.getText(), Color.BLACK, Color.WHITE, false);
            if (image != null) {
                showImage(encodeImage(image));
            } else {
                preview.setImage(null);
            }
        } catch (Exception ex) {
            preview.setImage(null);
        }
        // Saving runs even after a failure, so the attribute always follows the field's text.
        saveThumbnail();
    }

}
