/*
 * Meter plot that replaces how the value label is drawn. Without centring, it draws a short
 * segment near the dial rim and places the formatted value at the segment's inner end. With
 * centring, it places the value, plus any units, just below the dial centre. The angle from
 * valueToAngle decides on which side of the anchor point the text sits.
 */
package com.sollatec.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.MeterPlot;
import org.jfree.data.general.ValueDataset;
import org.jfree.text.TextUtilities;

final class LabelledMeterPlot extends MeterPlot {
  final ChartBuilder owner;

  LabelledMeterPlot(ChartBuilder chartBuilder, ValueDataset dataset) {
    super(dataset);
    owner = chartBuilder;
  }

  /**
   * Overrides MeterPlot's value label. When centred is false, a needle segment is drawn near the rim
   * and the label sits at its inner end; when centred is true, no line is drawn and the label is
   * centred just below the plot centre.
   */
  protected void drawValueLabel(Graphics2D g2, Rectangle2D plotArea, double value,
      boolean drawLabel, Paint paint, boolean centred, String units) {
    // Degrees counter-clockwise from the positive x axis. The y terms subtract the sine because
    // screen y grows downward.
    double angle = valueToAngle(value);
    double xx = plotArea.getCenterX();
    double yy = plotArea.getCenterY();
    if (paint == null) {
      paint = Color.white;
    }
    g2.setPaint(paint);
    g2.setStroke(
        new BasicStroke(2.0f));
    double f = 0;
    double f2 = 0;

    if (!centred) // 画指针
    {
      // The segment starts 3 pixels beyond half the plot width and runs 15 pixels inward. For
      // example, width 200 gives an outer radius of 103 and an inner end at 88.
      double radius = plotArea.getWidth() / 2 + 3;
      double r2 = radius - 15;
      double xx2 = xx + radius * Math.cos((Math.PI * (angle)) / 180D);
      double yy2 = yy - radius * Math.sin((Math.PI * (angle)) / 180D);

      f = xx + r2 * Math.cos((Math.PI * (angle)) / 180D);
      f2 = yy - r2 * Math.sin((Math.PI * (angle)) / 180D);

      Line2D line = new Line2D.Double(xx2, yy2, f, f2);

      g2.draw(line);
    } else // 数值标签显示在中心位置
    {
      f = xx;
      f2 = yy;
      // Forcing 90 degrees makes the alignment below centre the text horizontally and drop it by
      // half its height.
      angle = 90;
    }

    // Text is written only when tick labels are visible and drawLabel is set. The segment is drawn
    // either way.
    if (getTickLabelsVisible() && drawLabel) {
      String label = getTickLabelFormat().format(value);
      if (centred && units != null) // 附加单位文字
      {
        label = label + " " + units;
      }
      if (centred) {
        // Centred labels use the value font. Rim labels use the tick label font when set;
        // otherwise g2 keeps its current font.
        g2.setFont(getValueFont());
      }
      else if (getTickLabelFont() != null) {
        g2.setFont(getTickLabelFont());
      }

      Rectangle2D b = TextUtilities.getTextBounds(label, g2, g2.getFontMetrics());
      double xMod = 0.0;
      double yMod = 0.0;

      if (centred) {
        f2 += 10;
      }

      // At 90 or 270 degrees the text is centred on the anchor. On the right half (below 90 or
      // above 270) the text is shifted left by its full width so it ends at the anchor and stays
      // inside the dial. Elsewhere it starts at the anchor.
      if ( (angle == 90) || (angle == 270)) {
        xMod -= b.getWidth() / 2;
      }
      else if ( (angle < 90) || (angle > 270)) {
        xMod -= b.getWidth();
      }

      // Near horizontal (below 45, above 315, or between 135 and 225) the baseline goes half the
      // text height above the anchor. Otherwise it goes half below, so at 60 degrees a
      // 12-pixel-high label drops 6 pixels.
      if (( (angle > 135) && (angle < 225)) || (angle > 315) || (angle < 45)) {
        yMod -= b.getHeight() / 2;
      }
      else {
        yMod += b.getHeight() / 2;
      }

      // The segment used the paint argument, which defaults to white, but the text always uses the
      // plot's value paint.
      g2.setPaint(getValuePaint());
      g2.drawString(label, (float) (f + xMod), (float) (f2 + yMod));
    }
  }
}
