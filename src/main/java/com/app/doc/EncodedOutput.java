package com.app.doc;

import com.hg.util.StringUtil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Writes one HTML page with its images as a single MHT file (MIME multipart/related). The text
 * written to this stream is the HTML part; images are added by the name the HTML refers to them
 * by. After finish, the next flush or close writes the whole file to the underlying stream, so the
 * writer wrapping this stream may be flushed after finish.
 */
public class EncodedOutput extends OutputStream {
    private static final String BOUNDARY = "----=_NextPart_XDOC_MHT";
    private static final String BASE = "file:///xdoc/";
    private OutputStream out;
    private String charset;
    private ByteArrayOutputStream html = new ByteArrayOutputStream();
    private ArrayList names = new ArrayList();
    private ArrayList images = new ArrayList();
    private boolean finished = false;
    /**
     * Set before any output so that flush after finish and the later close emit the file only
     * once.
     */
    private boolean written = false;

    public EncodedOutput(OutputStream out, String charset) {
        this.out = out;
        this.charset = charset;
    }

    public void write(int b) throws IOException {
        html.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        html.write(b, off, len);
    }

    /**
     * The image is encoded by the type its name ends with (png when none), e.g. "0.jpg".
     */
    public void addImage(String name, Image image) throws IOException {
        // The type is the text after the last dot, lower-cased, so "a.JPEG" becomes "jpg"; a name
        // without a dot is encoded as png.
        String type = name.indexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "png";
        if (type.equals("jpeg"))
            type = "jpg";
        BufferedImage bi;
        // jpg and bmp have no alpha channel
        if (image instanceof BufferedImage && (!(type.equals("jpg") || type.equals("bmp"))
                || !((BufferedImage) image).getColorModel().hasAlpha())) {
            bi = (BufferedImage) image;
        } else {
            // Drawing onto white flattens transparency: a jpg or bmp from an image with alpha gets
            // a white background. Images that are not BufferedImage also pass through here.
            bi = new BufferedImage(image.getWidth(null), image.getHeight(null),
                    type.equals("jpg") || type.equals("bmp") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
            g.dispose();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // ImageIO returns false when it has no writer for the type; nothing is added then.
        if (!ImageIO.write(bi, type, bos))
            throw new IOException("不支持的图片格式" + type);
        names.add(name);
        // names and images are parallel lists: entry i of one belongs to entry i of the other.
        images.add(new Object[] { type, bos.toByteArray() });
    }

    public void putImage(String name, Image image) throws IOException {
        addImage(name, image);
    }

    public void writeImage(String name, Image image) throws IOException {
        addImage(name, image);
    }

    /**
     * No more images: the file is written at the next flush or close.
     */
    public void finish() throws IOException {
        finished = true;
    }

    public void flush() throws IOException {
        // Before finish, flush reaches only the underlying stream, so the HTML can still be
        // written to and images added.
        if (finished)
            writeAll();
        out.flush();
    }

    public void close() throws IOException {
        // close writes the file even when finish was never called.
        writeAll();
        out.close();
    }

    private void writeAll() throws IOException {
        if (written)
            return;
        written = true;
        StringBuffer sb = new StringBuffer();
        sb.append("MIME-Version: 1.0\r\n");
        sb.append("Content-Type: multipart/related; boundary=\"").append(BOUNDARY)
                .append("\"; type=\"text/html\"\r\n\r\n");
        sb.append("This is a multi-part message in MIME format.\r\n\r\n");
        appendPart(sb, "text/html; charset=\"" + charset + "\"", BASE + "index.htm", html.toByteArray());
        for (int i = 0; i < names.size(); i++) {
            Object[] img = (Object[]) images.get(i);
            String type = (String) img[0];
            appendPart(sb, "image/" + (type.equals("jpg") ? "jpeg" : type), BASE + names.get(i), (byte[]) img[1]);
        }
        sb.append("--").append(BOUNDARY).append("--\r\n");
        // Everything except the part bodies is ASCII, and the bodies are base64, so US-ASCII loses
        // nothing. charset only names how the HTML bytes decode.
        out.write(sb.toString().getBytes("US-ASCII"));
    }

    private static void appendPart(StringBuffer sb, String type, String location, byte[] data) {
        sb.append("--").append(BOUNDARY).append("\r\n");
        sb.append("Content-Type: ").append(type).append("\r\n");
        sb.append("Content-Transfer-Encoding: base64\r\n");
        sb.append("Content-Location: ").append(location).append("\r\n\r\n");
        String b64 = StringUtil.encodeBase64(data);
        // Base64 lines hold at most 76 characters, as MIME requires. For example, 200 characters
        // give lines of 76, 76 and 48.
        for (int i = 0; i < b64.length(); i += 76)
            sb.append(b64, i, Math.min(b64.length(), i + 76)).append("\r\n");
        sb.append("\r\n");
    }
}
