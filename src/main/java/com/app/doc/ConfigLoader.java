package com.app.doc;

import com.hg.data.Storage;
import com.hg.util.DataIO;
import com.hg.util.DateUtil;
import com.hg.util.Messages;

/**
 * Applies a newly loaded configuration to the classes that read their settings once, when they
 * were first loaded: the locale of the messages, the date formats, the network password and the
 * storage limits.
 */
public class ConfigLoader
{
  /**
   * Each call makes one class read its settings again from the loaded configuration.
   */
  public static void load()
  {
    Messages.loadLocale();
    DateUtil.loadFormats();
    DataIO.config();
    Storage.config();
  }
}
