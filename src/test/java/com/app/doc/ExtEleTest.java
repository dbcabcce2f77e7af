/*
 * Renders each extension element registered in extele.xml twice through XDocIO to PNG. In one pass
 * xname holds the registered short name and in the other the full class name. png lays one ext
 * element per ELEMENTS row on a 400x340 page, 100 units apart, and returns the image that ImageIO
 * reads back. The test requires the two renderings to match pixel for pixel inside each element's
 * 300x80 box, with more than 100 non-white pixels there.
 */
package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.xdoc.XDocIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The extension elements that extele.xml registers (刻度尺 tick, 界面组件 swing, 文字图像 textimg): an
 * {@code <ext xname=...>} of each, written by XDocIO to png, draws its own picture.
 */
public class ExtEleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each row holds the registered name, the simple class name (prefixed with com.app.doc. when
     * addressed by class) and attributes copied verbatim into the element. The &#10; in textimg's
     * img attribute becomes a newline.
     */
    private static final String[][] ELEMENTS = {
        { "tick", "EleTick", "from=\"0\" to=\"100\" major=\"10\" minor=\"2\" value=\"40\"" },
        { "swing", "EleSwing", "compType=\"button\" value=\"Press\"" },
        { "textimg", "EleTextImg", "text=\"A\" img=\"0123&#10;4560\" strokeColor=\"#ff0000\"" } };

    private BufferedImage png(boolean byName) throws Exception {
        StringBuilder body = new StringBuilder();
        // Element i sits at y = 20 + 100·i, so the boxes span y 20–100, 120–200 and 220–300, which
        // fits inside the 340-unit page.
        for (int i = 0; i < ELEMENTS.length; i++)
            body.append("<ext xname=\"").append(byName ? ELEMENTS[i][0] : "com.app.doc." + ELEMENTS[i][1])
                .append("\" x=\"20\" y=\"").append(20 + 100 * i).append("\" width=\"300\" height=\"80\" ")
                .append(ELEMENTS[i][2]).append("/>\n");
        // The file names differ by mode so that both calls can share one temporary folder; newFile
        // refuses a name that already exists.
        File in = tmp.newFile((byName ? "name" : "class") + ".xdoc");
        Files.write(in.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xdoc version=\"1.0\">\n"
            + "<paper width=\"400\" height=\"340\" topMargin=\"10\" leftMargin=\"10\" rightMargin=\"10\" bottomMargin=\"10\"/>\n"
            + "<body>\n" + body + "</body>\n</xdoc>\n").getBytes("UTF-8"));
        File out = new File(tmp.getRoot(), (byName ? "name" : "class") + ".png");
        // The .png extension selects the image writer.
        XDocIO.write(XDocIO.read(in.getPath()), out.getPath());
        return ImageIO.read(out);
    }

    /** Each element named as registered draws inside its box, and draws what its class draws. */
    @Test
    public void registeredElementsDrawThroughXDocIO() throws Exception {
        BufferedImage byName = png(true);
        BufferedImage byClass = png(false);
        for (int i = 0; i < ELEMENTS.length; i++) {
            int drawn = 0;
            // The loops cover exactly element i's box, x 20–320 by 80 rows. They count non-white
            // pixels in the name rendering and require every pixel, alpha included, to equal the
            // class rendering.
            for (int y = 20 + 100 * i; y < 100 + 100 * i; y++)
                for (int x = 20; x < 320; x++) {
                    if ((byName.getRGB(x, y) & 0xffffff) != 0xffffff)
                        drawn++;
                    assertEquals(ELEMENTS[i][0] + " at " + x + "," + y, byClass.getRGB(x, y), byName.getRGB(x, y));
                }
            // More than 100 drawn pixels per box rules out an element that rendered as blank or
            // nearly blank.
            assertTrue(ELEMENTS[i][0] + " draws nothing", drawn > 100);
        }
    }
}
