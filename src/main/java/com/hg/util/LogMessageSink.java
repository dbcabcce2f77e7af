package com.hg.util;

/**
 * Listener that Log registers with ListenerRegistry: every progress message fired there is
 * written to the log at debug level.
 */
public class LogMessageSink implements Listener {

   public void handle(String message)
   {
      // Always debug level, whatever the message.
      Log.debug(message);
   }

}
