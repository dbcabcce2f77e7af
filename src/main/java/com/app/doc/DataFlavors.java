/*
 * Defines shared clipboard data flavors for drag and drop or copy and paste of document content.
 * Each flavor is built from the same representation class, ResourceLoader.getOwnClass(), and
 * differs only in its human-presentable name. Transfer code can refer to these static constants
 * instead of creating new flavors.
 */
package com.app.doc;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;

public class DataFlavors {
  
  /**
   * The string argument is the flavor's human-presentable name; the MIME type comes from the
   * representation class.
   */
  public static final DataFlavor varTreeFlavor = new DataFlavor(ResourceLoader.getOwnClass(), "varTree");
  
  public static final DataFlavor docTreeFlavor = new DataFlavor(ResourceLoader.getOwnClass(), "docTree");
  
  public static final DataFlavor docTreeParamFlavor = new DataFlavor(ResourceLoader.getOwnClass(), "docTreeParam");
  
  public static final DataFlavor xdataFlavor = new DataFlavor(ResourceLoader.getOwnClass(), "xdataFlavor");
  
  public static final DataFlavor compTypeFlavor = new DataFlavor(ResourceLoader.getOwnClass(), "compType");
  
  public static final DataFlavor mRectXmlFlavor = new DataFlavor(ResourceLoader.getOwnClass(), "mRectXml");

  public static final DataFlavor sRectXmlFlavor      = new DataFlavor(ResourceLoader.getOwnClass(), "sRectXml");

  public static final DataFlavor sRectXmlTxtFlavor      = new DataFlavor(ResourceLoader.getOwnClass(), "sRectXmlTxt");

  public static final DataFlavor slideFlavor      = new DataFlavor(ResourceLoader.getOwnClass(), "slideFlavor");

  /**
   * A single mutable Rectangle shared by every caller through this static field.
   */
  public static Rectangle scratchRect = new Rectangle();
}
