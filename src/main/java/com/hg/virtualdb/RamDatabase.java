package com.hg.virtualdb;

import java.util.HashMap;

/**
 * The in-memory object store shared by the process: Java objects kept under a name, read back by
 * JOBJ(name).
 */
public class RamDatabase extends HashMap {
  /**
   * One instance for the class, created when the class loads and shared by every caller.
   */
  private static RamDatabase instance = new RamDatabase();

  public static RamDatabase getInstance() {
    return instance;
  }
}
