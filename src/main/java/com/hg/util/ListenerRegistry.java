package com.hg.util;

import java.util.ArrayList;

/**
 * Process-wide list of listeners that receive progress messages. fireEvent hands a message to
 * every listener registered at that moment, in registration order, on the caller's thread.
 */
public class ListenerRegistry {

   /**
    * Created eagerly when the class loads.
    */
   private static ListenerRegistry instance = new ListenerRegistry();

   private ArrayList listeners = new ArrayList();

   public static ListenerRegistry getInstance()
   {
      return instance;
   }

   public synchronized void addListener(Listener listener)
   {
      listeners.add(listener);
   }

   public synchronized void removeListener(Listener listener)
   {
      // Removes only the first equal entry, so a listener added twice stays registered once.
      listeners.remove(listener);
   }

   public static void fireEvent(String message)
   {
      // A copy is taken so a listener may add or remove listeners while it handles the message.
      Object[] current;
      // The same monitor addListener and removeListener hold, as their synchronized methods lock
      // the instance.
      synchronized (instance) {
         current = instance.listeners.toArray();
      }

      for (int i = 0; i < current.length; i++)
         ((Listener)current[i]).handle(message);
   }

}
