/*
 * Applies a named effect to a BufferedImage and returns the result. applyFilter first looks the
 * name up among extension filters, which are built at class load from the comma-separated class
 * names in the doc.xImgFilter property. It then tries the built-in effects, then hands off to
 * ImageFilters when the filters library is present, and otherwise stamps a warning text on the
 * image. Each built-in effect reads its settings from a comma-separated pattern with defaults. Any
 * throwable raised along the way makes applyFilter return the input image.
 */
package com.app.doc;

import com.hg.util.ColorUtil;
import com.hg.util.Log;
import com.hg.util.Reflect;
import com.hg.util.SysMgr;
import com.hg.util.ValueConverter;
import com.hg.xdoc.XImgFilter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class ImageFilters2
{
    /**
     * findFilter scans this list in order, so when two entries share a name the earlier one wins.
     */
    public static ArrayList filters; // application-defined filters

    //生成实例
    static
    {
        // Empty entries, such as the one left by an unset property, are skipped. A class that
        // fails to load or instantiate is logged and left out, and the remaining classes still
        // load.
        String cls = SysMgr.getProperty("doc.xImgFilter", "");
        String[] clses = cls.split(",");
        filters = new ArrayList();

        for (int i = 0; i < clses.length; i++)
        {
            if (clses[i].length() > 0)
            {
                try
                {
                    filters.add((XImgFilter) Class.forName(clses[i]).newInstance());
                }
                catch (Throwable t)
                {
                    Log.error("初始化扩展滤镜" + clses[i] + "失败:" + t.getMessage());
                }
            }
        }
    }

    /**
     * 滤镜程序
     *
     * @param image 待装饰的图像
     * @param filterName 滤镜的样式
     * @param pattern 样式的参数
     *
     * @return 装饰后的图像
     */
    public static BufferedImage applyFilter(BufferedImage image,
        String filterName, String pattern)
    {
        BufferedImage newimg = new BufferedImage(image.getWidth(),
            image.getHeight(), BufferedImage.TYPE_INT_ARGB);

        try
        {
            // Extension filters are checked before the built-in names, so an extension named
            // "rotate" takes the place of the built-in rotation. A null filterName throws either
            // in findFilter or in the equals test below, and the catch then returns the input.
            XImgFilter find = findFilter(filterName);

            if (find != null)
            {
                newimg = find.filter(image, pattern);
            }
            else if (filterName.equals("gradual")
                    || filterName.equals("alpha")) // 渐变
            {
                newimg = applyMask(image, ValueConverter.toInt(pattern, 1));
            }
            else if (filterName.equals("transparent")) // 透明
            {
                newimg = applyTransparency(image, ValueConverter.toInt(pattern, 128));
            }
            else if (filterName.equals("rotate")) // 旋转
            {
                newimg = rotateImage(image, ValueConverter.toInt(pattern, 45));
            }
            else if (filterName.equals("shear")) // 倾斜
            {
                // The pattern is an angle in degrees converted to radians, so the default 30 gives
                // about 0.524, which shearImage uses directly as the shear factor.
                newimg = shearImage(image,
                        (float) (ValueConverter.toDouble(pattern, 30.0) * Math.PI / 180));
            }
            else if (filterName.equals("3d")) // 透视
            {
                // The pattern is "depth,dx,dy": "10,2" gives depth 10, dx 2 and dy 1.
                String[] ss = pattern.split(",");
                int z = ValueConverter.toInt(ss[0], 10); // picture depth
                int x = 1;
                int y = 1;

                if (ss.length > 1)
                {
                    x = ValueConverter.toInt(ss[1], x);
                }

                if (ss.length > 2)
                {
                    y = ValueConverter.toInt(ss[2], y);
                }

                newimg = extrude(image, z, x, y);
            }
            else if (filterName.equals("edge")) // 轮廓
            {
                // The pattern is "threshold,background,foreground"; with only "100" the threshold
                // is 100 and the colours stay black and white.
                String[] ss = pattern.split(",");
                int th = ValueConverter.toInt(ss[0], 128);
                Color bgColor = Color.BLACK; // 背景色
                Color fgColor = Color.WHITE; // 前景色

                if (ss.length > 1)
                {
                    bgColor = ColorUtil.parseColor(ss[1], bgColor);
                }

                if (ss.length > 2)
                {
                    fgColor = ColorUtil.parseColor(ss[2], fgColor);
                }

                newimg = applyEdge(image, th, bgColor, fgColor);
            }
            else if (filterName.equals("replace")) // 替换颜色
            {
                String[] ss = pattern.split(",");
                int th = ValueConverter.toInt(ss[0], 128);
                Color c1 = Color.WHITE;
                // The default replacement colour is white with zero alpha.
                Color c2 = new Color(255, 255, 255, 0);

                if (ss.length > 1)
                {
                    c1 = ColorUtil.parseColor(ss[1], c1);
                }

                if (ss.length > 2)
                {
                    c2 = ColorUtil.parseColor(ss[2], c2);
                }

                newimg = GraphicsUtil.replaceColorWithTolerance(image, c1, c2, th);
            }
            else if (filterName.equals("bin")) // 二值化
            {
                String[] ss = pattern.split(",");
                int th = ValueConverter.toInt(ss[0], 128);
                Color bgColor = Color.BLACK; // 背景色
                Color fgColor = Color.WHITE; // 前景色

                if (ss.length > 1)
                {
                    bgColor = ColorUtil.parseColor(ss[1], bgColor);
                }

                if (ss.length > 2)
                {
                    fgColor = ColorUtil.parseColor(ss[2], fgColor);
                }

                newimg = binarize(image, th, bgColor, fgColor);
            }
            else if(Reflect.hasLibrary("filters"))
            {
            	newimg=ImageFilters.applyFilter(image, filterName, pattern);
            }
            else
            {
                // drawWatermark paints onto the source image itself, so this branch changes the
                // caller's image and returns it.
                newimg = drawWatermark(image, "找不到程序库:filters.jar");
            }

            return newimg;
        }
        catch (Throwable t)
        {
        }

        // Reached only when something above threw; the input is returned instead of a partial
        // result.
        return image;
    }

    /***************************************************************************
     * 为图像添加透明度
     *
     **************************************************************************/
    private static BufferedImage applyTransparency(BufferedImage image,
        int alpha)
    {
        BufferedImage newimg = new BufferedImage(image.getWidth(),
            image.getHeight(), BufferedImage.TYPE_INT_ARGB);

        for (int x = 0; x < image.getWidth(); x++)
        {
            for (int y = 0; y < image.getHeight(); y++)
            {
                // 读取源图像像素颜色
                Color curr = new Color(image.getRGB(x, y));
                // 将新颜色写入新图像
                Color newCurr = new Color(curr.getRed(), curr.getGreen(),
                        curr.getBlue(), alpha);
                newimg.setRGB(x, y, newCurr.getRGB());
            }
        }

        return newimg;
    }

    /***************************************************************************
     * 为图像添加透视效果(去掉白色背景,生成黑色背景,然后通过XY变化使之旋转)
     *
     **************************************************************************/
    private static BufferedImage extrude(BufferedImage image, int depth, int dx,
        int dy)
    {
        BufferedImage newimg = new BufferedImage(image.getWidth(),
            image.getHeight(), BufferedImage.TYPE_INT_ARGB); // 若要保留透明色果用ARGB

        // Straight-on view: white is removed, then copies are stacked with an inset of i pixels on
        // each side, so for i=1 a 100 by 80 image is drawn as 98 by 78 at (1,1). With a positive
        // depth the smallest copy is drawn last and ends on top. A negative depth counts down to
        // inset 0, so the full-size copy ends on top. A depth of 0 takes the negative branch and
        // draws one full-size copy.
        if ((dx == 0) && (dy == 0)) // 正前方位置
        {
            BufferedImage temp = GraphicsUtil.removeColor(image, Color.WHITE);
            Graphics g = newimg.getGraphics();

            if (depth > 0) // 由外向内
            {
                for (int i = 0; i < depth; i++)
                {
                    // 从小到大
                    g.drawImage(temp, i, i, temp.getWidth() - i * 2,
                        temp.getHeight() - i * 2, null);
                }
            }
            else // 由内向外(depth小于0)
            {
                for (int i = Math.abs(depth); i >= 0; i--)
                {
                    // 从大到小(通过负值表示)
                    g.drawImage(temp, i, i, temp.getWidth() - i * 2,
                        temp.getHeight() - i * 2, null);
                }
            }

            g.dispose();
        }
        else
        {
            // Oblique view: the image is shrunk by depth*dx and depth*dy so every shifted copy
            // fits. For a 100 by 80 image with depth 10, dx 1 and dy -1, the copy is 90 by 70, it
            // starts at (0,10), and the ten copies land at (i, 10-i), stepping up and to the
            // right. If the shrink leaves a size of zero or less, the constructor throws and
            // applyFilter returns the input.
            BufferedImage temp = new BufferedImage(image.getWidth()
                    - Math.abs(depth * dx), image.getHeight()
                    - Math.abs(depth * dy), BufferedImage.TYPE_INT_ARGB);
            Graphics g = temp.getGraphics();
            g.drawImage(image, 0, 0, temp.getWidth(), temp.getHeight(), null);
            g.dispose();
            temp = GraphicsUtil.removeColor(temp, Color.WHITE);
            g = newimg.getGraphics();
            // A negative step starts the first copy that far from the origin, so later copies move
            // toward the origin and stay on the canvas.
            int x = (dx <= 0) ? (-depth * dx) : 0;
            int y = (dy <= 0) ? (-depth * dy) : 0;

            if (depth > 0) // 由外向内
            {
                for (int i = 0; i < depth; i++)
                {
                    // 从小到大
                    g.drawImage(temp, x + i * dx, y + i * dy, null);
                }
            }
            else // 由内向外(depth小于0)
            {
                for (int i = Math.abs(depth); i >= 0; i--)
                {
                    // 从大到小(通过负值表示)
                    g.drawImage(temp, x + i * dx, y + i * dy, null);
                }
            }

            g.dispose();
        }

        return newimg;
    }

    /***************************************************************************
     * 绘制调试标记(一个半透明的浮动文本)
     *
     * @param image
     *            位图图像
     * @param watermark
     *            调试标记
     **************************************************************************/
    public static BufferedImage drawWatermark(BufferedImage image, String watermark)
    {
        // 绘制提示信息
        Graphics2D g = (Graphics2D) image.getGraphics();
        GraphicsUtil.applyQualityHints(g);
        ContainerNode.drawDebugText(g, watermark);
        g.dispose();

        return image;
    }

    public static XImgFilter findFilter(String name)
    {
        // The field is public and not final, so a null list is treated as having no extension
        // filters.
        if (filters != null)
        {
            for (int i = 0; i < filters.size(); i++)
            {
                if (name.equals(((XImgFilter) filters.get(i)).getName()))
                {
                    return (XImgFilter) filters.get(i);
                }
            }

            return null;
        }
        else
        {
            return null;
        }
    }

    /***************************************************************************
     * 二值化(当累加值大于阈值时)
     *
     **************************************************************************/
    private static BufferedImage binarize(BufferedImage image, int th,
        Color bgColor, Color fgColor)
    {
        BufferedImage newimg = new BufferedImage(image.getWidth(),
            image.getHeight(), BufferedImage.TYPE_INT_ARGB);

        int width = image.getWidth();
        int height = image.getHeight();

        for (int x = 0; x < width; x++)
        {
            for (int y = 0; y < height; y++)
            {
                // 读取源图像像素颜色
                int rgb = image.getRGB(x, y);
                int r = rgb >> 16 & 0xFF;
                int g = rgb >> 8 & 0xFF;
                int b = rgb & 0xFF;
                // The weights add up to 256, so the shift yields a gray level from 0 to 255: pure
                // white gives 255 and r=g=b=100 gives 100. The source alpha byte is never read.
                int gray = (77 * r + 151 * g + 28 * b) >> 8;

                // The test is strictly greater, so a gray exactly equal to the threshold gets the
                // background colour.
                if (gray > th)
                {
                    // 若超过阈值,则设为前景色
                    newimg.setRGB(x, y, fgColor.getRGB());
                }
                else
                {
                    newimg.setRGB(x, y, bgColor.getRGB());
                }
            }
        }

        return newimg;
    }

    /***************************************************************************
     * 绘制轮廓,将图像线条部分描绘出来
     *
     **************************************************************************/
    private static BufferedImage applyEdge(BufferedImage image, int th,
        Color bgColor, Color fgColor)
    {
        return GraphicsUtil.outlineImage(image, th, bgColor, fgColor);
    }

    /***************************************************************************
     * 旋转图像,以一定的角度旋转图像
     *
     **************************************************************************/
    private static BufferedImage rotateImage(BufferedImage image, int angle)
    {
        // 获取图像对角线的对角距
        int distance = (int) Math.ceil(Math.pow(Math.pow(image.getWidth(), 2.0)
                    + Math.pow(image.getHeight(), 2.0), 0.5));

        // 创建新的边长为 distance*distance的位图
        BufferedImage newimg = new BufferedImage(distance, distance,
            BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) newimg.getGraphics();

        // The rotation is about the canvas centre, (250,250) in the example, and the translation
        // by (100,50) centres the original there, so the picture turns about its own centre.
        g.rotate(Math.toRadians(angle), (int) (distance / 2),
            (int) (distance / 2)); // 以图像中心旋转
        g.translate((int) ((distance - image.getWidth()) / 2),
            (int) ((distance - image.getHeight()) / 2)); // 将原图像复制到中间
        g.drawImage(image, 0, 0, null); // 旋转生成位图

        // 缩放至目标图像大小
        BufferedImage shrinkImage = new BufferedImage(image.getWidth(),
            image.getHeight(), BufferedImage.TYPE_INT_ARGB);

        // 根据最短边计算缩放比例
        int size = (int) (distance * (((double) Math.min(image.getWidth(),
                    image.getHeight())) / distance));

        Graphics2D g2 = (Graphics2D) shrinkImage.getGraphics();
        // The rotated square is scaled to size by size and centred in an output of the original
        // dimensions, at (0,50) in the example, with transparent borders around it.
        g2.drawImage(newimg, (int) ((image.getWidth() - size) / 2),
            (int) ((image.getHeight() - size) / 2), size, size, null); // 缩小的同时
        g2.dispose();

        return shrinkImage;
    }

    /***************************************************************************
     * 左右倾斜,分向左倾斜和向右倾斜两种
     *
     **************************************************************************/
    private static BufferedImage shearImage(BufferedImage image, double shear)
    {
        // 不用倾斜
        if (shear == 0)
        {
            // Zero shear returns the input object itself, not a copy.
            return image;
        }

        AffineTransform at = new AffineTransform();
        at = new AffineTransform();
        // setToShear(shear, 0) moves each point right by shear times its y, so with 0.524 a pixel
        // on row 100 shifts about 52 pixels; anything pushed off the same-sized canvas is cut off.
        at.setToShear(shear, 0.0);

        BufferedImage newimg = new BufferedImage(image.getWidth(),
            image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) newimg.getGraphics();
        g.setTransform(at);
        g.drawImage(image, 0, 0, null); // 使用变换显示
        g.dispose();

        return newimg;
    }

    /***************************************************************************
     * 应用渐变遮盖层(alpha位图0-0XFF)
     *
     **************************************************************************/
    private static BufferedImage applyMask(BufferedImage img, int n)
    {
        // 创建渐变效果位图,分为5个渐变秩序,共20种
        int mask = n % 19;

        // 第一步:创建渐变效果位图,分为 5*4=20种
        BufferedImage temp = new BufferedImage(img.getWidth(), img.getHeight(),
            BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) temp.getGraphics();
        g.setPaint(GradientPaints.createGradientPaint(new Rectangle(0, 0,
                    img.getWidth(), img.getHeight()), (mask - 1) / 4,
                (mask - 1) % 4, Color.BLACK, Color.WHITE)); // 渐变色
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();

        // 第二步:将渐变效果位图的alpha作为背景图的alpha
        for (int x = 0; x < img.getWidth(); x++)
        {
            for (int y = 0; y < img.getHeight(); y++)
            {
                // 数据从图像中读出,然后写入图像中
                Color curr = new Color(img.getRGB(x, y)); // 背景图
                Color prev = new Color(temp.getRGB(x, y)); // 渐变色
                // The alpha is 255 minus the gradient's red, so black gradient areas keep the
                // source pixel opaque and white areas make it fully transparent; the source's own
                // alpha is dropped. Reading and writing temp in place works because each pixel is
                // read just before it is overwritten and is never read again.
                temp.setRGB(x, y,
                    new Color(curr.getRed(), curr.getGreen(), curr.getBlue(),
                        255 - prev.getRed()).getRGB());
            }
        }

        // 第二步:将新图像画布刷白
        BufferedImage newimg = new BufferedImage(img.getWidth(), img.getHeight(),
            BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D) newimg.getGraphics();
        g2.setColor(Color.WHITE);
        // The output is opaque RGB and is filled with white first, so the transparent parts of the
        // masked image come out white instead of the default black.
        g2.fillRect(0, 0, img.getWidth(), img.getHeight());

        // 第三步:绘制渐变后的图像
        g2.drawImage(temp, 0, 0, img.getWidth(), img.getHeight(), null);
        g2.dispose();

        return newimg;
    }
}
