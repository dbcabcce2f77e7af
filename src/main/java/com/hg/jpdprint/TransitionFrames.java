package com.hg.jpdprint;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * Frames of a page transition from the shown image to the next one. The mode is one of Jpd's
 * atype_* effects (-1 picks one at random), or a drag gesture: 21/22 horizontal, 23/24 vertical.
 */
public class TransitionFrames {

	private BufferedImage from, to;
	private int steps, mode;

	public TransitionFrames(BufferedImage from, BufferedImage to, int steps, int mode) {
		// the shown image changes while the frames play, so the transition starts from a copy
		this.from = new BufferedImage(from.getWidth(), from.getHeight(), BufferedImage.TYPE_INT_RGB);
		this.from.getGraphics().drawImage(from, 0, 0, null);
		this.to = to;
		this.steps = steps;
		// Drag gestures become the move effect of the same direction. Any other value outside
		// 0..20 picks an effect from 0 to 19, so the fade (20) is never chosen at random.
		if (mode == 21) mode = Jpd.atype_move_right;
		else if (mode == 22) mode = Jpd.atype_move_left;
		else if (mode == 23) mode = Jpd.atype_move_bottom;
		else if (mode == 24) mode = Jpd.atype_move_top;
		else if (mode < 0 || mode > 20) mode = new Random().nextInt(20);
		this.mode = mode;
	}

	/** Frame i of 0..steps-1; the last one is the new image */
	public BufferedImage getFrame(int i) {
		// t runs from 1/steps to 1. With steps = 4, frame 0 is drawn at t = 0.25 and frame 2 at
		// 0.75.
		double t = (double) (i + 1) / steps;
		int w = to.getWidth(), h = to.getHeight();
		// The last frame, and any index past it, is the target image itself rather than a drawing
		// of it.
		if (i >= steps - 1) return to;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		if (mode >= Jpd.atype_move_left && mode <= Jpd.atype_move_rb) {
			// the old image moves out and uncovers the new one
			int dx = 0, dy = 0;
			if (mode == Jpd.atype_move_left || mode == Jpd.atype_move_lt || mode == Jpd.atype_move_lb) dx = -1;
			if (mode == Jpd.atype_move_right || mode == Jpd.atype_move_rt || mode == Jpd.atype_move_rb) dx = 1;
			if (mode == Jpd.atype_move_top || mode == Jpd.atype_move_lt || mode == Jpd.atype_move_rt) dy = -1;
			if (mode == Jpd.atype_move_bottom || mode == Jpd.atype_move_lb || mode == Jpd.atype_move_rb) dy = 1;
			g.drawImage(to, 0, 0, null);
			// dx and dy are -1, 0 or 1. At t = 0.5 on an 800-wide image, a left move draws the old
			// image at x = -400.
			g.drawImage(from, (int) (dx * w * t), (int) (dy * h * t), null);
		} else if (mode == 20) {
			g.drawImage(from, 0, 0, null);
			// Mode 20 is a fade: the new image is laid over the old one with opacity t.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) t));
			g.drawImage(to, 0, 0, null);
		} else {
			// the new image is uncovered through a growing region
			g.drawImage(from, 0, 0, null);
			Area a = new Area();
			if (mode == Jpd.atype_left) a.add(new Area(new java.awt.Rectangle(0, 0, (int) (w * t), h)));
			else if (mode == Jpd.atype_right) a.add(new Area(new java.awt.Rectangle((int) (w * (1 - t)), 0, w, h)));
			else if (mode == Jpd.atype_top) a.add(new Area(new java.awt.Rectangle(0, 0, w, (int) (h * t))));
			else if (mode == Jpd.atype_bottom) a.add(new Area(new java.awt.Rectangle(0, (int) (h * (1 - t)), w, h)));
			else if (mode == Jpd.atype_box) a.add(new Area(new java.awt.Rectangle((int) (w * (1 - t) / 2), (int) (h * (1 - t) / 2), (int) (w * t), (int) (h * t))));
			else if (mode == Jpd.atype_shutterx || mode == Jpd.atype_shuttery) {
				for (int k = 0; k < 10; k++) {
					// Ten strips, each a fraction t of its tenth wide. The extra pixel keeps a
					// strip from being zero wide while t is small.
					if (mode == Jpd.atype_shutterx) a.add(new Area(new java.awt.Rectangle(k * w / 10, 0, (int) (w / 10.0 * t) + 1, h)));
					else a.add(new Area(new java.awt.Rectangle(0, k * h / 10, w, (int) (h / 10.0 * t) + 1)));
				}
			} else {
				// convolute effects: a circle opening from the centre
				double r = Math.sqrt(w * w + h * h) / 2 * t;
				// r reaches half the diagonal at t = 1, so the circle then covers every corner.
				// For example, 300x400 gives r = 250.
				a.add(new Area(new Ellipse2D.Double(w / 2.0 - r, h / 2.0 - r, 2 * r, 2 * r)));
				// Convolute modes above the first also rotate the region by t half-turns about the
				// centre.
				if (mode > Jpd.atype_convolute1) a.transform(AffineTransform.getRotateInstance(t * Math.PI, w / 2.0, h / 2.0));
			}
			// Only the region gets the new image; the old one shows everywhere else.
			g.setClip(a);
			g.drawImage(to, 0, 0, null);
		}
		g.dispose();
		return img;
	}
}
