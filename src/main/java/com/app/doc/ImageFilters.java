/*
 * Applies one JHLabs filter to an image, chosen by exact name with an optional parameter string.
 * Most branches filter the source into a new ARGB image of the same size. mirror draws into that
 * image directly, light replaces it, and emboss may recolor it. An unknown name yields an error
 * image.
 */
package com.app.doc;

import com.hg.util.ColorUtil;
import com.hg.util.ValueConverter;
import com.jhlabs.image.ChromeFilter;
import com.jhlabs.image.CircleFilter;
import com.jhlabs.image.ContrastFilter;
import com.jhlabs.image.CrystallizeFilter;
import com.jhlabs.image.DissolveFilter;
import com.jhlabs.image.EmbossFilter;
import com.jhlabs.image.FeedbackFilter;
import com.jhlabs.image.FlipFilter;
import com.jhlabs.image.GaussianFilter;
import com.jhlabs.image.GlintFilter;
import com.jhlabs.image.GlowFilter;
import com.jhlabs.image.GrayscaleFilter;
import com.jhlabs.image.InvertFilter;
import com.jhlabs.image.KaleidoscopeFilter;
import com.jhlabs.image.LightFilter;
import com.jhlabs.image.MirrorFilter;
import com.jhlabs.image.OilFilter;
import com.jhlabs.image.PerspectiveFilter;
import com.jhlabs.image.QuantizeFilter;
import com.jhlabs.image.RippleFilter;
import com.jhlabs.image.ShadowFilter;
import com.jhlabs.image.SharpenFilter;
import com.jhlabs.image.TwirlFilter;
import com.jhlabs.image.WeaveFilter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * 处理图像滤镜的工具类。
 */
public class ImageFilters {
	/**
	 * 对指定图像实施指定的滤镜处理。
	 * @param image 指定原始图像
	 * @param name 滤镜名称
	 * @param value 滤镜参数<br/>
	 * @return 处理结果图像 
	 */
	public static BufferedImage applyFilter(BufferedImage image, String name, String value) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);

		if (name.equals("gray")) {
			// 灰度:
			GrayscaleFilter f = new GrayscaleFilter();
			f.filter(image, result);
		}
		else if (name.equals("fliph")) {
			// 水平翻转:
			FlipFilter f = new FlipFilter(FlipFilter.FLIP_H);
			f.filter(image, result);
		}
		else if (name.equals("flipv")) {
			// 垂直翻转:
			FlipFilter f = new FlipFilter(FlipFilter.FLIP_V);
			f.filter(image, result);
		}
		else if (name.equals("perspective")) {
			// 透视效果
			PerspectiveFilter f = new PerspectiveFilter(
				image.getWidth() / 4, 0,
				image.getWidth() * 3 / 4, 0,
				image.getWidth(), image.getHeight(),
				0, image.getHeight()
			);
			// The corners (w/4,0), (3w/4,0), (w,h) and (0,h) narrow the top edge to the middle
			// half of the width; a width of 400 puts the top corners at x 100 and 300.
			f.filter(image, result);
		}
		else if (name.equals("mirror")) {
			// 将指定图片变成镜象:
			Graphics g = result.getGraphics();
			Image img2;
			// The source is first drawn squashed into the top two thirds. img2 then holds the
			// source shifted up by half its height, is mirrored in place, and is drawn over the
			// band from one third to full height; for height 300 that means y 0–200 first, then y
			// 100–300.
			g.drawImage(image, 0, 0, image.getWidth(),
					(int)(image.getHeight() * (2d / 3)), null);
			img2 = new BufferedImage(image.getWidth(), image.getHeight(),
					BufferedImage.TYPE_INT_ARGB);
			img2.getGraphics().drawImage(image, 0, 0 - image.getHeight() / 2, null);
			new MirrorFilter().filter((BufferedImage)img2, (BufferedImage)img2);
			g.drawImage(img2, 0, (int)(image.getHeight() * (1d / 3)), image.getWidth(),
					(int)(image.getHeight() * (2d / 3)), null);
		}
		else if (name.equals("twirl")) {
			// 旋转水面:
			TwirlFilter f = new TwirlFilter();
			// The parameter is an angle in degrees, with 90 as the fallback, converted to radians;
			// the radius is half the image height.
			f.setAngle((float)(ValueConverter.toInt(value, 90) * Math.PI / 180));
			f.setRadius(image.getHeight() / 2);
			f.filter(image, result);
		}
		else if (name.equals("ripple")) {
			// 起波纹:
			RippleFilter f = new RippleFilter();
			f.filter(image, result);
		}
		else if (name.equals("circle")) {
			// 产生一个圆形的图片:
			CircleFilter c = new CircleFilter();
			// The height is the image height minus the filter's current radius.
			c.setHeight(image.getHeight() - c.getRadius());
			c.setCentreY(1);
			c.filter(image, result);
		}
		else if (name.equals("contrast")) {
			// 调整色彩对比度:
			ContrastFilter f = new ContrastFilter();
			// The percent value is taken modulo 101 and divided by 100, so the fallback 50 gives
			// 0.5, while 150 wraps to 49 and gives 0.49.
			f.setContrast((float)((
				ValueConverter.toDouble(value, 50d) % 101d
			) / 100d));
			f.filter(image, result);
		}
		else if (name.equals("invert")) {
			// 实现底片效果:
			InvertFilter f = new InvertFilter();
			f.filter(image, result);
		}
		else if (name.equals("glow")) {
			// 发光效果:
			GlowFilter f = new GlowFilter();
			// Uses the same percent rule as contrast.
			f.setAmount((float)((
				ValueConverter.toDouble(value, 50d) % 101d
			) / 100d));
			f.filter(image, result);
		}
		else if (name.equals("light")) {
			LightFilter f = new LightFilter();
			// 先给图片周边加上空白边，处理后再裁剪:
			int margin = 10;
			BufferedImage image1 = new BufferedImage(image.getWidth() + margin,
					image.getHeight() + margin, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g1 = (Graphics2D)image1.getGraphics();
			g1.setColor(Color.WHITE);
			g1.fillRect(0, 0, image1.getWidth(), image1.getHeight());
			g1.drawImage(image, null, margin / 2, margin / 2);
			g1.dispose();
			BufferedImage image2 = new BufferedImage(image1.getWidth(),
					image1.getHeight(), BufferedImage.TYPE_INT_ARGB);
			// The first of the filter's lights is cast to DistantLight; its elevation comes from
			// the parameter in degrees, with 150 as the fallback.
			LightFilter.DistantLight light1 = (LightFilter.DistantLight)f
					.getLights().get(0);
			light1.setElevation((float)(
					ValueConverter.toDouble(value, 150d) * Math.PI / 180));
			f.filter(image1, image2);
			// getSubimage shares the raster of image2, so the returned image is a view into the
			// padded one.
			image2 = image2.getSubimage(margin / 2, margin / 2,
					image.getWidth(), image.getHeight());
			result = image2;
		}
		else if (name.equals("glint")) {
			GlintFilter f = new GlintFilter();
			// The threshold follows the percent-modulo rule, with fallback 80 giving 0.8.
			f.setThreshold((float)((
				ValueConverter.toDouble(value, 80) % 101
			) / 100d));
			f.setAmount(1.0f);
			f.setLength(25);
			f.setBlur(0.0f);
			f.filter(image, result);
		}
		else if (name.equals("shadow")) {
			// 底边加阴影:
			BufferedImage image1 = GraphicsUtil.withBackground(image, Color.WHITE);
			// value is read as 'distance,angle,radius,color'. Missing parts fall back to 5, 315
			// degrees and 5, and the filter's own color is kept when no fourth part is given; for
			// example, "8,45" gives distance 8, angle 45 and radius 5.
			String[] s = value.split(",");
			ShadowFilter f = new ShadowFilter();
			f.setDistance((float)ValueConverter.toDouble(s[0], 5d));
			f.setAngle((float)(ValueConverter.toDouble(s.length > 1? s[1] : "", 315) * Math.PI / 180));
			f.setRadius((float)ValueConverter.toDouble(s.length > 2? s[2] : "", 5d));
			if (s.length > 3) {
				f.setShadowColor(ColorUtil.parseColor(s[3], Color.black).getRGB());
			}
			f.filter(image1, result);
		}
		else if (name.equals("blur")) {
			// 实现模糊效果:
			new GaussianFilter((float)ValueConverter.toDouble(value, 5)).filter(image, result);
		}
		else if (name.equals("sharpen")) {
			// 实现图片的锐化:
			new SharpenFilter().filter(image, result);
		}
		else if (name.equals("emboss")) {
			// value is read as 'azimuth,color', with the azimuth in degrees and -90 as the
			// fallback; when a color is given, mid gray 127,127,127 in the embossed result is
			// recolored to it.
			String[] s = value.split(",");
			EmbossFilter f = new EmbossFilter();
			f.setBumpHeight(1f);
			f.setAzimuth((float)(ValueConverter.toDouble(s[0], -90) * Math.PI / 180));
			f.filter(image, result);
			Color organeColor = new Color(127, 127, 127);
			if (s.length > 1) {
				result = GraphicsUtil.recolor(result, organeColor, ColorUtil.parseColor(s[1], organeColor));
			}
		}
		else if (name.equals("kaleidoscope")) {
			// 实现万花筒效果:
			new KaleidoscopeFilter().filter(image, result);
		}
		else if (name.equals("feedback")) {
			// 实现起雾：
			FeedbackFilter f = new FeedbackFilter();
			f.setZoom(-0.5f);
			f.setIterations(3);
			f.filter(image, result);
		}
		else if (name.equals("chrome")) {
			// 设置其为镀铬效果:
			new ChromeFilter().filter(image, result);
		}
		else if (name.equals("weave")) {
			// 实现织布效果:
			new WeaveFilter().filter(image, result);
		}
		else if (name.equals("crystallize")) {
			// 实现水晶效果:
			new CrystallizeFilter().filter(image, result);
		}
		else if (name.equals("oil")) {
			// 实现油画效果:
			new OilFilter().filter(image, result);
		}
		else if (name.equals("dissolve")) {
			// 实现溶解效果:
			DissolveFilter f = new DissolveFilter();
			// The density follows the percent-modulo rule, with 80 as the fallback.
			f.setDensity((float)((
				ValueConverter.toDouble(value, 80) % 101
			) / 100d));
			f.filter(image, result);
		}
		else if (name.equals("quantize")) {
			QuantizeFilter f = new QuantizeFilter();
			// The parameter is the number of colors, with 256 as the fallback.
			f.setNumColors(ValueConverter.toInt(value, 256));
			f.filter(image, result);
		}
		else {
			// Any other name yields an error image built from the source, with a message that ends
			// in the name.
			result = ErrorImage.create(image, new StringBuffer("\u65e0\u6548\u6ee4\u955c\uff1a").append(name).toString());
		}
		return result;
	}

}
