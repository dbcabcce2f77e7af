/*
 * Watches typing in text components to pair brackets and quotes, to add a second '%' after '{',
 * and to open a completion popup on '.' or Ctrl+1. One shared listener instance serves every
 * component, and forEditor and attach rebind its owner to the editor from the latest call; each
 * popup is created with that owner. Pairing works because listeners get keyTyped before the
 * component inserts the typed character: the closing character goes in at the caret and the caret
 * is reset, so the typed character then lands in front of it.
 */
package com.app.doc;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/** Attaches to key typed events of text components and automatically inserts
 * the matching closing character for # ' " &lt; { ( [ and the CJK brackets,
 * a second % after "{", and opens a completion popup when '.' is typed. */
public class AutoCloseKeyListener implements KeyListener {

    /**
     * Created lazily on the first forEditor call and shared by every component the listener is
     * attached to.
     */
    private static AutoCloseKeyListener instance;

    public static AutoCloseKeyListener forEditor(DocBuilder editor) {
        if (instance == null) {
            instance = new AutoCloseKeyListener();
        }
        // Set on each call, so popups from any attached component use the editor passed most
        // recently.
        instance.owner = editor;
        return instance;
    }

    private DocBuilder owner;

    public void keyTyped(KeyEvent e) {
        try {
            if (e.getSource() instanceof JTextComponent) {
                JTextComponent area = (JTextComponent) e.getSource();
                char ch = e.getKeyChar();
                int pos = area.getCaretPosition();
                // The two strings are parallel: the character at index i of closeChars closes the
                // one at index i of openChars, so '(' at index 5 maps to ')' at index 5.
                String openChars = "#'\"<{([\u3016\u3010\u300A\uFF08";
                String closeChars = "#'\">})]\u3017\u3011\u300B\uFF09";

                if (openChars.indexOf(ch) >= 0) {
                    // A selection is deleted first and pos moved to its start, so the closing
                    // character goes where the selection began and the typed character no longer
                    // replaces a selection.
                    if (area.getSelectedText() != null && area.getSelectedText().length() > 0) {
                        pos = area.getSelectionStart();
                        area.replaceSelection("");
                        area.setCaretPosition(pos);
                    }
                    // insert closing char and move caret pos back
                    if (area instanceof JTextArea) {
                        ((JTextArea) area).insert(
                                String.valueOf(closeChars.charAt(openChars.indexOf(ch))), pos);
                    } else {
                        // Other components are rewritten whole, which moves the caret, hence the
                        // reset below.
                        String code = area.getText();
                        area.setText(
                                code.substring(0, pos) + closeChars.charAt(openChars.indexOf(ch)) + code.substring(pos));
                    }
                    // Example: typing '(' with the caret at 5 inserts ')' at 5 and puts the caret
                    // back at 5; the typed '(' is then inserted there, leaving "()" with the caret
                    // between them.
                    area.setCaretPosition(pos);

                } else if (ch == '%') {
                    // check for '{'
                    if (area.getSelectedText() != null && area.getSelectedText().length() > 0) {
                        pos = area.getSelectionStart();
                        area.replaceSelection("");
                        area.setCaretPosition(pos);
                    }
                    // A second '%' is added only when the character before the caret is '{';
                    // typing '%' after "{" at pos 1 gives "{%%" with the caret between the two.
                    if (pos > 0) {
                        if (area.getText().charAt(pos - 1) == '{') {
                            if (area instanceof JTextArea) {
                                ((JTextArea) area).insert(String.valueOf(ch), pos);
                            } else {
                                String code = area.getText();
                                area.setText(code.substring(0, pos) + ch + code.substring(pos));
                            }
                            area.setCaretPosition(pos);
                        }
                    }
                } else if (ch == '.') {
                    // When no magic caret position is set the popup opens from the origin; adding
                    // one font size to y places it below the caret line.
                    Point pixel = area.getCaret().getMagicCaretPosition();
                    if (pixel == null) {
                        pixel = new Point(0, 0);
                    }
                    // The popup gets the text before the caret; the typed '.' is not part of it
                    // yet, because the component inserts it after this listener runs.
                    new CompletionPopup(owner).show(area,
                            area.getText(0, pos),
                            pixel.x, pixel.y + area.getFont().getSize());
                }

            }
        } catch (Exception exc) {
            // Failures such as an invalid offset from getText are printed, and the keystroke still
            // goes on to the component.
            exc.printStackTrace();
        }
    }

    public void keyPressed(KeyEvent e) {
        if (e.getSource() instanceof JTextComponent) {
            JTextComponent area = (JTextComponent) e.getSource();

            // Ctrl+1 to list available functions
            if (e.isControlDown() && e.getKeyChar() == KeyEvent.VK_1) {
                Point pixel = area.getCaret().getMagicCaretPosition();
                if (pixel == null) {
                    pixel = new Point(0, 0);
                }
                // For the function list a fixed marker string is passed in place of the text
                // before the caret.
                new CompletionPopup(owner).show(area,
                        "__FUNC_LIST__", pixel.x, pixel.y + area.getFont().getSize());
            }
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    /** Helper method to attach the shared AutoCloseKeyListener to a JTextComponent. */
    public static void attach(DocBuilder editor, JTextComponent component) {
        component.addKeyListener(AutoCloseKeyListener.forEditor(editor));
    }

}
