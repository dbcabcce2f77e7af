/*
 * Holds a document's page size and four margins in units of 96 per inch, starting from A4 with
 * one-inch margins. Print-area sizes subtract the margins from the page size. Pixel sizes are
 * scaled through the owning DocData. toXml writes only the values that differ from those defaults.
 * Several getters are alternate names that return the same fields.
 */
package com.app.doc;

import java.awt.Dimension;

import javax.print.attribute.standard.MediaSize;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 纸张与打印相关设置。
 */
public class PageLayout {
    /**
     * Copied by copyFrom but never written by toXml.
     */
    public String paperName;
    public int width;
    public int height;
    private int topMargin;
    private int leftMargin;
    private int rightMargin;
    private int bottomMargin;
    /**
     * Used only to scale sizes to pixels; copyFrom leaves it unchanged.
     */
    private DocData owner;

    public int getPixelWidth() {
        return owner.scaleUp(width);
    }

     public int getPixelHeight() {
          return owner.scaleUp(this.height);
      }

    /**
     * With the defaults, 793 - 96 - 96 = 601 printable units across.
     */
    public int getPrintWidth() {
          return this.width - this.getLeftMargin() - this.getRightMargin();
      }

    public int getPrintHeight() {
          return this.height - this.getTopMargin() - this.getBottomMargin();
      }

    public Dimension getPrintSize() {
          return new Dimension(this.getPrintWidth(), this.getPrintHeight());
      }

    public PageLayout(DocData owner) {
        this.owner = owner;
        // A4 is 210 by 297 millimetres, about 8.27 by 11.69 inches; at 96 per inch the casts
        // truncate these to 793 by 1122.
        width = (int)(MediaSize.ISO.A4.getX(MediaSize.INCH) *96);   //A4
        height = (int)(MediaSize.ISO.A4.getY(MediaSize.INCH) *96);   //A4
        topMargin = 96;
        bottomMargin = 96;
        leftMargin = 96; //1英寸
        rightMargin = 96; //1英寸
    }
    /**
     * Copies the paper name, size and all margins, but keeps this instance's owner.
     */
    public void copyFrom(PageLayout data) {
        this.paperName = data.paperName;
        this.width = data.width;
        this.height = data.height;
        this.topMargin = data.topMargin;
        this.bottomMargin= data.bottomMargin;
        this.leftMargin = data.leftMargin;
        this.rightMargin = data.rightMargin;
    }
    public int getBottomMargin() {
        return bottomMargin;
    }
    public int getLeftMargin() {
        return leftMargin;
    }
    public int getRightMargin() {
        return rightMargin;
    }
    public int getTopMargin() {
        return topMargin;
    }
    public void setBottomMargin(int margin) {
        bottomMargin = margin;
    }
    public void setLeftMargin(int margin) {
        leftMargin = margin;
    }
    public void setRightMargin(int margin) {
        rightMargin = margin;
    }
    public void setTopMargin(int margin) {
        topMargin = margin;
    }
    
    public Element toXml() {
       Element element = DocumentHelper.createElement("paper");
       // Repeats the constructor's A4 calculation, so a default page writes no width or height.
       if (this.width != (int) (MediaSize.ISO.A4.getX(MediaSize.INCH) * 96)) {
           element.addAttribute("width", String.valueOf(this.width));
       }
       if (this.height != (int) (MediaSize.ISO.A4.getY(MediaSize.INCH) * 96)) {
           element.addAttribute("height", String.valueOf(this.height));
       }
       if (this.topMargin != 96) {
           element.addAttribute("topMargin", String.valueOf(this.topMargin));
       }
       if (this.leftMargin != 96) {
           element.addAttribute("leftMargin", String.valueOf(this.leftMargin));
       }
       if (this.rightMargin != 96) {
           element.addAttribute("rightMargin", String.valueOf(this.rightMargin));
       }
       if (this.bottomMargin != 96) {
           element.addAttribute("bottomMargin", String.valueOf(this.bottomMargin));
       }
       // Returns null when every value equals its default, so callers must allow for no paper
       // element.
       if (element.attributeCount()>0)
           return element;
       return null;
    }

    /**
     * Sets all four margins to one value; setStyle calls it with 0 or 96.
     */
    public void setAllMargins(int size) {
        this.topMargin =size;
        this.bottomMargin = size;
        this.leftMargin = size;
        this.rightMargin = size;
    }

    /** page size in pixels at the document's scale */
    public int getWidth() {
        return getPixelWidth();
    }

    public int getHeight() {
        return getPixelHeight();
    }

    /** page size in document units */
    public int getPageWidth() {
        return width;
    }

    public int getPageHeight() {
        return height;
    }

    /** where the print area starts on the page, in document units */
    public int getOffsetX() {
        return leftMargin;
    }

    public int getOffsetY() {
        return topMargin;
    }

    public int marginLeft() {
        return leftMargin;
    }

    public int marginTop() {
        return topMargin;
    }

    /**
     * Same value as getPrintHeight: page height minus the top and bottom margins.
     */
    public int getBodyHeight() {
        return getPrintHeight();
    }

    /**
     * Margin style: 0 has no margins (a slide fills its page), any other style the default
     * margins of one inch.
     */
    public void setStyle(int style) {
        setAllMargins(style == 0 ? 0 : 96);
    }
}
