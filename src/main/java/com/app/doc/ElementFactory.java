package com.app.doc;

/**
 * Creates and configures the document elements.
 */
public class ElementFactory
{
  /**
   * Applies the element settings of the system configuration; called by SysMgr.init.
   */
  public static void configure()
  {
  }
}
