/*
 * Standalone window that hosts an XDocViewer; main builds it on the Swing event thread, sets the
 * look and feel, shows it maximized and opens the first command-line argument if one is given.
 */
package com.hg.xdoc;

import com.app.doc.UserSettings;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.hg.util.SysMgr;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * 此窗口提供XDoc格式文档查看功能
 *
 * @see XDoc
 */

public class XDocViewFrame extends JFrame {
    public XDocViewer viewer;

    /**
     * 构造函数
     */
    public XDocViewFrame() {
        super("XDOC文档阅读器");
        viewer = new XDocViewer();
        getContentPane().add(viewer);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The stored lookAndFeel setting, falling back to cross, is set before SysMgr.init
                // so initialisation sees it.
                SysMgr.setProperty("userLookAndFeel", UserSettings.get(
                        "lookAndFeel", "cross"));
                SysMgr.init();

                XDocViewFrame frame = new XDocViewFrame();
                Icons.register(frame);
                frame.setVisible(true);
                frame.setBounds(0, 0, 800, 600);
                frame.setIconImage(Resource.getIcon("xdoc").getImage());
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);

                if (args.length > 0) {
                    // Reading happens on a background thread started by open(String, String).
                    frame.viewer.open(args[0]);
                }
            }
        });
    }
}
