/*
 * Draws a measuring scale, either as a ring or circle gauge or as a straight horizontal or
 * vertical ruler, and supplies its outline shape. paint reads the element's attributes and uses
 * one major step for the whole range when no major step is given. It then calls drawTickLines
 * before drawTickLabels, so tick lines keep the current color while labels switch to fontColor.
 * Both drawing methods and getShape repeat the same geometry: a ring's sweep and start angle come
 * from the type attribute, and a straight scale is horizontal when it is wider than tall.
 * formatNumber, measureString and nearlyEqual are small helpers for label text, widths and angle
 * tests.
 */
package com.app.doc;

import com.sollatec.swing.FontFactory;
import com.hg.util.ColorUtil;
import com.hg.util.ValueConverter;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * 刻度尺
 */
public class EleTick extends ExtEle {

  /**
   * 显示刻度,默认显示端点刻度
   */
  public void paint(Graphics2D g) {
    double w = getWidth();
    double h = getHeight();
    double from = ValueConverter.toDouble(getAttribute("from"));
    double to = ValueConverter.toDouble(getAttribute("to"));
    // Nothing is drawn unless the range is positive, which also keeps every later division by to -
    // from away from zero or negative spans.
    if (to > from) {
      String type = getAttribute("type");
      // drawType selects what is drawn by substring: a value containing "tick" draws lines and one
      // containing "text" draws labels, so the default "ticktext" for an empty value draws both.
      String drawType = getAttribute("drawType").toLowerCase();
      if (drawType.length()==0) {
        drawType="ticktext";
      }
      double major = ValueConverter.toDouble(getAttribute("major"));
      double minor = ValueConverter.toDouble(getAttribute("minor"));
      String value = getAttribute("value");
      setStroke(g);
      // Ticks use the element's color when one is set, otherwise black.
      if (getColor() == null) {
        g.setColor(Color.BLACK);
      }
      int fontSize = ValueConverter.toInt((Object) getAttribute("fontSize"),
          TextRun2.defaultFontSize);
      String fontName = getAttribute("fontName",TextRun2.DEFAULT_FONT_NAME);
      g.setFont(FontFactory.getFont(fontName, Font.PLAIN,
          fontSize));
      
      // With no positive major step, one step covers the whole range, so only the two end ticks
      // and labels appear; e.g. from 0 to 50 gives major 50 and ticks at 0 and 50.
      if (major <= 0) {
        major =to - from;
      }      
      
      // Lines are drawn first because drawTickLabels replaces the graphics color with fontColor.
      if (drawType.indexOf("tick")>=0) {
        drawTickLines(g,w,h,from,to,type,major,minor,value,fontSize);
      }
      
      if (drawType.indexOf("text")>=0) {
        // The current value is labelled in a bold font four points larger than the tick labels.
        drawTickLabels(g,w,h,from,to,type,major,value,fontSize
            ,FontFactory.getFont(fontName, Font.BOLD,
                  fontSize + 4));
      }     
    }
  }

  /**
   * Writes the major-tick numbers and the value text in the plain font already set by paint, using
   * the same geometry as drawTickLines so each label sits at the inner end of its tick.
   */
  private void drawTickLabels(Graphics2D g, double w, double h, double from,
      double to, String type, double major, String value, int fontSize,Font valueFont) {
    String unit = getAttribute("unit");
    g.setColor(ColorUtil.parseColor(getAttribute("fontColor"),Color.BLACK));
     if (type.startsWith("ring") || type.equals("circle")) {
      // 圆环或饼型图
      double arc;
      double startRadian;
      if (type.equals("circle")) {
        arc = 360.0;
        startRadian = Math.PI / 2;
      }
      else {
        // A ring's sweep in degrees follows the "ring" prefix, e.g. "ring270" gives 270; the start
        // angle centres the sweep on the top, so 270 gives (180 + 45) / 180 * PI, i.e. 225
        // degrees, and values advance clockwise from there.
        arc = ValueConverter.toDouble(type.substring(4));
        startRadian = ((180 + (arc - 180) / 2) / 180) * Math.PI;
      }
      // A sweep of at most 180 degrees has its centre on the bottom edge (h0 = 0) and may use the
      // full height as radius; larger sweeps centre the circle vertically.
      double radius = (arc <= 180) ? Math.min(w / 2, h) : Math.min(w / 2, h
          / 2);
      double h0 = (arc <= 180) ? 0 : radius;
      // Radians per unit of value; e.g. a 180 degree ring over 0..100 gives PI / 100.
      double radianUnit = (arc / 180) * Math.PI / (to - from);
  
      String x;
      double a;
      int dx = 0, dy = 0;
      // 主刻度文字
      for (int i = (type.equals("circle")) ? 1 : 0; i <= (to - from) / major; i++) {
        x = formatNumber((from + i * major));
        // Adding 2 PI and taking the remainder keeps the angle in [0, 2 PI) for the quadrant tests
        // below.
        a = (startRadian - i * major * radianUnit + 2 * Math.PI)
            % (2 * Math.PI);
        dx = 0;
        dy = 0;
        // Offsets are chosen by quadrant so the text lies inside the ring: right-side labels are
        // right-aligned, labels in the upper half are pushed down by up to a font height, and so
        // on.
        if (a >= 0 && a < Math.PI / 4) {
          dx = (int) -measureString(g, x).getWidth();
          dy = fontSize / 2;         
          // At the exact right end of a half ring the label rests on the baseline without a
          // downward shift.
          if (a == 0 && arc==180) {
            dy = 0;
          }
        }
        else if (nearlyEqual(a, Math.PI / 2)) {
          dx = (int) -measureString(g, x).getWidth() / 2;
          dy = fontSize;         
        }
        else if (a >= Math.PI / 4 && a < Math.PI / 2) {
          dx = (int) -measureString(g, x).getWidth();
          dy = fontSize;          
        }
        else if (a >= Math.PI / 2 && a < 3 * Math.PI / 4) {
          dy = fontSize;          
        }
        else if (a >= 3 * Math.PI / 4 && a < Math.PI) {
          dy = fontSize / 2;         
        }
        else if (nearlyEqual(a, Math.PI)) {
          dx = 1;
          dy = fontSize / 2;
          // For a half ring the left end label also sits on the baseline.
          if (arc==180) {
            dy = 0;
          }          
        }
        else if (a >= Math.PI && a < 1.25 * Math.PI) {
          dy = fontSize / 4;         
        }
        else if (nearlyEqual(a, 1.5 * Math.PI)) {
          dx = (int) -measureString(g, x).getWidth() / 2;          
        }
        else if (a >= 1.5 * Math.PI && a < 2 * Math.PI) {
          dx = (int) -measureString(g, x).getWidth();          
        }
        // The anchor is the point at 0.75 of the radius, the inner end of the major tick; angles
        // between 1.25 PI and 1.5 PI match no branch and keep zero offsets.
        g.drawString(x, (int) ((w / 2 + Math.cos(a) * radius * 0.75))+dx,
            (int) (h - h0 - Math.sin(a) * radius * 0.75)+dy);
      }
  
      g.setFont(valueFont);
      String text=value + unit;
      // value and unit are joined first, so a unit alone is still written.
      if(text.length()>0) {
        Font font=FontFactory.getDisplayableFont(valueFont,text);
        // The value text sits 10 pixels above the bottom for a half ring or smaller, and near the
        // centre for a larger ring.
        double h1=arc<=180?10:radius-fontSize/2;
        g.setFont(font);
        GraphicsUtil.drawOutlinedText(g, text, (int)(w / 2 - measureString(g, text).getWidth() / 2), (int) (h - h1));
      }
    }
    else {
      // 直线型
      if (w > h) {
        // 水平刻度尺
        double unitWidth = (w / (to - from));
        String text;
        int w0=0;
        // Labels run along the bottom edge (baseline h - 2): the first carries the unit and is
        // left-aligned, the last is right-aligned and the rest are centred, keeping the end labels
        // inside the width; e.g. 0..100 with major 25 writes 0, 25, 50, 75, 100 at x = 0, w/4, ...
        // w.
        for (int i = 0; i <= (to - from) / major; i++) {
          text = formatNumber((from + i * major));
          if(i==0) {
            text = text + unit;
            w0=0;
          }
          else if (i==(to - from) / major) {
            w0=(int)-measureString(g, text).getWidth();
          }
          else {
            w0=(int)(-measureString(g, text).getWidth()/2);
          }
          g.drawString(text,
              (int) (i * major * unitWidth)+w0,
              (int) (h - 2));          
        }
  
        // value
        if (value.length() > 0) {
          // The value label follows the same alignment rule, compared exactly with from and to.
          double v_value = ValueConverter.toDouble(value);
          text = formatNumber(v_value);
          text += unit;
          g.setFont(valueFont);
          if(v_value==from) {
            w0=0;
          }
          else if (v_value==to) {
            w0=(int)-measureString(g, text).getWidth();
          }
          else {
            w0=(int)(-measureString(g, text).getWidth()/2);
          }      
          // The baseline is half a font below the middle of the height, but never higher than one
          // font height from the top; the two agree once h equals fontSize.
          if ((h + fontSize) / 2 >= fontSize) {
            GraphicsUtil.drawOutlinedText(g, text,
                (int) ((v_value - from) * unitWidth)+w0, (int) ((h + fontSize) / 2));
          }
          else {
            GraphicsUtil.drawOutlinedText(g, text,
                (int) ((v_value - from) * unitWidth)+w0, (int) (fontSize));
          }
        }
      }
      else {
        // 垂直刻度尺
        double unitHeight = (h / (to - from));
        // 最大字符宽
        int maxWidth = (int) Math.max(measureString(g, formatNumber((from)))
            .getWidth(), measureString(g, formatNumber((to))).getWidth());
        // Labels fill a right-hand column as wide as the wider of the from and to labels;
        // drawTickLines stops its lines at w - maxWidth, leaving this column free.
        String text;
        int h0=0;
        for (int i = 0; i <= (to - from) / major; i++) {
          text = formatNumber(from + i * major);
          // The bottom label's baseline sits on its tick, the top label is pushed down a full font
          // height and middle labels half of one, so all stay within the height.
          if(i==0) {
            h0=0;
          }
          else if (i==(to - from) / major) {
            h0=fontSize;
          }
          else {
            h0=fontSize/2;
          }
          g.drawString(text, (int) (w - maxWidth + 1),
              (int) (h - i * major * unitHeight)+h0);
        }
        
        if(unit.length()>0) {
          // The unit is written once, centred in the tick area, one font height above the bottom.
          g.drawString(unit, (int) ((w - maxWidth) / 2 + 1), (int) (h - fontSize));
        }
        
        //value
        if(value.length()>0) {
          double v_value=ValueConverter.toDouble(value);
          text = formatNumber(v_value);
          text += unit;          
          if(v_value==from) {
            h0=0;
          }
          else if (v_value==to){
            // These offsets use the bold value font's size, the size the value is drawn with.
            h0=valueFont.getSize();
          }
          else {
            h0=valueFont.getSize()/2;
          }
          g.setFont(valueFont);
          // The value text is centred across the full width at the value's height.
          GraphicsUtil.drawOutlinedText(g, text,
                          (int) ((w - measureString(g, text).getWidth()) / 2), (int)(h-(v_value-from)*unitHeight+h0));   
        }
      }
      
    }  
  }

  /**
   * Draws major and minor tick lines and a filled triangular pointer at value, in the graphics
   * color left by paint; the ring geometry mirrors drawTickLabels.
   */
  private void drawTickLines(Graphics2D g, double w, double h, double from,
      double to, String type, double major, double minor, String value,int fontSize) {
    if (type.startsWith("ring") || type.equals("circle")) {
      // 圆环或饼型图
      double arc;
      double startRadian;
      if (type.equals("circle")) {
        arc = 360.0;
        startRadian = Math.PI / 2;
      }
      else {
        arc = ValueConverter.toDouble(type.substring(4));
        startRadian = ((180 + (arc - 180) / 2) / 180) * Math.PI;
      }
      double radius = (arc <= 180) ? Math.min(w / 2, h) : Math.min(w / 2, h
          / 2);
      double h0 = (arc <= 180) ? 0 : radius;
      double radianUnit = (arc / 180) * Math.PI / (to - from);
  
      // 主刻度
      for (int i = 0; i <= (to - from) / major; i++) {
        // Each major tick runs along the radius from the outer edge inward to 0.75 of the radius,
        // where its label is anchored.
        g.draw(new Line2D.Double(w / 2 + Math.cos(startRadian - i * major
            * radianUnit)
            * radius, h - h0 - Math.sin(startRadian - i * major * radianUnit)
            * radius, w / 2 + Math.cos(startRadian - i * major * radianUnit)
            * radius * 0.75, h - h0
            - Math.sin(startRadian - i * major * radianUnit) * radius * 0.75));
        // minor
        if (minor > 0 && i < (to - from) / major) {
          // Minor ticks are shorter, reaching 0.875 of the radius; j counts subdivisions inside
          // one major step, e.g. major 10 and minor 2 draw j = 1..4, and the check below stops
          // them at the end of the range.
          for (int j = 1; j < major / minor; j++) {
            if (i * major + j * minor < to - from) {
              g.draw(new Line2D.Double(w / 2 + Math.cos(startRadian - (i
                  * major + j * minor)
                  * radianUnit)
                  * radius, h - h0
                  - Math.sin(startRadian - (i * major + j * minor) * radianUnit)
                  * radius, w / 2 + Math.cos(startRadian - (i * major + j
                  * minor)
                  * radianUnit)
                  * radius * 0.875, h - h0
                  - Math.sin(startRadian - (i * major + j * minor) * radianUnit)
                  * radius * 0.875));
            }
          }
        }
      }
  
      // value
      if (value.length() > 0) {
        double v_value = ValueConverter.toDouble(value);
        GeneralPath path = new GeneralPath();
        // The pointer is a triangle whose tip lies at 0.875 of the radius on the value's angle and
        // whose 4 pixel base crosses the centre at right angles to the tip.
        path.moveTo((float) (w / 2 + Math.cos(startRadian - (v_value - from)
            * radianUnit)
            * radius * 0.875), (float) (h - h0 - Math.sin(startRadian
            - (v_value - from) * radianUnit)
            * radius * 0.875));
        path.lineTo((float) (w / 2 + 2 * Math.cos(startRadian - (v_value - from)
            * radianUnit + Math.PI / 2)), (float) (h - h0 - 2 * Math.sin(startRadian
            - (v_value - from) * radianUnit + Math.PI / 2)));
        path.lineTo((float) (w / 2 + 2 * Math.cos(startRadian - (v_value - from)
            * radianUnit - Math.PI / 2)), (float) (h - h0 - 2 * Math.sin(startRadian
            - (v_value - from) * radianUnit - Math.PI / 2)));
        path.closePath();
        // A white current color is replaced by black before the pointer is filled.
        if (Color.WHITE.equals(g.getColor())) {
          g.setColor(Color.BLACK);
        }
        g.fill(path);
      }
    }
    else {
      // 连续型
  
      if (w > h) {
        // 水平刻度尺
        double unitWidth = (w / (to - from));
        // Major ticks hang from the top down to h - fontSize, leaving a bottom band for the
        // labels; minor ticks reach half as far.
        for (int i = 0; i <= (to - from) / major; i++) {
          g
              .draw(new Line2D.Double(i * major * unitWidth, 0, i * major
                  * unitWidth, h-fontSize));
          // minor
          if (i < (to - from) / major && minor > 0) {
            for (int j = 1; j < major / minor; j++) {
              g.draw(new Line2D.Double((i * major + j * minor) * unitWidth, 0,
                  (i * major + j * minor) * unitWidth,
                  (h-fontSize) / 2));
            }
          }
        }
        
        // value
        if (value.length() > 0) {
          double v_value = ValueConverter.toDouble(value);
          GeneralPath path = new GeneralPath();
          // The pointer is an 8 pixel wide triangle pointing up, its tip at half the tick height
          // and its base on the tick bottom at the value's x.
          path.moveTo((float) ((v_value - from) * unitWidth), (float) ((h-fontSize) / 2));
          path.lineTo((float) ((v_value - from) * unitWidth - 4), (float) (h - fontSize));
          path.lineTo((float) ((v_value - from) * unitWidth + 4), (float) (h - fontSize));
          path.closePath();
          g.fill(path);
        }  
        
      }
      else {
        // 垂直刻度尺
        // 最大字符宽
        int maxWidth = (int) Math.max(measureString(g, formatNumber((from)))
            .getWidth(), measureString(g, formatNumber((to))).getWidth());
        // 单位刻度距
        double unitHeight = (h / (to - from));
        // Ticks start at the left edge and stop at w - maxWidth, the label column measured as in
        // drawTickLabels; y grows downward, so from sits at the bottom.
        for (int i = 0; i <= (to - from) / major; i++) {
          g.draw(new Line2D.Double(0, h - i * major * unitHeight, w - maxWidth,
              h - i * major * unitHeight));// 主要刻度
          // minor
          if (i < (to - from) / major && minor > 0) {
            for (int j = 1; j < major / minor; j++) {
              g.draw(new Line2D.Double(0, h - (i * major + j * minor)
                  * unitHeight, (w - maxWidth) / 2, h - (i * major + j * minor)
                  * unitHeight));// 次要刻度
            }
          }
        }
        
        // value
        if (value.length() > 0) {
          double v_value = ValueConverter.toDouble(value);
          GeneralPath path = new GeneralPath();
          // The pointer points left, tip midway across the tick area and an 8 pixel tall base on
          // the column edge.
          path.moveTo((float) ((w - maxWidth) / 2), (float) (h - (v_value - from) * unitHeight));
          path.lineTo((float) (w - maxWidth), (float) (h - (v_value - from) * unitHeight - 4));
          path.lineTo((float) (w - maxWidth), (float) (h - (v_value - from) * unitHeight + 4));
          path.closePath();
          g.fill(path);
        }        
      }
    }
  }

  /**
   * Integral values are written without a decimal part, e.g. 25.0 gives "25" while 2.5 stays
   * "2.5".
   */
  private String formatNumber(double value) {
    if ((int) value == value) {
      return String.valueOf((int) value);
    }
    else {
      return String.valueOf(value);
    }
  }

  /**
   * 刻度尺区域范围
   */
  public Shape getShape(Graphics2D g) {
    // Returns the scale's outline, built here for rings and for straight scales with a fillValue.
    String type = getAttribute("type");
    double w = getWidth();
    double h = getHeight();
    String fillValue=getAttribute("fillValue");
    if (type.startsWith("ring") || type.equals("circle")) {
      // 圆环或饼型图
      double arc;
      double startAngle;
      if (type.equals("circle")) {
        arc = 360.0;
        startAngle = 90;
      }
      else {
        arc = ValueConverter.toDouble(type.substring(4));
        startAngle = 180 + (arc - 180) / 2;
      }
      double radius = (arc <= 180) ? Math.min(w / 2, h) : Math.min(w / 2, h / 2);
      double h0 = (arc <= 180) ? 0 : radius;
      // The outer arc runs clockwise from the start angle (Arc2D takes degrees) and the inner arc
      // at 0.75 of the radius runs back the other way, so the outline traces the band between
      // them.
      Arc2D arc2D = new Arc2D.Double(w / 2 - radius, h - h0 - radius, radius * 2,
          radius * 2, startAngle, -arc, Arc2D.OPEN);
      Arc2D arc2Di = new Arc2D.Double(w / 2 - radius * 0.75, h - h0 - radius
          * 0.75, radius * 1.5, radius * 1.5, startAngle - arc, arc, Arc2D.OPEN);
      GeneralPath path = new GeneralPath();
      path.moveTo((float) arc2D.getStartPoint().getX(), (float) arc2D
          .getStartPoint().getY());
      path.append(arc2D, false);
      // Partial rings are closed with straight edges joining the two arcs' ends.
      if (arc < 360)
        path.append(new Line2D.Double(arc2D.getEndPoint(), arc2Di
            .getStartPoint()), true);
      path.append(arc2Di, true);
      if (arc < 360)
        path.append(new Line2D.Double(arc2Di.getEndPoint(), arc2D
            .getStartPoint()), true);
      path.closePath();
      
      // With a fillValue a second band is added to the same path, covering values from fillValue
      // to to; e.g. ring180 over 0..100 with fillValue 40 gives arcUnit 1.8, start 0 degrees and
      // arc -108, so the band spans 0 to 108 degrees, i.e. values 100 down to 40.
      if(fillValue.length()>0) {
        double from = ValueConverter.toDouble(getAttribute("from"));
        double to = ValueConverter.toDouble(getAttribute("to"));
        double arcUnit=arc/(to-from);
        startAngle=startAngle-arc;
        arc=-(to-ValueConverter.toDouble(fillValue))*arcUnit;
        arc2D = new Arc2D.Double(w / 2 - radius, h - h0 - radius, radius * 2,
            radius * 2, startAngle, -arc, Arc2D.OPEN);
        arc2Di = new Arc2D.Double(w / 2 - radius * 0.75, h - h0 - radius
            * 0.75, radius * 1.5, radius * 1.5, startAngle - arc, arc, Arc2D.OPEN);        
        path.moveTo((float) arc2D.getStartPoint().getX(), (float) arc2D
            .getStartPoint().getY());
        path.append(arc2D, false);
        if (arc < 360)
          path.append(new Line2D.Double(arc2D.getEndPoint(), arc2Di
              .getStartPoint()), true);
        path.append(arc2Di, true);
        if (arc < 360)
          path.append(new Line2D.Double(arc2Di.getEndPoint(), arc2D
              .getStartPoint()), true);
      }
      
      path.closePath();
      return path;
    }
    else {
      if(fillValue.length()>0) {
        // The corner radius in pixels is the arc attribute, or its part before the first comma.
        String attr = getAttribute("arc");
        int arc;
        if(attr.indexOf(",") > 0) {
          arc=ValueConverter.parseInt(attr.substring(0,attr.indexOf(",")));
        }
        else {
          arc=ValueConverter.parseInt(attr);
        }
        GeneralPath path = new GeneralPath();
        // The outer outline is a w by h rectangle with quadratic rounded corners; with arc 0 it is
        // a plain rectangle.
        path.moveTo(arc, 0);
        path.lineTo((float) w - arc, 0);
        if(arc>0) {
          path.quadTo((float) w, 0, (float) w, arc);
        }
        path.lineTo((float) w, (float) h - arc);
        if(arc>0) {
          path.quadTo((float) w, (float) h, (float) w - arc, (float) h);
        }
        path.lineTo(arc, (float) h);
        if(arc>0) {
          path.quadTo(0, (float) h, 0, (float) h - arc);
        }
        path.lineTo(0, arc);
        if(arc>0) {
          path.quadTo(0, 0, arc, 0);
        }        
        double from = ValueConverter.toDouble(getAttribute("from"));
        double to = ValueConverter.toDouble(getAttribute("to"));     
        if (w > h) {
          // 水平刻度尺
          double unitWidth = (w / (to - from));
          // A second subpath covers the stretch from the fillValue position to the right end; e.g.
          // 0..100 over a width of 200 with fillValue 30 starts it at x = 60.
          double x=(ValueConverter.toDouble(fillValue)-from) * unitWidth;
          path.moveTo((float) x,arc);
          path.lineTo((float) x,(float) h - arc);
          if (arc > 0) {
            path.quadTo((float) x, (float) h, (float) x-arc, (float) h);
          }
          path.lineTo((float) w - arc, (float) h);
          if(arc>0) {
            path.quadTo((float) w, (float) h, (float) w, (float) h - arc);
          }
          path.lineTo((float) w, arc);
          if(arc>0) {
            path.quadTo((float) w, 0, (float) w - arc, 0);
          }   
          path.lineTo((float) x - arc, 0);
          if (arc > 0) {
            path.quadTo((float) x, 0, (float) x,arc);
          }           
        }
        else {
          // Vertically the second subpath runs from the fillValue height up to the top edge, since
          // y is measured downward from the top.
          double y=h - (ValueConverter.toDouble(fillValue)-from) * (h / (to - from));
          path.moveTo(0,arc);
          path.lineTo(0,(float) y + arc);
          if (arc > 0) {
            path.quadTo(0, (float) y, arc, (float) y);
          }
          path.lineTo((float) w - arc, (float) y);
          if(arc>0) {
            path.quadTo((float) w, (float) y, (float) w, (float) y + arc);
          }         
          path.lineTo((float) w, arc);
          if(arc>0) {
            path.quadTo((float) w, 0, (float) w - arc, 0);                }
          path.lineTo(arc, 0);
          if (arc > 0) {
            path.quadTo(0, 0, 0,arc);
          }          
        }
        return path;
      }
      else {
        // Without a fillValue a straight scale uses the inherited shape.
        return super.getShape(g);
      }
    }   
  }
  
  /**
   * Angles count as equal when they agree after scaling by a million and rounding, e.g. PI / 2
   * becomes 1570796 on both sides.
   */
  private boolean nearlyEqual(double a,double b) {
    if(Math.round(a*1000000)==Math.round(b*1000000)) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns the text's bounds in the current font, raising the height to the font size plus one
   * when smaller; the callers here use only the width.
   */
  private static Rectangle2D measureString(Graphics2D g, String text) {
    Font f = g.getFont();
    Rectangle2D rect=f.getStringBounds(text, g.getFontRenderContext());
    if(rect.getHeight()<f.getSize()) {
      rect.setFrame(rect.getX(), rect.getY(), rect.getWidth(), f.getSize()+1);
    }
    return rect;
  }  

}
