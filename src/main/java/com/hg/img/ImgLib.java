/*
 * Serves small images by string key: generated 8x8 two-colour fill patterns for p keys, and GIF or
 * PNG resources beside the class for t and b keys, which are loaded once and cached. A static
 * block builds the key list and the key-to-file map and stores the pattern bytes, and getImg then
 * dispatches on the key's prefix.
 */
package com.hg.img;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class ImgLib
{

    public ImgLib()
    {
    }

    /**
     * Draws pattern p from its eight row bytes into an 8x8 RGB image; any p outside 0 to 47 falls
     * back to 0. Row y comes from byte p*8+y, so pattern 47 ends at index 383.
     */
    public static BufferedImage createPattern(int p)
    {
        if(p < 0 || p > 47)
            p = 0;
        BufferedImage pattern = new BufferedImage(8, 8, 1);
        int idx = p * 8;
        for(int y = 0; y < 8; y++)
        {
            byte b = patternBytes[idx + y];
            int x = 7;
            for(int j = 0; j < 8; j++)
            {
                // Bit j paints column 7-j, so bit 0 is the rightmost pixel. Set bits are black and
                // clear bits are white; for example, a row byte of 1 blackens only x=7.
                int c = (b & 1 << j) == 0 ? Color.WHITE.getRGB() : Color.BLACK.getRGB();
                pattern.setRGB(x--, y, c);
            }

        }

        return pattern;
    }

    /**
     * Returns the shared key array itself, ordered t1–t120, b1–b46, p1–p48, or an empty array if
     * static setup failed.
     */
    public static String[] getImgs()
    {
        return imageKeys;
    }

    /**
     * p keys are one-based: "p1" draws pattern 0, and "p49" is out of range and also draws pattern
     * 0. Patterns are rebuilt on each call and never cached, and a p key with no number throws
     * from parseInt.
     */
    public static BufferedImage getImg(String key)
    {
        BufferedImage image = null;
        if(key.startsWith("p"))
        {
            int p = Integer.parseInt(key.substring(1)) - 1;
            image = createPattern(p);
        } else
        if(imageCache.containsKey(key))
            image = (BufferedImage)imageCache.get(key);
        else
        if(fileNames.containsKey(key))
            try
            {
                // The class is looked up once and kept in imageLibClass. Its getResourceAsStream
                // resolves the bare file name relative to the com/hg/img package.
                Class cls = imageLibClass;
                if(cls == null)
                {
                    try
                    {
                        cls = Class.forName("com.hg.img.ImgLib");
                    }
                    catch(ClassNotFoundException e)
                    {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                    imageLibClass = cls;
                }
                // If the read throws, nothing is cached and later calls retry. A read that returns
                // null is cached as null, so later calls go straight to the placeholder.
                image = toOpaqueRgb(ImageIO.read(cls.getResourceAsStream((String)fileNames.get(key))));
                imageCache.put(key, image);
            }
            catch(Exception exception) { }
        // The library's art is not shipped: a named image that cannot be read is a blank 16x16
        // placeholder.
        if(image == null && fileNames.containsKey(key))
            image = new BufferedImage(16, 16, 2);
        // A key with no p prefix, no cache entry and no file name returns null.
        return image;
    }

    /**
     * Images of type 1 or 2 (TYPE_INT_RGB, TYPE_INT_ARGB) are returned unchanged, and null passes
     * through. Any other type is drawn onto a white TYPE_INT_RGB canvas of the same size, which
     * flattens transparency to white.
     */
    private static BufferedImage toOpaqueRgb(BufferedImage img)
    {
        if(img != null && img.getType() != 1 && img.getType() != 2)
        {
            BufferedImage imgRgb = new BufferedImage(img.getWidth(), img.getHeight(), 1);
            Graphics g = imgRgb.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.drawImage(img, 0, 0, null);
            img = imgRgb;
        }
        return img;
    }

    private static HashMap imageCache = new HashMap();
    private static String imageKeys[];
    private static HashMap fileNames;
    private static byte patternBytes[];
    static Class imageLibClass;

    static 
    {
        try
        {
            // There are 214 slots: 120 t keys, 46 b keys and 48 p keys, filled in that order
            // through the shared counter c.
            imageKeys = new String[214];
            fileNames = new HashMap();
            int c = 0;
            for(int i = 1; i <= 120; i++)
            {
                // tN maps to N.gif and bN to bN.png. p keys get no file name, because getImg draws
                // them.
                imageKeys[c] = (new StringBuffer("t")).append(i).toString();
                fileNames.put(imageKeys[c], (new StringBuffer(String.valueOf(i))).append(".gif").toString());
                c++;
            }

            for(int i = 1; i <= 46; i++)
            {
                imageKeys[c] = (new StringBuffer("b")).append(i).toString();
                fileNames.put(imageKeys[c], (new StringBuffer("b")).append(i).append(".png").toString());
                c++;
            }

            for(int i = 1; i <= 48; i++)
                imageKeys[c++] = (new StringBuffer("p")).append(i).toString();

        }
        catch(Throwable tt)
        {
            // On any failure the key list is emptied, while file names already added stay in the
            // map.
            imageKeys = new String[0];
        }
        // 48 monochrome 8x8 patterns, one byte per row
        byte b[] = 
        {
            -86, 85, -86, 85, -86, 85, -86, 85,
            -69, -18, -69, -18, -69, -18, -69, -18,
            34, -120, 34, -120, 34, -120, 34, -120,
            0, -1, -1, 0, 0, -1, -1, 0,
            102, 102, 102, 102, 102, 102, 102, 102,
            56, 28, 14, 7, -125, -63, -32, 112,
            7, 14, 28, 56, 112, -32, -63, -125,
            102, 102, -103, -103, 102, 102, -103, -103,
            -103, -1, 102, -1, -103, -1, 102, -1,
            0, -1, 0, 0, 0, -1, 0, 0,
            68, 68, 68, 68, 68, 68, 68, 68,
            17, -120, 68, 34, 17, -120, 68, 34,
            34, 68, -120, 17, 34, 68, -120, 17,
            -120, -120, -120, -1, -120, -120, -120, -1,
            68, -86, 17, -86, 68, -86, 17, -86,
            0, 34, 0, -120, 0, 34, 0, -120,
            0, -128, 0, 8, 0, -128, 0, 8,
            0, 0, 0, -128, 0, 0, 0, 8,
            21, -86, 85, -86, 81, -86, 85, -86,
            -86, -35, -86, 119, -86, -35, -86, 119,
            -1, -18, -1, -69, -1, -18, -1, -69,
            -1, -3, -1, -33, -1, -3, -1, -33,
            -2, -1, -1, -1, -17, -1, -1, -1,
            -16, 15, 15, 15, 15, -16, -16, -16,
            -128, -1, -128, -128, -128, -128, -128, -128,
            0, -86, 0, 32, 0, 32, 0, 32,
            16, -1, 1, 1, 1, -1, 16, 16,
            64, -128, 1, 3, -124, 72, 48, 32,
            -86, -86, -86, -86, -86, -86, -86, -86,
            0, -1, 0, -1, 0, -1, 0, -1,
            8, -128, -128, -128, -128, 8, 8, 8,
            0, 0, 0, -16, 0, 0, 0, 15,
            -103, -52, 102, 51, -103, -52, 102, 51,
            102, -52, -103, 51, 102, -52, -103, 51,
            17, 0, 0, 0, 0, -120, 68, 34,
            0, 0, 0, 17, 34, 68, -120, 0,
            0, 16, 56, 124, -2, 124, 56, 16,
            68, -126, 1, -126, 68, 40, 16, 40,
            0, -120, 0, 2, 0, -120, 0, 32,
            -40, 27, 3, 48, -79, -115, 12, -64,
            16, 2, 64, 8, -128, 4, 32, 1,
            72, -124, 3, 48, 72, -124, 3, 48,
            32, 64, 32, 0, 4, 2, 4, 0,
            24, 0, 3, -92, 24, 0, 3, -92,
            12, 3, -128, 64, 64, -64, 33, 18,
            -126, 68, 42, 17, -118, 68, -88, 17,
            30, 85, -86, 85, -86, 30, 30, 30,
            62, -35, 98, -29, -29, -35, 38, 62
        };
        // The table is assigned outside the try, so patterns still work when key setup failed.
        patternBytes = b;
    }
}
