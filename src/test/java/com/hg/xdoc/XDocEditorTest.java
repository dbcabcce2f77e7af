/*
 * Hosts XDocEditor and XDocBuilder in a plain JFrame and drives them as a user would. Every Swing
 * call goes through invokeAndWait, so it runs on the event thread and finishes before the test
 * moves on. Typing goes straight to the key listeners of the shown PageLayoutView. One-element
 * arrays carry objects out of the lambdas. The frame is kept in a field so the After method
 * disposes it even when a test fails.
 */
package com.hg.xdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.app.doc.DocBuilder;
import com.app.doc.PageLayoutView;

/**
 * The designer as a component in a caller's frame: XDocEditor shows a document, takes an edit
 * typed into its view and returns the edited document; XDocBuilder opens a file, saves it in
 * place and runs it with parameters.
 */
public class XDocEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private JFrame frame;

    @After
    public void dispose() throws Exception {
        if (frame != null)
            SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    /**
     * Each call replaces the frame field, so only the last frame shown is disposed; each test
     * shows one.
     */
    private void show(Component c) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.getContentPane().add(c);
            frame.setSize(900, 700);
            frame.setVisible(true);
        });
    }

    /** types text into the document view shown in c, through the view's own key handling */
    private static void type(Container c, String text) throws Exception {
        // KEY_TYPED events go straight to the listeners, bypassing focus and the event queue: one
        // event per character for each listener.
        SwingUtilities.invokeAndWait(() -> {
            PageLayoutView view = find(c);
            for (char ch : text.toCharArray())
                for (KeyListener l : view.getKeyListeners())
                    l.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
        });
    }

    private static PageLayoutView find(Container c) {
        for (Component k : c.getComponents()) {
            // The search is depth-first, and isShowing skips views that are present but hidden, so
            // the visible document view is the one that gets typed into.
            if (k instanceof PageLayoutView && k.isShowing())
                return (PageLayoutView) k;
            if (k instanceof Container && find((Container) k) != null)
                return find((Container) k);
        }
        return null;
    }

    @Test
    public void editorShowsADocumentTakesATypedEditAndReturnsTheEditedDocument() throws Exception {
        XDocEditor[] editor = new XDocEditor[1];
        SwingUtilities.invokeAndWait(() -> editor[0] = new XDocEditor());
        show(editor[0]);
        SwingUtilities.invokeAndWait(() -> {
            try {
                // setXDoc throws a checked exception, which a Runnable cannot throw, so it is
                // wrapped.
                editor[0].setXDoc(new XDoc("<xdoc><body><para><span>Hello</span></para></body></xdoc>"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        type(editor[0], "Edited ");
        String[] xml = new String[1];
        SwingUtilities.invokeAndWait(() -> xml[0] = editor[0].getXDoc().toXml());
        // The typed text lands before the existing "Hello", inside the same run.
        assertTrue(xml[0], xml[0].contains(">Edited Hello<"));
        assertTrue(xml[0], xml[0].contains("view=\"web\""));
    }

    @Test
    public void builderOpensSavesInPlaceAndRunsAFile() throws Exception {
        File file = tmp.newFile("doc.xdoc");
        Files.write(file.toPath(), "<xdoc><body><para><span>Title {%P('title')%}</span></para></body></xdoc>"
                .getBytes("UTF-8"));
        XDocBuilder[] builder = new XDocBuilder[1];
        SwingUtilities.invokeAndWait(() -> builder[0] = new XDocBuilder());
        show(builder[0]);
        SwingUtilities.invokeAndWait(() -> builder[0].open(file.getPath()));
        assertEquals(2, builder[0].getXDocCount());
        type(builder[0], "My ");
        SwingUtilities.invokeAndWait(() -> builder[0].save());
        String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The saved file still holds the template tag unevaluated, so save writes the design, not
        // a run result.
        assertTrue(saved, saved.contains(">My Title {%P('title')%}<"));

        // The builder's first child is the designer, whose current document holds the run result.
        DocBuilder designer = (DocBuilder) builder[0].getComponent(0);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("title", "Ran");
        SwingUtilities.invokeAndWait(() -> builder[0].run(params));
        String[] result = new String[1];
        SwingUtilities.invokeAndWait(() -> result[0] = new XDoc(designer.getCurrentDocument()).toXml());
        // run puts the parameter into the tag, turning the saved text into "My Title Ran".
        assertTrue(result[0], result[0].contains(">My Title Ran<"));
    }
}
