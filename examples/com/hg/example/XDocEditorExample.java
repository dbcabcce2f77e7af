package com.hg.example;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.hg.xdoc.XDocEditor;
import com.hg.xdoc.XDocIO;

/**
 * A caller's frame around XDocEditor: the document in.xdoc is shown for editing, and when the
 * window closes the edited document the editor returns (getXDoc) is written to out.xdoc.
 * Run: java -cp target/classes:... com.hg.example.XDocEditorExample in.xdoc out.xdoc
 */
public class XDocEditorExample {
    public static void main(final String[] args) throws Exception {
        // Swing components are built on the event thread; main waits until the frame is set up.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                final XDocEditor editor = new XDocEditor();
                final JFrame frame = new JFrame("XDocEditor");
                frame.getContentPane().add(editor);
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        try {
                            // args[1] is written on close. A failed write is only printed, and the
                            // program exits anyway.
                            XDocIO.write(editor.getXDoc(), args[1]);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The frame keeps the default close operation, which only hides it, so the
                        // JVM is ended here.
                        System.exit(0);
                    }
                });
                frame.setSize(900, 700);
                frame.setVisible(true);
                try {
                    // The document is loaded after the frame shows; a failed read is printed and
                    // the window stays open.
                    editor.setXDoc(XDocIO.read(args[0]));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
