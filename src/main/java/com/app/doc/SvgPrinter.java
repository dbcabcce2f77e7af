/*
 * Renders SVG into a Graphics2D at the given size using Batik's PrintTranscoder. After trimming,
 * input that does not start with "<" is taken as a file path and read with a detected reader. The
 * page is width by height, with the whole page as the imageable area.
 */
package com.app.doc;

import com.hg.util.FileUtils;
import com.hg.util.Reflect;
import com.hg.util.StreamUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.print.PrintTranscoder;

public class SvgPrinter {
    public static void print(String svg, java.awt.Graphics2D g, int width, int height) throws Exception {
        PrintTranscoder t = new PrintTranscoder();
        svg = svg.trim();
        if (!svg.startsWith("<")) {
            InputStream in = new FileUtils(svg).openInputStream();
            svg = StreamUtils.readAll(StreamUtils.detectReader(in));
            in.close();
        }
        TranscoderInput input = new TranscoderInput(new StringReader(svg));
        // Transcoding with no output loads the document so that the later print call can paint it.
        t.transcode(input, null);

        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        paper.setSize(width, height);
        paper.setImageableArea(0, 0, width, height);
        pf.setPaper(paper);

        // Only PDF graphics are painted directly; other targets get a rasterized image
        if (!Reflect.className(g).equals("PdfGraphics2D")) {
            // An ARGB image keeps the SVG's transparent areas transparent when it is drawn onto
            // the target.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            t.print(image.getGraphics(), pf, 0);
            g.drawImage(image, 0, 0, null);
        } else {
            t.print(g, pf, 0);
        }
    }
}
